/*
 * Holds a token response: code and msg plus a nested data record of upload and download fields.
 * invalid() on the outer model accepts it only when data exists and both its ful and fdl are
 * non-empty.
 */
package com.im.imlogic.uploader;

public class IMUploadTokenModel
{
    public static class IMUploadTokenDataModel
    {
        public String ful;
        public String fdl;
        public String ful_expire;
        public String fdl_expire;
        public String fdl_key;
        public String imargs;


        /**
         * Only ful and fdl are required; fdl_expire, fdl_key and imargs are not checked.
         */
        public boolean invalid()
        {
            if (null == ful)
            {
                return true;
            }

            if (true == ful.isEmpty())
            {
                return true;
            }


            if (null == fdl)
            {
                return true;
            }

            if (true == fdl.isEmpty())
            {
                return true;
            }

            return false;
        }

        /** 返回上传地址的过期时间，返回0则错误 */
        public long getUploadUrlExipred()
        {
            if (null == ful_expire)
            {
                return 0;
            }

            if (true == ful_expire.isEmpty())
            {
                return 0;
            }

            // The parsed number is returned as given, with no unit conversion. A non-numeric
            // string is printed and yields 0, the same as a missing value.
            long expired = 0;
            try
            {
                expired = Long.parseLong(ful_expire);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            return expired;
        }
    }


    public String code;
    public String msg;
    public IMUploadTokenDataModel data;


    public boolean invalid()
    {
        if (null == data)
        {
            return true;
        }

        if (true == data.invalid())
        {
            return true;
        }

        return false;
    }
}
