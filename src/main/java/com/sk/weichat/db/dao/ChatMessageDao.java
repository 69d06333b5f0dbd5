/*
 * Singleton that writes single chat messages into the chat_message table through the application's
 * shared database helper.
 */
package com.sk.weichat.db.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.sk.weichat.MyApplication;
import com.sk.weichat.bean.message.ChatMessage;

public class ChatMessageDao {
    private static final ChatMessageDao instance = new ChatMessageDao();

    public static ChatMessageDao getInstance() {
        return instance;
    }

    public boolean saveMessage(String ownerId, String friendId, ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("packetId", message.getPacketId());
        values.put("ownerId", ownerId);
        values.put("friendId", friendId);
        values.put("type", message.getType());
        values.put("content", message.getContent());
        values.put("timeSend", message.getTimeSend());
        // With CONFLICT_IGNORE, a repeated packetId is a no-op and insert returns -1. The method
        // therefore returns false for a duplicate as well as for an insert error, and true only
        // when a new row is added.
        return MyApplication.getInstance().getDatabase().getWritableDatabase()
                .insertWithOnConflict("chat_message", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }
}
