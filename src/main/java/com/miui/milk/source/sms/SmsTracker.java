/*
 * Points the shared type/guid tracker at the system SMS provider, supplying the SMS content URI
 * and the row ID and message-type column names it reads.
 */
package com.miui.milk.source.sms;

import android.content.Context;
import android.provider.Telephony;

import com.miui.milk.storage.SmsTrackerStore;
import com.miui.milk.tracker.TypeGuidTracker;

public class SmsTracker extends TypeGuidTracker {

    public SmsTracker(Context context, SmsTrackerStore smsTrackerStore) {
        super(context, smsTrackerStore);
    }

    @Override
    protected void init() {
        CONTENT_URI = Telephony.Sms.CONTENT_URI;
        COLUMN_ID = Telephony.Sms._ID;
        COLUMN_TYPE = Telephony.Sms.TYPE;
    }
}
