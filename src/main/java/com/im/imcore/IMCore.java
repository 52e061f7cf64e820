/*
 * Declares the Java entry points of the native IM core, which is loaded from the library named
 * "imcore" when the class is first initialized. Every method is a static native declaration, so
 * connection handling, message sending, configuration, logging and helper routines such as domain
 * parsing, CRC32 and Base64 run in native code. The Java side holds no state of its own, and the
 * meaning of each int return code is defined by the native library. Callers pass context and
 * listener objects typed as Object, so the Java compiler checks nothing about them.
 */
package com.im.imcore;

public final class IMCore
{    
    /**
     * Runs once, on first use of the class. Any load failure is only printed and swallowed, so the
     * class still initializes; a native method whose library did not load then throws
     * UnsatisfiedLinkError when it is called.
     */
    static
    {
        try
        {
            System.loadLibrary("imcore");
        }
        catch (UnsatisfiedLinkError ule)
        {
             ule.printStackTrace();           
        }
        catch (Exception e)
        {
             e.printStackTrace();             
        }
        catch (Throwable e)
        {
             e.printStackTrace();             
        }
    }
    
    public static native int handle();
    /**
     * Context and listener are plain Objects, so a wrong type is only detected, if at all, on the
     * native side.
     */
    public static native int initialize(Object objContext, Object objListener);
    public static native void release();    
    public static native int applyMessageMonitorConfig(String sConfig); 
    public static native String getMessageMonitorConfigUrl();
    public static native void setCachePath(String sPath);
    public static native void reset(boolean bClearConfig, boolean bClearCache, boolean bResetSequence);
    public static native void flushLogFile();    
    public static native int applyIMServerConfig();    
    /**
     * The payload and seven extension slots are raw byte arrays, so any text encoding is chosen by
     * the caller. The listener is passed through to native code as given.
     */
    public static native int sendMessage(int nCmdType, 
                                         int nAppType,
                                         String sToID,
                                         byte[] sMsgContent,
                                         byte[] sExtend1,
                                         byte[] sExtend2,
                                         byte[] sExtend3,
                                         byte[] sExtend4,
                                         byte[] sExtend5,
                                         byte[] sExtend6,
                                         byte[] sExtend7,
                                         Object objListener);
    
    public static native int sendHttpMessage(String sToID,
                                             String sMsgContent,
                                             String sExtend,
                                             int nCmdType,
                                             int nAppType,
                                             Object objListener);
    
    public static native void dispatchUnReadPacket(int nRcvState);
    
    public static native int joinChatroom(String sChatroomID, Object objListener);
    public static native int leaveChatroom(String sChatroomID, Object objListener);
    public static native int createChatroom(String sFromID, Object objListener);
    public static native long getCurrentPID();

    /**
     * Takes an offset and length into buf, so a caller can checksum a slice; from + len must stay
     * within buf.length.
     */
    public static native int getBufferCRC32(byte [] buf, int from, int len);
    public static native void disconnect(boolean bEnableReconnect);
    public static native boolean isConnected();
    public static native boolean isConnecting();
    public static native boolean isRingConnectFailedMax();
    public static native boolean isAuthed();
    public static native int isInvalidServiceConfig();

    public static native int isHttpMessageEnabled();
    public static native String[] parseDomain(String sDomain);
    public static native String parseDomainTxtConfig(String sDomain);
    /**
     * Encodes only the range input[offset, offset + length), which avoids copying a sub-array
     * first.
     */
    public static native String base64Encode(byte[] input, int offset, int length);
    public static native byte[] base64Decode(byte[] input, int offset, int length);
    public static native boolean isRunLoopNeedSleep();    

    public static native void setLogState(boolean bState); 
    public static native void writeLogContent(boolean bFile, String sContent);
    
    public static native void showSimGsmInfo();
    public static native String getSystemProperty(String sName, String sDefaultValue);
    
    /**
     * The update* methods hand the current user, device, network and app values to native code as
     * separate primitive and String arguments.
     */
    public static native void updateUserData(String sUserID, int nLogcount, boolean bLogging, String sDeviceToken, boolean bHostLaunc);
    public static native void updateDevData(int nUserType, String sLang);
    public static native void updateNetData(int nNAT, boolean bWifi, int nSG, int nRSRP, boolean bIPProxy);
    public static native void updateAppData(String sBuildCode, String sBuildVersion, String sSUID);
    public static native void threadLifeState(boolean bfgLife, boolean bbgLife, boolean bReceive, boolean bShl, int nReconnect);
    
    public static native void setIMServerConfig(String sConfig); 
    public static native String getIMServerConfig(boolean bForce);
    public static native String getIMToken(String sUserID);
    public static native void setIMToken(String sUserID, String sToken);
    public static native void setIMSequence(String sID, long nSequence);
    public static native void flushSequence();
    public static native String getClientIP();
    public static native void setClientIP(String szIP);

    public static native int setIMMonitorConfig(String sConfig); 
    public static native String getIMMonitorConfig();
    public static native int handleHttpReceivedUnReadMessageList(byte[] sInput);
    public static native int handleUnCompleteReceivedMessage();
    public static native int handleUnProcessReceivedMessages();
    public static native String getCurrentChatroomState();
    
    public static native boolean isInvalid();
    
    /**
     * The four flags pick which stores are cleared, so one call can wipe any combination of log,
     * receive list, sequence list and configs.
     */
    public static native void clearCache(boolean bLog, boolean bReceiveList, boolean bSequenceList, boolean bConfigs);
}
