/*
 * Shows the auto-backup choice screen as preferences. Two entries open the system-data and
 * user-app sets for detailed selection, and two single-choice options switch between backing up
 * all user apps or only the chosen ones. When the view is created it builds an
 * AutoBackupChooseAdapter, restores each set's selectedIndexes from the packages stored by
 * AutoBackup, and fills the summaries. Tapping a set records its position in mCurDataSetIndex and
 * launches DetailActivity, and the indexes that come back are written to that set and persisted
 * through AutoBackup. mCurDataSetIndex is kept in the saved state so that a result arriving after
 * recreation still reaches the right set.
 */
package com.miui.backup.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.preference.Preference;

import com.miui.backup.R;
import com.miui.backup.auto.AutoBackup;
import com.miui.backup.data.SelectionSetItem;
import com.miui.backup.service.BRItem;
import com.miui.backup.ui.DetailActivity;
import com.miui.backup.widget.ValuePreference;

import java.util.ArrayList;
import java.util.Locale;

import miuix.preference.PreferenceFragment;
import miuix.preference.SingleChoicePreference;

public class AutoBackupChooseFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener {
    /**
     * These are the adapter positions of the system and user-app sets, matching the order in which
     * initSelectionSet adds them. initSelectedData loops from 0 through MAX_DATASET_INDEX.
     */
    public static final int INDEX_SYSTEM_APP = 0;
    public static final int INDEX_USER_APP = 1;
    public static final int MAX_DATASET_INDEX = INDEX_USER_APP;

    private static final int REQUEST_SELECT = 101;
    private static final int REQUEST_PROGRESS = 102;

    private static final String KEY_SYS_DATA = "auto_backup_sysdata";
    private static final String KEY_USER_APP = "auto_backup_userapp";
    private static final String KEY_ALL_USER_APP = "auto_backup_all_userapp";
    private static final String KEY_SELECTED_USER_APP = "auto_backup_selected_userapp";

    private AutoBackupChooseAdapter mAdapter;
    private int mCurDataSetIndex;
    /**
     * Set when a detail page is launched and cleared in onResume, so repeated taps before the
     * fragment resumes start only one DetailActivity.
     */
    private boolean mSwitching = false;
    private ValuePreference mSysData;
    private ValuePreference mUserApp;
    private SingleChoicePreference mAllUserApp;
    private SingleChoicePreference mSelectedUserApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs onCreatePreferences, which assigns the four preference fields, so
        // the listener setup below depends on this call coming first.
        super.onCreate(savedInstanceState);
        mSysData.setOnPreferenceClickListener(this);
        mUserApp.setOnPreferenceClickListener(this);
        mAllUserApp.setOnPreferenceClickListener(this);
        mSelectedUserApp.setOnPreferenceClickListener(this);
        // Without saved state the index keeps its default of 0, the system set.
        if (savedInstanceState != null) {
            mCurDataSetIndex = savedInstanceState.getInt("curDataSetIndex", INDEX_SYSTEM_APP);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        String key = pref.getKey();
        if (KEY_SYS_DATA.equals(key)) {
            mCurDataSetIndex = INDEX_SYSTEM_APP;
            showDetail(mAdapter.getItem(mCurDataSetIndex));
        } else if (KEY_USER_APP.equals(key)) {
            mCurDataSetIndex = INDEX_USER_APP;
            showDetail(mAdapter.getItem(mCurDataSetIndex));
        } else if (KEY_ALL_USER_APP.equals(key)) {
            updateBackupApp(true);
        } else if (KEY_SELECTED_USER_APP.equals(key)) {
            updateBackupApp(false);
        }
        return true;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String key) {
        setPreferencesFromResource(R.xml.settings_local_auto_backup_choose, key);
        mSysData = findPreference(KEY_SYS_DATA);
        mUserApp = findPreference(KEY_USER_APP);
        mAllUserApp = findPreference(KEY_ALL_USER_APP);
        mSelectedUserApp = findPreference(KEY_SELECTED_USER_APP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed selection is applied, and a cancel leaves the set as it was. The
        // summaries are refreshed in either case.
        if (REQUEST_SELECT == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                SelectionSetItem set = mAdapter.getItem(mCurDataSetIndex);
                int[] results = data.getIntArrayExtra("extra_selected_indexes");
                // The returned array replaces the set's indexes. The matching BRItems are then
                // stored under the same index that opened the page.
                set.selectedIndexes = results;
                ArrayList<BRItem> selectedItems = set.getSelectedBRItems();
                AutoBackup.setAutoBackupPackages(getActivity(), selectedItems, mCurDataSetIndex);
            }
        }
        refreshUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curDataSetIndex", mCurDataSetIndex);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view, savedInstanceState);
    }

    private void initUI(View view, Bundle savedInstanceState) {
        // The adapter is built once, so a recreated view reuses it and its sets.
        if (mAdapter == null) {
            mAdapter = new AutoBackupChooseAdapter(getActivity());
        }
        if (getListView() != null) {
            // List accessibility events report -1 for the first and last positions and for the
            // item count.
            getListView().setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                    super.onInitializeAccessibilityEvent(host, event);
                    event.setFromIndex(-1);
                    event.setToIndex(-1);
                    event.setItemCount(-1);
                }
            });
        }
        // Stored selections must be mapped into the sets before refreshUI reads their checked
        // counts.
        initSelectedData();
        refreshUI();
    }

    private void initSelectedData() {
        for (int i = INDEX_SYSTEM_APP; i <= MAX_DATASET_INDEX; i++) {
            ArrayList<Integer> selectedIndexes = new ArrayList<>();
            // Stored items are matched to allDataSet by package name and feature, the first match
            // wins, and stored packages no longer in the set are dropped. For example, stored [B,
            // X] checked against allDataSet [A, B, C] gives selectedIndexes [1].
            ArrayList<BRItem> selectedItems = AutoBackup.getAutoBackupPackages(getActivity(), i);
            SelectionSetItem setItem = mAdapter.getItem(i);
            if (selectedItems != null) {
                for (BRItem checkedItem : selectedItems) {
                    for (int j = 0; j < setItem.allDataSet.size(); j++) {
                        BRItem item = setItem.allDataSet.get(j);
                        if (checkedItem.packageName.equals(item.packageName) && checkedItem.feature == item.feature) {
                            selectedIndexes.add(j);
                            break;
                        }
                    }
                }
            }
            int[] indexes = null;
            int size = selectedIndexes.size();
            // When nothing matches, selectedIndexes stays null rather than an empty array, as
            // toggleItemSelection also does when unchecking.
            if (size != 0) {
                indexes = new int[size];
                for (int j = 0; j < size; j++) {
                    indexes[j] = selectedIndexes.get(j);
                }
            }
            setItem.selectedIndexes = indexes;
        }
    }

    private void startDetailPage(Bundle bundle) {
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_SELECT);
    }

    private void updateBackupApp(boolean allApp) {
        AutoBackup.setAutoBackupAllUserApp(getActivity(), allApp);
        refreshUI();
    }

    private void refreshUI() {
        SelectionSetItem data1 = mAdapter.getItem(INDEX_SYSTEM_APP);
        // In right-to-left locales the two numbers are swapped, so 3 checked of 10 shows 3/10
        // normally and 10/3 under RTL.
        boolean isRtl = ((TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
                == View.LAYOUT_DIRECTION_RTL));
        String checked = !isRtl ? String.format("%d/%d", data1.getCheckedCount(),
                data1.getAllSetCount()) :
                String.format("%d/%d", data1.getAllSetCount(),
                        data1.getCheckedCount());
        mSysData.setValue(checked);
        mSysData.setShowRightArrow(true);
        SelectionSetItem data2 = mAdapter.getItem(INDEX_USER_APP);
        checked = !isRtl ? String.format("%d/%d", data2.getCheckedCount(),
                data2.getAllSetCount()) :
                String.format("%d/%d", data2.getAllSetCount(),
                        data2.getCheckedCount());
        mUserApp.setValue(checked);
        mUserApp.setShowRightArrow(true);

        // All-apps mode disables the user-app entry, and the two single-choice options are always
        // set opposite to each other.
        boolean isAllUserApp = AutoBackup.isAutoBackupAllUserApp(getActivity());
        mAllUserApp.setChecked(isAllUserApp);
        mUserApp.setEnabled(!isAllUserApp);
        mSelectedUserApp.setChecked(!isAllUserApp);
    }

    private void showDetail(final SelectionSetItem set) {
        if (mSwitching) {
            return;
        }
        Bundle bundle = new Bundle();
        // DetailActivity receives the current indexes, which may be null, together with the whole
        // set. onActivityResult reads the new indexes back under the same key.
        bundle.putIntArray("extra_selected_indexes", set.selectedIndexes);
        bundle.putParcelableArrayList("extra_all_dataset", set.allDataSet);
        // The bundle carries BRItem's class loader so that the parcelable list can be read back.
        bundle.setClassLoader(BRItem.class.getClassLoader());
        mSwitching = true;
        startDetailPage(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        mSwitching = false;
    }
}
