/*
 * Points the GuidTracker base at the system call log by setting its content URI and id column in
 * init.
 */
package com.miui.milk.source.calls2;

import android.content.Context;
import android.provider.CallLog;

import com.miui.milk.storage.CalllogTrackerStore;
import com.miui.milk.tracker.GuidTracker;

public class CallsTracker extends GuidTracker {

    public CallsTracker(Context context, CalllogTrackerStore trackerStore) {
        super(context, trackerStore);
    }

    @Override
    protected void init() {
        CONTENT_URI =  CallLog.Calls.CONTENT_URI;
        COLUMN_ID = CallLog.Calls._ID;
    }

}
