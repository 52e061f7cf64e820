/*
 * Holds one instant message: cmdType selects private, group, room, system or gateway handling, and
 * subType selects the content kind or an internal command. Text-like parts are stored as UTF-8
 * byte arrays: the setters encode strings, and getMsgType and getMsgContent decode them, returning
 * null for absent or empty data. The static build methods check their arguments, return null on
 * rejected input and fill fields mostly through those setters, while fromJsonObject fills them
 * from a JSONObject. The is...Message checks compare only cmdType; the isValid... checks add
 * requirements on recipient and type string and, for private and group, on the subtype.
 */
package com.im.imlogic;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 *  消息机制
 */
public final class IMMsg {

    // 指令type
    // 单聊消息 -10
    public static final int IM_CMDTYPE_PRIVATE = 10;
    // 群组消息 -11
    public static final int IM_CMDTYPE_GROUP = 11;
    // 聊天室消息 -20
    public static final int IM_CMDTYPE_ROOM = 20;
    // 系统消息 -40
    public static final int IM_CMDTYPE_SYSTEM = 40;
    // 网关消息 -60
    public static final int IM_CMDTYPE_GATEWAY = 60;

    // 指令subType
    // 文本消息 -0
    public static final int IM_SUBTYPE_TEXT = 0;
    // 图片消息 -1
    public static final int IM_SUBTYPE_IMAGE = 1;
    // 音频消息 -2
    public static final int IM_SUBTYPE_AUDIO = 2;
    // 视频消息 -3
    public static final int IM_SUBTYPE_VIDEO = 3;

    // 特殊指令（留给内部使用）
    // 日志上传（用户远程日志上传）
    public static final int IM_SUBTYPE_PULL_LOG = 100;
    // 调试消息 -101
    public static final int IM_SUBTYPE_DEBUG = 101;

    // DIY消息 -80
    public static final int IM_SUBTYPE_ROOMDIY = 80;


    // 是否已读（本地）
    public int isReaded = 0;

    // 消息命令类型
    public int cmdType = -1;
    // 消息子指令类型
    public int subType = -1;

    // 本地数据库ID
    public long dbid = 0;

    // 消息来源
    public int origin = 0;

    public String hpath = null;

    // 发送者ID
    public String fromID = null;
    // 接收者ID
    public String toID = null;

    // 客户端ID
    public long cmsgid = 0;
    // 消息ID
    public long smsgid = 0;
    // 消息序列号
    public long sequence = 0;

    // 客户端时间
    public long ctime = 0;
    // 服务器时间
    public long stime = 0;

    public long hdelay;
    public long qdelay;
    public long sdelay;

    public int httpResponseCode;
    public int serviceResponseCode;
    public String requestID;
    public String responseContent;

    // 二进制消息内容
    public byte[] msgContent = null;

    // 自定义扩展内容，一般用于保存消息类型
    public byte[] extend1 = null;

    // 推送通知的内容
    public byte[] extend2 = null;

    // 自定义扩展内容，通常作为业务扩展使用
    public byte[] extend3 = null;

    // 自定义扩展内容，通常作为业务扩展使用
    public byte[] extend4 = null;

    // 目标应用ID
    public byte[] extend5 = null;

    // 目标应用用户ID
    public byte[] extend6 = null;

    // 本地缓存数据路径
    public String tempLocalPath = null;

    // 推送通知的标题
    public byte[] pushTitle = null;

    /**
     * Fields start at their declared defaults, with cmdType and subType at -1, so a new message
     * reports invalid() as true until cmdType is at least 0 and a type string is set.
     */
    public IMMsg() {
    }

    // 判断当前消息是否有效
    public boolean invalid() {
        // 判断指令CMD
        if ( cmdType < 0 ) {
            // A negative cmdType, including the -1 default, marks the message invalid regardless
            // of its other fields.
            return true;
        }
        // 判断实际内容类型
        if ( ( null == extend1 ) || ( extend1.length <= 0 ) ) {
            // The type string lives in extend1; without it the message is invalid even when
            // content is present. For example, a message with cmdType 10 and msgContent set, but
            // with setMsgType never called, is invalid.
            return true;
        }
        // 有效范围内
        return false;
    }

    // 获取消息类型
    public String getMsgType() {
        // 解析二进制数据
        if ( ( null == this.extend1 ) || ( this.extend1.length <= 0 ) ) {
            // A null or empty extend1 returns null without decoding.
            return null;
        }
        String type = null;
        try {
            // If decoding throws, the exception is printed and null is returned.
            type = new String( this.extend1, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    // 判断是否聊天室消息
    public boolean isChatroomMessage() {
        // Checks only cmdType; toID, subtype and type string are not looked at.
        if ( IM_CMDTYPE_ROOM != cmdType ) {
            return false;
        }
        // 聊天室消息
        return true;
    }

    // 是否有效聊天室消息
    public boolean isValidChatroomMessage() {
        // 判断必要条件
        if ( IM_CMDTYPE_ROOM != cmdType ) {
            // 不是聊天室消息类型
            return false;
        }
        // 判断必要条件
        if ( ( null == toID ) || ( toID.isEmpty() ) ) {
            // 接受者为空
            return false;
        }
        // 判断数据类型
        if ( ( null == extend1 ) || ( extend1.length <= 0 ) ) {
            // Recipient and type string are both required; the subtype is not checked for room
            // messages.
            return false;
        }
        // 有效聊天室消息
        return true;
    }

    // 判断是否私聊/单聊消息
    public boolean isPrivateMessage() {
        if ( IM_CMDTYPE_PRIVATE != cmdType ) {
            return false;
        }
        // 单聊消息
        return true;
    }

    // 是否有效私聊/单聊消息
    public boolean isValidPrivateMessage() {
        // 判断子指令
        if ( ( subType < IM_SUBTYPE_TEXT ) || ( subType > IM_SUBTYPE_VIDEO ) ) {
            // 不是正确的单聊消息内容
            return false;
        }
        // 判断必要条件
        if ( ( null == toID ) || ( toID.isEmpty() ) ) {
            // 接受者为空
            return false;
        }
        // 判断数据类型
        if ( ( null == extend1 ) || ( extend1.length <= 0 ) ) {
            // subType must lie in 0..3 (text, image, audio or video); for example,
            // IM_SUBTYPE_DEBUG (101) or IM_SUBTYPE_ROOMDIY (80) fails.
            return false;
        }
        // 有效单聊消息
        return true;
    }

    // 判断是否群组消息
    public boolean isGroupMessage() {
        if ( IM_CMDTYPE_GROUP != cmdType ) {
            return false;
        }
        // 群组消息
        return true;
    }

    // 是否有效群组消息
    public boolean isValidGroupMessage() {
        // 判断子指令
        if ( ( subType < IM_SUBTYPE_TEXT ) || ( subType > IM_SUBTYPE_VIDEO ) ) {
            // 不是正确的群组消息内容
            return false;
        }
        // 判断必要条件
        if ( ( null == toID ) || ( toID.isEmpty() ) ) {
            // 接受者为空
            return false;
        }
        // 判断数据类型
        if ( ( null == extend1 ) || ( extend1.length <= 0 ) ) {
            // Same rules as isValidPrivateMessage: subtype 0..3, non-empty toID and a type string.
            return false;
        }
        // 群组消息
        return true;
    }

    // 判断是否系统消息
    public boolean isSystemMessage() {
        if ( IM_CMDTYPE_SYSTEM != cmdType ) {
            return false;
        }
        // 属于系统消息
        return true;
    }

    // 判断是否网关消息
    public boolean isGatewayMessage() {
        if ( IM_CMDTYPE_GATEWAY != cmdType ) {
            return false;
        }
        // 属于网关提示消息
        return true;
    }

    // 文本内容
    public boolean isTextContent() {
        // The four content checks compare subType only, so a system or room message with subtype 0
        // also counts as text.
        return ( this.subType == IM_SUBTYPE_TEXT );
    }

    // 图片内容
    public boolean isImageContent() {
        return ( IM_SUBTYPE_IMAGE == this.subType );
    }

    // 音频内容
    public boolean isAudioContent() {
        return ( IM_SUBTYPE_AUDIO == this.subType );
    }

    // 视频内容
    public boolean isVideoContent() {
        return ( IM_SUBTYPE_VIDEO == this.subType );
    }


    // 设置消息的类型
    public void setMsgType( String type ) {
        // 用户可以填充任意的指令类型
        // 数据有效
        if ( ( null == type ) || ( type.isEmpty() ) ) {
            // Null or empty clears the type, which makes invalid() report true and getMsgType
            // return null.
            this.extend1 = null;
        } else {
            // 创建二进制字符串
            try {
                // If encoding throws, the exception is printed and extend1 keeps its previous
                // value.
                this.extend1 = type.getBytes( "UTF-8" );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // 设置文本内容（内容为空时保留原值）
    public void setMsgContent( String content ) {
        // In contrast with setMsgType, which clears on empty input, a fresh message here keeps
        // msgContent null, and getMsgContent then returns null.
        if ( ( null == content ) || ( content.isEmpty() ) ) {
            return;
        }
        // 创建二进制字符串
        try {
            this.msgContent = content.getBytes( "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // 获取文本内容
    public String getMsgContent() {
        // Missing or empty bytes give null, never an empty string, so callers must handle null for
        // a message without content.
        if ( ( null == this.msgContent ) || ( this.msgContent.length <= 0 ) ) {
            return null;
        }
        String content = null;
        try {
            content = new String( this.msgContent, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return content;
    }

    // 设置扩展内容串
    public void setExtend3( String extend3 ) {
        // 用户可以填充任意的指令类型
        // 数据有效
        if ( ( null == extend3 ) || ( extend3.length() <= 0 ) ) {
            // Null or empty clears extend3; otherwise it is stored as UTF-8.
            this.extend3 = null;
        } else {
            // 创建二进制字符串
            try {
                this.extend3 = extend3.getBytes( "UTF-8" );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // 设置推送消息标题（用于必要的推送通知，仅仅作为辅助重要通知使用）
    public void setPushTitle( String pushTitle ) {
        // Null or empty clears pushTitle; otherwise it is stored as UTF-8.
        if ( ( null == pushTitle ) || ( pushTitle.isEmpty() ) ) {
            this.pushTitle = null;
        } else {
            try {
                this.pushTitle = pushTitle.getBytes( "UTF-8" );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // 设置推送消息内容（用于必要的推送通知，仅仅作为辅助重要通知使用）
    public void setPushContent( String pushContent ) {
        // Push content is kept in extend2; null or empty clears it.
        if ( ( null == pushContent ) || ( pushContent.isEmpty() ) ) {
            this.extend2 = null;
        } else {
            try {
                this.extend2 = pushContent.getBytes( "UTF-8" );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // 构建聊天室消息
    public static IMMsg buildChatRoomMessage( String toID, String msgType, String msgContent ) {
        // 参数判断
        if ( ( null == toID ) || ( toID.isEmpty() ) ) {
            // 参数不正确
            return null;
        }
        // All three arguments must be non-empty; any null or empty one returns null and no message
        // is built.
        if ( ( null == msgType ) || ( msgType.isEmpty() ) ) {
            // 参数不正确
            return null;
        }
        if ( ( null == msgContent ) || ( msgContent.isEmpty() ) ) {
            // 参数不正确
            return null;
        }
        // 构建属性
        IMMsg new_msg = new IMMsg();
        // 设置参数
        new_msg.cmdType = IMMsg.IM_CMDTYPE_ROOM; // 聊天室命令
        // Room messages always get subtype 80 here, and no push or extend3 to extend6 fields are
        // set; the dispatcher routes room messages by cmdType alone.
        new_msg.subType = IMMsg.IM_SUBTYPE_ROOMDIY; // 聊天室消息类型
        new_msg.toID = toID; // 接收者ID
        new_msg.setMsgType( msgType ); // 消息类型
        new_msg.setMsgContent( msgContent ); // 发送原始数据
        // 初始化完成
        return new_msg;
    }

    // 构建文本私聊消息
    public static IMMsg buildTextPrivateMessage( String toID, String msgType, String msgContent, String extend1, String extend2, String extend3, byte[] extend4, String app_id, String user_id ) {
        // Fixes subType to text; validation and null results come from buildPrivateMessage, and
        // the image, audio and video variants below differ only in the subtype they pass.
        return buildPrivateMessage( IM_SUBTYPE_TEXT, toID, msgType, msgContent, extend1, extend2, extend3, extend4, app_id, user_id );
    }

    // 构建图片私聊消息
    public static IMMsg buildImagePrivateMessage( String toID, String msgType, String msgContent, String extend1, String extend2, String extend3, byte[] extend4, String app_id, String user_id ) {
        return buildPrivateMessage( IM_SUBTYPE_IMAGE, toID, msgType, msgContent, extend1, extend2, extend3, extend4, app_id, user_id );
    }

    // 构建音频私聊消息
    public static IMMsg buildAudioPrivateMessage( String toID, String msgType, String msgContent, String extend1, String extend2, String extend3, byte[] extend4, String app_id, String user_id ) {
        return buildPrivateMessage( IM_SUBTYPE_AUDIO, toID, msgType, msgContent, extend1, extend2, extend3, extend4, app_id, user_id );
    }

    // 构建视频私聊型消息
    public static IMMsg buildVideoPrivateMessage( String toID, String msgType, String msgContent, String extend1, String extend2, String extend3, byte[] extend4, String app_id, String user_id ) {
        return buildPrivateMessage( IM_SUBTYPE_VIDEO, toID, msgType, msgContent, extend1, extend2, extend3, extend4, app_id, user_id );
    }

    // 构建单聊消息
    public static IMMsg buildPrivateMessage( int subType, String toID, String msgType, String msgContent, String extend1, String extend2, String extend3, byte[] extend4, String app_id, String user_id ) {
        // 参数判断
        if ( ( subType < IM_SUBTYPE_TEXT ) || ( subType > IM_SUBTYPE_VIDEO ) ) {
            // 子类型错误
            return null;
        }
        // toID, msgType and msgContent must all be non-empty; the range check above already
        // rejects any subtype outside 0..3, for example 80.
        if ( ( null == toID ) || ( toID.isEmpty() ) ) {
            // 参数不正确
            return null;
        }
        if ( ( null == msgType ) || ( msgType.isEmpty() ) ) {
            // 参数不正确
            return null;
        }
        if ( ( null == msgContent ) || ( msgContent.isEmpty() ) ) {
            // 参数不正确
            return null;
        }
        // 构建属性
        IMMsg new_msg = new IMMsg();
        // 设置参数
        new_msg.cmdType = IMMsg.IM_CMDTYPE_PRIVATE; // 私聊命令
        new_msg.subType = subType; // 私聊消息类型
        new_msg.toID = toID; // 接收者ID
        new_msg.setMsgType( msgType ); // 消息类型
        new_msg.setMsgContent( msgContent ); // 发送原始数据
        // The parameters named extend1 and extend2 become the push title and the push content
        // (field extend2); the extend1 field holds msgType instead.
        new_msg.setPushTitle( extend1 ); // 推送标题
        new_msg.setPushContent( extend2 ); // 推送内容
        new_msg.setExtend3( extend3 ); // 自定义扩展
        // The caller's array is stored as given, so later changes to it show in the message.
        new_msg.extend4 = extend4; // 自定义扩展JSON数据
        new_msg.extend5 = null;
        // A non-empty app_id is encoded into extend5. If encoding fails, the whole build returns
        // null, unlike the setters above, which only print and keep the old value.
        if ( !TextUtils.isEmpty( app_id ) ) {
            try {
                new_msg.extend5 = app_id.getBytes( "UTF-8" );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ( null == new_msg.extend5 ) {
                return null;
            }
        }
        new_msg.extend6 = null;
        // user_id follows the same rule into extend6; an empty value leaves extend6 null.
        if ( !TextUtils.isEmpty( user_id ) ) {
            try {
                new_msg.extend6 = user_id.getBytes( "UTF-8" );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ( null == new_msg.extend6 ) {
                return null;
            }
        }
        // 初始化完成
        return new_msg;
    }


    // 构造群组消息
    public static IMMsg buildGroupMessage( int subType, String toID, String msgType, String msgContent, String extend1, String extend2, String extend3, byte[] extend4 ) {
        // 参数判断
        if ( ( subType < IM_SUBTYPE_TEXT ) || ( subType > IM_SUBTYPE_VIDEO ) ) {
            // 子类型错误
            return null;
        }
        // msgType is not required here: a null or empty value leaves extend1 null, and invalid()
        // then reports the message invalid.
        if ( ( null == toID ) || ( toID.isEmpty() ) ) {
            // 参数不正确
            return null;
        }
        if ( ( null == msgContent ) || ( msgContent.isEmpty() ) ) {
            // 参数不正确
            return null;
        }
        // 构建属性
        IMMsg new_msg = new IMMsg();
        // 设置参数
        new_msg.cmdType = IMMsg.IM_CMDTYPE_GROUP; // 群组命令
        new_msg.subType = subType; // 群组消息类型
        new_msg.toID = toID; // 接收者ID
        new_msg.setMsgType( msgType ); // 消息类型
        new_msg.setMsgContent( msgContent ); // 发送原始数据
        new_msg.setPushTitle( extend1 ); // 推送标题
        new_msg.setPushContent( extend2 ); // 推送内容
        new_msg.setExtend3( extend3 ); // 自定义扩展
        new_msg.extend4 = extend4; // 自定义扩展JSON数据
        // Group messages get no target app or app user, so extend5 and extend6 are always null.
        new_msg.extend5 = null;
        new_msg.extend6 = null;
        // 初始化完成
        return new_msg;
    }

    // 从JSON对象构建消息
    public static IMMsg fromJsonObject( JSONObject source ) {
        // 创建消息
        IMMsg create = new IMMsg();
        // 保存参数
        if ( null == source ) {
            // 构建错误
            return null;
        }
        // optInt and optLong return 0 for missing or unconvertible keys, so cmdType and subType
        // default to 0 here, not to the -1 of a new IMMsg; a missing type therefore passes the
        // cmdType test in invalid() but matches no IM_CMDTYPE constant.
        create.isReaded = source.optInt( "readed" );
        create.cmdType = source.optInt( "type" );
        create.subType = source.optInt( "subType" );
        // optString returns an empty string, not null, for a missing key, so fromID and toID
        // become empty rather than null.
        create.fromID = source.optString( "from" );
        create.toID = source.optString( "to" );

        create.cmsgid = source.optLong( "cMsgId" );
        create.smsgid = source.optLong( "msgId" );
        create.sequence = source.optLong( "sequence" );
        create.ctime = source.optLong( "clientTime" );
        create.stime = source.optLong( "serverTime" );

        // Missing keys give empty strings: setMsgContent skips them, while setMsgType and
        // setExtend3 turn them into null fields.
        String content = source.optString( "content" );
        create.setMsgContent( content );

        String msgtype = source.optString( "extend1" );
        create.setMsgType( msgtype );

        String msgextend3 = source.optString( "extend3" );
        create.setExtend3( msgextend3 );

        // extend4, extend5 and extend6 are read as text and stored as UTF-8 bytes; empty values or
        // encoding failures leave them null.
        String extend4 = source.optString( "extend4" );
        if ( !TextUtils.isEmpty( extend4 ) ) {
            // 分配空间
            try {
                create.extend4 = extend4.getBytes( "UTF-8" );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String extend5 = source.optString( "extend5" );
        if ( !TextUtils.isEmpty( extend5 ) ) {
            // 分配空间
            try {
                create.extend5 = extend5.getBytes( "UTF-8" );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String extend6 = source.optString( "extend6" );
        if ( !TextUtils.isEmpty( extend6 ) ) {
            // 分配空间
            try {
                create.extend6 = extend6.getBytes( "UTF-8" );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // extend2 and pushTitle are not read from JSON and stay null; the delay and response
        // fields also keep their defaults.
        return create;
    }

}
