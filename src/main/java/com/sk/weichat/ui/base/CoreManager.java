/*
 * Holds the logged-in user and access token in memory, mirrored in preferences under self_user and
 * access_token, and builds the server config from stored values. The constructor restores both
 * from preferences, and setSelf replaces and persists them. Both then have SecurityInitHelper copy
 * the stored token into HttpUtils, so setSelf must write preferences before that call.
 */
package com.sk.weichat.ui.base;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.sk.weichat.AppConfig;
import com.sk.weichat.bean.User;
import com.sk.weichat.bean.message.ChatMessage;
import com.sk.weichat.util.SecurityInitHelper;
import com.sk.weichat.util.SharedPrefHelper;
import com.sk.weichat.xmpp.XmppManager;

public class CoreManager {
    private final Context context;
    private User self;
    private String token;

    public CoreManager(Context context) {
        this.context = context;
        self = JSON.parseObject(SharedPrefHelper.getString(context, "self_user"), User.class);
        token = SharedPrefHelper.getString(context, "access_token");
        SecurityInitHelper.init(context);
    }

    public AppConfig getConfig() {
        // Read fresh on every call, so an address saved by SetConfigActivity applies without
        // rebuilding this object. The defaults apply only when nothing is stored.
        return new AppConfig(SharedPrefHelper.getString(context, AppConfig.API_ADDRESS, "http://localhost:8092/"),
                SharedPrefHelper.getInt(context, AppConfig.XMPP_PORT, 5222));
    }

    public User getSelf() {
        return self;
    }

    public String getToken() {
        return token;
    }

    public boolean isLogin() {
        // Needs both a user and a non-empty token; a user with an empty token counts as logged
        // out.
        return self != null && !TextUtils.isEmpty(token);
    }

    public void setSelf(User self, String token) {
        this.self = self;
        this.token = token;
        SharedPrefHelper.putString(context, "self_user", JSON.toJSONString(self));
        SharedPrefHelper.putString(context, "access_token", token);
        // Runs after the puts because it reads the token back from preferences. apply() updates
        // the in-memory preferences at once, so the new token is the one it sees.
        SecurityInitHelper.init(context);
    }

    public void addMessage(String toUserId, ChatMessage message) {
        // Throws NullPointerException when no user is set. The send itself runs later on the XMPP
        // thread and is always sent as a one-to-one chat.
        XmppManager.getInstance().sendMessage(self.getUserId(), toUserId, message, false);
    }
}
