/*
 * Wraps an SQLiteOpenHelper whose name is the given path. open() makes the helper and the writable
 * database, fetchAllApps() reads the apps table, and close() releases both, so open must come
 * before the other two.
 */
package com.miui.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the item table of an older backup's config database (Customization.DATABASE_NAME) by
 * path: one row per backed-up item, appType 1 for a user app, any other type for system data.
 */
public class DbAdapter {
	private static final String TABLE_APPS = "apps";
	private static final int DB_VERSION = 1;

	private final Context mContext;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private String mDatabaseName;

	/**
	 * dbPath is passed to SQLiteOpenHelper as the database name.
	 */
	public DbAdapter(Context ctx, String dbPath) {
		this.mContext = ctx;
		this.mDatabaseName = dbPath;
	}

	public DbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mContext);
		// If the database has version 0, the helper runs onCreate here; a database already at
		// version 1 calls nothing.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDb.close();
		mDbHelper.close();
	}

	/**
	 * Every item row, with the columns appName, appPackage, dataDir and appType.
	 */
	public Cursor fetchAllApps() {
		// Returns all columns and rows in table order; the caller owns the cursor and closes it.
		return mDb.query(TABLE_APPS, null, null, null, null, null, null);
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, mDatabaseName, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// IF NOT EXISTS keeps an apps table that is already there; only a missing table gets
			// these five columns.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_APPS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Customization.BACKUP_ITEM_APP_NAME + " TEXT, "
					+ Customization.BACKUP_ITEM_APP_PACKAGE + " TEXT, dataDir TEXT, appType INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
