package com.sk.weichat.call;

import com.sk.weichat.bean.message.ChatMessage;

/**
 * 通话凭证，code 为 200 时 message 的内容为 "appId|token"
 */
public class CredentialsEvent {
    public final int code;
    public final ChatMessage message;

    public CredentialsEvent(int code, ChatMessage message) {
        this.code = code;
        this.message = message;
    }
}
