/*
 * Entry screen for USB backup and restore, with a backup tab and a restore tab in the action bar.
 * onCreate decides whether the screen stays. It returns early for connect type 1, shows an alert
 * when the MiAsist service is running, and redirects to the progress page and finishes when a NAS
 * or BR transfer is running. Otherwise it clears stale transfer state and runs the privacy checks.
 * A password confirmation started by those checks, and a permission request code, are both
 * answered in onActivityResult. The fragments register through the two setFragment overloads so
 * the activity can call back into them.
 */
package com.miui.backup.usb;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.backup.BackupApp;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.auto.AutoBackup;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.nas.NASBackupDataCenter;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.service.BRService;
import com.miui.backup.service.MiAsistServiceUtils;
import com.miui.backup.ui.MiAsistAlertDialog;
import com.miui.backup.ui.PrivacyModeDialog;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.PermissionUtils;
import com.miui.backup.utils.UserHandle;

import java.lang.ref.WeakReference;
import java.util.List;

import miuix.appcompat.app.ActionBar;

public class UsbHomeActivity extends UsbBaseActivity implements ActionBar.FragmentViewPagerChangeListener {

    public static final String FRAGMENT_TAB_BACKUP = "backup";
    public static final String FRAGMENT_TAB_RESTORE = "restore";
    private static final String TAG = "UsbHomeActivity";
    private static final int FRAGMENT_TAB_RESTORE_POSITION = 1;
    private static final int REQUEST_CODE_CONFIRM_PASSWORD = 102;

    private ActionBar mActionBar;
    private int mCurrentPagePosition;
    private WeakReference<UsbBackupSelectFragment> mUsbBackupSelectFragment;
    private WeakReference<UsbRestoreListFragment> mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(TAG, "enter usbHomeActivity!");
        setTitle(R.string.usb_backup_and_restore);
        // With a secure lock screen this is skipped here. checkBackupPermission is reached later
        // from onActivityResult once the password is confirmed.
        if (!isLockScreenSecure()) {
            checkBackupPermission();
        }
        // This return skips the occupancy, transfer and privacy checks below; the base class has
        // already started USB tracking.
        if (DistFileClientService.getInstance().mConnectType == 1) {
            return;
        }
        if (MiAsistServiceUtils.isServiceWorkingFromPreference(this)) {
            // if miasist occupy
            int id = R.string.alert_miasist_occupy_restore;
            // The host side gets the restore message and any other device gets the backup message.
            if (!MiAsistServiceUtils.isHost(this)) {
                id = R.string.alert_miasist_occupy_backup;
            }
            String message = UsbHomeActivity.this.getString(id);
            MiAsistAlertDialog alertDialog = new MiAsistAlertDialog();
            alertDialog.setMessage(message);
            alertDialog.show(getSupportFragmentManager(),
                    "MiAsistAlertDialog");
        } else {
            boolean isServiceWorking = BRService.isServiceWorkingFromPreference(this);
            // NAS is checked before BR, so if both report working the NAS progress page wins.
            if (NASTransferService.isNASServiceWorkingFromPreference(this)) {
                // if it's nas, just finish home page
                LogUtils.d(TAG, "switch to nas transfer task");
                ProgressPageActivity.switchToNASProgressPage(this, false, BackupApp.mIsBackupTask);
                finish();
            } else if (isServiceWorking) {
                ProgressPageActivity.switchToProgressPage(this);
                finish();
            } else {
                // Stale state is cleared only when no transfer is running, because the branches
                // above hand off to a running one.
                BRService.clearBRServiceStateFromPreference(this);
                NASBackupDataCenter.getInstance().dataCenterClear();
                checkForPrivacy(savedInstanceState);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(TAG, "usbHomeActivity onResume");
        // This is checked on every resume, so disabling local backup while the screen is in the
        // background closes the task's activities on return.
        if (AutoBackup.getLocalBackupDisabled(this)) {
            finishAffinity();
        }
    }

    /**
     * Init action bar and tabs
     */
    @Override
    public void initActionBarTab() {
        mActionBar = getAppCompatActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            // On tablets the action bar is fixed in its collapsed state and does not resize.
            if (mIsTablet) {
                mActionBar.setExpandState(0);
                mActionBar.setResizable(false);
            }

            mActionBar.setFragmentViewPagerMode(this, true);
            mActionBar.addFragmentTab(FRAGMENT_TAB_BACKUP,
                    mActionBar.newTab().setText(R.string.backup_tab),
                    UsbBackupSelectFragment.class, null, false);
            mActionBar.addFragmentTab(FRAGMENT_TAB_RESTORE,
                    mActionBar.newTab().setText(R.string.restore_tab),
                    UsbRestoreListFragment.class, null, false);
            mActionBar.addOnFragmentViewPagerChangeListener(this);
            // Positions follow the addFragmentTab order: 0 is backup and 1 is restore. For
            // example, mIsBackupTask false selects position 1, the restore list.
            mActionBar.setSelectedNavigationItem(BackupApp.mIsBackupTask ? 0 : FRAGMENT_TAB_RESTORE_POSITION);
            mActionBar.setDisplayShowTitleEnabled(true);
        }
    }

    private void checkForPrivacy(Bundle savedInstanceState) {
        // dialogs are only shown on the first creation, not on recreation
        if (savedInstanceState != null) {
            return;
        }

        int userId = UserHandle.myUserId();
        // Any non-zero user only gets the multi-user dialog and no password prompt. User 0 with a
        // secure lock screen gets the system password confirmation. Otherwise nothing is shown.
        if (userId != 0) {
            PrivacyModeDialog privacyModeDialog = new PrivacyModeDialog();
            privacyModeDialog
                    .setTitle(getString(R.string.multi_user_mode_dialog_title));
            privacyModeDialog.setMessage(getString(R.string.multi_user_mode_backup_message));
            privacyModeDialog.show(getSupportFragmentManager(),
                    PrivacyModeDialog.FRAG_TAG);
        } else if (isLockScreenSecure()) {
            Intent localIntent = new Intent();
            localIntent
                    .setComponent(new ComponentName("com.android.settings",
                            "com.android.settings.MiuiConfirmCommonPassword"));
            // The result returns to onActivityResult under REQUEST_CODE_CONFIRM_PASSWORD.
            startActivityForResult(localIntent, REQUEST_CODE_CONFIRM_PASSWORD);
        }
    }

    @Override
    protected void onCTAPermissionAgreed() {
        super.onCTAPermissionAgreed();
        // Once the CTA terms are accepted, the backup permission check runs, just as it does in
        // onCreate without a secure lock.
        checkBackupPermission();
    }

    /**
     * The fragment is held weakly so the activity does not keep it alive, and get() may return
     * null after it is gone.
     */
    public void setFragment(UsbBackupSelectFragment fragment) {
        mUsbBackupSelectFragment = new WeakReference<>(fragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        if (requestCode == REQUEST_CODE_CONFIRM_PASSWORD) {
            // -1 is Activity.RESULT_OK. Any other result, such as 0 for a cancelled prompt, closes
            // the screen. On success, missing base permissions are requested first, and only
            // otherwise is the backup permission check run.
            if (resultCode != -1) {
                finish();
            } else if (!PermissionUtils.hasPermitted(this)) {
                checkPermission();
            } else {
                checkBackupPermission();
            }
        } else if (requestCode == 200) {
            // Only result code 1 for request 200 is stored and makes the backup fragment bind its
            // service, and only if that fragment is still alive. Other results are ignored.
            if (resultCode == 1) {
                PermissionUtils.saveSharedPerference(
                        this, "permission_code", resultCode);
                if (mUsbBackupSelectFragment != null
                        && mUsbBackupSelectFragment.get() != null) {
                    mUsbBackupSelectFragment.get().bindService();
                }
            }
        }
        // The superclass sees every result after the handling above, including codes this class
        // does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean needShowCTAPage() {
        // With a secure lock screen the CTA page is never requested here; that path goes through
        // the password confirmation instead.
        return !isLockScreenSecure()
                && !PermissionUtils.hasPermitted(this);
    }

    @Override
    protected boolean needShowAlternativeUi() {
        return !isLockScreenSecure() && Utils.shouldShowAlternativeUi(this);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
        // Results are forwarded to every non-null fragment held by the support manager, so each
        // tab can react to its own request code.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList.isEmpty()) {
            return;
        }
        for (Fragment fragment : fragmentList) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After normal back handling, finishAffinity also closes the other activities in this task
        // below this one.
        finishAffinity();
    }

    @Override
    public void onPageSelected(int position) {
        LogUtils.d(TAG, "page select:" + position);
        mCurrentPagePosition = position;
        // With the mask set to DISPLAY_SHOW_CUSTOM, only that bit changes. Position 0 clears it
        // and any other position sets it, so the custom view appears on the restore tab.
        mActionBar.setDisplayOptions(mCurrentPagePosition == 0 ? 0 : ActionBar.DISPLAY_SHOW_CUSTOM,
            ActionBar.DISPLAY_SHOW_CUSTOM);
        // Selecting the restore tab re-checks whether the list or the empty tip should show,
        // provided the fragment has registered and is still alive.
        if (mFragment != null && mCurrentPagePosition == 1) {
            UsbRestoreListFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.refreshViewStatus();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, boolean fromHasActionMenu, boolean toHasActionMenu) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    public void setFragment(UsbRestoreListFragment fragment) {
        mFragment = new WeakReference<>(fragment);
    }
}
