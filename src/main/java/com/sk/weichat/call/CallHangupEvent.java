/*
 * Immutable event wrapping the ChatMessage that signalled a call hang-up.
 */
package com.sk.weichat.call;

import com.sk.weichat.bean.message.ChatMessage;

public class CallHangupEvent {
    public final ChatMessage message;

    public CallHangupEvent(ChatMessage message) {
        this.message = message;
    }
}
