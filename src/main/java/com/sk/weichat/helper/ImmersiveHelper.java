package com.sk.weichat.helper;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

/**
 * 沉浸式：内容铺到状态栏下，状态栏透明
 */
public class ImmersiveHelper {
    public static void apply(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
