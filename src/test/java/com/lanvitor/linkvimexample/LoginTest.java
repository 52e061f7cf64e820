package com.lanvitor.linkvimexample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.im.imcore.IMBridger;
import com.im.imlogic.LVIMSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    final CountDownLatch succeed = new CountDownLatch(1), expired = new CountDownLatch(1);
    volatile String authedUser, expiredCode;

    final IMBridger.IMModuleEventListener events = new IMBridger.IMModuleEventListener() {
        public void onIMAuthSucceed(String appUserID, String appUserToken, long unReadPrivateMsg) {
            authedUser = appUserID;
            succeed.countDown();
        }
        public void onIMAuthFailed(int rcode, int is_refresh_config, String appUserID, boolean isAuthFailed) {
            expired.countDown();
        }
        public void onIMTokenExpired(String tokenid, String appUserID, String code) {
            expiredCode = code;
            expired.countDown();
        }
        public void onQueryIMToken() {
        }
    };

    @After
    public void tearDown() {
        LVIMSDK.sharedInstance().setEventListener(null);
    }

    @Test
    public void loginAuthenticatesWithTheIssuedToken() throws Exception {
        LVIMSDK sdk = TestApp.start();
        sdk.setEventListener(events);
        sdk.logout(1000);
        assertFalse(sdk.isConnected());
        sdk.setIMToken("alice", TestApp.server.issueToken("alice"));
        assertEquals(0, sdk.login("alice", "US"));
        assertEquals(-6, sdk.login("alice", "US"));
        assertTrue(succeed.await(20, TimeUnit.SECONDS));
        assertEquals("alice", authedUser);
        assertTrue(sdk.isAuthed());
        assertTrue(sdk.isConnected());
    }

    @Test
    public void unknownTokenEndsInTokenExpired() throws Exception {
        LVIMSDK sdk = TestApp.start();
        sdk.setEventListener(events);
        sdk.logout(1000);
        sdk.setIMToken("mallory", "not-issued");
        sdk.login("mallory", "US");
        assertTrue(expired.await(20, TimeUnit.SECONDS));
        assertEquals("QUERY_IM_CONFIG", expiredCode);
        assertFalse(sdk.isAuthed());
        sdk.logout(1000);
    }

    @Test
    public void logoutThenLoginAgain() throws Exception {
        LVIMSDK sdk = TestApp.login("bob");
        assertEquals(0, sdk.logout(1000));
        assertFalse(sdk.isConnected());
        assertEquals(null, sdk.getUserID());
        assertEquals(-1, sdk.login("", "US"));
        TestApp.login("bob");
        assertTrue(sdk.isAuthed());
    }

    @Test
    public void stopThenStartResumesTheWorkLoop() throws Exception {
        LVIMSDK sdk = TestApp.login("sam");
        assertEquals(0, sdk.stop(3000));
        sdk.logout(1000);
        assertEquals(0, sdk.start());
        TestApp.login("sam");
        assertTrue(sdk.isAuthed());
    }
}
