/*
 * Hosts PermissionDescFragment under BaseActivity with the permission introduction title and an
 * up-navigating action bar that is held fixed and non-resizable on tablets.
 */
package com.miui.backup.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.backup.R;
import com.miui.backup.activity.BaseActivity;

import miuix.appcompat.app.ActionBar;

public class PermissionDescActivity extends BaseActivity {

	private static final String FRAGMENT_TAB_SETTINGS = "PermissionDescActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.permission_intro);
	}

	@Override
	protected Fragment getFragment() {
		// Each call builds a new fragment.
		return new PermissionDescFragment();
	}

	@Override
	public void initActionBarTab() {
		ActionBar actionBar = getAppCompatActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_TITLE);
			if (mIsTablet) {
				actionBar.setExpandState(0);
				actionBar.setResizable(false);
			}
		}
	}
}
