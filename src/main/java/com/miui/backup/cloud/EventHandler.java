/*
 * Turns device broadcasts and sync-setting changes into cloud work that is scheduled on one
 * background HandlerThread. The broadcasts cover account, connectivity, package, power and screen
 * changes. Receivers first update shared state: the charging and screen flags, the current
 * account, and two connection monitors that waitForConnectIfNeed blocks on. They then post delayed
 * messages, and the restore, backup and GC messages check their conditions again when they fire,
 * so a stale message does nothing. Each delayed post first removes any pending message of the same
 * kind, so at most one delayed message of each kind is queued. The work itself is delegated to
 * CloudDataCenter, CloudTaskManager, SyncHelper, CloudRestoreRecorder, LocalAppManager and
 * CloudGC.
 */
package com.miui.backup.cloud;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.miui.backup.BackupUtils;
import com.miui.backup.IBackupRestoreTransport;

/**
 * Handles the events shared by backup, restore and the app managers
 * (LocalAppManager and CloudAppManager).
 * 
 * The events handled here:
 * 1.the change of mi account
 * 2.the change of network
 * 3.app installation and uninstallation on the device
 * 4.the status of screen(on/off)
 * 5.the status of charging
 * 6.the change of cloud sync state
 */
public class EventHandler {
    private static final String TAG = EventHandler.class.getSimpleName();
    
    /**
     * Used to register every receiver and passed to BackupUtils for the wifi, account and syncable
     * checks.
     */
    private Context mContext;
    /**
     * Last known account; AccountChangeReceiver compares each fresh lookup against it to detect a
     * change, and updateAccount hands it to the other components.
     */
    private Account mAccount;
    /**
     * Read and written only inside handleMessage, so only the first GC message that passes its
     * conditions syncs the current device.
     */
    private boolean mHasSyncCurrentDeviceOnceForGC = false;
    
    /**
     * Both flags start false and change only on screen and power broadcasts; volatile makes the
     * receivers' writes visible to the handler thread that reads them.
     */
    private volatile boolean mScreenOn;
    private volatile boolean mCharging;
    
    private BroadcastReceiver mAccountChangeReceiver;
    private BroadcastReceiver mWifiReceiver;
    private BroadcastReceiver mAppInstallAndUninstallReceiver;
    private BroadcastReceiver mPowerConnectionReceiver;
    private BroadcastReceiver mScreenStateReceiver;
    
    /**
     * Its looper runs handleMessage, so all scheduled messages are handled one at a time, in queue
     * order.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Created by the first static init call; getInstance returns null until then.
     */
    private static EventHandler sSelf;

    /**
     * Message kinds dispatched in handleMessage; every delayed post of a kind removes the pending
     * one first.
     */
    private static final int MSG_START_AUTO_BACKUP = 1;

    private static final int MSG_BACKUP_METADATA = 2;
    
    private static final int MSG_RESTART_RESTORE_TASK = 0;
    
    private static final int MSG_CLOUD_GC = 3;

    private static final long DEFAULT_LONG_DELAY = 3600000L; //60 minutes
    
    private static final long SHORT_DELAY = 600000L; //10 minutes
    
    /**
     * Monitors for waitForConnectIfNeed: NetWorkReceiver sets connected and calls notifyAll under
     * each object's lock, sWifiSync for wifi only, sNetworkSync for wifi or mobile.
     */
    private static final ConnectionSync sWifiSync = new ConnectionSync();
    
    private static final ConnectionSync sNetworkSync = new ConnectionSync();
    
    private Object mStatusChangeListenerHandle;
    
    /**
     * Cancels all syncs and tasks and drops unfinished restores
     * once syncing is no longer allowed
     */
    private final SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver(){
        // Invoked for each change matching the mask passed in init; while BackupUtils.isSyncable
        // still holds it does nothing.
        public void onStatusChanged(int which) {
            if (!isSyncable()) {
                cancelAllSync();
                cancelAllTask();
                removeAllUnfishedRestoreTask();
            }
        }
    };
    
    /**
     * Blocks the calling thread until the needed connection is available.
     * @param needWaitForWifi true waits for wifi, false waits for any network(wifi or mobile)
     * @throws InterruptedException
     */
    void waitForConnectIfNeed(boolean needWaitForWifi) throws InterruptedException {
        // A single check under the monitor: if the flag is already true the call returns at once,
        // otherwise it waits until NetWorkReceiver calls notifyAll on that same object.
        if (needWaitForWifi) {
            synchronized (sWifiSync) {
                if (!sWifiSync.connected) {
                    sWifiSync.wait();
                }
            }
        } else {
            synchronized (sNetworkSync) {
                if (!sNetworkSync.connected) {
                    sNetworkSync.wait();
                }
            }
        }
    }
    
    static synchronized EventHandler getInstance() {
        // Returns null until init has run.
        return sSelf;
    }
    
    static synchronized EventHandler init(Context context, Account account) {
        // Only the first call builds the instance; later calls return it and ignore their
        // arguments.
        if (sSelf == null) {
            sSelf = new EventHandler(context, account);
        }
        return sSelf;
    }

    private EventHandler(Context context, Account account) {
        mContext = context;
        // Registers the receivers and the sync listener and starts the handler thread; mAccount is
        // set there from BackupUtils.getXiaomiAccount.
        init(account);
    }

    private void init(Account account) {
        IntentFilter filterAccounts = null;
        mAccount = BackupUtils.getXiaomiAccount(mContext);
        // listen the change of account
        filterAccounts = new IntentFilter();
        filterAccounts.addAction("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED");
        mAccountChangeReceiver = new AccountChangeReceiver();
        mContext.registerReceiver(mAccountChangeReceiver, filterAccounts);
        // listen the change of network(connect/disconnect)
        filterAccounts.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mWifiReceiver = new NetWorkReceiver();
        mContext.registerReceiver(mWifiReceiver, filterAccounts);
        // listen the install and  uninstall of the application
        filterAccounts = new IntentFilter();
        filterAccounts.addAction(Intent.ACTION_PACKAGE_ADDED);
        filterAccounts.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filterAccounts.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filterAccounts.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filterAccounts.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, so the filter needs this scheme to match them;
        // getPkgName reads the name from that URI.
        filterAccounts.addDataScheme("package");
        mAppInstallAndUninstallReceiver = new AppInstallAndUninstallReceiver();
        mContext.registerReceiver(mAppInstallAndUninstallReceiver, filterAccounts);
        // listen charge
        filterAccounts = new IntentFilter();
        filterAccounts.addAction(Intent.ACTION_POWER_CONNECTED);
        filterAccounts.addAction(Intent.ACTION_POWER_DISCONNECTED);
        mPowerConnectionReceiver = new PowerConnectionReceiver();
        mContext.registerReceiver(mPowerConnectionReceiver, filterAccounts);
        // listen the status change of sync 
        mStatusChangeListenerHandle = ContentResolver.addStatusChangeListener(13, mSyncStatusObserver);
        // listen the status of screen on/off
        filterAccounts = new IntentFilter();
        filterAccounts.addAction(Intent.ACTION_SCREEN_ON);
        filterAccounts.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenStateReceiver = new ScreenStateReceiver(); 
        mContext.registerReceiver(mScreenStateReceiver, filterAccounts);
        // init handler
        mHandlerThread = new HandlerThread("CloudAppEventHandler");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override 
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_RESTART_RESTORE_TASK:
                        // When the conditions hold, either everything is synced to reach the
                        // latest state or, failing that, each device/package pair from the
                        // unfinished-restore records is synced; either branch sets shortDelay.
                        boolean shortDelay = false;
                        if (meetRetryRestoreConditions()) {
                            if (needRestoreToLastestState()) { 
                                shortDelay = true;
                                trySyncAllForRestoreToLastestState();
                            } else if (existUnfinishedRestoreTask()) {
                                shortDelay = true;
                                CloudRestoreRecorder.UnfinishedRestore[] unfinishedRestores = getUnfinishedRestores();
                                for (CloudRestoreRecorder.UnfinishedRestore unfinishedRestore : unfinishedRestores) {
                                    // The device ID comes from the record's serialized data set
                                    // and the package name from its package path.
                                    String deviceID = getDeviceIDBySerializationStr(unfinishedRestore.mDataSetSerializationStr);
                                    String pkgName = getPkgNameByPkgPath(unfinishedRestore.mPkgPath);
                                    trySyncForRestartRestoreTask(deviceID, pkgName);
                                }
                            }
                        }
                        // Rescheduled on every run whatever the conditions, so once queued this
                        // message repeats: 10 minutes later when work was triggered, 60 minutes
                        // otherwise.
                        sendRestartRestoreTaskMsg(shortDelay);
                        break;
                    case MSG_START_AUTO_BACKUP:
                        // Auto backup runs and reschedules itself with the 60-minute delay only
                        // while the conditions still hold; otherwise the chain stops until a
                        // receiver posts it again.
                        if (meetAutoBackupConditions()) {
                            tryAutoBackup();
                            trySendStartAutoBackupMsg(false);
                        }
                        break;
                    case MSG_BACKUP_METADATA:
                        // Runs with no condition check, 10 minutes after the last package
                        // broadcast.
                        backupMetadata();
                        break;
                    case MSG_CLOUD_GC:
                        if (meetCloudGCConditions()) {
                            //sync the current device once before the first GC
                            if (!mHasSyncCurrentDeviceOnceForGC) {
                                // The flag is set before the sync call, so the sync is not
                                // repeated on later GC messages even if it fails.
                                mHasSyncCurrentDeviceOnceForGC = true;
                                trySyncCurrentDevice();
                            }
                            // GC is toggled, then the next GC message is queued 30 minutes later,
                            // again only while the GC conditions hold.
                            toogleCloudGC();
                            trySendCloudGCMsg();
                        }
                        break;
                }
            }
        };
    }
    
    private void toogleCloudGC(){
        CloudGC.getInstance().toogle();
    }
    
    private void backupMetadata(){
        CloudTaskManager.getInstance().backupMetadata();
    }
    
    boolean isCharging(){
        return mCharging;
    }

    boolean isScreenOn(){
        return mScreenOn;
    }
    
    /**
     * Triggers the restart restore task message immediately
     */
    void syncForRestoreToLastestState(){
        // Sent with no delay and without removing pending copies; when it runs,
        // sendRestartRestoreTaskMsg removes any queued restore message before rescheduling.
        mHandler.sendEmptyMessage(MSG_RESTART_RESTORE_TASK);
    }
    
    private void trySendRestartRestoreTaskMsg(boolean shortDelay){
        Log.i(TAG, "[trySendRestartRestoreTaskMsg] shortDelay[" + shortDelay + "]");
        // Starts the chain only when there is restore work and the device is ready; after that the
        // handler keeps rescheduling itself.
        if (meetRetryRestoreConditions()) {
            sendRestartRestoreTaskMsg(shortDelay);
        }
    }
    
    private void sendRestartRestoreTaskMsg(boolean shortDelay){
        Log.i(TAG, "[sendRestartRestoreTaskMsg] shortInterval[" + shortDelay + "]");
        long delay = 0;
        if (shortDelay) {
            delay = SHORT_DELAY;
        } else {
            delay = DEFAULT_LONG_DELAY;
        }
        // Removing first keeps at most one delayed restore message queued, so repeated calls push
        // the run back instead of stacking runs.
        mHandler.removeMessages(MSG_RESTART_RESTORE_TASK);
        mHandler.sendEmptyMessageDelayed(MSG_RESTART_RESTORE_TASK, delay);
    }
    
    private void sendBackupMetadataMsg(){
        Log.i(TAG, "[sendBackupMetadataMsg]");
        CloudBackupRecorder.getInstance().setNoNeedBackup("@metadata", false);
        // Debounced: each call drops the pending message and starts a new 10-minute wait, so three
        // installs one minute apart run backupMetadata once, 10 minutes after the third.
        mHandler.removeMessages(MSG_BACKUP_METADATA);
        mHandler.sendEmptyMessageDelayed(MSG_BACKUP_METADATA, SHORT_DELAY);
    }

    private void trySendCloudGCMsg(){
        // Checked at post time and again in the handler when the message fires, since charging or
        // wifi may have changed in between.
        if (meetCloudGCConditions()) {
            mHandler.removeMessages(MSG_CLOUD_GC);
            mHandler.sendEmptyMessageDelayed(MSG_CLOUD_GC, 1800000L); //30 minutes
        }
    }
    
    private boolean meetRetryRestoreConditions(){
        // There must be restore work, either a latest-state restore or an unfinished record, and
        // the device must be on wifi, signed in and syncable.
        boolean needRetryRestore = needRestoreToLastestState() || existUnfinishedRestoreTask();
        return needRetryRestore && isWifiConnected() && getXiaomiAccount() != null && isSyncable();
    }
    
    /**
     * Backup also needs the screen off, while meetCloudGCConditions drops that requirement.
     */
    private boolean meetAutoBackupConditions(){
        return isCharging() && !isScreenOn() && isWifiConnected() 
                 && getXiaomiAccount() != null && isSyncable();
    }
    
    private boolean meetCloudGCConditions(){
        return isCharging() && isWifiConnected() && getXiaomiAccount() != null && isSyncable();
    }
    
    private void trySendStartAutoBackupMsg(boolean shortDelay) {
        Log.i(TAG, "[trySendStartAutoBackupMsg] shortDelay[" + shortDelay + "]");
        if (meetAutoBackupConditions()) {
            Log.i(TAG, "[trySendStartAutoBackupMsg] shortDelay[" + shortDelay + "] meet the conditions");
            long delay = 0;
            if (shortDelay) {
                delay = SHORT_DELAY;
            } else {
                delay = DEFAULT_LONG_DELAY;
            }
            // Removing first means the latest call decides the delay: a 10-minute post from a
            // screen-off event replaces a pending 60-minute one.
            mHandler.removeMessages(MSG_START_AUTO_BACKUP);
            mHandler.sendEmptyMessageDelayed(MSG_START_AUTO_BACKUP, delay);
        }
    }
    
    // component interactor start

    private void trySyncAllForRestoreToLastestState(){
        getDataCenter().trySyncAllForRestoreToLastestState();
    }

    void trySyncForRestartRestoreTask(String deviceID, String pkgName) {
        getDataCenter().trySyncForRestartRestoreTask(deviceID, pkgName);
    }
    
    void trySyncAll(){
        getDataCenter().trySyncAll(true);
    }

    protected void trySyncCurrentDevice(){
        Log.i(TAG, "[trySyncCurrentDevice]");
        getDataCenter().trySync(CloudUtils.Device.getUuid(), null); 
    }

    private void tryAutoBackup(){
        CloudTaskManager.getInstance().tryAutoBackup();
    }
    
    private boolean isWifiConnected(){
        // Queried live on every call, unlike mScreenOn and mCharging, which follow broadcasts.
        return BackupUtils.isWifiConnected(mContext);
    }

    private boolean isSyncable(){
        return BackupUtils.isSyncable(mContext);
    }
    
    private Account getXiaomiAccount() {
        return BackupUtils.getXiaomiAccount(mContext);
    }
    
    private CloudDataCenter getDataCenter(){
        // Every data-center call in this class goes through here, so each one, including condition
        // checks made from receivers, first calls CloudDataCenter.waitInitComplete.
        CloudDataCenter.waitInitComplete();
        return CloudDataCenter.getInstance();
    }
    // component interactor end
    
    private void updateAccount(){
        // mAccount must already hold the new account, as the account receiver assigns it first;
        // CloudGC is reset rather than given the account.
        SyncHelper.getInstance().updateAccount(mAccount);
        CloudAppManager.getInstance().updateAccount(mAccount);
        getDataCenter().updateAccount(mAccount);
        CloudGC.getInstance().reset();
    }
    
    private void cancelAutoBackupTask(){
        CloudTaskManager.getInstance().cancelAutoBackupTask();
    }
    
    private void cancelAllTask(){
        CloudTaskManager.getInstance().cancelAllTask();
    }
    
    private void cancelAllSync(){
        SyncHelper.getInstance().cancelAllSync();
    }
    
    private void asyncUpdateLocalApp(String pkgName){
        LocalAppManager.getInstance().asyncUpdateLocalApp(pkgName);
    }
    
    private void removeLocalApp(String pkgName){
        LocalAppManager.getInstance().removeLocalApp(pkgName);
    }
    
    // util method start
    private String getPkgName(Intent intent){
        Uri uri = intent.getData();
        // For a URI such as package:com.example.app the scheme-specific part is com.example.app;
        // an intent without data yields null, which is passed on unchanged.
        return uri != null ? uri.getSchemeSpecificPart() : null;
    }
    
    private String getDeviceIDBySerializationStr(String serializationStr){
        return IBackupRestoreTransport.DataSet.getDeviceIDBySerializationStr(serializationStr);
    }
    
    private String getPkgNameByPkgPath(String pkgPath){
        return BackupUtils.getPkgName(new IBackupRestoreTransport.Package(pkgPath));
    }
    
    private void removeAllUnfishedRestoreTask(){
        CloudRestoreRecorder.getInstance().removeAll();
    }
    
    private CloudRestoreRecorder.UnfinishedRestore[] getUnfinishedRestores(){
        return CloudRestoreRecorder.getInstance().getUnfinishedRestores();
    }
    
    private boolean existUnfinishedRestoreTask(){
        return CloudRestoreRecorder.getInstance().existUnfinishedRestores();
    }
    
    private boolean needRestoreToLastestState(){
        return getDataCenter().needRestoreToLastestState();
    }
    // util method end
    
    private final class AppInstallAndUninstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String pkgName = getPkgName(intent);
            // Removed and fully-removed drop the local record; added, changed and replaced all
            // refresh it asynchronously, and the metadata backup is scheduled for every package
            // broadcast.
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action) 
                       || Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
                removeLocalApp(pkgName); 
            } else {
                asyncUpdateLocalApp(pkgName); 
            }
            sendBackupMetadataMsg();
        }
    }
    
    /**
     * Listens the account, if the account be changed,
     * a new sync will be launched
     */
    private final class AccountChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The account is looked up fresh on every broadcast; nothing happens when
            // BackupUtils.isSameAccout reports the same account as mAccount.
            Account account = getXiaomiAccount();              
            if (!BackupUtils.isSameAccout(account, mAccount)) {
                // 1.cancel all task
                mAccount = account;
                // A null account, meaning signed out, still clears tasks, syncs and restore
                // records and updates the components, but starts no sync.
                cancelAllTask();
                // 2.cancel all sync task
                cancelAllSync();
                // 3.remove all unfinished restore 
                removeAllUnfishedRestoreTask();
                // 4.update the account of the sync helper, cloud app manager, data center and cloud GC
                updateAccount();
                // 5.try to trigger sync action
                if (account != null) {
                    trySyncAll();
                }
            }
        }
    }
    
    private final class PowerConnectionReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than POWER_CONNECTED sets the flag false; a disconnect schedules
            // nothing, and queued messages fail their charging check when they fire.
            mCharging = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());
            Log.i(TAG, "[PowerConnectionReceiver] charging[" + mCharging + "]");
            if (isCharging()) {
                trySendStartAutoBackupMsg(true);
                trySendCloudGCMsg();
            }
        }
    }

    private final class ScreenStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen on cancels the running auto backup task, and a queued backup message stays
            // but fails its screen-off check; screen off schedules a backup 10 minutes later if
            // the other conditions hold.
            mScreenOn = Intent.ACTION_SCREEN_ON.equals(action);
            if (mScreenOn) {
                Log.i(TAG, "[ScreenStateReceiver] screen on");
                cancelAutoBackupTask();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.i(TAG, "[ScreenStateReceiver] screen off");
                trySendStartAutoBackupMsg(true);
            }
        }
    }
    
    private static final class ConnectionSync {
        /**
         * Read and written only while holding the enclosing ConnectionSync's own lock.
         */
        private boolean connected;
    }
    /**
     * Listen the change of network
     * When wifi becomes connected, tries to start auto backup, restore retry and cloud GC,
     * and wakes up the threads waiting for wifi or any network
     */
    private final class NetWorkReceiver extends BroadcastReceiver {
        
        /**
         * Last known wifi and mobile states, kept across broadcasts because each broadcast's
         * NetworkInfo describes a single network type.
         */
        private boolean mWifiConnect;
        private boolean mMobileConncet;
        /**
         * Makes a run of wifi CONNECTED broadcasts schedule work once; any other wifi state resets
         * it so the next connect schedules again.
         */
        private boolean mToggle;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);  
                if (info != null) {
                    if(info.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (info.getState() == NetworkInfo.State.CONNECTED) {
                            if (!mToggle) {  
                                mToggle = true;
                                //1.try to start an auto backup action  
                                trySendStartAutoBackupMsg(true);
                                //2.try to restart unfinished restore task
                                trySendRestartRestoreTaskMsg(true);
                                //3.try to start CloudGC
                                trySendCloudGCMsg();
                            }
                            mWifiConnect = true;
                        } else {
                            //wifi is not connected, allow the next connect to trigger again
                            mWifiConnect = false;
                            mToggle = false;
                        }
                    }
                    // Mobile changes only update mMobileConncet and the network monitor; they
                    // never schedule backup, restore or GC.
                    if (ConnectivityManager.isNetworkTypeMobile(info.getType())) {
                        if (info.getState() == NetworkInfo.State.CONNECTED) {  
                            mMobileConncet = true;
                        } else {
                            mMobileConncet = false;
                        }
                    }
                    
                    // Monitors are refreshed from the stored flags after every broadcast that
                    // carries NetworkInfo; for example, wifi connected then mobile disconnected
                    // keeps both monitors connected because mWifiConnect is still true.
                    if (mWifiConnect) {
                        synchronized(sWifiSync) {
                            Log.i(TAG, "[NetWorkReceiver] notify threads waiting for wifi");
                            sWifiSync.connected = true;
                            sWifiSync.notifyAll();
                        }
                    } else {
                        synchronized(sWifiSync) {
                            sWifiSync.connected = false;
                        }
                    }
                    
                    if (mMobileConncet || mWifiConnect) {
                        synchronized(sNetworkSync) {
                            Log.i(TAG, "[NetWorkReceiver] notify threads waiting for network");
                            sNetworkSync.connected = true;
                            sNetworkSync.notifyAll();
                        }
                    } else {
                        synchronized(sNetworkSync) {
                            sNetworkSync.connected = false;
                        }
                    }
                    
                }
            }     
        }
    }
}
