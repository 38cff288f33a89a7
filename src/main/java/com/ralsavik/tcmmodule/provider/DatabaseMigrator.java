/*
 * Supplies the lifecycle hooks the database helper calls; the create and open hooks do nothing,
 * and the upgrade hook adds a metadata TEXT column to rawdata in its own transaction.
 */
package com.ralsavik.tcmmodule.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseMigrator {
    private static final String TAG = "b";

    public void onPreCreate(Context context, SQLiteDatabase db) {
    }

    public void onPostCreate(Context context, SQLiteDatabase db) {
    }

    public void onOpen(Context context, SQLiteDatabase db) {
    }

    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 15 is the helper's current version, whose create statement for rawdata already
        // has metadata.
        if (oldVersion < 15) {
            boolean success = false;
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE rawdata ADD COLUMN metadata TEXT ");
                success = true;
            } catch (SQLException e) {
            }
            // Commit only when the column was added
            if (success)
                db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
}
