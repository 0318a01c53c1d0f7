/*
 * Points the inherited tracker store at the sms table through setMemberVariables.
 */
package com.miui.milk.storage;

import android.content.Context;

public class SmsTrackerStore extends BaseTrackerStore {
    public SmsTrackerStore(Context context) {
        super(context);
    }

    @Override
    public void setMemberVariables() {
        mTableName = "sms";
    }
}
