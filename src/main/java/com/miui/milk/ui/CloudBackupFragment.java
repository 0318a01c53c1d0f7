/*
 * Shows the signed-in user's cloud backup summary as two expandable groups of rows (account data
 * and SIM-number data), with local and cloud counts and the last backup time for each row, and
 * offers backup, restore, refresh, auto-backup and contact-recovery actions from the options menu.
 * Rows start as placeholders built from the label array and the local counts in CloudBackupInfo.
 * They are rebuilt in refreshUI from CloudBackupInfo.metadata once the parent refresh succeeds.
 * setMenuVisibility starts a fetch the first time the tab is shown, and mInit keeps it from
 * repeating until leave() clears it. Backup and restore pass the selected data lists to the
 * service methods inherited from the base fragment.
 */
package com.miui.milk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.miui.backup.BackupActivity;
import com.miui.backup.BackupUtils;
import com.miui.backup.R;
import com.miui.milk.auto.AutoBackupPreference;
import com.miui.milk.common.AppInfo;
import com.miui.milk.model.MetadataProtos;
import com.miui.milk.storage.ProgressTrackerStore;
import com.miui.milk.util.AccountUtil;
import com.miui.milk.util.SysHelpers;

import java.util.ArrayList;

public class CloudBackupFragment extends ExpandableListFragment {

    /**
     * Options menu item IDs: MENU_BACKUP and MENU_RESTORE go into group 0 as action items, and the
     * others go into group 1 as overflow entries.
     */
    private static final int MENU_LOGIN = 1;

    private static final int MENU_AUTOBACKUP = 2;

    private static final int MENU_FINDLOST = 3;

    private static final int MENU_REFRESH = 4;

    private static final int MENU_BACKUP = 5;

    private static final int MENU_RESTORE = 6;

    /**
     * Labels are indexed by resource type minus one, so resource type 4 uses label 3;
     * resetBackupInfo relies on indices 0, 3 and 4 being account data and 1 and 2 being SIM data.
     */
    private CharSequence[] mCloudDataLabel;

    /**
     * Set after the first successful refresh; while false, becoming visible triggers a forced
     * fetch.
     */
    private boolean mInit;

    private boolean mIsMenuVisible;

    /**
     * Cached result of enableBottomButton; it gates the enabled state of the backup and restore
     * menu items.
     */
    private boolean mIsOperationEnable;

    /**
     * Static, so another screen can ask via setNeedRefresh for a non-forced refetch on this
     * fragment's next resume; it is cleared after every resume.
     */
    private static boolean sNeedRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCloudDataLabel = getResources().getStringArray(R.array.cloud_data_label);
        mAccountBackupItems = new ArrayList<BackupItem>();
        mSimBackupItems = new ArrayList<BackupItem>();
        // Fills both lists with placeholder rows showing the unknown hint until cloud data
        // arrives.
        resetBackupInfo(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cloud_backup_main, container, false);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View parentView = getView();

        mLogoutLayout = parentView.findViewById(R.id.logout_layout);
        View buttonView = parentView.findViewById(R.id.login_button);
        buttonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AccountUtil.addAccount(mActivity, CloudBackupFragment.this);
            }
        });

        // The lists are created again and refilled with placeholders here, before the adapter is
        // attached to the list view.
        mAccountBackupItems = new ArrayList<BackupItem>();
        mSimBackupItems = new ArrayList<BackupItem>();

        resetBackupInfo(true);
        mDataListView = (ExpandableListView) parentView.findViewById(R.id.data_list);

        mDataListView.setOnChildClickListener(this);
        mDataListView.setOnGroupClickListener(this);

        mAppListAdapter = new AppExpandableListAdapter(mActivity,
                R.layout.local_select_list_header, R.layout.cloud_backup_info_item);
        mDataListView.setAdapter(mAppListAdapter);
        mDataListView.expandGroup(0);
        mDataListView.expandGroup(1);

        // The list view itself acts as the logged-in layout, so refreshUI swaps between it and the
        // logout layout.
        mLoginLayout = mDataListView;
        changeSelectState();
    }

    public void onResume() {
        super.onResume();
        if (sNeedRefresh) {
            retryComputeBackupInfo(false);
        }
        sNeedRefresh = false;
    }

    /**
     * Rebuilds both lists with one row per label using local counts, zero cloud count and zero
     * backup time. With unKnow true, both counts show the unknown hint; with false, the local
     * count is shown and the cloud count reads 0.
     */
    private void resetBackupInfo(boolean unKnow) {
        mAccountBackupItems.clear();
        mSimBackupItems.clear();
        mAccountBackupItems.add(getBackupItem(mCloudDataLabel[0].toString(),
                CloudBackupInfo.localResourceCount[0], unKnow, 0, 0));
        mAccountBackupItems.add(getBackupItem(mCloudDataLabel[3].toString(),
                CloudBackupInfo.localResourceCount[3], unKnow, 0, 0));
        mAccountBackupItems.add(getBackupItem(mCloudDataLabel[4].toString(),
                CloudBackupInfo.localResourceCount[4], unKnow, 0, 0));
        mSimBackupItems.add(getBackupItem(mCloudDataLabel[1].toString(),
                CloudBackupInfo.localResourceCount[1], unKnow, 0, 0));
        mSimBackupItems.add(getBackupItem(mCloudDataLabel[2].toString(),
                CloudBackupInfo.localResourceCount[2], unKnow, 0, 0));
    }

    public static void setNeedRefresh(boolean status) {
        sNeedRefresh = status;
    }

    /**
     * With backuptime > 0 the row shows the last-backup prefix plus a formatted date. Otherwise it
     * shows the searching text while metadata is still null, and the no-backup text once metadata
     * exists.
     */
    private BackupItem getBackupItem(String titleRes, int localsize, boolean unknow, long cloudsize, long backuptime) {
        BackupItem item = new BackupItem();
        item.title = titleRes;
        if (backuptime > 0) {
            item.backupTime = getString(R.string.cloud_last_backup)
                    + BackupUtils.getShowNameFromDate(mActivity,backuptime);
        } else {
            if (CloudBackupInfo.metadata == null) {
                item.backupTime = getString(R.string.cloud_search);
            } else if (CloudBackupInfo.metadata != null) {
                item.backupTime = getString(R.string.cloud_no_backup);
            }
        }
        if (unknow) {
            item.cloudCount = getString(R.string.unknown_hint);
            item.localCount = getString(R.string.unknown_hint);
        } else {
            item.cloudCount = String.valueOf(cloudsize);
            item.localCount = String.valueOf(localsize);
        }
        return item;
    }

    /**
     * Tab visibility drives loading: the first time the tab becomes visible it starts a forced
     * fetch, and hiding it cancels any running fetch through cleanup().
     */
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        mIsMenuVisible = menuVisible;
        if (menuVisible && !mInit) {
            retryComputeBackupInfo();
        } else if (!menuVisible) {
            cleanup();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Group 0 is cleared first so repeated menu rebuilds do not add backup and restore twice.
        menu.removeGroup(0);

        AccountUtil.AccountInfo accountInfo = AccountUtil.getAccountInfo(mActivity);
        if (accountInfo.token != null) {
            MenuItem backup = menu.add(0, MENU_BACKUP, 0, R.string.backup);
            backup.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            backup.setEnabled(mIsOperationEnable);

            MenuItem restore = menu.add(0, MENU_RESTORE, 0, R.string.restore);
            restore.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // Restore is enabled only when operations are enabled and canRestore finds at least
            // one cloud resource with a count above zero.
            restore.setEnabled(mIsOperationEnable ? canRestore() : false);

        }
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // The overflow group is rebuilt on every prepare, so its items follow the current login
        // state: a login entry when there is no token, otherwise refresh, auto-backup and
        // find-lost-contacts.
        menu.removeGroup(1);
        AccountUtil.AccountInfo accountInfo = AccountUtil.getAccountInfo(mActivity);
        if (accountInfo.token == null) {
            menu.add(1, MENU_LOGIN, 0, R.string.account_login);
        } else {
            menu.add(1, MENU_REFRESH, 0, R.string.refresh);
            menu.add(1, MENU_AUTOBACKUP, 0, R.string.auto_backup);
            menu.add(1, MENU_FINDLOST,0,R.string.findlost_contact);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        AccountUtil.AccountInfo accountInfo = AccountUtil.getAccountInfo(mActivity);

        switch (item.getItemId()) {
            case MENU_LOGIN:
                AccountUtil.addAccount(mActivity, this);
                break;
            case MENU_BACKUP:
                if (accountInfo.token == null) {
                    AccountUtil.addAccount(mActivity, this);
                    break;
                }
                // isSdcardLimit returns true after it has already opened the low-space alert, so
                // the action is simply skipped.
                if (!isSdcardLimit()) {
                    backup();
                }
                break;
            case MENU_RESTORE:
                if (accountInfo.token == null) {
                    AccountUtil.addAccount(mActivity, this);
                    break;
                }
                if (!isSdcardLimit()) {
                    // A checked contact entry makes restore ask for confirmation before running
                    // doRestore.
                    boolean checkContact = mContactInfo != null && mContactInfo.checked;
                    restore(checkContact);
                }
                break;
            case MENU_REFRESH:
                if (!SysHelpers.isNetworkAvailable(mActivity)) {
                    showToast(R.string.no_network);
                    break;
                }
                retryComputeBackupInfo();
                break;
            case MENU_AUTOBACKUP:
                Intent intent = new Intent(mActivity, AutoBackupPreference.class);
                startActivity(intent);
                break;
            case MENU_FINDLOST:
                if(!SysHelpers.isNetworkAvailable(mActivity)) {
                    showToast(R.string.no_network);
                    break;
                }
                intent = new Intent(mActivity,FindlostContactSelectActivity.class);
                startActivity(intent);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu run again, so the backup and restore items
     * pick up the new enabled state.
     */
    protected boolean enableBottomButton() {
        mIsOperationEnable = super.enableBottomButton();
        mActivity.invalidateOptionsMenu();
        return mIsOperationEnable;
    }

    /**
     * Switches back to the first tab instead of pressing back, and clears mInit so the next visit
     * fetches again.
     */
    public void leave() {
        CloudBackupInfo.reset();
        ((BackupActivity)mActivity).selectTab(BackupActivity.TabState.fromInt(0), true);
        mInit = false;
    }

    public boolean refreshUI(boolean error) {
        boolean ready = false;
        AccountUtil.AccountInfo accountInfo = AccountUtil.getAccountInfo(mActivity);
        // Without a nickname the user counts as logged out: the login prompt is shown and stored
        // progress records are cleared.
        if (accountInfo.nickname == null) {
            mLogoutLayout.setVisibility(View.VISIBLE);
            mLoginLayout.setVisibility(View.GONE);

            ProgressTrackerStore store = new ProgressTrackerStore(mActivity);
            store.cleanup();
            store.close();
        } else {
            mLogoutLayout.setVisibility(View.GONE);
            mLoginLayout.setVisibility(View.VISIBLE);
            // A hidden tab skips the rebuild and returns false; it fetches again when it becomes
            // visible and mInit is still false.
            if (!mIsMenuVisible) {
                return false;
            }
            if (!super.refreshUI(error)) {
                return false;
            }

            mInit = true;
            // Placeholders with real local counts stay in place for any group that has no matching
            // container in the metadata.
            resetBackupInfo(false);

            String showNumberId = CloudBackupInfo.chooseNumber;

            // Matching containers replace a group's rows entirely. For example, a resource of type
            // 2 becomes a row with label 1, localResourceCount[1], its cloud count and its last
            // date.
            for (MetadataProtos.Container container : CloudBackupInfo.metadata.getContainerList()) {
                ArrayList<BackupItem> saveItems = null;
                // container type 1 holds account data, type 2 the data of one SIM number
                if (container.getType() == 1) {
                    mAccountBackupItems.clear();
                    saveItems = mAccountBackupItems;
                } else if (container.getType() == 2
                        && container.getResourceId().equals(showNumberId)) {
                    // Only the container whose resource ID equals the chosen number is shown; if
                    // chooseNumber is null, no SIM container matches.
                    mSimBackupItems.clear();
                    saveItems = mSimBackupItems;
                }

                if (saveItems != null) {
                    for (MetadataProtos.Resource res : container.getResourceList()) {
                        int resType = res.getType();
                        // Resource types above the label count are skipped.
                        if (mCloudDataLabel.length >= resType) {
                            BackupItem item = getBackupItem(mCloudDataLabel[resType - 1].toString(),
                                    CloudBackupInfo.localResourceCount[resType - 1], false,
                                    res.getCounts(), res.getLastDate());
                            saveItems.add(item);
                        }
                    }
                }
            }
            mAppListAdapter.notifyDataSetChanged();
            // The menu is rebuilt because restore availability depends on the newly loaded
            // metadata.
            mActivity.invalidateOptionsMenu();

            ready = true;
        }
        return ready;
    }

    private void backup() {
        if (!SysHelpers.isNetworkAvailable(mActivity)) {
            showToast(R.string.no_network);
            return;
        }

        // Everything in the account and SIM data lists is sent, account data first.
        ArrayList<AppInfo> selectedInfo = new ArrayList<AppInfo>();
        selectedInfo.addAll(mAccountDataInfos);
        selectedInfo.addAll(mSimDataInfos);

        doBackup(selectedInfo);
    }

    /**
     * Returns false while metadata is null, and true as soon as any resource in any container
     * reports a positive count.
     */
    private boolean canRestore() {
        if (CloudBackupInfo.metadata != null) {
            for (MetadataProtos.Container container : CloudBackupInfo.metadata.getContainerList()) {
                for (MetadataProtos.Resource res : container.getResourceList()) {
                    if (res.getCounts() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void doRestore() {
        // Called by restore(), either directly or from the contact confirmation dialog; it gathers
        // both data lists in the same order as backup.
        ArrayList<AppInfo> selectedInfo = new ArrayList<AppInfo>();
        selectedInfo.addAll(mAccountDataInfos);
        selectedInfo.addAll(mSimDataInfos);
        doRestore(selectedInfo);
    }
}
