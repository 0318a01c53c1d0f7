/*
 * Abstract selection screen that lists up to three data categories (system data as 0, user apps as
 * 1, accounts and contacts as 2) with checkboxes and detail buttons, then hands the chosen items
 * to BackupService as a backup or restore task. onCreate has the subclass fill the three lists,
 * builds the position-to-category map, wires the list and action button, and starts and binds the
 * service. When the intent carries the bakfiles-type extra and getFragment returns a page, the
 * activity only hosts that fragment and skips all of this setup, which onResume and onDestroy
 * respect through mFragmentPage. Losing the SD card finishes the screen.
 */
package com.miui.backup.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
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

import miui.app.SDCardMonitor;

public abstract class SelectActivity extends PreferenceActivity implements SDCardMonitor.SDCardStatusListener {
    /**
     * Per-category selection flags indexed by category number, not by list position;
     * initDataSetEnable sets all three to true.
     */
    protected boolean[] mDataSetEnable = new boolean[3];
    protected Button mAction;
    protected ListView mDataList;
    protected BaseAdapter mAdapter;

    /**
     * Maps list position to category; only the first mRealCount entries are valid. Example: an
     * empty system list with non-empty app and contact lists gives {1, 2} and a count of 2.
     */
    protected int mRealItem[] = new int[3];
    protected int mRealCount;

    protected ArrayList<AppInfo> mSysDataInfos = new ArrayList<AppInfo>();
    protected ArrayList<AppInfo> mUserAppInfos = new ArrayList<AppInfo>();
    protected ArrayList<AppInfo> mAccountContactInfos = new ArrayList<AppInfo>();
    /**
     * Orders AppInfo ascending by name using the default locale's collation rules.
     */
    protected Comparator<AppInfo> mSortDescComparator = new Comparator<AppInfo>() {
        RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance();
        @Override
        public int compare(AppInfo object1, AppInfo object2) {
            return collator.compare(object1.name, object2.name);
        }
    };
    protected TextView mInfo;
    /**
     * Checked-item counts per category, rebuilt from the lists by updateCheckedCount on each
     * resume.
     */
    protected int mAccountContactCheckCount;
    protected int mSysDataCheckCount;
    protected int mUserAppCheckCount;

    protected abstract String getTitleText();
    protected abstract void prepareAppInfos();
    protected abstract void setSystemData(ViewHolder holder);
    protected abstract void setSoftwareData(ViewHolder holder);
    protected abstract void setAccountAndContact(ViewHolder holder);
    protected abstract File getBackupRestoreDir();

    private SDCardMonitor mSdCardMonitor;
    protected File CONTENT_BASE_DIR;
    protected File mBackupRestoreDir;
    /**
     * Number of disabled system items found by the last selectAllSysData call that checked
     * everything.
     */
    private int mSysDataDisableCount;
    /**
     * Category whose list was sent to DetailActivity, so onActivityResult knows which list to
     * replace.
     */
    private int mCurSelItem;
    private boolean mFragmentPage;

    /**
     * The page's fragment version, for callers that open it with the fragment's arguments
     * ("extra_bakfiles_type", ...); null when the subclass has none.
     */
    protected Fragment getFragment() {
        return null;
    }

    /**
     * Accepts only the exact class name of the fragment getFragment creates; with no fragment
     * every name is rejected.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        Fragment page = getFragment();
        return page != null && page.getClass().getName().equals(fragmentName);
    }

    protected void onCreate(Bundle savedInstanceState) {
        Fragment page = getIntent().hasExtra(SelectFragmentBase.EXTRA_BAKFILES_TYPE) ? getFragment() : null;
        if (page != null) {
            // PreferenceActivity shows the fragment alone, with the intent's extras as its
            // arguments.
            mFragmentPage = true;
            // These extras must be in place before super.onCreate, because PreferenceActivity
            // reads them there to choose what to show.
            getIntent().putExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS, getIntent().getExtras());
            getIntent().putExtra(EXTRA_SHOW_FRAGMENT, page.getClass().getName());
            getIntent().putExtra(EXTRA_NO_HEADERS, true);
            super.onCreate(savedInstanceState);
            // Returns before the layout, SD card listener, list and service binding are set up.
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_select);

        initDataSetEnable();
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(this.getTitleText());
        setContentBaseDir();

        // Runs after setContentBaseDir, so a subclass can build its directory from
        // CONTENT_BASE_DIR.
        mBackupRestoreDir = getBackupRestoreDir();
        mSdCardMonitor = SDCardMonitor.getSDCardMonitor(this);
        mSdCardMonitor.addListener(this);
        mInfo = (TextView)findViewById(R.id.data_info);
        mAction = ((Button) findViewById(R.id.data_action));
        mDataList = (ListView) findViewById(android.R.id.list);

        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the service already runs a task, the user is offered the progress page
                // instead of starting another; task type 0 picks the backup wording and any other
                // value the restore wording.
                if (mService != null && mService.isTaskRunning()) {
                    int messageId;
                    int taskType = getTaskType();
                    if (taskType == 0) {
                        messageId = R.string.task_running_backup_dialog;
                    } else {
                        messageId = R.string.task_running_restore_dialog;
                    }
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SelectActivity.this);
                    dialogBuilder.setMessage(messageId).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            switchToProgressPage();
                        }
                    }).setNegativeButton(R.string.button_cancel, null).show();
                } else {
                    onAction();
                }
            }
        });

        // The subclass must fill all three lists here; a category with an empty list gets no row.
        prepareAppInfos();
        if (mSysDataInfos.size() > 0) {
            mRealItem[mRealCount++] = 0;
        }
        if (mUserAppInfos.size() > 0) {
            mRealItem[mRealCount++] = 1;
        }
        if (mAccountContactInfos.size() > 0) {
            mRealItem[mRealCount++] = 2;
        }

        // Must follow the mapping above, since the adapter count and updateButton read mRealCount.
        initListView();
        initUi();
        // Binding completes asynchronously; until onServiceConnected runs, mService is null and
        // the action does nothing.
        doBindService(this);
    }

    protected void initListView() {
        mAdapter = new DataAdapter();
        mDataList.setAdapter(mAdapter);
        mDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
               int currentPos = mRealItem[position];
               // Clicking the row toggles the flag, and updateCheck then makes the checkbox follow
               // it.
               mDataSetEnable[currentPos] = !mDataSetEnable[currentPos];
               notifyCheckChange(view, currentPos);
           }
        });
    }

    //hook for change check data
    protected void notifyCheckChange(View view, int position) {
        updateCheck(view,position);
    }

    //hook for update button under select backup list
    protected void updateCheck(View view, int position) {
        CheckBox cb = (CheckBox) view.findViewById(R.id.data_item_cb);
        ImageView detailBtn = ((ImageView)view.findViewById(R.id.data_detail));
        cb.setChecked(mDataSetEnable[position]);
        // Details can be opened only for a checked category.
        detailBtn.setEnabled(cb.isChecked());
        updateButton();
    }

    protected void initDataSetEnable() {
        for (int i = 0; i < 3; i++) {
            mDataSetEnable[i] = true;
        }
    }

    private void updateButton() {
        int enabledState;
        // Stops at the first visible category whose flag is set. Example: mRealItem {1, 2} with
        // flag 1 false and flag 2 true stops at 1, and 1 < 2 enables the button; with every flag
        // false the loop reaches mRealCount and the button is disabled, as it is when there are no
        // rows.
        for(enabledState=0;enabledState<mRealCount&&!mDataSetEnable[mRealItem[enabledState]];enabledState++) {
        }
        mAction.setEnabled(mRealCount>0&&enabledState<mRealCount);
    }

    /**
     * One row per non-empty category; rows carry no item objects, so getItem returns null and
     * every id is 0.
     */
    private class DataAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return mRealCount;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Recycled row views keep their looked-up children in the ViewHolder tag.
            if(view == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) SelectActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.data_select_item, null);
                holder.mItemCheck = (CheckBox) view.findViewById(R.id.data_item_cb);
                holder.mItemCount = (TextView) view.findViewById(R.id.data_count);
                holder.mItemType = (TextView) view.findViewById(R.id.data_type);
                holder.mItemDesp = (TextView) view.findViewById(R.id.data_desp);
                holder.mItemDetail = (ImageView) view.findViewById(R.id.data_detail);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Listeners are reassigned on every bind because a recycled view may previously have
            // shown another position.
            holder.mItemDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetail(mRealItem[position]);
                }
            });

            // Final copy so the checkbox listener updates the row it belongs to.
            final View tmpView = view;
            holder.mItemCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPos = mRealItem[position];
                    // The click has already toggled the checkbox, so the flag takes its new state.
                    mDataSetEnable[currentPos] = ((CheckBox) v).isChecked();
                    notifyCheckChange(tmpView,currentPos);
                }
            });

            // Filling the row's texts is left to the subclass, chosen by category.
            switch (mRealItem[position]) {
                case 0:
                    setSystemData(holder);
                    break;
                case 1:
                    setSoftwareData(holder);
                    break;
                case 2:
                    setAccountAndContact(holder);
                    break;
            }
            return view;
        }
    }

    /**
     * Starting the service before binding lets a running task outlive this activity's binding;
     * flag 0 means the bind does not create the service itself.
     */
    void doBindService(Context context) {
        Intent intent = new Intent(context, BackupService.class);
        context.startService(intent);
        context.bindService(intent, mConnection, 0);
    }

    void doUnbindService(Context context) {
        // Unbinds only once a connection has delivered the service, then clears the reference.
        if (mService != null) {
            context.unbindService(mConnection);
            mService = null;
        }
    }

    protected static final class ViewHolder {
        public CheckBox mItemCheck;
        public TextView mItemCount;
        public TextView mItemType;
        public TextView mItemDesp;
        public ImageView mItemDetail;
    }

    protected BackupService mService;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the service to hand back its BackupService.LocalBinder in this
            // process.
            mService = ((BackupService.LocalBinder) service).getService();
            Log.i("DataSelectList", "service bounded ");
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            Log.i("DataSelectList", "service unbounded ");
        }
    };


    protected void onResume() {
        super.onResume();
        if (mFragmentPage) {
            return;
        }
        // onActivityResult runs before onResume, so lists returned by DetailActivity are counted
        // here.
        updateCheckedCount();
        updateButton();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    protected void updateCheckedCount() {
        mSysDataCheckCount = 0;
        for(AppInfo app : mSysDataInfos) {
              if(app.checked)
                  mSysDataCheckCount++;
        }

        mAccountContactCheckCount = 0;
        for(AppInfo app : mAccountContactInfos) {
            if(app.checked)
                mAccountContactCheckCount++;
        }

        mUserAppCheckCount = 0;
        for(AppInfo app : mUserAppInfos) {
            if(app.checked)
                mUserAppCheckCount++;
        }
    }

    protected void onDestroy() {
        // In fragment mode no listener was registered and no service bound, so there is nothing to
        // release.
        if (mFragmentPage) {
            super.onDestroy();
            return;
        }
        mSdCardMonitor.removeListener(this);
        doUnbindService(this);
        super.onDestroy();
    }

    protected void initUi() {
        updateButton();
    }

    /**
     * Sends the chosen category's list to DetailActivity under "data_type" and "data_list";
     * request code 101 is matched in onActivityResult.
     */
    protected void showDetail(int item) {
        Intent it = new Intent(SelectActivity.this, DetailActivity.class);
        ArrayList<AppInfo> appInfos = null;
        it.putExtra("data_type",item);
        mCurSelItem = item;
        switch (item) {
            case 0:
                appInfos = mSysDataInfos;
                break;
            case 1:
                appInfos = mUserAppInfos;
                break;
            case 2:
                appInfos = mAccountContactInfos;
                break;
        }
        it.putExtra("data_type",item);
        it.putParcelableArrayListExtra("data_list",appInfos);
        it.putExtra("data_list",appInfos);
        startActivityForResult(it,101);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result replaces a list; a cancelled detail page leaves the selection
        // unchanged.
        if(101 == requestCode && RESULT_OK == resultCode) {
            ArrayList<AppInfo> appInfos = data.getParcelableArrayListExtra("data_list");

            // The returned list replaces the category's list outright, so the checked states
            // edited on the detail page take effect.
            switch (mCurSelItem) {
                case 0:
                    mSysDataInfos = appInfos;
                    break;
                case 1:
                    mUserAppInfos = appInfos;
                    break;
                case 2:
                    mAccountContactInfos = appInfos;
                    break;
            }
            // The category stays selected only when at least one returned item is checked; an
            // empty list clears it.
            boolean isChecked = false;
            for(AppInfo appInfo: appInfos) {
                if(appInfo.checked){
                    isChecked = true;
                    break;
                }
            }
            mDataSetEnable[mCurSelItem] = isChecked;
        }
    }

    /**
     * Checks or unchecks every system item, disabled ones included, but counts disabled items out
     * of the checked total. Example: 5 items with 2 disabled and checked true give a count of 3;
     * unchecking always gives 0.
     */
    protected void selectAllSysData(boolean checked) {
        mSysDataDisableCount = 0;
        if(mSysDataInfos != null) {
            for (int i = 0; i < mSysDataInfos.size(); i++) {
                AppInfo app = mSysDataInfos.get(i);
                if (app.disabled && checked)
                    mSysDataDisableCount++;
                app.checked = checked;
            }
            mSysDataCheckCount = checked ? mSysDataInfos.size()-mSysDataDisableCount:0;
        }
    }

    /**
     * Only removal of the media matters: it shows a notice and finishes, since the backup
     * directory is gone; insertion is ignored.
     */
    public void onStatusChanged(boolean insertMedia) {
        if(!insertMedia) {
            Toast.makeText(this,
                    getString(R.string.sdcard_unmounted), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    protected void setContentBaseDir() {
        CONTENT_BASE_DIR = Customization.BACKUP_BASE_DIR;
    }

    protected void onAction() {
       pendingTask();
    }

    /**
     * Does nothing when no item is selected or the service is not yet bound; otherwise the task is
     * built from the selection, directory and task type, run by the service, and the progress page
     * is shown.
     */
    private void pendingTask() {
        ArrayList<AppInfo> appInfos = getSelectedApps();
        if(appInfos.size() >0 && mService != null) {
            BackupRestoreTask task = BackupRestoreTaskFactory.createTask(this,appInfos,mBackupRestoreDir,getTaskType());
            mService.executeTask(task);
            switchToProgressPage();
        }
    }

    void switchToProgressPage() {
        Intent intent = new Intent(SelectActivity.this, ProgressPageActivity.class);
        startActivity(intent);
        // Finishing keeps the selection screen out of the back stack once a task is running.
        finish();
    }

    /**
     * The base class selects nothing, so without an override no task is ever started.
     */
    protected ArrayList<AppInfo> getSelectedApps() {
        return new ArrayList<AppInfo>();
    }

    /**
     * The default -1 counts as restore in the running-task dialog; subclasses return the real
     * type.
     */
    protected int getTaskType() {
       return  -1;
    }
}
