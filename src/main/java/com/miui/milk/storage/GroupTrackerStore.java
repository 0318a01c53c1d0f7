/*
 * Binds the tracker store to the "groups" table of the shared mapping database.
 */
package com.miui.milk.storage;

import android.content.Context;

public class GroupTrackerStore extends BaseTrackerStore {

	public GroupTrackerStore(Context context) {
		super(context);
	}

	@Override
	public void setMemberVariables() {
		mTableName = "groups";
	}
}
