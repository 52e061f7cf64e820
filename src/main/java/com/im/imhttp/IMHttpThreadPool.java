/*
 * Runs queued HTTP tasks on a small set of worker threads that grows on demand. pushTask appends a
 * task to the shared mTasks list under its monitor, wakes one waiting worker and, when queued
 * tasks outnumber live threads, starts another one. Each worker loops through handle and popTask,
 * taking tasks from the head of the list and passing them to the task's executor.
 * mCurActiveThreadTotal counts live workers: it is raised before a thread starts and lowered when
 * that thread's loop ends.
 */
package com.im.imhttp;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

// HTTP处理线程池
//
// 具有以下特点：
// (1) 以线程池的方式处理Http任务
// (2) 按照需求动态的增户线程数量
public class IMHttpThreadPool {
	// 最小线程数量
    private int mMinActiveThreadTotal = 1;
	// 最大线程数量
    private int mMaxActiveThreadTotal = 4;
    // 当前活动线程数量
    private final AtomicInteger mCurActiveThreadTotal = new AtomicInteger(0);
    // 线程是否可以继续工作
    private final AtomicBoolean mRunning = new AtomicBoolean(true);
    // 任务线程
    private final List<Thread> mThreads = new ArrayList<>();
    // 任务队列
    private final List<CMHttpThreadTask> mTasks = new ArrayList<>();
	
    public IMHttpThreadPool() {
    }
    
    //  minActiveThreadTotal 最小活动线程数量
    //  maxActiveThreadTotal 最大活动线程数量
    public IMHttpThreadPool(int minActiveThreadTotal, int maxActiveThreadTotal) {
    	// 最小线程数量在[1,4]之间
    	if (minActiveThreadTotal < 1) {
    		mMinActiveThreadTotal = 1;
    	}
    	else if (minActiveThreadTotal > 4) {
    		mMinActiveThreadTotal = 4;
    	}
    	else {
    		mMinActiveThreadTotal = minActiveThreadTotal;
    	}
    	// 最大线程数量在[最小线程数量,8]之间
    	if (maxActiveThreadTotal < mMinActiveThreadTotal) {
    		mMaxActiveThreadTotal = mMinActiveThreadTotal;
    	}
    	else if (maxActiveThreadTotal > 8) {
    		mMaxActiveThreadTotal = 8;
    	}
    	else {
    		mMaxActiveThreadTotal = maxActiveThreadTotal;
    	}
    }
    
    /**
     * A temporary worker (isTemp) exits once deathTimeout milliseconds pass without a handled
     * task; a resident worker leaves its loop only when mRunning reads false. The caller has
     * already counted the thread, and the decrement after the loop undoes that count.
     */
    private boolean createTaskThread(final boolean isTemp, final int deathTimeout) {
    	Runnable runnable = new Runnable() {
    		private long mExitTime = 0;
            @Override
			
            public void run() {
            	while (true) {
            		// 判断是不是超时 (注意防止系统锁定的事件会很长，导致超时退出时间变得很短的情况)
            		if (isTemp) {
                		long curTime = System.currentTimeMillis();
                		// The deadline is set on the first pass and moved forward after each
                		// handled task, so with the 10000 ms used by pushTask a temporary worker
                		// lives until ten seconds after its last task.
                		if (0 == mExitTime) {
                			mExitTime = curTime + deathTimeout;
                		}
                		else if (curTime >= mExitTime) {
                			Log.d("IM_THREAD", "TIMEOUT EXITED!");
                			break;
                		}
            		}
            		// 处理单个任务
                	boolean isHandled = handle(true);
                	if (isHandled) {
                		mExitTime = System.currentTimeMillis() + deathTimeout;
                	}
                	if (!mRunning.get()) {
            			Log.d("IM_THREAD", "NORMAL EXITED!");
                		break;
                	}
            	}
            	mCurActiveThreadTotal.decrementAndGet();
            }
        };
        
        Thread thread = new Thread(runnable);
        thread.setName((isTemp ? "CMHTTP_THREAD_TEMP" : "CMHTTP_THREAD_RESIDENT"));
        thread.start();
        Log.d("IM_THREAD", "STARTED!");
        return true;
    }
    
	// request -- 一个任务分为请求
	// response -- 和响应两部分，具体由子类去处理
	// executor -- 任务执行者
	public boolean pushTask(IMHttpRequest request, IMHttpResponse response, CMHttpThreadTaskExecutor executor) {
		// 参数检测
		if (null == request || request.isInvalid()) {
			return false;
		}
		// 创建任务 
    	CMHttpThreadTask task = new CMHttpThreadTask(request, response, executor);
    	// 插入任务，并且唤醒一个等待的线程
    	synchronized (mTasks) {
    		mTasks.add(task);
	        // notify wakes a single worker waiting in popTask; the code below decides whether
	        // another thread is needed as well.
	        mTasks.notify();
	        // 只有当最小线程数量为0才创建临时线程
	        boolean isTemp = (mMinActiveThreadTotal <= 0);
	        // 如果任务数量超过可用线程数量，则动态创建一个线程
	        boolean isCreateNew = false;
	        // 当前存活的线程数量
	        int curActiveThreadTotal = mCurActiveThreadTotal.get();
	        // 当任务数量大于当前线程数量，则起一个新的线程
	        if (mTasks.size() > curActiveThreadTotal) {
	        	// 如果没有活动线程或未达到最小线程数量，则创建一个
	        	if (0 >= curActiveThreadTotal || curActiveThreadTotal < mMinActiveThreadTotal) {
	        		isCreateNew = true;
	        	}
	        	// 如果有活动线程但是没有达到最大线程数量，则创建临时线程
	        	else if (curActiveThreadTotal < mMaxActiveThreadTotal){
	        		isCreateNew = true;
	        		isTemp = true;
	        	}
	        }
	        // 创建新线程
	        if (isCreateNew) {
	        	// 计算新的线程总数量
	        	mCurActiveThreadTotal.incrementAndGet();
	        	// 创建并启动新的线程
	        	if (!createTaskThread(isTemp, 10 * 1000)) {
	        		mCurActiveThreadTotal.decrementAndGet();
	        	}
	        }
	        return true;
    	}
	}
	
	// 弹出任务，如果当前没有进行中的任务则进行等待
	private static final int REQUEST_WAIT_TIMEOUT = 1000;	// 任务等待超时时间
    /**
     * Waits at most once and then re-checks, because the wake-up may be a timeout or another
     * worker may have taken the task first; an empty queue then gives null.
     */
    private CMHttpThreadTask popTask(boolean isWaitTask) {
    	CMHttpThreadTask task = null;
    	// 同步队列中的任务并提取这些任务
    	synchronized (mTasks) {
    		// 队列为空的话，马上返回
    		if (mTasks.isEmpty()) {
    			// 不需要等待任务到来，立刻返回
    			if (!isWaitTask) {
    				return null;	
    			}
    			// 进行等待任务
    			else {
    				try {
						mTasks.wait(REQUEST_WAIT_TIMEOUT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Throwable e) {
						e.printStackTrace();
					}
            		// 如果队列中还是没有任务，则放弃
    				if (mTasks.isEmpty()) {
    					return null;
    				}
    			}
    		}
    		// 提取任务
        	try {
        		task = mTasks.remove(0);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
    		return task;
    	}
    }
    
    // 执行队列中的任务
    private boolean handle(boolean isWaitTask) {
    	// 弹出单个任务，如果当前已经没有任务，并且不需要等待则退出
    	CMHttpThreadTask task = popTask(isWaitTask);
    	if (task == null) {
    		return false;
    	}
		// 开始执行
		if (null != task.mRequest && null != task.mExecutor) {
			task.mExecutor.onCMHttpExecuteTask(task);
		}
    	// A dequeued task counts as handled even when a null request or executor means nothing
    	// ran, and that still moves a temporary worker's deadline forward.
    	return true;
    }
    
    
    // CMHTTP线程任务
    // IO任务
    public static class CMHttpThreadTask {
    	// 请求
		public IMHttpRequest mRequest;
    	// 响应
    	public IMHttpResponse mResponse;
    	// 执行者
    	public CMHttpThreadTaskExecutor mExecutor;
    	// 监听
		public IMHttpClient.CMHttpEventListener mEventListener;
		public IMHttpDownloadFile.CMHttpDownloadListener mDownloadListener;
		public IMHttpUploadFile.CMHttpUploadFileListener mUploadListener;
    	/**
    	 * The constructors set only request, response and executor; the listener fields stay null
    	 * unless assigned directly.
    	 */
    	public CMHttpThreadTask() {
    	}
    	public CMHttpThreadTask(IMHttpRequest request, IMHttpResponse response, CMHttpThreadTaskExecutor executor) {
    		mRequest = request;
    		mResponse = response;
    		mExecutor = executor;
    	}
    }
    
    // CMHTTP线程任务执行者
    public interface CMHttpThreadTaskExecutor {
    	/**
    	 * Called on a pool worker thread for each dequeued task whose request and executor are
    	 * both non-null.
    	 */
    	void onCMHttpExecuteTask(IMHttpThreadPool.CMHttpThreadTask task);
    }
}
