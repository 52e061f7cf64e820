/*
 * Checks that a switch of the device's active network from wifi to cellular makes the logged-in
 * SDK drop its connection and then make it again. Every connection state the report listener
 * receives goes into a list that can be read from any thread. The test sends the connectivity
 * broadcast and also calls the network helper's receiver directly, then checks the IMCORE log
 * lines and the order of the states. The listener is cleared in finally because the SDK singleton
 * outlives this test.
 */
package com.lanvitor.linkvimexample;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.im.imcore.IMBridger;
import com.im.imlogic.IMNetworkHelper;
import com.im.imlogic.LVIMSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    static boolean logged(String prefix) {
        // Only the IMCORE tag is searched, and a prefix match lets the rest of the log line vary.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IMCORE")) if (item.msg.startsWith(prefix)) return true;
        return false;
    }

    @Test
    public void aNetworkChangeDropsAndRemakesTheConnection() throws Exception {
        LVIMSDK sdk = TestApp.login("nina");
        // The SDK calls the listener from its own threads while the test thread reads the list, so
        // a copy-on-write list avoids concurrent-modification failures.
        final List<Long> states = new CopyOnWriteArrayList<>();
        sdk.setReportListener(new IMBridger.IMReportListener() {
            public void onIMReportConnectState(IMBridger.IMReportConnState cs) {
                states.add(cs.connstate);
            }

            public void onIMReportMessageState(Map<String, String> kvs) {
            }
        });
        try {
            // the device moves from wifi to mobile data
            TestApp.setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
            TestApp.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // the receiver finds the active network, and does not report it as gone
            IMNetworkHelper.getInstance().onReceive(TestApp.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(logged("IM_NETWORK_STATE_CHANGED "));
            assertFalse(logged("IM_NETWORK_STATE_CHANGE_DISABLED"));
            TestApp.waitFor(() -> states.contains(0L));
            // Checking the last entry, not just any entry, means a 2 recorded before the switch
            // cannot satisfy the wait: a list such as [2, 0] only passes once a new 2 is appended.
            TestApp.waitFor(() -> sdk.isAuthed() && states.get(states.size() - 1) == 2L);
            assertTrue(sdk.isConnected());
        } finally {
            sdk.setReportListener(null);
        }
    }
}
