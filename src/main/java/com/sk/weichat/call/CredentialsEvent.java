/*
 * Immutable event pairing an int code with the ChatMessage it relates to.
 */
package com.sk.weichat.call;

import com.sk.weichat.bean.message.ChatMessage;

public class CredentialsEvent {
    public final int code;
    public final ChatMessage message;

    public CredentialsEvent(int code, ChatMessage message) {
        this.code = code;
        this.message = message;
    }
}
