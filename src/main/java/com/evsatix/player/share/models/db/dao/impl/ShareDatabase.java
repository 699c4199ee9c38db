/*
 * Keeps the share history in the SQLite table share_file inside share_history.db. getInstance
 * hands out a single helper tied to the current application context. insert writes an entity's
 * nine values as a new row, and getAll reads every row back into entities, newest first by the
 * autoincrement id. The table is created the first time the database is opened, and each call
 * opens it through SQLiteOpenHelper.
 */
package com.evsatix.player.share.models.db.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evsatix.player.common.AppContext;
import com.evsatix.player.share.models.db.entity.ShareFileEntity;

import java.util.ArrayList;
import java.util.List;

/** The share history: one row per file sent. */
public class ShareDatabase extends SQLiteOpenHelper {
    /**
     * Shared helper; getInstance replaces it once the application context it was built with is no
     * longer the current one.
     */
    private static ShareDatabase instance;
    private final Context context;

    private ShareDatabase(Context context) {
        super(context, "share_history.db", null, 1);
        this.context = context;
    }

    /** One database per application context (a new one only where the app starts anew). */
    public static synchronized ShareDatabase getInstance() {
        // Contexts are compared by reference, so any different context object builds a new helper
        // over the same database file name.
        if (instance == null || instance.context != AppContext.getContext()) {
            instance = new ShareDatabase(AppContext.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the indexes that getAll reads: _id is 0, code is 1 and so on
        // to hash at 9.
        db.execSQL("CREATE TABLE share_file (_id INTEGER PRIMARY KEY AUTOINCREMENT, code INTEGER, name TEXT,"
                + " length INTEGER, date TEXT, path TEXT, type INTEGER, direction INTEGER, receiver TEXT, hash TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(ShareFileEntity entity) {
        ContentValues values = new ContentValues();
        values.put("code", entity.getCode());
        values.put("name", entity.getName());
        values.put("length", entity.getLength());
        values.put("date", entity.getDate());
        values.put("path", entity.getPath());
        values.put("type", entity.getType());
        values.put("direction", entity.getDirection());
        values.put("receiver", entity.getReceiver());
        values.put("hash", entity.getHash());
        // AUTOINCREMENT gives each row an _id that grows with every insert, which is the order
        // getAll sorts on; the row id that insert returns is not used.
        getWritableDatabase().insert("share_file", null, values);
    }

    /** All records, newest first. */
    public List<ShareFileEntity> getAll() {
        List<ShareFileEntity> list = new ArrayList<>();
        // Null columns select every column in table order, which the positional getters below
        // depend on; try-with-resources closes the cursor even if a read throws.
        try (Cursor c = getReadableDatabase().query("share_file", null, null, null, null, null, "_id DESC")) {
            while (c.moveToNext()) {
                // Index 0 (_id) is skipped, and indexes 1 to 9 fill the constructor's arguments in
                // the order onCreate declares the columns.
                list.add(new ShareFileEntity(c.getInt(1), c.getString(2), c.getLong(3), c.getString(4),
                        c.getString(5), c.getInt(6), c.getInt(7), c.getString(8), c.getString(9)));
            }
        }
        return list;
    }
}
