/*
 * Shows the apps backed up in the cloud for one chosen device and restores the checked ones in a
 * single batch through CloudAppService. The activity starts and binds the service. Once connected,
 * it checks the network, asking first before using mobile data, and then a worker thread starts
 * syncing, registers an UpdateListener and loads metadata and app records. Service callbacks and
 * worker results become numbered Messages on mHandler, so the shared lists and views are changed
 * on the main thread. Apps from the chosen device fill a pre-checked list; for other packages, the
 * newest copy from another device fills an unchecked list below a separator.
 */
package com.miui.backup.cloud;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.backup.BackupUtils;
import com.miui.backup.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import miui.content.res.IconCustomizer;
import miui.widget.DropDownPopupWindow;

/**
 * Implements View.OnClickListener only to open the device drop-down from the action bar header;
 * the dialog dismiss callback does nothing.
 */
public class CloudAppBatchRestoreActivity extends Activity implements
        DialogInterface.OnDismissListener, View.OnClickListener {

    private static final String TAG = "CloudBatchRestoreActivity";
    private LinearLayout mLoadingLayout;
    private ListView mSelectedDevicePkgList;
    private PkgListAdater mSelectedDevicePkgListAdapter;

    private LinearLayout mEmptyLoadingLayout;
    private FrameLayout mPkgsContentLayout;
    /**
     * Mirrors whether the service is syncing; set by the listener callbacks and by
     * initDataAndView, and read by updateView to show or hide the loading strip.
     */
    private boolean mSyncing;
    /**
     * Built on first use in showHeaderDropDown and reused afterwards.
     */
    private DropDownPopupWindow mTitlePopupWindow;
    private DeviceSpinnerAdater mActionBarMenuSpinnerAdapter;
    private ActionBar mActionBar;
    private ViewGroup mHeaderPanel;
    private View mHeaderExpand;

    private TextView mHeaderTitle;
    private Button mRestoreBtn;
    protected CloudAppService mService;

    /**
     * Set once the empty placeholder has been swapped for the package list, so the swap in
     * changeToPkgContentView happens only once.
     */
    private volatile boolean mViewChanged;
    /**
     * True after the first load has been started; until then a connectivity change never opens the
     * mobile data prompt.
     */
    private volatile boolean mHadInit;
    /**
     * mHasMetadata and mHasPkgData become true when the first metadata and the first app record
     * are handled; both are needed before the package list is shown.
     */
    private volatile boolean mHasMetadata;
    private volatile boolean mHasPkgData;
    /**
     * Starts true and turns false only when the user accepts loading over mobile data; after that,
     * syncs may use any network and finish cancels running syncs.
     */
    private volatile boolean mOnlyViaWifi = true;

    /**
     * One entry per device ID, in arrival order; mSelectedIndex points into this list and picks
     * the device whose apps are shown checked.
     */
    private ArrayList<Metadata> mMetadatas = new ArrayList<Metadata>();
    private int mSelectedIndex;

    /**
     * Apps backed up from the chosen device, added checked and shown first in the list.
     */
    private SelectableCloudAppInfoList mSelectedCloudAppInfos = new SelectableCloudAppInfoList();

    /**
     * For packages with no copy from the chosen device, the newest copy from another device, added
     * unchecked and shown after the separator row.
     */
    private SelectableCloudAppInfoList mUnselectedCloudAppInfos = new SelectableCloudAppInfoList();

    /**
     * Maps package name to icon; filled from icon messages, read by the list adapter, and used by
     * initDataAndView to skip refetching icons.
     */
    private HashMap<String, Drawable> mIconDrawableMap = new HashMap<String, Drawable>();

    private UpdateListener mListener;
    private BroadcastReceiver mConnectionReceiver;

    /**
     * Result code passed to setResult in finish; set by finishWithResult.
     */
    private int mResult;

    /**
     * Asks whether to go on over mobile data. Because the dialog is cancelable, the back key
     * closes it without running either listener.
     */
    void showLoadDataWithMobildNetworkDialog(
            DialogInterface.OnClickListener negativeOnClickListener,
            DialogInterface.OnClickListener positiveOnClickListener) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cloud_app_no_wifi))
                .setMessage(
                        getString(R.string.cloud_app_loading_with_mobile_network_prompt))
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(true)
                .setNegativeButton(R.string.button_cancel,
                        negativeOnClickListener)
                .setPositiveButton(R.string.button_continue,
                        positiveOnClickListener).create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionBar = getActionBar();

        // The header starts with its click disabled and its expand arrow hidden; both are enabled
        // only in changeToPkgContentView once data has arrived.
        mActionBar.setCustomView(R.layout.cloud_batch_app_restore_title_bar);
        mHeaderPanel = (ViewGroup) mActionBar.getCustomView();
        mHeaderPanel.setOnClickListener(this);
        mHeaderPanel.setEnabled(false);
        mHeaderTitle = (TextView) findViewById(R.id.header_title);
        mHeaderExpand = findViewById(R.id.header_expand);
        mHeaderExpand.setVisibility(View.INVISIBLE);

        mActionBarMenuSpinnerAdapter = new DeviceSpinnerAdater(
                getLayoutInflater());
        mActionBar.show();

        setContentView(R.layout.cloud_batch_app_restore);

        mEmptyLoadingLayout = (LinearLayout) findViewById(R.id.empty_loading);
        mPkgsContentLayout = (FrameLayout) findViewById(R.id.pkgs_content);

        // Starts on the empty loading placeholder; the package content stays invisible until both
        // metadata and app data exist.
        mEmptyLoadingLayout.setVisibility(View.VISIBLE);
        mPkgsContentLayout.setVisibility(View.INVISIBLE);

        mLoadingLayout = (LinearLayout) findViewById(R.id.loading);

        mSelectedDevicePkgList = (ListView) findViewById(R.id.selected_device_pkg_list);

        mSelectedDevicePkgListAdapter = new PkgListAdater(this,
                getLayoutInflater());
        mSelectedDevicePkgList.setAdapter(mSelectedDevicePkgListAdapter);

        Button backBtn = (Button) findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });

        mRestoreBtn = (Button) findViewById(R.id.restore);
        mRestoreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "batch restore apps");
                // Only entries whose check box is on are queued, each call passing true as its
                // last argument. The checked list is walked first and the other-device list
                // second, which matches the display order.
                SelectableCloudAppInfo[] infos = mSelectedCloudAppInfos
                        .getAllInfos();
                SelectableCloudAppInfo sd;
                for (int i = 0, count = infos.length; i < count; i++) {
                    sd = infos[i];
                    if (sd.mSelected) {
                        mService.restoreApp(sd.mCloudAppInfo.mDataSet,
                                sd.mCloudAppInfo.mPkg, sd.mCloudAppInfo.mPkgName,
                                true);
                        Log.i(TAG, "restore selected device pkg ["
                                + sd.mCloudAppInfo.mPkgName + "]");
                    }
                }

                infos = mUnselectedCloudAppInfos.getAllInfos();
                for (int i = 0, count = infos.length; i < count; i++) {
                    sd = infos[i];
                    if (sd.mSelected) {
                        mService.restoreApp(sd.mCloudAppInfo.mDataSet,
                                sd.mCloudAppInfo.mPkg, sd.mCloudAppInfo.mPkgName,
                                true);
                        Log.i(TAG, "restore unselected device pkg ["
                                + sd.mCloudAppInfo.mPkgName + "]");
                    }
                }

                // Finishing goes through a handler message, so finish runs after this click
                // handler returns.
                finishWithResult(Activity.RESULT_OK);
            }
        });
        // Restore stays disabled until the package list is shown.
        mRestoreBtn.setEnabled(false);
        mListener = new UpdateListener();
        // Loading does not start here: it begins only when the connection callback posts message
        // 10. The connectivity receiver stays registered until onDestroy.
        doBindService(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectionReceiver = new ConnectionReceiver();
        this.registerReceiver(mConnectionReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and the reset prevent a second unregister.
        if (mConnectionReceiver != null) {
            this.unregisterReceiver(mConnectionReceiver);
            mConnectionReceiver = null;
        }
        // Does nothing if finish already unbound, because doUnbindService checks mService first.
        doUnbindService(this);
        if (mService != null) {
            mService.removeListener(mListener);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the header panel is wired to this listener; tapping it opens the device drop-down.
        switch (v.getId()) {
        case R.id.header_panel:
            showHeaderDropDown();
            break;
        }
    }

    /**
     * Reacts to each connectivity change, and does nothing while there is no connection. If mobile
     * data was accepted, it syncs over any network. Otherwise it syncs over Wi-Fi only. The
     * exception is when Wi-Fi is down after the first load has started; then it asks the user
     * again.
     */
    private final class ConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isConnected()) {
                if (!mOnlyViaWifi) {
                    trySyncAll(false);
                } else {
                    if (!isWifiConnected() && mHadInit) {
                        showLoadDataWithMobildNetworkDialog(
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // Cancelling closes the screen only when metadata or app
                                        // data is still missing; if both exist, the user keeps the
                                        // current list.
                                        if (!mHasMetadata || !mHasPkgData) {
                                            finishWithResult(Activity.RESULT_CANCELED);
                                        }
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // Accepting allows mobile data for the rest of this
                                        // activity's life.
                                        mOnlyViaWifi = false;
                                        trySyncAll(false);
                                    }
                                });
                    } else {
                        trySyncAll(true);
                    }
                }
            }
        }
    }

    /**
     * The ternary binds before the &&. When Wi-Fi only is requested and the activity is not
     * finishing, Wi-Fi must be up; otherwise any connection will do. Example: onlyViaWifi true
     * while finishing checks isConnected instead. Nothing happens without a bound service.
     */
    private void trySyncAll(boolean onlyViaWifi) {
        if (((!isFinishing() && onlyViaWifi) ? isWifiConnected() : isConnected())
                && mService != null) {
            mService.trySyncAll(onlyViaWifi);
        }
    }

    /**
     * Animates only on a real change of visibility, so repeated calls with the same value reapply
     * the visibility without replaying the animation.
     */
    private void showOrHideLoadingView(boolean show) {
        if (show) {
            if (mLoadingLayout.getVisibility() == View.GONE) {
                mLoadingLayout.startAnimation(AnimationUtils.loadAnimation(
                        CloudAppBatchRestoreActivity.this, R.anim.appear));
            }
            mLoadingLayout.setVisibility(View.VISIBLE);
        } else {
            if (mLoadingLayout.getVisibility() == View.VISIBLE) {
                mLoadingLayout.startAnimation(AnimationUtils.loadAnimation(
                        CloudAppBatchRestoreActivity.this, R.anim.disappear));
            }
            mLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the removed copy from both lists, then updateData rebuilds the package's row from the
     * copies the service still holds, preferring the chosen device. Ignored until metadata exists,
     * because the chosen device ID comes from mMetadatas.
     */
    private void handleCloudAppRemove(CloudAppInfo cai) {
        if (mMetadatas.isEmpty())
            return;
        String pkgName = cai.mPkgName;
        mSelectedCloudAppInfos.remove(pkgName);
        mUnselectedCloudAppInfos.remove(pkgName);
        updateData(mMetadatas.get(mSelectedIndex).mDeviceID, pkgName);
        updateView();
    }

    /**
     * A copy from the chosen device goes into the checked list and evicts any unchecked row for
     * the package. A copy from another device is considered only when the package has no checked
     * row. It is added when no unchecked row exists, or replaces that row when newer. An equal
     * time or an unparsable date keeps the existing row, because getLastestCloudApp then returns
     * the old entry or null.
     */
    private void handleCloudAppUpdate(CloudAppInfo cai) {
        if (mMetadatas.isEmpty())
            return;
        String pkgName = cai.mPkgName;
        String deviceID = mMetadatas.get(mSelectedIndex).mDeviceID;
        boolean needUpdate = false;
        if (cai.mDataSet.deviceID.equals(deviceID)) {
            // update keeps the check state of an existing row and only swaps its CloudAppInfo.
            mSelectedCloudAppInfos.update(new SelectableCloudAppInfo(cai, true));
            mUnselectedCloudAppInfos.remove(pkgName);
            needUpdate = true;
        } else {
            SelectableCloudAppInfo i = mSelectedCloudAppInfos.get(pkgName);
            if (i == null) {
                i = mUnselectedCloudAppInfos.get(pkgName);
                if (i == null || cai == getLastestCloudApp(i.mCloudAppInfo, cai)) {
                    mUnselectedCloudAppInfos
                            .update(new SelectableCloudAppInfo(cai, false));
                    needUpdate = true;
                }
            }
        }
        if (needUpdate) {
            updateView();
        }
    }

    /**
     * Removes the whole package from both lists, whichever device it came from.
     */
    private void handleCloudAppGroupRemove(String pkgName) {
        mSelectedCloudAppInfos.remove(pkgName);
        mUnselectedCloudAppInfos.remove(pkgName);
        updateView();
    }

    /**
     * Replaces the entry with the same device ID in place, or appends a new device, then
     * recomputes the chosen index. The data is reloaded when the chosen entry changed identity,
     * which includes a fresh object for the same device. Example: with devices [A, B] and A
     * chosen, an update for B replaces index 1; if A stays chosen as the same object, no reload
     * happens, while an update for A triggers one.
     */
    private void handleUpdateMetadata(Metadata metadata) {
        boolean found = false;
        Metadata oldMatchMD = null;

        // Held by reference before the list changes, so the comparison below is by object
        // identity.
        if (!mMetadatas.isEmpty()) {
            oldMatchMD = mMetadatas.get(mSelectedIndex);
        }

        for (int i = 0; i < mMetadatas.size(); i++) {
            if (metadata.mDeviceID.equals(mMetadatas.get(i).mDeviceID)) {
                mMetadatas.remove(i);
                mMetadatas.add(i, metadata);
                found = true;
                break;
            }
        }

        if (!found) {
            mMetadatas.add(metadata);
        }

        updateMetaDataSelectedIndex();

        if (oldMatchMD == null || oldMatchMD != mMetadatas.get(mSelectedIndex)) {
            initDataAndView();
            updateView();
        }
    }

    /**
     * Caches the icon and patches only a row that is currently built, found through the
     * package-name tag the adapter sets on each item view; other rows pick the icon up from the
     * cache when bound.
     */
    private void handleIconUpdate(IconInfo iconInfo) {
        mIconDrawableMap.put(iconInfo.mPkgName, iconInfo.mIconDrawable);
        View v = mSelectedDevicePkgList.findViewWithTag(iconInfo.mPkgName);
        if (v != null) {
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            icon.setImageDrawable(iconInfo.mIconDrawable);
        }
    }

    /**
     * Empties both lists before a reload; initDataAndView posts this message ahead of the new app
     * records, so the handler clears before refilling.
     */
    private void handleClearData() {
        mSelectedCloudAppInfos.clear();
        mUnselectedCloudAppInfos.clear();
        mSelectedDevicePkgListAdapter.notifyDataSetChanged();
    }

    /**
     * One-way switch from placeholder to package list that also enables the restore button and the
     * header drop-down.
     */
    private void changeToPkgContentView() {
        if (mViewChanged)
            return;
        mViewChanged = true;

        mRestoreBtn.setEnabled(true);

        mEmptyLoadingLayout.setVisibility(View.GONE);
        mPkgsContentLayout.setVisibility(View.VISIBLE);

        mHeaderExpand.setVisibility(View.VISIBLE);
        mHeaderPanel.setEnabled(true);
    }

    /**
     * Marks initialisation as started, then runs the slow service calls on a new thread in order:
     * start syncing, subscribe for updates, post all metadata, and start the data load. Because
     * initMetaDatas posts before initDataAndView starts its own thread, the metadata messages are
     * queued ahead of the app records from that thread.
     */
    private void syncDataForPrepareView(boolean onlyViaWifi) {
        mHadInit = true;
        final boolean onlyViaW = onlyViaWifi;
        new Thread() {
            public void run() {
                trySyncAll(onlyViaW);
                addListenerToService();
                initMetaDatas();
                initDataAndView();
            }
        }.start();

    }

    private void showToast(int id) {
        Toast.makeText(this, getString(id), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs service and worker results on the main thread, keyed by msg.what. Every message is
     * ignored while no service is bound. Cases 2 and 6 also record that app data and metadata have
     * arrived.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mService == null)
                return;
            switch (msg.what) {
            case 0:
                updateView();
                break;
            case 1: {
                String pkgName = (String) msg.obj;
                handleCloudAppGroupRemove(pkgName);
                break;
            }
            case 2: {
                CloudAppInfo cai = (CloudAppInfo) msg.obj;
                handleCloudAppUpdate(cai);
                mHasPkgData = true;
                break;
            }
            case 3: {
                CloudAppInfo cai = (CloudAppInfo) msg.obj;
                handleCloudAppRemove(cai);
                break;
            }
            case 4: {
                IconInfo iconInfo = (IconInfo) msg.obj;
                handleIconUpdate(iconInfo);
                break;
            }
            case 5:
                showOrHideLoadingView(false);
                break;
            case 6: {
                Metadata metadata = (Metadata) msg.obj;
                handleUpdateMetadata(metadata);
                mHasMetadata = true;
                break;
            }
            case 7:
                handleClearData();
                break;
            case 8:
                finish();
                break;
            case 9:
                String t = (String) msg.obj;
                mHeaderTitle.setText(t);
                break;
            // Sent once the service connects. With Wi-Fi it loads right away. On mobile data it
            // asks first, and cancelling finishes with result code 3. With no network at all it
            // shows a toast and finishes with result code 3.
            case 10:
                if (isConnected()) {
                    if (isWifiConnected()) {
                        syncDataForPrepareView(true);
                    } else {
                        showLoadDataWithMobildNetworkDialog(
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        finishWithResult(3);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        mOnlyViaWifi = false;
                                        syncDataForPrepareView(false);
                                    }
                                });
                    }
                } else {
                    showToast(R.string.cloud_app_no_network);
                    finishWithResult(3);
                }
                break;
            // Polled from service connection onward. While the service reports that not all data
            // files are synced, it retries the sync under the current network rule and schedules
            // itself again; once the sync is done, polling stops.
            case 11:
                if (!checkSyncDone()) {
                    trySyncAll(mOnlyViaWifi);
                    sendCheckLoadDoneMsg();
                }
                break;
            }
        }
    };

    /**
     * The 15000 ms delay sets the interval between checks for message 11.
     */
    private void sendCheckLoadDoneMsg() {
        Message msg = mHandler.obtainMessage();
        msg.what = 11;
        mHandler.sendMessageDelayed(msg, 15000);
    }

    /**
     * Each send helper posts one message code to mHandler, with any payload in msg.obj; they are
     * called from worker threads and service callbacks as well as the main thread.
     */
    private void sendUpdateViewMsg() {
        Message msg = mHandler.obtainMessage();
        msg.what = 0;
        mHandler.sendMessage(msg);
    }

    private void sendCloudAppGroupRemoveMsg(String pkgName) {
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        msg.obj = pkgName;
        mHandler.sendMessage(msg);
    }

    private void sendCloudAppUpdateMsg(CloudAppInfo cai) {
        Message msg = mHandler.obtainMessage();
        msg.what = 2;
        msg.obj = cai;
        mHandler.sendMessage(msg);
    }

    private void sendCloudAppRemoveMsg(CloudAppInfo cai) {
        Message msg = mHandler.obtainMessage();
        msg.what = 3;
        msg.obj = cai;
        mHandler.sendMessage(msg);
    }

    private void sendIconUpdateMsg(IconInfo iconInfo) {
        Message msg = mHandler.obtainMessage();
        msg.what = 4;
        msg.obj = iconInfo;
        mHandler.sendMessage(msg);
    }

    private void sendSyncDoneMsg() {
        Message msg = mHandler.obtainMessage();
        msg.what = 5;
        mHandler.sendMessage(msg);
    }

    private void sendMetadataUpdateMsg(Metadata metadata) {
        Message msg = mHandler.obtainMessage();
        msg.what = 6;
        msg.obj = metadata;
        mHandler.sendMessage(msg);
    }

    private void sendFinishMsg() {
        Message msg = mHandler.obtainMessage();
        msg.what = 8;
        mHandler.sendMessage(msg);
    }

    private void sendClearDataMsg() {
        Message msg = mHandler.obtainMessage();
        msg.what = 7;
        mHandler.sendMessage(msg);
    }

    /**
     * Copies the fields to locals so they cannot change between the check and the call; does
     * nothing once doUnbindService has cleared the listener.
     */
    private void addListenerToService() {
        CloudAppService service = mService;
        UpdateListener listener = mListener;
        if (service != null && listener != null) {
            service.addListener(listener);
        }
    }

    /**
     * Shows the list only after both metadata and app data have been seen, refreshes the rows, and
     * shows the loading strip while a sync runs.
     */
    private void updateView() {
        if (mHasMetadata && mHasPkgData) {
            changeToPkgContentView();
        }
        mSelectedDevicePkgListAdapter.notifyDataSetChanged();
        showOrHideLoadingView(mSyncing);
    }

    /**
     * Posts each stored metadata as message 6 instead of touching mMetadatas from this worker
     * thread; returns false when the service is gone or reports none.
     */
    private boolean initMetaDatas() {
        boolean result;
        CloudAppService service = mService;
        if (service == null) {
            return false;
        }
        Metadata[] mds = service.getAllMetadatas();
        if (mds == null || mds.length == 0) {
            result = false;
        } else {
            for (Metadata md : mds) {
                sendMetadataUpdateMsg(md);
            }
            result = true;
        }
        return result;
    }

    /**
     * Reloads on a fresh thread. It posts a clear message first, then an icon message for each
     * package not cached yet and an update message for each of that package's cloud copies, and
     * finally a view refresh. The handler runs messages in posting order, so the clear is applied
     * before the new records.
     */
    private void initDataAndView() {
        new Thread() {
            public void run() {
                final CloudAppService service = mService;
                if (service == null) {
                    return;
                }
                sendClearDataMsg();
                mSyncing = isSyncing();
                String[] pkgNames = service.getCloudAppGroupPkgNames();
                // With no packages, the clear stands and no refresh message follows.
                if (pkgNames == null || pkgNames.length == 0) {
                    return;
                }

                for (String pkgName : pkgNames) {
                    if (!mIconDrawableMap.containsKey(pkgName))
                        sendIconUpdateMsg(new IconInfo(pkgName, service
                                .getIconDrawable(pkgName)));

                    CloudAppInfo[] appInfos = service
                            .getCloudAppInfos(pkgName);
                    if (appInfos != null && appInfos.length != 0) {
                        for (CloudAppInfo appInfo : appInfos) {
                            sendCloudAppUpdateMsg(appInfo);
                        }
                    }
                }
                sendUpdateViewMsg();
            }
        }.start();

    }

    /**
     * Rebuilds one package's row from the service's copies. The first copy from the chosen device
     * goes to the checked list; otherwise the newest copy goes to the unchecked list, so a copy
     * one minute newer than another wins. If a comparison fails to parse, the running best becomes
     * null and the next copy restarts the search.
     */
    private void updateData(String selectedDeviceID, String pkgName) {
        CloudAppInfo[] appInfos = mService.getCloudAppInfos(pkgName);
        if (appInfos == null || appInfos.length == 0)
            return;
        boolean existInSelectedDevice = false;
        for (CloudAppInfo appInfo : appInfos) {
            if (appInfo.mDataSet.deviceID.equals(selectedDeviceID)) {
                mSelectedCloudAppInfos.update(new SelectableCloudAppInfo(
                        appInfo, true));
                existInSelectedDevice = true;
                break;
            }

        }

        if (!existInSelectedDevice) {
            CloudAppInfo lastest = null;
            for (CloudAppInfo appInfo : appInfos) {
                if (lastest == null) {
                    lastest = appInfo;
                } else {
                    lastest = getLastestCloudApp(lastest, appInfo);
                }
            }
            if (lastest != null)
                mUnselectedCloudAppInfos.update(new SelectableCloudAppInfo(
                        lastest, false));
        }
    }

    /**
     * Parses both mDate strings in yyyy-MM-dd HH:mm form and returns the strictly later one. Equal
     * times return appInfo1, and any parse failure, including a null date, returns null.
     */
    private CloudAppInfo getLastestCloudApp(CloudAppInfo appInfo1,
            CloudAppInfo appInfo2) {
        CloudAppInfo ret = null;
        try {
            Date date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm")
                    .parse(appInfo1.mDate);
            Date date2 = new SimpleDateFormat("yyyy-MM-dd HH:mm")
                    .parse(appInfo2.mDate);
            ret = date2.after(date1) ? appInfo2 : appInfo1;
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * Builds the drop-down once and reuses it. Picking a device sets mSelectedIndex, retitles the
     * header and reloads both lists for that device. The expand arrow shows the close background
     * while the drop-down is open and switches back on dismiss.
     */
    private void showHeaderDropDown() {
        if (mTitlePopupWindow == null) {
            ListView list = (ListView) LayoutInflater.from(this).inflate(
                    R.layout.navigation_list, null);
            list.setAdapter(mActionBarMenuSpinnerAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    mSelectedIndex = position;
                    setHeaderTitle();
                    initDataAndView();
                    updateView();
                    mTitlePopupWindow.dismiss();
                }
            });
            mTitlePopupWindow = new DropDownPopupWindow(this, list);
            mTitlePopupWindow.setDropCover(getResources().getDrawable(
                    R.drawable.miui_header_tail_bg));

            mTitlePopupWindow
                    .setOnDismissListener(new PopupWindow.OnDismissListener() {

                        public void onDismiss() {
                            mHeaderExpand
                                    .setBackgroundResource(R.drawable.miui_header_expand_open_bg);
                        }
                    });
        }
        mTitlePopupWindow.showAsDropDown(mHeaderPanel);
        mHeaderExpand
                .setBackgroundResource(R.drawable.miui_header_expand_close_bg);
    }

    private boolean isConnected() {
        return BackupUtils.isConnected(this);
    }

    private boolean isWifiConnected() {
        return BackupUtils.isWifiConnected(this);
    }

    private boolean isSyncing() {
        return mService != null ? mService.isSyncing() : false;
    }

    private boolean checkSyncDone() {
        return mService != null ? mService.allDataFileSyncDone() : false;
    }

    private void cancelAllSync() {
        if (mService != null) {
            mService.cancelAllSync();
        }
    }

    /**
     * Chooses the device to show: this phone's own UUID if present, otherwise the device the
     * service reports as latest, otherwise index 0. It overwrites any earlier choice made from the
     * drop-down, then retitles the header.
     */
    private void updateMetaDataSelectedIndex() {
        int pos, matchPos = -1;
        for (pos = 0; pos < mMetadatas.size(); pos++) {
            if (mMetadatas.get(pos).mDeviceID.equals(CloudUtils.Device
                    .getUuid())) {
                matchPos = pos;
                break;
            }
        }

        if (matchPos == -1) {
            Metadata lastestMetadata = mService.getLastestMetadata();
            for (pos = 0; pos < mMetadatas.size(); pos++) {
                if (mMetadatas.get(pos).mDeviceID
                        .equals(lastestMetadata.mDeviceID)) {
                    matchPos = pos;
                    break;
                }
            }
        }
        if (matchPos != -1) {
            mSelectedIndex = matchPos;
        } else {
            mSelectedIndex = 0;
        }

        setHeaderTitle();
    }

    /**
     * Expects mMetadatas to be non-empty and mSelectedIndex to be in range.
     */
    private void setHeaderTitle() {
        String deviceName = mMetadatas.get(mSelectedIndex).mDeviceName;
        String device = mMetadatas.get(mSelectedIndex).mDevice;
        String title = BackupUtils.getDeviceName(this, deviceName, device);
        mHeaderTitle.setText(title);
    }

    /**
     * Pairs one cloud copy with its check state; the adapter's click listeners flip mSelected
     * directly.
     */
    private class SelectableCloudAppInfo {
        public SelectableCloudAppInfo(CloudAppInfo cloudAppInfo,
                boolean selected) {
            mCloudAppInfo = cloudAppInfo;
            mSelected = selected;
        }

        CloudAppInfo mCloudAppInfo;
        boolean mSelected;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Rows mirror mMetadatas live, one device name per entry; the drop-down's click handler works
     * from the position alone.
     */
    private class DeviceSpinnerAdater extends BaseAdapter {
        private LayoutInflater mInflater;

        public DeviceSpinnerAdater(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mMetadatas.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                tv = (TextView) mInflater.inflate(
                        R.layout.cloud_batch_app_restore_title_spinner_item,
                        parent, false);
            } else {
                tv = (TextView) convertView;
            }

            String deviceName = mMetadatas.get(position).mDeviceName;
            String device = mMetadatas.get(position).mDevice;
            String title = BackupUtils.getDeviceName(
                    CloudAppBatchRestoreActivity.this, deviceName, device);
            tv.setText(title);
            return tv;
        }
    }

    private class PkgListAdater extends BaseAdapter {
        private LayoutInflater mInflater;

        public PkgListAdater(Context context, LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            // Without unchecked rows there is no separator, so the count is just the checked list.
            if (mUnselectedCloudAppInfos.size() == 0) {
                return mSelectedCloudAppInfos.size();
            } else {
                // one extra row for the separator between both lists
                return mSelectedCloudAppInfos.size()
                        + mUnselectedCloudAppInfos.size() + 1;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            View v;
            // The row right after the checked entries is the separator. Example: 3 checked and 2
            // unchecked entries give 6 rows; position 3 is the separator, and position 4 maps to
            // unchecked index 4 - 3 - 1 = 0.
            if (position == mSelectedCloudAppInfos.size()) {
                v = mInflater.inflate(R.layout.cloud_batch_app_slipter,
                        parent, false);
            } else {
                // The separator view carries no tag, so it is never reused as an app row.
                if (convertView == null || convertView.getTag() == null) {
                    v = mInflater.inflate(R.layout.cloud_batch_app_restore_item, parent,false);
                } else {
                    v = convertView;
                }
                
                SelectableCloudAppInfo sc;
                if (position < mSelectedCloudAppInfos.size()) {
                    sc = mSelectedCloudAppInfos.get(position);
                } else {
                    sc = mUnselectedCloudAppInfos
                            .get(position - mSelectedCloudAppInfos.size() - 1);
                }

                // Falls back to a styled default icon until an icon message arrives for the
                // package.
                Drawable d = mIconDrawableMap.get(sc.mCloudAppInfo.mPkgName);
                if (d == null)
                    d = IconCustomizer.generateIconStyleDrawable(getResources()
                            .getDrawable(R.drawable.cloud_app_default_icon));
                ImageView icon = (ImageView) v.findViewById(R.id.icon);
                icon.setImageDrawable(d);
                TextView tv = (TextView) v.findViewById(R.id.title);
                tv.setText(sc.mCloudAppInfo.mLabel);
                tv = (TextView) v.findViewById(R.id.summary);
                tv.setText(getString(R.string.cloud_app_backup_date)
                        + sc.mCloudAppInfo.mDate);
                CheckBox cb = (CheckBox) v.findViewById(R.id.app_select);
                // The model sits in the box's tag, so the listeners toggle the right entry after
                // the row is recycled; the check state lives in the model, not in the view.
                cb.setTag(sc);
                cb.setChecked(sc.mSelected);
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        SelectableCloudAppInfo sd = (SelectableCloudAppInfo) v
                                .getTag();
                        sd.mSelected = !sd.mSelected;
                        cb.setChecked(sd.mSelected);
                    }
                });
                // Tapping anywhere on the row toggles the same model entry as tapping the box.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v.findViewById(R.id.app_select);
                        if (cb != null) {
                            SelectableCloudAppInfo sd = (SelectableCloudAppInfo) cb
                                    .getTag();
                            sd.mSelected = !sd.mSelected;
                            cb.setChecked(sd.mSelected);
                        }
                    }
                });
                // The package-name tag lets handleIconUpdate find this row.
                v.setTag(sc.mCloudAppInfo.mPkgName);
            }
            return v;
        }
    }

    /**
     * Ordered list with a package-name index, so each package appears at most once and keeps its
     * display position; the map must hold the current list index of every entry.
     */
    private class SelectableCloudAppInfoList {
        private ArrayList<SelectableCloudAppInfo> mInfoList;
        private Map<String, Integer> mIndexMap;

        public SelectableCloudAppInfoList() {
            mInfoList = new ArrayList<SelectableCloudAppInfo>();
            mIndexMap = new HashMap<String, Integer>(300);
        }

        void clear() {
            mInfoList.clear();
            mIndexMap.clear();
        }

        /**
         * A known package keeps its row and check state and only gets the new CloudAppInfo; an
         * unknown one is appended with the state it was given.
         */
        synchronized void update(SelectableCloudAppInfo info) {
            String pkgName = info.mCloudAppInfo.mPkgName;
            Integer index = mIndexMap.get(pkgName);
            if (index == null) {
                mInfoList.add(info);
                mIndexMap.put(pkgName, mInfoList.size() - 1);
            } else {
                mInfoList.get(index).mCloudAppInfo = info.mCloudAppInfo;
            }
        }

        /**
         * After a removal every later entry moves down one place, so their stored indices are
         * rewritten. Example: [a, b, c] minus b leaves [a, c], with c remapped from 2 to 1.
         */
        void remove(String pkgName) {
            Integer index = mIndexMap.get(pkgName);
            if (index != null) {
                mInfoList.remove(index.intValue());
                mIndexMap.remove(pkgName);
                // shift the stored indices of all following entries
                for (int i = index; i < mInfoList.size(); i++) {
                    SelectableCloudAppInfo info = mInfoList.get(i);
                    mIndexMap.put(info.mCloudAppInfo.mPkgName, i);
                }
            }
        }

        int size() {
            return mInfoList.size();
        }

        SelectableCloudAppInfo get(int index) {
            return mInfoList.get(index);
        }

        SelectableCloudAppInfo get(String pkgName) {
            Integer index = mIndexMap.get(pkgName);
            return index == null ? null : mInfoList.get(index.intValue());
        }

        /**
         * Returns a new array, so the restore loop walks a snapshot of the list.
         */
        SelectableCloudAppInfo[] getAllInfos() {
            return mInfoList.toArray(new SelectableCloudAppInfo[0]);
        }

    }

    /**
     * Forwards service callbacks to mHandler so the work runs on the main thread. Group updates
     * and state changes are ignored, and the syncing flag is set directly.
     */
    private class UpdateListener implements Listener {

        UpdateListener() {
        }

        @Override
        public void onCloudAppUpdate(CloudAppInfo cloudAppInfo) {
            sendCloudAppUpdateMsg(cloudAppInfo);
        }

        @Override
        public void onCloudAppRemove(CloudAppInfo cloudAppInfo) {
            sendCloudAppRemoveMsg(cloudAppInfo);
        }

        @Override
        public void onCloudAppGroupUpdate(CloudAppGroupInfo cloudAppGroupInfo) {
        }

        @Override
        public void onStateChange(StateInfo stateInfo) {
        }

        @Override
        public void onIconUpdate(IconInfo iconInfo) {
            sendIconUpdateMsg(iconInfo);
        }

        @Override
        public void onCloudAppGroupRemove(String pkgName) {
            sendCloudAppGroupRemoveMsg(pkgName);
        }

        @Override
        public void onSyncing() {
            mSyncing = true;
        }

        @Override
        public void onSyncDone() {
            // The done message hides the loading strip.
            mSyncing = false;
            sendSyncDoneMsg();
        }

        @Override
        public void onMetadataUpdate(Metadata metadata) {
            sendMetadataUpdateMsg(metadata);
        }
    };

    /**
     * Applies mResult, which stays at its default 0 (RESULT_CANCELED) unless finishWithResult set
     * it. When mobile data was allowed, running syncs are cancelled before unbinding.
     */
    @Override
    public void finish() {
        setResult(mResult);
        if (!mOnlyViaWifi) {
            cancelAllSync();
        }
        doUnbindService(this);
        super.finish();
    }

    /**
     * Finishes through message 8, so callers on any thread, or inside a dialog listener, return
     * first and finish runs on the handler.
     */
    private void finishWithResult(int result) {
        mResult = result;
        sendFinishMsg();
    }

    /**
     * Starting the service before binding with flags 0 keeps it running after this activity
     * unbinds, until it stops itself or is stopped.
     */
    void doBindService(Context context) {
        Intent intent = new Intent(context, CloudAppService.class);
        context.startService(intent);
        context.bindService(intent, mConnection, 0);
    }

    /**
     * Removes the listener and clears it so addListenerToService does nothing later, then unbinds
     * once; the mService check makes repeat calls from finish and onDestroy do nothing.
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

    /**
     * On connect, takes the local service instance, posts message 10 to check the network and
     * start loading, and starts the 15-second poll for sync completion.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((CloudAppService.LocalBinder) service).getService();
            mHandler.sendEmptyMessage(10);
            sendCheckLoadDoneMsg();

            Log.i(TAG, "service bounded ");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;

            Log.i(TAG, "service unbounded ");
        }
    };
}
