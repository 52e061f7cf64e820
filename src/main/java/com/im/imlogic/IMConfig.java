/*
 * Holds the settings the IM code reads through LVIMSDK's shared config: login identity, endpoint
 * URLs with separate debug variants, feature flags, and two IMMediaConfig blocks holding the
 * private and group media limits. copy() produces an instance whose media blocks are new objects.
 * invalid() reports whether the required identity fields, URLs and image limits are present and in
 * range. IMBitmapHelper reads mImageSizeMax, mImageFSizeMax and mImageQualityMax from these
 * blocks.
 */
package com.im.imlogic;

/**
 * IM 配置信息
 * */

public final class IMConfig {
    // 是否加入图片缩略图的 BASE64 元数据
    public static final boolean IM_IMAGE_THUMB_EXTRA_BASE64_ENABLE = false;

    /**
     * Type codes index IM_MEDIA_FILE_DIRECTORY_NAMES. Valid codes lie strictly between MIN and
     * MAX, that is 1 to 6, and MAX equals the array length 7.
     */
    public static final int IM_MEDIA_FILE_TYPE_MIN                  = 0;
    public static final int IM_MEDIA_FILE_PRIVATE_IMAGE             = 1;
    public static final int IM_MEDIA_FILE_PRIVATE_AUDIO             = 2;
    public static final int IM_MEDIA_FILE_PRIVATE_VIDEO             = 3;

    public static final int IM_MEDIA_FILE_GROUP_IMAGE               = 4;
    public static final int IM_MEDIA_FILE_GROUP_AUDIO               = 5;
    public static final int IM_MEDIA_FILE_GROUP_VIDEO               = 6;
    public static final int IM_MEDIA_FILE_TYPE_MAX                  = 7;

    /**
     * Entry 0 is null to line up with IM_MEDIA_FILE_TYPE_MIN, so each type code maps to its
     * subdirectory by direct indexing; for example, 4 maps to "group/image".
     */
    public static final String[] IM_MEDIA_FILE_DIRECTORY_NAMES = {
            null,
            "private/image",
            "private/audio",
            "private/video",

            "group/image",
            "group/audio",
            "group/video"
    };

    // 当前登录用户 XAID
    public String mAppXAID;

    // 当前登录用户 DEVICE ID
    public String mAppDeviceID;

    // 当前登录用户 ID
    public String mAppUserID;

    // 当前登录用户 COUNTRY
    public String mAppUserCountry;

    // 当前登录用户 登录方式
    public int mAppUserLoginType;

    // IM 查询主配置 URL
    public String mIMQueryConfigURL;

    // IM 查询主配置 URL (DEBUG 专用)
    public String mIMQueryConfigURL_DEBUG;

    // IM 查询 UNREAD MESSAGE URL
    public String mIMQueryUnReadMessageURL;

    // IM 查询 UNREAD MESSAGE URL (DEBUG 专用)
    public String mIMQueryUnReadMessageURL_DEBUG;

    // IM 查询 SESSION MESSAGE URL
    public String mIMQuerySessionMessageURL;

    // IM 查询 SESSION MESSAGE URL (DEBUG 专用)
    public String mIMQuerySessionMessageURL_DEBUG;

    // IM 查询 SESSION LIST URL
    public String mIMQuerySessionListURL;

    // IM 查询 SESSION LIST URL (DEBUG 专用)
    public String mIMQuerySessionListURL_DEBUG;

    // IM 查询 UPLOAD TOKEN URL
    public String mIMQueryUploadTokenURL;

    // IM 查询 UPLOAD TOKEN URL (DEBUG 专用)
    public String mIMQueryUploadTokenURL_DEBUG;

    // IM 当前登录用户 DEVICE ID
    public String mIMDeviceID;

    // IM 当前登录用户 PUSH TOKEN
    public String mPushToken;

    // IM 媒体文件配置信息
    public IMMediaConfig mIMPrivateMediaConfig;
    /**
     * Separate limits for group media. IMBitmapHelper chooses between this block and the private
     * one by its isPrivate flag.
     */
    public IMMediaConfig mIMGroupMediaConfig;

    // 是否调试状态  默认 false
    public boolean mIsDebugMode;

    // 是否可见日志  默认 false
    public boolean mIsLogVisible;

    // 是否启用分发线程  默认 false
    public boolean mIsDispatchThreadEnable;

    // 是否开启邂逅聊天
    public boolean mIsChatroomEnabled;

    // 是否开启私信聊天
    public boolean mIsPrivateEnabled;

    // 是否开启群聊功能
    public boolean mIsGroupEnabled;

    /**
     * Upload limits for one media category. A new instance starts from the defaults set in
     * reset().
     */
    public static class IMMediaConfig{

        // 图片上传限制 最大图片文件大小 单位 byte
        public int mImageFSizeMax;

        // 图片上传限制 压缩质量
        public int mImageQualityMax;

        // 图片上传限制 最小尺寸高，最小尺寸宽
        public int mImageSizeMin;

        // 图片上传限制 最大尺寸高，最大尺寸宽
        public int mImageSizeMax;

        // 缩略图上传限制  压缩质量
        public int mThumbQualityMax;

        // 缩略图上传限制  最小尺寸高，最小尺寸宽
        public int mThumbSizeMin;

        // 缩略图上传限制  最大尺寸高，最大尺寸宽
        public int mThumbSizeMax;

        // 音频上传限制  文件大小
        public int mAudioSizeUploadLimit;

        // 音频上传限制  时长
        public int mAudioDurationUploadLimit;

        public IMMediaConfig() {
            reset();
        }

        public boolean invalid(){
            // Only the image limits are checked: the file size must be non-negative, the quality
            // at least 30, the min side at least 4, and the max side between the min side and
            // 1024. The defaults pass: 1048576, 70, 4 and 1024.
            if (mImageFSizeMax < 0){
                return true;
            }
            if (mImageQualityMax < 30){
                return true;
            }
            if (mImageSizeMin < 4){
                return true;
            }

            if (mImageSizeMax < mImageSizeMin){
                return true;
            }

            if (mImageSizeMax > 1024){
                return true;
            }

            return false;
        }

        public IMMediaConfig copy(){
            // Copies all nine limits field by field. All of them are ints, so the result is
            // independent of this block.
            IMMediaConfig cfg = new IMMediaConfig();

            cfg.mImageFSizeMax            = mImageFSizeMax;
            cfg.mImageQualityMax          = mImageQualityMax;
            cfg.mImageSizeMin             = mImageSizeMin;
            cfg.mImageSizeMax             = mImageSizeMax;

            cfg.mThumbQualityMax          = mThumbQualityMax;
            cfg.mThumbSizeMin             = mThumbSizeMin;
            cfg.mThumbSizeMax             = mThumbSizeMax;

            cfg.mAudioSizeUploadLimit     = mAudioSizeUploadLimit;
            cfg.mAudioDurationUploadLimit = mAudioDurationUploadLimit;

            return cfg;
        }

        private void reset() {
            // The default byte limit is 1024 * 1024 = 1048576, one MiB, matching the byte unit
            // noted on mImageFSizeMax.
            mImageFSizeMax                = 1024 * 1024;
            mImageQualityMax              = 70;
            mImageSizeMin                 = 4;
            // A max of 1024 sits at the upper bound that invalid() allows, and inside the [32,
            // 8192] range that IMBitmapHelper clamps limits to.
            mImageSizeMax                 = 1024;

            mThumbQualityMax              = 70;
            mThumbSizeMin                 = 4;
            mThumbSizeMax                 = 128;

            mAudioSizeUploadLimit         = 5 * 1024;
            mAudioDurationUploadLimit     = 5;
        }
    }

    public boolean isAppUserLoginSuccessed(){
        // A login counts as successful only when the user ID is non-empty; no other field is
        // consulted.
        if (mAppUserID == null || mAppUserID.isEmpty()){
            return false;
        }

        return true;
    }

    public IMConfig(){
        // Both blocks start at valid defaults, so on a new IMConfig the result of invalid()
        // depends only on the identity and URL strings.
        mIMPrivateMediaConfig = new IMMediaConfig();
        mIMGroupMediaConfig   = new IMMediaConfig();
    }

    public IMConfig copy(){
        // Strings and primitives are assigned directly, since strings are immutable. The two media
        // blocks go through IMMediaConfig.copy(), so changing a limit on the copy leaves this
        // instance unchanged.
        IMConfig cfg = new IMConfig();

        cfg.mAppXAID                         = mAppXAID;
        cfg.mAppDeviceID                     = mAppDeviceID;
        cfg.mAppUserID                       = mAppUserID;
        cfg.mAppUserCountry                  = mAppUserCountry;
        cfg.mAppUserLoginType                = mAppUserLoginType;

        cfg.mIMQueryConfigURL                = mIMQueryConfigURL;
        cfg.mIMQueryConfigURL_DEBUG          = mIMQueryConfigURL_DEBUG;
        cfg.mIMQueryUnReadMessageURL         = mIMQueryUnReadMessageURL;
        cfg.mIMQueryUnReadMessageURL_DEBUG   = mIMQueryUnReadMessageURL_DEBUG;
        cfg.mIMQuerySessionMessageURL        = mIMQuerySessionMessageURL;
        cfg.mIMQuerySessionMessageURL_DEBUG  = mIMQuerySessionMessageURL_DEBUG;
        cfg.mIMQuerySessionListURL           = mIMQuerySessionListURL;
        cfg.mIMQuerySessionListURL_DEBUG     = mIMQuerySessionListURL_DEBUG;
        cfg.mIMQueryUploadTokenURL           = mIMQueryUploadTokenURL;
        cfg.mIMQueryUploadTokenURL_DEBUG     = mIMQueryUploadTokenURL_DEBUG;

        cfg.mIMDeviceID                      = mIMDeviceID;
        cfg.mPushToken                       = mPushToken;

        cfg.mIMPrivateMediaConfig            = mIMPrivateMediaConfig.copy();
        cfg.mIMGroupMediaConfig              = mIMGroupMediaConfig.copy();

        cfg.mIsDebugMode                     = mIsDebugMode;
        cfg.mIsLogVisible                    = mIsLogVisible;
        cfg.mIsDispatchThreadEnable          = mIsDispatchThreadEnable;

        cfg.mIsChatroomEnabled               = mIsChatroomEnabled;
        cfg.mIsPrivateEnabled                = mIsPrivateEnabled;
        cfg.mIsGroupEnabled                  = mIsGroupEnabled;

        return cfg;
    }

    public boolean invalid(){
        // Returns true at the first missing or out-of-range item. Required items are the XAID, the
        // device ID, two valid media blocks, and the main, unread-message and upload-token URLs in
        // both normal and debug form. The user ID, push token and session URLs are not checked
        // here.
        if (mAppXAID == null || mAppXAID.isEmpty()){
            return true;
        }

        if (mAppDeviceID == null || mAppDeviceID.isEmpty()){
            return true;
        }

        if (mIMPrivateMediaConfig == null || mIMPrivateMediaConfig.invalid()){
            return true;
        }

        if (mIMGroupMediaConfig == null || mIMGroupMediaConfig.invalid()){
            return true;
        }

        if (mIMQueryConfigURL == null || mIMQueryConfigURL.isEmpty()){
            return true;
        }

        if (mIMQueryConfigURL_DEBUG == null || mIMQueryConfigURL_DEBUG.isEmpty()){
            return true;
        }

        if (mIMQueryUnReadMessageURL == null || mIMQueryUnReadMessageURL.isEmpty()){
            return true;
        }

        if (mIMQueryUnReadMessageURL_DEBUG == null || mIMQueryUnReadMessageURL_DEBUG.isEmpty()){
            return true;
        }

        if (mIMQueryUploadTokenURL == null || mIMQueryUploadTokenURL.isEmpty()){
            return true;
        }

        if (mIMQueryUploadTokenURL_DEBUG == null || mIMQueryUploadTokenURL_DEBUG.isEmpty()){
            return true;
        }

        return false;
    }
}
