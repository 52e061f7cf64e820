/*
 * Covers uploads to the in-process IMServer through the uploader helpers, a log upload the server
 * asks for, and the HTTP library's requests, uploads, downloads, cache and encoding. The uploader
 * results are checked end to end: bytes written to the cache directory must equal what the server
 * serves under the download URL from the upload model. Upload and Event turn the asynchronous
 * callbacks into latches with a 20-second limit. Their volatile fields carry the result from the
 * callback thread to the test thread.
 */
package com.lanvitor.linkvimexample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.imcore.IMBridger;
import com.im.imhttp.IMHttpCacheManager;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpParams;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imhttp.IMHttpUploadFile;
import com.im.imhttp.IMUrl;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMSDK;
import com.im.imlogic.uploader.IMUploadListener;
import com.im.imlogic.uploader.IMUploaderContext;
import com.im.imlogic.uploader.IMUploaderHelper;
import com.im.stubserver.IMServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    static File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding Random with the size gives the same bytes for the same size on every run; a
        // 10-byte file always holds the same 10 bytes.
        new Random(size).nextBytes(data);
        File f = new File(TestApp.app.getCacheDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Records an upload's outcome. */
    static final class Upload implements IMUploadListener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Counts progress callbacks, not bytes.
         */
        final AtomicInteger progress = new AtomicInteger();
        volatile IMUploaderContext context;
        /**
         * Starts at 1 so the field reads as success only once onIMUploadSuccessed has set it to 0.
         */
        volatile int ecode = 1;

        public void onIMUploadProgress(IMUploaderContext context) {
            progress.incrementAndGet();
        }

        public void onIMUploadSuccessed(IMUploaderContext context) {
            this.context = context;
            ecode = 0;
            done.countDown();
        }

        public void onIMUploadFailed(IMUploaderContext context, int ecode, String emsg, int rcode, String rmsg) {
            this.ecode = ecode;
            done.countDown();
        }

        Upload await() throws Exception {
            assertTrue("no upload callback", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    /** Records an HTTP library event. */
    static final class Event implements IMHttpClient.CMHttpEventListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile IMHttpResponse response;
        volatile String content;
        /**
         * Only the success callback sets this, so await fails a request that ended in
         * onCMHttpEventFailed and shows its response.
         */
        volatile boolean ok;

        public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
            this.response = response;
            // the body is released once the callback returns
            content = response.getStringContent();
            ok = true;
            done.countDown();
        }

        public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
            this.response = response;
            done.countDown();
        }

        Event await() throws Exception {
            assertTrue("no http callback", done.await(20, TimeUnit.SECONDS));
            assertTrue("request failed: " + response, ok);
            return this;
        }
    }

    // The bytes the server serves at a download URL of its own.
    static byte[] served(String url) {
        // The server's file name is the last path segment of the URL: a URL ending in "/x.amr"
        // looks up "x.amr".
        return TestApp.server.file(url.substring(url.lastIndexOf('/') + 1));
    }

    @Test
    public void filesAreUploadedWholeWithAToken() throws Exception {
        TestApp.login("ursula");
        File small = file("small photo.jpg", 1000), large = file("large.amr", 200000), video = file("clip.mp4", 70000);
        Upload image = new Upload(), audio = new Upload(), other = new Upload();
        // Each call returns 0 when the upload is accepted. The outcome arrives later through the
        // listener, so all three uploads can run at the same time.
        assertEquals(0, IMUploaderHelper.uploadImageFileToAS3(IMUploaderHelper.IM_UPLOAD_SERVICE_PRIVATE, small.getPath(), image));
        assertEquals(0, IMUploaderHelper.uploadAudioFileToAS3(IMUploaderHelper.IM_UPLOAD_SERVICE_GROUP, large.getPath(), audio));
        assertEquals(0, IMUploaderHelper.uploadFileToAS3(IMUploaderHelper.IM_UPLOAD_SERVICE_CHATROOM,
                IMUploaderHelper.IM_UPLOAD_FILE_VIDEO, "mp4", video.getPath(), other));
        assertEquals(0, image.await().ecode);
        assertEquals(0, audio.await().ecode);
        assertEquals(0, other.await().ecode);
        assertArrayEquals(Files.readAllBytes(small.toPath()), served(image.context.mUploadModel.data.fdl));
        assertArrayEquals(Files.readAllBytes(large.toPath()), served(audio.context.mUploadModel.data.fdl));
        assertArrayEquals(Files.readAllBytes(video.toPath()), served(other.context.mUploadModel.data.fdl));
        // The download URL keeps the audio file's extension.
        assertTrue(audio.context.mUploadModel.data.fdl.endsWith(".amr"));
        // 200000 bytes go in four chunks of at most 64 KiB
        assertEquals(4, audio.progress.get());
    }

    @Test
    public void uploadFailureCodes() throws Exception {
        LVIMSDK sdk = TestApp.login("victor");
        String path = file("v.jpg", 10).getPath();
        // These errors are returned at once, so a null listener is never used. The service or
        // file-type maximum counts as out of range, and a missing file is refused before anything
        // is sent.
        assertEquals(-1, IMUploaderHelper.uploadImageFileToAS3(IMUploaderHelper.IM_UPLOAD_SERVICE_MAX, path, null));
        assertEquals(-2, IMUploaderHelper.uploadFileToAS3(0, IMUploaderHelper.IM_UPLOAD_FILE_MAX, "jpg", path, null));
        assertEquals(-3, IMUploaderHelper.uploadFileToAS3(0, 1, "", path, null));
        assertEquals(-4, IMUploaderHelper.uploadImageFileToAS3(0, null, null));
        assertEquals(-7, IMUploaderHelper.uploadImageFileToAS3(0, path + ".missing", null));
        // a token the server no longer accepts: the reply is no upload token
        TestApp.server.issueToken("victor");
        Upload refused = new Upload();
        // The call is still accepted with 0; the refusal only arrives through the failure
        // callback.
        assertEquals(0, IMUploaderHelper.uploadImageFileToAS3(0, path, refused));
        assertEquals(-1000, refused.await().ecode);
        sdk.logout(1000);
    }

    @Test
    public void pulledLogsAreZippedUploadedAndReported() throws Exception {
        LVIMSDK sdk = TestApp.login("wendy");
        // system messages are dispatched while the app listens for messages
        sdk.setGlobalReceiveMessageListener(new TestApp.Received());
        File extra = file("extra.txt", 300);
        // An array, so the anonymous listener can hand the filename argument back to the test.
        final String[] args = new String[1];
        sdk.setUploadLogFilterListener(new IMBridger.IMUploadLogFilterListener() {
            public Map<String, String> onIMUploadLogFilterDirectory(String directory) {
                return null;
            }

            public Map<String, String> onIMUploadLogFilterFile(String filename) {
                args[0] = filename;
                // Maps a local path to its path inside the archive, which adds the extra file to
                // the zip under app/extra.txt.
                return Collections.singletonMap(extra.getPath(), "/app/extra.txt");
            }
        });
        String base = TestApp.server.baseUrl();
        // Upload, download and report URLs all point at the stub server, and appArgs is what the
        // file filter receives.
        JSONObject pull = new JSONObject().put("ultype", "s3").put("ulurl", base + "/files/ul").put("dlurl", base + "/files/dl")
                .put("rpurl", base + "/api/rest/logreport").put("appArgs", "last-day");
        TestApp.server.push(IMServer.SYSTEM, IMMsg.IM_SUBTYPE_PULL_LOG, "system", "wendy", "cmd", pull.toString());
        // The server records a report once the client posts to rpurl, which happens only after the
        // zip has been uploaded.
        TestApp.waitFor(() -> !TestApp.server.mLogReports.isEmpty());
        assertEquals("last-day", args[0]);
        Map<String, String> report = TestApp.server.mLogReports.get(0);
        assertEquals("0", report.get("ecode"));
        assertEquals("wendy", report.get("appUid"));
        Set<String> names = new HashSet<>();
        // The zip is fetched through the reported download URL and only the names of its entries
        // are collected.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(served(report.get("dlUrl"))))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.contains("IM/logs/")));
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("app/extra.txt")));
        sdk.setUploadLogFilterListener(null);
        sdk.setGlobalReceiveMessageListener(null);
    }

    @Test
    public void httpLibraryRequestsUploadsDownloadsAndCaches() throws Exception {
        // No user logs in here; only the app and the server are started.
        TestApp.start();
        String base = TestApp.server.baseUrl();
        Event get = new Event();
        assertTrue(IMHttpHelper.easyGET(base + "/api/rest/monitorconfig", null, get));
        assertEquals(1, new JSONObject(get.await().content).getInt("enable"));
        Map<String, String> params = new HashMap<>();
        params.put("appId", TestApp.APP_ID);
        params.put("userId", "xena");
        Event post = new Event();
        assertTrue(IMHttpHelper.easyPOST(base + "/api/rest/getIMTestToken", params, post));
        // Only the length of the token in the reply is checked, 36 characters.
        assertEquals(36, post.await().content.length());

        File up = file("up.bin", 100000);
        final AtomicInteger progress = new AtomicInteger();
        final CountDownLatch uploaded = new CountDownLatch(1);
        Event upload = new Event();
        // The multipart upload goes to /files/up1, so the server stores it as "up1". The
        // file-level listener has its own success callback apart from the request's Event.
        assertTrue(IMHttpHelper.easyUpload(base + "/files/up1", null, up.getPath(), "up.bin", upload, new IMHttpUploadFile.CMHttpUploadFileListener() {
            public void onCMHttpUploadFileBegan(IMHttpUploadFile uploadFile) { }
            public void onCMHttpUploadFileProgress(IMHttpUploadFile uploadFile, int current, int total, long haveSpent) {
                progress.incrementAndGet();
            }
            public void onCMHttpUploadFileFailed(IMHttpUploadFile uploadFile, int errorId, long haveSpent) { }
            public void onCMHttpUploadFileSuccessed(IMHttpUploadFile uploadFile, long haveSpent) {
                uploaded.countDown();
            }
            public void onCMHttpUploadFileCanceled(IMHttpUploadFile uploadFile, long haveSpent) { }
        }));
        upload.await();
        // The file listener may fire apart from the request callback, so it gets its own short
        // wait.
        assertTrue(uploaded.await(5, TimeUnit.SECONDS));
        assertTrue(progress.get() > 0);
        assertArrayEquals(Files.readAllBytes(up.toPath()), TestApp.server.file("up1"));

        // a PUT sends the whole file, past the first 64 KiB
        IMHttpRequest put = new IMHttpRequest(null);
        assertEquals(0, put.initialize(3, base + "/files/put1"));
        assertTrue(put.putFile(up.getPath(), "up.bin"));
        Event putDone = new Event();
        assertEquals(0, IMHttpClient.getInstance().upload(put, null, putDone, null));
        putDone.await();
        assertArrayEquals(Files.readAllBytes(up.toPath()), TestApp.server.file("put1"));

        File down = new File(TestApp.app.getCacheDir(), "down.bin");
        Event download = new Event();
        // Downloads the file uploaded to up1 into down.bin and compares it with the source.
        assertTrue(IMHttpHelper.easyDownload(base + "/files/up1", null, down.getPath(), download));
        download.await();
        assertArrayEquals(Files.readAllBytes(up.toPath()), Files.readAllBytes(down.toPath()));

        IMHttpCacheManager cache = IMHttpCacheManager.getInstance();
        String url = base + "/api/rest/monitorconfig?x=1";
        assertTrue(cache.putContentCache(url, "cached", 60000));
        assertEquals("cached", cache.getContentCache(url));
        // Remove gives true when an entry was there, and a later get then returns null.
        assertTrue(cache.removeContentCache(url));
        assertNull(cache.getContentCache(url));
        // content expires once its timeout has passed
        assertTrue(cache.putContentCache(url, "brief", 50));
        // Sleeping 100 ms, twice the 50 ms timeout, makes sure the entry has expired.
        Thread.sleep(100);
        assertNull(cache.getContentCache(url));
    }

    @Test
    public void paramsAndUrlsKeepTheirValues() {
        IMHttpParams form = new IMHttpParams();
        // putEncoded takes a value that is already encoded; the form body shows %20 as '+' and
        // keeps %26, turning "a%20b%26c" into "q=a+b%26c".
        form.putEncoded("q", "a%20b%26c");
        assertEquals("q=a+b%26c", form.buildFormContent());
        IMHttpParams parts = new IMHttpParams();
        parts.put("note", "a b&c");
        // A plain put value goes into the multipart body unencoded, between the part's blank line
        // and its closing CRLF.
        assertTrue(parts.buildBoundaryParams("XX").contains("\r\n\r\na b&c\r\n"));
        // With these flags the query string is dropped and the %20 in the path is kept as it is,
        // not encoded a second time.
        assertEquals("http://h.example/a%20b", new IMUrl("http://h.example/a%20b?x=1").getUrl(true, false));
    }
}
