/*
 * Typed wrappers over one private preferences file, opened again on every call. All writes use
 * apply, which updates memory at once and saves to disk in the background.
 */
package com.sk.weichat.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefHelper {
    private static SharedPreferences prefs(Context ctx) {
        // Every key in the app shares this single file, so key names must not collide.
        return ctx.getSharedPreferences("faceline", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context ctx, String key) {
        // An absent key reads as false.
        return prefs(ctx).getBoolean(key, false);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context ctx, String key, int defaultValue) {
        return prefs(ctx).getInt(key, defaultValue);
    }

    public static void putInt(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).apply();
    }

    public static String getString(Context ctx, String key) {
        // An absent key reads as null.
        return getString(ctx, key, null);
    }

    public static String getString(Context ctx, String key, String defaultValue) {
        return prefs(ctx).getString(key, defaultValue);
    }

    public static void putString(Context ctx, String key, String value) {
        // Passing a null value removes the key, as SharedPreferences.Editor does.
        prefs(ctx).edit().putString(key, value).apply();
    }
}
