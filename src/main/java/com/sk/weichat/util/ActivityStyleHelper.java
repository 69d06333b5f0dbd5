package com.sk.weichat.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

public class ActivityStyleHelper {
    /**
     * @param style 1 为浅色状态栏（白底深色图标），其它为深色状态栏
     */
    public static void applyStyle(Activity activity, int style) {
        View decorView = activity.getWindow().getDecorView();
        if (style == 1) {
            activity.getWindow().setStatusBarColor(Color.WHITE);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            activity.getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    public static void openOverlaySettings(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }
}
