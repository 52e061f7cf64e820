/*
 * Holds a room's state code, ID and listener handle loaded from a JSON object, and answers which
 * of six lifecycle states the room is in.
 */
package com.im.imlogic;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IMRoomState
{
    public int mRoomState;                 // 房间状态, 房间状态定义: 0:非法值\1:创建过程中\2:创建完成\3:加入过程中\4:加入完成\5:离开过程中\6:离开完成
    public String mRoomID;                 // 房间ID, 如果非法就不处理
    public long mRoomListener;             // 房间句柄地址, 0-无效值

    // 从json串中加载配置, 如果解析失败, 不更改当前配置
    public void fromJsonString(String jsonString)
    {
        if ( TextUtils.isEmpty(jsonString) )
        {
            return;
        }

        JSONObject jsonObject = null;
        try
        {
            jsonObject = new JSONObject(jsonString);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.getStackTrace();
        }
        // Text that cannot be parsed leaves every field unchanged.
        if ( jsonObject == null )
        {
            return ;
        }

        // Once the text parses, all three fields are overwritten even when keys are absent: rid
        // becomes null, rstate -1 and rlistener 0.
        mRoomID = jsonObject.optString("rid", null); //  房间ID
        mRoomState = jsonObject.optInt("rstate", -1);    //  房间状态, 房间状态定义: 0:非法值\1:创建过程中\2:创建完成\3:加入过程中\4:加入完成\5:离开过程中\6:离开完成
        mRoomListener = jsonObject.optLong("rlistener", 0); // 房间管理句柄
    }

    // 检查当前是否是一个非法值
    public boolean isInvalid()
    {
        if ( TextUtils.isEmpty(mRoomID) )
        {
            return true;
        }

        // Only states 1 to 6 are valid, so a missing rstate (-1) and an illegal 0 both count as
        // invalid.
        return mRoomState <= 0 || mRoomState >= 7;
    }

    // 检查当前房间状态相关值
    public boolean isCreating() { return 1 == mRoomState; }
    public boolean isCreated() { return 2 == mRoomState; }
    public boolean isJoining() { return 3 == mRoomState; }
    public boolean isJoined() { return 4 == mRoomState; }
    public boolean isLeaving() { return 5 == mRoomState; }
    public boolean isLeaved() { return 6 == mRoomState; }
}
