package com.miui.backup.ui;

import android.app.Fragment;

public class RestoreSelectActivity extends SelectActivity {

	/**
	 * A new phone restore fragment is returned on every call.
	 */
	@Override
	protected Fragment getFragment() {
		RestoreSelectFragmentPhone mFragment = new RestoreSelectFragmentPhone();
		return mFragment;
	}

}
