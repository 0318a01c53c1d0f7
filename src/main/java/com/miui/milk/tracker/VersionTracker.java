/*
 * Sorts a content provider's row ids into new, updated and deleted key lists by comparing each
 * row's version column against versions recorded in a tracker store, then writes version status
 * back to the store as items are synced. A subclass sets the provider URI and column names in
 * init(), which the constructor calls before the context and store are assigned.
 * prepareChangeItems() builds the three lists from one query and sets the prepared flag. The
 * getters expose those lists, and setVersionStatus() uses them to choose between adding, updating
 * or removing a store entry.
 */
package com.miui.milk.tracker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.miui.milk.storage.BaseTrackerStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class VersionTracker {

	private final String TAG = "VersionTracker";

	protected Context mContext;
	protected ContentResolver mResolver;

	protected BaseTrackerStore versionStore;

	protected Uri CONTENT_URI = null;
	protected String COLUMN_ID = null;
	protected String COLUMN_SOURCE_ID = null;
	protected String COLUMN_DELETED = null;
	protected String COLUMN_VERSION = null;

	private boolean mPrepared;

	private ArrayList<String> newItemKeys;
	private ArrayList<String> updatedItemKeys;
	private ArrayList<String> deletedItemKeys;

	protected abstract void init();

	public VersionTracker(Context context, BaseTrackerStore store) {
		super();
		// init() runs before mContext, mResolver and versionStore are assigned, so a subclass's
		// init() can only set the URI and column fields and must not touch the context or store.
		init();
		mContext = context;
		mResolver = mContext.getContentResolver();
		versionStore = store;
	}

	public void prepareChangeItems() {

		// The flag is cleared first, so a query that throws or returns no rows leaves isPrepared()
		// false; an empty result returns early with all three lists empty.
		mPrepared = false;
		newItemKeys = new ArrayList<String>();
		updatedItemKeys = new ArrayList<String>();
		deletedItemKeys = new ArrayList<String>();

		versionStore.open();
		HashMap<String, Long> keyVersionMap = versionStore.getKeyVersionMap();
		versionStore.close();

		Cursor versionCursor = null;
		try {
			versionCursor = mResolver.query(CONTENT_URI,
					new String[] { COLUMN_ID, COLUMN_VERSION, COLUMN_DELETED },
					null, null, COLUMN_ID + " ASC");
			if ((versionCursor == null) || (versionCursor.getCount() == 0)) {
				return;
			}

			int keyIndex = versionCursor.getColumnIndexOrThrow(COLUMN_ID);
			int versionIndex = versionCursor
					.getColumnIndexOrThrow(COLUMN_VERSION);
			int deletedIndex = versionCursor
					.getColumnIndexOrThrow(COLUMN_DELETED);

			versionCursor.moveToFirst();

			while (!versionCursor.isAfterLast()) {

				// Keys are row ids written as decimal strings, so id 42 becomes "42"; this must
				// match the key format in the store's key/version map.
				String key = String.valueOf(versionCursor.getLong(keyIndex));
				long currVersion = (long) versionCursor.getInt(versionIndex);
				int isDeleted = versionCursor.getInt(deletedIndex);
				Long aVersion;

				aVersion = keyVersionMap.get(key);

				// Example: stored 3 and provider 5 gives updated; stored 5 and provider 3 removes
				// the store entry and lists the key as new; equal versions go in no list. The
				// deleted flag wins whatever the versions are, and an unknown row that is flagged
				// deleted is ignored.
				if (aVersion != null) {
					if (isDeleted == 1) {
						// deleted item
						Log.d(TAG, "Found a deleted item with key: " + key);
						deletedItemKeys.add(key);
					} else if (aVersion < currVersion) {
						// updated item
						Log.d(TAG, "Found an updated item with key: " + key);
						updatedItemKeys.add(key);
					} else if (aVersion > currVersion) {
						// stored version is newer than the provider's:
						// drop it from the store and track the item as new
						versionStore.remove(key);
						Log.d(TAG, "Found a renew item with key: " + key);
						newItemKeys.add(key);
					}
				} else {
					if (isDeleted != 1) {
						// new item
						Log.d(TAG, "Found a new item with key: " + key);
						newItemKeys.add(key);
					}
				}
				versionCursor.moveToNext();
			}
		} finally {
			if (versionCursor != null)
				versionCursor.close();
		}

		// The filter runs after the cursor is closed. Because shouldLuidDelete reads
		// deletedItemKeys while this loop removes from it, later checks see the shortened list. A
		// key whose guid siblings are not all deleted is dropped from both the store and the list.
		for (Iterator<String> itr = deletedItemKeys.iterator(); itr.hasNext();) {
			String luid = itr.next();
			if (!shouldLuidDelete(luid)) {
				versionStore.remove(luid);
				itr.remove();
			}
		}

		mPrepared = true;
	}

	public ArrayList<String> getNewItemKeys() {
		return newItemKeys;
	}

	public ArrayList<String> getUpdatedItemKeys() {
		return updatedItemKeys;
	}

	public ArrayList<String> getDeletedItemKeys() {
		return deletedItemKeys;
	}

	public boolean isPrepared() {
		return mPrepared;
	}

	public void clearPrepared() {
		mPrepared = false;
		newItemKeys = new ArrayList<String>();
		updatedItemKeys = new ArrayList<String>();
		deletedItemKeys = new ArrayList<String>();
	}

	/**
	 * Returns the row's version column as a string, or "1" when no row has this id.
	 */
	protected String computeFingerprint(long id) {
		Cursor versionCursor = null;
		String fp = "1";

		try {
			versionCursor = mResolver.query(CONTENT_URI,
					new String[] { COLUMN_VERSION }, COLUMN_ID + "= ? ",
					new String[] { String.valueOf(id) }, null);

			if (versionCursor.getCount() > 0) {
				versionCursor.moveToFirst();
				fp = versionCursor.getString(0);
			}
		} finally {
			if (versionCursor != null) {
				versionCursor.close();
			}
		}
		return fp;
	}

	/**
	 * With readIn true the key is always upserted. Otherwise the action depends on which list from
	 * the last prepare holds the key, and a key in no list is left untouched. The lists must be
	 * non-null and the key must parse as a long.
	 */
	public void setVersionStatus(String key, boolean readIn, String guid) {
		if (readIn) {
			if (versionStore.contains(key)) {
				versionStore.update(key, computeFingerprint(Long
						.parseLong(key)), guid);
			} else {
				versionStore.add(key,
						computeFingerprint(Long.parseLong(key)), guid);
			}
		} else {
			if (newItemKeys.contains(key)) {
				if (versionStore.contains(key)) {
					versionStore.update(key, computeFingerprint(Long
							.parseLong(key)), guid);
				} else {
					versionStore.add(key, computeFingerprint(Long
							.parseLong(key)), guid);
				}
			} else if (updatedItemKeys.contains(key)) {
				versionStore.update(key, computeFingerprint(Long
						.parseLong(key)), guid);
			} else if (deletedItemKeys.contains(key)) {
				versionStore.remove(key);
			}
		}
	}

	public String[] getLuidsByGuid(String guid) {
		return versionStore.getLuidsByGuid(guid);
	}

	public String getGuidByLuid(String luid) {
		return versionStore.getGuid(luid);
	}

	public void openStore() {
		versionStore.open();
	}

	public void closeStore() {
		versionStore.close();
	}

	/**
	 * Opens and closes the store itself, unlike openStore/closeStore, which the caller must pair
	 * around its own store calls.
	 */
	public void resetStore() {
		versionStore.open();
		versionStore.reset();
		versionStore.close();
	}

	public void removeDeletedItemKeys() {
		// The list is null until prepareChangeItems or clearPrepared has run; in that case nothing
		// is removed.
		if (deletedItemKeys != null) {
			for (String key : deletedItemKeys) {
				versionStore.remove(key);
			}
		}
	}

	public void removeItemKey(String key) {
		versionStore.remove(key);
	}

	// a luid is only deleted when every luid sharing its guid is deleted too
	private boolean shouldLuidDelete(String srcluid) {
		// Example: if guid G maps to "1" and "2" and only "1" is in deletedItemKeys, this returns
		// false. An empty luid array returns true.
		String guid = this.getGuidByLuid(srcluid);
		String[] luids = this.getLuidsByGuid(guid);
		boolean shouldDel = true;
		for (String luid : luids) {
			if (!deletedItemKeys.contains(luid)) {
				shouldDel = false;
			}
		}
		return shouldDel;
	}

}
