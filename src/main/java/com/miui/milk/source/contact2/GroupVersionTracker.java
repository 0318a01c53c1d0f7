/*
 * Points the inherited version-tracking logic at the contacts provider's groups table by giving it
 * that table's URI and the names of its id, source id, deleted and version columns.
 */
package com.miui.milk.source.contact2;

import android.content.Context;
import android.provider.ContactsContract;

import com.miui.milk.storage.GroupTrackerStore;
import com.miui.milk.tracker.VersionTracker;

/**
 * tracker for Group.
 */
public class GroupVersionTracker extends VersionTracker {

    public GroupVersionTracker(Context context, GroupTrackerStore versionStore) {
        super(context, versionStore);
    }

    @Override
    protected void init() {
        CONTENT_URI = ContactsContract.Groups.CONTENT_URI;
        COLUMN_ID = ContactsContract.Groups._ID;
        COLUMN_SOURCE_ID = "sourceid";
        COLUMN_DELETED = "deleted";
        COLUMN_VERSION = "version";
    }
}
