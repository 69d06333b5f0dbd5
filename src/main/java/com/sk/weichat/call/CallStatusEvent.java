/*
 * Immutable event wrapping the ChatMessage that reported a call status change.
 */
package com.sk.weichat.call;

import com.sk.weichat.bean.message.ChatMessage;

public class CallStatusEvent {
    public final ChatMessage message;

    public CallStatusEvent(ChatMessage message) {
        this.message = message;
    }
}
