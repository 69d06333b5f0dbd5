// Stand-in for the QQ sign-in SDK (sign-in service): login hands the request to the QQ app by intent; that app's
// answer comes back to the activity's onActivityResult, and onActivityResultData hands it to the listener:
// the extra key_response (JSON), or key_error_code and key_error_msg. It never answers by itself.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        activity.startActivityForResult(new Intent("com.tencent.mobileqq.LOGIN").setPackage("com.tencent.mobileqq")
                .putExtra("appId", appId).putExtra("scope", scope), 11101);
        return 0;
    }

    /**
     * requestCode is ignored in this stub, so any result reaches the listener, unlike the SDK,
     * which handles only results for its own request codes.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else if (data.getIntExtra("key_error_code", 0) != 0) {
            listener.onError(new UiError(data.getIntExtra("key_error_code", 0), data.getStringExtra("key_error_msg")));
        } else {
            try {
                listener.onComplete(new JSONObject(data.getStringExtra("key_response")));
            } catch (Exception e) {
                listener.onError(new UiError(-4, e.getMessage()));
            }
        }
        return true;
    }
}
