/*
 * Points the GuidTracker base at the SMS bookmark table by setting its content URI and id column
 * in init; the store is passed straight to the base.
 */
package com.miui.milk.source.sms;

import android.content.Context;

import com.miui.milk.storage.SmsBookmarkTrackerStore;
import com.miui.milk.tracker.GuidTracker;

/**
 * Sms bookmark tracker
 */
public class SmsBookmarkTracker extends GuidTracker {


    public SmsBookmarkTracker(Context context, SmsBookmarkTrackerStore store) {
        super(context, store);

    }

    @Override
    protected void init() {

        CONTENT_URI         = SmsBookmark.CONTENT_URI;

        COLUMN_ID           = SmsBookmark.ID;
    }

}
