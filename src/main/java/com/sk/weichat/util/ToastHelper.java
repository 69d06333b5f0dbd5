/*
 * Shows short toasts from text or a string resource, with fixed messages for server and network
 * errors; every path ends in showToast.
 */
package com.sk.weichat.util;

import android.content.Context;
import android.widget.Toast;

import com.weapp.faceline.R;

public class ToastHelper {
    public static void showToast(Context ctx, String text) {
        // Must be called on a thread with a Looper, normally the main thread.
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context ctx, String text) {
        showToast(ctx, text);
    }

    public static void showToastRes(Context ctx, int resId) {
        showToast(ctx, ctx.getString(resId));
    }

    public static void showRequestError(Context ctx) {
        showToastRes(ctx, R.string.tip_server_error);
    }

    public static void showNetworkError(Context ctx) {
        showToastRes(ctx, R.string.net_exception);
    }
}
