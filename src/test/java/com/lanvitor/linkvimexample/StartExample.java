/*
 * Runs the README's startup by hand: TestApp starts the server on port 18960 and launches
 * MainActivity. After a fixed 1.5 s it prints the app and device ids, the server URL and whether a
 * live IM_WORK_THREAD exists. It asserts nothing, so it fails only if startup throws. TestApp uses
 * the port only when it creates the server, so after another test in the same run it is ignored.
 */
package com.lanvitor.linkvimexample;

import com.im.imlogic.LVIMSDK;
import com.im.stubserver.IMServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: the IM server stand-in on the example config's port, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        LVIMSDK sdk = TestApp.start(18960);
        IMServer server = TestApp.server;
        Thread.sleep(1500);
        boolean running = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) running |= "IM_WORK_THREAD".equals(t.getName()) && t.isAlive();
        System.out.println("app id: " + sdk.getAppID() + ", device id: " + sdk.getDeviceID()
                + ", IM server: " + server.baseUrl() + ", work loop running: " + running);
        server.stop();
    }
}
