/*
 * Keeps one lazily created, process-wide helper that opens the SQLite file at
 * AppPreferences.getDbPath and reopens it whenever the handle is missing or closed. initDatabase
 * only creates the file's parent folder, so it is meant to run before the first open, because
 * openOrCreateDatabase does not create missing folders.
 */
package com.belvivio.applock.util.database;

import android.database.sqlite.SQLiteDatabase;

import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.MyApplication;

import java.io.File;

/**
 * One shared database at the path stored by MyApplication.initDatabase (AppPreferences.getDbPath).
 */
public class DatabaseHelper {
    private static DatabaseHelper instance;
    private SQLiteDatabase database;

    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    /**
     * Makes the folder that will hold the database file.
     */
    public void initDatabase() {
        File parent = new File(AppPreferences.getDbPath(MyApplication.getAppContext())).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    public synchronized void openDatabase() {
        // The handle is also reopened after a close, so callers get an open handle even after
        // someone closes the shared one.
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openOrCreateDatabase(AppPreferences.getDbPath(MyApplication.getAppContext()), null);
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        openDatabase();
        return database;
    }

    public void executeSql(String sql) {
        getWritableDatabase().execSQL(sql);
    }
}
