/*
 * Hosts the phone auto backup settings screen. On each creation, recreation included, it replaces
 * the activity's content view with a new AutoBackupFragmentPhone.
 */
package com.miui.backup.auto;

import android.app.Fragment;
import android.os.Bundle;

import miui.preference.PreferenceActivity;

public class AutoBackupActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment fragment = new AutoBackupFragmentPhone();
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, fragment).commit();
    }
}
