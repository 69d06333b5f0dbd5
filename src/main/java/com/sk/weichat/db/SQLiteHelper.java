/*
 * Creates the app's local SQLite database at version 1 with a friend table and a chat_message
 * table.
 */
package com.sk.weichat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {
    public SQLiteHelper(Context context) {
        super(context, "faceline.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Friends are keyed by owner and user id together, so each account on the device keeps its
        // own copy of a shared friend. Messages are keyed by packetId alone.
        db.execSQL("CREATE TABLE friend (ownerId TEXT NOT NULL, userId TEXT NOT NULL, nickName TEXT,"
                + " PRIMARY KEY (ownerId, userId))");
        db.execSQL("CREATE TABLE chat_message (packetId TEXT PRIMARY KEY, ownerId TEXT NOT NULL, friendId TEXT NOT NULL,"
                + " type INTEGER, content TEXT, timeSend INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
