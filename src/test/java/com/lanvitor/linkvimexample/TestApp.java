package com.lanvitor.linkvimexample;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import com.im.imcore.IMBridger;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMSDK;
import com.im.stubserver.IMServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The example app started once per test run, against the IM server stand-in on a free port. */
final class TestApp {
    static final String APP_ID = "lvim_example_app";
    static final String APP_KEY = "lvim_example_key";
    static IMServer server;
    // the SDK holds its Application weakly: the one it started with stays alive here
    static Application app;

    static LVIMSDK start() throws Exception {
        return start(0);
    }

    static synchronized LVIMSDK start(int port) throws Exception {
        if (server == null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            server = new IMServer(APP_ID, APP_KEY);
            server.start(port);
            // the device's Android ID
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            app = Robolectric.buildActivity(MainActivity.class).setup().get().getApplication();
            LVIMSDK.sharedInstance().setHost(server.baseUrl());
            setNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        } else {
            // Robolectric resets the device's network between tests: restore it, and let the
            // SDK settle any change it saw meanwhile (it reconnects about two seconds after one)
            setNetwork(NetworkCapabilities.TRANSPORT_WIFI);
            Thread.sleep(3000);
        }
        return LVIMSDK.sharedInstance();
    }

    // The device's active network: validated internet over the given transport.
    static void setNetwork(int transport) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    // Logs the user in with a token the server issued, and waits for the auth.
    static LVIMSDK login(String uid) throws Exception {
        LVIMSDK sdk = start();
        if (uid.equals(sdk.getUserID()) && sdk.isAuthed()) return sdk;
        sdk.logout(1000);
        sdk.setIMToken(uid, server.issueToken(uid));
        sdk.login(uid, "US");
        waitFor(() -> sdk.isAuthed());
        return sdk;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Records a send callback. */
    static final class Sent implements IMBridger.IMSendMessageListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile int ecode;
        volatile IMMsg msg;

        @Override
        public void onIMSendMessageCallback(int ecode, String toID, IMMsg msg, Object context) {
            this.ecode = ecode;
            this.msg = msg;
            done.countDown();
        }

        Sent await() throws Exception {
            assertTrue("no send callback", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    /** Records the messages handed to a receive listener; the handler returns {@code result}. */
    static final class Received implements IMBridger.IMReceiveMessageListener {
        final List<IMMsg> msgs = new CopyOnWriteArrayList<>();
        volatile int result = 0;
        // runs on each message's content before it is recorded
        volatile Consumer<String> hook = c -> { };

        @Override
        public boolean onIMReceiveMessageFilter(int cmdType, int subType, int diyType, int dataID, String fromID, String toID,
                String msgType, byte[] rawMsg, int waitings, int packetSize, int waitLength, int bufferSize) {
            return false;
        }

        @Override
        public int onIMReceiveMessageHandler(String owner, IMMsg msg, int waitings, int packetSize, int waitLength, int bufferSize) {
            hook.accept(msg.getMsgContent());
            msgs.add(msg);
            return result;
        }

        IMMsg await(String content) throws Exception {
            waitFor(() -> find(content) != null);
            return find(content);
        }

        IMMsg find(String content) {
            for (IMMsg m : msgs) if (content.equals(m.getMsgContent())) return m;
            return null;
        }
    }
}
