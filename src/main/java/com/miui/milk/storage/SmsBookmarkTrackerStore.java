/*
 * Points the inherited tracker store at the smsbookmark table through setMemberVariables.
 */
package com.miui.milk.storage;

import android.content.Context;

public class SmsBookmarkTrackerStore extends BaseTrackerStore {
    public SmsBookmarkTrackerStore(Context context) {
        super(context);
    }

    @Override
    public void setMemberVariables() {
        mTableName = "smsbookmark";
    }
}
