/*
 * Carries one upload's parameters, byte progress and phase timestamps, and forwards results to an
 * IMUploadListener. Timestamps are compared with System.currentTimeMillis, and a value of 0 or
 * less counts as unset. The delay getters derive durations from pairs of timestamps. The callback
 * methods fill in missing end times before notifying the listener, so durations still cover the
 * time up to an early failure.
 */
package com.im.imlogic.uploader;

public class IMUploaderContext
{
    public String mAppID;
    public String mUserID;
    public String mAppKey;
    public String mServiceName;
    public String mFileType;
    public String mFileSuffix;
    public String mLocalFileName;
    public String mLocalFileMD5;
    public boolean mDeleteOnDone;


    /** 开始查询token时的时间 */
    public long mBeginQueryTokenTimestamp;
    /** 查询token结束时的时间 */
    public long mEndQueryTokenTimestamp;

    /** 开始上传时的时间 */
    public long mBeginUploadTimestamp;

    /** 开始上传数据时的时间 */
    public long mBeginUploadDataTimestamp;


    /** 成功或者失败的时间 */
    public long mEndUploadTimestamp;

    /** 数据上传结束时的时间 */
    public long mEndUploadDataTimestamp;

    /** 文件总字节数 */
    public long mFileSize;
    /** 已完成的字节数 */
    public long mCompleted;


    /** 失败时返回的错误字符串 */
    public String mTransmitError;


    /** 上传结果的回调 */
    public IMUploadListener mListener;
    /** 查询过程中返回的model */
    public IMUploadTokenModel mUploadModel;



    /**
     * mAppKey, mLocalFileMD5 and the numeric fields are not required. The six other strings must
     * each be non-null and non-empty.
     */
    public boolean invalid()
    {
        if (null == mUserID)
        {
            return true;
        }
        if (true == mUserID.isEmpty())
        {
            return true;
        }


        if (null == mAppID)
        {
            return true;
        }
        if (true == mAppID.isEmpty())
        {
            return true;
        }


        if (null == mServiceName)
        {
            return true;
        }
        if (true == mServiceName.isEmpty())
        {
            return true;
        }


        if (null == mFileType)
        {
            return true;
        }
        if (mFileType.isEmpty())
        {
            return true;
        }


        if (null == mFileSuffix)
        {
            return true;
        }
        if (true == mFileSuffix.isEmpty())
        {
            return true;
        }


        {
            if (null == mLocalFileName)
            {
                return true;
            }
            if (true == mLocalFileName.isEmpty())
            {
                return true;
            }

        }


        return false;
    }

    /** 是否彻底上传完成，完成并不表示成功，而只是结束 */
    public boolean isCompleted()
    {
        if (true == invalid())
        {
            return false;
        }

        // While mFileSize is still 0 this is already true, since mCompleted 0 >= 0.
        if (mCompleted >= mFileSize)
        {
            return true;
        }

        return false;
    }

    /** 获取到当前时间为止逝去的时间，单位毫秒级 */
    public long getNowDelay()
    {
        // If no query start was recorded, the first call starts the clock and returns about 0.
        // getFullDelay and getQueryTokenDelay then measure from that moment.
        if (mBeginQueryTokenTimestamp <= 0)
        {
            mBeginQueryTokenTimestamp = System.currentTimeMillis();
        }

        return System.currentTimeMillis() - mBeginQueryTokenTimestamp;
    }

    /** 获取完全耗时 */
    public long getFullDelay()
    {
        if (mBeginQueryTokenTimestamp <= 0)
        {
            return 0;
        }

        // An end time still at 0 is below any set start, so an unfinished phase reports 0 rather
        // than a negative span; the getters below work the same way.
        if (mEndUploadTimestamp < mBeginQueryTokenTimestamp)
        {
            return 0;
        }

        return mEndUploadTimestamp - mBeginQueryTokenTimestamp;
    }

    /** 获取查询Token的耗时 */
    public long getQueryTokenDelay()
    {
        if (mBeginQueryTokenTimestamp <= 0)
        {
            return 0;
        }

        if (mEndQueryTokenTimestamp < mBeginQueryTokenTimestamp)
        {
            return 0;
        }

        return mEndQueryTokenTimestamp - mBeginQueryTokenTimestamp;
    }

    /** 获取上传耗时 */
    public long getUploadDelay()
    {
        if (mBeginUploadTimestamp <= 0)
        {
            return 0;
        }

        if (mEndUploadTimestamp < mBeginUploadTimestamp)
        {
            return 0;
        }

        return mEndUploadTimestamp - mBeginUploadTimestamp;
    }

    /** 获取数据上传耗时 */
    public long getUploadDataDelay()
    {
        if (mBeginUploadDataTimestamp <= 0)
        {
            return 0;
        }

        if (mEndUploadDataTimestamp < mBeginUploadDataTimestamp)
        {
            return 0;
        }

        return mEndUploadDataTimestamp - mBeginUploadDataTimestamp;
    }

    public void callbackFailed(int ecode, String emsg, int rcode, String rmsg)
    {
        // A failure before the token query ended stamps the current time as its end, and an unset
        // upload end reuses that value, so getFullDelay covers the time up to the failure. These
        // timestamps are filled even when no listener is set.
        if (mEndQueryTokenTimestamp <= 0)
        {
            mEndQueryTokenTimestamp = System.currentTimeMillis();
        }

        if (mEndUploadTimestamp <= 0)
        {
            mEndUploadTimestamp = mEndQueryTokenTimestamp;
        }

        if (null == mListener)
        {
            return;
        }

        mListener.onIMUploadFailed(this, ecode, emsg, rcode, rmsg);
    }

    public void callbackSuccessed()
    {
        // Unlike callbackFailed, an unset token end is not filled here. If both end times are 0,
        // the upload end stays 0 and getFullDelay returns 0.
        if (mEndUploadTimestamp <= 0)
        {
            mEndUploadTimestamp = mEndQueryTokenTimestamp;
        }

        if (null == mListener)
        {
            return;
        }

        mListener.onIMUploadSuccessed(this);
    }


    public void callbackProgress()
    {
        if (null == mListener)
        {
            return;
        }

        mListener.onIMUploadProgress(this);
    }

}
