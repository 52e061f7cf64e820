/*
 * Connects low-level IM results to application listeners through static state. Setters fill single
 * listener slots, and the public static on* and report* methods take primitive ids, codes and byte
 * arrays, check them, wrap them in IMMsg, IMSendMessageContext or report objects and forward them.
 * Send, chatroom and HTTP results pass through performCallback, which delivers each context's
 * callback once, on the main looper or the calling thread. Incoming messages are filtered with the
 * global or chatroom listener and handed to IMMessageDispatcher. Auth results drive IMCore cache
 * clearing, config reset and disconnects, and IMReportMessageState times one request and logs it.
 */
package com.im.imcore;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.im.imhttp.IMUrl;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMConfig;
import com.im.imlogic.IMJsonHelper;
import com.im.imlogic.IMMessageDispatcher;
import com.im.imlogic.IMMsg;
import com.im.imlogic.IMNetworkHelper;
import com.im.imlogic.LVIMSDK;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Map;

import org.json.JSONObject;

public final class IMBridger {
    /**
     * Receives connection statistics built by reportConnectState and request statistics maps from
     * reportMessageState; both methods return early when no listener is set.
     */
    public interface IMReportListener
    {
        public void onIMReportConnectState(IMReportConnState cs);
        public void onIMReportMessageState(Map<String, String> kvs);
    }
    /**
     * Single static slot shared by the whole process: each set call replaces the previous
     * listener, and null turns reporting off.
     */
    private static IMReportListener mReportListener = null;
    public static void setReportListener(final IMReportListener listener)
    {
        mReportListener = listener;
    }

    public interface IMModuleEventListener
    {
        public void onIMAuthSucceed(String appUserID, String appUserToken, long unReadPrivateMsg);
        public void onIMAuthFailed(int rcode, int is_refresh_config, String appUserID, boolean isAuthFailed);
        void onIMTokenExpired(String tokenid, String appUserID, String code);
        void onQueryIMToken();

    }
    /**
     * Read once into a local in onIMAuthCallback so every branch there sees the same listener;
     * public, so it can also be assigned without setEventListener.
     */
    public static IMModuleEventListener    mEventListener = null;
    public interface IMUploadLogFilterListener
    {
        public Map<String, String> onIMUploadLogFilterDirectory(final String directory);
        public Map<String, String> onIMUploadLogFilterFile(final String filename);
    }
    public static IMUploadLogFilterListener mUploadLogFilterListener = null;

    /**
     * The global listener gates both receive paths: without it filtering returns false and
     * delivery returns -100. The chatroom listener only replaces it for room or chatroom messages,
     * and only when set.
     */
    private static IMReceiveMessageListener  mGlobalReceiveMessageListener = null;
    private static IMReceiveMessageListener  mChatroomReceiveMessageListener = null;

   public static void setEventListener(IMModuleEventListener listener)
    {
        mEventListener = listener;
    }
   public static void setGlobalReceiveMessageListener(IMReceiveMessageListener listener)
    {
        mGlobalReceiveMessageListener = listener;
    }
    public static void setChatroomReceiveMessageListener(IMReceiveMessageListener listener)
    {
        mChatroomReceiveMessageListener = listener;
    }
    public static void setUploadLogFilterListener(IMUploadLogFilterListener listener)
    {
        mUploadLogFilterListener = listener;
    }

    /**
     * Builds a fixed 20-slot array of header lines from the current time, default locale, Build
     * fields, app version and signature, and the IDs from the SDK config.
     */
    public static Object[] getLogHeaderInfo()
    {
        final String[] msgs = new String[20];
        int index = 0;

        String appID = null;
        String appUID = null;
        String appXAID = null;
        String imDeviceID = null;

        // Without a config the four IDs stay null and string concatenation renders them as the
        // text null, e.g. "IM_INIT_UID null".
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (null != config)
        {
            appID = IMBaseHelper.getInstance().getAppID();
            appUID = config.mAppUserID;
            appXAID = config.mAppXAID;
            imDeviceID = config.mIMDeviceID;
        }

        // Slot layout: 0 time, 1 empty, 2–7 locale, 8–11 device, 12–18 app and user IDs. Slot 19
        // is never written, so at least two entries are always null.
        msgs[index++] = "IM_INIT_UTC " + System.currentTimeMillis();
        index++; // slot 1 is left empty
        msgs[index++] = "IM_INIT_COUNTRY " + Locale.getDefault().getCountry();
        msgs[index++] = "IM_INIT_DISPLAY_COUNTRY " + Locale.getDefault().getDisplayCountry();
        // getISO3Country and getISO3Language throw MissingResourceException when the locale has no
        // three-letter code; the slot is then left empty.
        try {
            msgs[index++] = "IM_INIT_ISO3_COUNTRY " + Locale.getDefault().getISO3Country();
        } catch (MissingResourceException e) {
            e.printStackTrace();
        }
        msgs[index++] = "IM_INIT_LANGUAGE " + Locale.getDefault().getLanguage();
        msgs[index++] = "IM_INIT_DISPLAY_LANGUAGE " + Locale.getDefault().getDisplayLanguage();
        try {
            msgs[index++] = "IM_INIT_ISO3_LANGUAGE " + Locale.getDefault().getISO3Language();
        } catch (MissingResourceException e) {
            e.printStackTrace();
        }
        msgs[index++] = "IM_INIT_MODEL " + Build.MODEL;
        msgs[index++] = "IM_INIT_BRAND " + Build.BRAND;
        msgs[index++] = "IM_INIT_OSVER " + Build.VERSION.RELEASE;
        msgs[index++] = "IM_INIT_OSSDKVER " + Build.VERSION.SDK_INT;
        msgs[index++] = "IM_INIT_APPVER " + IMBaseHelper.getInstance().getAppVersionName();
        msgs[index++] = "IM_INIT_APPVERCODE " + IMBaseHelper.getInstance().getAppVersionCode();
        msgs[index++] = "IM_INIT_APPID " + appID;
        msgs[index++] = "IM_INIT_AID " + appXAID;
        msgs[index++] = "IM_INIT_UID " + appUID;
        msgs[index++] = "IM_INIT_DID " + imDeviceID;
        msgs[index++] = "IM_INIT_APPSIGN " + IMBaseHelper.getInstance().getAppSignSHA1();

        return msgs;
    }


    /**
     * Compared both with ecode and with the needRefreshConfig flag in onIMAuthCallback; value 1
     * means token expired as an ecode and refresh needed as a flag.
     */
    public static final int IM_AUTH_SUCCESSED = 0;
    public static final int IM_AUTH_TOKEN_EXPIRED = 1;
    /**
     * The three chatroom callbacks share one shape: they report zero as message id and time and
     * pass userID and chatroomID as the from and to IDs.
     */
    public static void onIMCreateChatroomCallback(
            final int ecode,
            int rcode,
            final String userID,
            final String chatroomID,
            final Object context)
    {
        // Returns without any callback when the context is null or fails the isAssignableFrom
        // check against IMSendMessageContext, so the caller's listener is then never invoked.
        if (null == context || !context.getClass().isAssignableFrom(IMSendMessageContext.class))
            return;
        final IMSendMessageContext msgContext = (IMSendMessageContext)context;

        final long ctime = 0;
        final long mid = 0;

        performCallback(ecode, userID, chatroomID, mid, ctime, msgContext);
    }

    public static void onIMJoinChatroomCallback(
            final int ecode,
            int rcode,
            final String userID,
            final String chatroomID,
            final Object context)
    {
        if (null == context || !context.getClass().isAssignableFrom(IMSendMessageContext.class))
            return;
        final IMSendMessageContext msgContext = (IMSendMessageContext)context;

        final long ctime = 0;
        final long mid = 0;

        performCallback(ecode, userID, chatroomID, mid, ctime, msgContext);
    }

    public static void onIMLeaveChatroomCallback(
            final int ecode,
            int rcode,
            final String userID,
            final String chatroomID,
            final Object context)
    {
        if (null == context || !context.getClass().isAssignableFrom(IMSendMessageContext.class))
            return;

        final IMSendMessageContext msgContext = (IMSendMessageContext)context;

        final long ctime = 0;
        final long mid = 0;

        performCallback(ecode, userID, chatroomID, mid, ctime, msgContext);
    }

    /**
     * Writes the client and server ids, sequence and server time into the context's message before
     * the callback, so the listener reads them from msg; smsgid is the id passed on.
     */
    public static void onIMSendMessageCallback(
            final int ecode,
            int rcode,
            final String fromID,
            final String toID,
            final long cmsgid,
            final long smsgid,
            final long sequence,
            final long ctime,
            final long stime,
            final Object context)
    {
        if (null == context || !context.getClass().isAssignableFrom(IMSendMessageContext.class))
            return;
        final IMSendMessageContext msgContext = (IMSendMessageContext)context;

        if (null != msgContext && null != msgContext.msg)
        {
            msgContext.msg.cmsgid = cmsgid;
            msgContext.msg.smsgid = smsgid;
            msgContext.msg.sequence = sequence;
            msgContext.msg.stime = stime;
        }

        performCallback(ecode, fromID, toID, smsgid, ctime, msgContext);
    }

    /**
     * ecode is not final because a failed decode of the response body replaces it: -9901 for an
     * unsupported encoding, -9902 for any other exception, -9903 for other throwables. A null or
     * empty body leaves responseContent as it was and ecode as received.
     */
    public static void onIMSendHttpMessageCallback(
            int   ecode,
            final int   rcode,
            final int   scode,
            final int   hcode,
            final long  cmsgid,
            final long  smsgid,
            final long  sequence,
            final long  ctime ,
            final long  stime,
            final long  hdelay ,
            final long  sdelay ,
            final long  qdelay,
            final byte[]  httpbody,
            final Object context)
    {
        if (null == context || !context.getClass().isAssignableFrom(IMSendMessageContext.class))
            return;

        final IMSendMessageContext msgContext = (IMSendMessageContext)context;
        if (null != msgContext && null != msgContext.msg)
        {
            msgContext.msg.httpResponseCode = hcode;
            msgContext.msg.serviceResponseCode = scode;
            msgContext.msg.cmsgid = cmsgid;
            msgContext.msg.smsgid = smsgid;
            msgContext.msg.stime = stime;
            msgContext.msg.hdelay = hdelay;
            msgContext.msg.sdelay = sdelay;
            msgContext.msg.qdelay = qdelay;
            msgContext.msg.sequence = sequence;

            if (null != httpbody && httpbody.length > 0)
            {
                try {
                    msgContext.msg.responseContent = new String(httpbody, "UTF-8");
                }
                catch(UnsupportedEncodingException e) {
                    ecode = -9901;
                    e.printStackTrace();
                }
                catch(Exception e) {
                    ecode = -9902;
                    e.printStackTrace();
                }
				catch(Throwable e) {
					ecode = -9903;
					e.printStackTrace();
				}
            }
        }

        // From and to IDs are passed as null, so the listener's toID argument is null for HTTP
        // sends.
        performCallback(ecode, null, null, smsgid, ctime, msgContext);
    }

    /**
     * Returns whether a raw incoming message should go on. The order of checks matters: a missing
     * global listener and system pull-log or debug messages are rejected before the chatroom
     * override. An empty type or payload is accepted without asking any listener.
     */
    public static boolean onIMFilterReceiveMessage(
          int  cmdType,
          int  subType,
          int  diyType,
          int  dataID,
          final String   fromID,
          final String   toID,
          final String   msgType,
          final byte[]   rawMsg,
          int  packetSize,
          int  waitLength,
          int  bufferSize)
    {
        IMReceiveMessageListener listener = mGlobalReceiveMessageListener;
        if (null == listener) return  false;

        // System pull-log and debug messages return false without consulting any listener.
        if (IMMsg.IM_CMDTYPE_SYSTEM == cmdType && IMMsg.IM_SUBTYPE_PULL_LOG == subType) return false;
        if (IMMsg.IM_CMDTYPE_SYSTEM == cmdType && IMMsg.IM_SUBTYPE_DEBUG == subType) return false;
        // Room messages go to the chatroom listener when one is set, otherwise to the global one.
        if (IMMsg.IM_CMDTYPE_ROOM == cmdType && null != mChatroomReceiveMessageListener) listener = mChatroomReceiveMessageListener;


        if (null == msgType || msgType.isEmpty()) return true;
        if (null == rawMsg || rawMsg.length <= 0) return true;

        // The current dispatcher queue size goes into the listener's waitings position, ahead of
        // packetSize.
        int dispatchingMessageCount = IMMessageDispatcher.getInstance().size();

        return listener.onIMReceiveMessageFilter(cmdType, subType, diyType, dataID, fromID, toID, msgType, rawMsg, dispatchingMessageCount, packetSize, waitLength, bufferSize);
    }
    /**
     * Builds an IMMsg and dispatches it; returns -100 with no global listener, -101 to -104 for
     * chatroom checks, 0 for unknown categories or success, and dispatcher failures shifted down
     * by 10000.
     */
    public static int onIMMessageReceived(
    		     final int origin,
    		     final long dbid,
                 int  cmdType,
    		     int  subType,
    		     final String   fromID,
    		     final String   toID,
    		     final byte[] msgContent,
    		     final byte[] extend1,
    		     final byte[] extend2,
    		     final byte[] extend3,
    		     final byte[] extend4,
                 final byte[] extend5,
                 final byte[] extend6,
    		     final long cmsgid,
    		     final long smsgid,
                 final long sequence,
    		     final long ctime ,
    		     final long mtime,
                 int  packetSize,
                 int  waitLength,
                 int  bufferSize)
    {

        IMReceiveMessageListener listener = mGlobalReceiveMessageListener;
        if (null == listener) return -100;

        // Every raw field is copied into a fresh IMMsg; the mtime argument lands in stime.
        IMMsg msg = new IMMsg();

        msg.origin = origin;
        msg.dbid = dbid;
    	msg.cmdType = cmdType;
    	msg.subType = subType;
    	msg.fromID = fromID;
    	msg.toID = toID;
    	msg.msgContent = msgContent;
    	msg.extend1 = extend1;
        msg.extend2 = extend2;
        msg.extend3 = extend3;
        msg.extend4 = extend4;
        msg.extend5 = extend5;
        msg.extend6 = extend6;
        msg.cmsgid = cmsgid;
    	msg.smsgid = smsgid;
        msg.sequence = sequence;
        msg.ctime = ctime;
    	msg.stime = mtime;


    	// 判断消息的统一合法性
        int ecode = 0;

        boolean isKnownMsg = false;
        // Categories are tried in order and the first match wins; only chatroom messages get the
        // extra sender and login checks below.
        if (msg.isChatroomMessage())
        {
            isKnownMsg = true;
            if (null !=  mChatroomReceiveMessageListener) listener = mChatroomReceiveMessageListener;

            final IMConfig config = LVIMSDK.sharedInstance().getConfig();
            if (null == config) return -104;

            // chatroom messages need a logged-in user and are not delivered back to their sender
            String selfID = config.mAppUserID;
            if (null == selfID || selfID.isEmpty()) return -101;
            // "" + fromID turns a null sender into "null", so the comparison never throws; e.g.
            // self "42" with fromID "42" returns -102.
            if (selfID.contentEquals("" + fromID)) return -102;
            if (!config.isAppUserLoginSuccessed()) return -103;
        }
        else if (msg.isPrivateMessage())    { isKnownMsg = true; }
        else if (msg.isGroupMessage()) { isKnownMsg = true; }
        else if (msg.isSystemMessage()) { isKnownMsg = true; }
        else                                    isKnownMsg = false;

        // 未知消息
        if (!isKnownMsg)
        {
            // Unknown categories are logged with extend1 read as the message type and return 0
            // without reaching any listener; a null extend1 throws inside the try and is caught,
            // leaving msgType null in the log.
            String msgType = null;
            try {
                msgType = new String(extend1,"UTF-8");
            }
            catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
			catch(Throwable e) {
				e.printStackTrace();
			}
            IMCore.writeLogContent(true, "IM_BRIDGER_DISPATCH_UNKNOW_MESSAGE(" + fromID + "," + toID +")(" + cmsgid + "," + smsgid + "," + sequence + "," + msgType + ")");
            return 0;
        }

        if (ecode == 0)
        {
            // A nonzero dispatcher result r comes back as r - 10000, e.g. 3 returns -9997 and -2
            // returns -10002; 0 passes through as success.
            ecode = IMMessageDispatcher.getInstance().dispatchReceiveMessage(msg, packetSize, waitLength, bufferSize, listener);
            if (ecode != 0)
            {
                ecode -= 10000;
            }
        }

        return ecode;
    }

    public static void onIMConnectCallback(boolean isConnected)
    {
    }

    /**
     * Handles an auth result in three stages: a refresh request first, then success, token expiry
     * or any other failure by ecode.
     */
    public static void onIMAuthCallback(
            final int   ecode,
            final int   needRefreshConfig,
            final String appUserID,
            final String appUserToken,
            final long unReadPrivateMsg)
    {
        // Checked before ecode: when the flag equals 1 the server config is cleared, re-applied
        // and the connection dropped, and the method returns without telling the event listener,
        // whatever ecode holds.
        if (IMBridger.IM_AUTH_TOKEN_EXPIRED == needRefreshConfig)
        {
            IMCore.writeLogContent(true, "IM_AUTH_NEED_REFRESH_CONFIG(" + needRefreshConfig + ")");

            // Only the middle two clearCache flags are set here, while token expiry below sets all
            // four.
            IMCore.clearCache(
                    false,
                    true,
                    true,
                    false);

            IMCore.setIMServerConfig(null);

            IMCore.applyIMServerConfig();

            IMCore.disconnect(false);
            return;
        }

        final IMModuleEventListener listener = mEventListener;
        if (IM_AUTH_SUCCESSED == ecode)
        {
            if (null != listener)
                listener.onIMAuthSucceed(appUserID, appUserToken, unReadPrivateMsg);

            if (unReadPrivateMsg > 0) {
                // Narrowed to int; only positive counts are stored, so a zero count does not call
                // setUnReadMsgNumber.
                LVIMSDK.sharedInstance().setUnReadMsgNumber((int) unReadPrivateMsg);
            }
        }
        else if (IM_AUTH_TOKEN_EXPIRED == ecode) // TOKEN过期
        {
            // isAuthFailed is true only for token expiry; the listener runs before the caches are
            // cleared and the core is disconnected and reset.
            if (null != listener)
                listener.onIMAuthFailed(ecode, 0, appUserID, true);

            IMCore.clearCache(true, true, true, true);
            IMCore.setIMServerConfig(null);
            IMCore.applyIMServerConfig();

            IMCore.disconnect(false);
            IMCore.reset(false, true, true);

        }
        else
        {
            // Other failures notify with isAuthFailed false and only disconnect, leaving caches
            // and server config in place.
            if (null != listener)
                listener.onIMAuthFailed(ecode, 0, appUserID, false);

            IMCore.disconnect(false);
        }
    }

    /**
     * Copies the connection statistics into a new IMReportConnState and hands it to the report
     * listener; nothing is built when no listener is set.
     */
    public static void reportConnectState(final long timestamp,
                                          final long conntype,
                                          final long connstate,
                                          final long nettype,
                                          final long netchangecount,
                                          final long netchangedelay,
                                          final long netchangetype,
                                          final String host,
                                          String dnsip,
                                          final long port,
                                          final long parse_delay,
                                          final long connect_delay,
                                          final long send_delay,
                                          final long recv_delay,
                                          final long full_delay,
                                          final long report_number,
                                          String localDns,
            int wifiStrengths,
            int mobileStrengths)
    {
        if (mReportListener == null) return;

        IMReportConnState state = new IMReportConnState();
        state.timestamp = timestamp;
        state.conntype = conntype;
        state.connstate = connstate;
        state.nettype = nettype;
        state.netchangecount = netchangecount;
        state.netchangedelay = netchangedelay;
        state.netchangetype = netchangetype;
        state.host = host;
        state.dnsip = dnsip;
        state.port = port;
        state.parse_delay = parse_delay;
        state.connect_delay = connect_delay;
        state.send_delay = send_delay;
        state.recv_delay = recv_delay;
        state.full_delay = full_delay;
        state.report_number = report_number;
        state.localDns = localDns;
        state.wifiStrengths = wifiStrengths;
        state.mobileStrengths = mobileStrengths;

        // Re-read into a local so the null check and the call use the same listener even if it is
        // replaced meanwhile.
        final IMReportListener listener = mReportListener;
        if (null != listener) listener.onIMReportConnectState(state);
    }

    /**
     * Accepts only non-empty JSON that converts to a non-empty map, and only while an SDK config
     * exists; the rurl entry is removed first, so a map with rurl and rcode reaches the listener
     * with only rcode.
     */
    public static void reportMessageState(String json)
    {
        if (null == json || json.isEmpty()) return;
        Map<String, String> kvs = IMJsonHelper.toStringKVMap(json);
        if (null == kvs || kvs.isEmpty()) return;

        final IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (null == config) return;

        kvs.remove("rurl");

        final IMReportListener listener = mReportListener;
        if (null != listener) listener.onIMReportMessageState(kvs);
    }

    /**
     * Plain carrier filled field by field in reportConnectState; the listener receives a new
     * instance per report.
     */
    public static class IMReportConnState
    {
        public long         timestamp;  // 统计时间戳
        public long         conntype;   // 连接类型
        public long         connstate;  // 连接状态
        public long         nettype;    // 网络类型
        public long         netchangecount;     // 网络切换次数
        public long         netchangedelay;     // 网络切换耗时
        public long         netchangetype;      // 网络切换类型
        public String       host;       // 当前连接的主机名
        public String       dnsip;      // 当前连接的IP
        public long         port;       // 当前连接的端口
        public long         parse_delay; // 延迟
        public long         connect_delay;
        public long         send_delay;
        public long         recv_delay;
        public long         full_delay;

        public long         report_number; // 累计上报次数
        public String localDns;
        public int wifiStrengths;
        public int mobileStrengths;
    };


    /**
     * Per-request statistics record: call begin when a request starts, end when it finishes, and
     * report to write one log line. report runs at most once per instance.
     */
    public static class IMReportMessageState
    {
        public long timestamp;                /**< 上报时间戳*/
        public String rname;
        public int rid;				/**< 服务器标示符*/
        public String url;				    /**< 服务器URL*/
        public long pid;			/**< 进程号*/
        public int rcode;				/**< 响应码*/
        public int ecode;				/**< 错误码*/
        public int estatus;
        public int delay;				/**< 延迟*/
        public int netchanged;			/**< 网络切换次数*/
        public int begin_nettype;	/**< 起始时的网络类型*/
        public int end_nettype;		/**< 结束时的网络类型*/
        public int begin_strength;    /**< 起始时的信号强度，10000为未获取到强度的默认值 */
        public int end_strength;	/**< 结束时的信号强度，10000为未获取到强度的默认值 */

        public IMReportMessageState()
        {
            // Both strengths start at 10000, the "not obtained" value from their field comments, and
            // keep it unless begin() or end() reads a network.
            begin_strength = 10000;
            end_strength = 10000;
        }

        public void begin(String name, String requestURL)
        {
            // An empty or invalid URL returns before any field is set, leaving timestamp 0, so end
            // later skips the delay.
            if (null == requestURL || requestURL.isEmpty()) return;

            IMUrl im = new IMUrl(requestURL);
            if (im.isInvalid()) return;

            rname = name;
            url = im.getUrl(true, false);
            // rid is the CRC32 of the normalized URL, so the same address always yields the same
            // id in the log.
            rid = IMBaseHelper.getStringCRC32(url);
            pid = IMCore.getCurrentPID();
            timestamp = System.currentTimeMillis();

            IMNetworkHelper.IMNetworkInfo networkInfo = IMNetworkHelper.getCurrentNetworkInfo(true);
            begin_nettype = IMBaseHelper.getInstance().getNetworkType();
            // Network types 2 to 1999 read the mobile strength; type 1 or 2000 and above read the
            // wifi strength. E.g. 5 gives mobile, 1 or 2000 gives wifi, and 0 or no network info
            // keeps 10000.
            if (null != networkInfo && begin_nettype > 0)
            {
                if (begin_nettype > 1 && begin_nettype < 2000)
                {
                    begin_strength = networkInfo.mobileStrengths;
                }
                else
                {
                    begin_strength = networkInfo.wifiStrengths;
                }
            }
        }

        public void end(int rcode, int status, int ecode, boolean immediate)
        {
            this.rcode = rcode;
            this.ecode = ecode;
            this.estatus = status;


            if (0 != timestamp)
            {
                // Elapsed milliseconds since begin, narrowed to int; after an early return from
                // begin, delay stays 0.
                delay = (int)(System.currentTimeMillis() - timestamp);
            }

            IMNetworkHelper.IMNetworkInfo networkInfo = IMNetworkHelper.getCurrentNetworkInfo(true);
            end_nettype = IMBaseHelper.getInstance().getNetworkType();
            if (null != networkInfo && end_nettype > 0)
            {
                if (end_nettype > 1 && end_nettype < 2000)
                {
                    end_strength = networkInfo.mobileStrengths;
                }
                else
                {
                    end_strength = networkInfo.wifiStrengths;
                }
            }

            // With immediate false, logging waits for a later report() call.
            if (immediate) report();
        }

        protected boolean isReported = false;
        public void report()
        {
            // The flag is set before logging, so repeated calls, including end(..., true) after a
            // manual report, write nothing more.
            if (isReported) return;
            isReported = true;

            // E.g. rid 123, url u, pid 7, delay 40, ecode 0, rcode 200, status 1, nettypes 1/1 and
            // strengths -50/-50 log as IM_REPORT_MONITOR_STATE(123,u) PID(7) DELAY(40) ECODE(0)
            // RCODE(200) STATUS(1) NETTYPE(1/1) STRENGTHS(-50/-50).
            String URL  =   (rid + "," + url);
            String PID       =  (" PID(" + pid + ")");
            String DELAY     =  (" DELAY(" + delay + ")");
            String ECODE     =  (" ECODE(" + ecode + ")");
            String RCODE     =  (" RCODE(" + rcode + ")");
            String STATUS    =  (" STATUS(" + estatus + ")");
            String NETTYPE =  (" NETTYPE(" + begin_nettype + "/" + end_nettype + ")");
            String STRENGTHS = (" STRENGTHS(" + begin_strength + "/" + end_strength + ")");

            IMCore.writeLogContent(true, "IM_REPORT_MONITOR_STATE(" + URL + ")" + PID + DELAY + ECODE + RCODE + STATUS + NETTYPE + STRENGTHS);
        }
    }

    /**
     * onIMFilterReceiveMessage returns the filter's answer as-is; onIMMessageReceived passes the
     * chosen listener and the built IMMsg to IMMessageDispatcher.
     */
    public interface IMReceiveMessageListener
    {
        public boolean onIMReceiveMessageFilter(int  cmdType,
                                                int  subType,
                                                int  diyType,
                                                int  dataID,
                                                final String   fromID,
                                                final String   toID,
                                                final String   msgType,
                                                final byte[]   rawMsg,
                                                int  waitings,
                                                int  packetSize,
                                                int  waitLength,
                                                int  bufferSize
        );

        public int onIMReceiveMessageHandler(String owner, IMMsg msg, int waitings, int packetSize, int waitLength, int bufferSize);

    }


    /**
     * Carries one send's message and callback between the bridge methods. The listener is cleared
     * on the first callback, so each context reports once, and isRunOnUIThread chooses main-looper
     * delivery.
     */
    public static class IMSendMessageContext
    {
        public IMMsg                msg;
        public String               tid;
        public IMSendMessageListener listener;        //发消息回调
        public boolean              isRunOnUIThread;
        public Object               context;
        public boolean              isHttpMessage;
    }
    /**
     * Delivers one send result to the context's listener, passing ecode, toID, the context's msg
     * and its own context object.
     */
    private static void performCallback(final int ecode, final String fromID, final String toID, final long msgid, final long sendTime, final IMSendMessageContext context)
    {
        if (null == context) return;

        final IMSendMessageListener cb_listener = context.listener;
        if (null == cb_listener) return;

        final Object cb_context = context.context;
        // Clearing the listener before invoking makes any further result for the same context
        // return early at the null check above.
        context.listener = null;
        if (context.isRunOnUIThread)
        {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (!context.isHttpMessage) cb_listener.onIMSendMessageCallback(ecode, toID, context.msg, cb_context);
                    else cb_listener.onIMSendMessageCallback(ecode, toID, context.msg, cb_context);
                }
            };

            // Posting through a new Handler on the main looper means the listener runs later on
            // the UI thread, after this method has returned.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
        else
        {
            if (!context.isHttpMessage) cb_listener.onIMSendMessageCallback(ecode, toID, context.msg, cb_context);
            else cb_listener.onIMSendMessageCallback(ecode, toID, context.msg, cb_context);
        }
    }

    /**
     * toID is null for HTTP sends and the chatroom ID for chatroom operations; msg carries the ids
     * and codes the bridge callbacks filled in.
     */
    public interface IMSendMessageListener
    {
        public void onIMSendMessageCallback(int ecode, String toID, IMMsg msg, Object context);
    }
    ////End SendMessage


    ////Begin QueryMessage
    public interface IMQueryRemoteSessionListListener
    {
        public void onIMQueryRemoteSessionListCallback(int ecode, int rcode, int rstatus, List<IMMsg> lists);
    }

    public interface IMQueryRemoteSessionMessageListener
    {
        public void onIMQueryRemoteSessionListCallback(int ecode, int rcode, int rstatus, List<IMMsg> lists);
    }

    /**
     * The local session queries hand over raw JSONObject results, while the remote ones above
     * deliver lists of IMMsg.
     */
    public interface IMQuerySessionListListener
    {
        public void onIMQuerySessionListCallback(int ecode, int rcode, int rstatus, JSONObject jsonUserListInfo);
    }

    public interface IMQuerySessionMessageListener
    {
        public void onIMQuerySessionMessageCallback(int ecode, int rcode, int rstatus, JSONObject jsonMessagesInfo);
    }


}
