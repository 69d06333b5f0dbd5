package com.sk.weichat.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class LoginRegisterResult {
    private String userId;
    private String nickName;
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

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPayPassword() {
        return payPassword;
    }

    public void setPayPassword(int payPassword) {
        this.payPassword = payPassword;
    }

    public int getIsupdate() {
        return isupdate;
    }

    public void setIsupdate(int isupdate) {
        this.isupdate = isupdate;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public Login getLogin() {
        return login;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public LoginAuto.Settings getSettings() {
        return settings;
    }

    public void setSettings(LoginAuto.Settings settings) {
        this.settings = settings;
    }

    /**
     * 上一次登录的信息
     */
    public static class Login {
        private String serial;

        public String getSerial() {
            return serial;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }
    }
}
