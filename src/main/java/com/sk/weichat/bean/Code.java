/*
 * Read-only holder for a single code string, with no setter.
 */
package com.sk.weichat.bean;

public class Code {
    private String code;

    public String getCode() {
        return code;
    }
}
