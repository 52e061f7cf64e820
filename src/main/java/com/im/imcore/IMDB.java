/*
 * Declares the Java entry points of a native message database, along with the integer constants
 * used to pick a database or history type and to mark receive state. Most methods are static
 * native declarations: they initialize or release the store, read and change per-message state by
 * server message id, and query or delete local history. addLocalMessageToResults is the one Java
 * method. It turns the column values of one stored message into an IMMsg and appends it to a list
 * passed in as Object, so query results can be built up one row at a time. The list is cast
 * without a check.
 */
package com.im.imcore;

import com.im.imlogic.IMMsg;

import java.util.List;

public final class IMDB
{
    /**
     * Database kinds passed as nDBType to the receive-state and sequence methods.
     */
    public static final int IMDB_TYPE_ROOM        = 1;
    public static final int IMDB_TYPE_GROUP       = 2;    
    public static final int IMDB_TYPE_PRIVATE     = 3;    
    public static final int IMDB_TYPE_SYSTEM      = 4;
    
    /**
     * The state flags are distinct bits, so they combine with |: acked plus dispatched is 0x03,
     * and all three are 0x07.
     */
    public static final int IM_DBMESSAGE_STATE_FLAG_NONE          = 0x00;    // 消息
    public static final int IM_DBMESSAGE_STATE_FLAG_ACKED         = 0x01;    // 消息已回执
    public static final int IM_DBMESSAGE_STATE_FLAG_DISPATCHED    = 0x02;    // 消息已分发
    public static final int IM_DBMESSAGE_STATE_FLAG_HANDLED       = 0x04;    // 消息已处理完成

    
    /**
     * Two catalog kinds, kept as separate bit values 0x01 and 0x02.
     */
    public static final int CMAT_IM = 0x01;
    public static final int CMAT_RCIM = 0x02;

    public static final int CMA_DT_NONE         = 0x00;     // 无指定类型
    public static final int CMA_DT_PRIVATE      = 0x01;     // 个人历史消息
    public static final int CMA_DT_SYSTEM       = 0x02;     // 系统消息历史，主要指不需要入库的消息的历史
    public static final int CMA_DT_GROUP        = 0x03;     // 群组历史消息
    /**
     * One above the largest history type, GROUP (0x03), so valid types lie in the range NONE to
     * MAX - 1.
     */
    public static final int CMA_DT_MAX          = 0x04;
    
    public static native int initialize(String sDBName, String sDBKey);
    public static native int createRoomDB(String sDBName);
    public static native int deleteRoomDB();
    public static native void release();
    public static native void handle();
    /**
     * State is looked up by database type and server message id; the returned int presumably holds
     * the flags above.
     */
    public static native int getReceiveMessageStateBySMsgID(int nDBType, long SMsgID);        
    public static native int setReceiveMessageStateBySMsgID(int nDBType, long SMsgID, int sState);
    public static native int removeReceiveMessageStateBySMsgID(int nDBType, long SMsgID, int sState);
    /**
     * nClientMaxMsgID and nCount give a starting id and a page size. Results reach the caller
     * through objQueryCallback rather than the return value, which is an int status.
     */
    public static native int queryLocalHistoryMessage(int nHistoryType, 
                                                      String sUserID, 
                                                      String sHistoryID, 
                                                      long nClientMaxMsgID,
                                                      int nCount, 
                                                      boolean bHost,
                                                      Object objQueryCallback);        
    public static native int deleteLocalHistoryMessage(int nHistoryType, 
                                                       String sUserID, 
                                                       String sHistoryID);        
    /**
     * Returns an untyped Object array, so callers must know the native side's layout to cast its
     * elements.
     */
    public static native Object[] getLastReceivedWithOrderSequence(int nDBType);
    public static native int getReceiveSMsgIDCount(int nDBType, long nSMsgID);

    // 由本地库回调，将一条查询到的历史消息加入结果列表
    public static void addLocalMessageToResults(Object objList, 
                                                long dbid,
                                                int origin,
                                                int cmdType,
                                                int subType, 
                                                long cmsg, 
                                                long smsg,
                                                long seq, 
                                                long ctime, 
                                                long stime, 
                                                String fromid, 
                                                String toid, 
                                                byte[] content,
                                                byte[] extend1, 
                                                byte[] extend2,
                                                byte[] extend3,
                                                byte[] extend4,
                                                byte[] extend5,
                                                byte[] extend6)
    {
        // A null list makes the call a no-op, and the built message is simply never created.
        if (objList == null)
        {
            return;
        }
        
        // Each argument is copied straight into a new IMMsg field. The byte arrays are assigned by
        // reference, so the message shares them with the caller.
        IMMsg msg = new IMMsg();
        msg.dbid = dbid;
        msg.origin = origin;
        msg.cmdType = cmdType;
        msg.subType = subType;
        msg.cmsgid = cmsg;
        msg.smsgid = smsg;
        msg.sequence = seq;
        msg.ctime = ctime;
        msg.stime = stime;
        msg.fromID = fromid;
        msg.toID = toid;
        msg.msgContent = content;
        msg.extend1 = extend1;
        msg.extend2 = extend2;
        msg.extend3 = extend3;
        msg.extend4 = extend4;
        msg.extend5 = extend5;
        msg.extend6 = extend6;
        
        // The cast is unchecked: a non-List argument throws ClassCastException here, while a List
        // of some other element type still accepts the IMMsg.
        List<IMMsg> table = (List<IMMsg>) objList;
        table.add(msg);
    }

    public static native int initializeAdapterDB(String sDBName);
    /**
     * Returns a long, presumably the new row id; the client message id and time are stored as the
     * caller supplies them.
     */
    public static native long insertAdapterMessage(int nSubType, 
                                                   int nMsgType,
                                                   String sFromID,
                                                   String sToID, 
                                                   String sMsgContent, 
                                                   String sExtendContent, 
                                                   long nClientMsgID, 
                                                   long nClientMsgTime);
    
    public static native Object[] getLastReceiveMessageInfoByToid(int nCatalogType, String sToID);
}
