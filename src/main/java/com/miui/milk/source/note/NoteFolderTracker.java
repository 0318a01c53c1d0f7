/*
 * Configures the shared date-and-GUID tracker to follow note rows from the notes content URI,
 * keyed by `_id` and `modified_date`, and tags its records with type id 1.
 */
package com.miui.milk.source.note;

import android.content.Context;

import com.miui.milk.storage.NoteFolderTrackerStore;
import com.miui.milk.tracker.DateGuidTracker;

import miui.provider.Notes;

public class NoteFolderTracker extends DateGuidTracker {

    public NoteFolderTracker(Context context, NoteFolderTrackerStore trackerStore) {
        super(context, trackerStore);
    }

    @Override
    protected void init() {
        CONTENT_URI = Notes.CONTENT_NOTE_URI;
        COLUMN_ID = "_id";
        COLUMN_DATE = "modified_date";
        TYPE_ID = 1;
    }

}
