/*
 * Shows the restore menu: a custom layout hosts preferences loaded from XML, and taps on the
 * primary_restore or findlost_contact keys open the matching selection screen. Keys compare
 * ignoring case, and every tap, matched or not, is also passed to the superclass.
 */
package com.miui.milk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.miui.backup.R;

public class PreferenceCloudRestore extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cloud_restore_main);
		addPreferencesFromResource(R.xml.preference_cloud_restore);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		String key = preference.getKey();

		if ("primary_restore".equalsIgnoreCase(key) == true) {

				Intent intent = new Intent(this, CloudRestoreDataSelectActivity.class);
				startActivity(intent);

		} else if ("findlost_contact".equalsIgnoreCase(key) == true) {

			Intent intent = new Intent(this, FindlostContactSelectActivity.class);
			startActivity(intent);
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
