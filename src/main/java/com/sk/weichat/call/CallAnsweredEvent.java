/*
 * Immutable event wrapping the ChatMessage that signalled a call was answered.
 */
package com.sk.weichat.call;

import com.sk.weichat.bean.message.ChatMessage;

public class CallAnsweredEvent {
    public final ChatMessage message;

    public CallAnsweredEvent(ChatMessage message) {
        this.message = message;
    }
}
