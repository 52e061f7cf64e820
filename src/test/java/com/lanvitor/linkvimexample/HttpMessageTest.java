package com.lanvitor.linkvimexample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.imhttp.IMHttpConfig;
import com.im.imhttp.IMHttpHelper;
import com.im.imlogic.LVIMSDK;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HttpMessageTest {
    // An endpoint that answers with what it got: method, path, query, Clientip header and body.
    static HttpServer echo() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            for (int b; (b = in.read()) >= 0; ) body.write(b);
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI() + " ip=" + ex.getRequestHeaders().getFirst("Clientip")
                    + " x=" + ex.getRequestHeaders().getFirst("X-Trace") + " body=" + body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(201, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        s.start();
        return s;
    }

    @Test
    public void httpMessagesGoThroughTheGateway() throws Exception {
        LVIMSDK sdk = TestApp.login("olga");
        HttpServer echo = echo();
        TestApp.server.setGatewayBase("http://127.0.0.1:" + echo.getAddress().getPort());
        assertTrue(LVIMSDK.isHttpMessageEnabled() != 0);
        Map<String, String> headers = Collections.singletonMap("X-Trace", "t1");
        TestApp.Sent get = new TestApp.Sent(), post = new TestApp.Sent();
        assertEquals(0, sdk.sendHttpMessage("https://api.example/v1/echo?a=1", "GET", Collections.singletonMap("b", "2"), headers, 5000, 5000, null, get));
        assertEquals(0, get.await().ecode);
        assertEquals(201, get.msg.httpResponseCode);
        assertEquals(200, get.msg.serviceResponseCode);
        String got = get.msg.responseContent;
        assertTrue(got, got.startsWith("GET /v1/echo?") && got.contains("a=1") && got.contains("b=2") && got.contains("ip=127.0.0.1") && got.contains("x=t1"));
        Map<String, String> params = new HashMap<>();
        params.put("name", "a b");
        assertEquals(0, sdk.sendHttpMessage("http://api.example/v1/post", "POST", params, null, 5000, 5000, null, post));
        assertEquals(0, post.await().ecode);
        assertTrue(post.msg.responseContent, post.msg.responseContent.startsWith("POST /v1/post ") && post.msg.responseContent.endsWith("body=name=a+b"));
        echo.stop(0);
    }

    @Test
    public void malformedUrlsAndMissingClientIpAreRefused() throws Exception {
        LVIMSDK sdk = TestApp.login("olga");
        assertEquals(-10, sdk.sendHttpMessage("no scheme", "GET", null, null, 5000, 5000, null, null));
        assertEquals(-12, sdk.sendHttpMessage("http://api.example/p?=1", "GET", null, null, 5000, 5000, null, null));
        sdk.logout(1000);
        assertEquals(0, LVIMSDK.isHttpMessageEnabled());
        assertEquals(-4, sdk.sendHttpMessage("http://api.example/p", "GET", null, null, 5000, 5000, null, null));
    }

    /** Records the outcome of a debug token request. */
    static final class TokenResult implements LVIMSDK.RequestDebugTokenListener {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Object> result = new AtomicReference<>();
        final AtomicInteger calls = new AtomicInteger();

        public void onSucceed(String token) {
            calls.incrementAndGet();
            result.compareAndSet(null, token);
            done.countDown();
        }

        public void onFailed(Exception e) {
            calls.incrementAndGet();
            result.compareAndSet(null, e == null ? new Exception() : e);
            done.countDown();
        }
    }

    @Test
    public void debugTokenOnlyInDebugMode() throws Exception {
        LVIMSDK sdk = TestApp.login("paul");
        TokenResult release = new TokenResult();
        sdk.requestDebugToken(release);
        assertTrue(release.result.get() instanceof Exception);
        sdk.setDebugEnableState(true);
        try {
            // nothing serves the debug host yet: the error is reported once
            TokenResult unreachable = new TokenResult();
            sdk.requestDebugToken(unreachable);
            assertTrue(unreachable.done.await(20, TimeUnit.SECONDS));
            Thread.sleep(200);
            assertEquals(1, unreachable.calls.get());
            assertTrue(unreachable.result.get() instanceof IOException);
            // the debug host resolves to this machine (target/hosts), served with the build's certificate
            TestApp.server.startHttps(443, "target/qa.p12", "changeit");
            // through the DNS cache the connection goes to the IP, and the strict check still uses the name
            IMHttpConfig strict = IMHttpConfig.defaultConfig();
            strict.mIsEnableDnsCache = true;
            strict.mIsEnableHostnameVerify = true;
            UploadTest.Event monitor = new UploadTest.Event();
            assertTrue(IMHttpHelper.easyGET(strict, "https://imapi-qa.example/api/rest/monitorconfig", null, monitor));
            monitor.await();
            TokenResult debug = new TokenResult();
            sdk.requestDebugToken(debug);
            assertTrue(debug.done.await(20, TimeUnit.SECONDS));
            String token = (String) debug.result.get();
            assertTrue(token.endsWith("\n"));
            // the token is one the server accepts for this user
            sdk.logout(1000);
            sdk.setIMToken("paul", token.trim());
            sdk.login("paul", "US");
            TestApp.waitFor(() -> sdk.isAuthed());
        } finally {
            sdk.setDebugEnableState(false);
        }
    }
}
