/*
 * Detects new, changed and removed provider rows under CONTENT_URI by comparing each row's
 * COLUMN_TYPE value with the value stored for its id in a BaseTrackerStore. prepareChangeItems
 * reads every row in ascending id order, with no filter, and sorts the ids into new, updated and
 * deleted lists. setTrackerStatus then stores a handled id with its current type and guid, or
 * removes it. Subclasses set the URI and both column names in init(). The store stays open for the
 * whole comparison because each row needs a lookup of its stored type.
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

public abstract class TypeGuidTracker {
    private ArrayList<String> deletedItemKeys;
    protected Context mContext;
    private boolean mPrepared;
    protected ContentResolver mResolver;
    private ArrayList<String> newItemKeys;
    private ArrayList<String> updatedItemKeys;
    private final String TAG = "TypeGuidTracker";
    protected Uri CONTENT_URI;
    protected String COLUMN_ID;
    protected String COLUMN_TYPE;
    protected BaseTrackerStore trackerStore;

    /**
     * init() must only set the URI and columns: it runs after the null defaults but before
     * mContext and mResolver are assigned.
     */
    public TypeGuidTracker(Context context, BaseTrackerStore store) {
        this.CONTENT_URI = null;
        this.COLUMN_ID = null;
        this.COLUMN_TYPE = null;
        init();
        this.mContext = context;
        this.mResolver = context.getContentResolver();
        this.trackerStore = store;
    }

    /**
     * Example: the store holds 4→"1" and 6→"2", and the provider returns (4,"3") and (8,"1"). 4 is
     * updated because "1" differs from "3", 8 is new, and 6 is left in allKeys, so it counts as
     * deleted.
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
            cursor = this.mResolver.query(this.CONTENT_URI, new String[]{this.COLUMN_ID, this.COLUMN_TYPE},
                    null, null, this.COLUMN_ID + " ASC");
            // With no cursor the method returns before setting mPrepared, though the finally block
            // still closes the store.
            if (cursor == null) {
                return;
            }
            int indexUniqueId = cursor.getColumnIndexOrThrow(this.COLUMN_ID);
            int indexType = cursor.getColumnIndexOrThrow(this.COLUMN_TYPE);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String uniqueId = String.valueOf(cursor.getLong(indexUniqueId));
                String currentType = cursor.getString(indexType);
                // Removing each matched id leaves only the store keys that have no provider row.
                if (allKeys.contains(uniqueId)) {
                    allKeys.remove(uniqueId);
                }
                String backuppedType = this.trackerStore.getValue(uniqueId);
                if (backuppedType != null) {
                    if (!backuppedType.equals(currentType)) {
                        Log.d("TypeGuidTracker", "Found an updated item with key: " + uniqueId);
                        this.updatedItemKeys.add(uniqueId);
                    }
                } else {
                    Log.d("TypeGuidTracker", "Found a new item with key: " + uniqueId);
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
            Log.d("TypeGuidTracker", "Found a deleted item with key: " + uniqueId);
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

    /**
     * Sets empty lists rather than null, so later lookups in setTrackerStatus do not fail.
     */
    public void clearPrepared() {
        this.mPrepared = false;
        this.newItemKeys = new ArrayList();
        this.updatedItemKeys = new ArrayList();
        this.deletedItemKeys = new ArrayList();
    }

    /**
     * Fetches the type of row id as a string, or "1" when no row matches. That string is what
     * prepareChangeItems later compares against.
     */
    protected String computeFingerprint(long id) {
        String fContent = "1";
        Cursor cursor = null;
        try {
            cursor = this.mResolver.query(this.CONTENT_URI, new String[]{this.COLUMN_TYPE}, this.COLUMN_ID + "= ? ",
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
     * When openStore is true, the store's contains picks add or update. Otherwise membership in
     * the lists from the last prepare picks add, update or remove, and other keys are ignored. The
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

    protected abstract void init();

    public void openStore() {
        this.trackerStore.open();
    }

    public void closeStore() {
        this.trackerStore.close();
    }

    public void resetStore() {
        this.trackerStore.open();
        this.trackerStore.reset();
        this.trackerStore.close();
    }

    /**
     * Deletes from the store every key the last prepare found missing; the list itself is kept as
     * it is.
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
