/*
 * Accepts GET, POST, upload and download requests, checks them, and queues each on one of three
 * IMHttpThreadPool instances; the work runs later on a pool thread and its outcome reaches the
 * caller only through the listener. Each public submit method wraps a matching perform*Task method
 * in an executor callback that attaches the listeners to the task just before running it. Each
 * perform method supplies a response if none was given, stamps the request time, opens an
 * IMHttpConnection, runs the operation and releases the connection. It then reports through
 * callbackEventFailed or callbackEventSuccessed, and both of these close the response's output
 * stream. GET and POST share the logic pool, while uploads and downloads each have their own pool.
 */
package com.im.imhttp;

/**
 * 通信客户端，所有请求都在这里处理。
 * 内部按业务划分为不同的线程池，分别为上传、下载和逻辑三个线程池。
 * 这三个线程池相互独立。
 * 
 * 为了避免将业务复杂化，所有请求均采用异步回调的方式，无需管理CMHttpRequest对象。
 * 
 */
public class IMHttpClient {
	/**
	 * The three pools are separate objects, so queued uploads wait only behind other uploads,
	 * never behind downloads or GET/POST work.
	 */
	private IMHttpThreadPool mUploadThreadPool = null;			//上传事件线程池
	private IMHttpThreadPool mDownloadThreadPool = null;			//下载事件线程池
	private IMHttpThreadPool mLogicThreadPool = null;			//一般理事件线程池
	
	/**
	 * volatile is what makes the double-checked locking in getInstance correct: without it another
	 * thread could see a non-null reference to a not yet fully built client.
	 */
	private static volatile IMHttpClient singleton = null;				//唯一实例
	
	/**
	 * Takes the class lock only while the instance is still null; the second null check inside the
	 * lock stops two racing threads from each building a client.
	 */
	public static IMHttpClient getInstance() {
		if (singleton == null) {
			synchronized (IMHttpClient.class) {
				if (singleton == null) {
					singleton = new IMHttpClient();
				}
			}
		}
		
		return singleton;
	}
	
	//构造函数
	public IMHttpClient() {
		mUploadThreadPool = new IMHttpThreadPool(0, 4);
		mDownloadThreadPool = new IMHttpThreadPool(2, 4);
		mLogicThreadPool = new IMHttpThreadPool(2, 4);
	}
	
	/**
	 * 终端响应事件监听器
	 *
	 */
	public interface CMHttpEventListener {
		/*
		 * 当请求处理成功时
		 */
		void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response);
		
		/*
		 * 当请求处理失败时
		 */
		void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response);
	}
	
	/**
	 * 提交GET事件
	 */
	public int get(final IMHttpRequest request, IMHttpResponse response, final CMHttpEventListener eventListener) {
		// Return codes: -1 means the request was rejected before queuing, -2 means the pool
		// refused it, and 0 only means it was queued, not that it succeeded.
		if (request == null || request.isInvalid()) {
			return -1;
		}
		
		//直接提交到逻辑线程池中
		boolean result = mLogicThreadPool.pushTask(request, response, 
			new IMHttpThreadPool.CMHttpThreadTaskExecutor() {
				@Override
				public void onCMHttpExecuteTask(IMHttpThreadPool.CMHttpThreadTask task) {
					// The listener is stored on the task here, on the pool thread, and the perform
					// method reads it from the task when it reports the result.
					if (task != null) {
						task.mEventListener = eventListener;
						performGETTask(task);
					}
				}
			});
		
		//如果提交事件到线程池错误
		//直接返回-2，错误码
		if (!result) {
			return -2;
		}
		else {
			return 0;
		}
	}
	
	//执行GET操作
	private int performGETTask(IMHttpThreadPool.CMHttpThreadTask task) {
		// The int returned here is dropped by the executor callback, so a caller learns of failure
		// only through callbackEventFailed.
		if (task == null || task.mRequest == null) {
			return -1;
		}
		
		//没有传入Response，则自己创建一个
		if (task.mResponse == null) {
			// The callback methods use the response without a null check, so one must exist before
			// any failure path runs.
			task.mResponse = new IMHttpResponse();
		}
		
		//监控设置
		task.mRequest.mRequestTimestamp = System.currentTimeMillis();
		
		//为之准备连接
		IMHttpConnection conn = new IMHttpConnection();
		int ecode = 0;
		
		//通过URL初始化连接
		ecode = conn.initialize(task.mRequest);
		// The connection is released before the listener is called, so a listener never runs while
		// this connection is still held.
		if (ecode != 0) {
			//初始化连接失败
			conn.release();
			callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, 
					ecode, "CMHTTP CONNECTION INITIALIZE GET ERROR");
			
			// -10 marks a connection setup failure and -20 a failure of the request itself; the
			// upload, POST and download paths use the same two codes.
			return -10;
		}
		
		//开始进行GET请求
		ecode = conn.performGET(task.mRequest, task.mResponse);
		if (ecode != 0) {
			conn.release();
			callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, 
					ecode, "CMHTTP CONNECTION INITIALIZE GET ERROR");
			
			return -20;
		}
		
		//执行到这里，相当于请求正常完成
		conn.release();
		callbackEventSuccessed(task.mEventListener, task.mRequest, task.mResponse);
		
		return 0;
	}
	
	/**
	 * 提交POST事件
	 */
	public int post(final IMHttpRequest request, IMHttpResponse response, final CMHttpEventListener eventListener) {
		if (request == null || request.isInvalid()) {
			return -1;
		}
		
		//直接提交到逻辑线程池中
		boolean result = mLogicThreadPool.pushTask(request, response, 
			new IMHttpThreadPool.CMHttpThreadTaskExecutor() {
				@Override
				public void onCMHttpExecuteTask(IMHttpThreadPool.CMHttpThreadTask task) {
					if (task != null) {
						task.mEventListener = eventListener;
						performPOSTTask(task);
					}
				}
			});
		
		//如果提交事件到线程池错误
		//直接返回-2，错误码
		if (!result) {
			return -2;
		}
		else {
			return 0;
		}
	}
	
	//执行POST操作
	private int performPOSTTask(IMHttpThreadPool.CMHttpThreadTask task) {
		// Follows the same steps as performGETTask, but sends through performPOST with no upload
		// listener.
		if (task == null || task.mRequest == null) {
			return -1;
		}
		
		//没有传入Response，则自己创建一个
		if (task.mResponse == null) {
			task.mResponse = new IMHttpResponse();
		}
		
		//监控设置
		task.mRequest.mRequestTimestamp = System.currentTimeMillis();
		
		//为之准备连接
		IMHttpConnection conn = new IMHttpConnection();
		int ecode = 0;
		
		//通过URL初始化连接
		ecode = conn.initialize(task.mRequest);
		if (ecode != 0) {
			//初始化连接失败
			conn.release();
			callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, 
					ecode, "CMHTTP CONNECTION INITIALIZE POST ERROR");
			
			return -10;
		}
		
		//开始进行POST请求
		ecode = conn.performPOST(task.mRequest, task.mResponse, null);
		if (ecode != 0) {
			conn.release();
			callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, 
					ecode, "CMHTTP CONNECTION PERFORM POST ERROR");
			
			return -20;
		}
		
		//执行到这里，相当于请求正常完成
		
		//关闭连接
		conn.release();
		
		//回调事件
		callbackEventSuccessed(task.mEventListener, task.mRequest, task.mResponse);
		
		return 0;
	}
	
	/**
	 * 提交UPLOAD事件
	 */
	public int upload(final IMHttpRequest request, IMHttpResponse response,
			final CMHttpEventListener eventListener, final IMHttpUploadFile.CMHttpUploadFileListener uploadListener) {
		if (request == null || request.isInvalid()) {
			return -1;
		}
		
		//直接提交到上传线程池中
		boolean result = mUploadThreadPool.pushTask(request, response, 
			new IMHttpThreadPool.CMHttpThreadTaskExecutor() {
				@Override
				public void onCMHttpExecuteTask(IMHttpThreadPool.CMHttpThreadTask task) {
					if (task != null) {
						task.mEventListener = eventListener;
						task.mUploadListener = uploadListener;
						performUploadTask(task);
					}
				}
			});
		
		//如果提交事件到线程池错误
		//直接返回-2，错误码
		if (!result) {
			return -2;
		}
		else {
			return 0;
		}
	}
	
	//执行UPLOAD操作
	private int performUploadTask(IMHttpThreadPool.CMHttpThreadTask task) {
		// Differs from performPOSTTask only in handing the task's upload listener to performPOST,
		// so progress can be reported while the body is sent.
		if (task == null || task.mRequest == null) {
			return -1;
		}
		
		//没有传入Response，则自己创建一个
		if (task.mResponse == null) {
			task.mResponse = new IMHttpResponse();
		}
		
		//监控设置
		task.mRequest.mRequestTimestamp = System.currentTimeMillis();
		
		//为之准备连接
		IMHttpConnection conn = new IMHttpConnection();
		int ecode = 0;
		
		//通过URL初始化连接
		ecode = conn.initialize(task.mRequest);
		if (ecode != 0) {
			//初始化连接失败
			conn.release();
			callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, 
					ecode, "CMHTTP CONNECTION INITIALIZE UPLOAD ERROR");
			
			return -10;
		}
		
		//以POST方式上传，并传入上传进度监听器
		ecode = conn.performPOST(task.mRequest, task.mResponse, task.mUploadListener);
		if (ecode != 0) {
			conn.release();
			callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, 
					ecode, "CMHTTP CONNECTION INITIALIZE UPLOAD ERROR");
			
			return -20;
		}
		
		//执行到这里，相当于请求正常完成
		
		//关闭连接
		conn.release();
		
		//回调事件
		callbackEventSuccessed(task.mEventListener, task.mRequest, task.mResponse);
		
		return 0;
	}
	
	/**
	 * 提交DOWNLOAD事件
	 */
	public int download(final IMHttpRequest request, IMHttpResponse response,
			final CMHttpEventListener eventListener) {
		if (request == null || request.isInvalid()) {
			return -1;
		}
		
		//直接提交到下载线程池中
		boolean result = mDownloadThreadPool.pushTask(request, response, 
			new IMHttpThreadPool.CMHttpThreadTaskExecutor() {
				@Override
				public void onCMHttpExecuteTask(IMHttpThreadPool.CMHttpThreadTask task) {
					if (task != null) {
						task.mEventListener = eventListener;
						performDownloadTask(task);
					}
				}
			});
		
		//如果提交事件到线程池错误
		//直接返回-2，错误码
		if (!result) {
			return -2;
		}
		else {
			return 0;
		}
	}
	
	//执行DOWNLOAD操作
	private int performDownloadTask(IMHttpThreadPool.CMHttpThreadTask task) {
		if (task == null || task.mRequest == null) {
			return -1;
		}
		
		//没有传入Response，则自己创建一个
		if (task.mResponse == null) {
			task.mResponse = new IMHttpResponse();
		}
		
		//监控设置
		task.mRequest.mRequestTimestamp = System.currentTimeMillis();
		
		//为之准备连接
		IMHttpConnection conn = new IMHttpConnection();
		int ecode = 0;
		
		//通过URL初始化连接
		ecode = conn.initialize(task.mRequest);
		// Only in this path is the connection setup error code also written into the request's
		// monitor data before the failure callback.
		if (ecode != 0) {
			//初始化连接失败
			//监控	
			task.mRequest.mMonitorData.ecode = ecode;
			
			conn.release();
			callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, 
					ecode, "CMHTTP CONNECTION INITIALIZE GET ERROR");
			
			return -10;
		}
		
		//开始进行下载
		ecode = conn.performDownload(task.mRequest, task.mResponse);
		if (ecode != 0) {
			conn.release();
			callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, 
					ecode, "CMHTTP CONNECTION INITIALIZE GET ERROR");
			
			//下载失败
			return -20;
		}
		
		//执行到这里，相当于请求正常完成
		conn.release();
		callbackEventSuccessed(task.mEventListener, task.mRequest, task.mResponse);
		
		return 0;
	}
	
	//回调事件
	private void callbackEventFailed(final CMHttpEventListener eventListener, final IMHttpRequest request,
			IMHttpResponse response, final int ecode, final String emsg) {
		// Without a listener or request only the stream is closed; response is used
		// unconditionally, so callers must pass a non-null one, which every perform method
		// ensures.
		if (eventListener == null || request == null) {
			response.closeOutputStream();
			return;
		}
		
		// Set just before the listener call, so the gap from mRequestTimestamp covers the queueing
		// delay after the task started, the connection and the transfer.
		response.mResponseTimestamp = System.currentTimeMillis();
		response.mErrorCode = ecode;
		response.mErrorMsg = emsg;
		// The listener runs on the pool thread, and the response's output stream is still open
		// while it runs.
		eventListener.onCMHttpEventFailed(request, response);
		
		//关闭输出流
		response.closeOutputStream();
	}
	
	//回调事件
	private void callbackEventSuccessed(final CMHttpEventListener eventListener,
			final IMHttpRequest request, IMHttpResponse response) {
		if (eventListener == null || request == null) {
			response.closeOutputStream();
			return;
		}
		
		response.mResponseTimestamp = System.currentTimeMillis();
		eventListener.onCMHttpEventSuccessed(request, response);
		
		//关闭输出流
		response.closeOutputStream();
	}
}
