/*
 * Hosts AutoBackupChooseFragment, supplied through getFragment, under the auto-backup choice
 * title. initActionBarTab sets the action bar display options and, on tablets, also fixes its
 * expand state and turns off resizing. It does nothing when there is no action bar.
 */
package com.miui.backup.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.backup.R;
import com.miui.backup.activity.BaseActivity;

import miuix.appcompat.app.ActionBar;

public class AutoBackupChooseActivity extends BaseActivity {
    private static final String FRAGMENT_TAB_CHOOSE = "autoBackupChoose";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.auto_backup_choose);
    }

    @Override
    protected Fragment getFragment() {
        return new AutoBackupChooseFragment();
    }

    @Override
    public void initActionBarTab() {
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(12);
            if (mIsTablet) {
                actionBar.setExpandState(0);
                actionBar.setResizable(false);
            }
        }
    }
}
