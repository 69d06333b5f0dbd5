/*
 * Singleton that reads and writes the friend table, scoping every row to the owning account
 * through ownerId.
 */
package com.sk.weichat.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sk.weichat.MyApplication;
import com.sk.weichat.bean.Friend;

public class FriendDao {
    private static final FriendDao instance = new FriendDao();

    public static FriendDao getInstance() {
        return instance;
    }

    /**
     * Returns null when the owner has no row for that friend. try-with-resources closes the cursor
     * on every path.
     */
    public Friend getFriend(String ownerId, String friendId) {
        try (Cursor c = MyApplication.getInstance().getDatabase().getReadableDatabase().query("friend",
                new String[]{"userId", "nickName"}, "ownerId = ? AND userId = ?", new String[]{ownerId, friendId},
                null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            Friend friend = new Friend();
            friend.setUserId(c.getString(0));
            friend.setNickName(c.getString(1));
            return friend;
        }
    }

    public void saveFriends(String ownerId, Friend[] friends) {
        SQLiteDatabase db = MyApplication.getInstance().getDatabase().getWritableDatabase();
        // The transaction makes the batch all-or-nothing: endTransaction rolls back unless
        // setTransactionSuccessful ran, so an exception mid-loop leaves the table unchanged.
        db.beginTransaction();
        try {
            for (Friend friend : friends) {
                ContentValues values = new ContentValues();
                values.put("ownerId", ownerId);
                values.put("userId", friend.getUserId());
                values.put("nickName", friend.getNickName());
                // CONFLICT_REPLACE overwrites an existing (ownerId, userId) row, so a friend
                // listed twice keeps the last nickname. Stored friends absent from the list stay.
                db.insertWithOnConflict("friend", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
