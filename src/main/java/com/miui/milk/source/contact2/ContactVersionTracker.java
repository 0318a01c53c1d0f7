/*
 * Points the inherited version-tracking logic at the contacts provider's raw contacts table by
 * giving it that table's URI and the names of its id, source id, deleted and version columns.
 */
package com.miui.milk.source.contact2;

import android.content.Context;
import android.provider.ContactsContract;

import com.miui.milk.storage.ContactTrackerStore;
import com.miui.milk.tracker.VersionTracker;

/**
 * tracker for contact.
 */
public class ContactVersionTracker extends VersionTracker {

    public ContactVersionTracker(Context context, ContactTrackerStore versionStore) {
        super(context, versionStore);
    }

    @Override
    protected void init() {
        CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;
        COLUMN_ID = ContactsContract.RawContacts._ID;
        COLUMN_SOURCE_ID = "sourceid";
        COLUMN_DELETED = "deleted";
        COLUMN_VERSION = "version";
    }
}
