/*
 * Tablet settings screen. It applies the settings theme after the base onCreate has set its own,
 * and opens AutoBackupChooseFragmentPad as a preference panel under REQUEST_AUTOBACKUP_CHOOSE.
 * Nothing opens when the activity is not a PreferenceActivity.
 */
package com.miui.backup.auto;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class AutoBackupFragmentPad extends AutoBackupFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(miui.R.style.Theme_Light_Settings);
    }

    @Override
    protected void startAutoBackupChoosePage() {
        Activity activity = getActivity();
        if (activity instanceof PreferenceActivity) {
            Bundle bundle = new Bundle();
            ((PreferenceActivity) activity).startPreferencePanel(
                    AutoBackupChooseFragmentPad.class.getName(), bundle, 0,
                    null, this, REQUEST_AUTOBACKUP_CHOOSE);
        }
    }
}
