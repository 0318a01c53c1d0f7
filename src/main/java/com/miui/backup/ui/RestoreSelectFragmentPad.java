/*
 * Tablet version, which opens pages as panels inside a hosting PreferenceActivity. The detail
 * panel uses request code 101 and the progress panel 102. When a 102 result comes back, this panel
 * closes with RESULT_OK. If the host is not a PreferenceActivity, none of these calls do anything.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class RestoreSelectFragmentPad extends RestoreSelectFragmentBase {
    @Override
    protected void startDetailPage(Bundle bundle) {
        Activity activity = getActivity();
        if (activity instanceof PreferenceActivity) {
            ((PreferenceActivity) activity).startPreferencePanel(DetailFragmentPad.class.getName(),
                    bundle, 0, null, this, 101);
        }
    }

    @Override
    protected void switchToProgressPage() {
        // The progress panel is opened with an empty bundle.
        Bundle bundle = new Bundle();
        Activity activity = getActivity();
        if (activity instanceof PreferenceActivity) {
            ((PreferenceActivity) activity).startPreferencePanel(ProgressPageFragmentPad.class
                    .getName(), bundle, 0, null, this, 102);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102) {
            Activity activity = getActivity();
            if (activity instanceof PreferenceActivity) {
                ((PreferenceActivity) activity).finishPreferencePanel(this, Activity.RESULT_OK,
                        null);
            }
        }
        // Every request code still reaches the base class, including 102.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
