/*
 * Shows one non-cancelable progress dialog for the whole app. Showing a new dialog first dismisses
 * the current one, so at most one is tracked at a time.
 */
package com.sk.weichat.helper;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialogHelper {
    private static ProgressDialog dialog;

    public static void showLoading(Context ctx) {
        showMessageDialog(ctx, null);
    }

    public static void showMessageDialog(Context ctx, String message) {
        dismissLoading();
        dialog = new ProgressDialog(ctx);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismissLoading() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The reference is cleared even when the dialog was not showing, so the next call always
        // starts fresh.
        dialog = null;
    }
}
