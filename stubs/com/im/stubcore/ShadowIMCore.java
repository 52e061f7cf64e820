// Stand-in for libimcore, the native core behind IMCore (a Robolectric shadow of the natives that
// the SDK calls). It keeps the core's state, connects to the IM server stand-in in-process (the
// server listening at the configured 127.0.0.1 port) and calls back into IMBridger from handle(),
// the way the core does from its loop.
package com.im.stubcore;

import android.util.Log;

import com.google.gson.Gson;
import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imcore.IMDB;
import com.im.imlogic.IMBaseHelper;
import com.im.stubserver.IMServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

@Implements(IMCore.class)
public class ShadowIMCore {
    private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2, AUTHED = 3;

    private static volatile String sCachePath, sUserID, sAppID, sAppKey;
    private static volatile boolean sLogState;
    private static volatile int sNetType;
    private static final Map<String, String> sTokens = new ConcurrentHashMap<>();
    private static volatile String sServerConfig, sMonitorUrl, sClientIP;
    private static volatile int sHttpMessage;
    private static volatile int sState = DISCONNECTED;
    private static volatile IMServer sServer;
    private static volatile IMServer.Session sSession;
    private static volatile String sRoomID;
    private static volatile int sRoomState;
    private static final AtomicLong sClientMsgID = new AtomicLong();
    private static final AtomicLong sReportNumber = new AtomicLong();
    private static final BlockingQueue<Runnable> sTasks = new LinkedBlockingQueue<>();

    @Implementation
    protected static int initialize(Object objContext, Object objListener) {
        return 0;
    }

    @Implementation
    protected static void setCachePath(String sPath) {
        sCachePath = sPath;
    }

    @Implementation
    protected static void setLogState(boolean bState) {
        sLogState = bState;
    }

    @Implementation
    protected static synchronized void writeLogContent(boolean bFile, String sContent) {
        if (sLogState) Log.i("IMCORE", "" + sContent);
        if (!bFile) return;
        String path = IMBaseHelper.getInstance().getLogPath();
        if (path == null) return;
        try (FileWriter out = new FileWriter(new File(path, "im_" + IMBaseHelper.getTodayString('\0') + ".log"), true)) {
            out.write(System.currentTimeMillis() + " " + sContent + "\n");
        } catch (Exception e) {
            Log.e("IMCORE", "log file", e);
        }
    }

    @Implementation
    protected static void updateUserData(String sUserID, int nLogcount, boolean bLogging, String sDeviceToken, boolean bHostLaunc) {
        ShadowIMCore.sUserID = sUserID;
    }

    @Implementation
    protected static void updateAppData(String sBuildCode, String sBuildVersion, String sSUID) {
        sAppID = sBuildCode;
        sAppKey = sBuildVersion;
    }

    @Implementation
    protected static void updateNetData(int nNAT, boolean bWifi, int nSG, int nRSRP, boolean bIPProxy) {
        sNetType = nNAT;
    }

    @Implementation
    protected static void setIMToken(String sUserID, String sToken) {
        if (sToken == null) sTokens.remove(sUserID);
        else sTokens.put(sUserID, sToken);
    }

    @Implementation
    protected static String getIMToken(String sUserID) {
        return sUserID == null ? null : sTokens.get(sUserID);
    }

    // The server config also carries the client IP, the HTTP-message switch and the monitor URL.
    @Implementation
    protected static synchronized void setIMServerConfig(String sConfig) {
        JSONObject cfg = json(sConfig);
        sServerConfig = cfg == null ? null : sConfig;
        sClientIP = cfg == null ? null : cfg.optString("clientIp", null);
        sHttpMessage = cfg == null ? 0 : cfg.optInt("httpMsg");
        sMonitorUrl = cfg == null ? null : cfg.optString("monitorUrl", null);
    }

    @Implementation
    protected static String getIMServerConfig(boolean bForce) {
        return sServerConfig;
    }

    @Implementation
    protected static String getClientIP() {
        return sClientIP;
    }

    @Implementation
    protected static void setClientIP(String szIP) {
        sClientIP = szIP;
    }

    @Implementation
    protected static int isHttpMessageEnabled() {
        return sHttpMessage;
    }

    @Implementation
    protected static int applyMessageMonitorConfig(String sConfig) {
        return json(sConfig) == null ? -1 : 0;
    }

    @Implementation
    protected static int setIMMonitorConfig(String sConfig) {
        return 0;
    }

    @Implementation
    protected static String getMessageMonitorConfigUrl() {
        return sMonitorUrl;
    }

    @Implementation
    protected static synchronized void clearCache(boolean bLog, boolean bReceiveList, boolean bSequenceList, boolean bConfigs) {
        if (bLog) {
            String path = IMBaseHelper.getInstance().getLogPath();
            if (path != null) IMBaseHelper.removeDirectory(path, false);
        }
        if (bReceiveList) ShadowIMDB.clearReceiveStates();
        if (bSequenceList) sClientMsgID.set(0);
        if (bConfigs) setIMServerConfig(null);
    }

    @Implementation
    protected static void reset(boolean bClearConfig, boolean bClearCache, boolean bResetSequence) {
        disconnect(false);
        clearCache(false, bClearCache, bResetSequence, bClearConfig);
    }

    // Starts a connection with the server config; handle() makes it and authenticates.
    @Implementation
    protected static synchronized int applyIMServerConfig() {
        if (sServerConfig == null) return -1;
        if (sState != DISCONNECTED) return 0;
        sState = CONNECTING;
        sTasks.add(ShadowIMCore::connect);
        return 0;
    }

    private static void connect() {
        JSONObject cfg = json(sServerConfig);
        long begin = System.currentTimeMillis();
        String host = cfg == null ? null : cfg.optString("host");
        int port = cfg == null ? 0 : cfg.optInt("port");
        IMServer server = "127.0.0.1".equals(host) ? IMServer.at(port) : null;
        synchronized (ShadowIMCore.class) {
            if (sState != CONNECTING) return;
            if (server == null) {
                sState = DISCONNECTED;
            } else {
                sServer = server;
                sSession = server.connect();
                sState = CONNECTED;
            }
        }
        report(server == null ? -1 : 1, host, port, System.currentTimeMillis() - begin);
        if (server == null) return;
        String userID = sUserID, token = getIMToken(userID);
        int[] auth = sSession.auth(sAppID, sAppKey, userID, token);
        if (auth[0] == 0) {
            sState = AUTHED;
            report(2, host, port, System.currentTimeMillis() - begin);
        }
        IMBridger.onIMAuthCallback(auth[0] == 0 ? IMBridger.IM_AUTH_SUCCESSED : IMBridger.IM_AUTH_TOKEN_EXPIRED, 0, userID, token, auth[1]);
    }

    private static void report(int connState, String host, int port, long delay) {
        IMBridger.reportConnectState(System.currentTimeMillis(), 1, connState, sNetType, 0, 0, 0, host, host, port,
                0, delay, 0, 0, delay, sReportNumber.incrementAndGet(), null, 10000, 10000);
    }

    @Implementation
    protected static void disconnect(boolean bEnableReconnect) {
        IMServer.Session session;
        synchronized (ShadowIMCore.class) {
            session = sSession;
            boolean wasConnected = sState != DISCONNECTED;
            sSession = null;
            sState = DISCONNECTED;
            sRoomID = null;
            sRoomState = 0;
            if (!wasConnected) return;
        }
        if (session != null) session.close();
        report(0, null, 0, 0);
    }

    @Implementation
    protected static boolean isConnected() {
        return sState >= CONNECTED;
    }

    @Implementation
    protected static boolean isConnecting() {
        return sState == CONNECTING;
    }

    @Implementation
    protected static boolean isAuthed() {
        return sState == AUTHED;
    }

    // One pass of the core's loop: queued work, then what the server routed to this connection.
    @Implementation
    protected static int handle() {
        try {
            for (Runnable task = sTasks.poll(100, TimeUnit.MILLISECONDS); task != null; task = sTasks.poll()) task.run();
        } catch (InterruptedException e) {
            return -1;
        }
        IMServer.Session session = sSession;
        if (session != null && sState == AUTHED) {
            for (IMServer.Msg m = session.inbox.poll(); m != null; m = session.inbox.poll()) receive(m, 1);
        }
        return 0;
    }

    @Implementation
    protected static int sendMessage(final int nCmdType, final int nAppType, final String sToID, final byte[] sMsgContent,
            final byte[] sExtend1, final byte[] sExtend2, final byte[] sExtend3, final byte[] sExtend4,
            final byte[] sExtend5, final byte[] sExtend6, final byte[] sExtend7, final Object objListener) {
        if (sState != AUTHED) return -1;
        final IMServer.Msg msg = new IMServer.Msg();
        msg.type = nCmdType;
        msg.subType = nAppType;
        msg.to = sToID;
        msg.content = text(sMsgContent);
        msg.extend1 = text(sExtend1);
        msg.extend2 = text(sExtend2);
        msg.extend3 = text(sExtend3);
        msg.extend4 = text(sExtend4);
        msg.extend5 = text(sExtend5);
        msg.extend6 = text(sExtend6);
        msg.extend7 = text(sExtend7);
        msg.cMsgId = sClientMsgID.incrementAndGet();
        msg.clientTime = System.currentTimeMillis();
        sTasks.add(() -> {
            IMServer.Session session = sSession;
            if (session == null) {
                IMBridger.onIMSendMessageCallback(-1, 0, sUserID, sToID, msg.cMsgId, 0, 0, msg.clientTime, 0, objListener);
                return;
            }
            IMServer.Msg sent = session.send(msg);
            if (sent.type == IMServer.PRIVATE || sent.type == IMServer.GROUP) {
                ShadowIMDB.store(sent.type == IMServer.GROUP ? IMDB.IMDB_TYPE_GROUP : IMDB.IMDB_TYPE_PRIVATE, sUserID, sent.to, 0, sent);
            }
            IMBridger.onIMSendMessageCallback(0, 200, sent.from, sent.to, sent.cMsgId, sent.msgId, sent.sequence,
                    sent.clientTime, sent.serverTime, objListener);
            reportMessageState("SEND_MESSAGE", sent, 0);
        });
        return 0;
    }

    private static void reportMessageState(String name, IMServer.Msg msg, int ecode) {
        try {
            IMBridger.reportMessageState(new JSONObject().put("rname", name).put("cmd", msg.type).put("sub", msg.subType)
                    .put("cmsgid", msg.cMsgId).put("smsgid", msg.msgId).put("ecode", ecode)
                    .put("delay", msg.serverTime - msg.clientTime).put("rurl", "" + sMonitorUrl).toString());
        } catch (Exception e) {
            Log.e("IMCORE", "report", e);
        }
    }

    // An incoming message: the app's filter first, then the local store and the dispatch.
    private static void receive(IMServer.Msg m, int origin) {
        byte[] content = ShadowIMDB.bytes(m.content);
        int size = content == null ? 0 : content.length;
        if (IMBridger.onIMFilterReceiveMessage(m.type, m.subType, 0, 0, m.from, m.to, m.extend1, content, size, 0, 0)) return;
        long dbid = 0;
        if (m.type == IMServer.PRIVATE || m.type == IMServer.GROUP) {
            boolean group = m.type == IMServer.GROUP;
            dbid = ShadowIMDB.store(group ? IMDB.IMDB_TYPE_GROUP : IMDB.IMDB_TYPE_PRIVATE, sUserID, group ? m.to : m.from, origin, m);
        }
        IMBridger.onIMMessageReceived(origin, dbid, m.type, m.subType, m.from, m.to, content, ShadowIMDB.bytes(m.extend1),
                ShadowIMDB.bytes(m.extend2), ShadowIMDB.bytes(m.extend3), ShadowIMDB.bytes(m.extend4),
                ShadowIMDB.bytes(m.extend5), ShadowIMDB.bytes(m.extend6), m.cMsgId, m.msgId, m.sequence,
                m.clientTime, m.serverTime, size, 0, 0);
    }

    // The body of the unread-messages query: {"status":200,"data":{"msgs":[...]}}.
    @Implementation
    protected static int handleHttpReceivedUnReadMessageList(byte[] sInput) {
        JSONObject body = json(text(sInput));
        JSONObject data = body == null ? null : body.optJSONObject("data");
        JSONArray msgs = data == null ? null : data.optJSONArray("msgs");
        if (msgs == null) return -1;
        for (int i = 0; i < msgs.length(); i++) {
            final IMServer.Msg m = new Gson().fromJson(msgs.optJSONObject(i).toString(), IMServer.Msg.class);
            sTasks.add(() -> receive(m, 2));
        }
        return msgs.length();
    }

    @Implementation
    protected static int createChatroom(String sFromID, Object objListener) {
        return room("create", sFromID, 1, objListener);
    }

    @Implementation
    protected static int joinChatroom(String sChatroomID, Object objListener) {
        return room("join", sChatroomID, 3, objListener);
    }

    @Implementation
    protected static int leaveChatroom(String sChatroomID, Object objListener) {
        return room("leave", sChatroomID, 5, objListener);
    }

    // Room states: 1/2 creating/created, 3/4 joining/joined, 5/6 leaving/left.
    private static synchronized int room(final String op, final String roomID, final int pending, final Object objListener) {
        if (sState != AUTHED) return -1;
        sRoomID = roomID;
        sRoomState = pending;
        sTasks.add(() -> {
            IMServer.Session session = sSession;
            int ecode = session == null ? -1 : session.room(op, roomID);
            synchronized (ShadowIMCore.class) {
                if (roomID.equals(sRoomID)) sRoomState = ecode == 0 ? pending + 1 : 0;
            }
            String userID = sUserID;
            if (pending == 1) IMBridger.onIMCreateChatroomCallback(ecode, 0, userID, roomID, objListener);
            else if (pending == 3) IMBridger.onIMJoinChatroomCallback(ecode, 0, userID, roomID, objListener);
            else IMBridger.onIMLeaveChatroomCallback(ecode, 0, userID, roomID, objListener);
        });
        return 0;
    }

    @Implementation
    protected static synchronized String getCurrentChatroomState() {
        if (sRoomID == null) return null;
        try {
            return new JSONObject().put("rid", sRoomID).put("rstate", sRoomState)
                    .put("rlistener", System.identityHashCode(sSession)).toString();
        } catch (Exception e) {
            return null;
        }
    }

    // sMsgContent holds {"params":..,"header":..}; sExtend the method and timeouts.
    @Implementation
    protected static int sendHttpMessage(final String sToID, final String sMsgContent, final String sExtend,
            int nCmdType, int nAppType, final Object objListener) {
        final JSONObject content = json(sMsgContent), extend = json(sExtend);
        if (sState != AUTHED || content == null || extend == null) return -1;
        final long cmsgid = sClientMsgID.incrementAndGet(), ctime = System.currentTimeMillis();
        sTasks.add(() -> {
            long stime = System.currentTimeMillis();
            IMServer.GatewayResult r = sServer.gateway(sToID, extend.optString("method", "GET"), content.optString("params", "{}"),
                    content.optString("header", "{}"), extend.optInt("conntimeout"), extend.optInt("recvtimeout"));
            long now = System.currentTimeMillis();
            IMBridger.onIMSendHttpMessageCallback(r.serviceCode == 200 ? 0 : -1, 200, r.serviceCode, r.httpCode, cmsgid, 0, 0,
                    ctime, stime, now - stime, now - ctime, stime - ctime, r.body, objListener);
        });
        return 0;
    }

    @Implementation
    protected static int getBufferCRC32(byte[] buf, int from, int len) {
        CRC32 crc = new CRC32();
        crc.update(buf, from, len);
        return (int) crc.getValue();
    }

    @Implementation
    protected static long getCurrentPID() {
        return android.os.Process.myPid();
    }

    @Implementation
    protected static String[] parseDomain(String sDomain) {
        try {
            InetAddress[] all = InetAddress.getAllByName(sDomain);
            String[] ips = new String[all.length];
            for (int i = 0; i < all.length; i++) ips[i] = all[i].getHostAddress();
            return ips;
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static String parseDomainTxtConfig(String sDomain) {
        try {
            Hashtable<String, String> env = new Hashtable<>();
            env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            Attribute txt = new InitialDirContext(env).getAttributes(sDomain, new String[] {"TXT"}).get("TXT");
            return txt == null ? null : String.valueOf(txt.get());
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static String getSystemProperty(String sName, String sDefaultValue) {
        return System.getProperty(sName, sDefaultValue);
    }

    static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    static JSONObject json(String s) {
        try {
            return s == null ? null : new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }
}
