/*
 * Reads the device model, the OS release name, the ANDROID_ID and this app's own version code,
 * each straight from the platform.
 */
package com.sk.weichat.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfoUtil {
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSerial(Context ctx) {
        // Returns ANDROID_ID under the name serial; the lookup gives null when the setting is
        // unset.
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getVersionCode(Context ctx) {
        try {
            // Uses the int versionCode field. If the app's own package cannot be found, the method
            // returns 0.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
