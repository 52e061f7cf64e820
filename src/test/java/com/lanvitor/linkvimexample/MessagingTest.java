package com.lanvitor.linkvimexample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.im.imcore.IMBridger;
import com.im.imlogic.IMMsg;
import com.im.imlogic.IMRoomState;
import com.im.imlogic.LVIMSDK;
import com.im.stubserver.IMServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @Test
    public void privateAndGroupMessagesGetServerIds() throws Exception {
        LVIMSDK sdk = TestApp.login("carol");
        final CopyOnWriteArrayList<Map<String, String>> states = new CopyOnWriteArrayList<>();
        final CopyOnWriteArrayList<Long> connStates = new CopyOnWriteArrayList<>();
        sdk.setReportListener(new IMBridger.IMReportListener() {
            public void onIMReportConnectState(IMBridger.IMReportConnState cs) {
                connStates.add(cs.connstate);
            }
            public void onIMReportMessageState(Map<String, String> kvs) {
                states.add(kvs);
            }
        });
        TestApp.Sent p = new TestApp.Sent(), g = new TestApp.Sent();
        IMMsg image = IMMsg.buildImagePrivateMessage("dave", "image", "{\"url\":\"x\"}", "title", "push", null, null, null, null);
        assertEquals(0, sdk.sendMessage(image, null, p));
        assertEquals(0, sdk.sendMessage(IMMsg.buildGroupMessage(IMMsg.IM_SUBTYPE_TEXT, "g1", "text", "hi all", null, null, null, null), null, g));
        p.await();
        g.await();
        assertEquals(0, p.ecode);
        assertEquals("carol", p.msg.fromID);
        assertTrue(p.msg.smsgid > 0 && p.msg.sequence > 0 && p.msg.stime > 0);
        assertTrue(g.msg.smsgid > p.msg.smsgid);
        // reports: message states without the report URL, connection states on the next connect
        TestApp.waitFor(() -> states.size() >= 2);
        assertEquals(String.valueOf(p.msg.smsgid), states.get(0).get("smsgid"));
        assertTrue(!states.get(0).containsKey("rurl"));
        sdk.logout(1000);
        TestApp.login("carol");
        assertTrue(connStates.contains(0L) && connStates.contains(2L));
        sdk.setReportListener(null);
    }

    @Test
    public void chatroomCreateJoinLeaveAndSend() throws Exception {
        LVIMSDK sdk = TestApp.login("erin");
        TestApp.Sent created = new TestApp.Sent();
        assertEquals(0, sdk.createChatRoom("room1", "lp", created));
        assertEquals(0, created.await().ecode);
        assertTrue(sdk.getCurrentRoomState().isCreated());
        TestApp.Sent sent = new TestApp.Sent();
        assertEquals(0, sdk.sendMessage(IMMsg.buildChatRoomMessage("room1", "text", "hello room"), null, sent));
        assertEquals(0, sent.await().ecode);
        TestApp.Sent left = new TestApp.Sent();
        assertEquals(0, sdk.leaveChatRoom("room1", null, left));
        left.await();
        IMRoomState state = sdk.getCurrentRoomState();
        assertEquals("room1", state.mRoomID);
        assertTrue(state.isLeaved());
        TestApp.Sent joined = new TestApp.Sent();
        assertEquals(0, sdk.joinChatRoom("room1", null, joined));
        assertEquals(0, joined.await().ecode);
        assertTrue(sdk.getCurrentRoomState().isJoined());
        TestApp.Sent missing = new TestApp.Sent();
        sdk.joinChatRoom("no-such-room", null, missing);
        assertEquals(-1, missing.await().ecode);
    }

    @Test
    public void disabledOrInvalidMessagesAreRefused() throws Exception {
        LVIMSDK sdk = TestApp.login("frank");
        IMMsg text = IMMsg.buildTextPrivateMessage("dave", "text", "hi", null, null, null, null, null, null);
        assertEquals(-1, sdk.sendMessage(null, null, null));
        assertEquals(-11, sdk.sendMessage(new IMMsg(), null, null));
        sdk.setPrivateEnableState(false);
        sdk.setGroupEnableState(false);
        sdk.setChatroomEnableState(false);
        try {
            assertEquals(-12, sdk.sendMessage(text, null, null));
            assertEquals(-13, sdk.sendMessage(IMMsg.buildGroupMessage(0, "g1", "text", "x", null, null, null, null), null, null));
            assertEquals(-14, sdk.sendMessage(IMMsg.buildChatRoomMessage("r", "text", "x"), null, null));
            assertEquals(-14, sdk.joinChatRoom("r", null, null));
        } finally {
            sdk.setPrivateEnableState(true);
            sdk.setGroupEnableState(true);
            sdk.setChatroomEnableState(true);
        }
        TestApp.Sent sent = new TestApp.Sent();
        assertEquals(0, sdk.sendMessage(text, null, sent));
        assertEquals(0, sent.await().ecode);
        assertNotNull(TestApp.server);
        assertEquals(IMServer.PRIVATE, sent.msg.cmdType);
    }
}
