/*
 * Runs a content provider through which a caller that passes a signature check drives app backup
 * and restore to network storage. call() dispatches named methods that record the target device,
 * start or stop a transfer by starting NASTransferService with a bundle of TaskItems, schedule
 * auto backup, or tear the session down. The query URIs return per-package progress, state and
 * error-code rows, plus task-wide progress and state, all read from the NASBackupDataCenter
 * singleton. The observer registered in onCreate turns each data-center change into a call to
 * update(), which only sends a change notification for that URI so clients query again. Session
 * state lives in DistFileClientService singleton fields, so method_set_device_info has to come
 * first: it sets device id and name and connect type 1, which the start methods, the stop methods,
 * release and the queries depend on.
 */
package com.miui.backup.provider;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.miui.backup.BackupApp;
import com.miui.backup.Customization;
import com.miui.backup.Utils;
import com.miui.backup.auto.AutoBackup;
import com.miui.backup.auto.AutoBackupService;
import com.miui.backup.bean.ChildInfo;
import com.miui.backup.bean.GroupInfo;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.nas.INASTransferService;
import com.miui.backup.nas.NASBackupDataBase;
import com.miui.backup.nas.NASBackupDataCenter;
import com.miui.backup.nas.NASBackupUtils;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.service.BRItem;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.LogUtils;
import com.xiaomi.accountsdk.account.XMPassportSettings;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import miui.os.Build;

public class BackupProvider extends ContentProvider {
    public static final String TAG = "NASBackupProvider";

    /**
     * Column sets for the cursors built in query(). Each per-package set pairs the package name
     * with one value, and each task-level set has a single column.
     */
    private static final String[] VERSION_COLUMNS = new String[] {"version"};
    private static final String[] PROGRESS_COLUMNS = new String[] {"package_name", "progress"};
    private static final String[] ERROR_CODE_COLUMNS = new String[] {"package_name", "error_code"};
    private static final String[] STATE_COLUMNS = new String[] {"package_name", "state"};
    private static final String[] TASK_PROGRESS_COLUMNS = new String[] {"task_progress"};
    private static final String[] TASK_TASK_STATE = new String[] {"task_state"};

    /**
     * Match codes returned by sUriMatcher. update() accepts exactly these six, and both query()
     * overloads use them to pick a cursor builder.
     */
    private static final int URI_ERROR_CODE = 3;
    private static final int URI_PROGRESS = 1;
    private static final int URI_STATE = 2;
    private static final int URI_TASK_PROGRESS = 5;
    private static final int URI_TASK_STATE = 6;
    private static final int URI_VERSION = 4;

    /**
     * URIs the data-center observer passes to update() so a change notification goes out for them.
     * Their paths match the ones registered in the static block.
     */
    private static final Uri PROGRESS_URI = Uri.parse("content://com.miui.backup.provider.BackupProvider/query_progress");
    private static final Uri TASK_PROGRESS_URI = Uri.parse("content://com.miui.backup.provider.BackupProvider/query_task_progress");
    private static final Uri STATE_URI = Uri.parse("content://com.miui.backup.provider.BackupProvider/query_state");
    private static final Uri ERROR_CODE_URI = Uri.parse("content://com.miui.backup.provider.BackupProvider/query_error_code");
    private static final Uri TASK_STATE_URI = Uri.parse("content://com.miui.backup.provider.BackupProvider/query_task_state");
    private static final Uri VERSION_URI = Uri.parse("content://com.miui.backup.provider.BackupProvider/query_version");

    /**
     * The root code is -1, so an unregistered URI matches no case in any switch: query() then
     * returns null and update() returns 0.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(-1);
    /**
     * Callback binder from the latest method_set_device_info call. A death link on it runs
     * releaseService() when the binder dies. method_release_service sets it back to null.
     */
    private IBinder mCallBackupBinder = null;
    /**
     * Written only by the connection callbacks below. It is null before binding completes and
     * after a disconnect, which is why the stop methods and unbindBRService copy it into a local
     * and test it for null.
     */
    private INASTransferService mNasTransferService;
    private final ServiceConnection mNasTransferServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.d(TAG, "NAS TransferService connected!");
            BackupProvider.this.mNasTransferService = INASTransferService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
            LogUtils.d(TAG, "NAS TransferService disConnected!");
            BackupProvider.this.mNasTransferService = null;
        }
    };
    private boolean bindSuccess = false;
    /**
     * Registered in onCreate and removed in shutdown. Each change callback forwards its URI to
     * update() to send a notification, and onTaskRelease resets the NAS table through
     * cleanCurrentTask.
     */
    NASBackupDataCenter.DataChangeObserver mDataChangeObserver = new NASBackupDataCenter.DataChangeObserver() {
        public boolean onTaskRelease() {
            BackupProvider.this.cleanCurrentTask();
            return true;
        }

        public void onTaskProgressChange() {
            BackupProvider.this.update(BackupProvider.TASK_PROGRESS_URI, null, null, null);
        }

        public void onTaskStateChange() {
            LogUtils.d(BackupProvider.TAG, "task state change");
            BackupProvider.this.update(BackupProvider.TASK_STATE_URI, null, null, null);
        }

        public void onStateChange() {
            LogUtils.d(BackupProvider.TAG, "notify onStateChange");
            BackupProvider.this.update(BackupProvider.STATE_URI, null, null, null);
        }

        public void onProgressChange() {
            BackupProvider.this.update(BackupProvider.PROGRESS_URI, null, null, null);
        }

        public void onErrCodeChange() {
            LogUtils.d(BackupProvider.TAG, "notify onErrCodeChange");
            BackupProvider.this.update(BackupProvider.ERROR_CODE_URI, null, null, null);
        }
    };

    static {
        sUriMatcher.addURI("com.miui.backup.provider.BackupProvider", "query_progress", URI_PROGRESS);
        sUriMatcher.addURI("com.miui.backup.provider.BackupProvider", "query_task_progress", URI_TASK_PROGRESS);
        sUriMatcher.addURI("com.miui.backup.provider.BackupProvider", "query_state", URI_STATE);
        sUriMatcher.addURI("com.miui.backup.provider.BackupProvider", "query_error_code", URI_ERROR_CODE);
        sUriMatcher.addURI("com.miui.backup.provider.BackupProvider", "query_version", URI_VERSION);
        sUriMatcher.addURI("com.miui.backup.provider.BackupProvider", "query_task_state", URI_TASK_STATE);
    }

    /**
     * Starts NASTransferService for a backup, passing the direction, the task list and the
     * save-instance flag as extras. It returns false only when there is no context, and true once
     * startService has been called, whatever the service then does.
     */
    private boolean startNASTransferService(boolean isSaveInstanceState, boolean isBackup, List<TaskItem> items) {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        LogUtils.d(TAG, "start NASTransferService backup in BackupProvider");
        // Connect type 1 is what the stop methods, release and both query() overloads check before
        // they act, so it is set before the service starts.
        DistFileClientService.getInstance().mConnectType = 1;

        Intent intent = new Intent(context, NASTransferService.class);
        Bundle bundle = new Bundle();

        bundle.putBoolean("extra_is_backup", isBackup);
        // The raw cast needs items to be an ArrayList at runtime. startBackup passes the list from
        // initBackupTaskItemByPackageName, which is created as an ArrayList.
        bundle.putParcelableArrayList("extra_items", (ArrayList) items);
        bundle.putBoolean("extra_save_instance", isSaveInstanceState);

        intent.putExtras(bundle);
        context.startService(intent);
        return true;
    }

    /**
     * Binds only when no interface is held yet. It returns false when there is no context, when an
     * interface already exists, or when bindService fails.
     */
    private boolean bindNASTransferService() {
        Context context = getContext();
        if (context == null || mNasTransferService != null) {
            return false;
        }

        Intent intent = new Intent(context, NASTransferService.class);
        LogUtils.d(TAG, "bind NASTransferService in BackupProvider");
        // Flag 1 is Context.BIND_AUTO_CREATE, so the bind also creates the service if it is not
        // running. The interface arrives later through mNasTransferServiceConnection.
        bindSuccess = context.bindService(intent, mNasTransferServiceConnection, 1);
        if (!bindSuccess) {
            LogUtils.e(TAG, "Error: bind NASTransferService failed !!!");
            return false;
        }
        return true;
    }

    /**
     * Restore version of startNASTransferService. extra_is_backup is always false, no
     * save-instance extra is set, and the descriptor extra names descript.xml inside the given
     * directory. For example, "/data/bak" becomes "/data/bak/descript.xml" with a '/' separator.
     */
    private boolean startNASTransferForRestore(ArrayList<TaskItem> arrayList, String descriptFile) {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        DistFileClientService.getInstance().mConnectType = 1;
        Intent intent = new Intent(context, NASTransferService.class);
        Bundle bundle = new Bundle();
        LogUtils.d(TAG, "start NASTransferService in BackupProvider for restore");
        bundle.putBoolean("extra_is_backup", false);
        bundle.putParcelableArrayList("extra_items", arrayList);
        bundle.putString("extra_descriptor_dir", descriptFile + File.separator + "descript.xml");
        intent.putExtras(bundle);

        context.startService(intent);
        return true;
    }

    /**
     * Stops and unbinds only while an interface is held. If bindService succeeded but
     * onServiceConnected has not run yet, this method neither stops nor unbinds anything.
     */
    private void unbindNASTransferService() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // The field is cleared right away instead of waiting for onServiceDisconnected, because
        // unbindService does not deliver that callback.
        if (mNasTransferService != null) {
            context.stopService(new Intent(context, NASTransferService.class));
            context.unbindService(mNasTransferServiceConnection);
            mNasTransferService = null;
        }
    }

    /**
     * Asks the remote transfer service to drop its own BR service binding. Any exception,
     * including RemoteException, is only logged, so callers never see a failure from this step.
     */
    private void unbindBRService() {
        if (getContext() == null) {
            return;
        }
        try {
            INASTransferService service = this.mNasTransferService;
            if (service != null) {
                service.unbindBRService();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception", e);
        }
    }

    /**
     * The observer is registered once for each provider instance. Returning true reports that the
     * provider loaded.
     */
    public boolean onCreate() {
        LogUtils.d(TAG, "BackupProvider onCreate!");
        NASBackupDataCenter.getInstance().registerObserver(this.mDataChangeObserver);
        return true;
    }

    /**
     * Gets the calling package, loads its signing certificates and compares the hex digest of each
     * one against two fixed values. A null calling package throws SecurityException here. A
     * missing context, an unknown package or a null signature array returns false, and the callers
     * turn that false into a SecurityException as well.
     */
    private boolean verifyCallerSignature() {
        String packageName = getCallingPackage();
        if (packageName == null) {
            throw new SecurityException("caller package is null");
        }

        Context context = getContext();
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "packageName is not found");
        }

        if (pi == null) {
            return false;
        }
        Signature[] sigs = pi.signatures;
        if (sigs == null) {
            return false;
        }
        // Accept the caller only if one of its signatures matches a trusted digest
        for (int i = 0; sigs != null && i < sigs.length; i++) {
            Signature sig = sigs[i];
            String sigHash = getSignatureHash(sig);
            if (sigHash.equals("d52e033c39b6f47a0248b2505a2d6a91") ||
                    sigHash.equals("1da20e2bdfa678ae888e81e5ca0ec4744ebbbbbd")) {
                return true;
            }
        }

        return false;
    }

    /**
     * MD5 is tried first. SHA-1 is used only if MD5 is unavailable, and an empty string is
     * returned if neither algorithm exists.
     */
    private String getSignatureHash(Signature sig) {
        try {
            return bytesToHex(MessageDigest.getInstance("MD5").digest(sig.toByteArray()));
        } catch (NoSuchAlgorithmException e) {
            try {
                return bytesToHex(MessageDigest.getInstance("SHA-1").digest(sig.toByteArray()));
            } catch (NoSuchAlgorithmException ex) {
                LogUtils.e(TAG, "No hashing algorithm available", ex);
                return "";
            }
        }
    }

    /**
     * Produces lower-case hex, two characters per byte. The mask turns byte -5 into 251, which
     * gives "fb", and byte 10 gives "a", padded to "0a". A 16-byte MD5 digest therefore becomes 32
     * characters.
     */
    private static String bytesToHex(byte bytes[]) {
        StringBuilder hexString = new StringBuilder();

        for (byte b : bytes) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }

        return hexString.toString();
    }

    /**
     * The signature check runs before anything else, so an unverified caller gets
     * SecurityException even when extras is null. Each handled method stores its boolean outcome
     * under "result", and an unrecognised method name skips the switch and reports false.
     */
    @Override
    public Bundle call(String authority, String method, String arg, Bundle extras) {
        if (!this.verifyCallerSignature()) {
            LogUtils.e(TAG, "caller is not verified");
            throw new SecurityException("caller is not verified");
        }
        boolean result = false;
        final Bundle bundle = new Bundle();

        if (extras == null) {
            bundle.putBoolean("result", false);
            LogUtils.e(TAG, "extras is null");
            return bundle;
        }

        // On international builds the bundle is returned with no "result" key, so a caller reading
        // it with getBoolean gets that method's default of false.
        if (Build.IS_INTERNATIONAL_BUILD) {
            return bundle;
        }
        // A null method name makes the String switch throw NullPointerException.
        switch (method) {
            case "method_set_device_info":
                LogUtils.d(TAG, "set deviceInfo");
                // device_id falls back to "" when it is missing or null, so in this check only a
                // missing device_name can fail.
                String deviceId = (String)extras.getString("device_id", "");
                String deviceName = (String)extras.getString("device_name");
                if (deviceName == null || deviceId == null) {
                    LogUtils.e(TAG, "set deviceInfo is null,");
                    bundle.putBoolean("result", false);
                    return bundle;
                }
                result = this.setDeviceInfo(deviceId, deviceName);
                // The binder is stored and linked even when setDeviceInfo returned false. Each
                // call adds another death recipient, and this class never unlinks one.
                mCallBackupBinder = extras.getBinder("callback");
                if (mCallBackupBinder != null) {
                    try {
                        mCallBackupBinder.linkToDeath(new IBinder.DeathRecipient() {
                            @Override
                            public void binderDied() {
                                LogUtils.d(TAG, "callBackup binder died");
                                releaseService();
                            }
                        }, 0);
                    } catch (RemoteException e) {
                        LogUtils.e(TAG, "linkToDeath failed", e);
                    }
                }
                break;
            case "method_start_backup":
                LogUtils.d(TAG, "start backup success");
                ArrayList<String> backupFiles = extras.getStringArrayList("backup_list");
                if (backupFiles == null) {
                    bundle.putBoolean("result", false);
                    return bundle;
                }

                result = this.startBackup(backupFiles);
                break;
            case "method_start_restore":
                LogUtils.d(TAG, "start restore");
                ArrayList<String> restoreFiles = extras.getStringArrayList("backup_list");
                String descriptorFileDir = extras.getString("descriptor_path");
                if (restoreFiles == null || descriptorFileDir == null) {
                    bundle.putBoolean("result", false);
                    return bundle;
                }

                result = this.startRestore(restoreFiles, descriptorFileDir);
                break;
            case "method_stop_backup":
                LogUtils.d(TAG, "stop backup");
                result = this.stopBackup();
                break;
            case "method_stop_restore":
                LogUtils.d(TAG, "stop restore");
                result = this.stopRestore();
                break;
            case "method_set_auto_backup":
                LogUtils.d(TAG, "start auto backup");
                // getInt returns 0 for a missing key, so a missing day is rejected just like an
                // explicit 0.
                int day = (int)extras.getInt("auto_backup_day");
                ArrayList<String> autoBackupFiles = extras.getStringArrayList("backup_list");
                if (day == 0 || autoBackupFiles == null) {
                    bundle.putBoolean("result", false);
                    return bundle;
                }

                result = this.setAutoBackup(autoBackupFiles, day);
                break;
            case "method_release_service":
                // Release goes ahead only when connect type is 1. releaseService sets the type
                // back to 0, so a second release call in a row is refused.
                if (DistFileClientService.getInstance().mConnectType != 1) {
                    LogUtils.d(TAG, "not nas app backup, unable to release");
                    bundle.putBoolean("result", false);
                    return bundle;
                }
                LogUtils.d(TAG, "release service");
                result = this.releaseService();
                // The storage connection and the device-state listener are dropped only after
                // releaseService has cleared the local task data.
                DistFileClientService.getInstance().nasDisconnect();
                DistFileClientService.getInstance().mDistFileClientManager.unRegisterDeviceStateListener();
                mCallBackupBinder = null;
                break;
        }

        bundle.putBoolean("result", result);
        return bundle;
    }

    /**
     * Tears down in this order: stop and unbind the transfer service, clear the in-memory task
     * data, reset the NAS database table, clear the running flag, set connect type to 0, and
     * cancel all of this app's notifications. The death recipient linked in call() also reaches
     * this method.
     */
    private boolean releaseService() {
        if (this.getContext() == null) {
            return false;
        }
        this.unbindNASTransferService();
        NASBackupDataCenter.getInstance().dataCenterClear();
        NASBackupDataBase.getInstance(this.getContext()).resetNASTable();
        LogUtils.d("mianTest", "release service called");
        NASTransferService.setNASTransferServiceRunningByNASApp(this.getContext(), false);
        DistFileClientService.getInstance().mConnectType = 0;
        NotificationManager notificationManager = (NotificationManager)this.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        return true;
    }

    /**
     * Refuses while the stored preference says a transfer service is already working, so device
     * details cannot change during a transfer. Otherwise it stores the id and name on the
     * DistFileClientService singleton, sets connect type 1, registers and initialises that
     * service, then starts binding. The bind result is ignored, so true comes back even if binding
     * fails.
     */
    private boolean setDeviceInfo(String deviceId, String deviceName) {
        if (deviceId == null || deviceName == null) {
            LogUtils.e(TAG, "deviceId or deviceName is null");
            throw new IllegalArgumentException("deviceId or deviceName is null");
        }
        if (NASTransferService.isNASServiceWorkingFromPreference(BackupApp.getAppContext())) {
            LogUtils.e(TAG, "setDeviceInfo NasTransferService is aleady working");
            return false;
        }

        LogUtils.d(TAG, "set nas device info" +
                "deviceId: " + deviceId +
                "deviceName: " + deviceName);
        DistFileClientService.getInstance().setDeviceId(deviceId);
        DistFileClientService.getInstance().mDeviceName = deviceName;
        DistFileClientService.getInstance().mConnectType = 1;
        DistFileClientService.getInstance().registerDistFileClientService();
        DistFileClientService.getInstance().initDistFileClientService();
        this.bindNASTransferService();

        return true;
    }

    /**
     * Undoes onCreate's registration, removes the device-state listener when a manager exists, and
     * stops and unbinds the transfer service before handing over to the superclass.
     */
    public void shutdown() {
        NASBackupDataCenter.getInstance().unregisterObserver(this.mDataChangeObserver);
        if (DistFileClientService.getInstance().mDistFileClientManager != null) {
            DistFileClientService.getInstance().mDistFileClientManager.unRegisterDeviceStateListener();
        }

        this.unbindNASTransferService();
        super.shutdown();
    }

    /**
     * Needs a live storage connection. When the auto-backup setting is off it cancels any
     * scheduled job and returns false. Otherwise it saves the current device id and name, the
     * package list and the day, sets hour and minute to 0, and applies the settings through
     * updateNASBackupSettings.
     */
    private boolean setAutoBackup(ArrayList<String> pkgList, int day) {
        if (!checkConnect()) {
            return false;
        }
        LogUtils.d(TAG, "set nas auto backup" + "set day:" + day);

        boolean isOpen = AutoBackup.getNASAutoBackupEnabled(BackupApp.getAppContext());
        if (!isOpen) {
            LogUtils.w(TAG, "auto backup is disable!");
            AutoBackupService.cancelAutobackupJob(BackupApp.getAppContext());
            return false;
        }

        AutoBackup.setIsNasTaskBackup(getContext(), true);
        AutoBackup.setNasAutoBackupDeviceId(getContext(), DistFileClientService.getInstance().mDeviceId);
        AutoBackup.setNasAutoBackupDeviceName(getContext(), DistFileClientService.getInstance().mDeviceName);
        AutoBackup.setNASAutoBackupPackages(getContext(), pkgList);
        AutoBackup.setAutoBackupDate(BackupApp.getAppContext(), day);
        AutoBackup.setAutoBackupHour(BackupApp.getAppContext(), 0);
        AutoBackup.setAutoBackupMinute(BackupApp.getAppContext(), 0);
        AutoBackup.updateNASBackupSettings(BackupApp.getAppContext());
        return true;
    }

    /**
     * Returns false when the session is not in connect type 1, when no interface is bound, or when
     * the abort call throws. Only a successful abort goes on to reset the NAS table.
     */
    private boolean stopRestore() {
        if (DistFileClientService.getInstance().mConnectType != 1) {
            return false;
        }
        LogUtils.d(TAG, "stop restore success");

        try {
            INASTransferService service = this.mNasTransferService;
            if (service == null) {
                return false;
            }
            service.abortNASTask();
        } catch (RemoteException e) {
            LogUtils.e(TAG, "Error: abortNASTask failed !!!", e);
            return false;
        }

        this.cleanCurrentTask();
        return true;
    }

    /**
     * Same abort path as stopRestore, followed by removal of the partly written temporary backup
     * directory.
     */
    private boolean stopBackup() {
        if (DistFileClientService.getInstance().mConnectType != 1) {
            return false;
        }
        LogUtils.d(TAG, "stop backup success");

        try {
            INASTransferService service = this.mNasTransferService;
            if (service == null) {
                return false;
            }
            service.abortNASTask();
        } catch (RemoteException e) {
            LogUtils.e(TAG, "Error: abortNASTask failed !!!", e);
            return false;
        }

        this.cleanCurrentTask();
        // The directory name is rebuilt from the backup time the data center holds when the thread
        // runs. The method returns true without waiting for the cleanup to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long nasBackuptime = NASBackupDataCenter.getInstance().getNasBackupTime();
                String dirName = Utils.generateBakRootFileName(BackupApp.getAppContext(), nasBackuptime);
                NASBackupUtils.cleanupNasTempDir(dirName);
            }
        }).start();
        return true;
    }

    /**
     * Shared by both stop methods and the observer's task-release callback. It resets the NAS
     * table and asks the transfer service to unbind its BR service, and leaves the in-memory
     * data-center state untouched.
     */
    private void cleanCurrentTask() {
        if (getContext() == null) {
            return;
        }
        NASBackupDataBase.getInstance(this.getContext()).resetNASTable();
        this.unbindBRService();
    }

    /**
     * When there is no connection it starts a reconnect and returns false at once. The current
     * request fails without waiting for the reconnect to finish.
     */
    private boolean checkConnect() {
        if (!DistFileClientService.getInstance().mNASisConnected) {
            DistFileClientService.getInstance().nasDeviceReconnect();
            LogUtils.e(TAG, "backup has not connect to nas, wait a second");
            return false;
        }
        return true;
    }

    /**
     * The guards run in order: device details present, connection live, no transfer already
     * running. Only after all three pass is the data center cleared, so a rejected request leaves
     * the current task's data intact. A descriptor that fails to parse returns false before any
     * service is started.
     */
    private boolean startRestore(ArrayList<String> pkgList, String descriptorFileDir) {
        if (DistFileClientService.getInstance().mDeviceId == null ||
                DistFileClientService.getInstance().mDeviceName == null) {
            LogUtils.e(TAG, "deviceId or deviceName is null");
            return false;
        }
        if (!checkConnect()) {
            return false;
        }
        if (NASTransferService.isNASServiceWorkingFromPreference(BackupApp.getAppContext())) {
            LogUtils.e(TAG, "NasTransferService is aleady working");
            return false;
        }
        NASBackupDataCenter.getInstance().dataCenterClear();

        File fileDir = new File(descriptorFileDir);
        BackupDescriptor descriptor;
        try {
            descriptor = BackupDescriptor.resolvBackupDescriptorInDir(fileDir);
        } catch (Exception e) {
            LogUtils.e(TAG, "resolve descriptorFile error", e);
            return false;
        }

        ArrayList<TaskItem> items = generateRestoreInfoItems(descriptor, pkgList);
        return this.startNASTransferForRestore(items, descriptorFileDir);
    }

    /**
     * Turns descriptor entries into restore tasks. An entry is kept only if it is not blacklisted,
     * is in the requested list and has at least one backup file, and only entries whose computed
     * type is 2 become tasks. A null descriptor or a null package list yields an empty result.
     */
    private ArrayList<TaskItem> generateRestoreInfoItems(BackupDescriptor description, ArrayList<String> pkgList) {
        LogUtils.d(TAG, "generateInfoItems");
        ArrayList<ChildInfo> items = new ArrayList<>();
        ArrayList<ChildInfo> userAppItems = new ArrayList<>();
        List<GroupInfo> groups = new ArrayList<>();
        ArrayList<TaskItem> taskItems = new ArrayList<>();
        if (description != null && description.packages != null) {
            for (BackupDescriptor.PkgInfo pi : description.packages) {
                if (pi != null) {
                    if (Customization.isInBlackList(pi.packageName, pi.feature)) {
                        continue;
                    }
                    if (!pkgList.contains(pi.packageName)) {
                        continue;
                    }
                    int type = Utils.getBRItemType(pi.packageName, pi.feature);
                    ChildInfo ci = new ChildInfo(type);
                    // Entries with no backup files are dropped before any field is copied into the
                    // ChildInfo.
                    if (pi.bakFiles.isEmpty()) {
                        LogUtils.i(TAG, "pi.bakFiles is empty." + pi.packageName);
                        continue;
                    }
                    ci.packageName = pi.packageName;
                    ci.feature = pi.feature;
                    ci.totalSize = pi.size;

                    // An app's path is only set below, so its size is the one the descriptor records.
                    File bakFile = ci.bakFilePath == null ? null : new File(ci.bakFilePath);
                    if (bakFile != null && bakFile.exists()) {
                        ci.bakFileSize = bakFile.length();
                    } else {
                        ci.bakFileSize = pi.bakFileSize;
                    }
                    // Split APK path and size are copied from the descriptor unchanged.
                    ci.splitApkPath = pi.splitApkFile;
                    ci.splitFileSize = pi.splitApkSize;

                    // Entries of any other type are built but never added to a group, so they
                    // produce no task.
                    if (ci.type == 2) {
                        if (!pi.bakFiles.isEmpty()) {
                            // The backup path joins the descriptor's directory with the last
                            // bakFiles entry, while the full list goes into localFileList.
                            ci.bakFilePath = description.path + File.separator + pi.bakFiles.get(pi.bakFiles.size() - 1);
                            ci.localFileList.addAll(pi.bakFiles);
                        }

                        Context appContext = XMPassportSettings.getApplicationContext();
                        ci.appName = AppUtils.getBRItemAppName(appContext, ci);
                        // On non-international builds the two packages named in Customization go
                        // to the first group. Everything else goes to the group with id 6.
                        if (!Build.IS_INTERNATIONAL_BUILD &&
                            (Customization.WECHAT_PKG_NAME.equals(ci.packageName) || Customization.QQ_PKG_NAME.equals(ci.packageName))) {
                            userAppItems.add(ci);
                        } else {
                            items.add(ci);
                        }
                    }
                }
            }

            // The user-app group is added first, so its children get the lowest task ids.
            if (!userAppItems.isEmpty()) {
                GroupInfo groupInfoUserApp = new GroupInfo(2, userAppItems);
                groups.add(groupInfoUserApp);
            }
            if (!items.isEmpty()) {
                GroupInfo groupInfoSystemApp = new GroupInfo(6, items);
                groups.add(groupInfoSystemApp);
            }
        }

        // Ids run in sequence across all groups, starting at "0". For example, if A and B are
        // requested and only B is one of the two special packages, B gets "0" and A gets "1".
        int i = 0;
        for (GroupInfo g : groups) {
            // Every group and child is marked selected before being wrapped, because the package
            // filter above has already made the choice.
            g.setSelectState(2);
            for (ChildInfo ci : g.getItems()) {
                ci.isSelected = true;
                BRItem item = new BRItem(ci);
                TaskItem taskItem = new TaskItem(item, String.valueOf(i++));
                taskItems.add(taskItem);
            }
        }

        return taskItems;
    }

    /**
     * Uses the same guards in the same order as startRestore, then builds tasks from installed
     * packages and starts the service with save-instance set to false.
     */
    private boolean startBackup(ArrayList<String> pkgList) {
        if (DistFileClientService.getInstance().mDeviceId == null ||
                DistFileClientService.getInstance().mDeviceName == null) {
            LogUtils.e(TAG, "deviceId or deviceName is null");
            return false;
        }
        if (!checkConnect()) {
            return false;
        }
        if (NASTransferService.isNASServiceWorkingFromPreference(BackupApp.getAppContext())) {
            LogUtils.e(TAG, "NasTransferService is aleady working");
            return false;
        }
        NASBackupDataCenter.getInstance().dataCenterClear();
        boolean isBackup = true;

        List<TaskItem> taskItems = initBackupTaskItemByPackageName(pkgList);
        LogUtils.d(TAG, "items: " + taskItems);
        return startNASTransferService(false, isBackup, taskItems);
    }

    /**
     * Iterates over installed packages instead of the request, so requested names that are not
     * installed are skipped without an error. A name repeated in the request still yields one
     * task, and task order follows the installed-package list. Ids run from "0" to "n-1".
     */
    private List<TaskItem> initBackupTaskItemByPackageName(List<String> pkgList) {

        List<TaskItem> taskItems = new ArrayList();
        List<BRItem> items = new ArrayList<>();

        PackageManager pm = BackupApp.getAppContext().getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(0);
        for (PackageInfo pi : apps) {
            if (!pkgList.contains(pi.packageName)) {
                continue;
            }
            BRItem brItem = new BRItem();
            brItem.type = 2;
            brItem.packageName = pi.packageName;
            Pair<Long, Long> size = Utils.getPackageSize(BackupApp.getAppContext(), pm, brItem.packageName, false);
            // The two sizes from getPackageSize are added together and also used as the total
            // size. For example, 40 and 10 give 50 for both fields.
            brItem.bakFileSize = size.first + size.second;
            brItem.totalSize = brItem.bakFileSize;
            // Feature 100 is set for packages that Customization marks as skip-data, and feature
            // 102 for all others.
            if (Customization.isSkipDataApp(pi.packageName)) {
                brItem.feature = 100;
            } else {
                brItem.feature = 102;
            }
            items.add(brItem);
        }

        for (int i = 0; i < items.size(); i++) {
            TaskItem taskItem = new TaskItem(items.get(i), String.valueOf(i));
            taskItems.add(taskItem);
        }

        return taskItems;
    }

    /**
     * Bundle-argument overload with the same URI handling as the five-argument one. It tests
     * connect type before the international flag, and either test failing returns null, as does an
     * unmatched URI.
     */
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        if (!verifyCallerSignature()) {
            LogUtils.e(TAG, "caller is not verified");
            throw new SecurityException("caller is not verified");
        }
        if (DistFileClientService.getInstance().mConnectType != 1) {
            return null;
        }
        if (Build.IS_INTERNATIONAL_BUILD) {
            return null;
        }
        MatrixCursor cursor = null;
        switch (sUriMatcher.match(uri)) {
            case URI_PROGRESS:
                cursor = new MatrixCursor(PROGRESS_COLUMNS);
                queryProgress(cursor);
                break;
            case URI_STATE:
                LogUtils.d(TAG, "query state");
                cursor = new MatrixCursor(STATE_COLUMNS);
                queryState(cursor);
                break;
            case URI_ERROR_CODE:
                LogUtils.d(TAG, "query errorCode");
                cursor = new MatrixCursor(ERROR_CODE_COLUMNS);
                queryErrorCode(cursor);
                break;
            case URI_VERSION:
                LogUtils.d(TAG, "query version");
                cursor = new MatrixCursor(VERSION_COLUMNS);
                queryVersion(cursor);
                break;
            case URI_TASK_PROGRESS:
                LogUtils.d(TAG, "query taskProgress");
                cursor = new MatrixCursor(TASK_PROGRESS_COLUMNS);
                queryTaskProgress(cursor);
                break;
            case URI_TASK_STATE:
                LogUtils.d(TAG, "query URI_TASK_STATE");
                cursor = new MatrixCursor(TASK_TASK_STATE);
                queryTaskState(cursor);
                break;
        }

        return cursor;
    }

    /**
     * Returns a single row with one column holding the data center's current task state.
     */
    private void queryTaskState(MatrixCursor cursor) {
        LogUtils.d(TAG, "queryTaskState: " + NASBackupDataCenter.getInstance().mTaskState);
        cursor.addRow(new Object[]{NASBackupDataCenter.getInstance().mTaskState});
    }

    /**
     * Returns a single row holding the task-wide progress value from the data center.
     */
    private void queryTaskProgress(MatrixCursor cursor) {
        LogUtils.d(TAG, "queryTaskProgress: " + NASBackupDataCenter.getInstance().getTaskProgress());
        cursor.addRow(new Object[]{NASBackupDataCenter.getInstance().getTaskProgress()});
    }

    /**
     * Needs the same signature check as call(), and returns null on international builds or when
     * connect type is not 1.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!verifyCallerSignature()) {
            LogUtils.e(TAG, "caller is not verified");
            throw new SecurityException("caller is not verified");
        }
        if (Build.IS_INTERNATIONAL_BUILD) {
            return null;
        }
        if (DistFileClientService.getInstance().mConnectType != 1) {
            return null;
        }

        MatrixCursor cursor = null;
        switch (sUriMatcher.match(uri)) {
            case URI_PROGRESS:
                LogUtils.d(TAG, "query the progress");
                cursor = new MatrixCursor(PROGRESS_COLUMNS);
                queryProgress(cursor);
                break;
            case URI_TASK_PROGRESS:
                LogUtils.d(TAG, "query taskProgress");
                cursor = new MatrixCursor(TASK_PROGRESS_COLUMNS);
                queryTaskProgress(cursor);
                break;
            case URI_STATE:
                LogUtils.d(TAG, "query state");
                cursor = new MatrixCursor(STATE_COLUMNS);
                queryState(cursor);
                break;
            case URI_ERROR_CODE:
                LogUtils.d(TAG, "query errorCode");
                cursor = new MatrixCursor(ERROR_CODE_COLUMNS);
                queryErrorCode(cursor);
                break;
            case URI_VERSION:
                LogUtils.d(TAG, "query version");
                cursor = new MatrixCursor(VERSION_COLUMNS);
                queryVersion(cursor);
                break;
            case URI_TASK_STATE:
                LogUtils.d(TAG, "query URI_TASK_STATE");
                cursor = new MatrixCursor(TASK_TASK_STATE);
                queryTaskState(cursor);
                break;
        }
        return cursor;
    }

    /**
     * The version is a fixed 1, returned as a single row.
     */
    private void queryVersion(MatrixCursor cursor) {
        cursor.addRow(new Object[]{1});
    }

    /**
     * Adds one row for each TaskItem in the data center's list, in list order. An empty list gives
     * an empty cursor, not null.
     */
    private void queryErrorCode(MatrixCursor cursor) {
        for (int i = 0; i < NASBackupDataCenter.getInstance().TaskItemsSet.size(); i++) {
            TaskItem taskItem = NASBackupDataCenter.getInstance().TaskItemsSet.get(i);
            cursor.addRow(new Object[]{taskItem.packageName, taskItem.error});
        }
    }

    /**
     * Per-package progress rows, read through getProgress() for each item in list order.
     */
    private void queryProgress(MatrixCursor cursor) {
        for (int i = 0; i < NASBackupDataCenter.getInstance().TaskItemsSet.size(); i++) {
            TaskItem taskItem = NASBackupDataCenter.getInstance().TaskItemsSet.get(i);
            cursor.addRow(new Object[]{taskItem.packageName, taskItem.getProgress()});
        }
    }

    /**
     * Per-package state rows taken from each item's nasTaskState.
     */
    private void queryState(MatrixCursor cursor) {
        for (int i = 0; i < NASBackupDataCenter.getInstance().TaskItemsSet.size(); i++) {
            TaskItem taskItem = NASBackupDataCenter.getInstance().TaskItemsSet.get(i);
            cursor.addRow(new Object[]{taskItem.packageName, taskItem.nasTaskState});
        }
    }

    /**
     * Returns "" on international builds and null otherwise. No MIME type is declared for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return Build.IS_INTERNATIONAL_BUILD ? "" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Nothing is deleted. It returns -1 on international builds and 0 otherwise.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return Build.IS_INTERNATIONAL_BUILD ? -1 : 0;
    }

    /**
     * Writes no data: values, selection and arguments are ignored. For the six registered URIs it
     * sends a change notification and returns 1. It returns 0 on international builds or for an
     * unregistered URI. The observer relies on this method to notify clients.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (Build.IS_INTERNATIONAL_BUILD) {
            return 0;
        }

        boolean isValiduri = false;
        switch (sUriMatcher.match(uri)) {
            case URI_PROGRESS:
            case URI_STATE:
            case URI_ERROR_CODE:
            case URI_VERSION:
            case URI_TASK_PROGRESS:
            case URI_TASK_STATE:
                isValiduri = true;
                break;
        }

        if (isValiduri) {
            if (getContext() == null) {
                // Without a context the URI still counts as valid and 1 is returned, but no
                // notification is sent.
                return 1;
            }
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return isValiduri ? 1 : 0;
    }
}
