/*
 * Delivers received IMMsg objects to a listener, either at once on the calling thread or through
 * one background worker thread. While the worker is starting or running, dispatchReceiveMessage
 * wraps each call in IMDispatcherData and appends it to mWaitings; otherwise it calls
 * dispatchReceiveMessageNow directly. Each worker cycle dispatches entries from mPendings for a
 * bounded time, moves new arrivals from mWaitings into mPendings, and sleeps briefly. stop sets
 * state 3, after which the worker drains both lists and sets state 0, which stop polls for.
 * Delivery also requires the entry's owner to equal mCurrentUserID, which login and logout
 * maintain.
 */
package com.im.imlogic;

import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imcore.IMDB;
import com.im.imtools.IMDebuger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Single process-wide instance; the private constructor leaves getInstance as the only way to
 * obtain it.
 */
public final class IMMessageDispatcher {

    /**
     * Read on the worker thread and written from login, logout and stop, hence volatile. Each
     * queued message copies its value as owner, and dispatchReceiveMessageNow delivers only while
     * that owner still equals this field.
     */
    private volatile String mCurrentUserID = null;
    private static volatile IMMessageDispatcher _singleton = null;


    /**
     * Double-checked locking: the second null test inside the class lock stops two racing first
     * calls from building two instances, and the volatile field lets threads that skip the lock
     * see the fully built object.
     */
    public static IMMessageDispatcher getInstance() {
        if ( null == _singleton ) {
            synchronized( IMMessageDispatcher.class ) {
                if ( null == _singleton ) {
                    _singleton = new IMMessageDispatcher();
                }
            }
        }
        return _singleton;
    }

    private IMMessageDispatcher() {

    }

    public boolean isStarting() {
        // 当前线程正在启动中
        int value = mWorkState.get();
        // State 1 lasts from start until the worker thread's first step moves it to 2; dispatch
        // calls already queue during this window.
        return ( 1 == value );
    }

    public boolean isStarted() {
        // 当前线程状态
        int value = mWorkState.get();
        // State 3 (stopping) counts as neither starting nor started, so messages that arrive while
        // stop is in progress are dispatched inline on the caller's thread.
        return ( 2 == value );
    }

    /**
     * Backlog of both queues; dispatchReceiveMessageNow passes it to the listener and writes it
     * into the WAIT part of the log line.
     */
    public int size() {
        int count = 0;
        synchronized( this ) {
            // 正在等待的数据
            count += mWaitings.size();
            // 正在等待处理的数据
            count += mPendings.size();
        }
        // 计算总数
        return count;
    }

    // 启动消息调度线程
    public int start( ) {
        // 判断状态
        if ( isStarting() || isStarted() ) {
            // Already starting or running: returns 0 without creating a second thread.
            return 0;
        }
        // 加锁
        synchronized( this ) {
            // 再次判断线程是否已经开启
            if ( null != mWorkThread ) {
                // 已经启动
                return -2;
            }
            // 再次判断状态
            if ( !mWorkState.compareAndSet( 0, 1 ) ) {
                // 线程状态不能被设置为正在启动状态
                return -3;
            }
            // 开始阶段
            IMCore.writeLogContent( true, "IM_DISPATCH_THREAD_STARTING" );
            // The thread is created only after state moves from 0 to 1 under the lock, so only one
            // start call per stop cycle gets here. A thread left behind by a stop that timed out
            // keeps mWorkThread set until a later stop clears it, and start returns -2 meanwhile.
            mWorkThread = new Thread( mWorkRunnable );
            mWorkThread.setName( "IM_DISPATCH_THREAD" );
            // The new thread's first action changes the state from 1 to 2. A stop that arrives
            // before that sets 3, so the worker runs one handle cycle and then its final drain.
            mWorkThread.start();
        }
        return 0;
    }

    // 停止运行消息接收工作线程
    public int stop( int timeout ) {
        // 加锁
        synchronized( this ) {
            // 检测线程是否已经终止
            if ( null == mWorkThread ) {
                // No worker thread recorded, so there is nothing to wait for.
                return 0;
            }
            // 检测状态位，判断是否已经停止（之前超时的停止已完成，清除线程）
            if ( this.mWorkState.compareAndSet( 0, 0 ) ) {
                mWorkThread = null;
                return 0;
            }
            // 处于正在启动或者运行状态，则请求设置为停止状态
            if ( !this.mWorkState.compareAndSet( 1, 3 ) && !this.mWorkState.compareAndSet( 2, 3 ) ) {
                // 未处于正在初始化或者正在运行状态，不允许执行停止操作
                return 0;
            }
        }
        // The wait below runs outside the instance lock because the worker calls size(), which
        // takes that lock, while dispatching; holding the lock here would stall the worker until
        // the timeout ran out.
        IMCore.writeLogContent( true, "IM_DISPATCH_THREAD_STOPING" );
        // 异步等待退出
        if ( null != mWorkThread ) {
            // 在指定时间内完成退出操作
            long begin_time = System.currentTimeMillis();
            // Polls every 100 ms until the worker sets state 0 or timeout ms have passed, checking
            // elapsed time before each sleep. With timeout 250 it sleeps at elapsed 0, 100 and 200
            // and leaves at about 300. With timeout 0 it still sleeps once, and a negative timeout
            // leaves at once. On timeout stop returns -1 and keeps mWorkThread, which a later stop
            // clears once the state has reached 0.
            do {
                long difference_time = ( System.currentTimeMillis() - begin_time );
                // A wall-clock step backwards makes the difference negative; the absolute value
                // counts it as elapsed time instead of extending the wait.
                difference_time = Math.abs( difference_time );
                if ( difference_time > timeout ) {
                    break;
                }
                // 等待退出完成
                try {
                    Thread.sleep( 100 );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch( Exception e ) {
                    e.printStackTrace();
                } catch( Throwable e ) {
                    e.printStackTrace();
                }
            } while( 0 != mWorkState.get() );
        }
        // 检测状态位
        if ( 0 != mWorkState.get() ) {
            // 没有退出成功，不清除数据
            if ( null != mWorkThread ) {
                // 仍在退出中，返回失败
                return -1;
            }
        }
        // 清空数据
        mWorkThread = null;
        // 恢复数据
        mCurrentUserID = null;
        // 退出成功
        return 0;
    }

    // SDK登录成功
    public void onUserLogin( String userID ) {
        // 保存信息
        if ( !TextUtils.isEmpty( userID ) ) {
            // A null or empty ID is ignored and the previous user stays current; only onUserLogout
            // and a successful stop clear it.
            mCurrentUserID = userID;
        }
    }

    // SDK注销成功
    public void onUserLogout() {
        // 清空信息
        mCurrentUserID = null;
    }

    // 负责调度/派发收到的消息
    public int dispatchReceiveMessage( IMMsg aMsg, int aPacketSize, int aWaitLength, int aBufferSize, IMBridger.IMReceiveMessageListener aListener ) {
        if ( null == aMsg ) {
            // 数据不正确
            return -1;
        }
        if ( null == aListener ) {
            // 监听器无效
            return -2;
        }
        // Worker stopped (0) or stopping (3): the message is dispatched inline with the current
        // user as owner, so the owner check passes whenever a user is logged in.
        if ( !isStarting() && !isStarted() ) {
            // 线程未运行，直接执行派发过程
            this.dispatchReceiveMessageNow( mCurrentUserID, aMsg, aPacketSize, aWaitLength, aBufferSize, aListener );
        } else {
            // 等待处理
            IMDispatcherData data = new IMDispatcherData();
            // 简单处理
            data.owner = mCurrentUserID;
            // owner was captured above at enqueue time. If the user logs out or changes before the
            // worker reaches this entry, the owner check rejects it and the listener is not
            // called.
            data.msg = aMsg;
            data.packetSize = aPacketSize;
            data.waitLength = aWaitLength;
            data.bufferSize = aBufferSize;
            data.listener = aListener;
            // 执行入队列操作
            int ret = this.pushWaitMessage( data );
            // pushWaitMessage fails when the worker thread was cleared or the state left 1 and 2
            // after the check above, for example because stop began; the message is then neither
            // queued nor dispatched.
            if ( 0 != ret ) {
                // 数据没有入队列成功
                return -3;
            }
        }
        // 返回结果
        return 0;
    }

    // 直接执行消息派发操作
    protected int dispatchReceiveMessageNow( String owner, IMMsg aMsg, int aPacketSize, int aWaitLength, int aBufferSize, IMBridger.IMReceiveMessageListener aListener ) {
        if ( null == aMsg ) {
            // 数据不正确
            return -1;
        }
        if ( null == aListener ) {
            // 监听器无效
            return -2;
        }
        // The receive state is recorded before the listener is called for private, group and
        // system messages. The same first argument must be used when it is removed again.
        // Chatroom messages record no receive state.
        int revert_result = 0;
        // Each result stays 0 when its step is skipped, and all three become -1 when the owner
        // check fails; they appear only in the log line, as RET(dispatch,update,revert).
        int update_result = 0;
        int dispatch_result = 0;
        String dispatch_log_title = "IM_DISPATCH_THREAD_HANDLE_MESSAGE";
        // 判断用户是否匹配
        boolean isCurrentUserValid = !TextUtils.isEmpty( owner );
        if ( isCurrentUserValid ) {
            // 判断当前用户是否有效
            String currid = mCurrentUserID;
            if ( TextUtils.isEmpty( currid ) ) {
                // 当前用户未指定，不能进行消息接收处理
                isCurrentUserValid = false;
            } else if ( currid.contentEquals( owner ) == false ) {
                // 用户不一致
                isCurrentUserValid = false;
            } else {
                // 用户ID一致，当前有效
            }
        }
        if ( !isCurrentUserValid ) {
            revert_result = -1;
            update_result = -1;
            dispatch_result = -1;
        }
        // ---------------------------------------
        // 直接执行消息派发操作
        if ( ( isCurrentUserValid ) && ( aMsg.isChatroomMessage() ) ) {
            // 聊天室消息
            if ( IMMsg.IM_SUBTYPE_DEBUG == aMsg.subType ) {
                // 调试消息
                IMDebuger.handle( aMsg );
            } else {
                // 正常派发消息
                dispatch_result = aListener.onIMReceiveMessageHandler( owner, aMsg, size(), aPacketSize, aWaitLength, aBufferSize );
            }
        } else if ( ( isCurrentUserValid ) && ( aMsg.isPrivateMessage() ) ) {
            // 更新消息接收状态
            update_result = IMDB.setReceiveMessageStateBySMsgID( IMDB.IMDB_TYPE_PRIVATE, aMsg.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED );
            // 单聊消息
            if ( IMMsg.IM_SUBTYPE_DEBUG == aMsg.subType ) {
                // 直接处理调试消息
                IMDebuger.handle( aMsg );
            } else {
                // 正常的数据派发过程
                dispatch_result = aListener.onIMReceiveMessageHandler( owner, aMsg, size(), aPacketSize, aWaitLength, aBufferSize );
                // 派发消息
                if ( dispatch_result != 0 ) {
                    // 接收者处理失败，撤销已更新的接收状态
                    revert_result = IMDB.removeReceiveMessageStateBySMsgID( IMDB.IMDB_TYPE_PRIVATE, aMsg.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED );
                }
            }
        } else if ( ( isCurrentUserValid ) && ( aMsg.isGroupMessage() ) ) {
            // 更新消息接收状态
            update_result = IMDB.setReceiveMessageStateBySMsgID( IMDB.IMDB_TYPE_GROUP, aMsg.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED );
            // 群组消息
            if ( IMMsg.IM_SUBTYPE_DEBUG == aMsg.subType ) {
                // 直接处理调试消息
                IMDebuger.handle( aMsg );
            } else {
                // 正常的数据处理过程
                dispatch_result = aListener.onIMReceiveMessageHandler( owner, aMsg, size(), aPacketSize, aWaitLength, aBufferSize );
                // Debug messages skip the listener and keep the flag set above; a listener result
                // other than 0 is the only case that removes it.
                if ( dispatch_result != 0 ) {
                    // 接收者处理失败，撤销已更新的接收状态
                    revert_result = IMDB.removeReceiveMessageStateBySMsgID( IMDB.IMDB_TYPE_GROUP, aMsg.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED );
                }
            }
        } else if ( ( isCurrentUserValid ) && ( aMsg.isSystemMessage() ) ) {
            // 更新消息接收状态
            update_result = IMDB.setReceiveMessageStateBySMsgID( IMDB.IMDB_TYPE_SYSTEM, aMsg.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED );
            // 系统消息
            if ( IMMsg.IM_SUBTYPE_DEBUG == aMsg.subType ) {
                // 直接处理调试消息
                IMDebuger.handle( aMsg );
            } else if ( IMMsg.IM_SUBTYPE_PULL_LOG == aMsg.subType ) {
                // 特殊处理逻辑，由SDK内部处理
                Map< String, String > args = IMJsonHelper.toStringKVMap( aMsg.getMsgContent() );
                // The content is parsed into a string map, and a null or empty map skips the
                // upload. This subtype never reaches the listener, so dispatch_result stays 0.
                if ( ( null != args ) && ( args.size() > 0 ) ) {
                    // 生成文件上传指令
                    Map< String, String > map_file = null;
                    // Both maps stay null when no filter listener is registered, and the upload
                    // then uses only the message arguments.
                    Map< String, String > map_path = null;
                    // 获取需要上传日志的文件信息
                    IMBridger.IMUploadLogFilterListener filter = IMBridger.mUploadLogFilterListener;
                    if ( null != filter ) {
                        // The app arguments are looked up under the camel-case key first and the
                        // all-lowercase key second; if both are missing, the filter receives null.
                        String app_args = args.get( "appArgs" );
                        if ( null == app_args ) {
                            app_args = args.get( "appargs" );
                        }
                        map_file = filter.onIMUploadLogFilterFile( app_args );
                        // 系统提供用户一个机会，用户可以将App本地产生的文件夹数据加入到系统上传中
                        map_path = filter.onIMUploadLogFilterDirectory( app_args );
                    }
                    // 执行上传任务
                    IMBaseHelper.getInstance().uploadUserLogByParams( args, map_path, map_file );
                }
            } else if ( aMsg.subType != 0 ) {
                // 未知的系统消息指令
                dispatch_log_title = "IM_DISPATCH_THREAD_HANDLE_UNKNOW_GROUP_MESSAGE";
            } else {
                // 正常的数据处理过程
                dispatch_result = aListener.onIMReceiveMessageHandler( owner, aMsg, size(), aPacketSize, aWaitLength, aBufferSize );
                // Among system messages only subtype 0 reaches the listener; any other subtype
                // that is not debug or log upload is only logged, and the HANDLED flag set above
                // stays.
                if ( dispatch_result != 0 ) {
                    // 接收者处理失败，撤销已更新的接收状态
                    revert_result = IMDB.removeReceiveMessageStateBySMsgID( IMDB.IMDB_TYPE_SYSTEM, aMsg.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED );
                }
            }
        } else {
            // 无用消息
            if ( isCurrentUserValid ) {
                // 未知的消息类型
                dispatch_log_title = "IM_DISPATCH_THREAD_HANDLE_UNKNOW_TYPE_MESSAGE";
            } else {
                // Reached for every message whose owner check failed, since each typed branch
                // above requires a valid user. With a valid user, only a cmdType matching none of
                // the four checks, such as IM_CMDTYPE_GATEWAY, gets the unknown-type title.
                dispatch_log_title = "IM_DISPATCH_THREAD_HANDLE_INVALID_USERID";
            }
        }
        // 显示日志
        IMCore.writeLogContent( true, dispatch_log_title + "(" + owner + ")" +
                "  RET(" + dispatch_result + "," + update_result + "," + revert_result + ")" +
                " CMD(" + aMsg.cmdType + "," + aMsg.subType + "," + aMsg.getMsgType() + ")" +
                " ID(" + aMsg.cmsgid + "," + aMsg.smsgid + "," + aMsg.sequence  + ")" +
                " TIME(" + aMsg.ctime + "," + aMsg.stime + ")" +
                " DBID(" + aMsg.dbid + ")" +
                " ORIGIN(" + aMsg.origin + ")" +
                " WAIT(" + size() + ")" );
        // Always 0 once the message and listener are non-null; listener, database and owner
        // failures show only in the log.
        return 0;
    }

    /**
     * Runs on the caller's thread. The thread and state checks are repeated under the mWaitings
     * monitor, and notify wakes a worker blocked in handleWaitings, so a new message is moved
     * without waiting out the 167 ms.
     */
    private int pushWaitMessage( IMDispatcherData aData ) {
        if ( null == aData ) {
            // 数据无效
            return -1;
        }
        // 锁定数据
        synchronized( mWaitings ) {
            // 检测线程是否已经结束
            if ( null == mWorkThread ) {
                // 线程状态不对
                return -2;
            }
            // 检测状态
            if ( ( 1 == this.mWorkState.get() ) || ( 2 == this.mWorkState.get() ) ) {
                // 数据入队尾
                this.mWaitings.add( aData );
                // 通知等待读取的用户
                this.mWaitings.notify();
            } else {
                // 线程状态不对
                return -3;
            }
        }
        // 添加到队列结束
        return 0;
    }

    // 将新到达的消息转入待处理队列
    private void handleWaitings( int timeout ) {
        // Runs on the worker. It waits on the mWaitings monitor only when the list is empty and
        // timeout is positive; the final drain passes 0, so it never blocks.
        synchronized( this.mWaitings ) {
            // 检测状态，允许接收，如果没有预约数据，则等待指定时间
            if ( null != mWorkThread ) {
                // 检测有效性
                if ( ( 0 >= mWaitings.size() ) && ( timeout > 0 ) ) {
                    try {
                        // wait releases the monitor, which lets pushWaitMessage add and notify; it
                        // returns after timeout ms even without a notify.
                        mWaitings.wait( timeout );
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch( Exception e ) {
                        e.printStackTrace();
                    } catch( Throwable e ) {
                        e.printStackTrace();
                    }
                }
                // 待等待读取的消息
                if ( mWaitings.size() > 0 ) {
                    // The whole batch moves in order to the tail of mPendings. Only worker-thread
                    // methods change mPendings, so listeners run without holding mWaitings and
                    // producers are not held up by them.
                    mPendings.addAll( mWaitings );
                    mWaitings.clear();
                }
            }
        }
    }

    // 在指定时间内派发待处理的消息
    private void handlePendings( int timeout ) {
        // The time budget is checked before each message, so one slow listener call can run past
        // it. With a non-negative timeout, a round dispatches at least one entry when any is
        // pending. Integer.MAX_VALUE, as the final drain passes, dispatches until the list is
        // empty.
        long begin_time = System.currentTimeMillis();
        while( true ) {
            long difference_time = ( System.currentTimeMillis() - begin_time );
            difference_time = Math.abs( difference_time );
            if ( difference_time > timeout ) {
                break;
            }
            // 没有数据则退出
            if ( mPendings.isEmpty() ) {
                break;
            }
            // remove(0) keeps arrival order; it shifts the rest of the list, so each removal costs
            // time in proportion to the entries left.
            IMDispatcherData data = mPendings.remove( 0 );
            if ( null != data ) {
                // A listener that throws loses only this message; the worker keeps running.
                try {
                    this.dispatchReceiveMessageNow( data.owner, data.msg, data.packetSize, data.waitLength, data.bufferSize, data.listener );
                } catch( Throwable e ) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
    }


    // 处理具体的业务操作（总是返回0）
    private int handle() {
        // 先派发缓存消息，再等待新到达的消息
        handlePendings( 333 );
        // One cycle is bounded to roughly 333 ms of dispatching plus up to 167 ms of waiting,
        // apart from a listener call that overruns; the run loop then adds its short sleep.
        handleWaitings( 167 );

        // 执行成功
        return 0;
    }


    // 处理指令线程间数据传递
    public static class IMDispatcherData {
        // 参数
        public IMMsg msg = null;
        public String owner = null;
        public int packetSize = 0;
        public int waitLength = 0;
        public int bufferSize = 0;
        public IMBridger.IMReceiveMessageListener listener = null;
    }

    // 工作线程（派发收到的消息）
    private Thread mWorkThread = null;


    // 线程状态记录（0=停止，1=正在启动，2=运行中，3=正在停止）
    private AtomicInteger mWorkState = new AtomicInteger( 0 );

    // 等待派发的消息队列
    private final List< IMDispatcherData > mWaitings = new ArrayList< IMDispatcherData >();
    /**
     * mWaitings is the producer side, guarded by its own monitor; mPendings holds the entries the
     * worker has taken over, and size() counts both.
     */
    private final List< IMDispatcherData > mPendings = new ArrayList< IMDispatcherData >();


    /**
     * Executes on mWorkThread. The loop continues only while the state is exactly 2, so a stop
     * (state 3) ends it after the current cycle. Before setting 0 the worker drains what was
     * already queued, while new calls go inline because state 3 is neither starting nor started.
     */
    private final Runnable mWorkRunnable = new Runnable() {
        @Override
        public void run() {
            // 首先修改Work状态
            mWorkState.compareAndSet( 1, 2 );
            // 循环处理消息
            do {
                long begin_time = System.currentTimeMillis();
                handle();
                long end_time = System.currentTimeMillis();
                // 执行一次可能会超越延迟时间
                long slow_time = Math.abs( end_time - begin_time );
                // 休眠时间（每次处理时间不同，需要补足指定时间）
                long sleep_time;
                // The sleep shrinks as the cycle grows, keeping short cycles at roughly 40 to 50
                // ms: a 12 ms cycle sleeps 30 ms, 42 ms in all, while any cycle of 40 ms or more
                // still sleeps 5 ms.
                if ( slow_time < 5 ) {
                    sleep_time = 45;
                } else if ( slow_time < 10 ) {
                    sleep_time = 40;
                } else if ( slow_time < 20 ) {
                    sleep_time = 30;
                } else if ( slow_time < 30 ) {
                    sleep_time = 20;
                } else if ( slow_time < 40 ) {
                    sleep_time = 10;
                } else {
                    sleep_time = 5;
                }
                // 线程休眠等待
                try {
                    Thread.sleep( sleep_time );
                } catch( InterruptedException e ) {
                    e.printStackTrace();
                } catch( Exception e ) {
                    e.printStackTrace();
                } catch( Throwable e ) {
                    e.printStackTrace();
                }
            } while( 2 == mWorkState.get() ); // 等待退出
            // 派发停止前已入队的消息
            handleWaitings( 0 );
            // Runs after the state left 2: leftovers are moved without waiting and then all
            // dispatched. Setting 0 afterwards is what the polling loop in stop waits for.
            handlePendings( Integer.MAX_VALUE );
            // 设置最终状态
            mWorkState.set( 0 );
        }
    };

}
