/*
 * Works out which provider rows of type TYPE_ID under CONTENT_URI are new, changed or gone since
 * they were last recorded in a BaseTrackerStore, using each row's COLUMN_DATE value as its
 * fingerprint. prepareChangeItems compares the provider's ids and dates with the stored keys and
 * values, fills three key lists and sets mPrepared. setTrackerStatus then writes a handled item
 * back with its current date and guid, or removes it. Subclasses fill in the URI, columns and type
 * from init(). Apart from openStore and closeStore, only prepareChangeItems and resetStore open
 * and close the store themselves.
 */
package com.miui.milk.tracker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.miui.milk.storage.BaseTrackerStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public abstract class DateGuidTracker {
    private ArrayList<String> deletedItemKeys;
    protected Context mContext;
    private boolean mPrepared;
    protected ContentResolver mResolver;
    private ArrayList<String> newItemKeys;
    private ArrayList<String> updatedItemKeys;
    private final String TAG = "DateGuidTracker";
    protected Uri CONTENT_URI;
    protected String COLUMN_DATE;
    protected String COLUMN_ID;
    protected int TYPE_ID;
    protected BaseTrackerStore trackerStore;

    /**
     * init() runs after the defaults above, so a subclass's assignments survive. It runs before
     * mContext and mResolver are set, so init must not use them.
     */
    public DateGuidTracker(Context context, BaseTrackerStore store) {
        this.CONTENT_URI = null;
        this.COLUMN_ID = null;
        this.COLUMN_DATE = null;
        this.TYPE_ID = -1;
        init();
        this.mContext = context;
        this.mResolver = context.getContentResolver();
        this.trackerStore = store;
    }

    /**
     * Example: the store holds 5→"100" and 7→"200", and the provider returns (5,"100"), (7,"250")
     * and (9,"300"). 5 is unchanged, 7 goes to updated and 9 to new; no stored key is left over,
     * so deleted stays empty.
     */
    public void prepareChangeItems() {
        this.mPrepared = false;
        this.newItemKeys = new ArrayList();
        this.updatedItemKeys = new ArrayList();
        this.deletedItemKeys = new ArrayList();
        this.trackerStore.open();
        HashSet<String> allKeys = this.trackerStore.getAllKeys();
        Cursor cursor = null;
        try {
            cursor = this.mResolver.query(this.CONTENT_URI, new String[]{this.COLUMN_ID, this.COLUMN_DATE},
                    "type = " + this.TYPE_ID, null, null);
            // A null cursor returns early; the finally block still closes the store, and mPrepared
            // stays false with all three lists empty.
            if (cursor == null) {
                return;
            }
            int indexUniqueId = cursor.getColumnIndexOrThrow(this.COLUMN_ID);
            int indexDate = cursor.getColumnIndexOrThrow(this.COLUMN_DATE);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String uniqueId = String.valueOf(cursor.getLong(indexUniqueId));
                String currentDate = cursor.getString(indexDate);
                if (allKeys.contains(uniqueId)) {
                    allKeys.remove(uniqueId);
                }
                // This is a per-row store lookup, which is why the store stays open across the
                // whole loop and is closed only in finally.
                String trackedDate = this.trackerStore.getValue(uniqueId);
                if (trackedDate != null) {
                    if (!trackedDate.equals(currentDate)) {
                        Log.d("DateGuidTracker", "Found an updated item with key: " + uniqueId);
                        this.updatedItemKeys.add(uniqueId);
                    }
                } else {
                    Log.d("DateGuidTracker", "Found a new item with key: " + uniqueId);
                    this.newItemKeys.add(uniqueId);
                }
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.trackerStore.close();
        }
        // Keys left over in the store no longer exist in the provider
        for (String uniqueId : allKeys) {
            Log.d("DateGuidTracker", "Found a deleted item with key: " + uniqueId);
            this.deletedItemKeys.add(uniqueId);
        }
        this.mPrepared = true;
    }

    public ArrayList<String> getNewItemKeys() {
        return this.newItemKeys;
    }

    public ArrayList<String> getUpdatedItemKeys() {
        return this.updatedItemKeys;
    }

    public ArrayList<String> getDeletedItemKeys() {
        return this.deletedItemKeys;
    }

    public boolean isPrepared() {
        return this.mPrepared;
    }

    public void clearPrepared() {
        this.mPrepared = false;
        this.newItemKeys = new ArrayList();
        this.updatedItemKeys = new ArrayList();
        this.deletedItemKeys = new ArrayList();
    }

    /**
     * Returns the row's date as a string, or "1" when no row has this id.
     */
    protected String computeFingerprint(long id) {
        String fContent = "1";
        Cursor cursor = null;
        try {
            cursor = this.mResolver.query(this.CONTENT_URI, new String[]{this.COLUMN_DATE}, this.COLUMN_ID + "= ? ",
                    new String[]{String.valueOf(id)}, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                fContent = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fContent;
    }

    /**
     * When openStore is true, the store's own contains decides between update and add. Otherwise
     * the lists from the last prepareChangeItems decide, and a key in none of them is ignored. The
     * add and update paths need uniqueId to parse as a long.
     */
    public void setTrackerStatus(String uniqueId, boolean openStore, String guid) {
        if (openStore) {
            if (this.trackerStore.contains(uniqueId)) {
                this.trackerStore.update(uniqueId, computeFingerprint(Long.parseLong(uniqueId)), guid);
            } else {
                this.trackerStore.add(uniqueId, computeFingerprint(Long.parseLong(uniqueId)), guid);
            }
        } else if (this.newItemKeys.contains(uniqueId)) {
            this.trackerStore.add(uniqueId, computeFingerprint(Long.parseLong(uniqueId)), guid);
        } else if (this.updatedItemKeys.contains(uniqueId)) {
            this.trackerStore.update(uniqueId, computeFingerprint(Long.parseLong(uniqueId)), guid);
        } else if (this.deletedItemKeys.contains(uniqueId)) {
            this.trackerStore.remove(uniqueId);
        }
    }

    public String getGuidByLuid(String luid) {
        return this.trackerStore.getGuid(luid);
    }

    public void openStore() {
        this.trackerStore.open();
    }

    public void closeStore() {
        this.trackerStore.close();
    }

    protected abstract void init();

    public void resetStore() {
        this.trackerStore.open();
        this.trackerStore.reset();
        this.trackerStore.close();
    }

    /**
     * The null check covers a call made before any prepareChangeItems; the list itself is left
     * unchanged.
     */
    public void removeDeletedItemKeys() {
        if (this.deletedItemKeys != null) {
            Iterator<String> it = this.deletedItemKeys.iterator();
            while (it.hasNext()) {
                this.trackerStore.remove(it.next());
            }
        }
    }
}
