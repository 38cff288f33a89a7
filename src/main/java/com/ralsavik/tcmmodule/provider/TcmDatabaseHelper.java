/*
 * Opens the single SQLite database file behind the provider at version 15 and builds its eleven
 * tables and four indexes when the file is first created. One process-wide instance is kept, built
 * from the application context and chosen by platform level, so newer devices pass a default
 * corruption handler. Every lifecycle callback forwards to a DatabaseMigrator: create wraps the
 * schema between its pre- and post-create hooks, open turns on foreign keys for writable
 * connections before the open hook, and upgrade hands both versions to the migrator.
 */
package com.ralsavik.tcmmodule.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class TcmDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "a";
    /**
     * Lazily created by getInstance and shared by every caller for the life of the process.
     */
    private static TcmDatabaseHelper instance;
    private final DatabaseMigrator migrator;
    private final Context context;

    /**
     * Returns the shared helper, building it on the first call; later calls ignore their context
     * argument. The application context is stored rather than the caller's, so the static instance
     * does not hold an activity or service.
     */
    public static TcmDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static TcmDatabaseHelper createInstance(Context context) {
        // Level 11 is where SQLiteOpenHelper gained the constructor taking a DatabaseErrorHandler,
        // so older devices use the plain constructor.
        if (Build.VERSION.SDK_INT < 11) {
            return createLegacyInstance(context);
        }
        return createModernInstance(context);
    }

    private static TcmDatabaseHelper createLegacyInstance(Context context) {
        return new TcmDatabaseHelper(context);
    }

    private TcmDatabaseHelper(Context context) {
        // No custom cursor factory; raising the version number makes SQLiteOpenHelper call
        // onUpgrade with the old number, which the migrator compares against 15.
        super(context, "tcmapplication.db", null, 15);
        this.context = context;
        this.migrator = new DatabaseMigrator();
    }

    @TargetApi(11)
    private static TcmDatabaseHelper createModernInstance(Context context) {
        return new TcmDatabaseHelper(context, new DefaultDatabaseErrorHandler());
    }

    @TargetApi(11)
    private TcmDatabaseHelper(Context context, DatabaseErrorHandler dbErrorHandler) {
        super(context, "tcmapplication.db", null, 15, dbErrorHandler);
        this.context = context;
        this.migrator = new DatabaseMigrator();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The pre- and post-create hooks bracket the schema statements. onCreate runs only for a
        // file with no stored version, so a fresh install never reaches onUpgrade.
        migrator.onPreCreate(context, db);
        db.execSQL("CREATE TABLE IF NOT EXISTS band_sleep_state ( _id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, date TEXT NOT NULL, timeoffset INTEGER, starttime INTEGER NOT NULL, endtime INTEGER NOT NULL, states TEXT NOT NULL  );");
        db.execSQL("CREATE TABLE IF NOT EXISTS datapages ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pageindex INTEGER NOT NULL, ver INTEGER NOT NULL, mode INTEGER NOT NULL, starttime INTEGER NOT NULL, millisec INTEGER NOT NULL, datalen INTEGER NOT NULL, raw BLOB NOT NULL  );");
        db.execSQL("CREATE INDEX IDX_DATAPAGES_VER  ON datapages ( ver );");
        db.execSQL("CREATE TABLE IF NOT EXISTS news ( _id INTEGER PRIMARY KEY AUTOINCREMENT, news_id TEXT NOT NULL, date TEXT NOT NULL, unread INTEGER NOT NULL, article TEXT NOT NULL, author TEXT NOT NULL, news_link TEXT NOT NULL  );");
        // The metadata column is part of the fresh schema, matching what the version-15 upgrade
        // adds to older files.
        db.execSQL("CREATE TABLE IF NOT EXISTS rawdata ( _id INTEGER PRIMARY KEY AUTOINCREMENT, sync INTEGER NOT NULL, device_id TEXT NOT NULL, fw_ver INTEGER NOT NULL, type INTEGER NOT NULL, mode INTEGER NOT NULL, starttime INTEGER NOT NULL, timestamp INTEGER NOT NULL, millisec INTEGER, length INTEGER NOT NULL, raw BLOB NOT NULL, metadata TEXT  );");
        db.execSQL("CREATE TABLE IF NOT EXISTS read_ecg_index ( _id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, page INTEGER NOT NULL  );");
        db.execSQL("CREATE TABLE IF NOT EXISTS relax_index ( _id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, date TEXT NOT NULL, enddate TEXT NOT NULL, timeoffset INTEGER, starttime INTEGER NOT NULL, endtime INTEGER NOT NULL, rate INTEGER NOT NULL, hr TEXT NOT NULL, relax TEXT NOT NULL  );");
        db.execSQL("CREATE TABLE IF NOT EXISTS sleep_report ( _id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, date TEXT NOT NULL, timeoffset INTEGER, slp_time INTEGER NOT NULL, slpoff_time INTEGER NOT NULL, report TEXT NOT NULL, stage TEXT NOT NULL, posture TEXT NOT NULL, rest_hr INTEGER, appendix TEXT  );");
        db.execSQL("CREATE TABLE IF NOT EXISTS symptom_record ( _id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, date TEXT NOT NULL, time_index INTEGER, modified INTEGER, symptoms TEXT NOT NULL, manual_symptoms TEXT  );");
        db.execSQL("CREATE TABLE IF NOT EXISTS task_ecg_index ( _id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, device_id TEXT NOT NULL, task_id INTEGER NOT NULL, date TEXT NOT NULL, record_time INTEGER NOT NULL, rr_timestamp INTEGER NOT NULL  );");
        db.execSQL("CREATE INDEX IDX_TASK_ECG_INDEX_TASK_ID  ON task_ecg_index ( task_id );");
        db.execSQL("CREATE TABLE IF NOT EXISTS task_hwwear_index ( _id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, task_id INTEGER NOT NULL, start_time INTEGER NOT NULL, end_time INTEGER NOT NULL, wear_time INTEGER NOT NULL  );");
        db.execSQL("CREATE INDEX IDX_TASK_HWWEAR_INDEX_TASK_ID  ON task_hwwear_index ( task_id );");
        db.execSQL("CREATE TABLE IF NOT EXISTS task_questionnaire ( _id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, task_id INTEGER NOT NULL, date TEXT NOT NULL, quest_id TEXT NOT NULL, attribute TEXT, answers TEXT NOT NULL  );");
        db.execSQL("CREATE INDEX IDX_TASK_QUESTIONNAIRE_TASK_ID  ON task_questionnaire ( task_id );");
        migrator.onPostCreate(context, db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Foreign keys are a per-connection SQLite setting that is off by default, so it is
        // applied on every open; read-only connections are left unchanged.
        super.onOpen(db);
        if (!db.isReadOnly()) {
            enableForeignKeys(db);
        }
        migrator.onOpen(context, db);
    }

    private void enableForeignKeys(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT < 16) {
            enableForeignKeysPragma(db);
        } else {
            enableForeignKeysApi16(db);
        }
    }

    private void enableForeignKeysPragma(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    @TargetApi(16)
    private void enableForeignKeysApi16(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called only when the stored version is below 15, e.g. 14 to 15, which adds
        // rawdata.metadata; a file already at 15 never gets here.
        migrator.onUpgrade(context, db, oldVersion, newVersion);
    }
}
