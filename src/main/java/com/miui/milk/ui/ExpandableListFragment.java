/*
 * Lists cloud backup items in an expandable list with an account group and a SIM group, each with
 * per-item check boxes and a group check-all box. onCreate builds both AppInfo lists through
 * prepareAppInfos and then picks mSelectMode, which tells the adapter and click handlers whether
 * two groups or a single group are shown. Check state lives in each AppInfo.checked, and three
 * counters track how many items are checked. Child clicks change the counters by one; a group
 * check-all rewrites a whole list and then recomputes the total. mAccountBackupItems and
 * mSimBackupItems are not filled here, but getChildView reads them at the same index as the
 * matching AppInfo list, so each must hold an entry for every shown child.
 */
package com.miui.milk.ui;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.miui.backup.AppInfo;
import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.milk.util.AccountUtil;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Comparator;

public class ExpandableListFragment extends CloudBaseFragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Built by prepareAppInfos; index i here lines up with index i of the matching BackupItem
     * list.
     */
    protected ArrayList<AppInfo> mSimDataInfos;
    protected ArrayList<AppInfo> mAccountDataInfos;
    
    protected ArrayList<BackupItem> mSimBackupItems;
    protected ArrayList<BackupItem> mAccountBackupItems;
    
    protected File CONTENT_BASE_DIR;
	
	/**
	 * Filled in onCreate from getBackupRestoreDir, which returns null unless overridden.
	 */
	protected File mBackupRestoreDir = null;

    /**
     * 0 shows both groups, 1 only account data, 2 only SIM data; if both lists are empty onCreate
     * leaves it unchanged, so it stays 0.
     */
    private int mSelectMode = 0;
    /**
     * Total of checked items in both lists; changeSelectState resets it to the sum of the two
     * group counters below.
     */
    private int mCheckCount = 0;
    private int mAccountDataCheckCount = 0;
    private int mSimDataCheckCount = 0;
    
    protected ExpandableListView mDataListView;
    protected AppExpandableListAdapter mAppListAdapter;

    /**
     * Reads the fragment's lists and mSelectMode directly, so notifyDataSetChanged must follow any
     * change to them.
     */
    protected class AppExpandableListAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater mInflater;
        private final int mGroupResourceId;
        private final int mChildResourceId;
        /**
         * Used only to measure titles for truncation in getChildView.
         */
        private final Paint mPaint;

        public AppExpandableListAdapter(Context context, int groupResourceId, int childResourceId) {
            mInflater = LayoutInflater.from(context);
            mGroupResourceId = groupResourceId;
            mChildResourceId = childResourceId;
            mPaint = new Paint();
            mPaint.setTextSize(15f);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Group resolution used throughout: mode 0 group 0 or mode 1 means account data; mode
            // 0 group 1 or mode 2 means SIM data, so in mode 2 the single group 0 maps to the SIM
            // list.
            if ((mSelectMode == 0 && groupPosition == 0) || mSelectMode == 1) {
                return mAccountDataInfos.get(childPosition);
            }
            else if ((mSelectMode == 0 && groupPosition == 1) || mSelectMode == 2) {
                return mSimDataInfos.get(childPosition);
            }
            // Reached only for a position the mode does not map, such as group 2 in mode 0.
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The id is just the index within its group, so the same id appears in both groups.
            return childPosition;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(mChildResourceId, parent, false);
            } else {
                view = convertView;
            }

            // Both stay null if the group maps to no list, and the lines below dereference them.
            AppInfo appInfo = null;
            BackupItem backupItem = null;
            if ((mSelectMode == 0 && groupPosition == 0) || mSelectMode == 1) {
                appInfo = mAccountDataInfos.get(childPosition);
                backupItem = mAccountBackupItems.get(childPosition);
            }
            else if ((mSelectMode == 0 && groupPosition == 1) || mSelectMode == 2) {
                appInfo = mSimDataInfos.get(childPosition);
                backupItem = mSimBackupItems.get(childPosition);
            }
            view.setBackgroundResource(0x060201b8);
            final TextView appTitle = (TextView) view.findViewById(android.R.id.title);
            // Truncate the title so that it fits in 180 px
            int count = mPaint.breakText(appInfo.name, true, 180, null);
            if (appInfo.name.length() > count) {
                appTitle.setText(appInfo.name.substring(0, count) + "...");
            }
            else {
                appTitle.setText(appInfo.name);
            }

            final TextView appSummary = (TextView) view.findViewById(android.R.id.summary);
            // Shows the local and cloud counts of the BackupItem at the same index as the AppInfo.
            String sumary = getString(R.string.cloud_item_info_summary, backupItem.localCount, backupItem.cloudCount);
            appSummary.setText(sumary);

            final TextView date = (TextView) view.findViewById(R.id.modify_date);
            date.setText(backupItem.backupTime);

            final CheckBox appCheck = (CheckBox) view.findViewById(android.R.id.checkbox);
            appCheck.setChecked(appInfo.checked);

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if ((mSelectMode == 0 && groupPosition == 0) || mSelectMode == 1) {
                return mAccountDataInfos.size();
            }
            else if ((mSelectMode == 0 && groupPosition == 1) || mSelectMode == 2) {
                return mSimDataInfos.size();
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            if ((mSelectMode == 0 && groupPosition == 0) || mSelectMode == 1) {
                return mAccountDataInfos;
            }
            else if ((mSelectMode == 0 && groupPosition == 1) || mSelectMode == 2) {
                return mSimDataInfos;
            }
            return null;
        }

        @Override
        public int getGroupCount() {
            // Two groups only when both lists were non-empty in onCreate.
            if (mSelectMode == 0) {
                return 2;
            }
            else {
                return 1;
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
        	// Final copy so the anonymous click listener below can use the position.
        	final int gPosition = groupPosition;
            View view;
            if (convertView == null) {
                view = mInflater.inflate(mGroupResourceId, null);
            } else {
                view = convertView;
            }

            final TextView title = (TextView) view.findViewById(android.R.id.title);

            final CheckBox checkAll = (CheckBox) view.findViewById(android.R.id.checkbox);
            
            if ((mSelectMode == 0 && groupPosition == 0) || mSelectMode == 1) {
                AccountUtil.AccountInfo accountInfo = AccountUtil.getAccountInfo(mActivity);
                String accountText = getString(R.string.current_account, accountInfo.nickname);
                title.setText(accountText);
                
                // Check-all is ticked only when every item is checked and the list is non-empty; 3
                // of 4 checked, or an empty list, leaves it unticked.
                if (mAccountDataCheckCount > 0 && mAccountDataCheckCount == mAccountDataInfos.size()) {
                    checkAll.setChecked(true);
                }
                else {
                    checkAll.setChecked(false);
                }
            }
            else if ((mSelectMode == 0 && groupPosition == 1) || mSelectMode == 2) {
                title.setText(R.string.current_sim);
                
                if (mSimDataCheckCount > 0 && mSimDataCheckCount == mSimDataInfos.size()) {
                    checkAll.setChecked(true);
                }
                else {
                    checkAll.setChecked(false);
                }
            }
            // A new listener is set on every bind so a recycled view acts on the group it now
            // shows; it reads the box's state after the click has toggled it.
            checkAll.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    CheckBox check = (CheckBox)v;
                    selectAllChanged(check.isChecked(), gPosition);
                }
            });

            return view;
        }

    }
    
    /**
     * Display strings for one child row, paired by index with an AppInfo.
     */
    public class BackupItem {
        public String title;
        public String localCount;
        public String cloudCount;
        public String backupTime;

    }
    
    /**
     * Orders AppInfo objects by name using the default locale's collation rules.
     */
    protected Comparator<AppInfo> mSortDescComparator = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo object1, AppInfo object2) {
            return collator.compare(object1.name, object2.name);
        }

        private final RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance();
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first so the steps after it in onCreate see CONTENT_BASE_DIR already set.
        setContentBaseDir();        
        mBackupRestoreDir = getBackupRestoreDir();
        
        // Counters restart at zero before the lists are rebuilt.
        mCheckCount = 0;
        mAccountDataCheckCount = 0;
        mSimDataCheckCount = 0;
        
        prepareAppInfos();
                
        // For example 5 account items and no SIM items gives mode 1, so one group of 5 is shown.
        if (mAccountDataInfos.size() > 0 && mSimDataInfos.size() > 0) {
            mSelectMode = 0;
        }
        else if (mAccountDataInfos.size() > 0) {
            mSelectMode = 1;
        }
        else if (mSimDataInfos.size() > 0) {
            mSelectMode = 2;
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        if ((mSelectMode == 0 && groupPosition == 0) || mSelectMode == 1) {
            clickAccountDataChild(childPosition);
        }
        else if ((mSelectMode == 0 && groupPosition == 1) || mSelectMode == 2) {
            clickSimDataChild(childPosition);
        }
        // Redraws so the row check box and the group check-all reflect the toggle.
        mAppListAdapter.notifyDataSetChanged();
        
        // The boolean result is discarded here.
        enableBottomButton();
        // Returning false leaves the list view's default child-click handling in place.
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // With a single group, consuming the click stops that group from being collapsed; in mode
        // 0 the default expand and collapse still applies.
        if (mSelectMode == 1 || mSelectMode == 2) {
            return true;
        }
        return false;
    }
    
    /**
     * Toggles one account item and moves the total and the account counter together; checking an
     * item with counts 2 and 1 makes them 3 and 2.
     */
    private void clickAccountDataChild(int childPosition) {
        AppInfo appInfo = mAccountDataInfos.get(childPosition);
        appInfo.checked = !appInfo.checked;
        if (appInfo.checked) {
            mCheckCount ++;
            mAccountDataCheckCount ++;
        }
        else {
            mCheckCount --;
            mAccountDataCheckCount --;
        }
    }
    
    /**
     * Same as clickAccountDataChild, but for the SIM list and its counter.
     */
    private void clickSimDataChild(int childPosition) {
        AppInfo appInfo = mSimDataInfos.get(childPosition);
        appInfo.checked = !appInfo.checked;
        if (appInfo.checked) {
            mCheckCount ++;
            mSimDataCheckCount ++;
        }
        else {
            mCheckCount --;
            mSimDataCheckCount --;
        }
    }
    
    /**
     * The group counter is set absolutely by the select-all call, then changeSelectState rebuilds
     * the total from both group counters.
     */
    private void selectAllChanged(boolean selectAll, int groupPosition) {
        if ((mSelectMode == 0 && groupPosition == 0) || mSelectMode == 1) {
            selectAllAccountData(selectAll);
        }
        else if ((mSelectMode == 0 && groupPosition == 1) || mSelectMode == 2) {
            selectAllSimData(selectAll);
        }
        changeSelectState();
    }
    
    protected void selectAllAccountData(boolean selectAll) {
        // With no list the counter is left unchanged.
        if (mAccountDataInfos == null)  return;
        for (int i = 0; i < mAccountDataInfos.size(); i++) {
            AppInfo app = mAccountDataInfos.get(i);
            app.checked = selectAll;
        }
        // Set outright rather than added to, so selecting all twice still counts each item once.
        mAccountDataCheckCount = selectAll ? mAccountDataInfos.size() : 0;
    }
    
    protected void selectAllSimData(boolean selectAll) {
        if (mSimDataInfos == null)  return;
        for (int i = 0; i < mSimDataInfos.size(); i++) {
            AppInfo app = mSimDataInfos.get(i);
            app.checked = selectAll;
        }
        mSimDataCheckCount = selectAll ? mSimDataInfos.size() : 0;
    }
    
    /**
     * True when at least one item in either list is checked.
     */
    protected boolean enableBottomButton() {
        return mCheckCount > 0;
    }
    
    protected void setContentBaseDir() {
        CONTENT_BASE_DIR = Customization.BACKUP_BASE_DIR;
    }
    
    protected void changeSelectState() {
        // The total is derived from the group counters, not adjusted by a difference.
        mCheckCount = mAccountDataCheckCount + mSimDataCheckCount;
        mAppListAdapter.notifyDataSetChanged();
        enableBottomButton();
    }
    
    /**
     * Default has no directory; mBackupRestoreDir is null unless this is overridden.
     */
    protected File getBackupRestoreDir() {
        return null;
    }
    
    protected void prepareAppInfos() {
        mAccountDataInfos = new ArrayList<AppInfo>();
        // Labels are taken by the same index as Customization.CLOUD_ACCOUNT_DATA, so the array
        // needs at least that many entries.
        CharSequence [] accountPackageLabel = getResources().getStringArray(R.array.cloud_account_data);
        for (int i = 0; i < Customization.CLOUD_ACCOUNT_DATA.length; i++) {
            AppInfo appInfo = new AppInfo();
            appInfo.name = (String)accountPackageLabel[i];
            appInfo.type = 2;
            appInfo.packageName = Customization.CLOUD_ACCOUNT_DATA[i].mPackageName;
            appInfo.dataDir = Customization.CLOUD_ACCOUNT_DATA[i].mFilePath;
            appInfo.packagePath = Customization.CLOUD_ACCOUNT_DATA[i].mFileName;
            appInfo.genSummary(mActivity);
            appInfo.genDisplay(mActivity);
            // SETTING items get extra summary text appended after genSummary has set it.
            if (appInfo.packageName.equals("SETTING")) {
                appInfo.summary += getString(R.string.settings_summary);
            }
            // True when the package name is a suffix of "ADDRESSBOOK"; if several entries match,
            // the last one ends up in mContactInfo.
            if ("ADDRESSBOOK".endsWith(appInfo.packageName)) {
                mContactInfo = appInfo;
            }
            mAccountDataInfos.add(appInfo);
        }
        
        mSimDataInfos = new ArrayList<AppInfo>();
        CharSequence [] simDataLabel = getResources().getStringArray(R.array.cloud_sim_data);
        // Built like the account list, but SIM entries never set mContactInfo.
        for (int i = 0; i < Customization.CLOUD_SIM_DATA.length; i++) {
            AppInfo appInfo = new AppInfo();
            appInfo.name = (String)simDataLabel[i];
            appInfo.type = 2;
            appInfo.packageName = Customization.CLOUD_SIM_DATA[i].mPackageName;
            appInfo.dataDir = Customization.CLOUD_SIM_DATA[i].mFilePath;
            appInfo.packagePath = Customization.CLOUD_SIM_DATA[i].mFileName;
            appInfo.genSummary(mActivity);
            appInfo.genDisplay(mActivity);
            if (appInfo.packageName.equals("SETTING")) {
                appInfo.summary += getString(R.string.settings_summary);
            }
            mSimDataInfos.add(appInfo);
        }    
    }
    
    /**
     * Set by prepareAppInfos from the account list; stays null if no account entry matched.
     */
    protected AppInfo mContactInfo;

}
