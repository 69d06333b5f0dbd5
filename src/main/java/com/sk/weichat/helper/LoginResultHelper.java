/*
 * Turns a login or registration response into the current session and announces finished logins on
 * the EventBus.
 */
package com.sk.weichat.helper;

import android.content.Context;
import android.text.TextUtils;

import com.sk.weichat.bean.LoginRegisterResult;
import com.sk.weichat.bean.User;
import com.sk.weichat.bean.event.MessageLogin;
import com.sk.weichat.ui.base.CoreManager;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import de.greenrobot.event.EventBus;

public class LoginResultHelper {
    public static boolean handleLoginResult(Context ctx, CoreManager coreManager, String phone, String password,
                                            ObjectResult<LoginRegisterResult> result) {
        LoginRegisterResult data = result.getData();
        // A missing body, user id or token counts as a failed login, so the method returns false
        // and leaves CoreManager unchanged.
        if (data == null || TextUtils.isEmpty(data.getUserId()) || TextUtils.isEmpty(data.getAccessToken())) {
            return false;
        }
        User user = new User();
        user.setUserId(data.getUserId());
        // When the server sends no nickname, the phone number is used: an empty nickName with
        // phone "12345" gives a nickname of "12345".
        user.setNickName(TextUtils.isEmpty(data.getNickName()) ? phone : data.getNickName());
        coreManager.setSelf(user, data.getAccessToken());
        return true;
    }

    public static void notifyLogin(Context ctx) {
        EventBus.getDefault().post(new MessageLogin());
    }
}
