/*
 * Tracks only whether provider rows under CONTENT_URI exist, without any fingerprint.
 * prepareChangeItems lists ids that are in the provider but not in the BaseTrackerStore as new,
 * and stored keys with no provider row as deleted. setTrackerStatus then records a handled id and
 * its guid in the store with a null value, or removes it. Subclasses set CONTENT_URI and COLUMN_ID
 * in init(), which the constructor calls before mContext and mResolver are assigned.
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

public abstract class GuidTracker {
    private ArrayList<String> deletedItemKeys;
    protected Context mContext;
    private boolean mPrepared;
    protected ContentResolver mResolver;
    private ArrayList<String> newItemKeys;
    private ArrayList<String> updatedItemKeys;
    private final String TAG = "GuidTracker";
    protected Uri CONTENT_URI;
    protected String COLUMN_ID;
    protected BaseTrackerStore trackerStore;

    public GuidTracker(Context context, BaseTrackerStore store) {
        this.CONTENT_URI = null;
        this.COLUMN_ID = null;
        init();
        this.mContext = context;
        this.mResolver = context.getContentResolver();
        this.trackerStore = store;
    }

    public void prepareChangeItems() {
        this.mPrepared = false;
        this.newItemKeys = new ArrayList();
        this.updatedItemKeys = new ArrayList();
        this.deletedItemKeys = new ArrayList();
        this.trackerStore.open();
        HashSet<String> allKeys = this.trackerStore.getAllKeys();
        // The store is closed right after the key snapshot because the loop below never looks
        // anything up in it.
        this.trackerStore.close();
        Cursor cursor = null;
        try {
            cursor = this.mResolver.query(this.CONTENT_URI, new String[]{this.COLUMN_ID}, null, null,
                    this.COLUMN_ID + " ASC");
            // If the provider returns no cursor, the method ends with mPrepared false and empty
            // lists.
            if (cursor == null) {
                return;
            }
            int indexUniqueId = cursor.getColumnIndexOrThrow(this.COLUMN_ID);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String uniqueId = String.valueOf(cursor.getLong(indexUniqueId));
                // Example: the stored keys are {"1","2"} and the provider ids are 1 and 3. 1 is
                // removed from the set, 3 becomes new, and "2" is left over as deleted.
                if (allKeys.contains(uniqueId)) {
                    allKeys.remove(uniqueId);
                } else {
                    Log.d("GuidTracker", "Found a new item with key: " + uniqueId);
                    this.newItemKeys.add(uniqueId);
                }
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Keys left over in the store no longer exist in the provider
        for (String uniqueId : allKeys) {
            Log.d("GuidTracker", "Found a deleted item with key: " + uniqueId);
            this.deletedItemKeys.add(uniqueId);
        }
        this.mPrepared = true;
    }

    public ArrayList<String> getNewItemKeys() {
        return this.newItemKeys;
    }

    /**
     * Resets to empty lists rather than null, so setTrackerStatus and removeDeletedItemKeys keep
     * working.
     */
    public void clearPrepared() {
        this.mPrepared = false;
        this.newItemKeys = new ArrayList();
        this.updatedItemKeys = new ArrayList();
        this.deletedItemKeys = new ArrayList();
    }

    /**
     * When openStore is true, the store itself chooses between add and update. Otherwise the new,
     * updated and deleted lists from the last prepare decide, and an unlisted key changes nothing.
     */
    public void setTrackerStatus(String uniqueId, boolean openStore, String guid) {
        if (openStore) {
            if (this.trackerStore.contains(uniqueId)) {
                this.trackerStore.update(uniqueId, null, guid);
            } else {
                this.trackerStore.add(uniqueId, null, guid);
            }
        } else if (this.newItemKeys.contains(uniqueId)) {
            this.trackerStore.add(uniqueId, null, guid);
        } else if (this.updatedItemKeys.contains(uniqueId)) {
            this.trackerStore.update(uniqueId, null, guid);
        } else if (this.deletedItemKeys.contains(uniqueId)) {
            this.trackerStore.remove(uniqueId);
        }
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
     * Removes every key the last prepare found deleted; before any prepare the list is null and
     * nothing happens.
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
