/*
 * Configures and checks the phone field, relaxing both in private-domain mode, where any non-empty
 * text passes.
 */
package com.sk.weichat.helper;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.sk.weichat.util.ToastHelper;
import com.weapp.faceline.R;

public class PhoneValidator {
    public static void bindInput(EditText phoneEdit, boolean privateDomain) {
        phoneEdit.setInputType(privateDomain ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_PHONE);
    }

    public static boolean isValidPhone(Context ctx, String phone, boolean privateDomain) {
        if (TextUtils.isEmpty(phone)) {
            ToastHelper.showToastRes(ctx, R.string.Input_11_phoneNumber);
            return false;
        }
        // Outside a private domain, only 5 to 15 ASCII digits pass: "12345" is valid, while "1234"
        // and "+12345" are not. Each failure shows its own toast and returns false.
        if (!privateDomain && !phone.matches("\\d{5,15}")) {
            ToastHelper.showToastRes(ctx, R.string.tip_phone_number_invalid);
            return false;
        }
        return true;
    }
}
