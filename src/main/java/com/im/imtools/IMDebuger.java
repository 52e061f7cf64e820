/*
 * Receives remote debug command messages, parses their JSON, and runs network diagnostics (host
 * ping, HTTP GET/POST, DNS address or TXT lookup) on new threads or through the HTTP helper's
 * callbacks. handle decodes the message text. handleDebugMsg then builds an IMDebugContext from
 * the "config" object, logs the command, and dispatches on "cmd" with the "data" object. Results
 * go to the static mReportListener, which is read only at report time, so while it is null the
 * results are dropped. A shared atomic counter limits how many ping tasks run at once.
 */
package com.im.imtools;

import android.text.TextUtils;

import com.im.imcore.IMCore;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpConfig;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMMsg;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class IMDebuger {
	/**
	 * Callbacks for diagnostic results, each given the command's context; ping and DNS results
	 * arrive on the worker thread that produced them.
	 */
	public interface IMDebugReportListener {
		void onIMReportHttpRequest(boolean sucss, IMDebugContext dbgcxt, IMHttpRequest.CMHttpMonitorData mtrdata);
		void onIMReportPingResult(boolean sucss, IMDebugContext dbgcxt, IMPingTest.CMPingContext pingcxt);
		void onIMReportDnsResult(boolean sucss, IMDebugContext dbgcxt, String record, String host, String dnstxt, String[] dnsa, long dnsTime);
	}
	
	/**
	 * Upper bound on ping tasks running at once; a request that would exceed it is dropped, not
	 * queued.
	 */
	public static final int PING_TEST_TASK_MAX = 5;
	/**
	 * Public and unsynchronized; every report site checks it for null just before use, so it may
	 * be set or cleared at any time.
	 */
	public static IMDebugReportListener mReportListener = null;
	private final static AtomicInteger mPingTaskTotal;
	
	static {
		mPingTaskTotal = new AtomicInteger(0);
	}
	/**
	 * Returns the total after counting this task; every call must be matched by one decPingTask,
	 * including when the task is then rejected.
	 */
	private static int incPingTask() {
		synchronized (IMDebuger.mPingTaskTotal) {
			return IMDebuger.mPingTaskTotal.incrementAndGet();
		}
	}
	private static void decPingTask() {
		synchronized (IMDebuger.mPingTaskTotal) {
			IMDebuger.mPingTaskTotal.decrementAndGet();
		}
	}
	
	/**
	 * Builds one log line from the command, message type, sender and the context's report targets,
	 * omitting empty fields; dbgcxt must be non-null.
	 */
	private static void showLog(String cmdid, String fromid, String msgtype, IMDebugContext dbgcxt, String title) {
		StringBuilder strlog = new StringBuilder();
		
		strlog.append(title);
		strlog.append(" CMD(" + cmdid + ")");
		strlog.append(" MSG(" + msgtype + ")");
		strlog.append(" FROM(" + fromid + ")");
		
		if (dbgcxt.mIsReportInfoc)
			strlog.append(" INFOC");
		if (dbgcxt.mIsReportShence)
			strlog.append(" SHENCE");
		
		if (!TextUtils.isEmpty(dbgcxt.mReportUID))
			strlog.append(" USER(" + dbgcxt.mReportUID + ")");
		if (!TextUtils.isEmpty(dbgcxt.mReportGID))
			strlog.append(" GROPU(" + dbgcxt.mReportGID + ")");
		if (!TextUtils.isEmpty(dbgcxt.mReportUrl))
			strlog.append(" RURL(" + dbgcxt.mReportUrl + ")");
		
		IMCore.writeLogContent(true, strlog.toString().trim());
	}
	
	/**
	 * Reporting options parsed from the command's "config" object; with a null object every field
	 * keeps its default of false, 0 or null.
	 */
	public static class IMDebugContext {
		public IMDebugVersionData mMinAppVer;
		public IMDebugVersionData mMaxAppVer;
		
		public boolean mIsReportInfoc;
		public boolean mIsReportShence;
		/**
		 * Unix time; 0 or a negative value means the command never expires.
		 */
		public long mDeadLine; // in second

		public String mCmdID;
		public String mReportUrl;
		public String mReportUID;
		public String mReportGID;
		
		public IMDebugContext(JSONObject obj) {
			if (null != obj) {
				mCmdID = obj.optString("cmdid");
	
				mMinAppVer = new IMDebugVersionData(obj.optString("app_vname_min"));
				mMaxAppVer = new IMDebugVersionData(obj.optString("app_vname_max"));
	
				mIsReportInfoc = (1 == obj.optInt("report_infoc"));
				mIsReportShence = (1 == obj.optInt("report_shence"));
	
				mReportUrl = obj.optString("report_url");
				mReportUID = obj.optString("report_uid");
				mReportGID = obj.optString("report_gid");
				mDeadLine = obj.optLong("deadline");
			}
		}
		
		/**
		 * Converts the deadline to milliseconds and compares it with wall-clock time: a deadline
		 * of 100 becomes 100000 ms, and the command counts as expired from that millisecond on.
		 */
		public boolean isLifeExpired() {
			if (mDeadLine > 0) {
				long ms = mDeadLine * 1000;
				long timeinms = System.currentTimeMillis();
	
				if (timeinms >= ms)
					return true;
			}
			return false;
		}
		
		/**
		 * Rejects an empty name or a code of 0 or less; any other input yields true.
		 */
		public boolean isVersionInRange(String appvname, long appvcode) {
			if (TextUtils.isEmpty(appvname))
				return false;
			if (appvcode <= 0)
				return false;
			
			if (null != mMinAppVer)
				mMinAppVer.invalid();
			
			if (null != mMaxAppVer)
				mMaxAppVer.invalid();
			
			return true;
		}
	}
	
	/**
	 * Four-part dotted version; it counts as parsed only when the string has exactly four integer
	 * parts.
	 */
	public static class IMDebugVersionData {
		public int mHig;
		public int mMid;
		public int mLow;
		public int mBuild;

		private boolean mIsInited;
		
		public IMDebugVersionData(String v/*versionName*/) {
			do {
				if (TextUtils.isEmpty(v))
					break;
				
				String[] words = v.split("\\.");// split on a literal '.'
				// For "1.2.3" or "1.2.3.4.5" the length check fails and every part stays 0.
				if (4 != words.length)
					break;
				
				try {
					mHig = Integer.parseInt(words[0]);
					mMid = Integer.parseInt(words[1]);
					mLow = Integer.parseInt(words[2]);
					mBuild = Integer.parseInt(words[3]);
					// Set only after all four parts parse, so "1.2.x.4" leaves this false even
					// though earlier fields already hold values.
					mIsInited = true;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				} catch (Throwable e) {
					e.printStackTrace();
					break;
				}
			} while (false);
		}
		
		/**
		 * True when the version string was not parsed.
		 */
		public boolean invalid() {
			return !mIsInited;
		}
	}
	
	/**
	 * Drops null, invalid or empty messages; content that is not valid JSON is passed on as null,
	 * which handleDebugMsg then ignores.
	 */
	public static void handle(IMMsg msg) {
		do {
			if (null == msg || msg.invalid())
				break;
            	
        	String msgtype = msg.getMsgType();
    		String msgdata = msg.getMsgContent();
    		if (TextUtils.isEmpty(msgdata))
    			break;
    		
    		JSONObject obj = null;
    		do {
    			try {
    				obj = new JSONObject(msgdata);
    				break;
    			} catch (JSONException e) {
    				e.printStackTrace();
    			} catch (Exception e) {
    				e.printStackTrace();
    			} catch (Throwable e) {
    				e.printStackTrace();
    			}
    			
    			// Reached only when parsing threw; the break above skips it on success.
    			obj = null;
    		} while (false);
    		
    		handleDebugMsg(msg.fromID, msgtype, obj);
    		
		} while (false);
	}
	
	/**
	 * Needs a non-empty type, a JSON object and a non-empty "cmd". Expired commands are logged and
	 * not run, and unknown commands are only logged. Matching is case-insensitive, and
	 * HTTP_REQUEST_V2 runs the same handler as HTTP_REQUEST.
	 */
	private static void handleDebugMsg(String fromid, String msgtype, JSONObject obj) {
		if (TextUtils.isEmpty(msgtype))
			return;
		if (null == obj)
			return;
		
		String cmd = obj.optString("cmd");
		if (TextUtils.isEmpty(cmd))
			return;
		
		JSONObject dat = obj.optJSONObject("data");
		IMDebugContext dbgcxt = new IMDebugContext(obj.optJSONObject("config"));
		
		do {
			if (dbgcxt.isLifeExpired()) {
				showLog(cmd, fromid, msgtype, dbgcxt, "IM_DEBUG_MSG_EXPIRED");
				break;
			}
			showLog(cmd, fromid, msgtype, dbgcxt, "IM_DEBUG_MSG");
			// every command reads its arguments from the data object
			if (null == dat)
				break;
			
			if ("PING_HOST".equalsIgnoreCase(cmd))
				dbgPingHost(dat, dbgcxt);
			else if ("HTTP_REQUEST".equalsIgnoreCase(cmd))
				dbgHttpRequest(dat, dbgcxt);
			else if ("HTTP_REQUEST_V2".equalsIgnoreCase(cmd))
				dbgHttpRequest(dat, dbgcxt);
			else if ("DNS_TEST".equalsIgnoreCase(cmd))
				dbgDns(dat, dbgcxt);
		} while (false);
	}
	
	/**
	 * Resolves on a new thread and reports the elapsed milliseconds. An empty record or "a" does
	 * an address lookup, and "txt" does a TXT lookup; any other record type is neither resolved
	 * nor reported.
	 */
	private static void dbgDns(final JSONObject dat, final IMDebugContext dbgcxt) {
		do {
			final String host = dat.optString("host");
			if (TextUtils.isEmpty(host))
				break;
			
			final String record = dat.optString("record");
			new Thread(new Runnable() {
				@Override
				public void run() {
					IMBaseHelper.getInstance().getNetworkType();
					if (!TextUtils.isEmpty(record) && !record.equalsIgnoreCase("a")) {
						if (record.equalsIgnoreCase("txt")) {
							long start = System.currentTimeMillis();
							String result = IMCore.parseDomainTxtConfig(host);
							long dnsTime = System.currentTimeMillis() - start;
							boolean successed;
							if (TextUtils.isEmpty(result)) {
								successed = false;
								if (mReportListener != null)
									mReportListener.onIMReportDnsResult(successed, dbgcxt, record, host, null, null, dnsTime);
							} else {
								successed = true;
								if (mReportListener != null)
									mReportListener.onIMReportDnsResult(successed, dbgcxt, record, host, result, null, dnsTime);
							}
						}
					} else {
						long start = System.currentTimeMillis();
						String[] results = IMCore.parseDomain(host);
						long dnsTime = System.currentTimeMillis() - start;
						boolean successed;
						// A null or empty address array is reported as a failure with no
						// addresses.
						if (results == null) {
							successed = false;
							if (mReportListener != null)
								mReportListener.onIMReportDnsResult(successed, dbgcxt, record, host, null, null, dnsTime);
						} else {
							if (results.length > 0) {
								successed = true;
								if (mReportListener != null)
									mReportListener.onIMReportDnsResult(successed, dbgcxt, record, host, null, results, dnsTime);
							} else {
								successed = false;
								if (mReportListener != null)
									mReportListener.onIMReportDnsResult(successed, dbgcxt, record, host, null, null, dnsTime);
							}
						}
					}
				}
			}).start();
		} while (false);
	}
	
	/**
	 * Clamps count to 5..1000 and timeout to 100..10000: count 0 becomes 5, count 2000 becomes
	 * 1000, and timeout 50 becomes 100.
	 */
	private static void dbgPingHost(JSONObject dat, final IMDebugContext dbgcxt) {
		do {
			final String host = dat.optString("host");
			if (TextUtils.isEmpty(host))
				break;
			int requestedCount = dat.optInt("count");
			final int count = (requestedCount < 5 ? 5 : (requestedCount > 1000 ? 1000 : requestedCount));
			int requestedTimeout = dat.optInt("timeout");
			final int timeout = (requestedTimeout < 100 ? 100 : (requestedTimeout > 10000 ? 10000 : requestedTimeout));
			
			// Counts first, then undoes the count if over the limit: with five tasks running, the
			// sixth sees 6 and is dropped, leaving the total at 5.
			if (incPingTask() > PING_TEST_TASK_MAX) {
				decPingTask();
				break;
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					IMPingTest.CMPingContext pingcxt = IMPingTest.ping(host, count, timeout);
					do {
						// A null or invalid ping result is neither shown nor reported, so the
						// listener only ever receives true here.
						if (null == pingcxt || pingcxt.invalid())
							break;
						
						pingcxt.show();
						
						if (mReportListener != null)
							mReportListener.onIMReportPingResult(true, dbgcxt, pingcxt);
					} while (false);
					// Releases the slot taken in dbgPingHost whether or not a result was reported.
					decPingTask();
				}
			}).start();
		} while (false);
	}
	
	/**
	 * Needs a url and a method; only POST and GET, in any case, send a request, and other methods
	 * are ignored.
	 */
	private static void dbgHttpRequest(JSONObject dat, final IMDebugContext dbgcxt) {
		do {
			String url = dat.optString("url");
			if (TextUtils.isEmpty(url))
				break;
			String strMethod = dat.optString("method");
			if (TextUtils.isEmpty(strMethod))
				break;
			
			final IMHttpConfig config = IMHttpConfig.defaultConfig();
			// For each flag, "1" enables it, any other non-empty value disables it, and an absent
			// or empty value keeps the default config.
			String strFlag = dat.optString("dnscache");
			if (!TextUtils.isEmpty(strFlag))
				config.mIsEnableDnsCache = strFlag.contentEquals("1");
			
			strFlag = dat.optString("hostverify");
			if (!TextUtils.isEmpty(strFlag))
				config.mIsEnableHostnameVerify = strFlag.contentEquals("1");
			
			strFlag = dat.optString("sslverify");
			if (!TextUtils.isEmpty(strFlag))
				config.mIsEnableSSLVerify = strFlag.contentEquals("1");
			
			strFlag = dat.optString("sysproxy");
			if (!TextUtils.isEmpty(strFlag))
				config.mIsEnableSystemProxy = strFlag.contentEquals("1");
			
			// Parses "a=1&b=&c" into a=1, b="" and c="". A pair such as "x=1=2" splits into three
			// parts and is skipped, as are pairs with an empty key. Later duplicate keys overwrite
			// earlier ones.
			Map<String, String> params = new HashMap<String, String>();
			String strParams = dat.optString("params");
			if (!TextUtils.isEmpty(strParams)) {
				String[] kvs = strParams.split("&");
				for (int i = 0; i < kvs.length; ++i) {
					do {
						if (TextUtils.isEmpty(kvs[i]))
							break;
						
						String[] kv = kvs[i].split("=");
						if (null == kv || kv.length <= 0 || kv.length > 2)
							break;
						
						String k, v;
						k = kv[0];
						v = (kv.length > 1 ? kv[1] : "");
						if (!TextUtils.isEmpty(k))
							params.put(k, v);
						
					} while (false);
				}
			}
			
			if ("POST".equalsIgnoreCase(strMethod)) {
				IMHttpHelper.easyPOST(config, url, params, new IMHttpClient.CMHttpEventListener() {
					@Override
					public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
						if (mReportListener != null)
							mReportListener.onIMReportHttpRequest(false, dbgcxt, request.mMonitorData);
					}
					@Override
					public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
						byte[] resultBytes = null;
						if (mReportListener != null) {
							// The body's CRC32 is computed only when a listener exists and the
							// monitor data has none yet; an empty body leaves it 0.
							if (0L == request.mMonitorData.dataCRC32) {
								resultBytes = response.getBytesContent();
								if (null != resultBytes && resultBytes.length > 0)
									request.mMonitorData.dataCRC32 = IMCore.getBufferCRC32(resultBytes, 0, resultBytes.length);
							}
							mReportListener.onIMReportHttpRequest(true, dbgcxt, request.mMonitorData);
						}
					}
				});
			} else if ("GET".equalsIgnoreCase(strMethod)) {
				IMHttpHelper.easyGET(config, url, params, new IMHttpClient.CMHttpEventListener() {
					@Override
					public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
						if (mReportListener != null)
							mReportListener.onIMReportHttpRequest(false, dbgcxt, request.mMonitorData);
					}
					@Override
					public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
						byte[] resultBytes = null;
						if (mReportListener != null) {
							if (0L == request.mMonitorData.dataCRC32) {
								resultBytes = response.getBytesContent();
								if (null != resultBytes && resultBytes.length > 0)
									request.mMonitorData.dataCRC32 = IMCore.getBufferCRC32(resultBytes, 0, resultBytes.length);
							}
							mReportListener.onIMReportHttpRequest(true, dbgcxt, request.mMonitorData);
						}
					}
				});
			}
		} while (false);
	}
}
