package com.im.imlogic;

import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imcore.IMDB;

import org.json.JSONObject;

/**
 * Logic between LVIMSDK and the core: login state, the work loop's passes, and the send paths.
 * Return codes: -11 invalid message, -12/-13/-14 private/group/chatroom disabled, -15 no user;
 * a core failure is shifted by -100.
 */
public final class IMLogic {
    public volatile int mUnReadMsgTotal = 0;

    private IMConfig mConfig;
    private volatile String mUserID;
    // the unread messages are fetched once per connection
    private volatile boolean mIsUnReadQueried = false;

    public int initialize(IMConfig config) {
        if (config == null) {
            return -1;
        }
        mConfig = config;
        String path = IMBaseHelper.getInstance().getCacheDataBasePath();
        if (TextUtils.isEmpty(path)) {
            return -2;
        }
        if (IMDB.initialize(path + "/im.db", config.mIMDeviceID) != 0) {
            return -3;
        }
        return 0;
    }

    public int onUserLogin(String userID, boolean isHostLaunch, String country) {
        if (TextUtils.isEmpty(userID)) {
            return -1;
        }
        mUserID = userID;
        mIsUnReadQueried = false;
        IMCore.updateUserData(userID, 0, true, mConfig.mPushToken, isHostLaunch);
        IMCore.writeLogContent(true, "IM_LOGIC_USER_LOGIN(" + userID + "," + country + ")");
        return 0;
    }

    public int onUserLogout(long milliseconds) {
        String userID = mUserID;
        mUserID = null;
        IMCore.disconnect(false);
        IMCore.setIMServerConfig(null);
        IMCore.updateUserData(null, 0, false, null, false);
        IMCore.writeLogContent(true, "IM_LOGIC_USER_LOGOUT(" + userID + ")");
        return 0;
    }

    // One pass of the work loop; networkResult is 0 while the network is usable.
    public void handle(int networkResult) {
        final String userID = mUserID;
        if (0 == networkResult && !TextUtils.isEmpty(userID)) {
            if (TextUtils.isEmpty(IMCore.getIMServerConfig(false))) {
                IMBaseHelper.getInstance().queryIMConfig(userID, userID);
            } else if (!IMCore.isConnected() && !IMCore.isConnecting()) {
                mIsUnReadQueried = false;
                IMCore.applyIMServerConfig();
            } else if (IMCore.isAuthed()) {
                queryUnReadMessage(userID);
                IMBaseHelper.getInstance().queryMessageMonitorConfig(IMCore.getMessageMonitorConfigUrl());
            }
        }
        IMCore.handle();
    }

    private void queryUnReadMessage(String userID) {
        if (mIsUnReadQueried) {
            return;
        }
        int count = mUnReadMsgTotal;
        if (count <= 0) {
            mIsUnReadQueried = true;
            return;
        }
        int result = IMBaseHelper.getInstance().queryUnReadMessage(userID, "all", 0, 0, 0, count, new IMBaseHelper.IMQueryUnReadMessageListListener() {
            @Override
            public void onIMQueryUnReadMessageListCallback(int ecode, int rcode, String content) {
                if (0 != ecode || TextUtils.isEmpty(content)) {
                    mIsUnReadQueried = false;
                    return;
                }
                mUnReadMsgTotal = 0;
                try {
                    IMCore.handleHttpReceivedUnReadMessageList(content.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (0 == result) {
            mIsUnReadQueried = true;
        }
    }

    public void disconnect(boolean isEnableReconnect) {
        IMCore.disconnect(isEnableReconnect);
    }

    public void onNetworkStateChanged(int networkType, boolean isAvailable, int wifiStrengths, int mobileStrengths) {
        mIsUnReadQueried = false;
        IMCore.writeLogContent(true, "IM_LOGIC_NETWORK_CHANGED(" + networkType + "," + isAvailable + ")");
    }

    public boolean isConnected() {
        return IMCore.isConnected();
    }

    public boolean isAuthed() {
        return IMCore.isAuthed();
    }

    public int sendMessage(IMMsg msg, Object lparam, IMBridger.IMSendMessageListener listener) {
        if (msg == null || msg.invalid()) {
            return -11;
        }
        if (msg.isPrivateMessage() && !mConfig.mIsPrivateEnabled) {
            return -12;
        }
        if (msg.isGroupMessage() && !mConfig.mIsGroupEnabled) {
            return -13;
        }
        if (msg.isChatroomMessage() && !mConfig.mIsChatroomEnabled) {
            return -14;
        }
        String userID = mUserID;
        if (TextUtils.isEmpty(userID)) {
            return -15;
        }
        msg.fromID = userID;
        msg.ctime = System.currentTimeMillis();
        int result = IMCore.sendMessage(msg.cmdType, msg.subType, msg.toID, msg.msgContent,
                msg.extend1, msg.extend2, msg.extend3, msg.extend4, msg.extend5, msg.extend6, msg.pushTitle,
                newContext(msg, lparam, listener));
        return (0 == result) ? 0 : (result - 100);
    }

    public int createChatroom(String roomID, Object lparam, IMBridger.IMSendMessageListener listener) {
        if (!mConfig.mIsChatroomEnabled) {
            return -14;
        }
        int result = IMCore.createChatroom(roomID, newContext(null, lparam, listener));
        return (0 == result) ? 0 : (result - 100);
    }

    public int joinChatroom(String roomID, Object lparam, IMBridger.IMSendMessageListener listener) {
        if (!mConfig.mIsChatroomEnabled) {
            return -14;
        }
        int result = IMCore.joinChatroom(roomID, newContext(null, lparam, listener));
        return (0 == result) ? 0 : (result - 100);
    }

    public int leaveChatroom(String roomID, Object lparam, IMBridger.IMSendMessageListener listener) {
        if (!mConfig.mIsChatroomEnabled) {
            return -14;
        }
        int result = IMCore.leaveChatroom(roomID, newContext(null, lparam, listener));
        return (0 == result) ? 0 : (result - 100);
    }

    public IMRoomState getCurrentRoomState() {
        IMRoomState state = new IMRoomState();
        state.fromJsonString(IMCore.getCurrentChatroomState());
        return state;
    }

    // The core forwards path and content to the HTTP gateway; method and timeouts go in the extend.
    public int sendHttpMessage(String path, String method, String content, int connTimeout, int recvTimeout, Object lparam, IMBridger.IMSendMessageListener listener) {
        IMMsg msg = new IMMsg();
        msg.cmdType = IMMsg.IM_CMDTYPE_GATEWAY;
        msg.hpath = path;
        IMBridger.IMSendMessageContext context = newContext(msg, lparam, listener);
        context.isHttpMessage = true;
        String extend;
        try {
            JSONObject jo = new JSONObject();
            jo.put("method", method);
            jo.put("conntimeout", connTimeout);
            jo.put("recvtimeout", recvTimeout);
            extend = jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return -16;
        }
        int result = IMCore.sendHttpMessage(path, content, extend, IMMsg.IM_CMDTYPE_GATEWAY, 0, context);
        return (0 == result) ? 0 : (result - 100);
    }

    private static IMBridger.IMSendMessageContext newContext(IMMsg msg, Object lparam, IMBridger.IMSendMessageListener listener) {
        IMBridger.IMSendMessageContext context = new IMBridger.IMSendMessageContext();
        context.msg = msg;
        context.tid = (msg == null) ? null : msg.toID;
        context.listener = listener;
        context.context = lparam;
        return context;
    }
}
