/*
 * Response body of login and registration calls, read-only once parsed. LoginSecureHelper
 * deserializes it, and LoginResultHelper requires userId and accessToken to be non-empty before
 * accepting it as a login.
 */
package com.sk.weichat.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class LoginRegisterResult {
    private String userId;
    private String nickName;
    /**
     * The JSON key is access_token, so renaming this field does not change which key the parser
     * reads.
     */
    @JSONField(name = "access_token")
    private String accessToken;
    private String password;
    private int payPassword;
    private int isupdate;
    private String authKey;
    private Login login;
    private LoginAuto.Settings settings;

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getPassword() {
        return password;
    }

    public int getPayPassword() {
        return payPassword;
    }

    public int getIsupdate() {
        return isupdate;
    }

    public String getAuthKey() {
        return authKey;
    }

    public Login getLogin() {
        return login;
    }

    public LoginAuto.Settings getSettings() {
        return settings;
    }

    public static class Login {
        private String serial;

        public String getSerial() {
            return serial;
        }
    }
}
