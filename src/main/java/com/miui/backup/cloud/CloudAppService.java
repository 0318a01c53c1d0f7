/*
 * Runs as a sticky foreground service that owns the cloud data center and exposes it to in-process
 * clients. Creation and each bind start a background init of CloudDataCenter while no earlier init
 * has succeeded; mReady and mInitFail report the outcome. A bind with the SyncAdapter action
 * returns the process-wide sync adapter's binder, and any other action returns a LocalBinder that
 * gives direct access to this service. The package-private methods forward to mDataCenter, which
 * is null until init succeeds, so callers check isReady first.
 */
package com.miui.backup.cloud;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.miui.backup.IBackupRestoreTransport;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import miui.os.Build;

public class CloudAppService extends Service {
    private final String TAG = CloudAppService.class.getSimpleName();
    private final int FOREGROUND_NOTIF_ID = 2001;

    /**
     * Guards the single sync adapter shared by all instances in the process.
     */
    private static final Object sSyncAdapterLock = new Object();
    private static CloudAppSyncAdapter sSyncAdapter = null;

    private CloudDataCenter mDataCenter;
    private LocalBinder mBinder = new LocalBinder();
    /**
     * Volatile because the init thread writes these flags and other threads read them.
     */
    private volatile boolean mReady;
    private volatile boolean mInitFail;

    public CloudAppService() {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "START SERVICE: CloudAppService");
        // Runs in the foreground with an empty notification.
        startForeground(FOREGROUND_NOTIF_ID, new Notification.Builder(this).build());
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new CloudAppSyncAdapter(getApplicationContext(), true);
            }
        }
        asyncInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "[onBind] action[" + action + "]");
        // A bind may arrive before the init from onCreate has finished; each call while not ready
        // starts another init thread.
        asyncInit();
        // sSyncAdapter was created in onCreate, which runs before onBind.
        return "android.content.SyncAdapter".equals(action) ? sSyncAdapter.getSyncAdapterBinder() : mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public CloudAppService getService() {
            return CloudAppService.this;
        }
    }

    private void asyncInit() {
        if (!mReady) {
            // Cleared on each attempt so a failure reported by an earlier init is reset while a
            // new one runs.
            mInitFail = false;
            final CloudAppService service = this;
            new Thread() {
                public void run() {
                    if (CloudDataCenter.init(service)) {
                        mDataCenter = CloudDataCenter.getInstance();
                        mReady = true;
                    } else {
                        Log.e(TAG, "CAN'T START CLOUD APP BACKUP CAUSED BY INIT DEVICE FAIL!!!");
                        mInitFail = true;
                    }
                }
            }.start();
        }
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        // Does nothing until init succeeded. Args are handled in order; --bk and --gc act only on
        // userdebug builds, while --stat prints on any build.
        if (mDataCenter != null) {
            for (String arg : args) {
                if ("userdebug".equals(Build.TYPE)) {
                    if (arg.equals("--bk")) {
                        mDataCenter.tryAutoBackup();
                    } else if (arg.equals("--gc")) {
                        mDataCenter.tryToggleCloudGC();
                    }
                }
                if (arg.equals("--stat")) {
                    mDataCenter.dump(pw);
                }
            }
        }
    }

    boolean initFail() {
        return mInitFail;
    }

    boolean isReady() {
        return mReady;
    }

    void addListener(Listener listener) {
        // Like the forwarders below, this throws NullPointerException if init has not succeeded.
        mDataCenter.addListener(listener);
    }

    void removeListener(Listener listener) {
        mDataCenter.removeListener(listener);
    }

    Metadata[] getAllMetadatas() {
        return mDataCenter.getAllMetadatas();
    }

    Metadata getLastestMetadata() {
    	return mDataCenter.getLastestMetadata();
    }

    void resetState(String pkgName) {
        mDataCenter.resetState(pkgName);
    }

    StateInfo getStateInfo(String pkgName) {
        return mDataCenter.getStateInfo(pkgName);
    }

    CloudAppGroupInfo[] getCloudAppGroupInfos() {
        return mDataCenter.getCloudAppGroupInfos();
    }

    String[] getCloudAppGroupPkgNames() {
        return mDataCenter.getCloudAppGroupPkgNames();
    }

    String getCloudAppGroupLabel(String pkgName) {
        return mDataCenter.getCloudAppGroupLabel(pkgName);
    }

    Drawable getIconDrawable(String pkgName) {
        return mDataCenter.getIconDrawable(pkgName);
    }

    CloudAppInfo[] getCloudAppInfos(String pkgName) {
        return mDataCenter.getCloudAppInfos(pkgName);
    }

    boolean isSyncing() {
        return mDataCenter.isSyncing();
    }

    void forceSyncAll() {
        mDataCenter.forceSyncAll();
    }

    void trySyncAll(boolean onlyViaWifi) {
        mDataCenter.trySyncAll(onlyViaWifi);
    }

    boolean restoreApp(IBackupRestoreTransport.DataSet dataSet, IBackupRestoreTransport.Package pkg, String pkgName,
                       boolean onlyViaWifi) {
        // The fourth argument is always true for restores started through this service.
        return mDataCenter.restoreApp(dataSet, pkg, pkgName, true, onlyViaWifi);
    }

    boolean removeAppGroup(String pkgName, boolean onlyViaWifi) {
        return mDataCenter.removeAppGroup(pkgName, onlyViaWifi);
    }

    void cancelTask(String pkgName) {
        mDataCenter.cancelTask(pkgName);
    }

    void cancelAllSync() {
        mDataCenter.cancelAllSync();
    }

    void setRestoreToLastestState() {
    	mDataCenter.setRestoreToLastestState();
    }

    boolean hasVaildData() {
        return mDataCenter.hasVaildData();
    }

    boolean allDataFileSyncDone() {
        return mDataCenter.allDataFileSyncDone();
    }

    void tryAutoBackup() {
        mDataCenter.tryAutoBackup();
    }

    void syncForRestoreToLastestState() {
    	mDataCenter.syncForRestoreToLastestState();
    }
}
