/*
 * Passes the selection result to the host activity as its result and finishes that activity.
 */
package com.miui.backup.ui;

import android.content.Intent;

public class DetailFragmentPhone extends DetailFragmentBase {

	@Override
	protected void onResult(int resultCode, Intent resultIntent) {
		getActivity().setResult(resultCode, resultIntent);
        getActivity().finish();
	}

}
