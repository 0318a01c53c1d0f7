/*
 * Binds the tracker store to the "contacts" table of the shared mapping database.
 */
package com.miui.milk.storage;

import android.content.Context;

public class ContactTrackerStore extends BaseTrackerStore {

	public ContactTrackerStore(Context context) {
		super(context);
	}

	@Override
	public void setMemberVariables() {
		mTableName = "contacts";
	}
}
