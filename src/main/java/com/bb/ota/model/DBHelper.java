/*
 * An SQLite helper for the "info" table of name/value pairs in ota_info.db, kept as one lazily
 * made instance per process. updateInfo writes a pair and replaces any row that has the same name.
 */
package com.bb.ota.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Name and value records of the OTA app, such as "update" once a firmware update is installed.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "ota_info.db";
    private static final int DB_VERSION = 1;
    public static final String TABLE_INFO = "info";
    private static DBHelper instance;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, not the caller's, so an Activity or Service passed in
            // is not held by the singleton.
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_INFO + " (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The value comes before the name in the argument order.
     */
    public void updateInfo(String value, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // CONFLICT_REPLACE on the primary key name makes a second write with the same name replace
        // the old value instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE_INFO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
