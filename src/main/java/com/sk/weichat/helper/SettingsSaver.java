/*
 * Saves the login settings block as a JSON string in shared preferences. A null settings object
 * leaves any previously saved value in place.
 */
package com.sk.weichat.helper;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.sk.weichat.bean.LoginAuto;
import com.sk.weichat.util.SharedPrefHelper;

public class SettingsSaver {
    public static void save(Context ctx, LoginAuto.Settings settings) {
        if (settings != null) {
            SharedPrefHelper.putString(ctx, "login_settings", JSON.toJSONString(settings));
        }
    }
}
