package com.drarovik.timekeeperusls.DBClasses;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database for one unit of work: open(), then getDb(), then close(). The schema
 * itself is created and upgraded by the subclass.
 */
public abstract class DatabaseManager extends SQLiteOpenHelper {
    private SQLiteDatabase db;

    public DatabaseManager(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public DatabaseManager open() {
        db = getWritableDatabase();
        return this;
    }

    @Override
    public synchronized void close() {
        super.close();
        db = null;
    }

    public SQLiteDatabase getDb() {
        return db;
    }
}
