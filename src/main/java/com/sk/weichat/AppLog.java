/*
 * Thin wrapper that sends info and error messages to the Android log under one shared tag.
 */
package com.sk.weichat;

import android.util.Log;

public class AppLog {
    private static final String TAG = "AppLog";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
