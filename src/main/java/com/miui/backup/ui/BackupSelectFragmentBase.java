/*
 * Backup version of the selection screen: its adapter lists system data entries and installed user
 * apps, and the action button backs up whatever is selected. onAction passes the selected BRItems,
 * the encryption setting and mBakFilesType to BRService.startBackupCommand, then calls
 * switchToProgressPage, which the phone and pad subclasses implement differently. initUI sets the
 * action bar title to the sender string for type 3 and to the new-backup string otherwise.
 */
package com.miui.backup.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.util.Pair;
import android.view.View;

import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.data.SelectionSetItem;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;
import com.miui.backup.winzipaes.EncryptPassword;

import java.util.ArrayList;
import java.util.List;

import miui.app.ActionBar;

public abstract class BackupSelectFragmentBase extends SelectFragmentBase {

    @Override
    protected SelectFragmentBase.DataAdapter getAdapter() {
        return new BackupDataAdapter();
    }

    @Override
    protected void onAction() {
        ArrayList<BRItem> items = mAdapter.getSelectedBRItems();

        BRService.startBackupCommand(getActivity(), items,
                EncryptPassword.isEnableEncrypt(getActivity()),
                false,
                mBakFilesType);

        switchToProgressPage();
    }

    @Override
    protected void initUI(View view, Bundle savedInstanceState) {
        super.initUI(view, savedInstanceState);

        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setTitle(mBakFilesType == 3 ? R.string.trans_sender : R.string.new_backup);
        }

        mInfoTitle.setVisibility(View.GONE);
        mAction.setText(R.string.start_backup);
    }

    @Override
    protected boolean onBackPressed() {
        // Returns false, leaving back handling to the caller.
        return false;
    }

    private class BackupDataAdapter extends SelectFragmentBase.DataAdapter {

        @Override
        protected void initSelectionSet() {
            // Builds two groups, system data (type 1) and user apps (type 2), added to mItems in
            // that order.
            final ArrayList<BRItem> SYSAPP_ITEMS = new ArrayList<BRItem>();
            final ArrayList<BRItem> USERAPP_ITEMS = new ArrayList<BRItem>();

            // build selectable items
            PackageManager pm = getActivity().getPackageManager();
            List<PackageInfo> installedList = pm.getInstalledPackages(0);
            // sys data
            for (Pair<String, Integer> p : Customization.SYSAPP_BRITEMS) {
                // Each configured package and feature pair becomes a system item; entries with a
                // negative predicted size are left out. Only system items set bakFileSize, equal
                // to the predicted total.
                BRItem item = new BRItem(1);
                item.packageName = p.first;
                item.feature = p.second;
                item.totalSize = Utils.predictTotalSize(pm, item.packageName);
                item.bakFileSize = item.totalSize;
                if (item.totalSize >= 0) {
                    SYSAPP_ITEMS.add(item);
                }
            }
            // user app
            for (PackageInfo info : installedList) {
                // A package counts as a user app only when it has application info, Utils does not
                // class it as system, its uid is at least Process.FIRST_APPLICATION_UID and it is
                // not this app.
                if ((info.applicationInfo != null)
                        && !Utils
                                .isSystemApp(getActivity(),
                                        info.applicationInfo.packageName)
                        && (info.applicationInfo.uid >= Process.FIRST_APPLICATION_UID)
                        // skip this app itself
                        && !info.applicationInfo.packageName.equals(getActivity()
                                .getApplicationInfo().packageName)) {
                    BRItem item = new BRItem(2);
                    item.packageName = info.packageName;
                    // User apps carry feature -1.
                    item.feature = -1;
                    item.totalSize = Utils.predictTotalSize(pm, item.packageName);
                    USERAPP_ITEMS.add(item);
                }
            }

            mItems.add(new SelectionSetItem(1, true, SYSAPP_ITEMS));
            mItems.add(new SelectionSetItem(2, true, USERAPP_ITEMS));
        }
    }
}
