/*
 * Entry screen for local backup and restore. onCreate either sends the user to a running NAS or
 * regular transfer's progress page, or clears stored state and runs privacy checks.
 * initActionBarTab builds a two-tab view pager, backup at index 0 and restore at 1. onPageSelected
 * tracks the tab and refreshes the restore list. Fragments register themselves through
 * setFragment/setFragment2. onActivityResult uses those weak references to reach them after
 * password confirmation, the request-200 result and usage-access results.
 */
package com.miui.backup.local;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.backup.BackupApp;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.activity.BaseActivity;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.auto.AutoBackup;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.nas.NASBackupDataCenter;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.service.BRService;
import com.miui.backup.ui.PrivacyModeDialog;
import com.miui.backup.usb.UsbBackupSelectFragment;
import com.miui.backup.utils.DeviceUtils;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.PermissionUtils;
import com.miui.backup.utils.UserHandle;

import java.lang.ref.WeakReference;
import java.util.List;

import miuix.appcompat.app.ActionBar;
import miuix.os.DeviceHelper;

public class LocalHomeActivity extends BaseActivity implements ActionBar.FragmentViewPagerChangeListener {
    private static final String TAG = "LocalHomeActivity";
    public static final String FRAGMENT_TAB_RESTORE = "restore";
    public static final String FRAGMENT_TAB_BACKUP = "backup";
    /**
     * Matches the order the tabs are added in initActionBarTab, where backup is added first at
     * index 0.
     */
    private static final int FRAGMENT_TAB_RESTORE_POSITION = 1;
    /**
     * Request codes matched in onActivityResult. The usage-access one is public so other classes
     * can start that request with it.
     */
    private static final int REQUEST_CODE_CONFIRM_PASSWORD = 102;
    public static final int REQUEST_CODE_USAGE_ACCESS_PERMISSION = 103;
    /**
     * Weak references, so this activity does not keep the action bar or fragments reachable. They
     * are read with null checks before use.
     */
    private WeakReference<ActionBar> mActionBarRef;
    private WeakReference<UsbBackupSelectFragment> mUsbBackupSelectFragment;
    private WeakReference<LocalRestoreListFragment> mFragment;


    /**
     * Written by onPageSelected; onBackPressed compares it with FRAGMENT_TAB_RESTORE_POSITION.
     */
    public int mCurrentPagePosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(TAG, "enter localHomeActivity");

        // 非锁屏状态下检查备份权限
        boolean isLockStatus = isLockScreenSecure();
        if (!isLockStatus) {
            checkBackupPermission();
        }

        boolean isServiceWorking = BRService.isServiceWorkingFromPreference(this);
        boolean isNASServiceWorking = NASTransferService.isNASServiceWorkingFromPreference(this);

        // When mConnectType equals 1, none of the routing below runs.
        if (DistFileClientService.getInstance().mConnectType != 1) {
            // The NAS record is checked first, so if both records are set the NAS progress page
            // wins.
            if (isNASServiceWorking) {
                // 根据记录跳转到 NAS 进度界面
                LogUtils.d(TAG, "switch to nas transfer task");
                ProgressPageActivity.switchToNASProgressPage(this, false, BackupApp.mIsBackupTask);
                finish();
            } else if (isServiceWorking) {
                // 根据记录跳转到进度界面
                ProgressPageActivity.switchToProgressPage(this);
                finish();
            } else {
                // 重置备份恢复的状态与数据
                BRService.clearBRServiceStateFromPreference(this);
                NASBackupDataCenter.getInstance().dataCenterClear();
                // Passing savedInstanceState skips the privacy prompts when the activity is
                // recreated.
                checkForPrivacy(savedInstanceState);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.d(TAG, "onNewIntent");
        // A finishing or destroyed instance cannot show the new intent, so a fresh one is launched
        // by its intent action.
        if (isFinishing() || isDestroyed()) {
            LogUtils.d(TAG, "isFinishing or destroyed");
            // 重新启动主界面
            Intent startHome = new Intent();
            startHome.setAction("miui.intent.backup.LOCAL_HOME_ACTIVITY");
            startHome.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(startHome);
            return;
        }

        checkBackupPermission();
        // The null bundle forces the privacy check to run for every new intent.
        checkForPrivacy(null);
    }

    @Override
    public void finish() {
        super.finish();
        //关掉当前页面并返回上一个页面
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * 初始化备份/恢复 Fragment相关操作
     *
     * 1. 根据任务类型选中备份或恢复tab
     * 2. 初始化各个Fragment Cls
     * 3. Tab切换
     * 4. 配置Tab样式
     */
    @Override
    public void initActionBarTab() {
        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent is tagged with type "localBackup" before the tabs are built.
            intent.putExtra("type", "localBackup");
        }

        setTitle(mIsTablet ? R.string.pad_backup_and_restore : R.string.phone_backup_and_restore);
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            mActionBarRef = new WeakReference<>(actionBar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setFragmentViewPagerMode(this, true); // 开启FragmentViewPagerMode
            actionBar.addFragmentTab(FRAGMENT_TAB_BACKUP,
                    actionBar.newTab().setText(R.string.backup_tab), UsbBackupSelectFragment.class, null, false);
            actionBar.addFragmentTab(FRAGMENT_TAB_RESTORE,
                    actionBar.newTab().setText(R.string.restore_tab), LocalRestoreListFragment.class, null, false);
            if (mIsTablet) {
                actionBar.setExpandState(0);
                actionBar.setResizable(false);
            }
            actionBar.addOnFragmentViewPagerChangeListener(this);
            // 非备份任务时默认进入恢复页
            // A link that names its tab (extra_is_backup, kept in mShowBackupTab) opens that tab.
            int nextIndex = (intent != null && intent.hasExtra("extra_is_backup") ? mShowBackupTab : BackupApp.mIsBackupTask) ? 0 : 1;
            actionBar.setSelectedNavigationItem(nextIndex);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public void onPageSelected(int position) {
        LogUtils.d(TAG, "page select:" + position);
        mCurrentPagePosition = position;
        ActionBar actionBar = mActionBarRef.get();
        if (actionBar != null) {
            // The mask limits the change to the custom-view bit: it is cleared on the backup tab
            // (0) and set on restore.
            actionBar.setDisplayOptions(position == 0 ? 0 : ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        // The restore list's view and button state are refreshed each time its tab becomes
        // current.
        if (mFragment != null && mCurrentPagePosition == FRAGMENT_TAB_RESTORE_POSITION) {
            LocalRestoreListFragment localRestoreListFragment = mFragment.get();
            if (localRestoreListFragment != null) {
                localRestoreListFragment.refreshViewStatus();
                localRestoreListFragment.updateButtonEnable();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, boolean positionOffsetPixels, boolean removed) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed() {
        LocalRestoreListFragment fragment = mFragment.get();
        // Back goes first to the restore fragment, only while its tab is shown. If the fragment
        // consumes it, the activity stays.
        if (fragment != null && mCurrentPagePosition == FRAGMENT_TAB_RESTORE_POSITION && fragment.onBackPressed()) {
            LogUtils.d(TAG, "back press");
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActionBar actionBar = null;
        if (mActionBarRef != null) {
            actionBar = mActionBarRef.get();
        }

        boolean isWideMode = DeviceHelper.isWideScreen(this.getApplicationContext());
        // Only on foldables: a wide screen collapses the action bar, a narrow one expands it.
        if (actionBar != null && DeviceUtils.isFold()) {
            if (isWideMode) {
                actionBar.setExpandState(0); // 收缩
            } else {
                actionBar.setExpandState(1); // 展开
            }
        }
    }

    /**
     * Kept for onActivityResult, which calls bindService or notifyData on this fragment if it is
     * still alive.
     */
    public void setFragment(WeakReference<UsbBackupSelectFragment> fragment) {
        this.mUsbBackupSelectFragment = fragment;
    }

    public void setFragment2(WeakReference<LocalRestoreListFragment> fragment) {
        this.mFragment = fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(TAG, "localHomeActivity onResume");
        // 本地备份被禁用时退出
        if (AutoBackup.getLocalBackupDisabled(this)) {
            // finishAffinity closes this activity together with the ones below it in the task.
            finishAffinity();
        }
    }

    /**
     * 根据不同的状态进行隐私检查：多用户下提示，锁屏加密时要求确认密码
     */
    private void checkForPrivacy(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated, so no prompt is shown again.
        if (savedInstanceState != null) {
            return;
        }

        // 多用户下不进入备份恢复
        int userId = UserHandle.myUserId();
        // Any user other than 0 gets the privacy dialog and no password prompt.
        if (userId != 0) {
            PrivacyModeDialog dialog = new PrivacyModeDialog();
            dialog.setTitle(getString(R.string.multi_user_mode_dialog_title));
            dialog.setMessage(getString(R.string.multi_user_mode_backup_message));
            dialog.show(getSupportFragmentManager(), PrivacyModeDialog.FRAG_TAG);
        } else if (Utils.isLockscreenSecure(this)) {
            Intent confirmLockIntent = new Intent();
            confirmLockIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.MiuiConfirmCommonPassword"));
            confirmLockIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The outcome returns to onActivityResult under REQUEST_CODE_CONFIRM_PASSWORD.
            startActivityForResult(confirmLockIntent, REQUEST_CODE_CONFIRM_PASSWORD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        switch (requestCode) {
            case REQUEST_CODE_CONFIRM_PASSWORD:
                if (resultCode == RESULT_OK) {
                    if (!PermissionUtils.hasPermitted(this)) {
                        checkPermission();
                    } else {
                        checkBackupPermission();
                    }
                    if (Utils.shouldShowAlternativeUi(this)) {
                        showAlternativeUi();
                    }
                } else {
                    // A cancelled or failed confirmation closes the screen, so the tabs are not
                    // reachable without the password.
                    finish();
                }
                break;
            case 200:
                // USB 权限请求结果
                if (resultCode == 1) {
                    PermissionUtils.saveSharedPerference(this, "permission_code", resultCode);
                    if (mUsbBackupSelectFragment != null && mUsbBackupSelectFragment.get() != null) {
                        mUsbBackupSelectFragment.get().bindService();
                    }
                }
                break;
            case REQUEST_CODE_USAGE_ACCESS_PERMISSION:
                AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                // Starts at -1 so that a failed package lookup never matches MODE_ALLOWED.
                int check = -1;
                try {
                    check = appOpsManager.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS, getPackageManager().getPackageInfo("com.miui.backup", 0).applicationInfo.uid, "com.miui.backup");
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtils.e(TAG, "onActivityResult NameNotFoundException" , e);
                }

                if (check == AppOpsManager.MODE_ALLOWED) {
                    if (mUsbBackupSelectFragment != null && mUsbBackupSelectFragment.get() != null) {
                        LogUtils.d(TAG, "onActivityResult notifyUI:");
                        mUsbBackupSelectFragment.get().notifyData();
                    }
                }

                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCTAPermissionAgreed() {
        super.onCTAPermissionAgreed();
        checkBackupPermission();
    }

    @Override
    protected boolean needShowCTAPage() {
        boolean isLockStatus = isLockScreenSecure();
        boolean agreePermission = PermissionUtils.hasPermitted(this);
        // The CTA page shows only without a secure lock screen. With one, permissions are checked
        // after password confirmation instead.
        return !isLockStatus && !agreePermission;
    }

    @Override
    protected boolean needShowAlternativeUi() {
        boolean isLockStatus = isLockScreenSecure();
        return !isLockStatus && Utils.shouldShowAlternativeUi(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.isEmpty()) {
            return;
        }
        // Passes the permission result on to each attached fragment, since they made the requests.
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mActionBarRef != null) {
            ActionBar actionBar = mActionBarRef.get();
            if(actionBar!=null){
                // Unregisters the pager listener added in initActionBarTab, then drops the
                // reference.
                actionBar.removeOnFragmentViewPagerChangeListener(this);
            }
            mActionBarRef = null;
        }
    }
}
