package com.lanvitor.linkvimexample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.im.imhttp.IMHttpRequest;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMBitmapHelper;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMSDK;
import com.im.imtools.IMDebuger;
import com.im.imtools.IMPingTest;
import com.im.stubserver.IMServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    @After
    public void tearDown() {
        IMDebuger.mReportListener = null;
        LVIMSDK.sharedInstance().setGlobalReceiveMessageListener(null);
    }

    static void command(String uid, String cmd, JSONObject data) throws Exception {
        TestApp.server.push(IMServer.SYSTEM, IMMsg.IM_SUBTYPE_DEBUG, "system", uid, "debug",
                new JSONObject().put("cmd", cmd).put("data", data).toString());
    }

    @Test
    public void debugCommandsReportTheirResults() throws Exception {
        LVIMSDK sdk = TestApp.login("yara");
        sdk.setGlobalReceiveMessageListener(new TestApp.Received());
        final Map<String, Object> reports = new ConcurrentHashMap<>();
        IMDebuger.mReportListener = new IMDebuger.IMDebugReportListener() {
            public void onIMReportHttpRequest(boolean sucss, IMDebuger.IMDebugContext dbgcxt, IMHttpRequest.CMHttpMonitorData mtrdata) {
                if (sucss) reports.put(mtrdata.method, mtrdata);
            }

            public void onIMReportPingResult(boolean sucss, IMDebuger.IMDebugContext dbgcxt, IMPingTest.CMPingContext pingcxt) {
                reports.put("ping", pingcxt);
            }

            public void onIMReportDnsResult(boolean sucss, IMDebuger.IMDebugContext dbgcxt, String record, String host, String dnstxt, String[] dnsa, long dnsTime) {
                if (sucss) reports.put("dns", Arrays.asList(dnsa));
            }
        };
        // a command without its data object is logged and dropped
        IMDebuger.handle(IMMsg.fromJsonObject(new JSONObject().put("type", IMMsg.IM_CMDTYPE_SYSTEM).put("subType", IMMsg.IM_SUBTYPE_DEBUG)
                .put("extend1", "debug").put("content", new JSONObject().put("cmd", "PING_HOST").toString())));
        String base = TestApp.server.baseUrl();
        command("yara", "PING_HOST", new JSONObject().put("host", "127.0.0.1").put("count", 5).put("timeout", 1000));
        command("yara", "HTTP_REQUEST", new JSONObject().put("url", base + "/api/rest/monitorconfig").put("method", "GET"));
        command("yara", "HTTP_REQUEST_V2", new JSONObject().put("url", base + "/api/rest/getIMTestToken").put("method", "POST")
                .put("params", "appId=" + TestApp.APP_ID + "&userId=zora"));
        command("yara", "DNS_TEST", new JSONObject().put("host", "localhost"));
        TestApp.waitFor(() -> reports.size() == 4);
        IMPingTest.CMPingContext ping = (IMPingTest.CMPingContext) reports.get("ping");
        assertEquals("127.0.0.1", ping.ip);
        assertEquals(5, ping.received);
        assertEquals(5, ping.items.size());
        IMHttpRequest.CMHttpMonitorData get = (IMHttpRequest.CMHttpMonitorData) reports.get("GET");
        assertEquals(200, get.rcode);
        CRC32 crc = new CRC32();
        crc.update("{\"enable\":1,\"interval\":60}".getBytes());
        assertEquals((int) crc.getValue(), get.dataCRC32);
        assertEquals(200, ((IMHttpRequest.CMHttpMonitorData) reports.get("POST")).rcode);
        assertTrue(((java.util.List<?>) reports.get("dns")).contains("127.0.0.1"));
    }

    @Test
    public void largeImagesAreScaledToTheMediaConfig() throws Exception {
        TestApp.start();
        Bitmap big = Bitmap.createBitmap(4096, 2048, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.BLUE);
        File original = new File(TestApp.app.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(original)) {
            assertTrue(big.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        assertTrue(IMBitmapHelper.isNeedFixImageFile(true, original.getPath()));
        assertEquals(4f, IMBitmapHelper.getImageFileScaleDenominator(original.getPath(), 1024, 1024), 0f);

        File quarter = new File(TestApp.app.getCacheDir(), "quarter.jpg"), fitted = new File(TestApp.app.getCacheDir(), "fitted.jpg");
        assertEquals(0, IMBitmapHelper.zoomAndClipImageFile(original.getPath(), quarter.getPath(), 4, 70));
        assertEquals(0, IMBitmapHelper.zoomAndClipImageFile(original.getPath(), fitted.getPath(), 512, 512, 70));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(quarter.getPath(), bounds);
        assertEquals(1024, bounds.outWidth);
        BitmapFactory.decodeFile(fitted.getPath(), bounds);
        assertEquals(512, bounds.outWidth);
        assertEquals(256, bounds.outHeight);

        String auto = IMBitmapHelper.zoomAndClipImageFileAuto(false, original.getPath());
        assertNotNull(auto);
        assertTrue(auto.startsWith(IMBaseHelper.getInstance().getFileBasePath("picture") + "/group."));
        assertFalse(IMBitmapHelper.isNeedFixImageFile(false, auto));
    }

    @Test
    public void logAndCachePaths() throws Exception {
        LVIMSDK sdk = TestApp.login("zack");
        String logs = IMBaseHelper.getInstance().getLogPath();
        assertTrue(new File(logs).isDirectory());
        // the SDK's log holds the monitor lines of its REST queries
        TestApp.waitFor(() -> {
            for (File f : new File(logs).listFiles()) {
                if (new String(Files.readAllBytes(f.toPath())).contains("IM_REPORT_MONITOR_STATE(")) return true;
            }
            return false;
        });
        assertTrue(new File(IMBaseHelper.getInstance().getCacheDataBasePath()).isDirectory());
        // reading a file whole leaves no file open
        File[] logFiles = new File(logs).listFiles();
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) assertNotNull(IMBaseHelper.readFileBuffer(logFiles[0].getPath(), 1 << 24));
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
        String media = sdk.getCacheMediaFileName(false, 1, "zack", null, "jpg");
        assertTrue(media, media.endsWith(".jpg") && new File(media).getParentFile().isDirectory());
        assertEquals(null, sdk.getCacheMediaFileName(false, 7, "zack", null, "jpg"));
    }
}
