/*
 * Stores a mapping from numeric local keys to a value and a guid, in one table of the shared
 * database chosen by each subclass. The constructor calls setMemberVariables so the subclass can
 * set mTableName before any query runs. Each operation opens the writable database lazily when
 * dbStore is null, and close() releases it so the next call reopens it. Lookups, updates and
 * removals first check that the key parses as a long, and return early without touching the
 * database if it does not.
 */
package com.miui.milk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public abstract class BaseTrackerStore {
	private SQLiteDatabase dbStore;
	private BackupDatabaseHelper mDatabaseHelper = null;
	
	/**
	 * Stays null until setMemberVariables assigns it, and every query and write targets this
	 * table.
	 */
	protected String mTableName = null;
	protected String KEY_COLUMN_NAME = "_key";
	protected String VALUE_COLUMN_NAME ="_value";
	protected String GUID_COLUMN_NAME ="_guid";

	public BaseTrackerStore(Context context) {
		mDatabaseHelper = new BackupDatabaseHelper(context);
		// Runs inside the base constructor, before any subclass field initializers. The shown
		// overrides only assign mTableName.
		setMemberVariables();
	}
	
	/**
	 * A null value or guid is left out of the row, so that column stays NULL. Unlike the other key
	 * methods, add does not check that the key is numeric.
	 */
	public void add(String key, String value, String guid) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_COLUMN_NAME, key);
		if(value != null)
			cv.put(VALUE_COLUMN_NAME, value);
		if(guid != null)
			cv.put(GUID_COLUMN_NAME, guid);
		if (dbStore == null) 
			open();
		dbStore.insert(mTableName, null, cv);
	}

	public void update(String key, String value, String guid) {
		// A key like "42" passes this check. A key like "abc" makes the method return without
		// writing anything.
		try {
			Long.parseLong(key);
		} catch (NumberFormatException e) {
			return;
		}
		ContentValues cv = new ContentValues();
		if(value != null)
			cv.put(VALUE_COLUMN_NAME, value);
		if(guid != null)
			cv.put(GUID_COLUMN_NAME, guid);
		if (dbStore == null) 
			open();
		dbStore.update(mTableName, cv, KEY_COLUMN_NAME + "= ?", new String[] {key});
	}

	/**
	 * Returns the _value of the matching row. It returns null when the key is not numeric, when no
	 * row matches, or when the stored value is NULL.
	 */
	public String getValue(String key) {
		try {
			Long.parseLong(key);
		} catch (NumberFormatException e) {
			return null;
		}
		String value = null;
		if (dbStore == null) 
			open();
		Cursor resultCursor = dbStore.query(true, mTableName, new String[] { VALUE_COLUMN_NAME },
				KEY_COLUMN_NAME + "= ?", new String[] { key }, null, null, null, null);
		if(resultCursor.getCount() > 0) {
			int colIndex = resultCursor.getColumnIndexOrThrow(VALUE_COLUMN_NAME);
			resultCursor.moveToFirst(); 
			value = resultCursor.getString(colIndex);
		}
		resultCursor.close();
		return value;
	}
	
    /**
     * Reads only rows whose guid is set, so keys added without a guid are left out. Each _value is
     * read as a long version, keyed by the decimal string of _key.
     */
    public HashMap<String, Long> getKeyVersionMap() {
        if (dbStore == null) 
            open();
        HashMap<String, Long> ret = new HashMap<String, Long>();
        Cursor resultCursor = dbStore.query(true, mTableName,
                new String[] { KEY_COLUMN_NAME, VALUE_COLUMN_NAME }, GUID_COLUMN_NAME + " is not null", 
                null, null, null, null, null);
        int keyColumnIndex = resultCursor
                .getColumnIndexOrThrow(KEY_COLUMN_NAME);
        int versionColumnIndex = resultCursor
                .getColumnIndexOrThrow(VALUE_COLUMN_NAME);
        if (resultCursor != null && resultCursor.moveToFirst()) {
            while (!resultCursor.isAfterLast()) {
                // The key is read as a long and turned back into a string, so stored key 7 comes
                // out as "7". This matches the string keys the other methods accept.
                String cursorId = String.valueOf(resultCursor.getLong(keyColumnIndex));
                Long version = resultCursor.getLong(versionColumnIndex);
                ret.put(cursorId, version);
                resultCursor.moveToNext();
            }
        }
        resultCursor.close();
        return ret;
    }	
    
	/**
	 * Works like getValue but returns the _guid column instead. It gives null for a non-numeric
	 * key or when no row matches.
	 */
	public String getGuid(String key) {
		try {
			Long.parseLong(key);
		} catch (NumberFormatException e) {
			return null;
		}
		String guid = null;
		if (dbStore == null) 
			open();
		Cursor resultCursor = dbStore.query(true, mTableName, new String[] { GUID_COLUMN_NAME },
				KEY_COLUMN_NAME + "= ?", new String[] { key }, null, null, null, null);
		if(resultCursor.getCount() > 0) {
			int colIndex = resultCursor.getColumnIndexOrThrow(GUID_COLUMN_NAME);
			resultCursor.moveToFirst(); 
			guid = resultCursor.getString(colIndex);
		}
		resultCursor.close();
		return guid;
	}
	
	/**
	 * Collects every local key mapped to the given guid. It returns an empty array when none
	 * match.
	 */
	public String[] getLuidsByGuid(String guid) {
		if (dbStore == null) 
			open();
		Vector<String> luids = new Vector<String>();
		Cursor resultCursor = dbStore.query(true, mTableName, new String[] { KEY_COLUMN_NAME }, GUID_COLUMN_NAME + "= ?",
		                                    new String[] { guid }, null, null, null, null);
		
		int keyColumnIndex = resultCursor.getColumnIndexOrThrow(KEY_COLUMN_NAME);
		
		if(resultCursor != null && resultCursor.moveToFirst()) {
			while (!resultCursor.isAfterLast()) {
				String cursorId = String.valueOf(resultCursor.getLong(keyColumnIndex));
				luids.add(cursorId);
				resultCursor.moveToNext();
			}
		}
		resultCursor.close();
		return luids.toArray(new String[luids.size()]);
	}

    /**
     * Like getKeyVersionMap, this skips rows with a NULL guid. contains, by contrast, sees every
     * row.
     */
    public HashSet<String> getAllKeys() {
        if (dbStore == null) 
            open();
        HashSet<String> keys = new HashSet<String>();
        Cursor resultCursor = dbStore.query(true, mTableName, new String[] { KEY_COLUMN_NAME }, GUID_COLUMN_NAME + " is not null",
                null, null, null, null, null);
        int keyColumnIndex = resultCursor.getColumnIndexOrThrow(KEY_COLUMN_NAME);
        if(resultCursor != null && resultCursor.moveToFirst()) {
            while (!resultCursor.isAfterLast()) {
                String cursorId = String.valueOf(resultCursor.getLong(keyColumnIndex));
                keys.add(cursorId);
                resultCursor.moveToNext();
           }
        }
        resultCursor.close();
        return keys;
    }	

	/**
	 * Counts any matching row, including rows stored without a guid.
	 */
	public boolean contains(String key) {
		try {
			Long.parseLong(key);
		} catch (NumberFormatException e) {
			return false;
		}
		if (dbStore == null) 
			open();
		Cursor result = dbStore.query(true, mTableName, new String[] { KEY_COLUMN_NAME },
				KEY_COLUMN_NAME + "= ? ", new String[] { key }, null, null, null, null);
		int count = result.getCount();
		result.close();
        return count > 0 ? true : false;
	}

	/**
	 * Deletes the row for the key. It returns null in every case, so callers cannot learn whether
	 * a row existed.
	 */
	public String remove(String key) {
		try {
			Long.parseLong(key);
		} catch (NumberFormatException e) {
			return null;
		}
		if (dbStore == null) open();
		dbStore.delete(mTableName, KEY_COLUMN_NAME + "= ? ",	new String[] { key });
		return null;
	}
	
	/**
	 * Setting dbStore to null makes the next operation call open() again rather than use a closed
	 * handle.
	 */
	public void close() {
		if (dbStore != null) {
			dbStore.close();
			dbStore = null;
		}
	}

	/**
	 * Clears only this store's table, while the other tables in the shared database keep their
	 * rows.
	 */
	public void reset() {
		if (dbStore == null) 
			open();
		dbStore.delete(mTableName, null, null);
	}

	/**
	 * On the first open, the helper may run onCreate or onUpgrade before returning the database.
	 */
	public void open() {
		dbStore = mDatabaseHelper.getWritableDatabase();
	}

	/**
	 * Subclasses must set mTableName here, because every query relies on it.
	 */
	public abstract void setMemberVariables();
}
