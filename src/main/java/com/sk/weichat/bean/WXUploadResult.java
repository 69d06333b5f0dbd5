/*
 * Carries the code and state from a successful WeChat auth response to LoginActivity.
 */
package com.sk.weichat.bean;

public class WXUploadResult {
    private String code;
    private String state;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
