/*
 * Carries the openid and access token from the QQ login callback to LoginActivity. Either may be
 * an empty string when the response lacks it, because the values are read with optString.
 */
package com.sk.weichat.bean;

public class QQLoginResult {
    private String openid;
    private String accessToken;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
