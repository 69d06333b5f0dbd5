/*
 * Immutable event bundling a call message's type, chat id, content and int time with the
 * ChatMessage it came from. All fields are set once, in the constructor.
 */
package com.sk.weichat.call;

import com.sk.weichat.bean.message.ChatMessage;

public class CallMessageEvent {
    public final int type;
    public final String chatId;
    public final String content;
    public final int time;
    public final ChatMessage message;

    public CallMessageEvent(int type, String chatId, String content, int time, ChatMessage message) {
        this.type = type;
        this.chatId = chatId;
        this.content = content;
        this.time = time;
        this.message = message;
    }
}
