/*
 * Shows UsbRestoreSelectFragment under the USB watching inherited from UsbBaseActivity. It takes
 * its title from the extra_title int extra, which UsbRestoreListFragment sets to the restore tab
 * string. It closes the task on resume when local backup is disabled.
 */
package com.miui.backup.usb;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.backup.auto.AutoBackup;

import miuix.appcompat.app.ActionBar;

public class UsbRestoreSelectActivity extends UsbBaseActivity {
    private static final String TAG = "UsbRestoreSelectActivity";
    private static final String FRAGMENT_TAB_PROGRESS = "usbRestoreSelect";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            int title = getIntent().getIntExtra("extra_title", -1);
            // -1 marks a missing extra, in which case the default title is kept.
            if (title != -1) {
                setTitle(title);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AutoBackup.getLocalBackupDisabled(this)) {
            finishAffinity();
        }
    }

    @Override
    protected Fragment getFragment() {
        return new UsbRestoreSelectFragment();
    }

    @Override
    public void initActionBarTab() {
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            // Tablets get the same collapsed, non-resizable action bar as the home screen.
            if (mIsTablet) {
                actionBar.setExpandState(0);
                actionBar.setResizable(false);
            }
        }
    }
}
