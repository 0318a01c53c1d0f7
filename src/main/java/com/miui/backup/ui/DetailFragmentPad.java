/*
 * Returns the selection by closing the preference panel that this fragment fills; if the host is
 * not a PreferenceActivity, the result is dropped.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;

public class DetailFragmentPad extends DetailFragmentBase {
	
	@Override
	protected void onResult(int resultCode, Intent resultIntent) {
		Activity pa = getActivity();
        if (pa instanceof PreferenceActivity) {
            ((PreferenceActivity) pa).finishPreferencePanel(this, resultCode, resultIntent);
        }
	}
}
