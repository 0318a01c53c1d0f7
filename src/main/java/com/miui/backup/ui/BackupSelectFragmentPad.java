/*
 * Pad layout for the backup selection: the detail and progress pages open as preference panels in
 * the hosting PreferenceActivity, with request codes 101 and 102. When the progress panel returns,
 * this selection panel closes itself with RESULT_OK. Nothing opens if the host is not a
 * PreferenceActivity.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class BackupSelectFragmentPad extends BackupSelectFragmentBase {

    @Override
    protected void startDetailPage(Bundle data) {
        Activity pa = getActivity();
        if (pa instanceof PreferenceActivity) {
            ((PreferenceActivity) pa).startPreferencePanel(DetailFragmentPad.class.getName(), data, 0, null, this, 101);
        }
    }

    @Override
    protected void switchToProgressPage() {
        Bundle b = new Bundle();
        Activity pa = getActivity();
        if (pa instanceof PreferenceActivity) {
            ((PreferenceActivity) pa).startPreferencePanel(ProgressPageFragmentPad.class.getName(), b, 0, null, this, 102);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the progress panel's result closes this panel; every result still reaches the
        // superclass.
        if (requestCode == 102) {
            Activity pa = getActivity();
            if (pa instanceof PreferenceActivity) {
                ((PreferenceActivity) pa).finishPreferencePanel(this, Activity.RESULT_OK, null);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
}
