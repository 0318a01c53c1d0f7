/*
 * Acts as the single process-wide hub for the cloud backup feature. A static init call resolves
 * the device MAC address and IMEI, caching both in the private "cloud" preferences. Only when both
 * are known does it build the one instance that owns the task, metadata, app, state, icon, sync,
 * event and GC helpers. Callers reach that instance through getInstance or waitInitComplete, and
 * most instance methods forward to one helper. The restore-to-latest flag is kept both in a field
 * and in preferences so it survives a restart.
 */
package com.miui.backup.cloud;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.miui.backup.BackupUtils;
import com.miui.backup.IBackupRestoreTransport;

import java.io.PrintWriter;

class CloudDataCenter {
    private static final String TAG = CloudDataCenter.class.getSimpleName().toString();

    private static final String KEY_RESTORE_TO_LASTEST = "restore_to_lastest";
    private static final String KEY_MAC = "mac";
    private static final String KEY_IMEI = "imei";

    /**
     * Set only by init after both device identifiers are found. It stays null while init keeps
     * failing, and that null is what getInstance returns and what waitInitComplete waits on.
     */
    private static CloudDataCenter sSelf;

    /**
     * Assigned in init before anything else reads it. saveMac, saveImei, getMac, getImei and the
     * constructor all dereference it, so calling them before init throws NullPointerException.
     */
    private static SharedPreferences sSp;

    /**
     * In-memory copy of the persisted restore-to-latest flag. It is loaded in the constructor and
     * changed only together with the stored preference by setRestoreToLastestState and
     * clearRestoreLastestStateFlag.
     */
    private boolean mNeedRestoreToLastestState;

    private final Context mContext;

    // core data
    private final StateHolder mStateHolder;
    private final IconLoader mIconLoader;
    private final MetadataManager mMetadataManager;
    private final CloudAppManager mCloudAppManager;
    private final LocalAppManager mLocalAppManager;
    private final SyncHelper mSyncHelper;

    // cloud service
    private Account mAccount;

    // misc
    private final ListenHandler mListenHandler;
    private final CloudTaskManager mTaskManager;
    private final CloudGC mCloudGC;
    private final EventHandler mEventHandler;
    private final CloudRestoreRecorder mRestoreRecorder;

    private CloudDataCenter(Context context) {
        mContext = context;
        // The account is read first because SyncHelper and EventHandler below receive it at
        // construction. A later updateAccount does not reach them through this class.
        mAccount = BackupUtils.getXiaomiAccount(mContext);
        // Restores the flag written by setRestoreToLastestState, defaulting to false when it was
        // never stored.
        mNeedRestoreToLastestState = sSp.getBoolean(KEY_RESTORE_TO_LASTEST, false);

        mTaskManager = CloudTaskManager.init(mContext);
        mRestoreRecorder = CloudRestoreRecorder.init(mContext);

        mLocalAppManager = LocalAppManager.init(mContext);
        mCloudAppManager = CloudAppManager.init(mContext);

        mMetadataManager = MetadataManager.init();

        mListenHandler = ListenHandler.init();
        mStateHolder = StateHolder.init();
        mIconLoader = IconLoader.init(mContext);

        mCloudGC = CloudGC.init(mContext);

        mSyncHelper = SyncHelper.init(mContext, mAccount);

        mEventHandler = EventHandler.init(mContext, mAccount);
        CloudMarketHelper.init(mContext);
    }

    CloudTaskManager getCloudTaskManager() {
        return mTaskManager;
    }

    CloudAppManager getCloudAppManager() {
        return mCloudAppManager;
    }

    MetadataManager getMetadataManager() {
        return mMetadataManager;
    }

    ListenHandler getListenHandler() {
        return mListenHandler;
    }

    StateHolder getStateHolder() {
        return mStateHolder;
    }

    IconLoader getIconLoader() {
        return mIconLoader;
    }

    EventHandler getEventHandler() {
        return mEventHandler;
    }

    /*package*/synchronized static boolean init(Context context) {
        // Repeated calls after a successful init return true without doing any work. Because the
        // method is synchronized, two callers cannot build two instances.
        if (sSelf != null) {
            return true;
        }
        Log.i(TAG, "[init]");

        // Must come before getMac, which reads sSp.
        sSp = context.getSharedPreferences("cloud", Context.MODE_PRIVATE);

        // A MAC cached by an earlier run skips the Wi-Fi probing below.
        String mac = getMac();
        if (mac == null) {
            // temporarily enable wifi until the MAC address can be read
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Remembers whether Wi-Fi was on so that the original state can be put back after
            // probing.
            boolean enable = wm.isWifiEnabled();
            int i = 0;
            // Polls up to 100 times, 100 ms apart, so for at most about ten seconds. Each round in
            // which the address is still null turns Wi-Fi on.
            while (i++ < 100) {
                WifiInfo wi = wm.getConnectionInfo();
                mac = wi.getMacAddress();
                if (mac != null) {
                    break;
                }
                wm.setWifiEnabled(true);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            // Runs whether or not an address was found, putting back the Wi-Fi state recorded
            // before probing.
            wm.setWifiEnabled(enable);
            if (mac != null) {
                saveMac(mac);
            }
        }

        String imei = getImei();
        if (imei == null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int i = 0;
            // Uses the same bound as the MAC probe: up to 100 reads of the device ID, sleeping 100
            // ms after each null result.
            while (i++ < 100 && ((imei = tm.getDeviceId()) == null)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            if (imei != null) {
                saveImei(imei);
            }
        }

        // Both identifiers are required. If either is still null, the method returns false and
        // leaves sSelf null. A later call retries and reuses whichever value was already saved.
        if (mac != null && imei != null) {
            CloudUtils.Device.init(imei, mac);
            Connection.Client.init(context);

            sSelf = new CloudDataCenter(context);
            return true;
        }

        Log.i(TAG, "[init] fail MAC[" + mac + "] imei[" + imei + "]");
        return false;
    }

    /*package*/static void waitInitComplete() {
        // Blocks the calling thread with no timeout, calling BackupUtils.sleep(1000) between
        // checks, until some init call succeeds. It never returns if init keeps failing.
        while (sSelf == null) {
            BackupUtils.sleep(1000);
        }
    }

    /*package*/static CloudDataCenter getInstance() {
        // Returns null until init has succeeded.
        return sSelf;
    }

    IBackupRestoreTransport getTransportService() {
        // Without an account no transport is handed out, so callers must handle a null result.
        if (mAccount == null) {
            Log.e(TAG, "[getTransportService] no xm account");
            return null;
        }

        return CloudBackupRestoreService.getInstance(mContext, mAccount);
    }

    void addListener(Listener l) {
        mListenHandler.addListener(l);
    }

    void removeListener(Listener l) {
        mListenHandler.removeListener(l);
    }

    Metadata[] getAllMetadatas() {
        return mMetadataManager.getAllMetadatas();
    }

    Metadata getLastestMetadata() {
        return mMetadataManager.getLastestMetadata();
    }

    void resetState(String pkgName) {
        mStateHolder.resetState(pkgName);
    }

    StateInfo getStateInfo(String pkgName) {
        return mStateHolder.getStateInfo(pkgName);
    }

    CloudAppGroupInfo[] getCloudAppGroupInfos() {
        return mCloudAppManager.getCloudAppGroupInfos();
    }

    String[] getCloudAppGroupPkgNames() {
        return mCloudAppManager.getCloudAppGroupPkgNames();
    }

    String getCloudAppGroupLabel(String pkgName) {
        return mCloudAppManager.getCloudAppGroupLabel(pkgName);
    }

    Drawable getIconDrawable(String pkgName) {
        return mIconLoader.getIconDrawable(pkgName);
    }

    CloudAppInfo[] getCloudAppInfos(String pkgName) {
        return mCloudAppManager.getCloudAppInfos(pkgName);
    }

    void updateAccount(Account account) {
        // Only replaces the field that getTransportService reads.
        mAccount = account;
    }

    void forceSyncAll() {
        mSyncHelper.forceSyncAll();
    }

    void forceSync(String deviceID, String pkgName) {
        mSyncHelper.forceSync(deviceID, pkgName);
    }

    void trySyncAll(boolean onlyViaWifi) {
        mSyncHelper.trySyncAll(onlyViaWifi);
    }

    void trySync(String deviceID, String pkgName) {
        mSyncHelper.trySync(deviceID, pkgName);
    }

    void trySyncForRestartRestoreTask(String deviceID, String pkgName) {
        mSyncHelper.trySyncForRestartRestoreTask(deviceID, pkgName);
    }

    void trySyncAllForRestoreToLastestState() {
        mSyncHelper.trySyncAllForRestoreToLastestState();
    }

    boolean isSyncing() {
        return mSyncHelper.isSyncing();
    }

    boolean restoreApp(IBackupRestoreTransport.DataSet set, IBackupRestoreTransport.Package app, String pkgName,
            boolean manual, boolean onlyViaWifi) {
        return mTaskManager.restoreApp(set, app, pkgName, manual, onlyViaWifi);
    }

    boolean removeAppGroup(String pkgName, boolean onlyViaWifi) {
        return mTaskManager.removeAppGroup(pkgName, onlyViaWifi);
    }

    void cancelTask(String pkgName) {
        mTaskManager.cancelTask(pkgName);
    }

    void cancelAllSync() {
        mSyncHelper.cancelAllSync();
    }

    boolean allDataFileSyncDone() {
        return mSyncHelper.allDataFileSyncDone();
    }

    void setRestoreToLastestState() {
        Log.i(TAG, "[setRestoreToLastestState]");

        mNeedRestoreToLastestState = true;
        // commit writes synchronously, so the flag is stored before the method returns and a later
        // process's constructor sees it.
        sSp.edit().putBoolean(KEY_RESTORE_TO_LASTEST, true).commit();
    }

    void clearRestoreLastestStateFlag() {
        Log.i(TAG, "[clearRestoreLastestStateFlag]");

        mNeedRestoreToLastestState = false;
        // Mirrors setRestoreToLastestState: both the field and the stored value go back to false.
        sSp.edit().putBoolean(KEY_RESTORE_TO_LASTEST, false).commit();
    }

    static void saveMac(String mac) {
        Log.i(TAG, "[saveMac]");
        sSp.edit().putString(KEY_MAC, mac).commit();
    }

    static void saveImei(String imei) {
        Log.i(TAG, "[saveImei]");
        sSp.edit().putString(KEY_IMEI, imei).commit();
    }

    static String getMac() {
        // Returns null when nothing has been saved, which is what makes init probe the hardware.
        return sSp.getString(KEY_MAC, null);
    }

    static String getImei() {
        return sSp.getString(KEY_IMEI, null);
    }

    boolean needRestoreToLastestState() {
        return mNeedRestoreToLastestState;
    }

    boolean deviceIsProvisioned() {
        // A missing setting counts as 0, so a device without the value reports not provisioned.
        return Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 0) != 0;
    }

    boolean hasVaildData() {
        return mSyncHelper.hasVaildData();
    }

    void syncForRestoreToLastestState() {
        mEventHandler.syncForRestoreToLastestState();
    }

    void tryAutoBackup() {
        mTaskManager.tryAutoBackup();
    }

    void tryToggleCloudGC() {
        mCloudGC.toogle();
    }

    //*************************************************************************
    // for debug
    //*************************************************************************

    public void dump(PrintWriter pw) {
        // Prints this class's own state first, then asks each helper to dump its own section in a
        // fixed order.
        pw.println("************************************************");
        pw.println("CloudDataCenter state:");

        pw.println("deviceID[" + CloudUtils.Device.getUuid() + "]");
        pw.println("deviceIsProvisioned[" + deviceIsProvisioned() + "]");

        pw.println("needRestoreToLastestState[" + mNeedRestoreToLastestState + "]");
        pw.println("************************************************");
        pw.println();

        mMetadataManager.dump(pw);
        mLocalAppManager.dump(pw);
        mCloudAppManager.dump(pw);
        mTaskManager.dump(pw);
        mStateHolder.dump(pw);
        mListenHandler.dump(pw);
        mRestoreRecorder.dump(pw);
        mSyncHelper.dump(pw);
        mCloudGC.dump(pw);
    }
}
