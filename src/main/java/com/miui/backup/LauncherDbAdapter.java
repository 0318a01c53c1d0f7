/*
 * Opens a launcher database file at a given path and version, and lets callers list or delete rows
 * of its favorites table.
 */
package com.miui.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LauncherDbAdapter {

	private final Context mContext;
	private DatabaseHelper mDbHelper;
	/**
	 * Set only by open(), so every other method needs open() to have been called first.
	 */
	private SQLiteDatabase mDb;
	private String mDatabaseName;
	private int mOldDbVersion;
	/**
	 * Passed to the helper. A stored version below this one triggers onUpgrade when the database
	 * is opened.
	 */
	private int mDbVersion = 1;

	public LauncherDbAdapter(Context ctx, String dbPath, int dbVersion) {
		this.mContext = ctx;
		this.mDatabaseName = dbPath;
		mDbVersion = dbVersion;
	}

	public void remove(String id) {
		mDb.delete("favorites", "_id = ?", new String[] {id});
	}

	public Cursor fetchAll() {
		return mDb.query("favorites", null, null, null, null, null, null);
	}

	/**
	 * Stays 0 unless opening ran an upgrade. Example: a file at version 1 opened with version 2
	 * makes this return 1.
	 */
	public int getOldDbVersion() {
		return mOldDbVersion;
	}

	public LauncherDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDb.close();
		mDbHelper.close();
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, mDatabaseName, null, mDbVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldDbVersion, int newDbVersion) {
			// Records the stored version only and leaves the schema untouched.
			mOldDbVersion = oldDbVersion;
		}

	}

}
