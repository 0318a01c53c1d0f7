/*
 * Screen where the user picks which local backup data to restore. The selection UI comes from
 * LocalRestoreSelectFragment via getFragment, and the title from an optional "extra_title"
 * resource id. Back clears the shared LargeDataHolder items, and resuming while local backup is
 * disabled closes the task's activities.
 */
package com.miui.backup.local;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.backup.activity.BaseActivity;
import com.miui.backup.auto.AutoBackup;
import com.miui.backup.bean.LargeDataHolder;

import miuix.appcompat.app.ActionBar;

/**
 *  本地恢复数据选择界面
 */
public class LocalRestoreSelectActivity extends BaseActivity {
    private static final String TAG = "LocalRestoreSelectActivity";

    private static final String FRAGMENT_TAB_LOCAL_RESTORE_SELECT = "localRestoreSelect";
    @Override
    protected void onResume() {
        super.onResume();
        // 本地备份被禁用时退出
        if (AutoBackup.getLocalBackupDisabled(this)) {
            finishAffinity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // -1 marks a missing extra, which keeps the default title.
            int title = getIntent().getIntExtra("extra_title", -1);
            if (title != -1) {
                setTitle(title);
            }
        }
    }
    @Override
    protected Fragment getFragment() {
        return new LocalRestoreSelectFragment();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed, so the held items are cleared whenever back is handled
        // here.
        LargeDataHolder.getInstance().clearItems();
    }

    @Override
    public void initActionBarTab() {
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            // On tablets the action bar is fixed collapsed and cannot be resized.
            if (mIsTablet) {
                actionBar.setExpandState(0);
                actionBar.setResizable(false);
            }
        }
    }
}
