/*
 * Checks the example app's startup through MainActivity. The SDK must carry TestApp's app id and
 * key, give a device id made of the app id plus an underscore, and connect once a user logs in. It
 * also checks that initWithAppId refuses a null Application and a changed secret, and that a newly
 * built IMBaseHelper still finds the app id and key from the manifest.
 */
package com.lanvitor.linkvimexample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.LVIMSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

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

    @Test
    public void initRefusesANullAppAndAWrongSecret() throws Exception {
        LVIMSDK sdk = TestApp.start();
        String secret = TestApp.app.getString(R.string.im_app_secret);
        assertEquals(-1, sdk.initWithAppId(null, TestApp.APP_ID, secret));
        // a secret that decrypts to no config
        assertEquals(-2, sdk.initWithAppId(TestApp.app, TestApp.APP_ID, secret.substring(32) + secret.substring(0, 32)));
    }

    @Test
    public void idAndKeyComeFromTheManifestWhenNotSet() throws Exception {
        TestApp.start();
        // The helper is built through reflection so it is a new instance with nothing set, not the
        // one the SDK already set up.
        Constructor<IMBaseHelper> fresh = IMBaseHelper.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        IMBaseHelper helper = fresh.newInstance();
        helper.setApplication(TestApp.app);
        assertEquals(TestApp.APP_ID, helper.getAppID());
        assertEquals(TestApp.APP_KEY, helper.setAppKey(false));
    }
}
