/*
 * Tablet variant: when hosted in a PreferenceActivity it closes its preference panel with
 * RESULT_OK on success or RESULT_CANCELED otherwise; in any other host it does nothing.
 */
package com.miui.backup.winzipaes;

import android.app.Activity;
import android.preference.PreferenceActivity;

public class EnableEncryptPad extends EnableEncryptBase {

    @Override
    protected void encryptDone(boolean success) {
        Activity pa = getActivity();
        if (pa instanceof PreferenceActivity) {
            ((PreferenceActivity) pa).finishPreferencePanel(this,
                    success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
    }

}
