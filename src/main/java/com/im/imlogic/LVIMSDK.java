/*
 * Provides a process-wide singleton that configures the IM client, runs a background work thread
 * and forwards login, chatroom, message, history and HTTP calls to IMLogic, IMBaseHelper, IMCore
 * and IMDB. Setup goes through initWithAppId or setIMAppIDKey, both of which run initialize; start
 * then launches the work loop. The loop polls the network for about three seconds, then keeps
 * passing a network status code to mLogic.handle until stop moves mWorkState from 1 to 2. The
 * message, chatroom, history and HTTP calls return negative codes when mConfig or mLogic is null,
 * there is no work thread, or mWorkState is not 1. The expected order is initialize, start, login,
 * the requests, then logout and stop or release.
 */
package com.im.imlogic;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.im.configManager.LVConfigInfo;
import com.im.configManager.LVConfigManager;
import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imcore.IMDB;
import com.im.imhttp.IMHttpHelper;
import com.im.imlogic.uploader.IMUploaderHelper;
import com.im.imlogic.utils.SystemUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LVIMSDK {

	private static final String TAG = "LVIMSDK";
	/**
	 * Volatile so the double-checked locking in sharedInstance never hands out a reference to a
	 * partly built instance.
	 */
	private static volatile LVIMSDK mInstance = null;
	
	/**
	 * 0 means not initialized, 1 means initialize is running and 2 means it succeeded; every
	 * failure inside initialize puts it back to 0 so a later call can retry.
	 */
	private AtomicInteger mInitializeState = new AtomicInteger(0);
	private IMConfig mConfig;
	private IMLogic mLogic = new IMLogic();
	
	private Thread mWorkThread;
	/**
	 * 0 means idle, 1 means the loop is running and 2 means stop was requested. The work runnable
	 * moves it from 0 to 1 and from 2 to 0, stop moves it from 1 to 2, and request methods accept
	 * only 1.
	 */
	private AtomicInteger mWorkState = new AtomicInteger(0);
	
	/**
	 * Set by login and cleared by logout, so a second login without a logout returns -6, and a
	 * logout without a login returns 0 and does nothing.
	 */
	private AtomicBoolean mIsInvokedLogin = new AtomicBoolean(false);
	
	private boolean mIsIMConnected;
	/**
	 * Type and availability start at 0 and false, so the first full updateNetworkState with a live
	 * network of another type counts as a change.
	 */
	private int mLastNetworkType = 0;
	private boolean mLastNetworkAvailable;
	private int mLastWifiStrengths = 10000;
	private int mLastMobileStrengths = 10000;
	/**
	 * Time of the last full network update; it starts at 0, so the first updateNetworkState call
	 * always does a full update.
	 */
	private long mUpdateNetworkTime;
	/**
	 * Nonzero (2, 3 or 4) while a detected network change waits one quiet interval before
	 * updateNetworkState applies it; 0 when nothing is pending.
	 */
	private int mIsNetworkChangedState;

	/**
	 * Private so instances come only from sharedInstance; the release and debug URLs are filled in
	 * here before any setter runs.
	 */
	private LVIMSDK() {
		initConfig();
	}

	/**
	 * Points the release and debug URLs at the same host, replacing the defaults set by
	 * initConfig.
	 */
	public void setHost(String host) {
		setDebugReleaseHost(host, host);
	}

	private void setDebugReleaseHost(String hostdebug, String hostrelease) {
		mConfig.mIMQueryConfigURL = hostrelease + "/api/rest/login";
		mConfig.mIMQueryConfigURL_DEBUG = hostdebug + "/api/rest/login";

		mConfig.mIMQueryUnReadMessageURL = hostrelease + "/chat/rest/getunreadmsgs";
		mConfig.mIMQueryUnReadMessageURL_DEBUG = hostdebug + "/chat/rest/getunreadmsgs";

		mConfig.mIMQueryUploadTokenURL = hostrelease + "/api/rest/getuploadtoken";
		mConfig.mIMQueryUploadTokenURL_DEBUG = hostdebug + "/api/rest/getuploadtoken";
		
		mConfig.mIMQuerySessionListURL = hostrelease + "/chat/rest/getsessions";
		mConfig.mIMQuerySessionListURL_DEBUG = hostdebug + "/chat/rest/getsessions";

		mConfig.mIMQuerySessionMessageURL = hostrelease + "/chat/rest/getsessionmsgs";
		mConfig.mIMQuerySessionMessageURL_DEBUG = hostdebug + "/chat/rest/getsessionmsgs";
	}

    /**
     * Returns -1 for a null application and -2 when the local config has no IM section or no app
     * id, otherwise 0. The result of initialize, run inside setIMAppIDKey, is not passed back, and
     * setHost runs afterwards, so the mConfig URLs change only after initialize has finished.
     */
    public int initWithAppId(Application application, String appId, String appSecret) {
        if (application == null) {
            return -1;
        }

        LVConfigInfo config = LVConfigManager.loadLocalConfig(appId, appSecret);
        if (config == null || config.im == null || TextUtils.isEmpty(config.im.app_id)) {
            return -2;
        }

        // The config's app key is passed to IMBaseHelper in both key positions.
        setIMAppIDKey(application, config.im.app_id, config.im.app_key);

        setHost(config.im.url);

        return 0;
    }

	public void setAppXAID(String appXAID) {
		mConfig.mAppXAID = appXAID;
	}

	public void setAppDeviceID(String devid) {
		mConfig.mAppDeviceID = devid;
	}
	
	/**
	 * Defaults: dispatch thread on, log visible, and chatroom, private and group features enabled,
	 * with separate debug and release hosts.
	 */
	private void initConfig() {
		mConfig = new IMConfig();
		mConfig.mIsDispatchThreadEnable = true;
		mConfig.mIsLogVisible = true;

		mConfig.mIsChatroomEnabled = true;
		mConfig.mIsPrivateEnabled = true;
		mConfig.mIsGroupEnabled = true;

		String releaseHost = "https://imapi.example";
		String debugHost = "http://imapi-qa.example";

		setDebugReleaseHost(debugHost, releaseHost);


	}

	/**
	 * Locks only while the instance is still null; after the first creation, calls read the
	 * volatile field without locking.
	 */
	public static LVIMSDK sharedInstance() {
		if (mInstance == null) {
			synchronized(LVIMSDK.class) {
				if (mInstance == null) {
					mInstance = new LVIMSDK();
				}
			}
		}
		return mInstance;
	}

	@Deprecated
	public void setIMAppIDKey(Application application, String id, String key) {
		IMBaseHelper.getInstance().setIMAppIDKey(id, key, key);
		
		initialize(application);
	}

	public void setIMToken(String userID, String imToken) {
		IMCore.setIMToken(userID, imToken);
	}

	public boolean isAppUserLoginSucceed() {
		if (mConfig != null && mConfig.isAppUserLoginSuccessed()) {
			return true;
		}

		return false;
	}

	public interface RequestDebugTokenListener{
		void onSucceed(String result);
		void onFailed(Exception e);
	}

	/**
	 * Outside debug mode, onFailed runs at once on the caller's thread. Otherwise the GET runs on
	 * a new thread, and one listener callback fires on that thread before the connection and
	 * stream are closed.
	 */
	public void requestDebugToken(final RequestDebugTokenListener listener){
		if(!mConfig.mIsDebugMode){
			listener.onFailed(new Exception("此方法获取token只可用于调试模式"));
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String token = null;
				Exception error = null;
				InputStream is = null;
				HttpURLConnection conn = null;
				// App id and user id are formatted in unencoded; before login the user id is null
				// and appears as "null".
				String urlPath = String.format("https://imapi-qa.example/api/rest/getIMTestToken?appId=%s&userId=%s", getAppID(), getUserID());
				try{
					URL url = new URL(urlPath);
					//使用HttpURLConnection打开连接
					conn = (HttpURLConnection) url.openConnection();
					//设置请求方式；
					conn.setRequestMethod("GET");

					conn.connect();
					if (conn.getResponseCode() == 200) {
						StringBuilder sb = new StringBuilder();
						//获取服务器响应后的输入流对象
						is = conn.getInputStream();
						// Every line gets a trailing newline, so the body "abc" yields the token
						// "abc\n". A response other than 200 leaves the token null and ends in
						// onFailed(null); an exception ends in one onFailed with it.
						BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
						String readLine = null;
						while ((readLine = reader.readLine()) != null) {
							sb.append(readLine);
							sb.append("\n");
						}
						token = sb.toString();
					}

				}catch (Exception e){
					e.printStackTrace();
					error = e;
				}finally {
					if (!TextUtils.isEmpty(token)) {
						listener.onSucceed(token);
					} else {
						listener.onFailed(error);
					}

					try {
						//断开连接，释放资源
						if (conn != null) {
							conn.disconnect();
						}
						if (is != null) {
							is.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}).start();

	}
	
	public String getAppID() {
		return IMBaseHelper.getInstance().getAppID();
	}

	public String getAppKEY() {
		if (mConfig == null) {
			return null;
		}

		return IMBaseHelper.getInstance().getAppKEY();
	}
	
	public boolean isConnected() {
		// The field is read once into a local so a release running at the same time cannot null it
		// between the check and the call; the other getters follow the same pattern.
		final IMLogic logic = mLogic;
		if (logic != null) {
			return logic.isConnected();
		}

		return false;
	}

	public boolean isAuthed() {
		final IMLogic logic = mLogic;
		if (logic != null) {
			return logic.isAuthed();
		}

		return false;
	}
	
	public boolean isDebugMode() {
		final IMConfig config = mConfig;
		if (config != null) {
			return config.mIsDebugMode;
		}
		return false;
	}

	public void setUnReadMsgNumber(int total) {
		mLogic.mUnReadMsgTotal = total;
	}


	/**
	 * Logging is switched on whatever isEnable is, so the state change itself always reaches the
	 * log.
	 */
	public void setDebugEnableState(boolean isEnable) {
		final IMConfig config = mConfig;
		if (config != null) {
			config.mIsDebugMode = isEnable;
			IMCore.setLogState(true);
			IMCore.writeLogContent(true, "IM_DEBUG_ENABLE_STATE_CHANGED(" + isEnable + ")");
		}
	}
	
	public void setLogVisibleState(boolean isEnable) {
		final IMConfig config = mConfig;
		if (config != null) {
			config.mIsLogVisible = isEnable;
			IMCore.setLogState(isEnable);
		}
	}

	
	public boolean isChatroomEnabled() {
		final IMConfig config = mConfig;
		if (config != null) {
			return config.mIsChatroomEnabled;
		}
		return false;
	}

	/**
	 * Writes the change to the log, then forces logging on even if setLogVisibleState turned it
	 * off; the private and group setters below do the same.
	 */
	public void setChatroomEnableState(boolean isEnable) {
		final IMConfig config = mConfig;
		if (config != null) {
			config.mIsChatroomEnabled = isEnable;
			IMCore.writeLogContent(true, "IM_CHATROOM_ENABLE_STATE_CHANGED(" + isEnable + ")");
			IMCore.setLogState(true);
		}
	}

	public boolean isPrivateEnabled() {
		final IMConfig config = mConfig;
		if (config != null) {
			return config.mIsPrivateEnabled;
		}
		return false;
	}

	public void setPrivateEnableState(boolean isEnable) {
		final IMConfig config = mConfig;
		if (config != null) {
			config.mIsPrivateEnabled = isEnable;
			IMCore.writeLogContent(true, "IM_PRIVATE_ENABLE_STATE_CHANGED(" + isEnable + ")");
			IMCore.setLogState(true);
		}
	}

	public boolean isGroupEnabled() {
		final IMConfig config = mConfig;
		if (config != null) {
			return config.mIsGroupEnabled;
		}
		return false;
	}

	public void setGroupEnableState(boolean isEnable) {
		final IMConfig config = mConfig;
		if (config != null) {
			config.mIsGroupEnabled = isEnable;
			IMCore.writeLogContent(true, "IM_GROUP_ENABLE_STATE_CHANGED(" + isEnable + ")");
			IMCore.setLogState(true);
		}
	}
	
	public Application getApplication() {
		return IMBaseHelper.getInstance().getApplication();
	}
	
	/**
	 * Hands out config.copy() instead of the field, and returns null after release.
	 */
	public IMConfig getConfig() {
		IMConfig config = mConfig;
		if (config != null) {
			return config.copy();
		}
		return null;
	}
	
	public String getUserID() {
		final IMConfig config = mConfig;
		if (config != null) {
			return config.mAppUserID;
		}
		return null;
	}
	
	public String getDeviceID() {
		final IMConfig config = mConfig;
		if (config != null) {
			return config.mIMDeviceID;
		}
		return null;
	}
	
	public String getLogPath() {
		return IMBaseHelper.getInstance().getLogPath();
	}
	
	public String getCacheDataBasePath() {
		return IMBaseHelper.getInstance().getCacheDataBasePath();
	}
	
	public String getCacheMediaFileName(boolean isAudio, int msgType, String extraInfo, String subExtraInfo, String suffix){
        return IMBaseHelper.getInstance().getCacheMediaFileName(isAudio, msgType, extraInfo, subExtraInfo, suffix);
    }
	
	/**
	 * Forwards straight to IMBaseHelper, without the state, login and auth checks that
	 * queryRemoteSessionMessage makes.
	 */
	public int querySessionMessage(String deviceid, long startMsgID, long endMsgID, int maxlimit, IMBridger.IMQuerySessionMessageListener listener) {
		return IMBaseHelper.getInstance().querySessionMessage(deviceid, startMsgID, endMsgID, maxlimit, listener);
	}
	
	public void setEventListener(final IMBridger.IMModuleEventListener listener) {
		IMBridger.setEventListener(listener);
	}
	
	public void setGlobalReceiveMessageListener(final IMBridger.IMReceiveMessageListener listener) {
		IMBridger.setGlobalReceiveMessageListener(listener);
	}
	
	public void setChatroomReceiveMessageListener(final IMBridger.IMReceiveMessageListener listener) {
		IMBridger.setChatroomReceiveMessageListener(listener);
	}
	
	public void setUploadLogFilterListener(final IMBridger.IMUploadLogFilterListener listener) {
		IMBridger.setUploadLogFilterListener(listener);
	}
	
	public void setReportListener(final IMBridger.IMReportListener listener) {
		IMBridger.setReportListener(listener);
	}

	/**
	 * Error codes: -4 when another call already holds or finished the state, or when the app id is
	 * empty; -5 for an empty key; -10 when IMCore fails; -20 when IMLogic fails; 0 on success.
	 */
	private int initialize(Application application) {

		// Blank device ID and XAID default to the Android ID before the state check, so even a
		// rejected repeat call fills them in.
		if (TextUtils.isEmpty(mConfig.mAppDeviceID)) {
			mConfig.mAppDeviceID = SystemUtil.getAndroidIDstring(application);
		}

		if (TextUtils.isEmpty(mConfig.mAppXAID)) {
			mConfig.mAppXAID = SystemUtil.getAndroidIDstring(application);
		}
		
		// Only one caller can move the state from 0 to 1; a concurrent or repeated call gets -4,
		// the same code as a missing app id.
		if (!mInitializeState.compareAndSet(0, 1)) {
			return -4;
		}
		
		IMBaseHelper.getInstance().setApplication(application);
		
		String appid = IMBaseHelper.getInstance().getAppID();
		if (TextUtils.isEmpty(appid)) {
			mInitializeState.set(0);
			
			return -4;
		}
		
		// The key is picked by the debug flag as it is now; later calls to setDebugEnableState do
		// not pick it again, because initialize refuses to run while the state is 2.
		String appkey = IMBaseHelper.getInstance().setAppKey(mConfig.mIsDebugMode);
		if (TextUtils.isEmpty(appkey)) {
			mInitializeState.set(0);
			
			return -5;
		}
		
		synchronized(this) {
			// For example, app id "a1" and XAID "x9" give the IM device id "a1_x9", which is then
			// handed to IMCore.updateDevData.
			mConfig.mIMDeviceID = appid + "_" + mConfig.mAppXAID;
		}
		
		IMHttpHelper.setApplication(application);
		IMCore.setCachePath(IMBaseHelper.getInstance().getCachePath());
		IMCore.setLogState(mConfig.mIsLogVisible);
		
		ConnectivityManager connectivity = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
		int result = IMCore.initialize(application, connectivity);
		if (result != 0) {
			mInitializeState.set(0);
			return -10;
		}
		
		// The network receiver is registered only after IMCore initialized; release unregisters
		// it.
		IMNetworkHelper.regist(IMBaseHelper.getInstance().getApplication());
		
		IMCore.updateDevData(IMBaseHelper.getInstance().getDeviceType(), mConfig.mIMDeviceID);
		IMCore.updateAppData(appid, appkey, "" + IMBaseHelper.getInstance().getAppVersionCode());
		
		if (mLogic.initialize(mConfig) != 0) {
			mInitializeState.set(0);
			return -20;
		}
		
		// Success is recorded last, so a failure at any earlier step leaves the state at 0.
		mInitializeState.set(2);
		
		return 0;
	}

	/**
	 * Posts to the main looper so the Toast is shown on the UI thread; it returns silently for a
	 * null application or an empty message.
	 */
	private void showToast(Application application, String message) {
		if (application == null) {
			return;
		}

		if (TextUtils.isEmpty(message)) {
			return;
		}

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
            public void run() {
                Toast.makeText(application.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
	}

	/**
	 * After this, mConfig and mLogic are null, so start and the calls that check them return their
	 * null codes. The work loop uses them until it ends, so release waits for it.
	 */
	public void release() {
		IMNetworkHelper.unregist(IMBaseHelper.getInstance().getApplication());
		
		stop(Integer.MAX_VALUE);
		
		mLogic = null;
		mConfig = null;

		mInitializeState.set(0);
	}

	/**
	 * Returns -1 or -2 when release has nulled mConfig or mLogic, and -3 while a thread reference
	 * is still held, even if its loop has ended, until stop clears it.
	 */
	public int start() {
		synchronized(this) {
			if (mConfig == null) {
				return -1;
			}
			
			if (mLogic == null) {
				return -2;
			}

			if (mWorkThread != null) {
				return -3;
			}

			mWorkThread = new Thread(mWorkRunnable);
			mWorkThread.setName("IM_WORK_THREAD");
			mWorkThread.start();
		}

		// The dispatcher starts outside the lock, after the work thread, and only when dispatching
		// is enabled in the config.
		if (mConfig.mIsDispatchThreadEnable) {
			IMMessageDispatcher.getInstance().start();
		}
		
		return 0;
	}

	/**
	 * Returns 0 at once when no thread exists, when the loop is not running, or when another stop
	 * already moved the state to 2. Returns -1 when the loop is still running after the wait;
	 * mWorkThread is then kept so a later stop can clear it.
	 */
	public int stop(int milliseconds) {
		synchronized(this) {
			if (mWorkThread == null) {
				return 0;
			}
			
			// compareAndSet(0, 0) only tests for 0; it never changes the state. A loop that ended
			// after an earlier stop timed out leaves its thread to clear here.
			if (mWorkState.compareAndSet(0, 0)) {
				mWorkThread = null;
				return 0;
			}

			if (!mWorkState.compareAndSet(1, 2)) {
				return 0;
			}
		}

		// Waits in 100 ms sleeps until the loop sets the state to 0 or the time runs out;
		// stop(500) gives up after about 500 to 600 ms. The dispatcher's stop then gets the same
		// timeout, so the total wait can nearly double.
		if (mWorkThread != null) {
			long currentTime = System.currentTimeMillis();
			long diff;

			do {
				diff = System.currentTimeMillis();
				diff = Math.abs(diff - currentTime);
				if (diff > milliseconds) {
					break;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} while(mWorkState.get() != 0);
		}

		IMMessageDispatcher.getInstance().stop(milliseconds);
		
		if (mWorkState.get() != 0) {
			if (mWorkThread != null) {
				return -1;
			}
		}

		mWorkThread = null;
		return 0;
	}

	/**
	 * Codes: -1 empty uid, -3 no country from the argument or the default locale, -4 and -5 after
	 * release, -6 already logged in. A nonzero result from mLogic.onUserLogin is multiplied by 10,
	 * so -2 becomes -20. The login flag stays set even then, so a retry needs logout first.
	 */
	public int login(String uid, String country) {
		if (TextUtils.isEmpty(uid)) {
			return -1;
		}
		if (TextUtils.isEmpty(country)) {
			// An empty country falls back to the device locale's country code, such as "US".
			country = Locale.getDefault().getCountry();
		}
		if (TextUtils.isEmpty(country)) {
			return -3;
		}
		
		if (mConfig == null) {
			return -4;
		}
		
		if (mLogic == null) {
			return -5;
		}

		synchronized(this) {
			if (!mIsInvokedLogin.compareAndSet(false, true)) {
				return -6;
			}

			mConfig.mAppUserID = uid;
			mConfig.mAppUserCountry = country;
		}

		// The dispatcher learns the user before mLogic starts its login.
		IMMessageDispatcher.getInstance().onUserLogin(uid);
		
		int result = mLogic.onUserLogin(uid, false, country);
		if (result != 0) {
			return result * 10;
		}

		return 0;
	}

	/**
	 * Does nothing and returns 0 unless login set the flag. Otherwise the dispatcher and then
	 * mLogic are told; the logic's result is multiplied by 10 (0 stays 0), and the user id is
	 * cleared under the lock.
	 */
	public int logout(long milliseconds) {
		synchronized(this) {
			if (!mIsInvokedLogin.compareAndSet(true, false)) {
				return 0;
			}
		}
		
		if (mLogic == null) {
			return 0;
		}
		
		IMMessageDispatcher.getInstance().onUserLogout();
		
		int result = mLogic.onUserLogout(milliseconds);
		
		synchronized(this) {
			if (mConfig != null) {
				mConfig.mAppUserID = null;
			}

			return result * 10;
		}
	}

	/**
	 * Codes -1 to -5 cover a null message, an invalid or released config, a released logic, no
	 * thread and a loop not in state 1. A nonzero logic result is logged with the message types
	 * and ids, then returned unchanged.
	 */
	public int sendMessage(IMMsg message, Object lparam, IMBridger.IMSendMessageListener listener) {
		if (message == null) {
			return -1;
		}

		final IMConfig config = mConfig;
		if (config == null || config.invalid()) {
			return -2;
		}

		final IMLogic logic = mLogic;
		if (logic == null) {
			return -3;
		}
		
		if (mWorkThread == null) {
			return -4;
		}
		
		// Only state 1 passes, so calls made while stop is waiting (state 2) get -5; the chatroom,
		// query and delete methods below check the same way.
		if (1 != mWorkState.get()) {
			return -5;
		}

		int result = logic.sendMessage(message, lparam, listener);
		if (result != 0) {
			IMCore.writeLogContent(true, "IM_SEND_CHATROOM_MESSAGE_INVOKE_FAILED(" + message.cmdType + "," + message.subType + "," + message.getMsgType() + ") FROM(" + message.fromID + ") TO(" + message.toID + ") ECODE(" + result + ")");
			return result;
		}

		return 0;
	}

	/**
	 * Same checks and codes as sendMessage, with -1 for a null or empty room id.
	 */
	public int createChatRoom(String rid, Object lparam, IMBridger.IMSendMessageListener listener) {
		if (rid == null || rid.isEmpty()) {
			return -1;
		}
		
		final IMConfig config = mConfig;
		if (config == null || config.invalid()) {
			return -2;
		}

		final IMLogic logic = mLogic;
		if (logic == null) {
			return -3;
		}
		
		if (mWorkThread == null) {
			return -4;
		}
		
		if (1 != mWorkState.get()) {
			return -5;
		}

		int result = logic.createChatroom(rid, lparam, listener);
		if (result != 0) {
			IMCore.writeLogContent(true, "IM_CREATE_CHATROOM_INVOKE_FAILED(" + result + ") UID(" + getUserID() + ") RID(" + rid + ")");
			return result;
		}

		return 0;
	}

	public int joinChatRoom(String rid, Object lparam, IMBridger.IMSendMessageListener listener) {
		if (rid == null || rid.isEmpty()) {
			return -1;
		}
		
		final IMConfig config = mConfig;
		if (config == null || config.invalid()) {
			return -2;
		}

		final IMLogic logic = mLogic;
		if (logic == null) {
			return -3;
		}
		
		if (mWorkThread == null) {
			return -4;
		}
		
		if (1 != mWorkState.get()) {
			return -5;
		}

		int result = logic.joinChatroom(rid, lparam, listener);
		if (result != 0) {
			IMCore.writeLogContent(true, "IM_JOIN_CHATROOM_INVOKE_FAILED(" + result + ") UID(" + getUserID() + ") RID(" + rid + ")");
			return result;
		}

		return 0;
	}

	public int leaveChatRoom(String rid, Object lparam, IMBridger.IMSendMessageListener listener) {
		if (rid == null || rid.isEmpty()) {
			return -1;
		}
		
		final IMConfig config = mConfig;
		if (config == null || config.invalid()) {
			return -2;
		}

		final IMLogic logic = mLogic;
		if (logic == null) {
			return -3;
		}
		
		if (mWorkThread == null) {
			return -4;
		}
		
		if (1 != mWorkState.get()) {
			return -5;
		}

		int result = logic.leaveChatroom(rid, lparam, listener);
		if (result != 0) {
			IMCore.writeLogContent(true, "IM_LEAVE_CHATROOM_INVOKE_FAILED(" + result + ") UID(" + getUserID() + ") RID(" + rid + ")");
			return result;
		}

		return 0;
	}

	/**
	 * Returns null after release has cleared mLogic.
	 */
	public IMRoomState getCurrentRoomState() {
		final IMLogic logic = mLogic;
		if (logic == null) {
			return null;
		}
		
		return logic.getCurrentRoomState();
	}
	
	/**
	 * After the common checks it also needs a user id (-6) and an authed IMCore (-7). A nonzero
	 * code from the helper is shifted by -10000, so -3 becomes -10003.
	 */
	public int queryRemoteSessionList(final int pageindex, int pagesize, final IMBridger.IMQueryRemoteSessionListListener listener) {		
		final IMConfig config = mConfig;
		if (config == null || config.invalid()) {
			return -2;
		}

		final IMLogic logic = mLogic;
		if (logic == null) {
			return -3;
		}
		
		if (mWorkThread == null) {
			return -4;
		}
		
		if (1 != mWorkState.get()) {
			return -5;
		}
		
		String selfid = getUserID();
		if (TextUtils.isEmpty(selfid)) {
			return -6;
		}
		
		if (!IMCore.isAuthed()) {
			return -7;
		}
		
		int result = IMBaseHelper.getInstance().querySessionList(pageindex, pagesize, new IMBridger.IMQuerySessionListListener() {
																							@Override
																							public void onIMQuerySessionListCallback(int ecode, int rcode, int rstatus, JSONObject result) {																								
																								// Only ecode 0 with both rcode and rstatus 200 is
																								// parsed. A missing body, "data" or "data.msgs"
																								// gives -4001, -4002 or -4003; array entries that
																								// are not JSON objects are skipped; every other
																								// outcome passes the codes through with a null list.
																								if (ecode == 0 && 200 == rcode  && 200 == rstatus) {
																									if (result == null) {
																										listener.onIMQueryRemoteSessionListCallback(-4001, rcode, rstatus, null);
																									} else {
																										JSONObject data = result.optJSONObject("data");
																										if (data == null) {
																											listener.onIMQueryRemoteSessionListCallback(-4002, rcode, rstatus, null);
																										} else {
																											JSONArray msgs = data.optJSONArray("msgs");
																											if (msgs == null) {
																												listener.onIMQueryRemoteSessionListCallback(-4003, rcode, rstatus, null);
																											} else {
																												List<IMMsg> sessionlist = new ArrayList<IMMsg>();
																												for (int i = 0; i < msgs.length(); i ++) {
																													JSONObject item = msgs.optJSONObject(i);
																													if (item != null) {
																														IMMsg msg = IMMsg.fromJsonObject(item);
																														sessionlist.add(msg);
																													}
																												}
																												listener.onIMQueryRemoteSessionListCallback(ecode, rcode, rstatus, sessionlist);																												
																											}
																										}
																									}
																								} else {
																									listener.onIMQueryRemoteSessionListCallback(ecode, rcode, rstatus, null);
																								}
																							}
																						});
		if (result != 0) {
			return (result - 10000);
		}
		
		return 0;
	}

	/**
	 * Same checks and -10000 shift as queryRemoteSessionList; the parsed session messages reach
	 * the caller through the listener's onIMQueryRemoteSessionListCallback.
	 */
	public int queryRemoteSessionMessage(String deviceid, long startMsgID, long endMsgID, int maxlimit, final IMBridger.IMQueryRemoteSessionMessageListener listener) {
		if (TextUtils.isEmpty(deviceid)) {
			return -1;
		}
		
		final IMConfig config = mConfig;
		if (config == null || config.invalid()) {
			return -2;
		}

		final IMLogic logic = mLogic;
		if (logic == null) {
			return -3;
		}
		
		if (mWorkThread == null) {
			return -4;
		}
		
		if (1 != mWorkState.get()) {
			return -5;
		}
		
		String selfid = getUserID();
		if (TextUtils.isEmpty(selfid)) {
			return -6;
		}
		
		if (!IMCore.isAuthed()) {
			return -7;
		}
		
		int result = IMBaseHelper.getInstance().querySessionMessage(deviceid, startMsgID, endMsgID, maxlimit, new IMBridger.IMQuerySessionMessageListener() {
																									@Override
																									public void onIMQuerySessionMessageCallback(int ecode, int rcode, int rstatus, JSONObject result) {																								
																										if (ecode == 0 && 200 == rcode && 200 == rstatus) {
																											if (result == null) {
																												listener.onIMQueryRemoteSessionListCallback(-4001, rcode, rstatus, null);
																											} else {
																												JSONObject data = result.optJSONObject("data");
																												if (data == null) {
																													listener.onIMQueryRemoteSessionListCallback(-4002, rcode, rstatus, null);
																												} else {
																													JSONArray msgs = data.optJSONArray("msgs");
																													if (msgs == null) {
																														listener.onIMQueryRemoteSessionListCallback(-4003, rcode, rstatus, null);
																													} else {
																														List<IMMsg> sessionlist = new ArrayList<IMMsg>();
																														for (int i = 0; i < msgs.length(); i ++) {
																															JSONObject item = msgs.optJSONObject(i);
																															if (item != null) {
																																IMMsg msg = IMMsg.fromJsonObject(item);
																																sessionlist.add(msg);
																															}
																														}
																														listener.onIMQueryRemoteSessionListCallback(ecode, rcode, rstatus, sessionlist);																												
																													}
																												}
																											}
																										} else {
																											listener.onIMQueryRemoteSessionListCallback(ecode, rcode, rstatus, null);
																										}
																									}
																								});
		if (result != 0) {
			return (result - 10000);
		}
		
		return 0;
	}

	/**
	 * Negative IMDB results are shifted by -1000000, so -3 becomes -1000003; zero or positive
	 * results are returned as they are.
	 */
	public int deleteLocalPrivateHistoryMessage(String deviceid) {
		if (TextUtils.isEmpty(deviceid)) {
			return -1;
		}
		
		final IMConfig config = mConfig;
		if (config == null || config.invalid()) {
			return -2;
		}

		final IMLogic logic = mLogic;
		if (logic == null) {
			return -3;
		}
		
		if (mWorkThread == null) {
			return -4;
		}
		
		if (1 != mWorkState.get()) {
			return -5;
		}
		
		String selfid = getUserID();
		if (TextUtils.isEmpty(selfid)) {
			return -6;
		}
		
		int result = IMDB.deleteLocalHistoryMessage(IMDB.IMDB_TYPE_PRIVATE, selfid, deviceid);
		if (result < 0) {
			return (-1000000 + result);
		}
		return result;
	}
	
	public int deleteLocalGroupHistoryMessage(String groupid) {
		if (TextUtils.isEmpty(groupid)) {
			return -1;
		}
		
		final IMConfig config = mConfig;
		if (config == null || config.invalid()) {
			return -2;
		}

		final IMLogic logic = mLogic;
		if (logic == null) {
			return -3;
		}
		
		if (mWorkThread == null) {
			return -4;
		}
		
		if (1 != mWorkState.get()) {
			return -5;
		}
		
		String selfid = getUserID();
		if (TextUtils.isEmpty(selfid)) {
			return -6;
		}
		
		int result = IMDB.deleteLocalHistoryMessage(IMDB.IMDB_TYPE_GROUP, selfid, groupid);
		if (result < 0) {
			return (-1000000 + result);
		}
		return result;
	}
	
	/**
	 * Codes here run one higher than in the delete methods because -2 is taken by the null list
	 * check; matching rows are added to the caller's list.
	 */
	public int queryLocalPrivateHistoryMessage(String deviceid, long frommsgid, int desirenum, boolean isasc, List<IMMsg> result) {
		if (TextUtils.isEmpty(deviceid)) {
			return -1;
		}
		if (result == null) {
			return -2;
		}
		
		final IMConfig config = mConfig;
		if (config == null || config.invalid()) {
			return -3;
		}

		final IMLogic logic = mLogic;
		if (logic == null) {
			return -4;
		}
		
		if (mWorkThread == null) {
			return -5;
		}
		
		if (1 != mWorkState.get()) {
			return -6;
		}
		
		String selfid = getUserID();
		if (TextUtils.isEmpty(selfid)) {
			return -7;
		}
		
		// Negative results are shifted by -1000000.
		int query = IMDB.queryLocalHistoryMessage(IMDB.IMDB_TYPE_PRIVATE, selfid, deviceid, frommsgid, desirenum, isasc, result);
		if (query < 0) {
			// For example, an IMDB result of -1 becomes -1000001.
			return (-1000000 + query);
		}
		
		return query;		
	}
	
	public int queryLocalGroupHistoryMessage(String groupid, long fromMsgID, int desirenum, boolean isasc, List<IMMsg> result) {
		if (TextUtils.isEmpty(groupid)) {
			return -1;
		}
		if (result == null) {
			return -2;
		}
		
		final IMConfig config = mConfig;
		if (config == null || config.invalid()) {
			return -3;
		}

		final IMLogic logic = mLogic;
		if (logic == null) {
			return -4;
		}
		
		if (mWorkThread == null) {
			return -5;
		}
		
		if (1 != mWorkState.get()) {
			return -6;
		}
		
		String selfid = getUserID();
		if (TextUtils.isEmpty(selfid)) {
			return -7;
		}
		
		// Negative results are shifted by -1000000.
		int query = IMDB.queryLocalHistoryMessage(IMDB.IMDB_TYPE_GROUP, selfid, groupid, fromMsgID, desirenum, isasc, result);
		if (query < 0) {
			return (-1000000 + query);
		}
		
		return query;		
	}
	
	/**
	 * Returns IMCore's value only when a client IP is known; without one it reports 0 even if HTTP
	 * messages are enabled.
	 */
	public static int isHttpMessageEnabled() {
		int isHttpMsgEnabled = IMCore.isHttpMessageEnabled();
		if (isHttpMsgEnabled == 0) {
			return 0;
		}
		
		String clientip = IMCore.getClientIP();
		if (TextUtils.isEmpty(clientip)) {
			return 0;
		}
		
		return isHttpMsgEnabled;
	}
	
	/**
	 * Codes: -1 to -4 for state and a missing client IP, -10 for a URL that does not parse, -11 to
	 * -14 for query parsing, -20 and -21 for params, -30 and -31 for headers, and -40 and -41 for
	 * building the body. Otherwise it returns the logic's result.
	 */
	public int sendHttpMessage(String url, String method, Map<String, String> params, Map<String, String> headers, int connTimeout, int recvTimeout, Object lparam, IMBridger.IMSendMessageListener listener) {
		
		final IMLogic logic = mLogic;
		if (logic == null) {
			return -1;
		}
		
		if (mWorkThread == null) {
			return -2;
		}
		
		if (1 != mWorkState.get()) {
			return -3;
		}
		
		String clientip = IMCore.getClientIP();
		if (TextUtils.isEmpty(clientip)) {
			return -4;
		}
		
		URL uri = null;
		try {
			uri = new URL(url);   
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (uri == null) {
			return -10;
		}
		
		String path = uri.getPath();
		if (TextUtils.isEmpty(path)) {
			path = "/";
		}
		
		JSONObject real_params = new JSONObject();		
		String query = uri.getQuery();
		if (query != null && query.length() > 0) {
			// For example, "a=1&b=x%20y" gives {"a":"1","b":"x y"}; "a" or "a=" gives an empty
			// value; "=x" or the empty piece in "a&&b" returns -12; "a=b=c" keeps only "b". Keys
			// are not URL-decoded.
			String[] paramspairs = query.split("&");
			if (paramspairs != null && paramspairs.length > 0) {
				for (int i = 0; i < paramspairs.length; i ++) {
					String[] pair = paramspairs[i].split("=");
					if (pair == null || pair.length <= 0) {
						return -11;
					}
					if (pair[0] == null || pair[0].length() <= 0) {
						return -12;
					}
					try {
						if (1 == pair.length) {
							real_params.put(pair[0], "");
						} else if (TextUtils.isEmpty(pair[1])){
							real_params.put(pair[0], "");
						} else {
							String urldecode_val = URLDecoder.decode(pair[1], "UTF-8");
							real_params.put(pair[0], urldecode_val);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return -13;
					} catch (Exception e) {
						e.printStackTrace();
						return -14;
					}
				}
			}
		}
		
		// Caller params are put after the query ones, so a param with the same key replaces the
		// value from the URL.
		if (params != null && params.size() > 0) {
			Set<Entry<String, String>> paramset = params.entrySet();
			for (Iterator<Entry<String, String>> paramit = paramset.iterator(); paramit.hasNext();) {
				Entry<String, String> param = paramit.next();
				try {
					real_params.put(param.getKey(), param.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
					return -20;
				} catch (Exception e) {
					e.printStackTrace();
					return -21;
				}
			}
		}
		
		JSONObject real_headers = new JSONObject();
		if (headers != null && headers.size() > 0) {
			Set<Entry<String, String>> headerset = headers.entrySet();
			for (Iterator<Entry<String, String>> headerit = headerset.iterator(); headerit.hasNext();) {
				Entry<String, String> header = headerit.next();
				try {
					real_headers.put(header.getKey(), header.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
					return -30;
				} catch (Exception e) {
					e.printStackTrace();					
					return -31;
				}
			}
		}
		
		// Clientip is written after the caller headers, so it replaces any caller entry with that
		// key.
		try {
			if (TextUtils.isEmpty(clientip)) {
				real_headers.put("Clientip", "");
			} else {
				real_headers.put("Clientip", clientip);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.getStackTrace();
		}
		
		JSONObject real_httpcontent = new JSONObject();
		try {
			// Params and headers go in as JSON text, not nested objects, for example
			// {"params":"{\"a\":\"1\"}","header":"{\"Clientip\":\"...\"}"}.
			real_httpcontent.put("params", real_params.toString());
			real_httpcontent.put("header", real_headers.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return -40;
		} catch (Exception e) {
			e.printStackTrace();
			return -41;
		}
		String content = real_httpcontent.toString();
		
		return logic.sendHttpMessage(path, method, content, connTimeout, recvTimeout, lparam, listener);		
	}
	
	/**
	 * The 0-to-1 compare-and-set lets only one run proceed; uploader temp files are removed before
	 * any network work.
	 */
	private final Runnable mWorkRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mWorkState.compareAndSet(0, 1)) {
				return;
			}
			IMUploaderHelper.removeAllUploaderTempFiles();

			// poll the network state for the first 3 seconds before handling logic
			long startTime = System.currentTimeMillis();
			int result;
			long diff;
			long currentTime;
			// The codes from this warm-up are not passed to mLogic.handle, but updateNetworkState
			// still does its IMCore, disconnect and onNetworkStateChanged work. The initial
			// network state is therefore settled before the logic runs.
			do {
				result = updateNetworkState(300);

				currentTime = System.currentTimeMillis();
				diff = Math.abs(currentTime - startTime);
			} while (diff <= 3000);
			
			// Each pass gives handle the code from a one-second throttled network check; the loop
			// ends once stop sets the state to 2.
			while (1 == mWorkState.get()) {
				result = updateNetworkState(1000);		
				mLogic.handle(result);
			}
			
			// Setting the state back to 0 is what stop's wait loop watches for.
			mWorkState.compareAndSet(2, 0);
		}
	};
	
    /**
     * Returns 0 when the network is stable and usable, -1 while a change is pending, -2 within the
     * interval when it is not usable, -10 when a change was just seen, and -20 when a pending
     * change was just applied.
     */
    private int updateNetworkState(long delta) {
    	long currentTime = System.currentTimeMillis();
    	// Within delta ms of the last full update, no new state is read: the pending flag or a
    	// quick availability check decides the code.
    	if (Math.abs(currentTime - mUpdateNetworkTime) < delta) {
    		if (mIsNetworkChangedState != 0){
    			return -1;
    		}
    		
    		// 0 is returned only if the last full update saw an available network and the current
    		// info still reports one.
    		if (mLastNetworkAvailable) {
    			IMNetworkHelper.IMNetworkInfo info = IMNetworkHelper.getCurrentNetworkInfo(false);
    			if (info != null && info.isAvailable()) {
    				return 0;
    			}
    		}

    		return -2;
    	}
    	
    	mUpdateNetworkTime = currentTime;
    	boolean result = false;
		// The helper's change flag sets 2, a type change sets 3 and an availability change sets 4;
		// a later match overwrites an earlier one, and an availability change is checked only when
		// the type did not change.
		long networkChangeState = IMNetworkHelper.getAndResetNetworkChangeState();
        if (0 != networkChangeState){
        	result = true;
        	mIsNetworkChangedState = 2;
        }

    	IMNetworkHelper.IMNetworkInfo currentInfo = IMNetworkHelper.getCurrentNetworkInfo(true);
    	if (currentInfo == null) {
    		// Missing info is treated as type 0 and unavailable, so losing the info counts as the
    		// network going away.
    		currentInfo = new IMNetworkHelper.IMNetworkInfo();
			currentInfo.type = 0;
			currentInfo.available = false;
			currentInfo.connected = false;
			currentInfo.wifiStrengths = 10000;
			currentInfo.mobileStrengths = 10000;
    	}
    	if (mLastNetworkType != currentInfo.type) {
    		result = true;
    		mIsNetworkChangedState = 3;
    	} else if (mLastNetworkAvailable != currentInfo.isAvailable()) {
    		result = true;
    		mIsNetworkChangedState = 4;
    	}

    	mLastNetworkType = currentInfo.type;
    	mLastNetworkAvailable = currentInfo.isAvailable();
    	mLastWifiStrengths = currentInfo.wifiStrengths;
    	mLastMobileStrengths = currentInfo.mobileStrengths;
    	
    	// A fresh change is not applied yet: IMCore hears about it at once only if the network is
    	// down, and the timer restarts. For example, a switch from Wi-Fi to mobile at time t
    	// returns -10, calls before t plus delta return -1, and the first later full update with
    	// nothing new returns -20.
    	if (result) {    		
    		if (!mLastNetworkAvailable) {
                IMCore.updateNetData(mLastNetworkType, mLastNetworkAvailable, mLastWifiStrengths, mLastMobileStrengths, false);
    		}
    		
    		mUpdateNetworkTime = System.currentTimeMillis();
        	
    		return -10;
    	} else {
    		// Applying the change: IMCore gets the new data before the disconnect when the network
    		// is down and after it when it is up, then mLogic is told the new type, availability
    		// and strengths.
    		if (mIsNetworkChangedState != 0) {
    			mIsNetworkChangedState = 0;
    			
    			if (!mLastNetworkAvailable) {
            		IMCore.updateNetData(mLastNetworkType, mLastNetworkAvailable, mLastWifiStrengths, mLastMobileStrengths, true);
    			}
    			
    			mLogic.disconnect(false);
    			
    			if (mLastNetworkAvailable) {
    				IMCore.updateNetData(mLastNetworkType, mLastNetworkAvailable, mLastWifiStrengths, mLastMobileStrengths, true);
    			}
    			
    			mLogic.onNetworkStateChanged(mLastNetworkType, mLastNetworkAvailable, mLastWifiStrengths, mLastMobileStrengths);
    			
    			mUpdateNetworkTime = System.currentTimeMillis();
    			
    			return -20;
    		} else {
                // With no change pending, IMCore still gets the latest type and signal strengths.
                IMCore.updateNetData(mLastNetworkType, mLastNetworkAvailable, mLastWifiStrengths, mLastMobileStrengths, false);
    		}
    		
    		mUpdateNetworkTime = System.currentTimeMillis();
    			
    		return 0;
    	}
    }
	
}
