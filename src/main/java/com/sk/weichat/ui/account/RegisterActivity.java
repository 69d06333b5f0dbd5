/*
 * A screen whose static launcher packs the caller's registration inputs into intent extras before
 * starting it.
 */
package com.sk.weichat.ui.account;

import android.content.Context;
import android.content.Intent;

import com.sk.weichat.ui.base.BaseActivity;

public class RegisterActivity extends BaseActivity {
    /**
     * The extras use the keys areaCode, phone, password, thirdToken and thirdTokenType. No
     * new-task flag is added, so ctx should be an activity.
     */
    public static void start(Context ctx, int areaCode, String phone, String password, String thirdToken, String thirdTokenType) {
        Intent intent = new Intent(ctx, RegisterActivity.class);
        intent.putExtra("areaCode", areaCode);
        intent.putExtra("phone", phone);
        intent.putExtra("password", password);
        intent.putExtra("thirdToken", thirdToken);
        intent.putExtra("thirdTokenType", thirdTokenType);
        ctx.startActivity(intent);
    }
}
