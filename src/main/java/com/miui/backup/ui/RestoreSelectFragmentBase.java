/*
 * Lets the user pick which apps to restore from one backup. onCreate reads the backup descriptor
 * and summary text from the fragment arguments. The adapter then builds the choice list from the
 * descriptor's packages, in a system-apps group and a user-apps group. onAction sends the selected
 * items to BRService and calls switchToProgressPage. That method and startDetailPage do nothing
 * here; subclasses supply them.
 */
package com.miui.backup.ui;

import android.app.ActionBar;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.miui.backup.MiStatHelper;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.data.SelectionSetItem;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;

import java.io.File;
import java.util.ArrayList;

public abstract class RestoreSelectFragmentBase extends SelectFragmentBase {
    public static final String EXTRA_DESCRIPTOR = "extra_descriptor";
    public static final String EXTRA_BACKUP_SUMMARY = "extra_backup_summary";
    public static final String EXTRA_BACKUP_TITLE = "extra_backup_title";

    private BackupDescriptor mDescriptor;
    private String mSummary;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The fragment must be created with an arguments bundle, or this throws. mDescriptor must
        // be set before the adapter's initSelectionSet reads it.
        mDescriptor = arguments.getParcelable(EXTRA_DESCRIPTOR);
        mSummary = arguments.getString(EXTRA_BACKUP_SUMMARY);
    }

    @Override
    protected DataAdapter getAdapter() {
        return new RestoreDataAdapter();
    }

    @Override
    protected void startDetailPage(Bundle bundle) {
    }

    @Override
    protected void onAction() {
        ArrayList<BRItem> item = mAdapter.getSelectedBRItems();
        // The service gets the selected items together with the descriptor. The progress page
        // opens right after, without waiting for the restore to finish.
        BRService.startRestoreCommand(getActivity(), item, mDescriptor, mBakFilesType);
        switchToProgressPage();
        MiStatHelper.recordCountEvent("category_local_restore",
                "click_start_restore");
    }

    @Override
    protected void switchToProgressPage() {
    }

    @Override
    protected void initUI(View parent, Bundle savedInstanceState) {
        super.initUI(parent, savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.restore_backup);
        }
        mInfoTitle.setVisibility(View.VISIBLE);
        // Uses the summary that onCreate read from the arguments.
        mInfo.setText(mSummary);
        mAction.setText(R.string.start_restore);
    }

    private class RestoreDataAdapter extends DataAdapter {
        @Override
        protected void initSelectionSet() {
            ArrayList<BRItem> SYSAPP_ITEMS = new ArrayList<BRItem>();
            ArrayList<BRItem> USERAPP_ITEMS = new ArrayList<BRItem>();
            PackageManager pm = getActivity().getPackageManager();
            // Each package is kept only if Utils.isNeedBackupOrRestore accepts its name and
            // feature. Its type from Utils.getBRItemType decides the group: 1 goes to system apps,
            // 2 to user apps, and any other type is dropped.
            for (BackupDescriptor.PkgInfo info : mDescriptor.packages) {
                if (Utils.isNeedBackupOrRestore(info.packageName, info.feature)) {
                    BRItem item = new BRItem(Utils.getBRItemType(info.packageName,
                            info.feature));
                    // Only the first backup file is used, so each package needs at least one entry
                    // in bakFiles. For a descriptor path "p" and file "x", this gives "p" +
                    // separator + "x".
                    item.bakFilePath = mDescriptor.path + File.separator + info.bakFiles.get(0);
                    item.packageName = info.packageName;
                    long appSize = Utils.predictTotalSize(pm, item.packageName);
                    // A negative predicted size becomes 0, so the totals never go below zero.
                    // bakFileSize reuses this predicted size, not the backup file's own size.
                    if (appSize < 0) appSize = 0;
                    item.totalSize = appSize;
                    item.bakFileSize = item.totalSize;
                    item.feature = info.feature;
                    // 1: system apps, 2: user apps
                    switch (item.type) {
                        case 1:
                            SYSAPP_ITEMS.add(item);
                            // Either continue or break here just moves on to the next package. The
                            // switch is the last statement in the loop.
                            continue;
                        case 2:
                            USERAPP_ITEMS.add(item);
                            continue;
                        default:
                            break;
                    }
                }
            }
            // A group is added only if it has at least one item. A backup holding only user apps
            // therefore shows a single group.
            if (SYSAPP_ITEMS.size() > 0)
                mItems.add(new SelectionSetItem(1, true, SYSAPP_ITEMS));
            if (USERAPP_ITEMS.size() > 0)
                mItems.add(new SelectionSetItem(2, true, USERAPP_ITEMS));
        }
    }
}
