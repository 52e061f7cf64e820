// Stand-in for the IM server, which cannot be had here. It serves on 127.0.0.1, at the caller's
// port, the REST API that the SDK calls, and it routes messages between users, groups and rooms
// for the connections that the native core stand-in (com.im.stubcore) opens in-process.
package com.im.stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class IMServer {
    public static final int PRIVATE = 10, GROUP = 11, ROOM = 20, SYSTEM = 40;

    private static final Map<Integer, IMServer> RUNNING = new ConcurrentHashMap<>();

    // The server listening on this machine's port, as a connection to 127.0.0.1:port reaches it.
    public static IMServer at(int port) {
        return RUNNING.get(port);
    }

    /** One stored message, in the keys that the SDK's JSON readers use. */
    public static final class Msg {
        public int type, subType, readed;
        public String from, to, content, extend1, extend2, extend3, extend4, extend5, extend6, extend7;
        public long cMsgId, msgId, sequence, clientTime, serverTime;
    }

    /** A connection of the core: messages routed to it wait in the inbox. */
    public final class Session {
        public final BlockingQueue<Msg> inbox = new LinkedBlockingQueue<>();
        private String mUserID;

        // 0 and the unread count, or -1 for a wrong app id/key or a token the server did not issue.
        public int[] auth(String appId, String appKey, String userId, String token) {
            if (!mAppId.equals(appId) || !mAppKey.equals(appKey) || token == null || !token.equals(mTokens.get(userId))) {
                return new int[] {-1, 0};
            }
            synchronized (IMServer.this) {
                mUserID = userId;
                mOnline.put(userId, this);
                return new int[] {0, unread(userId).size()};
            }
        }

        public Msg send(Msg msg) {
            msg.from = mUserID;
            return deliver(msg);
        }

        // 0, or -1 when the room is missing (join/leave) or exists already (create).
        public synchronized int room(String op, String roomId) {
            synchronized (IMServer.this) {
                Set<Session> members = mRooms.get(roomId);
                if ("create".equals(op)) {
                    if (members != null) return -1;
                    mRooms.put(roomId, members = new LinkedHashSet<>());
                    members.add(this);
                    return 0;
                }
                if (members == null) return -1;
                if ("join".equals(op)) members.add(this);
                else members.remove(this);
                return 0;
            }
        }

        public void close() {
            synchronized (IMServer.this) {
                if (mUserID != null && mOnline.get(mUserID) == this) mOnline.remove(mUserID);
                for (Set<Session> members : mRooms.values()) members.remove(this);
            }
        }
    }

    private final String mAppId, mAppKey;
    private final List<HttpServer> mServers = new ArrayList<>();
    private int mPort;
    private String mGatewayBase;
    private long mNextMsgID = 1000;
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final List<Msg> mMessages = new ArrayList<>();
    private final Map<String, List<Msg>> mUnread = new HashMap<>();
    private final Map<String, Set<String>> mGroups = new HashMap<>();
    private final Map<String, Set<Session>> mRooms = new HashMap<>();
    private final Map<String, Session> mOnline = new HashMap<>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    public final List<Map<String, String>> mLogReports = new CopyOnWriteArrayList<>();

    public IMServer(String appId, String appKey) {
        mAppId = appId;
        mAppKey = appKey;
    }

    public synchronized int start(int port) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve(http);
        mPort = http.getAddress().getPort();
        RUNNING.put(mPort, this);
        return mPort;
    }

    // Serves the same API over HTTPS with the key in the given PKCS12 store (a debug host).
    public synchronized void startHttps(int port, String keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(https);
    }

    public synchronized void stop() {
        RUNNING.remove(mPort);
        for (HttpServer s : mServers) s.stop(0);
        mServers.clear();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mPort;
    }

    public Session connect() {
        return new Session();
    }

    public String issueToken(String userId) {
        String token = UUID.randomUUID().toString();
        mTokens.put(userId, token);
        return token;
    }

    public void setGatewayBase(String baseUrl) {
        mGatewayBase = baseUrl;
    }

    public synchronized void addGroupMember(String groupId, String userId) {
        group(groupId).add(userId);
    }

    // Server-side push: a system message, or one from another user, group or room member.
    public Msg push(int type, int subType, String from, String to, String msgType, String content) {
        Msg msg = new Msg();
        msg.type = type;
        msg.subType = subType;
        msg.from = from;
        msg.to = to;
        msg.extend1 = msgType;
        msg.content = content;
        msg.clientTime = System.currentTimeMillis();
        return deliver(msg);
    }

    public byte[] file(String id) {
        return mFiles.get(id);
    }

    private synchronized Msg deliver(Msg msg) {
        msg.msgId = ++mNextMsgID;
        msg.sequence = msg.msgId;
        msg.serverTime = System.currentTimeMillis();
        if (msg.type == ROOM) {
            Set<Session> members = mRooms.get(msg.to);
            if (members != null) for (Session s : members) s.inbox.add(msg);
            return msg;
        }
        mMessages.add(msg);
        Set<String> targets = new LinkedHashSet<>();
        if (msg.type == GROUP) {
            group(msg.to).add(msg.from);
            targets.addAll(group(msg.to));
            targets.remove(msg.from);
        } else {
            targets.add(msg.to);
        }
        for (String uid : targets) {
            Session s = mOnline.get(uid);
            if (s != null) s.inbox.add(msg);
            else unread(uid).add(msg);
        }
        return msg;
    }

    private Set<String> group(String groupId) {
        Set<String> members = mGroups.get(groupId);
        if (members == null) mGroups.put(groupId, members = new LinkedHashSet<>());
        return members;
    }

    private List<Msg> unread(String userId) {
        List<Msg> list = mUnread.get(userId);
        if (list == null) mUnread.put(userId, list = new ArrayList<>());
        return list;
    }

    // The conversation a message belongs to, seen from the user, or null when not theirs.
    private String peerOf(Msg m, String uid) {
        if (m.type == GROUP) return group(m.to).contains(uid) ? m.to : null;
        if (uid.equals(m.from)) return m.to;
        return uid.equals(m.to) ? m.from : null;
    }

    private void serve(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        mServers.add(server);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/files/")) {
                files(ex, path.substring(7), body);
                return;
            }
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.startsWith("multipart")) p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            reply(ex, 200, api(path, p, ex.getRemoteAddress().getAddress().getHostAddress()));
        } catch (Exception e) {
            e.printStackTrace();
            try { reply(ex, 500, e.toString()); } catch (Exception ignored) { }
        }
    }

    private String api(String path, Map<String, String> p, String clientIp) throws Exception {
        String uid = p.get("appUid");
        boolean authed = mAppId.equals(p.get("appId")) && mAppKey.equals(p.get("appKey"))
                && uid != null && p.get("cmimToken") != null && p.get("cmimToken").equals(mTokens.get(uid));
        switch (path) {
            case "/api/rest/getIMTestToken":
                return mAppId.equals(p.get("appId")) ? issueToken(p.get("userId")) : "";
            case "/api/rest/login":
                if (!mAppId.equals(p.get("appId")) || !mAppKey.equals(p.get("appKey"))) return "{\"status\":403,\"data\":{}}";
                if (!authed) return "{\"status\":10001,\"data\":{}}";
                JSONObject cfg = new JSONObject().put("host", "127.0.0.1").put("port", mPort).put("clientIp", clientIp)
                        .put("httpMsg", 1).put("monitorUrl", baseUrl() + "/api/rest/monitorconfig");
                return new JSONObject().put("status", 200).put("data", cfg).toString();
            case "/api/rest/monitorconfig":
                return "{\"enable\":1,\"interval\":60}";
            case "/api/rest/logreport":
                mLogReports.add(p);
                return "{\"status\":200}";
            case "/api/rest/getuploadtoken":
                if (!authed) return "{\"code\":\"401\",\"msg\":\"UNAUTHORIZED\"}";
                String url = baseUrl() + "/files/" + p.get("fMd5") + "." + p.get("fSuffix");
                return new JSONObject().put("code", "200").put("msg", "OK")
                        .put("data", new JSONObject().put("ful", url).put("fdl", url)).toString();
        }
        if (!authed) return "{\"status\":401}";
        List<Msg> out = new ArrayList<>();
        synchronized (this) {
            if ("/chat/rest/getunreadmsgs".equals(path)) {
                List<Msg> unread = unread(uid);
                int n = Math.min(unread.size(), Integer.parseInt(p.get("count")));
                out.addAll(unread.subList(0, n));
                unread.subList(0, n).clear();
            } else if ("/chat/rest/getsessions".equals(path)) {
                Map<String, Msg> last = new LinkedHashMap<>();
                for (Msg m : mMessages) {
                    String peer = peerOf(m, uid);
                    if (peer != null) { last.remove(peer); last.put(peer, m); }
                }
                List<Msg> sessions = new ArrayList<>(last.values());
                Collections.reverse(sessions);
                int size = Integer.parseInt(p.get("pageSize"));
                int from = Math.min(sessions.size(), Integer.parseInt(p.get("pageNum")) * size);
                out.addAll(sessions.subList(from, Math.min(sessions.size(), from + size)));
            } else if ("/chat/rest/getsessionmsgs".equals(path)) {
                long start = Long.parseLong(p.get("smsgid")), end = Long.parseLong(p.get("sequence"));
                int count = Integer.parseInt(p.get("count"));
                for (Iterator<Msg> it = mMessages.iterator(); it.hasNext() && out.size() < count; ) {
                    Msg m = it.next();
                    if (p.get("tuid").equals(peerOf(m, uid)) && m.msgId > start && (end <= 0 || m.msgId <= end)) out.add(m);
                }
            } else {
                return "{\"status\":404}";
            }
        }
        return "{\"status\":200,\"data\":{\"msgs\":" + new Gson().toJson(out) + "}}";
    }

    // PUT stores the body, POST the first part of a multipart body, GET returns what is stored.
    private void files(HttpExchange ex, String id, byte[] body) throws Exception {
        String method = ex.getRequestMethod();
        if ("GET".equals(method)) {
            byte[] data = mFiles.get(id);
            if (data == null) reply(ex, 404, "");
            else reply(ex, 200, data);
            return;
        }
        if ("POST".equals(method)) {
            String type = "" + ex.getRequestHeaders().getFirst("Content-Type");
            int b = type.indexOf("boundary=");
            if (!type.startsWith("multipart/form-data") || b < 0) {
                reply(ex, 400, "NO MULTIPART BOUNDARY");
                return;
            }
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + type.substring(b + 9);
            int part = text.indexOf("filename=");
            int start = text.indexOf("\r\n\r\n", part) + 4;
            int end = text.indexOf("\r\n" + delimiter, start);
            if (part < 0 || end < 0) {
                reply(ex, 400, "NO FILE PART");
                return;
            }
            body = text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
        }
        mFiles.put(id, body);
        reply(ex, 200, "{\"status\":200,\"size\":" + body.length + "}");
    }

    /** Status, service code and body of a request that the gateway forwarded. */
    public static final class GatewayResult {
        public int httpCode, serviceCode;
        public byte[] body;
    }

    // HTTP messages: forwards path, params and headers to the base URL set by setGatewayBase.
    public GatewayResult gateway(String path, String method, String paramsJson, String headersJson, int connTimeout, int recvTimeout) {
        GatewayResult r = new GatewayResult();
        try {
            JSONObject params = new JSONObject(paramsJson), headers = new JSONObject(headersJson);
            StringBuilder form = new StringBuilder();
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String k = it.next();
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(k, "UTF-8")).append('=').append(URLEncoder.encode(params.getString(k), "UTF-8"));
            }
            boolean isGet = "GET".equalsIgnoreCase(method);
            HttpURLConnection conn = (HttpURLConnection) new URL(mGatewayBase + path + (isGet && form.length() > 0 ? "?" + form : "")).openConnection();
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(recvTimeout);
            conn.setRequestMethod(method.toUpperCase());
            for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                String k = it.next();
                conn.setRequestProperty(k, headers.getString(k));
            }
            if (!isGet) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            r.httpCode = conn.getResponseCode();
            InputStream in = r.httpCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            r.body = in == null ? new byte[0] : readAll(in);
            r.serviceCode = 200;
        } catch (Exception e) {
            r.serviceCode = 502;
            r.body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        return r;
    }

    private static Map<String, String> form(String text) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String body) throws Exception {
        reply(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws Exception {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
