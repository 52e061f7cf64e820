package com.im.imhttp;

/**
 * Per-request connection options. Each call of defaultConfig() gives a new object, so a caller
 * may change the one it gets.
 */
public class IMHttpConfig {
    public boolean mIsEnableDnsCache = false;
    public boolean mIsEnableHostnameVerify = false;
    public boolean mIsEnableSSLVerify = true;
    public boolean mIsEnableSystemProxy = true;

    public static IMHttpConfig defaultConfig() {
        return new IMHttpConfig();
    }
}
