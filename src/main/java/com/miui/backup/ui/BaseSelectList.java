/*
 * Shows system-data entries and user apps as a checkable expandable list and hands the two lists
 * to a background service as a backup or restore task. Subclasses supply the base and working
 * directories, the title and next-button text, the task type and the lists through the protected
 * hooks that onCreate calls in a fixed order. onCreate then picks a select mode from which lists
 * are non-empty, and the click handlers and adapter callbacks map a group position to a list
 * through that mode. Each AppInfo.checked flag is mirrored by per-group counters, and their sum
 * enables the next button. The service is started and bound in onStart and unbound in onDestroy,
 * and the next button only acts once the binding has connected.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.backup.AppInfo;
import com.miui.backup.BackupRestoreTask;
import com.miui.backup.BackupRestoreTaskFactory;
import com.miui.backup.BackupService;
import com.miui.backup.Customization;
import com.miui.backup.R;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Comparator;

public class BaseSelectList extends Activity implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {
    /**
     * Filled from getBackupRestoreDir() in onCreate and passed unchanged to the task factory;
     * stays null unless a subclass overrides that hook.
     */
    protected File mBackupRestoreDir = null;
    /**
     * Assigned by setContentBaseDir() before getBackupRestoreDir() runs, so an overriding
     * getBackupRestoreDir can read it.
     */
    protected File CONTENT_BASE_DIR;

    private ExpandableListView mAppListView;

    /**
     * 0 shows two groups (group 0 system data, group 1 user apps), 1 shows only system data and 2
     * only user apps; it stays 0 when both lists are empty.
     */
    private int mSelectMode = 0;
    /**
     * Total of checked entries; child clicks adjust it by one, while changeSelectState recomputes
     * it as the sum of the two group counters. It alone decides whether the next button is
     * enabled.
     */
    private int mCheckCount = 0;
    /**
     * Compared with the list size in getGroupView to decide whether the header's check-all box is
     * shown ticked.
     */
    private int mSysDataCheckCount = 0;
    private int mUserAppCheckCount = 0;

    protected Button mNextButton;

    protected ArrayList<AppInfo> mSysDataInfos;
    protected ArrayList<AppInfo> mUserAppInfos;

    /**
     * Orders AppInfo entries by name with the collator for the default locale.
     */
    protected Comparator<AppInfo> mSortDescComparator = new Comparator<AppInfo>() {
        RuleBasedCollator collator = (RuleBasedCollator) Collator
                .getInstance();

        @Override
        public int compare(AppInfo object1, AppInfo object2) {
            return collator.compare(object1.name, object2.name);
        }

    };

    /**
     * Holds what bindService returned, so doUnbindService only unbinds a connection that was
     * registered.
     */
    private boolean mIsBound = false;
    private BackupService mService = null;
    /**
     * mService is non-null only between connect and disconnect; the next button and
     * switchToProgressPage read it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to BackupService.LocalBinder to reach the service object
            // directly.
            mService = ((BackupService.LocalBinder) service).getService();
            Log.i("BaseSelectList", "service bounded ");
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            Log.i("BaseSelectList", "service unbounded ");
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_select_list);

        mAppListView = (ExpandableListView) findViewById(R.id.app_list);
        mAppListView.setOnChildClickListener(this);
        mAppListView.setOnGroupClickListener(this);

        // Order matters: the base directory is set first so the working directory can be derived
        // from it.
        setContentBaseDir();
        mBackupRestoreDir = getBackupRestoreDir();

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResIDOfTitleText());
        mCheckCount = 0;
        mSysDataCheckCount = 0;
        mUserAppCheckCount = 0;
        mNextButton = (Button) findViewById(R.id.nextButton);
        mNextButton.setText(getResIDOfNextButtonText());
        // Disabled until something is checked; changeSelectState at the end of onCreate evaluates
        // it again.
        mNextButton.setEnabled(false);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Binding happens in onStart and completes asynchronously, so a click before
                // onServiceConnected only shows a toast.
                if(mService == null){
                    Toast.makeText(getApplicationContext(), 
                            R.string.task_service_not_launched, 
                            Toast.LENGTH_SHORT).show();
                }else if(mService.isTaskRunning()){
                    // Dialog 1 is built in onCreateDialog and lets the user jump to the progress
                    // page of the running task.
                    showDialog(1);
                }else{
                    ArrayList<AppInfo> mAppInfos = new ArrayList<AppInfo>();
                    // Restore is recognised by the button text resource. Entries are added
                    // whatever their checked flag, and the launcher entry is held back and
                    // appended last. Example: system data [a, launcher.db, b] and user apps [x]
                    // give the order [a, b, x, launcher.db].
                    if(getResIDOfNextButtonText() == R.string.start_restore){
                        AppInfo launcherAppInfo = null;
                        for(AppInfo appInfo : mSysDataInfos){
                            if("launcher.db".equals(appInfo.packageName)){
                                launcherAppInfo = appInfo;
                                // handle launcher later, will restore it at last.
                            }else{
                                mAppInfos.add(appInfo);
                            }
                        }
                        mAppInfos.addAll(mUserAppInfos);
                        if(launcherAppInfo != null){
                            mAppInfos.add(launcherAppInfo);
                        }
                    }else{
                        // Backup keeps the plain order: all system data, then all user apps.
                        mAppInfos.addAll(mSysDataInfos);
                        mAppInfos.addAll(mUserAppInfos);
                    }
                    BackupRestoreTask task = BackupRestoreTaskFactory.createTask(
                            BaseSelectList.this, mAppInfos, mBackupRestoreDir, getTaskType());
                    mService.executeTask(task);
                    // Leaves this screen; switchToProgressPage also finishes the activity.
                    switchToProgressPage();
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Must leave both lists non-null, because the mode choice below calls size() on them.
        prepareAppInfos();

        // Example: 3 system entries and 0 user apps give mode 1, a single system-data group.
        if (mSysDataInfos.size() > 0 && mUserAppInfos.size() > 0) {
            mSelectMode = 0;
        } else if (mSysDataInfos.size() > 0) {
            mSelectMode = 1;
        } else if (mUserAppInfos.size() > 0) {
            mSelectMode = 2;
        }

        AppExpandableListAdapter appListAdapter = new AppExpandableListAdapter(
                this, R.layout.local_select_list_header, R.layout.local_select_item);
        mAppListView.setAdapter(appListAdapter);
        // Opens the first group; in mode 0 the user-app group starts collapsed.
        mAppListView.expandGroup(0);

        // Sums the two group counters, both 0 at this point, refreshes the list and leaves next
        // disabled.
        changeSelectState();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // startService before binding keeps the service alive after this activity unbinds, and
        // makes the bind with flags 0 find an existing service.
        doBindService(this);
    }

    @Override
    protected void onDestroy() {
        // Unbinds before the activity is torn down, and only if the bind succeeded.
        doUnbindService(this);
        super.onDestroy();
    }

    /**
     * Toggles the tapped entry in the list chosen by mode and group, redraws so checkboxes and
     * headers match, and updates the next button. Returning false leaves the click to the list
     * view's default handling.
     */
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        if (mSelectMode == 0) {
            if (groupPosition == 0) {
                clickSysDataChild(childPosition);
            } else if (groupPosition == 1) {
                clickUserAppChild(childPosition);
            }
        } else if (mSelectMode == 1) {
            clickSysDataChild(childPosition);
        } else if (mSelectMode == 2) {
            clickUserAppChild(childPosition);
        }

        ((AppExpandableListAdapter) mAppListView.getExpandableListAdapter())
                .notifyDataSetChanged();
        notifyNextButton();

        return false;
    }

    /**
     * In single-group modes the click is consumed, so the only group cannot be collapsed; in mode
     * 0 the groups expand and collapse normally.
     */
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (mSelectMode == 1 || mSelectMode == 2) {
            return true;
        }
        return false;
    }

    /**
     * Flips one system-data flag and moves both counters the same way, so the total stays equal to
     * the sum of the group counters.
     */
    private void clickSysDataChild(int childPosition) {
        AppInfo appInfo = mSysDataInfos.get(childPosition);
        appInfo.checked = !appInfo.checked;
        if (appInfo.checked) {
            mCheckCount++;
            mSysDataCheckCount++;
        } else {
            mCheckCount--;
            mSysDataCheckCount--;
        }
    }

    /**
     * Same as clickSysDataChild, for the user-app list and its counter.
     */
    private void clickUserAppChild(int childPosition) {
        AppInfo appInfo = mUserAppInfos.get(childPosition);
        appInfo.checked = !appInfo.checked;
        if (appInfo.checked) {
            mCheckCount++;
            mUserAppCheckCount++;
        } else {
            mCheckCount--;
            mUserAppCheckCount--;
        }
    }

    /**
     * Only id 1, the task-running prompt, is built; any other id yields no dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case 1:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.task_running_dialog)
                        .setCancelable(true)
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // OK sends the user to the progress page of the task that
                                        // is already running.
                                        switchToProgressPage();
                                    }
                                }).setNegativeButton(R.string.button_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                }
                        );
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Needs a connected service, because the progress and finished text resources are read from
     * its current task. The activity finishes so back does not return to the selection.
     */
    void switchToProgressPage() {
        Intent intent = new Intent(BaseSelectList.this, ProgressPageActivity.class);
        intent.putExtra("ProgressResId", mService.getProgressResIdOfTask());
        intent.putExtra("FinishedResId", mService.getFinishedResIdOfTask());
        startActivity(intent);
        finish();
    }

    /**
     * Called from a header checkbox. Applies check-all to the list chosen by mode and group, then
     * recomputes the total and redraws.
     */
    private void selectAllChanged(boolean selectAll, int groupPosition) {
        if (mSelectMode == 0) {
            if (groupPosition == 0) {
                selectAllSysData(selectAll);
            } else if (groupPosition == 1) {
                selectAllUserApp(selectAll);
            }
        } else if (mSelectMode == 1) {
            selectAllSysData(selectAll);
        } else if (mSelectMode == 2) {
            selectAllUserApp(selectAll);
        }

        changeSelectState();
    }

    /**
     * Sets every flag to the same value and the counter to the list size or 0. Example: 5 entries
     * with select-all give a count of 5.
     */
    protected void selectAllSysData(boolean selectAll) {
        if (mSysDataInfos != null) {
            for (int i = 0; i < mSysDataInfos.size(); i++) {
                AppInfo app = mSysDataInfos.get(i);
                app.checked = selectAll;
            }
            mSysDataCheckCount = selectAll ? mSysDataInfos.size() : 0;
        }
    }

    protected void selectAllUserApp(boolean selectAll) {
        if (mUserAppInfos != null) {
            for (int i = 0; i < mUserAppInfos.size(); i++) {
                AppInfo app = mUserAppInfos.get(i);
                app.checked = selectAll;
            }
            mUserAppCheckCount = selectAll ? mUserAppInfos.size() : 0;
        }
    }

    /**
     * Enabled exactly when at least one entry is counted as checked.
     */
    private void notifyNextButton() {
        if (mCheckCount > 0) {
            mNextButton.setEnabled(true);
        } else {
            mNextButton.setEnabled(false);
        }
    }

    /**
     * Hook; the base version uses the shared backup base directory.
     */
    protected void setContentBaseDir() {
        CONTENT_BASE_DIR = Customization.BACKUP_BASE_DIR;
    }

    /**
     * Hook; the base version returns null.
     */
    protected File getBackupRestoreDir() {
        return null;
    }

    /**
     * Hooks for resource ids; the base versions return 0, which is not a usable resource.
     */
    protected int getResIDOfTitleText(){
        return 0;
    }

    protected int getResIDOfNextButtonText(){
        return 0;
    }

    /**
     * Hook passed to the task factory; the base version returns -1.
     */
    protected int getTaskType(){
        return -1;
    }

    /**
     * Hook that subclasses replace to fill the lists; the base version leaves both empty, which
     * keeps mode 0.
     */
    protected void prepareAppInfos() {
        mSysDataInfos = new ArrayList<AppInfo>();
        mUserAppInfos = new ArrayList<AppInfo>();
    }

    /**
     * Rebuilds the total from the group counters after a bulk change, redraws the list and
     * re-evaluates the next button.
     */
    protected void changeSelectState() {
        mCheckCount = mSysDataCheckCount + mUserAppCheckCount;
        ((AppExpandableListAdapter) mAppListView.getExpandableListAdapter())
                .notifyDataSetChanged();
        notifyNextButton();
    }

    /**
     * Reads the activity's lists, counters and mode directly, so any change to them needs
     * notifyDataSetChanged to appear.
     */
    protected class AppExpandableListAdapter extends BaseExpandableListAdapter {

        private final Context mContext;
        private final LayoutInflater mInflater;
        private final int mGroupResourceId;
        private final int mChildResourceId;

        /**
         * Used only to measure names so long ones can be cut before display.
         */
        private final Paint mPaint;

        public AppExpandableListAdapter(Context context, int groupResourceId,
                int childResourceId) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(context);
            this.mGroupResourceId = groupResourceId;
            this.mChildResourceId = childResourceId;

            mPaint = new Paint();
            // Sets the text size used when measuring names, 15 pixels.
            mPaint.setTextSize(15.0f);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Maps the group through the mode, as onChildClick does; a group index the mode does
            // not use returns null.
            if (mSelectMode == 0) {
                if (groupPosition == 0) {
                    return mSysDataInfos.get(childPosition);
                } else if (groupPosition == 1) {
                    return mUserAppInfos.get(childPosition);
                }
            } else if (mSelectMode == 1) {
                return mSysDataInfos.get(childPosition);
            } else if (mSelectMode == 2) {
                return mUserAppInfos.get(childPosition);
            }

            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The position serves as the id, which hasStableIds reports as stable.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, and convertView is not reused.
            View view = mInflater.inflate(mChildResourceId, parent, false);
            AppInfo appInfo = null;
            // framework drawables: 17302746 for a middle row, 17302747 for the last row
            if (mSelectMode == 0) {
                // In mode 0 the system-data group is followed by the user-app group, so none of
                // its rows gets the last-row drawable.
                if (groupPosition == 0) {
                    appInfo = mSysDataInfos.get(childPosition);
                    view.setBackgroundResource(17302746);
                } else if (groupPosition == 1) {
                    appInfo = mUserAppInfos.get(childPosition);
                    // Only the final child of the list gets the last-row drawable. Example: with 4
                    // user apps, child 3 does.
                    if (childPosition == mUserAppInfos.size() - 1) {
                        view.setBackgroundResource(17302747);
                    } else {
                        view.setBackgroundResource(17302746);
                    }
                }
            } else if (mSelectMode == 1) {
                appInfo = mSysDataInfos.get(childPosition);
                if (childPosition == mSysDataInfos.size() - 1) {
                    view.setBackgroundResource(17302747);
                } else {
                    view.setBackgroundResource(17302746);
                }
            } else if (mSelectMode == 2) {
                appInfo = mUserAppInfos.get(childPosition);
                if (childPosition == mUserAppInfos.size() - 1) {
                    view.setBackgroundResource(17302747);
                } else {
                    view.setBackgroundResource(17302746);
                }
            }
            TextView appTitle = (TextView) view.findViewById(android.R.id.title);
            // breakText counts how many characters of the name fit in 180 pixels at the paint's
            // size. Example: if 20 characters fit and the name has 30, the first 20 are shown
            // followed by "...".
            int count = mPaint.breakText(appInfo.name, true, 180.0f, null);
            if (appInfo.name.length() > count) {
                appTitle.setText(appInfo.name.substring(0, count) + "...");
            } else {
                appTitle.setText(appInfo.name);
            }
            TextView appSummary = (TextView) view.findViewById(android.R.id.summary);
            appSummary.setText(appInfo.summary);

            CheckBox appCheck = (CheckBox) view.findViewById(android.R.id.checkbox);
            appCheck.setChecked(appInfo.checked);

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts match getChild's mapping; an unused group reports no children.
            if (mSelectMode == 0) {
                if (groupPosition == 0) {
                    return mSysDataInfos.size();
                } else if (groupPosition == 1) {
                    return mUserAppInfos.size();
                }
            } else if (mSelectMode == 1) {
                return mSysDataInfos.size();
            } else if (mSelectMode == 2) {
                return mUserAppInfos.size();
            }

            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Returns the backing list itself for the group, or null for a group the mode does not
            // use.
            if (mSelectMode == 0) {
                if (groupPosition == 0) {
                    return mSysDataInfos;
                } else if (groupPosition == 1) {
                    return mUserAppInfos;
                }
            } else if (mSelectMode == 1) {
                return mSysDataInfos;
            } else if (mSelectMode == 2) {
                return mUserAppInfos;
            }

            return null;
        }

        @Override
        public int getGroupCount() {
            // Mode 0 is the only mode with two groups.
            return mSelectMode == 0 ? 2 : 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {

            // Final copy so the checkbox listener below can pass the group position.
            final int gPosition = groupPosition;
            // Each header is inflated anew, without a parent.
            View view = mInflater.inflate(mGroupResourceId, null);

            TextView title = (TextView) view.findViewById(android.R.id.title);
            CheckBox checkAll = (CheckBox) view.findViewById(android.R.id.checkbox);

            if (mSelectMode == 0) {
                if (groupPosition == 0) {
                    title.setText(R.string.local_select_sysdata);
                    view.setBackgroundResource(17302391);
                    // Ticked only when the group is non-empty and every entry is counted. Example:
                    // 3 of 3 gives ticked; 0 of 0 stays unticked.
                    if (mSysDataCheckCount > 0
                            && mSysDataCheckCount == mSysDataInfos.size()) {
                        checkAll.setChecked(true);
                    } else {
                        checkAll.setChecked(false);
                    }
                } else if (groupPosition == 1) {
                    title.setText(R.string.local_select_userapp);
                    // Only the user-app header in mode 0 changes its background with the expanded
                    // state.
                    if (isExpanded) {
                        view.setBackgroundResource(17302393);
                    } else {
                        view.setBackgroundResource(17302392);
                    }
                    if (mUserAppCheckCount > 0
                            && mUserAppCheckCount == mUserAppInfos.size()) {
                        checkAll.setChecked(true);
                    } else {
                        checkAll.setChecked(false);
                    }
                }
            } else if (mSelectMode == 1) {
                title.setText(R.string.local_select_sysdata);
                view.setBackgroundResource(17302391);
                if (mSysDataCheckCount > 0
                        && mSysDataCheckCount == mSysDataInfos.size()) {
                    checkAll.setChecked(true);
                } else {
                    checkAll.setChecked(false);
                }
            } else if (mSelectMode == 2) {
                title.setText(R.string.local_select_userapp);
                view.setBackgroundResource(17302391);
                if (mUserAppCheckCount > 0
                        && mUserAppCheckCount == mUserAppInfos.size()) {
                    checkAll.setChecked(true);
                } else {
                    checkAll.setChecked(false);
                }
            }

            // The listener reads the box state after the tap has toggled it and applies that to
            // the whole group.
            checkAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CheckBox check = (CheckBox) v;
                    selectAllChanged(check.isChecked(), gPosition);
                }
            });

            return view;
        }

        @Override
        public boolean hasStableIds() {
            // Safe to report because ids are plain positions and the lists keep their order while
            // shown.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Starts the service, then binds with no flags; mIsBound keeps the result for the later
     * unbind.
     */
    void doBindService(Context context) {
        context.startService(new Intent(context, BackupService.class));
        mIsBound = context.bindService(new Intent().setClass(context, BackupService.class),
                mConnection, 0);
    }

    /**
     * Clears the flag after unbinding, so a second call does nothing instead of unbinding an
     * unregistered connection.
     */
    void doUnbindService(Context context) {
        if (mIsBound) {
            context.unbindService(mConnection);
            mIsBound = false;
        }
    }
}
