/*
 * Shows the progress of a running backup or restore in ProgressPageFragment, which BaseActivity
 * attaches on first creation through getFragment. When the activity is rebuilt, it first rewrites
 * its intent from the stored service state, so the title and backup/restore flag match the task
 * still running. Static helpers let other screens open this page for a running local, USB or NAS
 * task. Back presses go to the fragment first; when it does not consume them, the shared service
 * state is cleared and the whole task is closed.
 */
package com.miui.backup.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miui.backup.BackupApp;
import com.miui.backup.R;
import com.miui.backup.auto.AutoBackup;
import com.miui.backup.bean.BRServiceDataHolder;
import com.miui.backup.nas.NASActivityManager;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.service.BRService;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.widget.SafeToast;

import miuix.appcompat.app.ActionBar;

public class ProgressPageActivity extends BaseActivity {
    public static final String EXTRA_LAST_TASK_STATE = "extra_last_task_state";
    public static final String EXTRA_LAST_BRITEMS = "extra_last_britems";
    public static final String EXTRA_LAST_WORKINGSTAGE = "extra_last_workingstage";
    public static final String EXTRA_LAST_ERRCODE = "extra_last_errcode";
    public static final String ACTION_VIEW_BRRESULT = "com.miui.backup.activity.ACTION_VIEW_BRRESULT";
    public static final String EXTRA_ACTION = "action";
    private static final String TAG = "ProgressPageActivity";
    private static final String FRAGMENT_TAB_PROGRESS = "progress";
    /**
     * Only set when getFragment runs, so it stays null after recreation, and the back callback
     * then finds the fragment through the fragment manager.
     */
    private ProgressPageFragment mFragment;

    @Override
    protected void onDestroy() {
        if (null != mFragment && mFragment.mIsNasBackup) {
            NASActivityManager.removeActivity(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent has to be rewritten before super.onCreate, because BaseActivity reads
        // extra_is_backup there and the title is read just below.
        if (savedInstanceState != null) {
            saveProgressState();
        }
        super.onCreate(savedInstanceState);
        LogUtils.d(TAG, "progressActivity onCreate");
        if (getIntent() != null) {
            int titleResId = getIntent().getIntExtra("extra_title", -1);
            if (titleResId != -1) {
                setTitle(titleResId);
            }
        }
        if (mFragment != null && mFragment.mIsNasBackup) {
            NASActivityManager.addActivity(this);
        }
        getOnBackPressedDispatcher().addCallback(mPressCallback);
    }

    /**
     * Restores the intent extras from the saved service state when the activity is recreated,
     * so the UI shows the task that is still running.
     */
    private void saveProgressState() {
        Intent intent = getIntent();
        // A NAS task takes precedence over a BRService task; a stored state of 3 means backup and
        // any other value means restore.
        if (NASTransferService.isNASServiceWorkingFromPreference(this)) {
            intent.putExtra("extra_title",
                    BackupApp.mIsBackupTask ? R.string.nas_backup_progress_title : R.string.nas_restore_progress_title);
            intent.putExtra("isNasBackup", true);
            intent.putExtra("extra_is_backup", BackupApp.mIsBackupTask);
        } else if (BRService.isServiceWorkingFromPreference(this)) {
            int running_type = BRService.getBRServiceStateFromPreference(this);
            // USB tasks use the USB titles; other tasks use the local titles, with pad strings on
            // tablets.
            if (BRService.isUsbBRWorkingFromPreference(this)) {
                intent.putExtra("extra_title",
                        running_type == 3 ? R.string.new_usb_tab_backup : R.string.new_usb_tab_restore);
                intent.putExtra("extra_is_backup",
                        running_type == 3);
            } else {
                int title;
                if (mIsTablet) {
                    title = running_type == 3 ? R.string.new_local_tab_backup_pad : R.string.new_local_tab_restore_pad;
                } else {
                    title = running_type == 3 ? R.string.new_local_tab_backup : R.string.new_local_tab_restore;
                }
                intent.putExtra("extra_title", title);
                intent.putExtra("extra_is_backup", running_type == 3);
            }
        }
    }

    @Override
    protected Fragment getFragment() {
        mFragment = new ProgressPageFragment();
        return mFragment;
    }

    @Override
    public void initActionBarTab() {
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            if (BaseActivity.mIsTablet) {
                actionBar.setExpandState(0);
                actionBar.setResizable(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Local (non-NAS) progress is closed together with its task whenever local backup is
        // disabled.
        if (AutoBackup.getLocalBackupDisabled(this) && mFragment != null && !mFragment.mIsNasBackup) {
            finishAffinity();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // delete old fragments
        for (Fragment fragment : fm.getFragments()) {
            ft.remove(fragment);
        }
        ft.commit();
        // setIntent runs before the new fragment is made, so later getIntent() calls return the
        // new intent.
        setIntent(intent);
        Fragment fragment = getFragment();
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
        }
        initActionBarTab();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish, so the slide-out animation applies to both back navigation
        // and direct finish() calls.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, including ones other than home.
        return true;
    }

    public static void switchToProgressPage(Context context) {
        // A stored state of 3 picks the backup titles and anything else the restore titles; USB
        // tasks open the page without a toast.
        int workingType = BRService.getBRServiceStateFromPreference(context);
        // usb, jump to usb progress page
        if (BRService.isUsbBRWorkingFromPreference(context)) {
            Intent intent = new Intent(context, ProgressPageActivity.class);
            intent.putExtra("extra_title",
                    workingType == 3 ? R.string.new_usb_tab_backup: R.string.new_usb_tab_restore);
            context.startActivity(intent);
        } else {
            SafeToast.makeText(context, workingType == 3 ?
                    R.string.backup_is_running : R.string.restore_is_running, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, ProgressPageActivity.class);
            int title;
            if (mIsTablet) {
                title = workingType == 3 ? R.string.new_local_tab_backup_pad : R.string.new_local_tab_restore_pad;
            } else {
                title = workingType == 3 ? R.string.new_local_tab_backup : R.string.new_local_tab_restore;
            }
            intent.putExtra("extra_title", title);
            context.startActivity(intent);
        }
    }

    public static void switchToNASProgressPage(Context context, boolean resumeNasTask, boolean shouldBackup) {
        LogUtils.d(TAG, "switchToNASProgressPage");
        SafeToast.makeText(context, shouldBackup ? R.string.resume_backup_toast : R.string.resume_restore_toast, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(context, ProgressPageActivity.class);
        intent.putExtra("extra_title",
                shouldBackup ? R.string.nas_backup_progress_title : R.string.nas_restore_progress_title);
        intent.putExtra("resumeNasTask", resumeNasTask);
        if (!resumeNasTask) {
            intent.putExtra("extra_save_instance", true);
            // The extra_is_backup value put here is replaced a few lines below, so the intent
            // always carries shouldBackup.
            intent.putExtra("extra_is_backup", BackupApp.mIsBackupTask);
        }
        intent.putExtra("extra_type", 6);
        intent.putExtra("extra_is_backup", shouldBackup);
        intent.putExtra("isNasBackup", true);
        context.startActivity(intent);
    }

    private OnBackPressedCallback mPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            boolean result;
            if (mFragment != null) {
                result = mFragment.onBackPressed();
            } else {
                if (!getSupportFragmentManager().getFragments().isEmpty() &&
                        (getSupportFragmentManager().getFragments().get(0) instanceof ProgressPageFragment)) {
                    result = ((ProgressPageFragment) getSupportFragmentManager().getFragments().get(0)).onBackPressed();
                } else {
                    result = false;
                }

            }
            // The fragment returns true when it handled back itself; otherwise the shared state is
            // cleared and every activity in the task is finished.
            if (!result) {
                BRServiceDataHolder.getInstance().clearState();
                finishAffinity();
            }
        }
    };
}
