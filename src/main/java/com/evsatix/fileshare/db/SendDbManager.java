/*
 * Keeps send tasks in one SQLite table, with one row per task keyed by its id. insert writes every
 * field, while updateStatus and updateProgress rewrite status, finished bytes and session by id.
 * find and getAll read rows back into SendTaskModel objects in insertion order. Speed is not
 * stored, so rows read back carry a speed of 0.
 */
package com.evsatix.fileshare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evsatix.fileshare.protocol.model.SendTaskModel;
import com.evsatix.fileshare.util.ShareContext;

import java.util.ArrayList;
import java.util.List;

/** The stored send tasks. */
public class SendDbManager extends SQLiteOpenHelper {
    /**
     * Rebuilt by getInstance whenever ShareContext holds a different context.
     */
    private static SendDbManager instance;
    private final Context context;

    private SendDbManager(Context context) {
        super(context, "send_task.db", null, 1);
        this.context = context;
    }

    /** One database per application context (a new one only where the app starts anew). */
    public static synchronized SendDbManager getInstance() {
        // Compares by reference, so the helper is reopened only when ShareContext.init has stored
        // another context object.
        if (instance == null || instance.context != ShareContext.getContext()) {
            instance = new SendDbManager(ShareContext.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the indexes that query reads by: 0 is id, through to 9 for
        // session.
        db.execSQL("CREATE TABLE send_task (id TEXT PRIMARY KEY, imei TEXT, path TEXT, name TEXT, type INTEGER,"
                + " md5 TEXT, length INTEGER, finished INTEGER, status INTEGER, session TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(SendTaskModel model) {
        ContentValues values = new ContentValues();
        values.put("id", model.getId());
        values.put("imei", model.getImei());
        values.put("path", model.getPath());
        values.put("name", model.getFileName());
        values.put("type", model.getType());
        values.put("md5", model.getMd5());
        values.put("length", model.getLength());
        values.put("finished", model.getFinished());
        values.put("status", model.getStatus());
        values.put("session", model.getSessionId());
        // SQLiteDatabase.insert returns -1 instead of throwing on a conflict, so a repeated id
        // leaves the old row as it was.
        getWritableDatabase().insert("send_task", null, values);
    }

    public void updateStatus(String id, byte status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Leaves finished and session unchanged; no row is touched if the id is unknown.
        getWritableDatabase().update("send_task", values, "id = ?", new String[]{id});
    }

    /** Stores the bytes finished with the model's status and session id. */
    public void updateProgress(SendTaskModel model, long finished) {
        ContentValues values = new ContentValues();
        values.put("finished", finished);
        values.put("status", model.getStatus());
        values.put("session", model.getSessionId());
        getWritableDatabase().update("send_task", values, "id = ?", new String[]{model.getId()});
    }

    /** The task stored for this receiver and file, or null. */
    public SendTaskModel find(String imei, String path) {
        // If several rows match, the earliest inserted one wins.
        List<SendTaskModel> tasks = query("imei = ? AND path = ?", new String[]{imei, path});
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /** Every stored task, oldest first. */
    public List<SendTaskModel> getAll() {
        return query(null, null);
    }

    private List<SendTaskModel> query(String selection, String[] args) {
        List<SendTaskModel> tasks = new ArrayList<>();
        // Ordering by rowid returns rows in insertion order; try-with-resources closes the cursor
        // after the loop.
        try (Cursor c = getReadableDatabase().query("send_task", null, selection, args, null, null, "rowid")) {
            while (c.moveToNext()) {
                SendTaskModel model = new SendTaskModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getInt(4), c.getString(5), c.getLong(6));
                model.setFinished(c.getLong(7));
                // Narrowed to a byte, which holds every status from -7 to 5.
                model.setStatus((byte) c.getInt(8));
                model.setSessionId(c.getString(9));
                tasks.add(model);
            }
        }
        return tasks;
    }
}
