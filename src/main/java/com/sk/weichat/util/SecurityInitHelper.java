package com.sk.weichat.util;

import android.content.Context;

import com.xuan.xuanhttplibrary.okhttp.HttpUtils;

/**
 * 安全请求的初始化：把已登录用户的 token 交给 HttpUtils，secure 请求会带上它
 */
public class SecurityInitHelper {
    public static void init(Context ctx) {
        HttpUtils.accessToken = SharedPrefHelper.getString(ctx, "access_token");
    }
}
