/*
 * Builds and migrates the local SQLite database "miui_sync.db" at schema version 7. The schema has
 * seven mapping tables that share one key/value/guid layout, plus two progress tables for tasks
 * and their details. A fresh install runs the full schema in onCreate. onUpgrade runs each
 * remaining step in order, starting from the old version.
 */
package com.miui.milk.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BackupDatabaseHelper extends SQLiteOpenHelper {

    BackupDatabaseHelper(Context context) {
        super(context, "miui_sync.db", null, 7);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        upgradeTO7(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than 3 get the full version-7 schema at once, and oldVersion is left
        // unchanged. That way none of the ALTER steps below run on tables that already have those
        // columns.
        if (oldVersion < 3) {
            upgradeTO7(db);
        }
        // Each step raises oldVersion so the next block also fires. For example, upgrading from 4
        // runs 4→5, then 5→6, then 6→7 in that order. An ALTER that adds a column which already
        // exists fails, so each step must run exactly once.
        if (oldVersion == 3) {
            upgrade3TO4(db);
            oldVersion++;
        }
        if (oldVersion == 4) {
            upgrade4TO5(db);
            oldVersion++;
        }
        if (oldVersion == 5) {
            upgrade5TO6(db);
            oldVersion++;
        }
        if (oldVersion == 6) {
            upgrade6TO7(db);
            oldVersion++;
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so running it on a database that already has some of
     * these tables creates only the missing ones. The mapping tables use the _key/_value/_guid
     * columns that the tracker stores query.
     */
    private void upgradeTO7(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS groups (_key INTEGER PRIMARY KEY,_value TEXT, _guid TEXT); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts (_key INTEGER PRIMARY KEY,_value TEXT, _guid TEXT); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS calls (_key INTEGER PRIMARY KEY,_value TEXT, _guid TEXT); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS sms (_key INTEGER PRIMARY KEY,_value TEXT, _guid TEXT); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS smsbookmark (_key INTEGER PRIMARY KEY,_value TEXT, _guid TEXT); ");
        //note tables
        db.execSQL("CREATE TABLE IF NOT EXISTS notefolder (_key INTEGER PRIMARY KEY,_value TEXT, _guid TEXT); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS note (_key INTEGER PRIMARY KEY,_value TEXT, _guid TEXT); ");
        //progress tables
        db.execSQL("CREATE TABLE IF NOT EXISTS task"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT,"
                + "type INTEGER DEFAULT 0,"
                + "date INTEGER DEFAULT 0,"
                + "max INTEGER DEFAULT 0,"
                + "current INTEGER DEFAULT 0,"
                + "description TEXT,"
                + "capacity INTEGER DEFAULT 0,"
                + "status_code INTEGER DEFAULT 0,"
                + "status INTEGER DEFAULT 0); ");
        // task_id holds the _id of the parent task row, though no foreign-key constraint is
        // declared. c_new, c_update and c_delete hold per-detail counts.
        db.execSQL("CREATE TABLE IF NOT EXISTS task_detail"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "task_id INTEGER,"
                + "name TEXT,"
                + "title TEXT,"
                + "type INTEGER DEFAULT 0,"
                + "date INTEGER DEFAULT 0,"
                + "status INTEGER DEFAULT 0,"
                + "status_code INTEGER DEFAULT 0,"
                + "max INTEGER DEFAULT 0,"
                + "current INTEGER DEFAULT 0,"
                + "description TEXT,"
                + "c_new INTEGER DEFAULT 0,"
                + "c_update INTEGER DEFAULT 0,"
                + "c_delete INTEGER DEFAULT 0); ");
    }

    /**
     * The 3→4, 4→5 and 5→6 steps only add columns to the existing progress tables. They leave all
     * data in place.
     */
    private void upgrade3TO4(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE task_detail ADD name TEXT;");
    }

    private void upgrade4TO5(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE task_detail ADD type INTEGER DEFAULT 0;");
    }

    private void upgrade5TO6(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE task ADD status_code INTEGER DEFAULT 0;");
        db.execSQL("ALTER TABLE task_detail ADD status_code INTEGER DEFAULT 0;");
    }
    
    /**
     * Adds the two note mapping tables that version 7 introduced. The columns match those created
     * in upgradeTO7.
     */
    private void upgrade6TO7(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS notefolder (_key INTEGER PRIMARY KEY,_value TEXT, _guid TEXT); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS note (_key INTEGER PRIMARY KEY,_value TEXT, _guid TEXT); ");
    }
}
