/*
 * Answers two yes/no questions: whether a package is installed and whether this app may draw
 * overlays.
 */
package com.sk.weichat.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class AppInstallChecker {
    public static boolean isInstalled(Context ctx, String packageName) {
        try {
            // Flags 0 asks for no extra details. Only NameNotFoundException counts as absent; any
            // other exception propagates.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canDrawOverlays(Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }
}
