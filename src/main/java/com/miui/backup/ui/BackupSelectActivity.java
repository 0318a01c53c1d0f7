/*
 * Builds the backup choices from installed packages and a fixed table of system data, sorts them
 * into three sets (system data, user apps, accounts and contacts), and starts a backup of the sets
 * that are switched on. prepareAppInfos fills mSysDataInfos, mUserAppInfos and
 * mAccountContactInfos along with their check counts, and the three set*Data methods draw one row
 * per set from mDataSetEnable slots 0, 1 and 2 and those counts. onAction first checks free SD
 * space for getSelectedApps(). It may then send the user to set up a password. Otherwise it logs
 * the choices to analytics and passes control to the superclass's onAction.
 */
package com.miui.backup.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.miui.backup.AppInfo;
import com.miui.backup.BackupUtils;
import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.backup.SysUtils;
import com.miui.backup.winzipaes.EnableEncryptActivity;
import com.miui.backup.winzipaes.EncryptPassword;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import miui.analytics.XiaomiAnalytics;

public class BackupSelectActivity extends SelectActivity {

    /**
     * The page opened from the home screen's fragments ("extra_bakfiles_type" set).
     */
    @Override
    protected Fragment getFragment() {
        return new BackupSelectFragmentPhone();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.backup_data);
    }

    @Override
    protected void initUi() {
        super.initUi();
        mInfo.setVisibility(View.GONE);
        mAction.setText(R.string.start_backup);
    }

    @Override
    protected void setSystemData(ViewHolder vh) {
        // Slot 0 of mDataSetEnable is the system-data set. The detail button is enabled only while
        // the set is checked, so a switched-off set can't be edited. The count reads
        // "checked/total", for example "3/5".
        vh.mItemCheck.setChecked(mDataSetEnable[0]);
        vh.mItemDetail.setEnabled(vh.mItemCheck.isChecked());
        vh.mItemType.setText(R.string.local_select_sysdata);
        vh.mItemCount.setText(String.format("%d/%d", mSysDataCheckCount, mSysDataInfos.size()));
        vh.mItemDesp.setText(R.string.system_backup_info);
    }

    @Override
    protected void setSoftwareData(ViewHolder vh) {
        // Slot 1 is the user-app set. It is drawn the same way as the system-data row.
        vh.mItemCheck.setChecked(mDataSetEnable[1]);
        vh.mItemDetail.setEnabled(vh.mItemCheck.isChecked());
        vh.mItemType.setText(R.string.local_select_userapp);
        vh.mItemCount.setText(String.format("%d/%d", mUserAppCheckCount, mUserAppInfos.size()));
        vh.mItemDesp.setText(R.string.software_backup_info);
    }

    @Override
    protected void setAccountAndContact(ViewHolder vh) {
        // Slot 2 is the accounts-and-contacts set, which loadSysDataInfos fills from the
        // SYSTEM_DATA table.
        vh.mItemCheck.setChecked(mDataSetEnable[2]);
        vh.mItemDetail.setEnabled(vh.mItemCheck.isChecked());
        vh.mItemType.setText(R.string.local_select_account_contact);
        vh.mItemCount.setText(String.format("%d/%d", mAccountContactCheckCount, mAccountContactInfos.size()));
        vh.mItemDesp.setText(R.string.account_contact_backup_info);
    }

    @Override
    protected void prepareAppInfos() {
        // Each loader clears its lists before filling them, so calling this again rebuilds the
        // lists instead of adding duplicates.
        loadUserAppInfos();
        loadSysDataInfos();
    }

    private void loadUserAppInfos () {
        mUserAppInfos.clear();
        PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            // Keeps only non-system packages and leaves out this app's own package, so the backup
            // never includes itself.
            if ((packageInfo.applicationInfo != null) && ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) && !packageInfo.applicationInfo.packageName.equals(getApplicationInfo().packageName)) {
                com.miui.backup.AppInfo appInfo = new com.miui.backup.AppInfo();
                appInfo.name = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
                appInfo.type = 1;
                appInfo.packageName = packageInfo.applicationInfo.packageName;
                // The account and the encryption flag are read once per entry at load time.
                // Changing them later does not update entries that are already loaded.
                appInfo.xiaomiAccount = EncryptPassword.getXiaomiAccount(this);
                appInfo.hasEncrypt = EncryptPassword.isEnableEncrypt(this);
                appInfo.checked = true;
                appInfo.genSummary(this);
                appInfo.genDisplay(this);
                mUserAppInfos.add(appInfo);
            }
        }
        Collections.sort(mUserAppInfos, mSortDescComparator);
        // Every user app starts checked, so the checked count starts equal to the list size.
        mUserAppCheckCount = mUserAppInfos.size();
    }

    private void loadSysDataInfos () {
        String[] sysPkgLabels = getResources().getStringArray(R.array.system_package_label);
        mSysDataInfos.clear();
        mAccountContactInfos.clear();
        PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            // Non-system packages are skipped. A system package is kept only if it appears in
            // Customization.SYSTEM_PACKAGE.
            if ((packageInfo.applicationInfo != null) && ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
                continue;
            }
            // The same index i picks the label from system_package_label, so that string array
            // must be in the same order as SYSTEM_PACKAGE and at least as long. The break stops
            // after the first match.
            for (int i = 0; i < Customization.SYSTEM_PACKAGE.length; i++) {
                if (packageInfo.applicationInfo.packageName.equals(Customization.SYSTEM_PACKAGE[i])) {
                    com.miui.backup.AppInfo appInfo = new com.miui.backup.AppInfo();
                    appInfo.name = sysPkgLabels[i];
                    appInfo.type = 0;
                    appInfo.packageName = packageInfo.applicationInfo.packageName;
                    appInfo.genSummary(this);
                    appInfo.genDisplay(this);
                    appInfo.xiaomiAccount = EncryptPassword.getXiaomiAccount(this);
                    appInfo.hasEncrypt = EncryptPassword.isEnableEncrypt(this);
                    mSysDataInfos.add(appInfo);
                    break;
                }
            }
        }
        // Only the installed system packages are sorted. The SYSTEM_DATA entries below are
        // appended after them in table order, unsorted.
        Collections.sort(mSysDataInfos, mSortDescComparator);

        String[] sysDataLabels = getResources().getStringArray(R.array.system_data_label);
        // sysDataLabels is paired with SYSTEM_DATA by index. Each entry is type 2 and takes its
        // package name, directory and file name from the table.
        for (int i = 0; i < Customization.SYSTEM_DATA.length; i++) {
            com.miui.backup.AppInfo appInfo = new com.miui.backup.AppInfo();
            appInfo.name = sysDataLabels[i];
            appInfo.type = 2;
            appInfo.packageName = Customization.SYSTEM_DATA[i].mPackageName;
            appInfo.dataDir = Customization.SYSTEM_DATA[i].mFilePath;
            appInfo.packagePath = Customization.SYSTEM_DATA[i].mFileName;
            appInfo.genSummary(this);
            appInfo.genDisplay(this);
            appInfo.xiaomiAccount = EncryptPassword.getXiaomiAccount(this);
            appInfo.hasEncrypt = EncryptPassword.isEnableEncrypt(this);
            appInfo.checked = true;
            // Entries are routed by package name. "SETTING" goes to system data with an extra
            // summary line. "ACCOUNT" gets an extra summary and, like "ADDRESSBOOK", goes to the
            // accounts-and-contacts set. Any other name goes to system data.
            if (appInfo.packageName.equals("SETTING")) {
                appInfo.summary += getString(R.string.settings_summary);
                mSysDataInfos.add(appInfo);
            } else if (appInfo.packageName.equals("ACCOUNT")) {
                appInfo.summary += getString(R.string.account_summary);
                mAccountContactInfos.add(appInfo);
            } else if (appInfo.packageName.equals("ADDRESSBOOK")) {
                mAccountContactInfos.add(appInfo);
            } else {
                mSysDataInfos.add(appInfo);
            }
        }

        selectAllSysData(true);
        // The counts are set to the full list sizes, which matches the selectAllSysData(true) call
        // above.
        mSysDataCheckCount = mSysDataInfos.size();
        mAccountContactCheckCount = mAccountContactInfos.size();
    }

    @Override
    protected void onAction () {
        // Only the sets that are switched on count toward the space check, because getSelectedApps
        // leaves out disabled sets.
        if (!SysUtils.enoughBackupSpaceOnSdCard(this, getSelectedApps())) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.sdcard_no_enough_space)
                .setMessage(R.string.sdcard_no_enough_space_message)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setPositiveButton(R.string.button_ok, null).show();
        } else {
            String account = EncryptPassword.getXiaomiAccount(this);
            // Backups are kept per account under BACKUP_BASE_DIR. If that folder does not exist
            // yet and encryption is on, the user is sent to EnableEncryptActivity with request
            // code 100 to create a password. The backup does not start on that path.
            File backupDir = new File(Customization.BACKUP_BASE_DIR, account);
            if (!backupDir.exists() && EncryptPassword.isEnableEncrypt(this)) {
                Intent intent = new Intent(this, EnableEncryptActivity.class);
                intent.putExtra("generate_password", true);
                startActivityForResult(intent, 100);
            } else {
                track();
                super.onAction();
            }
        }
    }

    @Override
    protected File getBackupRestoreDir() {
        // The folder name comes from the current time, so each run writes to its own folder under
        // CONTENT_BASE_DIR.
        return new File(CONTENT_BASE_DIR, BackupUtils.getDirNameFromDate(this, System.currentTimeMillis()));
    }

    @Override
    protected int getTaskType() {
        return 0;
    }

    @Override
    protected ArrayList<com.miui.backup.AppInfo> getSelectedApps() {
        ArrayList<com.miui.backup.AppInfo> apps = new ArrayList<com.miui.backup.AppInfo>();
        // The result is joined in a fixed order: system data, then user apps, then accounts and
        // contacts.
        if (mDataSetEnable[0]) {
            apps.addAll(mSysDataInfos);
        }
        if (mDataSetEnable[1]) {
            apps.addAll(mUserAppInfos);
        }
        if (mDataSetEnable[2]) {
            apps.addAll(mAccountContactInfos);
        }
        return apps;
    }

    private void track() {
        XiaomiAnalytics xa = XiaomiAnalytics.getInstance();
        xa.startSession(this);

        // "All checked" compares each list's size with its check count. For example, 10 user apps
        // with 8 checked reports false.
        boolean isCheckedAllSysApps = mSysDataInfos.size() == mSysDataCheckCount;
        boolean isCheckedAllUserApps = mUserAppInfos.size() == mUserAppCheckCount;

        xa.trackEvent("isCheckedAllSysApps", Boolean.valueOf(isCheckedAllSysApps));
        xa.trackEvent("isCheckedAllUserApps", Boolean.valueOf(isCheckedAllUserApps));

        // One event is sent per package, marked as backed up or not by its checked flag. Entries
        // in the accounts-and-contacts set are not reported.
        for (com.miui.backup.AppInfo info : mSysDataInfos) {
            if (info.checked) {
                xa.trackEvent("BackupSysApps", info.packageName);
            } else {
                xa.trackEvent("UnBackupSysApps", info.packageName);
            }
        }

        for (com.miui.backup.AppInfo info : mUserAppInfos) {
            if (info.checked) {
                xa.trackEvent("BackupUserApps", info.packageName);
            } else {
                xa.trackEvent("UnBackupUserApps", info.packageName);
            }
        }
        // This closes the session opened at the start of track.
        xa.endSession();
    }
}
