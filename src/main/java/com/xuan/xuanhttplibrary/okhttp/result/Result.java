/*
 * Carries a reply's resultCode and resultMsg. checkSuccess accepts only code 1 and otherwise
 * toasts the server's message or a fallback; checkError matches a single code.
 */
package com.xuan.xuanhttplibrary.okhttp.result;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.weapp.faceline.R;

public class Result {
    public static final int CODE_SUCCESS = 1;
    private int resultCode;
    private String resultMsg;

    public static boolean checkSuccess(Context ctx, Result result) {
        if (result != null && result.resultCode == CODE_SUCCESS) {
            return true;
        }
        // A null result or an empty message falls back to tip_server_error. For example, code 0
        // with the message "bad" toasts "bad" and returns false.
        String msg = result == null || TextUtils.isEmpty(result.resultMsg) ? ctx.getString(R.string.tip_server_error) : result.resultMsg;
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        return false;
    }

    public static boolean checkError(Result result, int errorCode) {
        // A null result never matches, so checkError(null, 0) is false.
        return result != null && result.resultCode == errorCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}
