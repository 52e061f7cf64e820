/*
 * Process-wide singleton for an IM SDK that holds the host Application weakly and lazily reads app
 * identity (ID, key, package, version, signing-certificate SHA-1) from the manifest and
 * PackageManager, caching each value after the first successful read. getHttpCommonParams combines
 * that identity with the SDK config and IM token into a signed parameter map, and most HTTP
 * queries here start from it, add their own keys and post through IMHttpHelper with an anonymous
 * listener that reports statistics and outcome codes. The config, unread-message and
 * monitor-config queries keep pending flags, failure counts and timestamps in this object, guarded
 * by synchronized(this) both when a request starts and when its callback finishes. The class also
 * builds the cache directory tree under an "IM" folder, reads, writes and removes files, and zips
 * user logs and uploads them on a background thread. When a log upload finishes, the outcome is
 * posted to a report URL.
 */
package com.im.imlogic;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.uploader.IMUploadListener;
import com.im.imlogic.uploader.IMUploaderContext;
import com.im.imlogic.uploader.IMUploaderHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM 业务通用方法封装
 */

public final class IMBaseHelper {
    /**
     * Created lazily in getInstance; volatile so the unsynchronized first check there sees a fully
     * constructed instance rather than a partly built one.
     */
    private static volatile IMBaseHelper _instance = null;
    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private IMBaseHelper() {}

    // APP 实例
    private WeakReference<Application> mApp;

    // UPLOADER
    private AtomicInteger mMediaFileIndex = new AtomicInteger(0);

    // APP IDS Keys CFG
    private String mMetaAppID;
    /**
     * Filled by setIMAppIDKey only while still null, and overwritten by setAppKey;
     * getHttpCommonParams signs requests with whatever it holds at call time.
     */
    private String mMetaAppKEY;
    /**
     * Set only through setIMAppIDKey; setAppKey copies it into mMetaAppKEY when asked for debug
     * mode while a key is already cached.
     */
    private String mMetaAppDebugKEY;

    // APP 相关
    private String mAppPackageName;
    /**
     * Each of these caches stays empty until its getter first reads the PackageManager, and an
     * empty or zero value makes the getter query again on the next call.
     */
    private String mAppVersionName;
    private long mAppVersionCode;
    private String mOSVersion;
    /**
     * Written on every getDiskBasePath call, including null when the directory can't be made, so
     * getCachePath then rebuilds the path next time.
     */
    private String mCachePath;
    /**
     * Upper-case hex SHA-1 of the first signing certificate; once a non-empty value is stored it
     * is never replaced.
     */
    private String mAppSignSHA1;

    // 外网HTTPS请求公共参数
    private Map<String, String> mHttpCommonParams = null;
    /**
     * Optional external receiver of request statistics; it may be null or swapped at any time
     * because the default listener reads it anew on each call.
     */
    private IMRequestStatListener mIMRequestStatListener;

    /**
     * Internal forwarder handed to every HTTP callback in this class, so the callbacks never test
     * the external listener for null themselves.
     */
    private IMRequestStatListener defaultIMRequestStatListener;
    {
        // Built in an instance initializer so it exists before any method can issue a request.
        this.defaultIMRequestStatListener = new IMRequestStatListener() {
            @Override
            public void onIMRequest(String path, boolean successed, long duration, long requestTime, long responseTime, int ecode, String content, Throwable exception) {
                // Read once into a local so a concurrent setIMRequestStatListener(null) can't
                // clear the field between the null check and the call.
                IMRequestStatListener listener = IMBaseHelper.this.mIMRequestStatListener;
                if (null != listener) {
                    listener.onIMRequest(path, successed, duration, requestTime, responseTime, ecode, content, exception);
                }
            }
        };
    }

    /**
     * Receives one call per finished HTTP request: duration is response timestamp minus request
     * timestamp, ecode is the client error code, content is the response error message on success
     * or a request/response dump on failure, and exception is only passed on failure.
     */
    public interface IMRequestStatListener {
        void onIMRequest(String path, boolean successed, long duration, long requestTime, long responseTime, int ecode, String content, Throwable exception);
    };

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from creating two instances.
     */
    public static IMBaseHelper getInstance() {
        if (null == _instance) {
            synchronized (IMBaseHelper.class) {
                if (null == _instance) {
                    _instance = new IMBaseHelper();
                }
            }
        }
        return _instance;
    }

    /**
     * Takes effect even for requests already in flight, because their callbacks go through
     * defaultIMRequestStatListener, which reads this field only when they finish.
     */
    public void setIMRequestStatListener(IMRequestStatListener listener) {
        this.mIMRequestStatListener = listener;
    }

    /**
     * Only a weak reference is kept, so every getter that needs the Application returns null,
     * false or 0 before this is called or after the Application has been collected.
     */
    public void setApplication(Application app) {
        this.mApp = new WeakReference<>(app);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 状态相关
    private int mQueryIMConfigFailedCount = 0;
    /**
     * True from the moment queryIMConfig passes its throttle until a callback or a failed send
     * clears it; while it is true further calls return -10.
     */
    private boolean mQueryIMConfigPending = false;
    /**
     * Start time of the last config request; the next request must wait at least the back-off
     * interval measured from here.
     */
    private long mQueryIMConfigTime = 0;
    /**
     * Base gap of 5 s between config requests; each recorded failure adds another 5 s, capped at
     * 180 s.
     */
    private final long mQueryIMConfigInterval = 5 * 1000;

    /**
     * Single in-flight guard for queryUnReadMessage; unlike the other two queries it has no timer
     * or failure count.
     */
    private boolean mQueryIMUnReadMessagePending = false;

    /**
     * Failure count for the monitor-config back-off; any success callback resets it to 0.
     */
    private int mQueryIMMessageMonitorFailedCount = 0;
    private boolean mQueryIMMessageMonitorPending = false;
    private long mQueryIMMessageMonitorTime = 0;
    /**
     * Base gap of 15 s for monitor config; each failure adds 5 s, capped at 180 s, so two failures
     * give 15+10=25 s.
     */
    private final long mQueryIMMessageMonitorInterval = 15 * 1000;

    /**
     * Clears every pending flag and failure count and stamps both timers with the current time, so
     * after this call the next config query must wait the full 5 s and the next monitor query the
     * full 15 s.
     */
    public void resetQueryState() {
        long now_time = System.currentTimeMillis();
        synchronized (this) {
            this.mQueryIMConfigFailedCount = 0;
            this.mQueryIMConfigTime = now_time;
            this.mQueryIMConfigPending = false;

            this.mQueryIMUnReadMessagePending = false;

            this.mQueryIMMessageMonitorFailedCount = 0;
            this.mQueryIMMessageMonitorTime = now_time;
            this.mQueryIMMessageMonitorPending = false;
        }
    }

    /**
     * Returns null both when setApplication was never called and when the weakly held Application
     * has been collected.
     */
    public Application getApplication() {
        // ---------------------------------------------------------- //
        // 1. 如果APP没有配置，则不允许使用
        // ---------------------------------------------------------- //
        if (null == this.mApp) {
            return null;
        }
        return this.mApp.get();
    }

    /**
     * Resolution order is the cached value (from an earlier read or setIMAppIDKey), then the
     * manifest meta-data. A missing meta-data entry yields null and is not cached, so later calls
     * read the meta-data again.
     */
    public String getAppID() {
        // ---------------------------------------------------------------- //
        // META-DATA
        // ---------------------------------------------------------------- //
        if (null != this.mMetaAppID) {
            return this.mMetaAppID;
        }

        // ---------------------------------------------------------------- //
        // 1. 获取APP对象
        // ---------------------------------------------------------------- //
        Application app = getApplication();
        if (null == app) {
            return null;
        }

        // ---------------------------------------------------------------- //
        // 2. 获取 ID KEY
        // ---------------------------------------------------------------- //
        String app_id = null;
        PackageManager pm = app.getPackageManager();
        try {
            // GET_META_DATA is required here; without that flag ApplicationInfo.metaData is left
            // null.
            ApplicationInfo ai = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai.metaData) {
                app_id = ai.metaData.getString("com.lmim.config.APPID");
            }
        }
        catch(PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        // The cache is filled only if nobody set it meanwhile, under the lock; the first stored
        // value wins and the method returns the cached field, which may differ from app_id.
        if (null != app_id && null == this.mMetaAppID) {
            synchronized (this) {
                if (null == this.mMetaAppID) {
                    this.mMetaAppID = app_id;
                }
            }
        }

        // ---------------------------------------------------------------- //
        // 3. 给相应的值，并返回
        // ---------------------------------------------------------------- //
        return this.mMetaAppID;
    }

    /**
     * Each of the three fields is set only when it is still null and the argument is non-null, so
     * repeated calls never replace a value already in place, including one read from meta-data.
     */
    public void setIMAppIDKey(String app_id, String app_key, String app_key_debug) {
        if (null == this.mMetaAppID && null != app_id) {
            this.mMetaAppID = app_id;
        }
        if (null == this.mMetaAppKEY && null != app_key) {
            this.mMetaAppKEY = app_key;
        }
        if (null == this.mMetaAppDebugKEY && null != app_key_debug) {
            this.mMetaAppDebugKEY = app_key_debug;
        }
    }

    /**
     * Returns the chosen key as well as storing it. With a key already cached, debug mode swaps in
     * the debug key given to setIMAppIDKey (possibly null) and returns it; with no cached key it
     * reads APPKEY_DEBUG or APPKEY_RELEASE from meta-data and caches a non-empty result.
     */
    public String setAppKey(boolean is_debug_mode) {
        // ---------------------------------------------------------------- //
        // META-DATA
        // ---------------------------------------------------------------- //
        if (null != this.mMetaAppKEY) {
            if (is_debug_mode) {
                this.mMetaAppKEY = this.mMetaAppDebugKEY;
            }
            return this.mMetaAppKEY;
        }

        // ---------------------------------------------------------------- //
        // 1. 获取APP对象
        // ---------------------------------------------------------------- //
        Application app = getApplication();
        if (null == app) {
            return null;
        }

        // ---------------------------------------------------------------- //
        // 2. 获取 KEY
        // ---------------------------------------------------------------- //
        String app_key = null;
        PackageManager pm = app.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai.metaData) {
                if (is_debug_mode) {
                    app_key = ai.metaData.getString("com.lmim.config.APPKEY_DEBUG");
                }
                else {
                    app_key = ai.metaData.getString("com.lmim.config.APPKEY_RELEASE");
                }
            }
        }
        catch(PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        catch(Throwable t) {
            t.printStackTrace();
        }

        // ---------------------------------------------------------------- //
        // 3. 给相应的值，并返回
        // ---------------------------------------------------------------- //
        if (TextUtils.isEmpty(app_key)) {
            return null;
        }
        synchronized (this) {
            this.mMetaAppKEY = app_key;
        }
        return app_key;
    }

    /**
     * Plain read of the cached key; null until setIMAppIDKey or setAppKey has stored one.
     */
    public String getAppKEY() {
        return this.mMetaAppKEY;
    }

    /**
     * Builds a fresh map on every call, so callers may add their own keys without affecting
     * others. Every value is produced by string concatenation, so a missing value appears as the
     * text "null" rather than being left out.
     */
    public Map<String, String> getHttpCommonParams() {
        Map<String, String> params = new HashMap<String, String>();
        String app_user_id = null;
        String cmim_token = null;

        String app_id = ""+this.getAppID();
        String app_key = ""+this.getAppKEY();
        String app_package = ""+this.getAppPackage();
        String app_version_code = ""+this.getAppVersionCode();
        String app_sign_sha1 = ""+this.getAppSignSHA1();
        String app_cn = "";

        int dev_type = this.getDeviceType();

        // User ID, country and token come from the SDK config; without a config appUid and
        // cmimToken are sent as "null" and countryCode as an empty string.
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (null != config) {
            app_user_id = config.mAppUserID;
            app_cn = config.mAppUserCountry;
            cmim_token = IMCore.getIMToken(app_user_id);
        }

        // 收集所有参数
        params.put("appUid", ""+app_user_id);
        params.put("appId", ""+app_id);
        params.put("appKey", ""+app_key);
        params.put("appPkg", ""+app_package);
        params.put("appVer", ""+app_version_code);
        params.put("appSign", ""+app_sign_sha1);
        params.put("cmimToken", ""+cmim_token);
        params.put("devType", ""+dev_type);
        params.put("osVersion", ""+this.getOSVersion());
        params.put("countryCode", ""+app_cn);
        //
        long cur_time = System.currentTimeMillis();
        params.put("timestamp", ""+cur_time);
        // A new timestamp and a random UUID on each call make every signature different even when
        // the app credentials are identical.
        String nonce = UUID.randomUUID().toString();
        params.put("nonce", ""+nonce);
        //
        String org_sign = app_id+"|"+app_key+"|"+cur_time+"|"+nonce;
        String sign_str = IMBaseHelper.getSHA1(org_sign);
        if (null != sign_str) {
            sign_str = sign_str.toUpperCase();
        }
        params.put("sign", ""+sign_str);

        return params;
    }

    /**
     * Returns 0 when no network info exists or it reports unavailable; the config, unread-message
     * and monitor queries treat 0 as offline and refuse to send.
     */
    public int getNetworkType() {
        IMNetworkHelper.IMNetworkInfo net_info = IMNetworkHelper.getCurrentNetworkInfo(false);
        if (null == net_info) {
            return 0;
        }
        if (!net_info.isAvailable()) {
            return 0;
        }
        return net_info.type;
    }
    /**
     * Caches the package name from PackageInfo on first success; returns null with no Application
     * or PackageManager, and the cached value (possibly still null) after a lookup failure.
     */
    public String getAppPackage() {
        if (null != this.mAppPackageName && !this.mAppPackageName.isEmpty()) {
            return this.mAppPackageName;
        }
        //
        Application app = this.getApplication();
        if (null == app) {
            return null;
        }
        try {
            PackageManager pm = app.getPackageManager();
            if (null == pm) {
                return null;
            }
            PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
            if (null != pi) {
                this.mAppPackageName = pi.packageName;
            }
        }
        catch(PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        return this.mAppPackageName;
    }

    /**
     * Unlike getSystemVersion, which reads Build.VERSION.RELEASE, this value comes from
     * PackageInfo.versionName and is what getHttpCommonParams sends as osVersion.
     */
    public String getOSVersion() {
        // 获取操作系统版本名称(等同于app的版本)
        if (!TextUtils.isEmpty(this.mOSVersion)) {
            return this.mOSVersion;
        }

        // Reads mApp directly instead of calling getApplication, with the same null outcome when
        // it is unset or collected.
        if (null == this.mApp) {
            return null;
        }
        Application app = this.mApp.get();
        if (null == app) {
            return null;
        }
        try {
            PackageManager packageManager = app.getPackageManager();
            if (null == packageManager) {
                return null;
            }
            PackageInfo packageInfo = packageManager.getPackageInfo(app.getPackageName(), 0);
            if (null != packageInfo) {
                this.mOSVersion = packageInfo.versionName;
                return packageInfo.versionName;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable t){
            t.getStackTrace();
        }

        return null;
    }

    /**
     * Same pattern as getAppPackage: a non-empty cached name returns at once, otherwise one
     * PackageManager lookup fills the cache.
     */
    public String getAppVersionName() {
        if (null != this.mAppVersionName && !this.mAppVersionName.isEmpty()) {
            return this.mAppVersionName;
        }
        //
        Application app = this.getApplication();
        if (null == app) {
            return null;
        }
        try {
            PackageManager pm = app.getPackageManager();
            if (null == pm) {
                return null;
            }
            PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
            if (null != pi) {
                this.mAppVersionName = pi.versionName;
            }
        }
        catch(PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        return this.mAppVersionName;
    }
    /**
     * 0 means not yet known, so the lookup repeats on each call until versionCode is positive; the
     * int versionCode is widened into the long field.
     */
    public long getAppVersionCode() {
        if (this.mAppVersionCode > 0) {
            return this.mAppVersionCode;
        }
        //
        Application app = this.getApplication();
        if (null == app) {
            return 0;
        }
        try {
            PackageManager pm = app.getPackageManager();
            if (null == pm) {
                return 0;
            }
            PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
            if (null != pi) {
                this.mAppVersionCode = pi.versionCode;
            }
        }
        catch(PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        return this.mAppVersionCode;
    }

    /**
     * OS release string as reported by the platform, independent of the Application.
     */
    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
    public int getSystemAPIVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Language of the JVM default locale at call time, not cached, so a locale change shows up on
     * the next call.
     */
    public String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Constant platform code sent as devType in every common parameter map.
     */
    public int getDeviceType() {
        // 2-ANDROID
        return 2;
    }

    /**
     * Masks the size bits out of screenLayout; LARGE and XLARGE both compare at least LARGE and
     * count as a tablet, while SMALL, NORMAL and UNDEFINED don't. Without an Application the
     * answer is false.
     */
    public boolean isPad() {
        Application app = getApplication();
        if (null == app) {
            return false;
        }
        int screen_layout = app.getResources().getConfiguration().screenLayout;
        int screen_size = screen_layout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screen_size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        }
        return false;
    }


    /**
     * CRC32 of the UTF-8 bytes, computed by IMCore; null, empty input or an encoding failure all
     * return 0, so a result of 0 doesn't tell an empty string from a real checksum of 0.
     */
    public static int getStringCRC32(String str) {
        if (str == null || str.length() <= 0) {
            return 0;
        }
        byte[] buffer = null;
        try {
            buffer = str.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        if (buffer == null || buffer.length <= 0) {
            return 0;
        }
        return IMCore.getBufferCRC32(buffer, 0, buffer.length);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 工具方法

    public String getDiskCachePath() {
        // Prefers the external cache directory when external storage is mounted, not removable and
        // the directory exists; otherwise falls back to the internal cache directory. Returns null
        // if neither is available.
        Application app = this.getApplication();
        if (null == app){
            return null;
        }
        String cache_path = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !Environment.isExternalStorageRemovable()) {
            File external_cache_file = app.getExternalCacheDir();
            if (null != external_cache_file) {
                cache_path = external_cache_file.getPath();
            }
            if (null != cache_path && !cache_path.isEmpty()) {
                File f = new File(cache_path);
                if (!f.exists()) {
                    cache_path = null;
                }
            }
        }
        // Also reached when the external directory was returned but doesn't exist, because
        // cache_path was reset to null above.
        if (null == cache_path || cache_path.isEmpty()) {
            File internal_cache_file = app.getCacheDir();
            if (null != internal_cache_file) {
                cache_path = internal_cache_file.getPath();
            }
            if (null != cache_path && !cache_path.isEmpty()) {
                File f = new File(cache_path);
                if (!f.exists()) {
                    cache_path = null;
                }
            }
        }

        return cache_path;
    }

    /**
     * Appends "/IM" to the cache path, deletes a plain file occupying that name, then creates the
     * directory with mkdir; one level suffices because the parent is the cache directory already
     * confirmed to exist. Any failure stores and returns null.
     */
    public String getDiskBasePath() {
        String cache_path = this.getDiskCachePath();
        if (null != cache_path && !cache_path.isEmpty()) {
            cache_path += "/" + "IM";
            File pf = new File(cache_path);
            if ((pf.exists()) && (pf.isFile())) {
                if (!pf.delete()) {
                    cache_path = null;
                }
            }
            if ((!pf.exists()) && (!pf.mkdir())) {
                cache_path = null;
            }
        }
        // Stored even when null, which makes getCachePath rebuild the path on its next call.
        this.mCachePath = cache_path;

        return cache_path;
    }

    /**
     * Ensures a directory named file_name exists under the IM base directory, deleting a regular
     * file in its way, and returns its path; null when the base path is unavailable or creation
     * fails.
     */
    public String getFileBasePath(String file_name) {
        String directory = this.getDiskBasePath();
        if (null == directory || directory.isEmpty()) {
            return null;
        }
        directory += "/";
        directory += file_name;
        File fd = new File(directory);
        if (fd.exists()) {
            if (!fd.isDirectory()) {
                if (!fd.delete()) {
                    return null;
                }
            }
        }
        if (!fd.exists()) {
            if (!fd.mkdirs()) {
                return null;
            }
        }
        return directory;
    }

    /**
     * Returns the remembered IM base path, building and creating it through getDiskBasePath only
     * when none is stored.
     */
    public String getCachePath() {
        if (null != this.mCachePath && !this.mCachePath.isEmpty()) {
            return this.mCachePath;
        }
        return this.getDiskBasePath();
    }

    /**
     * Writes year, month and day with month and day padded to two digits, and puts dim between the
     * parts unless it is '\0'. For example month 3 and day 7 end in "-03-07" with dim '-' and in
     * "0307" with '\0'.
     */
    public static String getTodayString(char dim) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        StringBuilder sb = new StringBuilder();
        sb.append(""+year);
        if (dim != 0) {
            sb.append(dim);
        }
        if (month < 10) {
            sb.append('0');
        }
        sb.append(""+month);
        if (dim != 0) {
            sb.append(dim);
        }
        if (day < 10) {
            sb.append('0');
        }
        sb.append(""+day);

        return sb.toString();
    }

    /**
     * Reads a whole regular file into memory. The size comes from available() on the fresh stream
     * and must satisfy 0 < size < fsize_limit, so with a limit of 1024 a 1023-byte file is read
     * while an empty or 1024-byte file gives null.
     */
    public static byte[] readFileBuffer(String fname, int fsize_limit) {
        if (TextUtils.isEmpty(fname)) {
            return null;
        }
        File f = new File(fname);
        if (!f.exists()) {
            return null;
        }
        if (!f.isFile()) {
            return null;
        }

        int fsize = 0;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            fsize = fis.available();
        }
        catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        if (null == fis) {
            return null;
        }
        // Every return after the stream has opened closes it first, as here.
        if (fsize <= 0 || fsize >= fsize_limit) {
            closeFileStream(fis);
            return null;
        }

        // 开始读取Buffer
        byte[] buffer = null;
        // Allocation sits in a try so an OutOfMemoryError, caught as Throwable, turns into a null
        // return instead of propagating.
        try {
            buffer = new byte[fsize];
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        if (null == buffer) {
            closeFileStream(fis);
            return null;
        }

        int offset = 0;
        // Reads until the buffer is full. A zero-length read waits 10 ms and tries again. End of
        // stream or a read error before fsize bytes leaves offset short, and the method then
        // returns null.
        while (true) {

            // 1.没有空间继续读取文件
            if ((fsize - offset) <= 0) {
                break;
            }
            try {
                // Asks only for the remaining space, so offset can never pass fsize.
                int data_length = fis.read(buffer, offset, fsize - offset);
                if (-1 == data_length) {
                    break;
                }
                if (data_length > 0) {
                    offset += data_length;
                }
                else {
                    Thread.sleep(10);
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                break;
            }
            catch (Exception e) {
                e.printStackTrace();
                break;
            }
            catch (Throwable t) {
                t.printStackTrace();
                break;
            }
        }
        closeFileStream(fis);

        // 判断是否读取成功
        if (offset < fsize) {
            // 没有读取完毕
            return null;
        }

        return buffer;
    }

    /**
     * Closes the stream and logs an IOException; fis must be non-null, which every caller has
     * already checked.
     */
    private static void closeFileStream(FileInputStream fis) {
        try {
            fis.close();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Writes buffer[offset, offset+length) to fname. Returns 0 on success, -1 to -4 for bad
     * arguments, -10 when the file can't be opened and -20 to -22 when the write throws. Example:
     * a 10-byte buffer with offset 8 and length 3 gives 8+3=11 > 10, so -4.
     */
    public static int writeFileBuffer(String fname, byte[] buffer, int offset, int length, boolean is_append_mode) {
        if (TextUtils.isEmpty(fname)) {
            return -1;
        }
        if (null == buffer || buffer.length <= 0) {
            return -2;
        }
        if (offset < 0 || offset >= buffer.length) {
            return -3;
        }
        if (length <= 0 || (offset+length) > buffer.length) {
            return -4;
        }
        //
        File f = new File(fname);
        // In overwrite mode an existing file is deleted first; the result isn't checked, and
        // opening without append truncates the file in any case.
        if (!is_append_mode) {
            if (f.exists()) {
                f.delete();
            }
        }
        //
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f, is_append_mode);
        }
        catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        if (null == fos) {
            return -10;
        }
        int result = 0;
        try {
            fos.write(buffer, offset, length);
            result = 0;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            result = -20;
        }
        catch (Exception e) {
            e.printStackTrace();
            result = -21;
        }
        catch (Throwable t) {
            t.printStackTrace();
            result = -22;
        }
        // The stream is closed whatever the write result, and a failure while closing doesn't
        // change the returned code.
        try {
            fos.close();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
    }

    /**
     * A missing file counts as success and returns 0; a path that is a directory gives -2 and a
     * failed delete -3.
     */
    public static int removeFile(String fname) {
        if (TextUtils.isEmpty(fname)) {
            return -1;
        }
        File f = new File(fname);
        if (!f.exists()) {
            return 0;
        }
        if (!f.isFile()) {
            return -2;
        }
        if (!f.delete()) {
            return -3;
        }
        return 0;
    }

    /**
     * String wrapper around the File overload; a null or empty path gives -1.
     */
    public static int removeDirectory(String path, boolean is_remove_self) {
        if (null == path || path.isEmpty()) {
            return -1;
        }
        return removeDirectory(new File(path), is_remove_self);
    }

    /**
     * Deletes the contents depth first, stopping at the first failure, and removes f itself only
     * when is_remove_self is true. A missing path or a non-directory returns 0 untouched. Codes:
     * -10 empty directory not deleted, -20 a file remains, -30 a subdirectory failed, -40 f itself
     * remains.
     */
    public static int removeDirectory(File f, boolean is_remove_self) {
        if (null == f) {
            return -1;
        }
        // 判断是否存在
        if (!f.exists()) {
            return 0;
        }
        // 判断是否为文件夹
        if (!f.isDirectory()) {
            return 0;
        }
        // 获取目录列表
        File[] subFiles = f.listFiles();
        // listFiles returns null on an I/O error; that case is handled exactly like an empty
        // directory.
        if (null == subFiles || subFiles.length <= 0) {
            // 删除本身
            if (is_remove_self) {
                // 删除文件
                if (!f.delete()) {
                    return -10;
                }
            }
            return 0;
        }
        // 遍历删除
        for (int i=0;i<subFiles.length;i++) {
            // 删除子文件
            if (subFiles[i].isFile()) {
                // A failed delete is an error only if the file still exists, so a file removed by
                // someone else in the meantime doesn't fail the call.
                if (!subFiles[i].delete()) {
                    if (subFiles[i].exists()) {
                        return -20;
                    }
                }
            }
            else if (subFiles[i].isDirectory()) {
                // 删除子目录
                int result = removeDirectory(subFiles[i], true);
                // Children are always removed together with their own directory, and any nonzero
                // code from deeper levels collapses into -30.
                if (0 != result) {
                    return -30;
                }
            }
        }

        // 删除本身
        if (is_remove_self) {
            // 删除文件
            if (!f.delete()) {
                if (f.exists()) {
                    return -40;
                }
            }
        }

        return 0;
    }
    /**
     * Empties the local or remote media subtree of the cache while keeping that directory itself;
     * the return code of removeDirectory is not passed on.
     */
    public void removeCacheMediaFile(boolean is_remote) {
        String base_path = getCachePath();
        String ft = "local";
        if (is_remote) {
            ft = "remote";
        }
        removeDirectory(base_path+"/"+ft, false);
    }
    /**
     * Builds a unique path for a new media file and creates its directory:
     * cache/local-or-remote/type directory/day/millis.random.counter.suffix. message_type must lie
     * strictly between IM_MEDIA_FILE_TYPE_MIN and IM_MEDIA_FILE_TYPE_MAX because it indexes
     * IM_MEDIA_FILE_DIRECTORY_NAMES; uid and group_id don't appear in the path.
     */
    public String getCacheMediaFileName(boolean is_remote, int message_type, String uid, String group_id, String suffix) {
        if (message_type <= IMConfig.IM_MEDIA_FILE_TYPE_MIN) {
            return null;
        }
        if (message_type >= IMConfig.IM_MEDIA_FILE_TYPE_MAX) {
            return null;
        }
        String base_path = getCachePath();
        if (null == base_path || base_path.isEmpty()) {
            return null;
        }

        // '\0' makes getTodayString omit separators, so each day gets one eight-digit folder.
        String path_data = IMBaseHelper.getTodayString('\0');
        String path_type = IMConfig.IM_MEDIA_FILE_DIRECTORY_NAMES[message_type];
        String path_ut = "local";
        if (is_remote) {
            path_ut = "remote";
        }
        String file_dir_local = path_ut+"/"+path_type+"/"+path_data;

        // Math.random()*10000 truncated gives 0 to 9999; combined with the millisecond time and
        // the process-wide atomic counter, two calls in the same millisecond still get different
        // names.
        int random_value = (int)(Math.random()*10000);
        long cur_time = System.currentTimeMillis();
        String file_name_local = cur_time+"."+random_value+"."+(this.mMediaFileIndex.incrementAndGet())+"."+suffix;

        // getCachePath is called a second time; it returns the stored base path, so it normally
        // matches the one checked above.
        String base_path_full = getCachePath()+"/"+file_dir_local;
        // 创建目录
        File fd = new File(base_path_full);
        // A plain file sitting at the directory path is deleted so mkdirs can create the tree.
        if (fd.exists() && !fd.isDirectory()) {
            fd.delete();
        }
        if (!fd.exists()) {
            if (!fd.mkdirs()) {
                return null;
            }
        }

        return base_path_full+"/"+file_name_local;
    }


    /**
     * Returns the logs directory under the IM base path, first replacing a plain file of that name
     * with a directory; null only when the IM base path is unavailable.
     */
    public String getLogPath() {
        // 获取存储路径
        String sub_path = getDiskBasePath();
        if (null == sub_path || sub_path.isEmpty()) {
            return null;
        }
        sub_path += "/logs";
        //
        File sub_path_file = new File(sub_path);
        if (sub_path_file.exists()) {
            if (!sub_path_file.isDirectory()) {
                sub_path_file.delete();
            }
        }
        if (!sub_path_file.exists()) {
            sub_path_file.mkdirs();
        }
        return sub_path;
    }

    /**
     * Returns the dbs directory under the IM base path, creating it as needed; null when the base
     * path is unavailable, a blocking file can't be deleted or mkdirs fails.
     */
    public String getCacheDataBasePath() {
        // 获取存储路径
        String data_path = getDiskBasePath();
        if (null == data_path || data_path.isEmpty()) {
            return null;
        }
        data_path += "/dbs";
        // 创建目录
        File df = new File(data_path);
        if (df.exists() && !df.isDirectory()) {
            if (!df.delete()) {
                return null;
            }
        }
        if (!df.exists()) {
            if (!df.mkdirs()) {
                return null;
            }
        }
        return data_path;
    }

    /**
     * Runs getprop and keeps each output line containing "dns" or "DNS", joined by newlines with
     * the final one trimmed. Reading stops at end of output, at a read error (rline stays null) or
     * at the first empty line. Returns null only when the process or its output stream can't be
     * obtained.
     */
    public String getLocalDns() {
        Process process = executeShellCommand("getprop");
        if (null == process) {
            return null;
        }
        InputStream pis = process.getInputStream();
        if (null == pis) {
            destroyProcess(process);
            return null;
        }

        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            isr = new InputStreamReader(pis);
            reader = new BufferedReader(isr);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        // If the reader couldn't be built the loop is skipped and an empty string is returned.
        if (null != reader) {
            while (true) {
                String rline = null;
                try {
                    rline = reader.readLine();
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
                // ---------------------------------------------------------------- //
                // 查看其中是否存在 DNS 字样
                // ---------------------------------------------------------------- //
                if (null != rline && (rline.contains("dns") || rline.contains("DNS"))) {
                    sb.append(rline);
                    sb.append('\n');
                }


                // ---------------------------------------------------------------- //
                // 继续或者退出
                // ---------------------------------------------------------------- //
                if (null == rline || rline.isEmpty()) {
                    // Closing the BufferedReader also closes the wrapped InputStreamReader and
                    // process stream.
                    try {
                        reader.close();
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }
                    break;
                }
            }
        }
        //
        if (null != isr) {
            try {
                isr.close();
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // The process is destroyed only after its output has been read.
        closeInputStream(pis);
        destroyProcess(process);

        // 返回结果
        return sb.toString().trim();
    }
    /**
     * Returns null for an empty command or when exec throws, so callers must test the result.
     */
    private Process executeShellCommand(String scmd) {
        if (null == scmd || scmd.isEmpty()) {
            return null;
        }

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(scmd);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return process;
    }
    /**
     * Null-tolerant destroy that logs instead of throwing.
     */
    private void destroyProcess(Process p) {
        if (null == p) {
            return;
        }
        try {
            p.destroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Null-tolerant close that logs instead of throwing.
     */
    private void closeInputStream(InputStream is) {
        if (null == is) {
            return;
        }
        try {
            is.close();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Unsynchronized read of the flag; the answer can already be out of date when the caller acts
     * on it.
     */
    public boolean isQueryIMConfigPending() {
        return this.mQueryIMConfigPending;
    }
    /**
     * Chooses the debug or release URL by the config's debug flag and turns an empty URL into
     * null.
     */
    public String getQueryIMConfigURL() {
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (null == config) {
            return null;
        }
        String url = config.mIMQueryConfigURL;
        if (config.mIsDebugMode) {
            url = config.mIMQueryConfigURL_DEBUG;
        }
        if (null == url || url.isEmpty()) {
            return null;
        }
        return url;
    }
    /**
     * Returns 0 when a request was sent, -1/-2 for empty ids, -3 offline, -10 when one is already
     * pending, -11 when throttled and -30 when sending failed. The reply itself is handled later
     * by the listener built in realQueryIMConfig.
     */
    public int queryIMConfig(String dev_id, String app_uid) {
        // ----------------------------------------------------------------------------------------- //
        // 1. 参数判断
        // ----------------------------------------------------------------------------------------- //
        if (null == dev_id || dev_id.isEmpty()) {
            return -1;
        }
        if (null == app_uid || app_uid.isEmpty()) {
            return -2;
        }

        // ----------------------------------------------------------------------------------------- //
        // 2. 根据网络进行判断
        // ----------------------------------------------------------------------------------------- //
        int net_type = this.getNetworkType();
        if (0 == net_type) {
            return -3;
        }

        // ----------------------------------------------------------------------------------------- //
        // 3. 防止过快地请求
        // ----------------------------------------------------------------------------------------- //
        synchronized (this) {
            if (this.mQueryIMConfigPending) {
                return -10;
            }
            // Back-off grows 5 s per recorded failure: with 3 failures the wait is 5+15=20 s, and
            // from 35 failures on it stays at the 180 s cap.
            long query_interval = this.mQueryIMConfigInterval + this.mQueryIMConfigFailedCount * 5 * 1000;
            if (query_interval > 180 * 1000) {
                query_interval = 180 * 1000;
            }
            // abs() measures a backwards clock step by its size, so after such a step the gap must
            // still reach the interval.
            long diff_time = Math.abs(System.currentTimeMillis() - this.mQueryIMConfigTime);
            if (diff_time < query_interval) {
                return -11;
            }
            // Pending and the timestamp are set under the same lock as the checks, so two callers
            // can't both get past them.
            this.mQueryIMConfigPending = true;
            this.mQueryIMConfigTime = System.currentTimeMillis();
        }

        // ----------------------------------------------------------------------------------------- //
        // 4. 为真正的请求做准备
        // ----------------------------------------------------------------------------------------- //
        // 清空服务端配置
        IMCore.setIMServerConfig(null);

        // ----------------------------------------------------------------------------------------- //
        // 5. 真正的请求
        // ----------------------------------------------------------------------------------------- //
        boolean b_result = this.realQueryIMConfig(dev_id, app_uid);
        if (!b_result) {
            synchronized (this) {
                this.mQueryIMConfigFailedCount = 0;
                this.mQueryIMConfigPending = false;
                return -30;
            }
        }

        // ----------------------------------------------------------------------------------------- //
        // 6. 返回
        // ----------------------------------------------------------------------------------------- //
        return 0;
    }
    /**
     * Builds signed parameters and a listener, then posts to the config URL. Returns false when
     * there is no config or the post can't start; in the latter case the failure path runs at
     * once, counting a failure and clearing pending. The reply is JSON with an integer status and
     * a data object: 200 stores data through IMCore.setIMServerConfig, and 10001 is handled as an
     * expired token.
     */
    private boolean realQueryIMConfig(String dev_id, String app_uid) {
        // ----------------------------------------------------------------------------------------- //
        // 1. 构造参数及回调
        // ----------------------------------------------------------------------------------------- //
        Map<String, String> params = this.getHttpCommonParams();
        IMConfig im_config = LVIMSDK.sharedInstance().getConfig();
        if (null == im_config) {
            return false;
        }

        // One monitor per request, shared by the callbacks: begin runs just before the post and
        // end records the outcome codes.
        final IMBridger.IMReportMessageState monitor = new IMBridger.IMReportMessageState();
        IMHttpClient.CMHttpEventListener listener = new IMHttpClient.CMHttpEventListener() {
            // Also called with two nulls when the post couldn't be started; then no statistics are
            // reported and onFailed receives the fixed code -100.
            public void onCMHttpEventFailed(IMHttpRequest request_http, IMHttpResponse response_http) {
                if (null != request_http && null != response_http) {
                    URL url = request_http.getUrl();
                    if (null != url) {
                        IMBaseHelper.this.defaultIMRequestStatListener.onIMRequest(url.toString(), false
                                , response_http.mResponseTimestamp-request_http.mRequestTimestamp
                                , request_http.mRequestTimestamp
                                , response_http.mResponseTimestamp
                                , response_http.mErrorCode
                                , getRequestLog(request_http, response_http)
                                , request_http.mMonitorData.exception);
                    }
                }
                if (null != response_http) {
                    // An HTTP-level failure passes the client error code as ecode and -100 as
                    // rcode.
                    this.onFailed(response_http.mErrorCode, -100, "HTTP_ERROR "+response_http.mErrorMsg);
                    monitor.end(response_http.mErrorCode, 0, -100, true);
                }
                else {
                    this.onFailed(-100, -101, "HTTP_ERROR");
                    monitor.end(-100, 0, -100, false);
                }
            }
            // The reply is applied only when the SDK config is still valid and its user id equals
            // the dev_id this query was sent with; otherwise the attempt counts as failed.
            public void onCMHttpEventSuccessed(IMHttpRequest request_http, IMHttpResponse response_http) {
                // 1. 判断Config对象是否存在
                IMConfig config = LVIMSDK.sharedInstance().getConfig();
                if (null == config || config.invalid()) {
                    this.onFailed(0, 11001, "INVALID_SDK_CONFIG");
                    return;
                }

                // 2. 判断用户ID是否切换不一致
                if (!(null != config.mAppUserID && dev_id.contentEquals(config.mAppUserID))) {
                    // 说明是异步，用户已经切换了UserID
                    this.onFailed(0, 11002, "DIFF_SDK_USERID");
                    return;
                }

                // Any exception while parsing or applying the reply, including a JSONException
                // from malformed content, goes to onFailed with -10.
                try {
                    //
                    if (null != request_http && null != response_http) {
                        URL url = request_http.getUrl();
                        if (null != url) {
                            IMBaseHelper.this.defaultIMRequestStatListener.onIMRequest(url.toString(), true
                                    , response_http.mResponseTimestamp-request_http.mRequestTimestamp
                                    , request_http.mRequestTimestamp
                                    , response_http.mResponseTimestamp
                                    , response_http.mErrorCode
                                    , response_http.mErrorMsg
                                    , null);
                        }
                    }
                    //
                    int resp_status = 0;
                    //
                    String content = response_http.getStringContent();
                    // Missing or empty content leaves data null and status 0, which leads to
                    // DATA_ERROR below.
                    JSONObject data = null;
                    if (null != content && !content.isEmpty()) {
                        JSONObject jo = new JSONObject(content);
                        data = jo.optJSONObject("data");
                        resp_status = jo.optInt("status", 0);
                    }
                    // 判断
                    if (null == data) {
                        // 错误: 没有数据
                        this.onFailed(response_http.mErrorCode, resp_status, "DATA_ERROR");
                        return;
                    }
                    // 有内容
                    content = data.toString();
                    if (null == content || content.isEmpty()) {
                        // 错误: JSON数据错误
                        this.onFailed(response_http.mErrorCode, resp_status, "JSON_DATA_ERROR");
                        return;
                    }
                    // 判断Token是否过期
                    if (10001 == resp_status) {
                        // 清理缓存，断开连接
                        IMBridger.IMModuleEventListener event_listener = IMBridger.mEventListener;
                        if (null != event_listener) {
                            event_listener.onIMTokenExpired(dev_id, app_uid, "QUERY_IM_CONFIG");
                        }
                        IMCore.clearCache(true, true, true, true);
                        IMCore.disconnect(false);

                        this.onFailed(0, 10001, "IM_QUERY_CONFIG_TOKEN_EXPIRED");
                        return;
                    }
                    // Any status other than 200 and 10001 is a failure carrying that status as
                    // rcode.
                    if (200 != resp_status) {
                        this.onFailed(response_http.mErrorCode, resp_status, "STATUS_ERROR");
                        return;
                    }

                    // 【日志记录】
                    IMCore.writeLogContent(true, "IM_QUERY_CONFIG_SUCCESSED");

                    // ---------------------------------------------------------------------------------------------------------------- //
                    // 应用返回内容
                    // ---------------------------------------------------------------------------------------------------------------- //
                    // 1. 应用配置
                    IMCore.setIMServerConfig(content);
                    monitor.end(response_http.mErrorCode, resp_status, 0, true);
                    // 2. 回调成功
                    synchronized (IMBaseHelper.this) {
                        // Success resets the back-off, so the next query only needs the base 5 s
                        // gap.
                        IMBaseHelper.this.mQueryIMConfigFailedCount = 0;
                        IMBaseHelper.this.mQueryIMConfigPending = false;
                    }
                }
                catch (JSONException je) {
                    je.printStackTrace();
                    this.onFailed(response_http.mErrorCode, -10, "EXCEPTION");
                }
                catch (Exception e) {
                    e.printStackTrace();
                    this.onFailed(response_http.mErrorCode, -10, "EXCEPTION");
                }
                catch (Throwable t) {
                    t.printStackTrace();
                    this.onFailed(response_http.mErrorCode, -10, "EXCEPTION");
                }
            }
            // Shared failure path: logs the codes and reason, adds one to the failure count and
            // clears pending, so the next queryIMConfig must wait 5 s longer.
            public void onFailed(int ecode, int rcode, String reason) {
                // 【日志记录】
                IMCore.writeLogContent(true, "IM_QUERY_CONFIG_FAILED("+ecode+"/"+rcode+") "+reason);

                // ---------------------------------------------------------------------------------------------------------------- //
                // 应用返回内容
                // ---------------------------------------------------------------------------------------------------------------- //
                // 2. 回调失败
                synchronized (IMBaseHelper.this) {
                    IMBaseHelper.this.mQueryIMConfigFailedCount += 1;
                    IMBaseHelper.this.mQueryIMConfigPending = false;
                }
            }
        };

        // ----------------------------------------------------------------------------------------- //
        // 2. 发起请求
        // ----------------------------------------------------------------------------------------- //
        String url = this.getQueryIMConfigURL();
        monitor.begin("QUERY_IM_CONFIG", url);
        boolean b_result = IMHttpHelper.easyPOST(url, params, listener);
        // Feeding a send failure through the failure callback with nulls releases the pending flag
        // in the same place as a normal failure.
        if (!b_result) {
            listener.onCMHttpEventFailed(null, null);
            return false;
        }

        // 【日志记录】
        IMCore.writeLogContent(true, "IM_QUERY_CONFIG_PENDING");
        return true;
    }

    /**
     * Unsynchronized read, so the result may change right after it is returned.
     */
    public boolean isQueryIMUnReadMessagePending() {
        return this.mQueryIMUnReadMessagePending;
    }
    /**
     * Same debug/release selection as getQueryIMConfigURL, over the unread-message URLs.
     */
    public String getQueryIMUnReadMessageURL() {
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (null == config) {
            return null;
        }
        String url = config.mIMQueryUnReadMessageURL;
        if (config.mIsDebugMode) {
            url = config.mIMQueryUnReadMessageURL_DEBUG;
        }
        if (null == url || url.isEmpty()) {
            return null;
        }
        return url;
    }
    /**
     * ecode is 0 with the raw body on success; on failure content is null and ecode is the client
     * error code, -101 with no response, -102 for a non-200 code or empty body, -201 with no valid
     * config or -202 when the user changed.
     */
    public interface IMQueryUnReadMessageListListener {
        void onIMQueryUnReadMessageListCallback(int ecode, int rcode, String message_content);
    }
    /**
     * Fetches unread messages of one type for uid. Only one such query may run at a time: the flag
     * is set before posting and cleared on every callback path and when the post can't start.
     * Returns 0 when sent, -1 to -6 for bad input, offline or a null listener, -10 when busy and
     * -30 when the post fails.
     */
    public int queryUnReadMessage(String uid, String msg_type, long pmsg_id, long smsg_id, long sequence, int count, IMQueryUnReadMessageListListener listener) {
        // ----------------------------------------------------------------------------------------- //
        // 1. 参数判断
        // ----------------------------------------------------------------------------------------- //
        if (TextUtils.isEmpty(uid)) {
            return -1;
        }
        if (TextUtils.isEmpty(msg_type)) {
            return -2;
        }
        if (count <= 0) {
            return -3;
        }

        // ----------------------------------------------------------------------------------------- //
        // 2. 根据网络进行判断
        // ----------------------------------------------------------------------------------------- //
        int net_type = this.getNetworkType();
        if (0 == net_type) {
            return -4;
        }

        // ----------------------------------------------------------------------------------------- //
        // 3. 回调
        // ----------------------------------------------------------------------------------------- //
        if (null == listener) {
            return -5;
        }

        // ----------------------------------------------------------------------------------------- //
        // 4. 判断参数的合法性 【all,private,group,system】
        // ----------------------------------------------------------------------------------------- //
        if (!"all".contentEquals(msg_type)
                && !"private".contentEquals(msg_type)
                && !"group".contentEquals(msg_type)
                && !"system".contentEquals(msg_type)) {
            return -6;
        }

        // Check and set happen under one lock, so two concurrent callers can't both start a query.
        synchronized (this) {
            if (this.mQueryIMUnReadMessagePending) {
                return -10;
            }
            this.mQueryIMUnReadMessagePending = true;
        }


        // ----------------------------------------------------------------------------------------- //
        // 5. 请求
        // ----------------------------------------------------------------------------------------- //
        String url = this.getQueryIMUnReadMessageURL();
        Map<String, String> params = this.getHttpCommonParams();
        // smsg_id is sent as msgId and pmsg_id as cMsgId.
        params.put("type", msg_type);
        params.put("msgId", ""+smsg_id);
        params.put("cMsgId", ""+pmsg_id);
        params.put("sequence", ""+sequence);
        params.put("count", ""+count);

        // The monitor label is built from the upper-cased type, so "group" gives
        // IM_QUERY_GROUP_UNREAD_MESSAGE.
        final IMBridger.IMReportMessageState monitor = new IMBridger.IMReportMessageState();
        IMHttpClient.CMHttpEventListener http_listener = new IMHttpClient.CMHttpEventListener() {
            public void onCMHttpEventFailed(IMHttpRequest request_http, IMHttpResponse response_http) {
                if (null != request_http && null != response_http) {
                    URL url = request_http.getUrl();
                    if (null != url) {
                        IMBaseHelper.this.defaultIMRequestStatListener.onIMRequest(url.toString(), false
                                , response_http.mResponseTimestamp-request_http.mRequestTimestamp
                                , request_http.mRequestTimestamp
                                , response_http.mResponseTimestamp
                                , response_http.mErrorCode
                                , getRequestLog(request_http, response_http)
                                , request_http.mMonitorData.exception);
                    }
                }
                if (null != response_http) {
                    monitor.end(response_http.mErrorCode, -100, response_http.mErrorCode, true);
                    // The client error code and HTTP response code are passed on unchanged.
                    listener.onIMQueryUnReadMessageListCallback(response_http.mErrorCode, response_http.mResponseCode, null);
                }
                else {
                    monitor.end(-100, -100, -100, false);
                    listener.onIMQueryUnReadMessageListCallback(-101, 0, null);
                }
                synchronized (IMBaseHelper.this) {
                    IMBaseHelper.this.mQueryIMUnReadMessagePending = false;
                }
            }
            // Every success-path branch below ends by calling the listener once and clearing the
            // pending flag under the lock.
            public void onCMHttpEventSuccessed(IMHttpRequest request_http, IMHttpResponse response_http) {
                if (null != request_http && null != response_http) {
                    URL url = request_http.getUrl();
                    if (null != url) {
                        IMBaseHelper.this.defaultIMRequestStatListener.onIMRequest(url.toString(), true
                                , response_http.mResponseTimestamp-request_http.mRequestTimestamp
                                , request_http.mRequestTimestamp
                                , response_http.mResponseTimestamp
                                , response_http.mErrorCode
                                , response_http.mErrorMsg
                                , null);
                    }
                }
                int ecode = 0;
                int rcode = 0;
                String content = null;

                if (null != response_http) {
                    ecode = response_http.mErrorCode;
                }
                if (null != response_http) {
                    rcode = response_http.mResponseCode;
                }

                // 1. 判断Config对象是否存在
                IMConfig config = LVIMSDK.sharedInstance().getConfig();
                if (null == config || config.invalid()) {
                    monitor.end(response_http.mResponseCode, -201, response_http.mErrorCode, true);
                    listener.onIMQueryUnReadMessageListCallback(-201, rcode, content);
                    synchronized (IMBaseHelper.this) {
                        IMBaseHelper.this.mQueryIMUnReadMessagePending = false;
                    }
                    return;
                }

                // 2. 判断用户ID是否切换不一致
                if (!(null != config.mAppUserID && uid.contentEquals(config.mAppUserID))) {
                    // The uid captured at call time is compared with the current config user; a
                    // mismatch reports -202 with no content.
                    monitor.end(response_http.mResponseCode, -202, response_http.mErrorCode, true);
                    listener.onIMQueryUnReadMessageListCallback(-202, rcode, content);
                    synchronized (IMBaseHelper.this) {
                        IMBaseHelper.this.mQueryIMUnReadMessagePending = false;
                    }
                    // 说明是异步，用户已经切换了UserID
                    return;
                }

                // 3. 判断 HTTP 返回的状态码
                if (null != response_http && 200 == rcode) {
                    // Only HTTP 200 with a non-empty body succeeds, and the body is handed over
                    // raw without JSON parsing.
                    content = response_http.getStringContent();
                    if (null != content && content.length() > 0) {
                        // 【日志记录】
                        // 请求消息成功，则进行进一步处理校验
                        monitor.end(response_http.mResponseCode, 0, response_http.mErrorCode, true);
                        listener.onIMQueryUnReadMessageListCallback(0, rcode, content);
                        synchronized (IMBaseHelper.this) {
                            IMBaseHelper.this.mQueryIMUnReadMessagePending = false;
                        }
                        return;
                    }
                }
                // 【日志记录】
                monitor.end(rcode, -200, ecode, true);
                // Reached both for non-200 codes and for a 200 reply with an empty body.
                listener.onIMQueryUnReadMessageListCallback(-102, rcode, null);
                synchronized (IMBaseHelper.this) {
                    IMBaseHelper.this.mQueryIMUnReadMessagePending = false;
                }
            }
        };
        //
        monitor.begin("IM_QUERY_"+msg_type.toUpperCase()+"_UNREAD_MESSAGE", url);
        boolean b_result = IMHttpHelper.easyPOST(url, params, http_listener);
        // A post that can't start clears the pending flag here; the listener is not called for
        // this case.
        if (!b_result) {
            synchronized (this) {
                this.mQueryIMUnReadMessagePending = false;
                return -30;
            }
        }
        return 0;
    }

    /**
     * Same debug/release selection as getQueryIMConfigURL, over the session-list URLs.
     */
    public String getQueryIMSessionListURL() {
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (null == config) {
            return null;
        }
        String url = config.mIMQuerySessionListURL;
        if (config.mIsDebugMode) {
            url = config.mIMQuerySessionListURL_DEBUG;
        }
        if (null == url || url.isEmpty()) {
            return null;
        }
        return url;
    }
    /**
     * Requests one page of sessions. Unlike the unread-message query there is no pending flag and
     * no network check, so overlapping calls are all sent. Returns 0 when sent, -1 for page < 0 or
     * page_size <= 0, -2 for a null listener, -3/-4 for a missing or invalid config, -5 with no
     * URL and -30 when the post can't start.
     */
    public int querySessionList(int page, int page_size, IMBridger.IMQuerySessionListListener listener) {
        // ----------------------------------------------------------------------------------------- //
        // 1. 参数判断
        // ----------------------------------------------------------------------------------------- //
        if (page < 0 || page_size <= 0) {
            return -1;
        }

        // ----------------------------------------------------------------------------------------- //
        // 3. 回调
        // ----------------------------------------------------------------------------------------- //
        if (null == listener) {
            return -2;
        }

        // ----------------------------------------------------------------------------------------- //
        // 4. 配置
        // ----------------------------------------------------------------------------------------- //
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (null == config) {
            return -3;
        }
        if (config.invalid()) {
            return -4;
        }

        // ----------------------------------------------------------------------------------------- //
        // 5. 地址
        // ----------------------------------------------------------------------------------------- //
        String url = this.getQueryIMSessionListURL();
        if (null == url || url.isEmpty()) {
            return -5;
        }

        // ----------------------------------------------------------------------------------------- //
        // 6. 参数
        // ----------------------------------------------------------------------------------------- //
        Map<String, String> params = this.getHttpCommonParams();
        params.put("pageNum", ""+page);
        params.put("pageSize", ""+page_size);

        // ----------------------------------------------------------------------------------------- //
        // 5. 请求
        // ----------------------------------------------------------------------------------------- //
        final IMBridger.IMReportMessageState monitor = new IMBridger.IMReportMessageState();
        IMHttpClient.CMHttpEventListener http_listener = new IMHttpClient.CMHttpEventListener() {
            public void onCMHttpEventFailed(IMHttpRequest request_http, IMHttpResponse response_http) {
                if (null != request_http && null != response_http) {
                    URL url = request_http.getUrl();
                    if (null != url) {
                        IMBaseHelper.this.defaultIMRequestStatListener.onIMRequest(url.toString(), false
                                , response_http.mResponseTimestamp-request_http.mRequestTimestamp
                                , request_http.mRequestTimestamp
                                , response_http.mResponseTimestamp
                                , response_http.mErrorCode
                                , getRequestLog(request_http, response_http)
                                , request_http.mMonitorData.exception);
                    }
                }
                if (null != response_http) {
                    monitor.end(response_http.mErrorCode, -100, response_http.mErrorCode, true);
                    listener.onIMQuerySessionListCallback(response_http.mErrorCode, response_http.mResponseCode, 0, null);
                }
                else {
                    monitor.end(-100, -100, -100, false);
                    listener.onIMQuerySessionListCallback(-101, 0, 0, null);
                }
            }
            public void onCMHttpEventSuccessed(IMHttpRequest request_http, IMHttpResponse response_http) {
                if (null != request_http && null != response_http) {
                    URL url = request_http.getUrl();
                    if (null != url) {
                        IMBaseHelper.this.defaultIMRequestStatListener.onIMRequest(url.toString(), true
                                , response_http.mResponseTimestamp-request_http.mRequestTimestamp
                                , request_http.mRequestTimestamp
                                , response_http.mResponseTimestamp
                                , response_http.mErrorCode
                                , response_http.mErrorMsg
                                , null);
                    }
                }
                String content = null;
                int ecode = 0;
                int rcode = 0;
                if (null != response_http) {
                    content = response_http.getStringContent();
                }
                if (null != response_http) {
                    ecode = response_http.mErrorCode;
                }
                if (null != response_http) {
                    rcode = response_http.mResponseCode;
                }
                // Only HTTP 200 is parsed; the callback then gets 0, the HTTP code, the JSON
                // status field (0 if absent) and the parsed object. A parse failure reports -103
                // with a null object and any other code -102.
                if (null != response_http && 200 == response_http.mResponseCode) {
                    JSONObject json = null;
                    try {
                        // A null or malformed body throws here and is caught, leaving json null.
                        json = new JSONObject(content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (null == json) {
                        // 【日志记录】
                        monitor.end(rcode, -201, ecode, true);
                        listener.onIMQuerySessionListCallback(-103, rcode, 0, json);
                        return;
                    }
                    int rstatus = json.optInt("status");
                    // 【日志记录】
                    monitor.end(response_http.mResponseCode, 0, response_http.mErrorCode, true);
                    // 返回
                    listener.onIMQuerySessionListCallback(0, rcode, rstatus, json);
                }
                else {
                    // 【日志记录】
                    monitor.end(rcode, -200, ecode, true);
                    listener.onIMQuerySessionListCallback(-102, rcode, 0, null);
                }
            }
        };
        //
        monitor.begin("IM_QUERY_SESSION_LIST", url);
        boolean b_result = IMHttpHelper.easyPOST(url, params, http_listener);
        if (!b_result) {
            return -30;
        }
        return 0;
    }

    /**
     * Same debug/release selection as getQueryIMConfigURL, over the session-message URLs.
     */
    public String getQueryIMSessionMessageURL() {
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (null == config) {
            return null;
        }
        String url = config.mIMQuerySessionMessageURL;
        if (config.mIsDebugMode) {
            url = config.mIMQuerySessionMessageURL_DEBUG;
        }
        if (null == url || url.isEmpty()) {
            return null;
        }
        return url;
    }
    /**
     * Same flow as querySessionList for one conversation: tuid is the peer uid, smsgid and
     * sequence mark the position and count the page size. Codes: -1 empty uid, -2 null listener,
     * -3/-4 config, -5 no URL, -30 post not started.
     */
    public int querySessionMessage(String uid, long smsg_id, long sequence, int size, IMBridger.IMQuerySessionMessageListener listener) {
        if (null == uid || uid.isEmpty()) {
            return -1;
        }

        // ----------------------------------------------------------------------------------------- //
        // 3. 回调
        // ----------------------------------------------------------------------------------------- //
        if (null == listener) {
            return -2;
        }

        // ----------------------------------------------------------------------------------------- //
        // 4. 配置
        // ----------------------------------------------------------------------------------------- //
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (null == config) {
            return -3;
        }
        if (config.invalid()) {
            return -4;
        }

        // ----------------------------------------------------------------------------------------- //
        // 5. 地址
        // ----------------------------------------------------------------------------------------- //
        String url = this.getQueryIMSessionMessageURL();
        if (null == url || url.isEmpty()) {
            return -5;
        }

        // ----------------------------------------------------------------------------------------- //
        // 6. 参数
        // ----------------------------------------------------------------------------------------- //
        Map<String, String> params = this.getHttpCommonParams();
        params.put("tuid", uid);
        params.put("smsgid", ""+smsg_id);
        params.put("sequence", ""+sequence);
        params.put("count", ""+size);

        // ----------------------------------------------------------------------------------------- //
        // 5. 请求
        // ----------------------------------------------------------------------------------------- //
        final IMBridger.IMReportMessageState monitor = new IMBridger.IMReportMessageState();
        IMHttpClient.CMHttpEventListener http_listener = new IMHttpClient.CMHttpEventListener() {
            public void onCMHttpEventFailed(IMHttpRequest request_http, IMHttpResponse response_http) {
                if (null != request_http && null != response_http) {
                    URL url = request_http.getUrl();
                    if (null != url) {
                        IMBaseHelper.this.defaultIMRequestStatListener.onIMRequest(url.toString(), false
                                , response_http.mResponseTimestamp-request_http.mRequestTimestamp
                                , request_http.mRequestTimestamp
                                , response_http.mResponseTimestamp
                                , response_http.mErrorCode
                                , getRequestLog(request_http, response_http)
                                , request_http.mMonitorData.exception);
                    }
                }
                if (null != response_http) {
                    monitor.end(response_http.mErrorCode, -100, response_http.mErrorCode, true);
                    listener.onIMQuerySessionMessageCallback(response_http.mErrorCode, response_http.mResponseCode, 0, null);
                }
                else {
                    monitor.end(-100, -100, -100, false);
                    listener.onIMQuerySessionMessageCallback(-101, 0, 0, null);
                }
            }
            public void onCMHttpEventSuccessed(IMHttpRequest request_http, IMHttpResponse response_http) {
                if (null != request_http && null != response_http) {
                    URL url = request_http.getUrl();
                    if (null != url) {
                        IMBaseHelper.this.defaultIMRequestStatListener.onIMRequest(url.toString(), true
                                , response_http.mResponseTimestamp-request_http.mRequestTimestamp
                                , request_http.mRequestTimestamp
                                , response_http.mResponseTimestamp
                                , response_http.mErrorCode
                                , response_http.mErrorMsg
                                , null);
                    }
                }
                String content = null;
                int ecode = 0;
                int rcode = 0;
                if (null != response_http) {
                    content = response_http.getStringContent();
                }
                if (null != response_http) {
                    ecode = response_http.mErrorCode;
                }
                if (null != response_http) {
                    rcode = response_http.mResponseCode;
                }
                // Parsing and result codes match querySessionList: 0 with the status field, -103
                // for an unparsable body, -102 for any other HTTP code.
                if (null != response_http && 200 == response_http.mResponseCode) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (null == json) {
                        // 【日志记录】
                        monitor.end(rcode, -201, ecode, true);
                        listener.onIMQuerySessionMessageCallback(-103, rcode, 0, json);
                        return;
                    }
                    int rstatus = json.optInt("status");
                    // 【日志记录】
                    monitor.end(response_http.mResponseCode, 0, response_http.mErrorCode, true);
                    // 返回
                    listener.onIMQuerySessionMessageCallback(0, rcode, rstatus, json);
                }
                else {
                    // 【日志记录】
                    monitor.end(rcode, -200, ecode, true);
                    listener.onIMQuerySessionMessageCallback(-102, rcode, 0, null);
                }
            }
        };
        //
        monitor.begin("IM_QUERY_SESSION_MESSAGE", url);
        boolean b_result = IMHttpHelper.easyPOST(url, params, http_listener);
        if (!b_result) {
            return -30;
        }
        return 0;
    }

    /**
     * Fetches the message-monitor config with a GET to the given URL. Guarded like queryIMConfig,
     * with one request at a time and a 15 s base gap. Returns 0 when sent, -1 for an empty URL, -2
     * offline, -10 when pending or when the GET can't start, and -11 when throttled.
     */
    public int queryMessageMonitorConfig(String url) {
        if (null == url || url.isEmpty()) {
            return -1;
        }
        int net_type = this.getNetworkType();
        if (0 == net_type) {
            return -2;
        }
        // 防止过快地请求
        synchronized (this) {
            if (this.mQueryIMMessageMonitorPending) {
                return -10;
            }
            // With 4 failures the wait is 15+20=35 s; the 180 s cap is reached at 33 failures.
            long query_interval = this.mQueryIMMessageMonitorInterval + this.mQueryIMMessageMonitorFailedCount * 5 * 1000;
            if (query_interval > 180 * 1000) {
                query_interval = 180 * 1000;
            }
            long diff_time = Math.abs(System.currentTimeMillis() - this.mQueryIMMessageMonitorTime);
            if (diff_time < query_interval) {
                return -11;
            }
            this.mQueryIMMessageMonitorPending = true;
            this.mQueryIMMessageMonitorTime = System.currentTimeMillis();
        }

        // ---------------------------------------------------------------------------------------------------------------- //
        // HTTP请求
        // ---------------------------------------------------------------------------------------------------------------- //
        final IMBridger.IMReportMessageState monitor = new IMBridger.IMReportMessageState();
        monitor.begin("QUERY_IM_MESSAGE_MONITOR", url);
        // dldt is year_month_day_hour_quarter, where quarter is minute/15: minute 37 gives 2, so
        // every request in the same 15-minute slot of an hour sends the same value.
        StringBuilder dldt = new StringBuilder();
        Calendar c = Calendar.getInstance();
        if (null != c) {
            dldt.append(c.get(Calendar.YEAR)+"_");
            dldt.append((c.get(Calendar.MONTH)+1)+"_");
            dldt.append(c.get(Calendar.DAY_OF_MONTH)+"_");
            dldt.append(c.get(Calendar.HOUR_OF_DAY)+"_");
            dldt.append((c.get(Calendar.MINUTE)/15));
        }
        else {
            dldt.append(System.currentTimeMillis()/1000);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("dldt", dldt.toString());
        boolean result = IMHttpHelper.easyGET(url, params, new IMHttpClient.CMHttpEventListener() {
            public void onCMHttpEventFailed(IMHttpRequest request_http, IMHttpResponse response_http) {
                if (null != request_http && null != response_http) {
                    URL url = request_http.getUrl();
                    if (null != url) {
                        IMBaseHelper.this.defaultIMRequestStatListener.onIMRequest(url.toString(), false
                                , response_http.mResponseTimestamp-request_http.mRequestTimestamp
                                , request_http.mRequestTimestamp
                                , response_http.mResponseTimestamp
                                , response_http.mErrorCode
                                , getRequestLog(request_http, response_http)
                                , request_http.mMonitorData.exception);
                    }
                }
                if (null != response_http) {
                    monitor.end(response_http.mResponseCode, -100, response_http.mErrorCode, true);
                }
                else {
                    monitor.end(-100, -100, -100, false);
                }
                synchronized (IMBaseHelper.this) {
                    IMBaseHelper.this.mQueryIMMessageMonitorFailedCount += 1;
                    IMBaseHelper.this.mQueryIMMessageMonitorPending = false;
                }
            }
            public void onCMHttpEventSuccessed(IMHttpRequest request_http, IMHttpResponse response_http) {
                if (null != request_http && null != response_http) {
                    URL url = request_http.getUrl();
                    if (null != url) {
                        IMBaseHelper.this.defaultIMRequestStatListener.onIMRequest(url.toString(), true
                                , response_http.mResponseTimestamp-request_http.mRequestTimestamp
                                , request_http.mRequestTimestamp
                                , response_http.mResponseTimestamp
                                , response_http.mErrorCode
                                , response_http.mErrorMsg
                                , null);
                    }
                }
                String content = null;
                if (null != response_http) {
                    content = response_http.getStringContent();
                    monitor.end(response_http.mResponseCode, 0, response_http.mErrorCode, true);
                }
                else {
                    monitor.end(0, 0, 0, true);
                }
                // 1. 应用配置
                int result = IMCore.applyMessageMonitorConfig(content);
                // The content is stored with setIMMonitorConfig only when IMCore accepted it
                // (result 0); either way the success callback resets the failure count.
                if (0 == result) {
                    IMCore.setIMMonitorConfig(content);
                }
                synchronized (IMBaseHelper.this) {
                    IMBaseHelper.this.mQueryIMMessageMonitorFailedCount = 0;
                    IMBaseHelper.this.mQueryIMMessageMonitorPending = false;
                }
            }
        });
        // A GET that can't start counts as a failure, lengthening the next wait, and returns the
        // same -10 used for a pending request.
        if (!result) {
            synchronized (this) {
                this.mQueryIMMessageMonitorFailedCount += 1;
                this.mQueryIMMessageMonitorPending = false;
                return -10;
            }
        }

        return 0;
    }

    /**
     * Same debug/release selection as getQueryIMConfigURL, over the upload-token URLs.
     */
    public String getQueryUploadTokenS3URL() {
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (null == config) {
            return null;
        }
        String url = config.mIMQueryUploadTokenURL;
        if (config.mIsDebugMode) {
            url = config.mIMQueryUploadTokenURL_DEBUG;
        }
        if (null == url || url.isEmpty()) {
            return null;
        }
        return url;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // SHA1
    public String getAppSignSHA1() {
        // SHA-1 of the first signing certificate's bytes as upper-case hex, 40 characters, cached
        // once non-empty. GET_SIGNATURES fills pi.signatures; a missing array or any other failure
        // is caught and yields null, which is not cached.
        if (null != this.mAppSignSHA1 && this.mAppSignSHA1.length() > 0) {
            return this.mAppSignSHA1;
        }

        // ---------------------------------------------------------------- //
        // 1. 获取APP对象
        // ---------------------------------------------------------------- //
        Application app = this.getApplication();
        if (null == app) {
            return null;
        }

        //
        PackageManager pm = app.getPackageManager();
        if (null == pm) {
            return null;
        }
        String public_key_str = null;
        try {
            PackageInfo pi = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = pi.signatures;
            byte[] certcontent = signatures[0].toByteArray();
            public_key_str = IMBaseHelper.getSHA1(certcontent);
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        if (null != public_key_str && public_key_str.length() > 0) {
            public_key_str = public_key_str.toUpperCase();
        }

        // ---------------------------------------------------------------- //
        // 3. 给相应的值，并返回
        // ---------------------------------------------------------------- //
        synchronized (this) {
            // The first non-empty value stored stays; a null result leaves the field empty so the
            // next call retries.
            if (null == this.mAppSignSHA1 || this.mAppSignSHA1.isEmpty()) {
                this.mAppSignSHA1 = public_key_str;
            }
        }

        return public_key_str;
    }

    /**
     * Hashes the UTF-8 bytes and returns upper-case hex, unlike getSHA1(byte[]), which returns
     * lower case; null or empty text gives null.
     */
    public static String getSHA1(String content) {
        if (null == content || content.length() <= 0) {
            return null;
        }
        byte[] buffer = null;
        try {
            buffer = content.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        String sha1 = IMBaseHelper.getSHA1(buffer);
        if (null != sha1 && sha1.length() > 0) {
            sha1 = sha1.toUpperCase();
        }
        return sha1;
    }
    /**
     * Returns the lower-case hex of the 20-byte SHA-1 digest, or null for empty input or when the
     * digest can't be computed, since byte2hex(null) is null.
     */
    public static String getSHA1(byte[] content) {
        if (null == content || content.length <= 0) {
            return null;
        }
        byte[] buffer = null;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(content);
            buffer = sha1.digest();
        }
        catch(NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        return byte2hex(buffer);
    }
    /**
     * Each byte is masked with 0xFF to 0..255 and written as two lower-case hex digits, padding a
     * single digit with 0: bytes {10, -1} give "0aff".
     */
    public static String byte2hex(byte[] b) {
        if (null == b || b.length <= 0) {
            return null;
        }
        String hs = "";
        String stmp = "";
        for (int n=0;n<b.length;n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            if (stmp.length()==1) {
                hs=hs+"0"+stmp;
            }
            else{
                hs=hs+stmp;
            }
        }
        return hs;
    }

    /**
     * Zips the IM log directory plus caller-given directories and files into an archive at the
     * path getFileBasePath gives for uid + ".zip", and returns that path. Needs the current user
     * id and returns null without one or when the archive can't be opened. Map keys go in the
     * first argument and values in the position where the log directory call passes "/IM/logs/".
     */
    public String zipUserLog(Map<String, String> dirs, Map<String, String> files) {
        String uid = LVIMSDK.sharedInstance().getUserID();
        if (null == uid || uid.isEmpty()) {
            return null;
        }
        String zfpath = this.getFileBasePath(uid+".zip");
        if (null == zfpath || zfpath.isEmpty()) {
            return null;
        }
        IMZFile zf = new IMZFile();
        int result = zf.open(zfpath, true);
        if (0 != result) {
            zf.remove();
            return null;
        }
        // 添加IM的日志文件夹
        zf.addPath(this.getLogPath(), null, "/IM/logs/", 0);
        // 添加外部的文件夹
        if (null != dirs && dirs.size() > 0) {
            for (Map.Entry<String, String> e:dirs.entrySet()) {
                zf.addPath(e.getKey(), null, e.getValue(), 0);
            }
        }
        // 添加外部的文件
        if (null != files && files.size() > 0) {
            for (Map.Entry<String, String> e:files.entrySet()) {
                zf.addFile(e.getKey(), e.getValue());
            }
        }
        zf.close();

        return zfpath;
    }

    /**
     * Start time of the last log upload; uploadUserLog ignores calls within 60 s of it.
     */
    private long mUploadUserLogTime = 0;
    /**
     * True while an upload is running; volatile because it is read outside the lock and cleared
     * from uploader callbacks on other threads.
     */
    private volatile boolean mUploadingUserLogState = false;
    /**
     * Reads ultype, ulurl, dlurl and rpurl from params and runs the upload on a new thread, so the
     * caller never waits for zipping. The quick unsynchronized busy check drops calls while an
     * upload runs; the worker repeats the check under the lock.
     */
    public void uploadUserLogByParams(Map<String, String> params, Map<String, String> pathes, Map<String, String> files) {
        if (null == params || params.size() <= 0) {
            return;
        }
        if (this.mUploadingUserLogState) {
            return;
        }
        final String ulType = params.get("ultype");
        final String ulUrl = params.get("ulurl");
        final String dlUrl = params.get("dlurl");
        final String rpUrl = params.get("rpurl");

        new Thread(new Runnable() {
           public void run() {
               IMBaseHelper.this.uploadUserLog(ulType, ulUrl, dlUrl, rpUrl, pathes, files);
           }
        }).start();
    }

    /**
     * Gives up within 60 s of the last start or while busy; otherwise marks busy and stamps the
     * time under the lock. An empty type defaults to s3, the only type handled, and other types
     * just clear the flag. With result 0 the flag stays set until the uploader callback clears it,
     * while a nonzero result clears it here.
     */
    protected void uploadUserLog(String ultype, String ulurl, String dlurl, String rpurl, Map<String, String> pathes, Map<String, String> files) {
        // 参数判断
        long now_time = System.currentTimeMillis();
        // Checked before the lock, against the time stamped by the last call that got through the
        // lock.
        if (Math.abs(now_time - this.mUploadUserLogTime) < 60 * 1000) {
            return;
        }

        synchronized (this) {
            if ( this.mUploadingUserLogState) {
                return;
            }
            this.mUploadingUserLogState = true;
            this.mUploadUserLogTime = System.currentTimeMillis();
        }

        // 根据类型上传日志
        String fname = null;
        if (null == ultype || ultype.isEmpty()) {
            ultype = "s3";
        }
        int result = 0;
        // contentEquals is case-sensitive, so "S3" is treated as an unknown type.
        if (ultype.contentEquals("s3")) {
            fname = this.zipUserLog(pathes, files);
            result = this.uploadUserLogToS3(fname, ulurl, dlurl, rpurl);
        }
        else {
            this.mUploadingUserLogState = false;
        }
        if (0 == result) {
            // UPLOADING
        }
        else {
            this.mUploadingUserLogState = false;
        }
    }

    /**
     * Starts an asynchronous upload of fname; returns 0 when started, -1 with no file, and
     * uploader codes shifted by -10000, e.g. -2 becomes -10002, so they can't be confused with -1.
     * The success callback reports the outcome to freport_url.
     */
    protected int uploadUserLogToS3(String fname, String fupload_url, String fdownload_url, String freport_url) {
        if (null == fname || fname.isEmpty()) {
            return -1;
        }
        final long ul_begin_time = System.currentTimeMillis();
        IMUploadListener listener = new IMUploadListener() {
            public void onIMUploadProgress(IMUploaderContext context) {
                ;
            }
            public void onIMUploadSuccessed(IMUploaderContext context) {
                // 1. 修改状态
                IMBaseHelper.this.mUploadingUserLogState = false;

                // 2. 得到文件下载地址
                String dl_url = null;
                boolean is_upload_successed = true;
                // Success needs a valid context whose upload model carries a non-empty fdl
                // download URL; anything else is reported as ecode -1, still with rcode 200.
                if (null != context && !context.invalid()) {
                    if (null != context.mUploadModel && null != context.mUploadModel.data) {
                        dl_url = context.mUploadModel.data.fdl;
                    }
                    if (null == dl_url || dl_url.isEmpty()) {
                        is_upload_successed = false;
                    }
                }
                else {
                    is_upload_successed = false;
                }

                long ul_end_time = System.currentTimeMillis();
                long ul_delay = (ul_end_time-ul_begin_time);
                // 3. 日志记录
                IMCore.writeLogContent(true, "IM_USER_LOG_UPLOAD_TO_S3_RESPONSE("+is_upload_successed+") ULDELAY("+ul_delay+") RPURL("+freport_url+") DLURL("+dl_url+")");
                // 4. 上报上传结果
                IMBaseHelper.this.reportUploadUserLog(is_upload_successed ? 0 : -1, 200, freport_url, dl_url, ul_delay);
            }
            // Failure only clears the busy flag and logs; nothing is posted to the report URL.
            public void onIMUploadFailed(IMUploaderContext context, int ecode, String emsg, int rcode, String rmsg) {
                // 1. 修改状态
                IMBaseHelper.this.mUploadingUserLogState = false;

                long ul_end_time = System.currentTimeMillis();
                long ul_delay = (ul_end_time-ul_begin_time);
                // 2. 日志记录
                IMCore.writeLogContent(true, "IM_USER_LOG_UPLOAD_TO_S3_FAILED ECODE("+ecode+") RCODE("+rcode+") ULDELAY("+ul_delay+") EMSG("+emsg+") RMSG("+rmsg+") RPURL("+freport_url+")");
            }
        };
        int result = IMUploaderHelper.uploadUserLogToAS3(fname, listener);
        if (0 != result) {
            return result-10000;
        }
        return 0;
    }

    /**
     * Posts the outcome codes, download URL and upload time in ms together with the common signed
     * parameters. Always returns 0, including when there is no report URL; the post result and the
     * reply are only logged.
     */
    protected int reportUploadUserLog(int ecode, int rcode, String freport_url, String fdownload_url, long ul_delay) {
        if (null == freport_url || freport_url.isEmpty()) {
            return 0;
        }
        // 参数
        Map<String, String> params = this.getHttpCommonParams();
        params.put("ecode", ""+ecode);
        params.put("rcode", ""+rcode);
        params.put("dlUrl", ""+fdownload_url);
        params.put("ulDelay", ""+ul_delay);

        // 回调
        IMHttpClient.CMHttpEventListener http_listener = new IMHttpClient.CMHttpEventListener() {
            public void onCMHttpEventFailed(IMHttpRequest request_http, IMHttpResponse response_http) {
                int ecode = 0;
                int rcode = 0;
                String rmsg = "";
                if (null != response_http) {
                    ecode = response_http.mErrorCode;
                }
                if (null != response_http) {
                    rcode = response_http.mResponseCode;
                }
                if (null != response_http) {
                    rmsg = response_http.mResponseMessage;
                }
                // 日志
                IMCore.writeLogContent(true, "IM_USER_LOG_REPORT_FAILED ECODE("+ecode+") RCODE("+rcode+") ULDELAY("+ul_delay+") RPURL("+freport_url+") DLURL("+fdownload_url+") RMSG("+rmsg+")");
            }
            public void onCMHttpEventSuccessed(IMHttpRequest request_http, IMHttpResponse response_http) {
                int ecode = 0;
                int rcode = 0;
                if (null != response_http) {
                    ecode = response_http.mErrorCode;
                }
                if (null != response_http) {
                    rcode = response_http.mResponseCode;
                }

                // 日志
                IMCore.writeLogContent(true, "IM_USER_LOG_REPORT_RESPONSE ECODE("+ecode+") RCODE("+rcode+") ULDELAY("+ul_delay+") RPURL("+freport_url+") DLURL("+fdownload_url+")");
            }
        };

        // 请求
        boolean result = IMHttpHelper.easyPOST(freport_url, params, http_listener);
        // 日志
        IMCore.writeLogContent(true, "IM_USER_LOG_REPORTING("+result+") ECODE("+ecode+") RCODE("+rcode+") ULDELAY("+ul_delay+") RPURL("+freport_url+") DLURL("+fdownload_url+")");

        return 0;
    }

    /**
     * Returns an empty string when either side is missing, otherwise both toString forms joined;
     * used as the content of failure statistics.
     */
    private static String getRequestLog(IMHttpRequest request, IMHttpResponse response) {
        if (null == request || null == response) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("CMHttpRequest=").append(request.toString());
        sb.append(", ");
        sb.append("CMHttpResponse=").append(response.toString());
        return sb.toString();
    }

    /**
     * Snapshot of operator and SIM system properties read through IMCore.getSystemProperty. Each
     * value is split on commas into an array, and a missing or empty property leaves its array
     * null.
     */
    public static class IMSimCardInfo {
        public String[] iso_mcc_mnc;
        public String[] iso_country;
        public String[] iso_roaming;
        public String[] sim_mcc_mnc;
        public String[] sim_country;

        /**
         * Leaves every array null, so invalid() is true until refresh runs.
         */
        public IMSimCardInfo() {

        }
        public IMSimCardInfo(boolean is_need_refresh) {
            if (is_need_refresh) {
                this.refresh();
            }
        }

        /**
         * Invalid when either the operator or the SIM numeric list is missing or empty; the
         * country and roaming arrays are not checked.
         */
        public boolean invalid() {
            if (null == this.iso_mcc_mnc || this.iso_mcc_mnc.length <= 0) {
                return true;
            }
            if (null == this.sim_mcc_mnc || this.sim_mcc_mnc.length <= 0) {
                return true;
            }
            return false;
        }

        /**
         * Re-reads all five properties, replacing the earlier arrays, with null where a property
         * is now empty.
         */
        public void refresh() {
            this.iso_mcc_mnc = this.getItem("gsm.operator.numeric");
            this.iso_country = this.getItem("gsm.operator.iso-country");
            this.iso_roaming = this.getItem("gsm.operator.isroaming");
            this.sim_mcc_mnc = this.getItem("gsm.sim.operator.numeric");
            this.sim_country = this.getItem("gsm.sim.operator.iso-country");
        }

        /**
         * A value "a,b" gives two entries and a value without commas gives one; an empty key or
         * value gives null.
         */
        private String[] getItem(String key) {
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            String value = IMCore.getSystemProperty(key, null);
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            return value.split(",");
        }
    }
}
