/*
 * Keeps one cloud task at a time per package, and a single "@metadata" task, and queues each new
 * task on one of three single-thread executors: backup, restore or remove. The map mTasks records
 * every live task by its key and is the lock for all reads and writes of it. Entry points such as
 * backupApp, restoreApp and removeAppGroup check account and sync state, then check the map, then
 * submit and record the task. The auto-backup and auto-restore routines use recorder and
 * data-center state to choose which of these entry points to call. init must run before
 * getInstance returns a usable object.
 */
package com.miui.backup.cloud;

import android.content.Context;
import android.util.Log;

import com.miui.backup.BackupUtils;
import com.miui.backup.IBackupRestoreTransport;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class CloudTaskManager {
    private final static String TAG = CloudTaskManager.class.getSimpleName().toString();
    private Context mContext;
    /**
     * Each executor has one thread, so tasks of the same kind run one after another while the
     * three kinds can run in parallel.
     */
    private TaskExectuorService mBackupExecutor;
    private TaskExectuorService mRestoreExecutor;
    private TaskExectuorService mRemoveExecutor;
    /**
     * One entry per key across all task kinds, so a package cannot have a backup and a restore
     * queued at the same time; every access synchronizes on this map.
     */
    private Map<String, CloudTask> mTasks;

    private static CloudTaskManager sSelf;

    private CloudTaskManager(Context context) {
        mBackupExecutor = new TaskExectuorService(1);
        mRestoreExecutor = new TaskExectuorService(1);
        mRemoveExecutor = new TaskExectuorService(1);

        mTasks = new HashMap<String, CloudTask>();

        mContext = context;
    }
    
    /**
     * Returns null until init has been called.
     */
    static CloudTaskManager getInstance() {
        return sSelf;
    }

    /**
     * Synchronized so two racing callers cannot create two instances; later calls ignore their
     * context and return the first instance.
     */
    static synchronized CloudTaskManager init(Context context) {
        if(sSelf == null) {
            sSelf = new CloudTaskManager(context);
        } 
        return sSelf;
    }

    private boolean isWifiConnected() {
        return BackupUtils.isWifiConnected(mContext);
    }

    private boolean isSyncable() {
        return BackupUtils.isSyncable(mContext);
    }

    private boolean isCharging() {
        return EventHandler.getInstance().isCharging();
    }

    private boolean isScreenOn() {
        return EventHandler.getInstance().isScreenOn();
    }

    private boolean deviceIsProvisioned() {
        return CloudDataCenter.getInstance().deviceIsProvisioned();
    }

    private boolean needRestoreToLastestState() {
        return CloudDataCenter.getInstance().needRestoreToLastestState();
    }

    private boolean existUnfinishedRestoreTask() {
        return CloudRestoreRecorder.getInstance().existUnfinishedRestores();
    }

    private boolean isValidAccount() {
        return BackupUtils.getXiaomiAccount(mContext) != null;
    }

    /**
     * The LI suffix marks that the caller must already hold the mTasks lock; existTask is the
     * locking wrapper.
     */
    private boolean existTaskLI(String pkgName) {
        return mTasks.containsKey(pkgName);
    }

    boolean existTask(String pkgName) {
        synchronized(mTasks) {
            return existTaskLI(pkgName);
        }
    }

    /**
     * Metadata is tried first; each step does its own checks, so either can be skipped
     * independently.
     */
    void tryAutoBackup() {
        tryAutoBackupMetadata();
        tryAutoBackupOneApp();
    }

    private boolean needRestore(String pkgName) {
        return CloudRestoreRecorder.getInstance().needRestore(pkgName);
    }

    /**
     * Any app backup in the map blocks a new automatic one, so the automatic path adds at most one
     * app backup at a time.
     */
    private boolean existAppBackupTask() {
        synchronized(mTasks) {
            for(CloudTask v : mTasks.values()) {
                if(v instanceof CloudAppBackupTask) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Automatic backup runs only on Wi-Fi, while charging and with the screen off, and never while
     * another app backup is recorded.
     */
    private void tryAutoBackupOneApp() {
        Log.i(TAG, "[tryBackupOneApp]");
        if(existAppBackupTask() || !isWifiConnected() || 
                !isCharging() || isScreenOn()) {
            return;
        }

        // tryPkgName ends as the eligible app with the smallest last backup time; -1 marks that no
        // candidate has been seen yet.
        String tryPkgName = null;
        long oldestBackupTime = -1, now = System.currentTimeMillis();
        for(String pkgName: LocalAppManager.getInstance().getLocalApps()) {
            long lastBackupTime = getLastBackupTime(pkgName);
            long lastStopTime = getLastStopTime(pkgName);
            long lastTryTime = getLastTryTime(pkgName);
            long lastResumeTime = getLastResumeTime(pkgName);
            int retryCnt = getRetryCnt(pkgName);

            // stopped for more than a day, and the retry back-off (30 minutes per retry) has passed
            if(!existTask(pkgName) && 
                    lastResumeTime >= lastBackupTime && 
                    now - lastStopTime > 86400000L &&
                    now - lastTryTime > retryCnt * 1800000L  &&
                    !needRestore(pkgName) && !noNeedBackup(pkgName)) {
                // A strict comparison keeps the first app found when backup times tie. For
                // example, apps with last backup times 500 and 300 leave the one at 300 chosen.
                if(oldestBackupTime == -1 || oldestBackupTime > lastBackupTime) {
                    oldestBackupTime = lastBackupTime;
                    tryPkgName = pkgName;
                }else {
                    continue;
                }

                /**
                 * if oldestBackupTime == 0, 
                 * it mean this pkgName has not backuped, then do backup immediately
                 */
                if(oldestBackupTime == 0) {
                    break;
                }
            }
        }

        // backupApp can still refuse, for example when the account is missing or a task now
        // exists, so the log line only appears on success.
        if(tryPkgName != null) {
            if(backupApp(tryPkgName, false, true)) {
                Log.i(TAG, "[tryBackupOneApp] pkgName[" + tryPkgName +"]");
            }
        }
    }

    /**
     * Metadata is auto-backed up at most once per day after its last stop time, and only when no
     * metadata task exists; backupMetadata adds the Wi-Fi and restore checks.
     */
    private void tryAutoBackupMetadata() {
        long lastStopTime = getLastStopTime("@metadata");
        long now = System.currentTimeMillis();

        if(!noNeedBackup("@metadata") && !existTask("@metadata") && 
                now - lastStopTime > 86400000L) {
            if(backupMetadata()) {
                Log.i(TAG, "[tryBackupMetadata] pkgName[" + "@metadata" +"]");
            }
        }
    }
    
    private CloudAppInfo getCloudAppInfoByDataSetID(String pkgID, String dataSetID) {
        return CloudAppManager.getInstance().getCloudAppInfoByDataSetSerializationStr(pkgID, dataSetID);
    }

    /**
     * Resumes a restore that was recorded but never finished, or drops the record when it can no
     * longer apply.
     */
    void tryRestartUnfishedRestoreTask(String pkgName) {
        Log.i(TAG, "[tryRestartUnfishedRestoreTask] pkgName[" + pkgName + "]");
        if(!isWifiConnected() || !isSyncable()) {
            return;
        }

        CloudRestoreRecorder.UnfinishedRestore u = CloudRestoreRecorder.getInstance().getUnfinishedRestore(pkgName);
        if(u == null) {
            return;
        }
        long lastRequireTime = u.mRequireTime;
        // The stored package path must still match the cloud entry, which shows the recorded
        // restore refers to the same uploaded package.
        CloudAppInfo cai = getCloudAppInfoByDataSetID(
                u.mPkgName, u.mDataSetSerializationStr);
        // unfinished restores older than 12 hours are dropped
        if(cai == null || u.mPkgPath == null || !u.mPkgPath.equals(cai.mPkg.path) 
                || lastRequireTime <= 0 || 
                System.currentTimeMillis() - lastRequireTime >= 43200000L) {
            Log.i(TAG, "[tryRestartUnfishedRestoreTask] don't find restore task " +
                    "dataSetID[" + u.mDataSetSerializationStr + "] pkgID[" + u.mPkgPath + "]");
            CloudRestoreRecorder.getInstance().remove(u.mPkgName);
            return;
        }

        // An installed package no longer needs its data restored, so the record is removed instead
        // of restarting the task.
        if(!BackupUtils.isPkgInstalled(mContext, u.mPkgName)) {
            Log.i(TAG, "[tryRestartUnfishedRestoreTask] restart restore task " +
                    "dataSet[" + cai.mDataSet+ "] pkg["+ cai.mPkg +"]");
            CloudTaskManager.getInstance().restoreApp(cai.mDataSet, cai.mPkg,
                    u.mPkgName, false, true);
        }else {
            Log.i(TAG, "[tryRestartUnfishedRestoreTask] pkg inatalled, sikp , " +
                    "dataSet[" + cai.mDataSet + "] pkg[" + cai.mPkg + "]");
            CloudRestoreRecorder.getInstance().remove(u.mPkgName);
        }
    }

    /**
     * Runs once after provisioning when the data center asks for a full restore; every path past
     * the first check clears the flag, so later calls return early.
     */
    void tryRestoreToLastestState() {
        Log.i(TAG, "[tryRestoreToLastestState]");
        CloudDataCenter cdc = CloudDataCenter.getInstance();
        if(!cdc.deviceIsProvisioned() ||
                !cdc.needRestoreToLastestState()) {
            return;
        }
        Log.i(TAG, "[tryRestoreToLastestState] start");

        CloudAppInfo cai;
        Metadata[] mds = cdc.getAllMetadatas();
        if(mds == null || mds.length == 0) {
            clearRestoreLastestStateFlag();
            return;
        }
        Metadata lastestMd = null;
        // Metadata written by this same device, matched by the uuid from CloudUtils.Device, is
        // preferred over the newest metadata from any device.
        for(Metadata md : mds) {
            if(md.mDeviceID.equals(CloudUtils.Device.getUuid())) {
                lastestMd = md;
                break;
            }
        }

        if(lastestMd == null) {
            lastestMd = cdc.getLastestMetadata();
        }

        if(lastestMd == null || lastestMd.mDefaultPkgs == null) {
            clearRestoreLastestStateFlag();
            return;
        }

        // Restores each package listed as a default in the chosen metadata.
        for(String pkgName : lastestMd.mDefaultPkgs) {
            CloudAppInfo[] apps = cdc.getCloudAppInfos(pkgName);
            if(apps == null || apps.length == 0) {
                continue;
            }

            // First choice is the copy backed up by the same device as the chosen metadata.
            cai = null;
            for(CloudAppInfo app : apps) {
                IBackupRestoreTransport.DataSet ds = app.mDataSet;
                if(ds.deviceID.equals(lastestMd.mDeviceID)) {
                    cai = app;
                    break;
                }
            }

            // Otherwise the newest copy by date string wins. If a date fails to parse, the
            // comparison returns null, so the next app starts the comparison afresh.
            if(cai == null) {
                CloudAppInfo lastestCai = null;
                for(CloudAppInfo app : apps) {
                    if(lastestCai == null) {
                        lastestCai = app;
                    }else {
                        lastestCai = getLastestCloudApp(lastestCai, app); 
                    }
                }
                if(lastestCai != null) {
                    cai = lastestCai; 
                }
            }

            
            if(cai != null) {
                Log.i(TAG, "[tryRestoreToLastestState] try to restore " +
                        "dataSet[" + cai.mDataSet.deviceID + "] " + 
                        "pkg["+ cai.mPkg.path +"]");
                // The request goes through CloudDataCenter rather than this class's restoreApp;
                // only an accepted request is written to the restore recorder, which is what
                // tryRestartUnfishedRestoreTask later reads.
                boolean ret = cdc.restoreApp(cai.mDataSet, cai.mPkg, pkgName, 
                        false, true);
                if(ret) {
                    addToRestoreRecorder(cai.mDataSet, cai.mPkg, pkgName);
                }
            }
        }
        clearRestoreLastestStateFlag();
    }

    private void addToRestoreRecorder(IBackupRestoreTransport.DataSet ds, IBackupRestoreTransport.Package pkg,
            String pkgName) {
        CloudRestoreRecorder.getInstance().updateBaseInfo(ds.getSerializationStr(), 
                pkg.path, pkgName, System.currentTimeMillis());
    }

    private void clearRestoreLastestStateFlag() {
        CloudDataCenter.getInstance().clearRestoreLastestStateFlag();
    }
    
    /**
     * Dates are compared to the minute in the form "yyyy-MM-dd HH:mm"; equal minutes keep a1, and
     * any parse failure or null date yields null.
     */
    private CloudAppInfo getLastestCloudApp(CloudAppInfo a1, CloudAppInfo a2) {
        CloudAppInfo result;
        String format = "yyyy-MM-dd HH:mm";
        try {
            Date d1 = new SimpleDateFormat(format).parse(a1.mDate);
            Date d2 = new SimpleDateFormat(format).parse(a2.mDate);
            if(d2.after(d1)) {
                result = a2;
            }else {
                result = a1;
            }
        }catch(Exception e) {
            result = null;
        }

        return result;
    }

    private long getLastTryTime(String pkgName) {
        return CloudBackupRecorder.getInstance().getLastTryTime(pkgName);
    }

    private int getRetryCnt(String pkgName) {
        return CloudBackupRecorder.getInstance().getRetryCnt(pkgName);
    }

    private long getLastBackupTime(String pkgName) {
        return CloudBackupRecorder.getInstance().getLastBackupTime(pkgName);
    }

    private long getLastStopTime(String pkgName) {
        return CloudBackupRecorder.getInstance().getLastStopTime(pkgName);
    }

    private long getLastResumeTime(String pkgName) {
        return LocalAppManager.getInstance().getLastResumeTime(pkgName);
    }

    private boolean noNeedBackup(String pkgName) {
        return CloudBackupRecorder.getInstance().
            noNeedBackup(pkgName);
    }

    /**
     * Only drops the map entry, which frees the key for a new task; it does not stop a running
     * task.
     */
    void removeTask(String pkgName) {
        synchronized(mTasks) {
            mTasks.remove(pkgName);
        }
    }

    /**
     * Cancels without removing the entry, so the key stays blocked until removeTask is called.
     */
    void cancelTask(String pkgName) {
        synchronized(mTasks) {
            CloudTask task = mTasks.get(pkgName);
            if(task != null) {
                task.cancel();
            }
        }
    }

    /**
     * Cancels only automatic backups (mManual false), leaving backups the user started.
     */
    void cancelAutoBackupTask() {
        synchronized(mTasks) {
            CloudTask[] tasks = mTasks.values().toArray(new CloudTask[0]);
            for(CloudTask task : tasks) {
                if((task instanceof CloudAppBackupTask ||
                        task instanceof CloudMetadataBackupTask) && !task.mManual) {
                    task.cancel();
                }
            }
        }

    }

    void cancelAllTask() {
        cancelAllBackupTask();
        cancelAllRestoreTask();
        cancelAllRemoveTask();
    }

    /**
     * Covers both app and metadata backups, manual ones included.
     */
    void cancelAllBackupTask() {
        synchronized(mTasks) {
            CloudTask[] tasks = mTasks.values().toArray(new CloudTask[0]);
            for(CloudTask task : tasks) {
                if(task instanceof CloudAppBackupTask ||
                        task instanceof CloudMetadataBackupTask) {
                    task.cancel();
                }
            }
        }

    }

    void cancelAllRestoreTask() {
        synchronized(mTasks) {
            for(CloudTask task : mTasks.values()) {
                if(task instanceof CloudAppRestoreTask) {
                    task.cancel();
                }
            }
        }

    }

    void cancelAllRemoveTask() {
        synchronized(mTasks) {
            for(CloudTask task : mTasks.values()) {
                if(task instanceof CloudRemoveTask) {
                    task.cancel();
                }
            }
        }
    }

    /**
     * judge isValidAccount -> isSync -> isProvisioned -> needRestoreToLastestState ?<br>
     *
     * @param mannul if true, call by user, else call by system
     * @return if there existed a task about pkgName , just return false ,else submit 
     * the task and return true
     */
    boolean backupApp(String pkgName, boolean mannul, boolean onlyViaWifi) {
        // Automatic and manual backups both stop here while a full restore is still pending, so
        // backups cannot run before the device has been restored.
        if(!isValidAccount() || !isSyncable() || 
                !deviceIsProvisioned() || needRestoreToLastestState()) {
            return false;
        }

        // The check, submit and put all happen under one lock, so two callers cannot queue two
        // tasks for the same package.
        synchronized(mTasks) {
            if(existTaskLI(pkgName)) {
                return false;
            }

            // onlyViaWifi is passed through to the task's Condition; the other flags are fixed for
            // app backups.
            Condition condition = new Condition (mContext, false, onlyViaWifi,
                    true, true);
            CloudTask task = new CloudAppBackupTask(mContext, pkgName, mannul, condition);
            mBackupExecutor.submit(task);
            mTasks.put(pkgName, task);
            Log.i(TAG, "[backupApp]" + " pkgName[" + pkgName + "]" + "mannul[" + mannul + "]" +
                    "onlyViaWifi[" + onlyViaWifi + "]");
            return true;
        }
    }

    /**
     * judge isValidAccount -> isWifiConnected -> isSync -> isProvisioned -> needRestoreToLastestState
     * -> existUnfinishedRestoreTask
     */
    boolean backupMetadata() {
        // Stricter than backupApp: Wi-Fi is required now, and any unfinished restore blocks the
        // metadata upload.
        if(!isValidAccount() || !isWifiConnected() || !isSyncable() 
                || !deviceIsProvisioned() || needRestoreToLastestState() ||
                existUnfinishedRestoreTask()) {
            return false;
        }

        synchronized(mTasks) {
            if(existTaskLI("@metadata")) {
                return false;
            }
            Log.i(TAG, "[backupMetadata]");
            // Metadata uploads always get a Condition with the Wi-Fi flag set, whatever the caller
            // wants.
            Condition condition =  new Condition(mContext, false, true, false, false); 
            CloudTask task = new CloudMetadataBackupTask(mContext, condition);
            mBackupExecutor.submit(task);
            mTasks.put("@metadata" , task);
            return true;
        }
    }

    /**
     * judge isValidAccount -> isSync
     */
    boolean restoreApp(IBackupRestoreTransport.DataSet ds, IBackupRestoreTransport.Package pkg, String pkgName, 
            boolean mannual, boolean onlyViaWifi) {
        // Restores skip the provisioning and pending-restore checks, because the restore-to-latest
        // flow itself calls into restores.
        if(!isValidAccount() || !isSyncable()) {
            return false;
        }

        synchronized(mTasks) {
            if(existTaskLI(pkgName)) {
                return false;
            }

            // The task is submitted before it is put in the map; both happen under the lock, so no
            // other caller sees the gap.
            Condition condition = new Condition(mContext, false, onlyViaWifi, false, false);
            CloudTask task = new CloudAppRestoreTask(mContext,
                    ds, pkg, pkgName, mannual, condition);
            mRestoreExecutor.submit(task);
            mTasks.put(pkgName, task);
            return true;
        }
    }

    /**
     * judge isValidAccount -> isSync 
     */
    boolean removeAppGroup(String pkgName, boolean onlyViaWifi) {
        // Removals share the per-package key space, so a removal is refused while a backup or
        // restore for that package is recorded.
        if(!isValidAccount() || !isSyncable()) {
            return false;
        }

        synchronized(mTasks) {
            if(existTaskLI(pkgName)) {
                return false;
            }

            Condition condition =  new Condition(mContext, false, onlyViaWifi, false, false);
            CloudTask task = new CloudRemoveTask(mContext, pkgName, condition);
            mRemoveExecutor.submit(task);
            mTasks.put(pkgName, task);
            return true;
        }
    }

    /**
     * Holds the map lock while printing, so the listing is one consistent snapshot.
     */
    public  void dump(PrintWriter pw) {
        synchronized(mTasks) {
            pw.println();
            pw.println("================================================");
            pw.println(CloudTaskManager.class.getSimpleName()+":");
            pw.println("================================================");

            pw.println("size: " + mTasks.size());
            for(CloudTask task : mTasks.values()) {
                pw.println("    ------------");
                task.dump(pw, "    ");
                pw.println();
            }
        }
    }

    /**
     * Wraps an executor so that each submitted CloudTask gets its own Future, which the task can
     * later use to cancel itself.
     */
    private static final class TaskExectuorService {
        ExecutorService mExecutor;

        TaskExectuorService(int nThreads) {
            if(nThreads == 1) {
                mExecutor = Executors.newSingleThreadExecutor();
            }else {
                mExecutor = Executors.newFixedThreadPool(nThreads);
            }
        }

        /**
         * setFuture runs after submit returns, so a task that starts at once may briefly run
         * without its Future set.
         */
        void submit(CloudTask task) {
            Future<?> future = mExecutor.submit(task);
            task.setFuture(future);
        }
    }
}
