/*
 * Settings page for choosing which system items and user apps the auto backup covers. Adapter
 * entry 0 holds the system data set and entry 1 the user apps, and the same numbers serve as the
 * categories passed to AutoBackup. initUI maps the stored selections onto adapter positions and
 * then refreshes the counts. Clicking a data row records its index before the detail page opens.
 * The result with request code 101 writes the chosen indexes into that entry and stores them, and
 * the "all" and "selected" radio rows toggle a single stored flag.
 */
package com.miui.backup.auto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;

import com.miui.backup.R;
import com.miui.backup.data.SelectionSetItem;
import com.miui.backup.service.BRItem;
import com.miui.backup.ui.BackupSelectFragmentBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import miui.preference.RadioButtonPreference;
import miui.preference.ValuePreference;

public abstract class AutoBackupChooseFragmentBase extends BackupSelectFragmentBase {
    public static final int INDEX_SYSTEM_APP = 0;
    public static final int INDEX_USER_APP = 1;
    /**
     * initSelectedData loops from 0 through this value inclusive, so both sets are loaded.
     */
    public static final int MAX_DATASET_INDEX = INDEX_USER_APP;

    private static final String KEY_SYS_DATA = "auto_backup_sysdata";
    private static final String KEY_SELECTED_USER_APP = "auto_backup_selected_userapp";
    private static final String KEY_USER_APP = "auto_backup_userapp";
    private static final String KEY_ALL_USER_APP = "auto_backup_all_userapp";
    /**
     * Saves which set was being edited, so that onActivityResult still stores into the right
     * category after the fragment is recreated while the detail page is open.
     */
    private static final String STATE_CUR_DATASET_INDEX = "cur_dataset_index";

    private ValuePreference mSysData;
    private ValuePreference mUserApp;
    private RadioButtonPreference mAllUserApp;
    private RadioButtonPreference mSelectedUserApp;

    /**
     * The set the detail page is editing; it stays 0 (system) when there is no saved state.
     */
    private int mCurDataSetIndex;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurDataSetIndex = savedInstanceState.getInt(STATE_CUR_DATASET_INDEX, INDEX_SYSTEM_APP);
        }
        addPreferencesFromResource(R.xml.local_auto_backup_choose);
        mSysData = (ValuePreference) findPreference(KEY_SYS_DATA);
        mUserApp = (ValuePreference) findPreference(KEY_USER_APP);
        mAllUserApp = (RadioButtonPreference)findPreference(KEY_ALL_USER_APP);
        mSelectedUserApp = (RadioButtonPreference)findPreference(KEY_SELECTED_USER_APP);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CUR_DATASET_INDEX, mCurDataSetIndex);
    }

    /**
     * Returns true for every preference, so each click is treated as handled here.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mSysData) {
            mCurDataSetIndex = INDEX_SYSTEM_APP;
            showDetail(mAdapter.getItem(INDEX_SYSTEM_APP));
        } else if (preference == mUserApp) {
            mCurDataSetIndex = INDEX_USER_APP;
            showDetail(mAdapter.getItem(INDEX_USER_APP));
        } else if (preference == mAllUserApp) {
            // The two radio rows share one stored flag; refreshUI then checks one row and unchecks
            // the other.
            updateBackupApp(true);
        } else if (preference == mSelectedUserApp) {
            updateBackupApp(false);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the request code both subclasses use for the detail page. A cancelled or other
        // result stores nothing but still refreshes the UI.
        if (101 == requestCode && Activity.RESULT_OK == resultCode) {
            SelectionSetItem item = mAdapter.getItem(mCurDataSetIndex);
            item.selectedIndexes = data.getIntArrayExtra("extra_selected_indexes");
            // mCurDataSetIndex doubles as the category, so 0 stores the system items and 1 the
            // user apps.
            AutoBackup.setAutoBackupPackages(getActivity(), item.getSelectedBRItems(), mCurDataSetIndex);
        }
        refreshUI();
    }

    @Override
    protected void initUI(View fragmentContentView, Bundle savedInstanceState) {
        super.initUI(fragmentContentView, savedInstanceState);
        // The stored selection must be loaded before refreshUI so that the counts reflect it.
        initSelectedData();
        mAction.setVisibility(View.GONE);
        refreshUI();
    }

    /**
     * For each set, every stored item is matched to the first position in allDataSet with the same
     * package and feature; stored items with no match are dropped. Example: stored (a,-1) and
     * (c,-1) against allDataSet [a, b] gives selectedIndexes [0].
     */
    private void initSelectedData() {
        for (int idx = 0; idx <= MAX_DATASET_INDEX; idx++) {
            ArrayList<BRItem> selectedItems = AutoBackup.getAutoBackupPackages(getActivity(), idx);
            ArrayList<Integer> selectedIndexList = new ArrayList<Integer>();
            int[] selectedIndexes = null;
            SelectionSetItem sItem = mAdapter.getItem(idx);
            if (null != selectedItems) {
                Iterator<BRItem> iter = selectedItems.iterator();
                while (iter.hasNext()) {
                    BRItem item = iter.next();
                    for (int i = 0; i < sItem.allDataSet.size(); i++) {
                        BRItem otherItem = sItem.allDataSet.get(i);
                        if (item.packageName.equals(otherItem.packageName)
                                && item.feature == otherItem.feature) {
                            selectedIndexList.add(i);
                            break;
                        }
                    }
                }
                int count = selectedIndexList.size();
                if (0 != count) {
                    selectedIndexes = new int[count];
                    for (int i = 0; i < selectedIndexes.length; i++) {
                        selectedIndexes[i] = selectedIndexList.get(i);
                    }
                }
            }
            // Assigned even when null, meaning nothing is stored or nothing matched, which clears
            // any earlier selection on the entry.
            sItem.selectedIndexes = selectedIndexes;
        }
    }

    @Override
    protected void switchToProgressPage() {
        // no progress
    }

    private void updateBackupApp(boolean isBackupAll) {
        AutoBackup.setAutoBackupAllUserApp(getActivity(), isBackupAll);
        refreshUI();
    }

    /**
     * Shows "checked/all", e.g. "3/10", for each set; in a right-to-left locale the operands are
     * swapped to "10/3".
     */
    private void refreshUI() {
        SelectionSetItem item = mAdapter.getItem(INDEX_SYSTEM_APP);
        String countInfo;
        boolean isRTL = (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL);
        if (isRTL) {
            countInfo = String.format("%d/%d", item.getAllSetCount(), item.getCheckedCount());
        } else {
            countInfo = String.format("%d/%d", item.getCheckedCount(), item.getAllSetCount());
        }
        mSysData.setValue(countInfo);
        mSysData.setShowRightArrow(true);

        item = mAdapter.getItem(INDEX_USER_APP);
        if (isRTL) {
            countInfo = String.format("%d/%d", item.getAllSetCount(), item.getCheckedCount());
        } else {
            countInfo = String.format("%d/%d", item.getCheckedCount(), item.getAllSetCount());
        }
        mUserApp.setValue(countInfo);
        mUserApp.setShowRightArrow(true);

        // While the "all user apps" mode is on, the user-app row is disabled.
        boolean isAutoBackupAllUserApp = AutoBackup.isAutoBackupAllUserApp(getActivity());
        mAllUserApp.setChecked(isAutoBackupAllUserApp);
        mUserApp.setEnabled(!isAutoBackupAllUserApp);
        mSelectedUserApp.setChecked(!isAutoBackupAllUserApp);
    }

    @Override
    protected abstract void startDetailPage(Bundle bundle);
}
