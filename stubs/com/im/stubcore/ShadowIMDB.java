// Stand-in for the message store of libimcore, the native core behind IMDB (a Robolectric
// shadow of its natives): sent and received private and group messages kept in memory, with the
// receive-state bits, history queries and deletes that the SDK calls.
package com.im.stubcore;

import com.im.imcore.IMDB;
import com.im.stubserver.IMServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Implements(IMDB.class)
public class ShadowIMDB {
    private static final class Row {
        long dbid;
        int dbType, origin;
        String owner, peer;
        IMServer.Msg msg;
    }

    private static final List<Row> sRows = new ArrayList<>();
    private static final Map<String, Integer> sStates = new HashMap<>();
    private static long sNextDBID = 0;
    private static String sName;

    @Implementation
    protected static synchronized int initialize(String sDBName, String sDBKey) {
        if (sDBName == null || sDBName.isEmpty()) return -1;
        sName = sDBName;
        return 0;
    }

    // Stores a private or group message of the user; peer is the other user or the group.
    static synchronized long store(int dbType, String owner, String peer, int origin, IMServer.Msg msg) {
        Row row = new Row();
        row.dbid = ++sNextDBID;
        row.dbType = dbType;
        row.origin = origin;
        row.owner = owner;
        row.peer = peer;
        row.msg = msg;
        sRows.add(row);
        return row.dbid;
    }

    static synchronized void clearReceiveStates() {
        sStates.clear();
    }

    @Implementation
    protected static synchronized int getReceiveMessageStateBySMsgID(int nDBType, long SMsgID) {
        Integer state = sStates.get(nDBType + ":" + SMsgID);
        return state == null ? 0 : state;
    }

    @Implementation
    protected static synchronized int setReceiveMessageStateBySMsgID(int nDBType, long SMsgID, int sState) {
        sStates.put(nDBType + ":" + SMsgID, getReceiveMessageStateBySMsgID(nDBType, SMsgID) | sState);
        return 0;
    }

    @Implementation
    protected static synchronized int removeReceiveMessageStateBySMsgID(int nDBType, long SMsgID, int sState) {
        sStates.put(nDBType + ":" + SMsgID, getReceiveMessageStateBySMsgID(nDBType, SMsgID) & ~sState);
        return 0;
    }

    // From nClientMaxMsgID (a local id; 0 = the start in the given direction), at most nCount rows.
    @Implementation
    protected static synchronized int queryLocalHistoryMessage(int nHistoryType, String sUserID, String sHistoryID,
            long nClientMaxMsgID, int nCount, boolean bHost, Object objQueryCallback) {
        if (sName == null) return -1;
        List<Row> rows = new ArrayList<>();
        for (Row r : sRows) {
            boolean after = bHost ? r.dbid > nClientMaxMsgID : (nClientMaxMsgID <= 0 || r.dbid < nClientMaxMsgID);
            if (r.dbType == nHistoryType && r.owner.equals(sUserID) && r.peer.equals(sHistoryID) && after) {
                if (bHost) rows.add(r);
                else rows.add(0, r);
            }
        }
        int n = Math.min(Math.max(nCount, 0), rows.size());
        for (Row r : rows.subList(0, n)) {
            IMServer.Msg m = r.msg;
            IMDB.addLocalMessageToResults(objQueryCallback, r.dbid, r.origin, m.type, m.subType, m.cMsgId, m.msgId,
                    m.sequence, m.clientTime, m.serverTime, m.from, m.to, bytes(m.content), bytes(m.extend1),
                    bytes(m.extend2), bytes(m.extend3), bytes(m.extend4), bytes(m.extend5), bytes(m.extend6));
        }
        return n;
    }

    @Implementation
    protected static synchronized int deleteLocalHistoryMessage(int nHistoryType, String sUserID, String sHistoryID) {
        if (sName == null) return -1;
        int removed = 0;
        for (Iterator<Row> it = sRows.iterator(); it.hasNext(); ) {
            Row r = it.next();
            if (r.dbType == nHistoryType && r.owner.equals(sUserID) && r.peer.equals(sHistoryID)) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    static byte[] bytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }
}
