/*
 * Opens the restore-select page as a panel of the hosting PreferenceActivity, passing the bundle
 * and REQUEST_RESTORESELECT; inside any other activity a tap does nothing.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class LocalBackupFragmentPad extends LocalBackupFragmentBase{
    @Override
    protected void switchToRestoreSelectPage(Bundle data) {
        Activity pa = getActivity();
        if (pa instanceof PreferenceActivity) {
            ((PreferenceActivity) pa).startPreferencePanel(
                    RestoreSelectFragmentPad.class.getName(), data, 0,
                    null, this, REQUEST_RESTORESELECT);
        }
    }
}
