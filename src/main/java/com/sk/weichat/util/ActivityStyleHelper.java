/*
 * Two window helpers for an activity. One gives it a white status bar with dark icons; the other
 * sends the user to the system screen that grants drawing over other apps.
 */
package com.sk.weichat.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

public class ActivityStyleHelper {
    // style 1: a light status bar
    public static void applyStyle(Activity activity, int style) {
        // The style argument is not read, so every call applies the same light look.
        activity.getWindow().setStatusBarColor(Color.WHITE);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void openOverlaySettings(Activity activity, int requestCode) {
        // The package: URI points the settings screen at this app. The outcome returns to the
        // activity's onActivityResult with requestCode.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }
}
