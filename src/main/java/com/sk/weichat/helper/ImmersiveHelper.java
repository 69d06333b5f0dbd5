/*
 * Lays the window's content out behind a transparent status bar, with stable insets so the layout
 * doesn't jump when system bars show or hide.
 */
package com.sk.weichat.helper;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

public class ImmersiveHelper {
    public static void apply(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
