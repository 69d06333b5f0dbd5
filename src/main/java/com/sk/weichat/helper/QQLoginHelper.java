/*
 * Runs QQ login through the Tencent SDK and hands the result to LoginActivity. login opens the
 * SDK's login UI with the listener from getLoginListener. On completion, the openid and access
 * token are read from the JSON response and forwarded; errors and cancellation only show a toast.
 */
package com.sk.weichat.helper;

import android.app.Activity;
import android.content.Context;

import com.sk.weichat.bean.QQLoginResult;
import com.sk.weichat.ui.account.LoginActivity;
import com.sk.weichat.util.AppInstallChecker;
import com.sk.weichat.util.ToastHelper;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weapp.faceline.R;

import org.json.JSONObject;

public class QQLoginHelper {
    public static final String APP_ID = "101000000";

    public static boolean isQQInstalled(Context ctx) {
        // Installation is detected by looking up the QQ app's package name.
        return AppInstallChecker.isInstalled(ctx, "com.tencent.mobileqq");
    }

    public static void login(Activity activity) {
        Tencent.createInstance(APP_ID, activity.getApplicationContext()).login(activity, "all", getLoginListener(activity));
    }

    public static IUiListener getLoginListener(Context ctx) {
        return new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // optString returns an empty string for a missing key, so LoginActivity may
                // receive an empty openid or token.
                JSONObject json = (JSONObject) response;
                QQLoginResult result = new QQLoginResult();
                result.setOpenid(json.optString("openid"));
                result.setAccessToken(json.optString("access_token"));
                LoginActivity.startFromQQ(ctx, result);
            }

            @Override
            public void onError(UiError error) {
                ToastHelper.showToast(ctx, ctx.getString(R.string.tip_login_secure_place_holder, error.errorMessage));
            }

            @Override
            public void onCancel() {
                ToastHelper.showToastRes(ctx, R.string.tip_third_login_cancelled);
            }
        };
    }
}
