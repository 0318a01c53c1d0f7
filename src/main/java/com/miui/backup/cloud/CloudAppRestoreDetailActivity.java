/*
 * Shows the cloud backups of one app package, split into this device's copy and a list of copies
 * from other devices, and lets the user restore one copy or delete them all. On creation it starts
 * and binds CloudAppService. Once connected, it registers a listener and loads data on a worker
 * thread. The worker and the listener never touch views directly: they post numbered messages to
 * mHandler, which applies them on the main thread. The fields mCurrentDeviceData,
 * mOtherDevicesData, mDeviceNameMap and mTotalSize are the shared state those messages edit, and
 * updateView redraws from them. Every restore path and the delete-all path end by finishing the
 * activity, which also unbinds.
 */
package com.miui.backup.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.backup.BackupUtils;
import com.miui.backup.R;
import com.miui.backup.SysUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import miui.app.SDCardMonitor;

public class CloudAppRestoreDetailActivity extends Activity implements View.OnClickListener {
    private static final String TAG = CloudAppRestoreDetailActivity.class.getSimpleName();
    //==========Single source data
    private Drawable mIconDrawable;
    private String mPkgName;
    private String mLabel;
    private CloudAppInfo mCurrentDeviceData;
    /**
     * Holds at most one entry per device ID; handleCloudAppUpdate replaces an entry in place
     * rather than appending a second one.
     */
    private ArrayList<CloudAppInfo> mOtherDevicesData = new ArrayList<CloudAppInfo>();
    /**
     * Maps a device ID to the name from Metadata messages; the adapter looks rows up here, so
     * names that arrive later show on the next redraw.
     */
    private Map<String, String> mDeviceNameMap = new HashMap<String, String>();
    /**
     * Sum of mSize over mCurrentDeviceData and every entry of mOtherDevicesData, kept in step by
     * the update, remove and clear handlers.
     */
    private long mTotalSize;

    //==========View group
    private ImageView mIconView;
    private TextView mLabelView;
    private TextView mTotalSizeView;
    private TextView mDate;
    private TextView mVersionAndSize;
    private Button mRestore;
    private ViewGroup mCurrentDevice;
    private ViewGroup mOtherDevices;
    private ListView mList;
    private BaseAdapter mAdapter;
    private Button mRemoveAll;

    //======Handler
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    updateView();break;
                case 1:
                    CloudAppInfo cai = (CloudAppInfo) msg.obj;
                    handleCloudAppUpdate(cai);break;
                case 2:
                    cai = (CloudAppInfo) msg.obj;
                    handleCloudAppRemove(cai);break;
                case 3:
                    finish();break;
                case 4:
                    IconInfo icon = (IconInfo) msg.obj;
                    mIconDrawable = icon.mIconDrawable;
                    mIconView.setImageDrawable(mIconDrawable);break;
                case 5:
                    Metadata metaData = (Metadata) msg.obj;
                    // A later Metadata for the same device ID overwrites the earlier name.
                    mDeviceNameMap.put(metaData.mDeviceID, metaData.mDeviceName);
                    updateView();break;
                case 6:
                    handleClearData();break;
                case 7:
                    finish();break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.cloud_app_restore);

        mIconView = (ImageView) findViewById(R.id.icon);
        mLabelView = (TextView) findViewById(R.id.label);
        mTotalSizeView = (TextView) findViewById(R.id.total_size);
        mDate = (TextView) findViewById(R.id.date);
        mVersionAndSize = (TextView) findViewById(R.id.version_size);
        mRestore = (Button) findViewById(R.id.restore);

        mCurrentDevice = (ViewGroup) findViewById(R.id.current_device);
        mOtherDevices = (ViewGroup) findViewById(R.id.other_devices);
        mList = (ListView) findViewById(R.id.list);
        // Rows read mOtherDevicesData by position, so that list must only change on the main
        // thread, followed by notifyDataSetChanged (done in updateView).
        mAdapter = new OtherDevicesDataAdapter(getLayoutInflater());
        mList.setAdapter(mAdapter);

        mListener = new UpdateListener();

        mRemoveAll = (Button) findViewById(R.id.delete_data);
        mRemoveAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirms before deleting the whole package group from the cloud; cancel leaves
                // everything as is, and delete removes the group and closes the screen.
                new AlertDialog.Builder(CloudAppRestoreDetailActivity.this)
                .setMessage(String.format(
                        getString(R.string.cloud_app_remove_prompt),
                        mLabel
                        )
                )
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(true)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){
                        removeCloudData();
                        finish();
                    }
                })
                .create().show();

            }
        });

        // The package this screen is about; every listener event and service query is matched
        // against it, so it must be set before the service connects.
        mPkgName = (String) getIntent().getExtra("package_name");
        doBindService(this);
        // Runs before any data exists, so both device sections start hidden until the loader's
        // messages arrive.
        updateView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the service is normally not yet connected; onServiceConnected does
        // the first load instead. Later resumes reload because the state may have changed while
        // paused.
        if (mService != null) {
            initDataAndView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finish() also unbinds; the mService null check in doUnbindService makes the second call
        // do nothing.
        doUnbindService(this);
    }

    @Override
    public void finish(){
        super.finish();
        doUnbindService(this);
    }

    /**
     * Shows a toast and returns false if the card is unmounted or lacks room; the check asks for
     * twice the backup's size, so a 50 MB backup needs 100 MB free.
     */
    private boolean checkSDCard(CloudAppInfo appInfo) {
        boolean result = false;
        //1 check SD Card
        if (!SDCardMonitor.isSdCardAvailable()) {
            Toast.makeText(this, getString(R.string.sdcard_unmounted), Toast.LENGTH_SHORT).show();
        } else {
            //2 check space
            long sizeInNeed = appInfo.mSize * 2L;
            if (!SysUtils.enoughSpaceOnSdCard(sizeInNeed)) {
                Toast.makeText(this, getString(R.string.sdcard_no_enough_space), Toast.LENGTH_SHORT).show();
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v instanceof Button) {
            // Both the current-device button and each list row's button carry their CloudAppInfo
            // as tag, set in updateView and getView.
            final CloudAppInfo appInfo = (CloudAppInfo) v.getTag();

            if (checkSDCard(appInfo)) {
                // Restoring over an installed package asks for confirmation first; a package that
                // is not installed is restored at once. Either way the screen closes after the
                // request.
                if (BackupUtils.isPkgInstalled(this, appInfo.mPkgName)) {
                    new AlertDialog.Builder(this)
                    .setMessage(R.string.cloud_app_restore_prompt)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setCancelable(true)
                        .setNegativeButton(R.string.button_cancel, null)
                        .setPositiveButton(R.string.button_restore, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton){
                                mService.restoreApp(appInfo.mDataSet, appInfo.mPkg, mPkgName, true);
                                finish();
                            }
                        })
                    .create().show();
                } else {
                    mService.restoreApp(appInfo.mDataSet, appInfo.mPkg, appInfo.mPkgName, true);
                    finish();
                }
            }
        }
    }

    private void removeCloudData() {
        mService.removeAppGroup(mPkgName, true);
    }

    /**
     * Views are recycled through convertView, so every field of the row, including the button tag
     * and listener, is rewritten on each bind.
     */
    private class OtherDevicesDataAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public OtherDevicesDataAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }
        @Override
        public int getCount() {
            return mOtherDevicesData.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are not exposed here; getView reads mOtherDevicesData directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cloud_app_restore_item, parent, false);
            }
            CloudAppInfo appInfo = mOtherDevicesData.get(position);
            // May be null if no Metadata for this device has arrived yet; the raw device value
            // appMInfo.mDevice is passed alongside it to BackupUtils.getDeviceName.
            String deviceName = mDeviceNameMap.get(appInfo.mDeviceID);
            ((TextView) convertView.findViewById(R.id.device_name)).setText(
                    BackupUtils.getDeviceName(CloudAppRestoreDetailActivity.this, deviceName, appInfo.mDevice));
            ((TextView) convertView.findViewById(R.id.date)).setText(getDateStr(appInfo));
            ((TextView) convertView.findViewById(R.id.version_size)).setText(getVersionAndSizeStr(appInfo));
            ((Button) convertView.findViewById(R.id.restore)).setTag(appInfo);
            ((Button) convertView.findViewById(R.id.restore)).setOnClickListener(CloudAppRestoreDetailActivity.this);
            convertView.setTag(appInfo.mDeviceID);
            return convertView;
        }

    }

    private String getActionBarTitle(String label) {
        return String.format(getString(R.string.cloud_app_restore_action_bar_title), label);
    }

    private String getDateStr(CloudAppInfo appInfo) {
        return getString(R.string.cloud_app_backup_date) + appInfo.mDate;
    }

    private String getVersionAndSizeStr(CloudAppInfo appInfo) {
        String ret = String.format(getString(R.string.cloud_app_version_size),
                appInfo.mVersionName, BackupUtils.formatSize(appInfo.mSize));
        return ret;
    }

    /**
     * Redraws everything from the shared fields; before the first load mLabel and mIconDrawable
     * may still be null.
     */
    void updateView() {
        getActionBar().setTitle(getActionBarTitle(mLabel));
        mIconView.setImageDrawable(mIconDrawable);
        mLabelView.setText(mLabel);
        // The size line is written only when the total is positive.
        if (mTotalSize > 0) {
            mTotalSizeView.setText(String.format(getString(R.string.cloud_app_total_size),
                    BackupUtils.formatSize(mTotalSize)));
        }
        if (mCurrentDeviceData != null) {
            CloudAppInfo appInfo = mCurrentDeviceData;
            mCurrentDevice.setVisibility(View.VISIBLE);
            mDate.setText(getDateStr(appInfo));
            mVersionAndSize.setText(getVersionAndSizeStr(appInfo));
            mRestore.setTag(appInfo);
            mRestore.setOnClickListener(this);
        } else {
            mCurrentDevice.setVisibility(View.GONE);
        }

        // The list section is shown only when at least one other device holds a copy.
        if (mOtherDevicesData.size() > 0) {
            mOtherDevices.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        } else {
            mOtherDevices.setVisibility(View.GONE);
        }
    }

    /**
     * Reads from the service off the main thread and hands results back as messages in a set
     * order. Clear goes first so that a reload, for example from both onServiceConnected and
     * onResume, rebuilds from empty and does not double-count mTotalSize. Device names are sent
     * before the copies, and a final redraw comes last. If the icon, label or copy list is missing
     * or empty, the screen finishes instead.
     */
    private void initDataAndView() {
        new Thread() {
            @Override
            public void run() {
                // Copied into a local because the main thread can set mService to null while this
                // thread runs.
                final CloudAppService service = mService;
                if (service != null) {
                    mIconDrawable = service.getIconDrawable(mPkgName);
                    mLabel = service.getCloudAppGroupLabel(mPkgName);
                    CloudAppInfo[] cloudAppInfos = service.getCloudAppInfos(mPkgName);
                    if (cloudAppInfos != null && cloudAppInfos.length != 0 && mIconDrawable != null && mLabel != null) {
                        sendClearDataMsg();

                        // update device names
                        Metadata[] metadatas = service.getAllMetadatas();
                        for (Metadata md : metadatas) {
                            sendMetadataUpdateMsg(md);
                        }

                        for (CloudAppInfo appInfo : cloudAppInfos) {
                            sendCloudAppUpdateMsg(appInfo);
                        }
                        sendUpdateViewMsg();
                    } else {
                        sendFinishMsg();
                    }
                }
            }
        }.start();
    }

    /**
     * Linear search returning the first index whose device ID matches, or -1; deviceID must not be
     * null.
     */
    private int getOtherDeviceDataIndex(String deviceID) {
        int index = -1;
        for (int i = 0; i < mOtherDevicesData.size(); i++) {
            CloudAppInfo cai = mOtherDevicesData.get(i);
            if (deviceID.equals(cai.mDeviceID)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * A copy whose device ID equals this device's UUID becomes the current-device entry; any other
     * copy adds to or replaces the list entry for its device. The total swaps the old size for the
     * new one: with a 10 MB entry updated to 12 MB, the total goes 10 → 0 → 12.
     */
    private void handleCloudAppUpdate(CloudAppInfo cai) {
        if (cai.mDeviceID.equals(CloudUtils.Device.getUuid())) {
            if (mCurrentDeviceData != null) {
                mTotalSize -= mCurrentDeviceData.mSize;
            }
            mTotalSize += cai.mSize;
            mCurrentDeviceData = cai;
        } else {
            int index = getOtherDeviceDataIndex(cai.mDeviceID);
            if (index == -1) {
                mTotalSize += cai.mSize;
                mOtherDevicesData.add(cai);
            } else {
                mTotalSize -= mOtherDevicesData.get(index).mSize;
                mTotalSize += cai.mSize;
                mOtherDevicesData.remove(index);
                // Reinserting at the same index keeps the list order stable across updates.
                mOtherDevicesData.add(index, cai);
            }
        }
        updateView();
    }

    /**
     * Removing an unknown device's copy changes nothing but still redraws.
     */
    private void handleCloudAppRemove(CloudAppInfo cai) {
        if (cai.mDeviceID.equals(CloudUtils.Device.getUuid())) {
            if (mCurrentDeviceData != null) {
                mTotalSize -= mCurrentDeviceData.mSize;
            }
            mCurrentDeviceData = null;
        } else {
            int index = getOtherDeviceDataIndex(cai.mDeviceID);
            if (index != -1) {
                mTotalSize -= mOtherDevicesData.get(index).mSize;
                mOtherDevicesData.remove(index);
            }
        }
        updateView();
    }

    /**
     * Resets all copy state but keeps mDeviceNameMap, so device names survive a reload.
     */
    void handleClearData() {
        mCurrentDeviceData = null;
        mOtherDevicesData.clear();
        mTotalSize = 0;
        updateView();
    }

    private void sendMetadataUpdateMsg(Metadata metadata) {
        Message msg = mHandler.obtainMessage();
        msg.what = 5;
        msg.obj = metadata;
        mHandler.sendMessage(msg);
    }

    private void sendCloudAppUpdateMsg(CloudAppInfo cloudAppInfo) {
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        msg.obj = cloudAppInfo;
        mHandler.sendMessage(msg);
    }

    private void sendCloudAppRemoveMsg(CloudAppInfo cloudAppInfo) {
        Message msg = mHandler.obtainMessage();
        msg.what = 2;
        msg.obj = cloudAppInfo;
        mHandler.sendMessage(msg);
    }

    private void sendAppGroupRemoveMsg() {
        Message msg = mHandler.obtainMessage();
        msg.what = 3;
        mHandler.sendMessage(msg);
    }

    private void sendUpdateViewMsg() {
        Message msg = mHandler.obtainMessage();
        msg.what = 0;
        mHandler.sendMessage(msg);
    }

    private void sendIconUpdateMsg(IconInfo iconInfo) {
        Message msg = mHandler.obtainMessage();
        msg.obj = iconInfo;
        msg.what = 4;
        mHandler.sendMessage(msg);
    }

    private void sendFinishMsg() {
        Message msg = mHandler.obtainMessage();
        msg.what = 7;
        mHandler.sendMessage(msg);
    }

    private void sendClearDataMsg() {
        Message msg = mHandler.obtainMessage();
        msg.what = 6;
        mHandler.sendMessage(msg);
    }

    /**
     * Passes on only events for mPkgName, except metadata, which names devices across all packages
     * and is always forwarded. These callbacks may come off the main thread, so each one only
     * posts a message.
     */
    private class UpdateListener implements Listener {

        @Override
        public void onCloudAppUpdate(CloudAppInfo cloudAppInfo) {
            if (mPkgName.equals(cloudAppInfo.mPkgName)) {
                sendCloudAppUpdateMsg(cloudAppInfo);
            }
        }

        @Override
        public void onCloudAppRemove(CloudAppInfo cloudAppInfo) {
            if (mPkgName.equals(cloudAppInfo.mPkgName)) {
                sendCloudAppRemoveMsg(cloudAppInfo);
            }
        }

        @Override
        public void onCloudAppGroupUpdate(CloudAppGroupInfo cloudAppGroupInfo) {
        }

        @Override
        public void onCloudAppGroupRemove(String pkgName) {
            if (mPkgName.equals(pkgName)) {
                sendAppGroupRemoveMsg();
            }
        }

        @Override
        public void onStateChange(StateInfo stateInfo) {
        }


        @Override
        public void onSyncing() {
        }

        @Override
        public void onSyncDone() {
        }

        @Override
        public void onIconUpdate(IconInfo iconInfo) {
            if (mPkgName.equals(iconInfo.mPkgName)) {
                sendIconUpdateMsg(iconInfo);
            }
        }

        @Override
        public void onMetadataUpdate(Metadata metadata) {
            sendMetadataUpdateMsg(metadata);
        }

    }

    private UpdateListener mListener;

    /**
     * Set and cleared by mConnection; null before binding completes and after unbinding.
     */
    protected CloudAppService mService ;

    private void addListenerToService() {
        mService.addListener(mListener);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The local binder cast assumes the service runs in this process.
            mService = ((CloudAppService.LocalBinder)service).getService();
            // Registration comes before the first load so changes made during loading are not
            // missed; duplicates are absorbed by the update handler.
            addListenerToService();
            initDataAndView();
            Log.i(TAG, "service bounded ");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The listener is not removed here; doUnbindService then skips its work because
            // mService is already null.
            mService = null;
            Log.i(TAG, "service unbounded ");
        }
    };

    /**
     * The service is started before binding so it outlives this screen. Binding with flags 0 does
     * not create the service, so the start call is what brings it up.
     */
    void doBindService(Context context) {
        Intent intent = new Intent(context, CloudAppService.class);
        // start first
        context.startService(intent);
        // then bind service
        context.bindService(intent, mConnection, 0);
    }

    /**
     * Safe to call repeatedly: after the first call mService is null and later calls return at
     * once. mListener is dropped as well, so a later bind on this instance would register nothing.
     */
    void doUnbindService(Context context) {
        if (mService != null) {
            if (mListener != null) {
                mService.removeListener(mListener);
            }
            mListener = null;
            context.unbindService(mConnection);
            mService = null;
        }
    }
}
