package com.sk.weichat.bean;

/**
 * 发送短信验证码的结果
 */
public class Code {
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
