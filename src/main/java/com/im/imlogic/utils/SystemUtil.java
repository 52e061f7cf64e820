package com.im.imlogic.utils;

import android.app.Application;
import android.provider.Settings;

public class SystemUtil {
    // 设备的 Android ID
    public static String getAndroidIDstring(Application application) {
        if (application == null) {
            return null;
        }
        return Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
