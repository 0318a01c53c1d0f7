/*
 * Binds the tracker store to the "calls" table of the shared mapping database.
 */
package com.miui.milk.storage;

import android.content.Context;

public class CalllogTrackerStore extends BaseTrackerStore {

	public CalllogTrackerStore(Context context) {
		super(context);
	}
 
	@Override
	public void setMemberVariables() {
		mTableName = "calls";
	}
}
