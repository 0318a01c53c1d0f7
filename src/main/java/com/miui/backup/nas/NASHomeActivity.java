/*
 * Runs the NAS backup and restore screen. It shows a two-tab pager: one tab selects what to back
 * up and the other lists restores. At startup it either forwards to the progress page of a
 * transfer that is already running, or makes the user pass a multi-user notice or a lock-screen
 * password check. When no NAS transfer is recorded as working, it copies the target device id and
 * name from the intent into the shared DistFileClientService singleton and registers a callback. A
 * background check then reads the unfinished task saved in the local nas_task table and posts a
 * resume dialog to the UI thread, or dismisses one. Fragments register themselves through
 * setFragment so the activity can reach them through weak references.
 */
package com.miui.backup.nas;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.miui.backup.BackupApp;
import com.miui.backup.R;
import com.miui.backup.StorageUtils;
import com.miui.backup.Utils;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.dfs.NASVFileOperationUtils;
import com.miui.backup.service.BRService;
import com.miui.backup.ui.PrivacyModeDialog;
import com.miui.backup.usb.UsbBackupSelectFragment;
import com.miui.backup.utils.DeviceUtils;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.MiStatUtils;
import com.miui.backup.utils.PermissionUtils;
import com.miui.backup.utils.UserHandle;
import com.miui.backup.widget.OnMultiClickListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import miui.os.Build;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;
import miuix.os.DeviceHelper;

public class NASHomeActivity extends NASBaseActivity implements ActionBar.FragmentViewPagerChangeListener {

    public static final String TAG = "NASBackupActivity";

    /**
     * Request code for the lock-screen password confirmation started in checkForPrivacy. A result
     * other than RESULT_OK makes onActivityResult finish the activity.
     */
    private final static int REQUEST_CODE_CONFIRM_PASSWORD = 102;
    /**
     * When a request with this code returns, onActivityResult rechecks the usage-stats app op for
     * this package.
     */
    public static final int REQUEST_CODE_USAGE_ACCESS_PERMISSION = 103;
    public static final String FRAGMENT_TAB_BACKUP = "backup";
    public static final String FRAGMENT_TAB_RESTORE = "restore";
    /**
     * Intent extra key; initActionBarTab writes the value "nasBackup" under it.
     */
    private final static String BACKUP_TYPE = "type";

    /**
     * These positions match the order in which initActionBarTab adds the tabs, so reordering the
     * tabs means changing these values too.
     */
    private final static int FRAGMENT_TAB_BACKUP_POSITION = 0;
    private final static int FRAGMENT_TAB_RESTORE_POSITION = 1;

    /**
     * Stays -1 until getQueryResult finds device info and copies the NAS available size here.
     */
    private long mNasDeviceRemainSpace = -1;

    /**
     * Local free storage, refreshed on each getQueryResult and shown in the resume dialog.
     */
    private long mSpaceLeft = 0;

    /**
     * Once created, this stays set: showResumeNasTaskDialog will not build a second dialog while
     * it is non-null. The background checks read isShowing to decide whether to dismiss it.
     */
    private AlertDialog mResumeNasTaskAlertDialog;

    /**
     * get() returns null once the action bar is collected, so callers check the result before
     * using it.
     */
    private WeakReference<ActionBar> mActionBarRef;
    private WeakReference<UsbBackupSelectFragment> mBackupFragmentRef;

    private WeakReference<NASRestoreFragment> mRestoreFragmentRef;
    private Context mContext;

    /**
     * Set by onPageSelected. onBackPressed and the restore-tab refresh compare it against the
     * position constants.
     */
    private int mCurrentPagePosition;

    /**
     * Set when the intent carries a deviceId. It makes onCreate show the connecting dialog unless
     * the activity is being recreated from saved state.
     */
    private boolean mEnterFromOutOther = false;

    /**
     * Registered in onCreate. When the base activity signals that backup loading may start, it
     * starts the restore fragment's loader if that fragment is still alive, then reruns the
     * resume-task check.
     */
    private NASBaseActivity.ActivityCallback activityCallback = new NASBaseActivity.ActivityCallback() {
        @Override
        public void onStartBackupLoader() {
            if (mRestoreFragmentRef != null) {
                NASRestoreFragment fragment = mRestoreFragmentRef.get();
                if (fragment != null) {
                    fragment.startBackupLoader();
                }
            }
            executeShowResumeDialog();
        }
    };

    /**
     * Returns -1 until getQueryResult has read the device info.
     */
    public long getNasDeviceRemainSpace() {
        return mNasDeviceRemainSpace;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!NASTransferService.isNASServiceWorkingFromPreference(this)) {
            mContext = this;
            String nasDeviceId = getIntent().getStringExtra("deviceId");
            LogUtils.d(	"NASBackupActivity", "nasDeviceId ="+ nasDeviceId);
            // A deviceId extra marks a launch from outside this app's own flow, which later
            // triggers the connecting dialog.
            if (nasDeviceId != null) {
                DistFileClientService.getInstance().setDeviceId(nasDeviceId);
                mEnterFromOutOther = true;
            }
            String nasDeviceName = getIntent().getStringExtra("deviceName");
            if (nasDeviceName != null) {
                DistFileClientService.getInstance().mDeviceName = nasDeviceName;
            }
            if (DistFileClientService.getInstance().mNASisConnected
                    && DistFileClientService.getInstance().mDistFileClient != null) {
                executeShowResumeDialog();
            }
            // Runs after the extras are stored, so the singleton is initialised with the device id
            // and name from this intent.
            DistFileClientService.getInstance().initDistFileClientService();
            setCallBack(activityCallback);
        }
        LogUtils.d(	"NASBackupActivity", "enter NASHomeActivity onCreate");
        // With a secure lock screen, the permission check waits until onActivityResult confirms
        // the password.
        if (!isLockScreenSecure()) {
            checkBackupPermission();
        }
        switchToProgressPageIfWorking(savedInstanceState);
        if (mEnterFromOutOther && !mIsSaveInstance) {
            showConnectingDialog(true);
        }
    }

    /**
     * A connect type of 1 returns at once, with no redirect and no privacy check. Otherwise a
     * working NAS transfer opens the NAS progress page with the current backup flag, and a working
     * local BRService task opens the local progress page; both then finish this activity. Only
     * when nothing is running is the data center cleared and the privacy gate run.
     */
    private void switchToProgressPageIfWorking(Bundle savedInstanceState) {
        boolean isNASWorking = NASTransferService.isNASServiceWorkingFromPreference(this);
        boolean isLocalWorking = BRService.isServiceWorkingFromPreference(this);
        if (DistFileClientService.getInstance().mConnectType == 1) {
            return;
        }
        if (isNASWorking) {
            LogUtils.d(	"NASBackupActivity", "switch to nas transfer task");
            ProgressPageActivity.switchToNASProgressPage(this, false, BackupApp.mIsBackupTask);
            finish();
        } else if (isLocalWorking){
            ProgressPageActivity.switchToProgressPage(this);
            finish();
        } else {
            NASBackupDataCenter.getInstance().dataCenterClear();
            checkForPrivacy(savedInstanceState);
        }
    }

    /**
     * The lock is held only while the thread is started; the work itself runs on that thread. The
     * thread reads the saved task and gives up if there is no device info. For a restore task it
     * then checks the backup folder on the NAS. Finally it either posts the dialog or dismisses
     * one that is showing. Every touch of the dialog goes through runOnUiThread.
     */
    public synchronized void executeShowResumeDialog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result queryResult = getQueryResult();
                LogUtils.d(	"NASBackupActivity", "executeShowResumeDialog resume task deviceId: " + queryResult.deviceId()
                        + " deviceName: " + queryResult.deviceName() + " isBackup: " + queryResult.isBackup()
                        + " backupTime: " + queryResult.backupTime() + "nasBackupSize: " + queryResult.nasBackupSize()
                        + "nas memory: " + mNasDeviceRemainSpace);
                if (DistFileClientService.getInstance().mDeviceInfo == null) {
                    return;
                }
                // Only restore tasks are checked. The folder name is generated from the saved
                // backup time and looked up under the device path's .AllBackup directory, with
                // mode 1 passed to exist.
                if (!queryResult.isBackup()) {
                    String filename = Utils.generateBakRootFileName(mContext, queryResult.backupTime());
                    if (!NASVFileOperationUtils.exist(DistFileClientService.getInstance().mDistFileClient.getVFile(
                            DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath()
                                    + File.separator + ".AllBackup" + File.separator + filename), 1)) {
                        LogUtils.d(	"NASBackupActivity", "resume vFile not exist");
                        // If the folder is gone, a dialog that is already showing is dismissed; if
                        // none is showing, there is nothing to do.
                        if (mResumeNasTaskAlertDialog == null || !mResumeNasTaskAlertDialog.isShowing()) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mResumeNasTaskAlertDialog.dismiss();
                            }
                        });
                        return;
                    }
                }
                // A task is offered only when both the stored device id and the stored name equal
                // those of the current connection.
                if (DistFileClientService.getInstance().mDeviceId.equals(queryResult.deviceId())
                        && DistFileClientService.getInstance().mDeviceName.equals(queryResult.deviceName())) {
                    boolean finalIsBackup = queryResult.isBackup();
                    long finalBackupTime = queryResult.backupTime();
                    // Sizes are formatted on the worker thread, so the UI runnable only builds the
                    // dialog.
                    String nas = NASBackupUtils.formatSize(queryResult.nasBackupSize());
                    String finalLastBackupSize = nas;
                    String nasRemainSpace = NASBackupUtils.formatSize(
                            DistFileClientService.getInstance().mDeviceInfo.getAvailableSize());
                    String finalNasRemainSpace = nasRemainSpace;
                    String localRemainSpace = NASBackupUtils.formatSize(mSpaceLeft);
                    String finalLocalRemainSpace = localRemainSpace;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have finished while the worker thread was querying.
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            showResumeNasTaskDialog(true, finalIsBackup, finalBackupTime,
                                    finalLastBackupSize, finalNasRemainSpace, finalLocalRemainSpace);
                        }
                    });
                    return;
                }
                // The saved task belongs to another device or there is none: dismiss the dialog
                // only if one is up.
                if (mResumeNasTaskAlertDialog == null || !mResumeNasTaskAlertDialog.isShowing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mResumeNasTaskAlertDialog.dismiss();
                    }
                });
            }
        }).start();
    }
    /**
     * Asks the restore fragment to stop its loader if the fragment has not been collected.
     */
    public void stopNasBackupLoader() {
        NASRestoreFragment restoreFragment = mRestoreFragmentRef.get();
        if (restoreFragment == null) {
            return;
        }
        restoreFragment.stopBackupLoader();
    }
    /**
     * One saved task row, holding defaults when the table is empty.
     */
    private record Result(String deviceId, String deviceName, boolean isBackup, long backupTime, long nasBackupSize){
    }
    /**
     * Besides returning the row, this updates mNasDeviceRemainSpace and mSpaceLeft as side
     * effects. Column indices follow the projection order, and only the first row is read. If the
     * table is empty, isBackup stays true and the time and size stay 0. A row whose third column
     * holds 0 gives isBackup false, which sends executeShowResumeDialog down the restore-folder
     * check.
     */
    private Result getQueryResult() {
        if (DistFileClientService.getInstance().mDeviceInfo != null) {
            mNasDeviceRemainSpace = DistFileClientService.getInstance().mDeviceInfo.getAvailableSize();
        }
        SQLiteDatabase db = NASBackupDataBase.getInstance(getApplicationContext()).getReadableDatabase();
        Cursor queryCursor =
                db.query("nas_task", new String[]{"t_d_i", "t_d_n", "t_i_b", "t_b_t", "t_ts"}, null, null, null, null, null);
        mSpaceLeft = StorageUtils.getAvailableStorageSpace();
        String deviceId = "";
        String deviceName = "";
        boolean isBackup = true;
        long backupTime = 0;
        long nasBackupSize = 0;
        // On a fresh cursor, moveToNext lands on the first row, and moveToFirst keeps it there; if
        // there is no row, the defaults above are kept.
        if (queryCursor.moveToNext()) {
            queryCursor.moveToFirst();
            deviceId = queryCursor.getString(0);
            deviceName = queryCursor.getString(1);
            isBackup = queryCursor.getInt(2) == 1;
            backupTime = queryCursor.getLong(3);
            nasBackupSize = queryCursor.getLong(4);
        }
        queryCursor.close();
        return new Result(deviceId, deviceName, isBackup, backupTime, nasBackupSize);
    }

    /**
     * Runs only on first creation. A user whose id is not 0 gets a privacy notice dialog. User 0
     * with a secure lock screen is sent to the system password confirmation screen, whose result
     * arrives in onActivityResult under REQUEST_CODE_CONFIRM_PASSWORD.
     */
    private void checkForPrivacy(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return;
        }
        if (UserHandle.myUserId() != 0) {
            PrivacyModeDialog fragment = new PrivacyModeDialog();
            fragment.setTitle(getString(R.string.multi_user_mode_dialog_title));
            fragment.setMessage(getString(R.string.multi_user_mode_backup_message));
            fragment.show(getSupportFragmentManager(), PrivacyModeDialog.FRAG_TAG);
        } else if (Utils.isLockscreenSecure(this)) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.MiuiConfirmCommonPassword"));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, REQUEST_CODE_CONFIRM_PASSWORD);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.d(	"NASBackupActivity", "onNewIntent");
        if (isFinishing() || isDestroyed()) {
            LogUtils.d(	"NASBackupActivity", "isFinishing or destroyed");
            Intent homeIntent = new Intent();
            homeIntent.setAction("miui.intent.backup.NAS_HOME_ACTIVITY");
            homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(homeIntent);
            return;
        }
        checkBackupPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(	"NASBackupActivity", "NASHomeActivity onResume");

        // Share path info is fetched off the UI thread on every resume; a failure is only logged.
        new Thread(()->{
            if (!DistFileClientService.getInstance().getSharePathInfo(1)) {
                LogUtils.e(	"NASBackupActivity", "getSharePathInfo failed");
            }
        }).start();

        // The check reruns only when the dialog is already showing. Because
        // showResumeNasTaskDialog returns early for an existing dialog, this pass can only end by
        // dismissing it.
        if (mResumeNasTaskAlertDialog == null || !mResumeNasTaskAlertDialog.isShowing()) {
            return;
        }
        executeShowResumeDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        ActionBar actionBar = mActionBarRef != null ? mActionBarRef.get() : null;
        boolean isWidScreen = DeviceHelper.isWideScreen(getApplicationContext());
        if (actionBar != null && DeviceUtils.isFold()) {
            int expandState = isWidScreen ? 0 : 1;
            actionBar.setExpandState(expandState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(	"NASBackupActivity",
                "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        if (requestCode == REQUEST_CODE_CONFIRM_PASSWORD) {
            if (resultCode != RESULT_OK) {
                finish();
            } else {
                if (!PermissionUtils.hasPermitted(this)) {
                    checkPermission();
                } else {
                    checkBackupPermission();
                }
                if (Utils.shouldShowAlternativeUi(this)) {
                    showAlternativeUi();
                }
            }
        } else if (requestCode == 200) {
            if (resultCode == 1) {
                PermissionUtils.saveSharedPerference(this, "permission_code", resultCode);
                if (mBackupFragmentRef != null && mBackupFragmentRef.get() != null) {
                    mBackupFragmentRef.get().bindService();
                }
            }
        } else if (requestCode == REQUEST_CODE_USAGE_ACCESS_PERMISSION) {
            // A NameNotFoundException from the package lookup is caught and only logged, so the
            // fragment is not told to reload.
            AppOpsManager appOpsManager = (AppOpsManager)getSystemService(Context.APP_OPS_SERVICE);
            try {
                int mode = appOpsManager.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        getPackageManager().getPackageInfo("com.miui.backup",
                                0).applicationInfo.uid, "com.miui.backup");
                if (mode == AppOpsManager.MODE_ALLOWED && mBackupFragmentRef != null && mBackupFragmentRef.get() != null) {
                    LogUtils.d(	"NASBackupActivity", "onActivityResult notifyUI:");
                    mBackupFragmentRef.get().notifyData();
                }
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.e(	"NASBackupActivity", "onActivityResult NameNotFoundException", e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With show false, it dismisses the existing dialog. With show true, it builds the dialog only
     * if none exists yet. Since the field is never cleared, later show requests are ignored for
     * the life of the activity. Restore summaries leave out the NAS free space, and tablets use
     * their own summary strings.
     */
    private void showResumeNasTaskDialog(boolean show, boolean backup, long backupTime, String lastBackupSize, String nasAvaiableSize, String localAvaiableSize) {
        LogUtils.d(	"NASBackupActivity", "showResumeNasTaskDialog start");
        if (show && mResumeNasTaskAlertDialog != null) {
            return;
        }
        if (show) {
            String tipsSummaryDate = Utils.generateTipsSummaryDate(this, backupTime);
            String title = backup ? getString(R.string.resume_backup_nas_task_dialog_title)
                    : getString(R.string.resume_restore_nas_task_dialog_title);
            String summary;
            if (backup) {
                summary = Build.IS_TABLET ?
                        getString(R.string.resume_nas_task_dialog_summary_pad, tipsSummaryDate, lastBackupSize, nasAvaiableSize, localAvaiableSize) :
                        getString(R.string.resume_nas_task_dialog_summary_phone, tipsSummaryDate, lastBackupSize, nasAvaiableSize, localAvaiableSize);
            } else {
                summary = Build.IS_TABLET ?
                        getString(R.string.resume_nas_restore_task_dialog_summary_pad, tipsSummaryDate, lastBackupSize, localAvaiableSize) :
                        getString(R.string.resume_nas_restore_task_dialog_summary_phone, tipsSummaryDate, lastBackupSize, localAvaiableSize);
            }
            int resumeButton = backup ? R.string.nas_backup_resume_button : R.string.nas_restore_resume_button;
            mResumeNasTaskAlertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(summary)
                    .setPositiveButton(resumeButton, new OnMultiClickListener() {
                        @Override
                        public void onMultiClick(DialogInterface dialog, int which) {
                            // Resuming needs both the NAS and the local transfer services to be
                            // idle; otherwise the busy notice is shown. A lost NAS connection
                            // shows the disconnect dialog and keeps the activity open. Otherwise
                            // the NAS progress page opens in resume mode for this task type and
                            // the activity finishes.
                            if (!NASTransferService.isNASServiceWorkingFromPreference(mContext)
                                    && !BRService.isServiceWorkingFromPreference(mContext)) {
                                if (!DistFileClientService.getInstance().mNASisConnected) {
                                    showDisconnectDialog(true);
                                    return;
                                }
                                ProgressPageActivity.switchToNASProgressPage(mContext, true, backup);
                                if (backup) {
                                    MiStatUtils.recordParamsEvent("click", "button_type",
                                            "\u7ee7\u7eed\u5907\u4efd");
                                } else {
                                    MiStatUtils.recordParamsEvent("click", "button_type",
                                            "\u7ee7\u7eed\u6062\u590d");
                                }
                                finish();
                                return;
                            }
                            showBackUpRestoreBusyTips();
                        }
                    }).setNegativeButton(R.string.nas_cancel_button, new OnMultiClickListener() {
                        @Override
                        public void onMultiClick(DialogInterface dialog, int which) {
                            // The saved task is cleared synchronously, so later resume checks find
                            // nothing to offer. For backup tasks only, the temporary directories
                            // named after the backup time are then deleted on a background thread,
                            // both locally for the current device id and on the NAS.
                            MiStatUtils.recordParamsEvent("click", "button_type",
                                    "\u53d6\u6d88");
                            NASBackupDataBase.getInstance(mContext).resetNASTable();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtils.d(	"NASBackupActivity", "cancel button, delete temp file");
                                    String filename = Utils.generateBakRootFileName(BackupApp.getAppContext(), backupTime);
                                    if (backup) {
                                        NASBackupUtils.cleanupLocalNasTempDir(DistFileClientService.getInstance().mDeviceId, filename);
                                        NASBackupUtils.cleanupNasTempDir(filename);
                                    }
                                }
                            }).start();
                        }
                    }).setCancelable(false).create();
            // The dialog is shown only while the activity is alive; the exposure event is recorded
            // either way.
            if (!isFinishing() && !isDestroyed()) {
                mResumeNasTaskAlertDialog.show();
            }
            if (backup) {
                MiStatUtils.recordParamsEvent("expose", "dialog_type",
                        "\u68c0\u6d4b\u5230\u6709\u672a\u5b8c\u6210\u7684\u5907\u4efd\u4efb\u52a1");
            } else {
                MiStatUtils.recordParamsEvent("expose", "dialog_type",
                        "\u68c0\u6d4b\u5230\u672a\u5b8c\u6210\u7684\u6062\u590d\u4efb\u52a1");
            }
            // The message view is looked up after show and may be null; when found, its text is
            // aligned to the start edge.
            AppCompatTextView view = mResumeNasTaskAlertDialog.findViewById(miuix.flexible.R.id.message);
            if (view != null) {
                view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            }
        } else if (mResumeNasTaskAlertDialog != null) {
            mResumeNasTaskAlertDialog.dismiss();
        }
        LogUtils.d(	"NASBackupActivity", "showResumeNasTaskDialog finish");
    }

    private void showBackUpRestoreBusyTips() {
        Resources resources = mContext.getResources();
        final String message = resources.getString(R.string.cannot_use_mi_backup_summary);
        // A non-cancelable notice whose only button has no listener.
        AlertDialog backupBusyDialog = new AlertDialog.Builder(mContext, miuix.appcompat.R.style.AlertDialog_Theme_DayNight)
                .setCancelable(false)
                .setTitle(R.string.cannot_use_backup_title)
                .setMessage(message)
                .setNeutralButton(R.string.user_know_button_text, null).create();
        backupBusyDialog.show();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mActionBarRef != null) {
            ActionBar actionBar = mActionBarRef.get();
            if (actionBar != null) {
                actionBar.removeOnFragmentViewPagerChangeListener(this);
            }
            mActionBarRef = null;
        }

        showResumeNasTaskDialog(false, false, 0, null, null, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.isEmpty()) {
            return;
        }
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onBackPressed() {
        NASRestoreFragment fragment = mRestoreFragmentRef.get();
        if (fragment != null && mCurrentPagePosition == FRAGMENT_TAB_RESTORE_POSITION) {
            LogUtils.d(	"NASBackupActivity", "back press");
        } else {
            super.onBackPressed();
        }
        finish();
    }

    /**
     * Restore and backup fragments call these overloads to register themselves; each call replaces
     * the previous reference.
     */
    public void setFragment(NASRestoreFragment fragment) {
        mRestoreFragmentRef = new WeakReference<>(fragment);
    }

    public void setFragment(UsbBackupSelectFragment fragment) {
        mBackupFragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void initActionBarTab() {
        Intent intent = getIntent();
        if (intent != null) {
            intent.putExtra(BACKUP_TYPE, "nasBackup");
        }
        setTitle(R.string.nas_backup_title);
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar == null) {
            return;
        }
        mActionBarRef = new WeakReference<>(actionBar);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setFragmentViewPagerMode(this, true);
        actionBar.addFragmentTab(FRAGMENT_TAB_BACKUP,
                actionBar.newTab().setText(R.string.backup_tab), UsbBackupSelectFragment.class, null, false);
        actionBar.addFragmentTab(FRAGMENT_TAB_RESTORE,
                actionBar.newTab().setText(R.string.restore_tab), NASRestoreFragment.class, null, false);
        if (mIsTablet) {
            actionBar.setExpandState(0);
            actionBar.setResizable(false);
        }
        actionBar.addOnFragmentViewPagerChangeListener(this);
        actionBar.setSelectedNavigationItem(BackupApp.mIsBackupTask ? 0 : 1);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    protected void onCTAPermissionAgreed() {
        super.onCTAPermissionAgreed();
        checkBackupPermission();
    }

    @Override
    protected boolean needShowCTAPage() {
        return !isLockScreenSecure() && !PermissionUtils.hasPermitted(this);
    }

    @Override
    protected boolean needShowAlternativeUi() {
        return !isLockScreenSecure() && Utils.shouldShowAlternativeUi(this);
    }

    @Override
    public void onPageSelected(int position) {
        LogUtils.d(	"NASBackupActivity", "page select:" + position);
        mCurrentPagePosition = position;
        ActionBar actionBar = mActionBarRef.get();
        if (actionBar != null) {
            actionBar.setDisplayOptions(
                    position == FRAGMENT_TAB_BACKUP_POSITION ? 0 : ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        if (mRestoreFragmentRef != null && mCurrentPagePosition == FRAGMENT_TAB_RESTORE_POSITION) {
            NASRestoreFragment fragment = mRestoreFragmentRef.get();
            if(fragment!=null) {
                fragment.refreshViewStatus();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
    @Override
    public void onPageScrolled(int arg0, float arg1, boolean arg2, boolean arg3) {}
}
