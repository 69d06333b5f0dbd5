/*
 * Copies the stored access token into the static HttpUtils.accessToken, which requests add when
 * they ask for it.
 */
package com.sk.weichat.util;

import android.content.Context;

import com.xuan.xuanhttplibrary.okhttp.HttpUtils;

public class SecurityInitHelper {
    public static void init(Context ctx) {
        HttpUtils.accessToken = SharedPrefHelper.getString(ctx, "access_token");
    }
}
