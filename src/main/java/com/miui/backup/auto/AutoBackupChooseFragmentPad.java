/*
 * Tablet chooser: opens DetailFragmentPad as a preference panel with this fragment as the result
 * target and request code 101, which the base class checks. Nothing opens when the activity is not
 * a PreferenceActivity.
 */
package com.miui.backup.auto;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.miui.backup.ui.DetailFragmentPad;

public class AutoBackupChooseFragmentPad extends AutoBackupChooseFragmentBase {
    private final static String TAG = "Backup:AutoBackupChooseFragmentPad";

    @Override
    protected void startDetailPage(Bundle bundle) {
        Activity activity = getActivity();
        if (activity instanceof PreferenceActivity) {
            ((PreferenceActivity) activity).startPreferencePanel(
                    DetailFragmentPad.class.getName(), bundle, 0,
                    null, this, 101);
        }
    }
}
