/*
 * Configures the shared date-and-GUID tracker to follow rows of the notes content URI by `_id` and
 * `modified_date`, tagging its records with type id 0.
 */
package com.miui.milk.source.note;

import android.content.Context;

import com.miui.milk.storage.NoteTrackerStore;
import com.miui.milk.tracker.DateGuidTracker;

import miui.provider.Notes;

public class NoteTracker extends DateGuidTracker {

    public NoteTracker(Context context, NoteTrackerStore trackerStore) {
        super(context, trackerStore);
    }

    @Override
    protected void init() {
        CONTENT_URI = Notes.CONTENT_NOTE_URI;
        COLUMN_ID = "_id";
        COLUMN_DATE = "modified_date";
        TYPE_ID = 0;
    }
}
