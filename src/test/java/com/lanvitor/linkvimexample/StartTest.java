package com.lanvitor.linkvimexample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.imlogic.LVIMSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityInitsAndStartsTheSdk() throws Exception {
        LVIMSDK sdk = TestApp.start();
        assertEquals(TestApp.APP_ID, sdk.getAppID());
        assertEquals(TestApp.APP_KEY, sdk.getAppKEY());
        assertTrue(sdk.getDeviceID().startsWith(TestApp.APP_ID + "_"));
        TestApp.login("u1");
        assertTrue(sdk.isConnected());
    }
}
