/*
 * Lets the user choose what automatic backup includes: three rows show system data, account
 * contacts and user apps as checked/total counts, and two radio buttons pick between backing up
 * all user apps or only the chosen ones. The base class fills the three AppInfo lists, and
 * updateCheckData then marks each entry from the package set stored by AutoBackup. In all-apps
 * mode, every user app is then forced to checked. Clicking a row opens the inherited detail view
 * for category 0, 1 or 2, whose result is saved back to AutoBackup, while a radio click stores the
 * new mode and recomputes checks, counts and labels.
 */
package com.miui.backup.auto;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import com.miui.backup.AppInfo;
import com.miui.backup.R;
import com.miui.backup.ui.BackupSelectActivity;

import java.util.ArrayList;
import java.util.Set;

import miui.preference.RadioButtonPreference;
import miui.preference.ValuePreference;

public class AutoBackupChoose extends BackupSelectActivity {
    private ValuePreference mSysData;
    private ValuePreference mAccountContact;
    private ValuePreference mUserApp;
    private RadioButtonPreference mAllUserApp;
    private RadioButtonPreference mSelectedUserApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keys looked up below must exist in this XML with these widget types; otherwise the
        // casts throw or later calls on a null field fail.
        addPreferencesFromResource(R.xml.local_auto_backup_choose);

        mSysData = (ValuePreference)findPreference("auto_backup_sysdata");
        mAccountContact = (ValuePreference)findPreference("auto_backup_account_contact");
        mUserApp = (ValuePreference)findPreference("auto_backup_userapp");
        mAllUserApp = (RadioButtonPreference)findPreference("auto_backup_all_userapp");
        mSelectedUserApp = (RadioButtonPreference)findPreference("auto_backup_selected_userapp");
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.auto_backup_choose_title);
    }

    private void refreshUI() {
        // Counts come from the base class, so 3 of 10 system items checked shows "3/10"; they must
        // already be current when this runs.
        String mark = String.format("%d/%d", mSysDataCheckCount, mSysDataInfos.size());
        mSysData.setValue(mark);
        mSysData.setShowRightArrow(true);

        mark = String.format("%d/%d", mAccountContactCheckCount, mAccountContactInfos.size());
        mAccountContact.setValue(mark);
        mAccountContact.setShowRightArrow(true);

        mark = String.format("%d/%d", mUserAppCheckCount, mUserAppInfos.size());
        mUserApp.setValue(mark);
        mUserApp.setShowRightArrow(true);

        // The two radio buttons are kept mutually exclusive from the stored setting, and the
        // user-app row is disabled in all-apps mode because updateCheckData checks every user app
        // then anyway.
        boolean autoBackupAllUserApp = AutoBackup.isAutoBackupAllUserApp(this);
        if (autoBackupAllUserApp) {
            mAllUserApp.setChecked(true);
            mUserApp.setEnabled(false);
            mSelectedUserApp.setChecked(false);
        } else {
            mAllUserApp.setChecked(false);
            mUserApp.setEnabled(true);
            mSelectedUserApp.setChecked(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up selections changed in the detail screen since the
        // last display.
        refreshUI();
    }

    @Override
    protected void initUi() {
        // The inherited info and action views are hidden; this screen works only through
        // preferences, which is also why initListView does nothing.
        mInfo.setVisibility(View.GONE);
        mAction.setVisibility(View.GONE);
    }

    @Override
    protected void initListView() {
        //do nothing
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request 101 is saved: getSelectedApps gathers the checked
        // entries and AutoBackup stores them as the auto-backup selection.
        if (101 == requestCode && RESULT_OK == resultCode) {
            ArrayList<AppInfo> appInfoList = getSelectedApps();
            AutoBackup.setAppCheck(this, appInfoList);
        }
    }

    @Override
    protected void prepareAppInfos() {
        super.prepareAppInfos();
        // Check marks are applied only after the base class has filled the lists, since
        // updateCheckData iterates them.
        updateCheckData();
    }

    private void updateCheckData() {
        // A null set leaves every entry unchecked, because updateCheckState tests for null before
        // contains.
        Set<String> pkgSet = AutoBackup.getAppCheck(this);
        updateCheckState(0, mSysDataInfos, pkgSet);
        updateCheckState(1, mUserAppInfos, pkgSet);
        updateCheckState(2, mAccountContactInfos, pkgSet);
        // All-apps mode overrides the stored set for user apps only; system data and contacts keep
        // their saved checks.
        if (AutoBackup.isAutoBackupAllUserApp(this)) {
            for (AppInfo appInfo : mUserAppInfos) {
                appInfo.checked = true;
            }
        }
    }

    /**
     * Each checked flag is replaced, not merged, so entries whose package is absent from the set
     * are cleared.
     */
    private void updateCheckState(int index, ArrayList<AppInfo> appInfoList, Set<String> pkgSet) {
        for (AppInfo appInfo : appInfoList) {
            appInfo.checked = pkgSet != null && pkgSet.contains(appInfo.packageName);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen prefScreen, Preference preference) {
        // Indices 0, 1 and 2 match the lists given to updateCheckState: system data, user apps,
        // account contacts. Returning true marks every click as handled.
        if (preference == mSysData) {
            showDetail(0);
        } else if (preference == mAccountContact) {
            showDetail(2);
        } else if (preference == mUserApp) {
            showDetail(1);
        } else if (preference == mAllUserApp) {
            updateBackupApp(true);
        } else if (preference == mSelectedUserApp) {
            updateBackupApp(false);
        }
        return true;
    }

    /**
     * Order matters: the setting is saved before updateCheckData reads it, and counts are
     * recomputed before refreshUI formats them.
     */
    private void updateBackupApp(boolean autoBackupAll) {
        AutoBackup.setAutoBackupAllUserApp(this, autoBackupAll);
        updateCheckData();
        updateCheckedCount();
        refreshUI();
    }
}
