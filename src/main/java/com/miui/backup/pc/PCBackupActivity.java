/*
 * Hosts the PC backup and restore screens as two action bar tabs showing PCBackupFragment and
 * PCRestoreFragment. On creation it reads a stored NAS service flag and the connect type of
 * DistFileClientService. Unless that type is 1, a working NAS transfer redirects to its progress
 * page and closes this screen, and otherwise the NAS data center is cleared.
 */
package com.miui.backup.pc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.miui.backup.BackupApp;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.activity.BaseActivity;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.auto.AutoBackup;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.nas.NASBackupDataCenter;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.PermissionUtils;

import miuix.appcompat.app.ActionBar;

public class PCBackupActivity extends BaseActivity {
    private static final String TAG = "PCBackupActivity";

    public static final String FRAGMENT_TAB_BACKUP = "backup";
    public static final String FRAGMENT_TAB_RESTORE = "restore";

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so disabling local backup while this screen is in the
        // background closes it and the activities below it that share its affinity.
        if (AutoBackup.getLocalBackupDisabled(this)) {
            finishAffinity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isServiceWorking = NASTransferService.isNASServiceWorkingFromPreference(this);
        int connectType = DistFileClientService.getInstance().mConnectType;

        // With a connect type of 1 neither branch runs and the screen opens normally.
        if (connectType != 1) {
            if (isServiceWorking) {
                LogUtils.d(TAG, "switch to nas transfer task");
                ProgressPageActivity.switchToNASProgressPage(this, false, BackupApp.mIsBackupTask);
                // This calls the overridden finish below, so the redirect also plays the slide
                // animation.
                finish();
            } else {
                NASBackupDataCenter.getInstance().dataCenterClear();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so the slide transition replaces the default exit
        // animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void initActionBarTab() {
        setTitle(R.string.pc_backup_and_restore);
        ActionBar ab = getAppCompatActionBar();
        if (ab != null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            if (mIsTablet) {
                ab.setExpandState(0);
                ab.setResizable(false);
            }
            ab.setFragmentViewPagerMode(this);
            // The tabs are keyed by the public tag constants, backup first and restore second.
            ab.addFragmentTab(FRAGMENT_TAB_BACKUP, ab.newTab().setText(R.string.backup_tab), PCBackupFragment.class,
                    null, false);
            ab.addFragmentTab(FRAGMENT_TAB_RESTORE, ab.newTab().setText(R.string.restore_tab), PCRestoreFragment.class,
                    null, false);
            ab.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    protected boolean needShowCTAPage() {
        // The CTA page keeps being requested until PermissionUtils reports that permission was
        // granted.
        return !PermissionUtils.hasPermitted(this);
    }

    @Override
    protected boolean needShowAlternativeUi() {
        return Utils.shouldShowAlternativeUi(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().getDecorView().removeCallbacks(null);
        ActionBar ab = getAppCompatActionBar();
        if (ab != null) {
            // Clears the reference to this activity that initActionBarTab handed to the action
            // bar.
            ab.setFragmentViewPagerMode(null);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.removeCallbacksAndMessages(null);
    }
}
