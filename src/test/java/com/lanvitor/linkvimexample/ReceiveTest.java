/*
 * Exercises the SDK's receive path against the in-process IMServer. It covers pushed private,
 * group, system and chatroom messages reaching the right listener, and unread messages delivered
 * on login together with the stored receive state. It also covers the dispatcher surviving a
 * throwing listener and a timed-out stop, remote session and session-message queries, and local
 * history query and delete. Each test logs in its own user through TestApp, which keeps one server
 * and one SDK for the whole run, so messages from one test do not show up in another. Return codes
 * are checked exactly as the SDK gives them, both for bad arguments and after logout.
 */
package com.lanvitor.linkvimexample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.imcore.IMBridger;
import com.im.imcore.IMDB;
import com.im.imlogic.IMMessageDispatcher;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMSDK;
import com.im.stubserver.IMServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    /**
     * JUnit makes a new instance for each test method, so both recorders start empty in every
     * test. global collects what the SDK routes to the global listener, room what it routes to the
     * chatroom listener.
     */
    final TestApp.Received global = new TestApp.Received(), room = new TestApp.Received();

    @After
    public void tearDown() {
        // The shared SDK would otherwise keep feeding a recorder from a finished test.
        LVIMSDK.sharedInstance().setGlobalReceiveMessageListener(null);
        LVIMSDK.sharedInstance().setChatroomReceiveMessageListener(null);
    }

    @Test
    public void pushedMessagesReachTheListeners() throws Exception {
        LVIMSDK sdk = TestApp.login("gina");
        sdk.setGlobalReceiveMessageListener(global);
        sdk.setChatroomReceiveMessageListener(room);
        IMServer server = TestApp.server;
        server.addGroupMember("g2", "gina");
        server.push(IMServer.PRIVATE, 0, "zed", "gina", "text", "p-hello");
        server.push(IMServer.GROUP, 0, "zed", "g2", "text", "g-hello");
        server.push(IMServer.SYSTEM, 0, "system", "gina", "notice", "s-hello");
        assertEquals(IMMsg.IM_CMDTYPE_PRIVATE, global.await("p-hello").cmdType);
        // The group message is recognised by its target being the group g2 rather than by its
        // command type.
        assertEquals("g2", global.await("g-hello").toID);
        assertEquals(IMMsg.IM_CMDTYPE_SYSTEM, global.await("s-hello").cmdType);
        TestApp.Sent created = new TestApp.Sent();
        // The room must exist and gina must have sent into it before the member push, so the test
        // can check that her own message is not handed back to the chatroom listener.
        sdk.createChatRoom("r2", null, created);
        created.await();
        TestApp.Sent own = new TestApp.Sent();
        sdk.sendMessage(IMMsg.buildChatRoomMessage("r2", "text", "own-room"), null, own);
        own.await();
        server.push(IMServer.ROOM, IMMsg.IM_SUBTYPE_ROOMDIY, "hank", "r2", "text", "member-room");
        assertEquals("hank", room.await("member-room").fromID);
        // Two routing rules are checked here: the sender's own room message never reaches the
        // chatroom listener, and a room message never reaches the global listener.
        assertNull(room.find("own-room"));
        assertNull(global.find("member-room"));
    }

    @Test
    public void unreadMessagesArriveOnceAfterLogin() throws Exception {
        LVIMSDK sdk = TestApp.login("ivan");
        sdk.setGlobalReceiveMessageListener(global);
        // After logout the next two pushes cannot be delivered live, so they wait on the server as
        // unread until the next login.
        sdk.logout(1000);
        IMServer.Msg kept = TestApp.server.push(IMServer.PRIVATE, 0, "zed", "ivan", "text", "while-away-1");
        TestApp.server.push(IMServer.PRIVATE, 0, "zed", "ivan", "text", "while-away-2");
        // 0 is what the handler returns for each unread message delivered on this login.
        global.result = 0;
        TestApp.login("ivan");
        global.await("while-away-2");
        // Exactly two records prove that each unread message arrived once, not once per login
        // attempt or reconnect.
        assertEquals(2, global.msgs.size());
        // the handler's 0 keeps the receive state; a failure removes it
        assertEquals(IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED, IMDB.getReceiveMessageStateBySMsgID(3, kept.msgId));
        // From here on the handler returns 1, which, per the comment above, removes the stored
        // receive state.
        global.result = 1;
        IMServer.Msg failed = TestApp.server.push(IMServer.PRIVATE, 0, "zed", "ivan", "text", "refused");
        global.await("refused");
        assertEquals(0, IMDB.getReceiveMessageStateBySMsgID(3, failed.msgId));
        sdk.logout(1000);
        TestApp.login("ivan");
        // A fixed sleep is used because the check is that nothing more arrives, and waitFor can
        // only wait for something to happen. The count stays at 3 (two unread messages plus
        // "refused"), so none of them is delivered again, not even the refused one.
        Thread.sleep(1500);
        assertEquals(3, global.msgs.size());
    }

    @Test
    public void theDispatcherOutlivesAThrowingListenerAndAStopThatTimesOut() throws Exception {
        LVIMSDK sdk = TestApp.login("olaf");
        sdk.setGlobalReceiveMessageListener(global);
        IMServer server = TestApp.server;
        // a listener that throws loses that message only
        global.hook = c -> {
            // The handler throws before msgs.add, so "boom" is never recorded, and the arrival of
            // "after-boom" shows the dispatcher kept running.
            if (c.equals("boom")) throw new IllegalStateException(c);
        };
        server.push(IMServer.PRIVATE, 0, "pia", "olaf", "text", "boom");
        server.push(IMServer.PRIVATE, 0, "pia", "olaf", "text", "after-boom");
        global.await("after-boom");
        // a stop that times out while the listener is busy still delivers, in order, what was queued
        CountDownLatch busy = new CountDownLatch(1), go = new CountDownLatch(1);
        // Only q1 blocks, and it holds the dispatcher's worker inside the handler until go is
        // released. busy tells the test thread the worker is stuck there.
        global.hook = c -> {
            if (!c.equals("q1")) return;
            busy.countDown();
            try {
                go.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        };
        server.push(IMServer.PRIVATE, 0, "pia", "olaf", "text", "q1");
        // q2 and q3 are pushed only once the worker is blocked, so they pile up in the queue
        // instead of being handled.
        assertTrue(busy.await(20, TimeUnit.SECONDS));
        server.push(IMServer.PRIVATE, 0, "pia", "olaf", "text", "q2");
        server.push(IMServer.PRIVATE, 0, "pia", "olaf", "text", "q3");
        IMMessageDispatcher dispatcher = IMMessageDispatcher.getInstance();
        TestApp.waitFor(() -> dispatcher.size() == 2);
        // While q1 blocks the worker, a 200 ms stop cannot finish and returns -1. The queued q2
        // and q3 must still be delivered afterwards.
        assertEquals(-1, dispatcher.stop(200));
        go.countDown();
        global.await("q3");
        // q2 being second to last, right before q3, shows the queue kept its order across the
        // failed stop.
        assertEquals("q2", global.msgs.get(global.msgs.size() - 2).getMsgContent());
        // once the worker has ended, a later stop completes and the dispatcher starts again
        TestApp.waitFor(() -> {
            // The worker is found by its thread name IM_DISPATCH_THREAD. The wait ends only when
            // no live thread has that name.
            for (Thread t : Thread.getAllStackTraces().keySet()) if ("IM_DISPATCH_THREAD".equals(t.getName()) && t.isAlive()) return false;
            return true;
        });
        assertEquals(0, dispatcher.stop(0));
        // Restarting leaves the singleton dispatcher running for the tests that follow.
        assertEquals(0, dispatcher.start());
    }

    @Test
    public void remoteSessionsAndSessionMessages() throws Exception {
        LVIMSDK sdk = TestApp.login("judy");
        // kim gets one pushed and one sent message, then lee's push comes last, which gives two
        // sessions with lee's the newest.
        TestApp.server.push(IMServer.PRIVATE, 0, "kim", "judy", "text", "k1");
        TestApp.Sent sent = new TestApp.Sent();
        sdk.sendMessage(IMMsg.buildTextPrivateMessage("kim", "text", "k2", null, null, null, null, null, null), null, sent);
        sent.await();
        TestApp.server.push(IMServer.PRIVATE, 0, "lee", "judy", "text", "l1");
        final AtomicReference<List<IMMsg>> sessions = new AtomicReference<>(), msgs = new AtomicReference<>();
        // The query returns 0 at once and delivers its list later on another thread, hence the
        // AtomicReference and the wait.
        assertEquals(0, sdk.queryRemoteSessionList(0, 10, (ecode, rcode, rstatus, lists) -> sessions.set(lists)));
        TestApp.waitFor(() -> sessions.get() != null);
        assertEquals(2, sessions.get().size());
        // The session list starts with the most recent session, lee's "l1".
        assertEquals("l1", sessions.get().get(0).getMsgContent());
        // A negative start is refused at once with -10001, so the empty callback is never needed.
        assertEquals(-10001, sdk.queryRemoteSessionList(-1, 10, (ecode, rcode, rstatus, lists) -> { }));
        assertEquals(0, sdk.queryRemoteSessionMessage("kim", 0, 0, 10, (ecode, rcode, rstatus, lists) -> msgs.set(lists)));
        TestApp.waitFor(() -> msgs.get() != null);
        // Both of kim's messages come back oldest first, the one judy sent included.
        assertEquals(2, msgs.get().size());
        assertEquals("k1", msgs.get().get(0).getMsgContent());
        assertEquals("k2", msgs.get().get(1).getMsgContent());
        final AtomicReference<JSONObject> page = new AtomicReference<>();
        long first = msgs.get().get(0).smsgid;
        // Anchored at the first message's server id, the page in the JSON reply's data.msgs holds
        // one of the two messages.
        assertEquals(0, sdk.querySessionMessage("kim", first, 0, 10, (ecode, rcode, rstatus, json) -> page.set(json)));
        TestApp.waitFor(() -> page.get() != null);
        assertEquals(1, page.get().getJSONObject("data").getJSONArray("msgs").length());
        // An empty peer id is refused with -1 before the null callback matters.
        assertEquals(-1, sdk.queryRemoteSessionMessage("", 0, 0, 10, null));
        sdk.logout(1000);
        assertEquals(-6, sdk.queryRemoteSessionList(0, 10, null));
    }

    @Test
    public void localHistoryQueryAndDelete() throws Exception {
        LVIMSDK sdk = TestApp.login("mia");
        sdk.setGlobalReceiveMessageListener(global);
        TestApp.server.push(IMServer.PRIVATE, 0, "ned", "mia", "text", "n1");
        // Waiting for n1 to be handled makes sure it is in the local store before it is queried.
        global.await("n1");
        TestApp.Sent sent = new TestApp.Sent();
        sdk.sendMessage(IMMsg.buildTextPrivateMessage("ned", "text", "n2", null, null, null, null, null, null), null, sent);
        sent.await();
        TestApp.Sent group = new TestApp.Sent();
        sdk.sendMessage(IMMsg.buildGroupMessage(0, "g3", "text", "g1", null, null, null, null), null, group);
        group.await();
        List<IMMsg> asc = new ArrayList<>(), desc = new ArrayList<>(), groups = new ArrayList<>();
        // The return value is the number of messages added to the list; true gives ascending
        // order, so n1 comes before n2.
        assertEquals(2, sdk.queryLocalPrivateHistoryMessage("ned", 0, 10, true, asc));
        assertEquals("n1", asc.get(0).getMsgContent());
        assertEquals("n2", asc.get(1).getMsgContent());
        // With limit 1 and descending order only the newest message, n2, is returned.
        assertEquals(1, sdk.queryLocalPrivateHistoryMessage("ned", 0, 1, false, desc));
        assertEquals("n2", desc.get(0).getMsgContent());
        assertEquals(1, sdk.queryLocalGroupHistoryMessage("g3", 0, 10, true, groups));
        // Delete returns how many rows it removed: 2 for the private chat and 1 for the group.
        assertEquals(2, sdk.deleteLocalPrivateHistoryMessage("ned"));
        assertEquals(1, sdk.deleteLocalGroupHistoryMessage("g3"));
        assertEquals(0, sdk.queryLocalPrivateHistoryMessage("ned", 0, 10, true, new ArrayList<IMMsg>()));
        // Bad arguments are refused before any lookup: an empty id with -1, a null result list
        // with -2.
        assertEquals(-1, sdk.queryLocalPrivateHistoryMessage("", 0, 10, true, asc));
        assertEquals(-2, sdk.queryLocalGroupHistoryMessage("g3", 0, 10, true, null));
        assertEquals(-1, sdk.deleteLocalGroupHistoryMessage(""));
        sdk.logout(1000);
        // Once logged out, query and delete give different codes, -7 and -6.
        assertEquals(-7, sdk.queryLocalPrivateHistoryMessage("ned", 0, 10, true, asc));
        assertEquals(-6, sdk.deleteLocalPrivateHistoryMessage("ned"));
    }
}
