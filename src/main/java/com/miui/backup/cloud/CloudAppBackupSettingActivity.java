/*
 * Shows the cloud app backup list with a header holding the sync switch and a filter that limits
 * rows to apps installed on this device. onCreate binds to CloudAppService, and a worker thread
 * polls until the service is ready. It then registers an UpdateListener and loads every group.
 * Worker threads, listener callbacks and the connectivity receiver never touch rows directly; they
 * post numbered messages to mHandler, which updates mDescriptionList and the views on the main
 * thread. The service reference, the mSyncing flag and the row list are shared across these
 * threads, and the listener is removed in onDestroy before the service is unbound.
 */
package com.miui.backup.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.backup.BackupUtils;
import com.miui.backup.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import miui.widget.SlidingButton;

/**
 * Every list row uses this activity as its click listener, set by PkgsAdapter.getView, and finds
 * its data through the package name stored as the row's tag.
 */
public class CloudAppBackupSettingActivity extends Activity implements
        View.OnClickListener, AbsListView.OnScrollListener {

    private static final String TAG = CloudAppBackupSettingActivity.class
            .getSimpleName();

    /**
     * Chooses which title and message the cancel confirmation dialog shows.
     */
    private enum TaskType {
        BACKUP, RESTORE, REMOVE
    }

    /**
     * Registered at the end of onCreate and unregistered and nulled in onDestroy, so it is
     * unregistered at most once.
     */
    private BroadcastReceiver mConnectionReceiver;

    private ListView mListView;

    private LayoutInflater mInflater;

    /**
     * Private preferences file whose only key in this class is just_in_current_device.
     */
    private SharedPreferences mSharedPreference;

    private BaseAdapter mAdapter;

    private LinearLayout mLoadingLayout;

    private View mHeaderView;

    private SlidingButton mSyncEnableChk;

    private SlidingButton mJustInCurrentDeviceChk;

    private LinearLayout mJustInCurrentDeviceLayout;

    private LinearLayout mMyAppsLayout;

    private LinearLayout mFunctionSummaryLayout;

    private LinearLayout mSyncEnableLayout;

    /**
     * Written by the service connection on the main thread and read from worker threads; several
     * readers copy it into a local first so it cannot turn null between the check and the call.
     */
    protected CloudAppService mService;

    /**
     * Written by listener callbacks, the loading thread and the connectivity receiver; onScroll
     * reads it to decide whether the bottom loading indicator stays visible.
     */
    private boolean mSyncing;

    /**
     * Created in onCreate but handed to the service only after it reports ready; doUnbindService
     * removes it and sets it to null.
     */
    private UpdateListener mListener;

    /**
     * Backing data for the adapter; every change to it goes through a mHandler message, so it is
     * only changed on the main thread.
     */
    private CloudAppGroupDescriptionList mDescriptionList = new CloudAppGroupDescriptionList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPreference = getSharedPreferences("CloudAppBackupSetting",
                Activity.MODE_PRIVATE);

        setContentView(R.layout.cloud_app_backup_restore);
        getActionBar().setTitle(R.string.cloud_app_backup_title);

        mListView = (ListView) findViewById(R.id.list);

        mLoadingLayout = (LinearLayout) findViewById(R.id.loading);

        mInflater = getLayoutInflater();

        // Inflated without a parent and added as a list header below, so the switches scroll
        // together with the rows.
        mHeaderView = mInflater.inflate(R.layout.cloud_app_settings_header,
                null);

        mSyncEnableLayout = (LinearLayout) mHeaderView
                .findViewById(R.id.sync_enable_layout);

        mSyncEnableLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The setting is flipped before forceSyncAll, so a sync only starts when the
                // switch has just been turned on; the list is then reloaded from the service.
                setSyncable(!isSyncable());
                forceSyncAll();
                initDataAndView();
            }
        });
        
        mJustInCurrentDeviceLayout = (LinearLayout) mHeaderView
                .findViewById(R.id.just_this_device_layout);
        mJustInCurrentDeviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter is read back by ignoreApp while the list reloads, so the new value
                // has to be stored before initDataAndView starts.
                setJustInCurrentDevice(!isJustInCurrentDevice());
                initDataAndView();
            }
        });
        
        mMyAppsLayout = (LinearLayout) mHeaderView
                .findViewById(R.id.my_apps_layout);

        mFunctionSummaryLayout = (LinearLayout) mHeaderView
                .findViewById(R.id.function_summary_layout);

        mSyncEnableChk = (SlidingButton) mHeaderView
                .findViewById(R.id.sync_enable_checkbox);
        mSyncEnableChk.setOnCheckedChangedListener(new SlidingButton.OnCheckedChangedListener() {
            
            @Override
            public void onCheckedChanged(boolean isChecked) {
                // The stored value is flipped rather than taken from isChecked, so this handler
                // and the layout click handler behave the same way.
                setSyncable(!isSyncable());
                forceSyncAll();
                initDataAndView();
            }
        });
        
        mJustInCurrentDeviceChk = (SlidingButton) mHeaderView
                .findViewById(R.id.just_this_device_checkbox);
        mJustInCurrentDeviceChk.setOnCheckedChangedListener(new SlidingButton.OnCheckedChangedListener() {
            
            @Override
            public void onCheckedChanged(boolean isChecked) {
                setJustInCurrentDevice(!isJustInCurrentDevice());
                initDataAndView();
            }
        });

        // The header is added before setAdapter, which older ListView versions require for header
        // views.
        mListView.addHeaderView(mHeaderView);

        mAdapter = new PkgsAdapter(getLayoutInflater());
        mListView.setAdapter(mAdapter);

        mListener = new UpdateListener();
        // mService is still null at this point, so only the header state from settings and an
        // empty list are shown.
        updateView();


        // The rows are loaded later, after onServiceConnected and the readiness poll.
        doBindService(this);

        // register network change listener
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mConnectionReceiver = new ConnectionReceiver();
        registerReceiver(mConnectionReceiver, filter);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing while sync is off or before the service is bound.
        trySyncAll();
        updateView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mConnectionReceiver != null) {
            unregisterReceiver(mConnectionReceiver);
            mConnectionReceiver = null;
        }

        // Removes the listener before unbinding, so no further messages are posted for this
        // activity.
        doUnbindService(this);
    }

    private void updateView() {
        updateHeaderView();
        mAdapter.notifyDataSetChanged();
    }

    private void updateHeaderView() {
        
        // With sync on, the device filter row is shown and the my apps section appears only when
        // at least one row exists. With sync off, the function summary is shown and both sections
        // are hidden.
        mSyncEnableChk.setChecked(isSyncable());
        
        if(isSyncable()) {
            
            mJustInCurrentDeviceLayout.setVisibility(View.VISIBLE);
            mJustInCurrentDeviceChk.setChecked(isJustInCurrentDevice());
            mFunctionSummaryLayout.setVisibility(View.GONE);
            
            if (mDescriptionList.size() == 0) {
                mMyAppsLayout.setVisibility(View.GONE);
            }
            else {
                mMyAppsLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            
            mJustInCurrentDeviceLayout.setVisibility(View.GONE);
            mFunctionSummaryLayout.setVisibility(View.VISIBLE);
            mMyAppsLayout.setVisibility(View.GONE);
        }
        
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

        // True when the last item is on screen, for example first 5 plus 10 visible equals a total
        // of 15; the indicator stays only while a sync runs and the app section is shown.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            if (mSyncing && mMyAppsLayout.getVisibility() == View.VISIBLE) {
                showOrHideLoadingView(true);
            } else {
                showOrHideLoadingView(false);
            }
        } else {
            showOrHideLoadingView(false);
        }
    }

    private boolean isJustInCurrentDevice() {
        // Defaults to false, so every group is listed until the user turns the filter on.
        return mSharedPreference.getBoolean("just_in_current_device", false);
    }

    private void setJustInCurrentDevice(boolean justInCurrentDevice) {
        // commit writes synchronously, so the loading thread that starts right after this call
        // sees the new value.
        mSharedPreference.edit()
                .putBoolean("just_in_current_device", justInCurrentDevice)
                .commit();
    }

    private boolean isWifiConnected() {
        return BackupUtils.isWifiConnected(this);
    }

    private boolean isSyncable() {
        return BackupUtils.getSync(this);
    }

    private void setSyncable(boolean syncable) {
        BackupUtils.setSync(this, syncable);        
    }

    private void showDialogForCancel(TaskType tt, final String pkgName) {

        String title = null, message = null;

        // For an unlisted type the default branch leaves title and message null.
        switch (tt) {
        case BACKUP:
            title = getString(R.string.cloud_app_backup_cancel_prompt_title);
            message = getString(R.string.cloud_app_backup_cancel_prompt_message);
            break;
        case RESTORE:
            title = getString(R.string.cloud_app_restore_cancel_prompt_title);
            message = getString(R.string.cloud_app_restore_cancel_prompt_message);
            break;
        case REMOVE:
            title = getString(R.string.cloud_app_remove_cancel_prompt_title);
            message = getString(R.string.cloud_app_remove_cancel_prompt_message);
            break;
        default:
            break;
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(true)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Runs only when the user confirms; the negative button just
                                // closes the dialog.
                                mService.cancelTask(pkgName);
                            }
                        }).create().show();
    }

    @Override
    public void onClick(View v) {

        // The tag is the package name that getView stored on the row.
        String pkgName = (String) v.getTag();
        CloudAppGroupDescription description = mDescriptionList.get(pkgName);

        int state = description.mStateInfo.mState;

        TextView summaryTv = (TextView) v.findViewById(R.id.summary);
        String summary = summaryTv.getText().toString();

        // 20..23 backup, 40..44 restore, 60..61 remove are pending or running tasks
        if (TextUtils.isEmpty(summary)) {
            // A row with empty summary text only shows a no-data toast and the state is not looked
            // at.
            Toast.makeText(this, getString(R.string.cloud_app_no_data), Toast.LENGTH_SHORT)
                    .show();
        } else if ((state > 20 && state <= 23)
                || state == 20) {
            showDialogForCancel(TaskType.BACKUP, description.mPkgName);
        } else if ((state > 40 && state <= 44)
                || state == 40) {
            showDialogForCancel(TaskType.RESTORE, description.mPkgName);
        } else if (state == 60) {
            // A pending removal (60) can be cancelled, but a running one (61) only gets a toast in
            // the next branch.
            showDialogForCancel(TaskType.REMOVE, description.mPkgName);
        } else if (state > 60 && state <= 61) {
            Toast.makeText(this,
                    getString(R.string.cloud_app_invalid_op_when_removing),
                    Toast.LENGTH_SHORT).show();
        } else {
            // finished tasks (success or error) are reset before opening the details
            if (state == 24 || state == 45 || state == 62
                || state == 25 || state == 46 || state == 63) {
                mService.resetState(description.mPkgName);
            }
            // Any state not handled above, including idle and cancelled ones, opens the detail
            // screen for this package.
            startDetailActivity(description.mPkgName);
        }
    }

    private void initDataAndView() {

        // Runs off the main thread and only posts messages, so mHandler handles them in order: the
        // sync indicator first, then the clear (7), then one group update (1) per visible group,
        // which rebuilds the list from scratch.
        new Thread() {
            @Override
            public void run() {

                final CloudAppService service = mService;
                // Returns quietly before binding; asyncWaitForService calls this method again once
                // the service is ready.
                if (service == null)
                    return;

                mSyncing = isSyncing();

                if (mSyncing) {
                    sendSyncingMsg();
                } else {
                    sendSyncDoneMsg();
                }

                sendClearDataMsg();

                for (CloudAppGroupInfo info : service.getCloudAppGroupInfos()) {
                    // Groups filtered out by the device filter are never posted;
                    // handleCloudAppGroupUpdate applies the same check again for updates pushed
                    // later.
                    if (!ignoreApp(info.mPkgName)) {
                        sendCloudAppGroupUpdateMsg(info);
                    }
                }
            }
        }.start();
    }

    private boolean isPkgInstalled(String pkgName) {
        return BackupUtils.isPkgInstalled(this, pkgName);
    }


    /**
     * Created while the activity is constructed on the main thread, so with no looper given it
     * handles messages on the main looper; that makes it the only place where rows and views
     * change.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 6: // sync done
                showOrHideLoadingView(false);
                break;

            case 5: // syncing
                showOrHideLoadingView(true);
                break;

            case 0: // update view
                updateView();
                break;

            case 3: { // state update
                StateInfo stateInfo = (StateInfo) msg.obj;
                handleStateUpdate(stateInfo);
            }
                break;

            case 4: { // icon update
                IconInfo iconInfo = (IconInfo) msg.obj;
                handleIconUpdate(iconInfo);
            }
                break;

            case 2: { // cloud app group removed
                String pkgName = (String) msg.obj;
                handleCloudAppGroupRemove(pkgName);
            }
                break;

            case 1: { // cloud app group updated
                CloudAppGroupInfo cloudAppGroupInfo = (CloudAppGroupInfo) msg.obj;
                handleCloudAppGroupUpdate(cloudAppGroupInfo);
            }
                break;

            case 7: // clear data
                // Rows are cleared before the following update messages refill the list, so groups
                // from an earlier load or filter do not linger.
                mDescriptionList.clear();
                updateView();
                break;

            case 8: // service init failed
                // Sent when the service reports that initialization failed, which closes the
                // screen.
                finish();
                break;

            default:
                break;
            }
        }
    };

    private void startDetailActivity(String s) {
        Intent i = new Intent(this, CloudAppRestoreDetailActivity.class);
        i.putExtra("package_name", s);
        startActivity(i);
    }

    /**
     * For example, with Wi-Fi, state 22 and progress 57, the summary is the backup progress text
     * plus " 57%"; with progress -1 no percentage is added. Without Wi-Fi, any state not excluded
     * in the first test, such as a pending backup (20), shows the wait-for-Wi-Fi text.
     */
    private String getSummary(String date, StateInfo stateInfo) {
        
        int state = stateInfo.mState;
        int process = stateInfo.mProgress;
        String summary = null;
        
        // pending or running tasks wait for wifi
        if (!isWifiConnected()
                && state != 0
                && state != 25
                && state != 46
                && state != 63
                && state != 26
                && state != 47
                && state != 48
                && state != 24
                && state != 45
                && state != 62) {
            summary = getString(R.string.cloud_app_wait_wifi);
        } else if (state > 20 && state <= 23) {
            summary = getString(R.string.cloud_app_backup_progress);
            if (process >= 0)
                summary += " " + process + "%";

        } else if (state > 40 && state <= 44) {
            summary = getString(R.string.cloud_app_restore_progress);
            if (process >= 0)
                summary += " " + process + "%";
        } else if (state > 60 && state <= 61) {
            summary = getString(R.string.cloud_app_remove_progress);
        } else if (state == 20) {
            summary = getString(R.string.cloud_app_backup_pending);
        } else if (state == 40) {
            summary = getString(R.string.cloud_app_restore_pending);
        } else if (state == 60) {
            summary = getString(R.string.cloud_app_remove_pending);
        } else if (state == 46) {
            summary = getString(R.string.cloud_app_restore_error);
        } else if (state == 63) {
            summary = getString(R.string.cloud_app_remove_error);
        } else if (state == 45) {
            summary = getString(R.string.cloud_app_restore_success);
        } else if (state == 26) {
            summary = getString(R.string.cloud_app_backup_cancel);
        } else if (state == 47) {
            summary = getString(R.string.cloud_app_restore_cancel);
        } else if (state == 48) {
            summary = getString(R.string.cloud_app_remove_cancel);
        } 
         else {
            // Idle and other unlisted states show the backup-date text with the date appended.
            summary = getString(R.string.cloud_app_backup_date) + date;
        }
        
        return summary;
    }

    private StateInfo getStateInfo(String pkgName) {
        return mService.getStateInfo(pkgName);
    }

    private Drawable getIconDrawable(String pkgName) {
        return mService.getIconDrawable(pkgName);
    }

    private class PkgsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public PkgsAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            // While sync is off the rows are kept but none are shown, so turning sync on again
            // only needs a redraw.
            return isSyncable() ? mDescriptionList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows are found by position in mDescriptionList and, on click, by the package tag, so
            // item and id are not used.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field, the listener and the tag are set again on
            // each bind to match the new package.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.cloud_app_settings_item, parent, false);
            }

            CloudAppGroupDescription description = mDescriptionList
                    .get(position);

            ((ImageView) convertView.findViewById(R.id.icon))
                    .setImageDrawable(description.mIcon);
            ((TextView) convertView.findViewById(R.id.title))
                    .setText(description.mLabel);

            ((TextView) convertView.findViewById(R.id.summary))
                    .setText(getSummary(description.mLastestDate, description.mStateInfo));

            convertView.setOnClickListener(CloudAppBackupSettingActivity.this);
            // The package tag lets onClick and the findViewWithTag lookups in the state and icon
            // handlers find this row.
            convertView.setTag(description.mPkgName);
            return convertView;
        }
    }

    /**
     * Mutable row model: handlers replace the state and icon in place, and update refreshes only
     * the date.
     */
    private class CloudAppGroupDescription {

        String mPkgName;
        String mLabel;
        String mLastestDate;
        Drawable mIcon;
        StateInfo mStateInfo;

        CloudAppGroupDescription(String pkgName, String label,
                String lastestDate, StateInfo stateInfo, Drawable icon) {
            this.mPkgName = pkgName;
            this.mLabel = label;
            this.mLastestDate = lastestDate;
            this.mStateInfo = stateInfo;
            this.mIcon = icon;
        }
    }

    /**
     * Keeps rows in insertion order. mIndexMap maps each package name to its position in
     * mDescriptions, and every method that changes the list keeps the two consistent.
     */
    private class CloudAppGroupDescriptionList {

        private ArrayList<CloudAppGroupDescription> mDescriptions = new ArrayList<CloudAppGroupDescription>();
        private Map<String, Integer> mIndexMap = new HashMap<String, Integer>(
                300);

        void clear() {
            mDescriptions.clear();
            mIndexMap.clear();
        }

        /**
         * A new package is appended and indexed only while the service is bound, because its state
         * and icon come from the service. For a known package only the date changes; label, state
         * and icon stay as they are.
         */
        synchronized void update(CloudAppGroupInfo cloudAppGroupInfo) {

            // update content

            String pkgName = cloudAppGroupInfo.mPkgName;

            Integer index = mIndexMap.get(pkgName);

            if (index == null) {

                if (mService != null) {
                    CloudAppGroupDescription description = new CloudAppGroupDescription(
                            pkgName, cloudAppGroupInfo.mLabel,
                            cloudAppGroupInfo.mLastestBackupDate, getStateInfo(pkgName),
                            getIconDrawable(pkgName));

                    mDescriptions.add(description);
                    mIndexMap.put(pkgName, mDescriptions.size() - 1);
                }
            } else {
                CloudAppGroupDescription description = mDescriptions.get(index);
                description.mLastestDate = cloudAppGroupInfo.mLastestBackupDate;
            }
        }

        /**
         * For example, in [a, b, c, d], removing b at index 1 shifts c to 1 and d to 2, and the
         * loop rewrites those entries. An unknown package is ignored.
         */
        void remove(String pkgName) {
            Integer index = mIndexMap.get(pkgName);
            if (index != null) {
                mDescriptions.remove(index.intValue());
                mIndexMap.remove(pkgName);
                for (int i = index; i < mDescriptions.size(); i++) {
                    CloudAppGroupDescription description = mDescriptions.get(i);
                    mIndexMap.put(description.mPkgName, i);
                }
            }
        }

        int size() {
            return mDescriptions.size();
        }

        CloudAppGroupDescription get(int index) {
            return mDescriptions.get(index);
        }

        /**
         * Returns null for a package that has no row.
         */
        CloudAppGroupDescription get(String pkgName) {
            Integer index = mIndexMap.get(pkgName);
            return (index == null ? null : mDescriptions.get(index));
        }
    }

    /**
     * True only when the device filter is on and the package is not installed here.
     */
    private boolean ignoreApp(String pkgName) {
        return isJustInCurrentDevice() && !isPkgInstalled(pkgName);
    }


    private void handleCloudAppGroupUpdate(
            CloudAppGroupInfo cloudAppGroupInfo) {

        String pkgName = cloudAppGroupInfo.mPkgName;

        if (!ignoreApp(pkgName)) {
            mDescriptionList.update(cloudAppGroupInfo);
            updateView();
        }
    }

    private void handleCloudAppGroupRemove(String pkgName) {
        mDescriptionList.remove(pkgName);
        updateView();
    }

    /**
     * The summary is rewritten in place instead of rebuilding the list, so frequent progress
     * updates do not redraw every row.
     */
    private void handleStateUpdate(StateInfo stateInfo) {

        String pkgName = stateInfo.mPkgName;

        if (!ignoreApp(pkgName)) {
            CloudAppGroupDescription description = mDescriptionList
                    .get(pkgName);

            if (description != null) {
                description.mStateInfo = stateInfo;
                // findViewWithTag finds only rows that are currently shown; off-screen rows pick
                // up the stored state the next time getView binds them.
                View v = mListView.findViewWithTag(pkgName);
                if (v != null) {
                    ((TextView) v.findViewById(R.id.summary)).setText(getSummary(
                            description.mLastestDate, stateInfo));
                }
            }
        }
    }

    private void handleIconUpdate(IconInfo iconInfo) {

        String pkgName = iconInfo.mPkgName;

        if (!ignoreApp(pkgName)) {
            CloudAppGroupDescription description = mDescriptionList
                    .get(pkgName);

            if (description != null) {
                description.mIcon = iconInfo.mIconDrawable;
                View v = mListView.findViewWithTag(pkgName);
                if (v != null) {
                    ((ImageView) v.findViewById(R.id.icon))
                            .setImageDrawable(iconInfo.mIconDrawable);
                }
            }
        }
    }

    private void showOrHideLoadingView(boolean show) {

        // Showing also requires Wi-Fi, so the indicator never appears while offline; the appear
        // and disappear animations run only when the visibility really changes.
        if (show && isWifiConnected()) {
            if (mLoadingLayout.getVisibility() == View.GONE) {
                mLoadingLayout.startAnimation(AnimationUtils.loadAnimation(
                        this, R.anim.appear));
            }
            mLoadingLayout.setVisibility(View.VISIBLE);
        } else {
            if (mLoadingLayout.getVisibility() == View.VISIBLE) {
                mLoadingLayout.startAnimation(AnimationUtils.loadAnimation(
                        this, R.anim.disappear));
            }
            mLoadingLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Runs on every connectivity change. mToggle makes the sync start only once for each change
     * into the Wi-Fi and sync-on state, and it resets when that state ends.
     */
    private final class ConnectionReceiver extends BroadcastReceiver {
        private boolean mToggle;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (isWifiConnected() && isSyncable()) {
                if (!mToggle) {
                    mToggle = true;
                    trySyncAll();
                    showOrHideLoadingView(true);
                    mSyncing = false; 
                    sendSyncingMsg();
                }
            } else {
                showOrHideLoadingView(false);
                mToggle = false;
                mSyncing = true;
                sendSyncDoneMsg();
            }

            // The view update is posted in every branch, so the header and the wait-for-Wi-Fi
            // summaries follow the new network state.
            sendUpdateViewMsg();
        }
    }

    /**
     * Each send helper takes a pooled message and posts it to mHandler, which lets callers on any
     * thread hand work to the main thread.
     */
    private void sendCloudAppGroupUpdateMsg(
            CloudAppGroupInfo cloudAppGroupInfo) {
        Message msg = mHandler.obtainMessage();
        msg.obj = cloudAppGroupInfo;
        msg.what = 1;
        mHandler.sendMessage(msg);
    }

    private void sendCloudAppGroupRemoveMsg(String pkgName) {
        Message msg = mHandler.obtainMessage();
        msg.obj = pkgName;
        msg.what = 2;
        mHandler.sendMessage(msg);
    }

    private void sendStateUpdateMsg(StateInfo stateInfo) {
        Message msg = mHandler.obtainMessage();
        msg.obj = stateInfo;
        msg.what = 3;
        mHandler.sendMessage(msg);
    }

    private void sendIconUpdateMsg(IconInfo iconInfo) {
        Message msg = mHandler.obtainMessage();
        msg.obj = iconInfo;
        msg.what = 4;
        mHandler.sendMessage(msg);
    }

    private void sendSyncingMsg() {
        Message msg = mHandler.obtainMessage();
        msg.what = 5;
        mHandler.sendMessage(msg);
    }

    private void sendSyncDoneMsg() {
        Message msg = mHandler.obtainMessage();
        msg.what = 6;
        mHandler.sendMessage(msg);
    }

    private void sendUpdateViewMsg() {
        Message msg = mHandler.obtainMessage();
        msg.what = 0;
        mHandler.sendMessage(msg);
    }

    private void sendClearDataMsg() {
        Message msg = mHandler.obtainMessage();
        msg.what = 7;
        mHandler.sendMessage(msg);
    }
    
    private void sendServiceInitFailMsg() {
        Message msg = mHandler.obtainMessage();
        msg.what = 8;
        mHandler.sendMessage(msg);
    }
    
    /**
     * Called only after the service reports ready; an unbound service is skipped.
     */
    private void addListenerToService() {
        CloudAppService service = mService;
        if (service != null) {
            service.addListener(mListener);
        }
    }
    
    
    
    /**
     * Reports not syncing while unbound.
     */
    private boolean isSyncing() {
        CloudAppService service = mService;
        return service != null ? service.isSyncing() : false;
    }
    
    /**
     * Both sync helpers do nothing while sync is off or the service is unbound.
     */
    private void trySyncAll() {
        
        if(!isSyncable())
            return;
        
        if(mService != null) {
            mService.trySyncAll(true);
        }
    }

    private void forceSyncAll() {
        
        if(!isSyncable())
            return;

        if(mService != null) {
            mService.forceSyncAll();
        }
    }

    private void asyncWaitForService() {
        
        new Thread() {
            public void run() {
                // Polls every 100 ms until the service reports either failure or readiness, or is
                // unbound. An interrupt only ends the current sleep early.
                CloudAppService service = mService;
                while(service != null && !service.initFail() && !service.isReady()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    service = mService;
                }
                
                if(service == null) {
                    return;
                }
                
                // A failed service posts message 8, which finishes the activity.
                if(service.initFail()) {
                    sendServiceInitFailMsg();
                }

                // The listener is registered before the initial load so that changes arriving
                // during the load are still delivered; a group posted twice only refreshes its
                // date in update.
                if(service.isReady()) {
                    if(isWifiConnected())
                        trySyncAll();
                    
                    addListenerToService();
                    initDataAndView();
                }
            }
        }.start();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Runs on the main thread; the readiness poll runs on its own thread so this callback
            // returns quickly.
            mService = ((CloudAppService.LocalBinder) service).getService();
            asyncWaitForService();
            Log.i(TAG, "service bounded ");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference also ends the polling loop in asyncWaitForService.
            mService = null;
            Log.i(TAG, "service unbounded ");
        }
    };

    void doBindService(Context context) {
        Intent intent = new Intent(context, CloudAppService.class);
        // The service is started as well as bound, because binding with flags 0 does not create a
        // service that is not already running.
        context.startService(intent);
        context.bindService(intent, mConnection, 0);
    }

    void doUnbindService(Context context) {
        // Does nothing when the service was never bound or is already disconnected.
        if (mService != null) {
            if (mListener != null) {
                mService.removeListener(mListener);
            }
            mListener = null;
            context.unbindService(mConnection);
            mService = null;
        }
    }

    /**
     * The service calls these methods; each useful callback only posts a message, so no view is
     * touched from the calling thread.
     */
    private class UpdateListener implements Listener {
        private Long mLastUpateProgressTime = 0L;
        /**
         * Minimum gap between forwarded progress updates of a running backup or restore.
         */
        private int UPDATE_PROGRESS_TIME_INTERVAL =  300;//ms

        @Override
        public void onCloudAppUpdate(CloudAppInfo cloudAppInfo) {
        }

        @Override
        public void onCloudAppRemove(CloudAppInfo cloudAppInfo) {
        }

        @Override
        public void onCloudAppGroupUpdate(CloudAppGroupInfo cloudAppGroupInfo) {
            sendCloudAppGroupUpdateMsg(cloudAppGroupInfo);
        }

        @Override
        public void onCloudAppGroupRemove(String pkgName) {
            sendCloudAppGroupRemoveMsg(pkgName);
        }

        @Override
        public void onStateChange(StateInfo stateInfo) {
            // For state 23 events at 0, 100 and 350 ms after the last forwarded one, only the 0
            // and 350 ms events are posted. Other states are always posted and also restart the
            // interval.
            Long currentTime = System.currentTimeMillis();
            // progress updates of running backup (23) and restore (42) are throttled
            if (!(stateInfo.mState == 23 || stateInfo.mState == 42)
                || (currentTime - mLastUpateProgressTime) >= UPDATE_PROGRESS_TIME_INTERVAL) {
                mLastUpateProgressTime = currentTime;
                sendStateUpdateMsg(stateInfo);
            }
        }

        @Override
        public void onIconUpdate(IconInfo iconInfo) {
            sendIconUpdateMsg(iconInfo);
        }

        @Override
        public void onMetadataUpdate(Metadata metadata) {
        }

        @Override
        public void onSyncing() {
            // Sets the flag before posting, so onScroll sees a running sync at once.
            mSyncing = true;
            sendSyncingMsg();
        }

        @Override
        public void onSyncDone() {
            mSyncing = false;
            sendSyncDoneMsg();
        }
    }
}
