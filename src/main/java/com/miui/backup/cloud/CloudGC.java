/*
 * Deletes cloud backup data in the background, both for whole devices marked as abandoned and for
 * single packages on request. abandon() records a device id in mAbandonUuids and posts message 2.
 * On the handler thread, message 2 lists that device's packages and enqueues one ClearItem per
 * package, plus a final item with a null package. Message 1 then drains mClearQueue from the
 * front, but only while Wi-Fi is connected and the device is charging. The map and the queue are
 * shared with caller threads, and each is guarded by its own monitor. init() must run before
 * getInstance() returns non-null, and clearCloudPkgFile(String, ...) runs synchronously on the
 * caller's thread.
 */
package com.miui.backup.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.miui.backup.BackupUtils;
import com.miui.backup.IBackupRestoreTransport;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CloudGC {
    private static final String TAG = CloudGC.class.getSimpleName();
    private static CloudGC sSelf;

    private Context mContext;
    /**
     * Keys are abandoned device ids. The value becomes true once that device's items are enqueued,
     * so the abandon pass skips it afterwards. isAbandoned() already reports the id from the
     * moment abandon() stores it with false.
     */
    private final Map<String, Boolean> mAbandonUuids = new HashMap<String, Boolean>();

    /**
     * Pending deletions in arrival order. addToClearQueue refuses a pair that inClearQueue already
     * finds.
     */
    private final List<ClearItem> mClearQueue = new ArrayList<ClearItem>();
    private final HandlerThread mHandlerThread;
    private final ClearHandler mHandler;

    private class ClearHandler extends Handler {
        ClearHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Background passes use LEVEL1. The synchronous clearCloudPkgFile(String, ...) path
            // uses LEVEL2, and both are passed on to CloudUtils.getRetryInterval.
            CloudUtils.RetryIntervalLevel retryIntervalLevel = CloudUtils.RetryIntervalLevel.LEVEL1;
            switch (msg.what) {
            case 1: // Clear Queue
                // Only the head item is worked on, and it is removed only after it succeeds. A
                // failing item therefore stays in front and stops the drain, which keeps later
                // items in their order.
                while (mClearQueue.size() > 0) {
                    // Returning here, unlike the breaks below, skips the 30-minute reschedule. The
                    // queue then waits for the next toogleClear or addToClearQueue.
                    if (!isWifiConnected() || !EventHandler.getInstance().isCharging()) {
                        return;
                    }

                    try {
                        ClearItem ci = mClearQueue.get(0);
                        if (CloudGC.this.clearCloudPkgFile(ci.dataSet, ci.pkg, retryIntervalLevel)) {
                            Log.i(TAG, "clear dataSet[" + ci.dataSet.deviceID + "] pkg[" + ci.pkg + "] success");
                            CloudGC.this.removeFromQueue(ci);
                        } else {
                            Log.i(TAG, "clear dataSet[" + ci.dataSet.deviceID + "] pkg[" + ci.pkg + "] fail");
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }

                // A failure or exception leaves items behind, so the drain retries after 30 * 60 *
                // 1000 = 1,800,000 ms.
                if (mClearQueue.size() > 0) {
                    // Try to clear again 30 minutes later
                    sendEmptyMessageDelayed(1, 30 * 60 * 1000);
                }

                break;
            case 2: // Abandon
                // Without Wi-Fi nothing is rescheduled here; a later abandon() or toogleAbandon()
                // starts the pass again.
                if (!isWifiConnected()) {
                    break;
                }

                // Ids still flagged false are copied under the lock, so the network listing below
                // runs without holding mAbandonUuids.
                List<String> unaddToClearQueue = new ArrayList<String>();
                synchronized (mAbandonUuids) {
                    for (Map.Entry<String, Boolean> aban : CloudGC.this.mAbandonUuids.entrySet()) {
                        boolean hasAddedToClearQueue = aban.getValue();
                        if (!hasAddedToClearQueue) {
                            unaddToClearQueue.add(aban.getKey());
                        }
                    }
                }

                for (String uuid : unaddToClearQueue) {
                    // Only the device id is known here, so the DataSet carries null and -1L for
                    // its other fields, the same way clearCloudPkgFile(String, String, ...) builds
                    // one.
                    IBackupRestoreTransport.DataSet ds = new IBackupRestoreTransport.DataSet(null, uuid, -1L);
                    
                    List<IBackupRestoreTransport.Package> pkgList = new ArrayList<IBackupRestoreTransport.Package>();
                    int ret = SyncHelper.getInstance().getPkgList(ds, pkgList, 
                            new Condition(mContext, false, true, false, false), retryIntervalLevel);

                    // A -6 result is handled like an empty listing: only the null-package item is
                    // enqueued and the device is marked done.
                    if (ret == -6) {
                        CloudGC.this.addToClearQueue(ds, null);
                        synchronized (mAbandonUuids) {
                            mAbandonUuids.put(uuid, true);
                        }
                    } else {
                        if (ret == 0) {
                            for (IBackupRestoreTransport.Package pkg : pkgList) {
                                CloudGC.this.addToClearQueue(ds, pkg);
                            }
                            // The null-package item is appended after every package item of this
                            // device, so the drain reaches it last.
                            CloudGC.this.addToClearQueue(ds, null);
                            synchronized (mAbandonUuids) {
                                mAbandonUuids.put(uuid, true);
                            }
                        } else {
                            // Any other result leaves the flag false, so this device is listed
                            // again on the delayed pass.
                            sendEmptyMessageDelayed(2, 30 * 60 * 1000);
                        }
                    }
                }

                // The drain is started even when nothing new was added, which gives leftover items
                // another try.
                CloudGC.this.toogleClear();
                break;
            }
        }
    }

    /**
     * One pending deletion. A null pkg is passed through unchanged to transport.clearData and is
     * compared with Package.isSame.
     */
    static class ClearItem {
        IBackupRestoreTransport.DataSet dataSet;
        IBackupRestoreTransport.Package pkg;

        ClearItem(IBackupRestoreTransport.DataSet _dataSet, IBackupRestoreTransport.Package _pkg) {
            dataSet = _dataSet;
            pkg = _pkg;
        }
    }

    /**
     * Every message is processed one at a time on this dedicated thread, so the clear pass and the
     * abandon pass never run at the same time.
     */
    private CloudGC(Context context) {
        mContext = context;
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new ClearHandler(mHandlerThread.getLooper());
    }

    static CloudGC getInstance() {
        return sSelf;
    }

    /**
     * Later calls return the first instance and ignore their context.
     */
    static synchronized CloudGC init(Context context) {
        if (sSelf == null) {
            sSelf = new CloudGC(context);
        }
        return sSelf;
    }

    /**
     * Messages that are already posted still run, but they find empty state.
     */
    void reset() {
        synchronized (mAbandonUuids) {
            mAbandonUuids.clear();
        }
        synchronized (mClearQueue) {
            mClearQueue.clear();
        }
    }

    boolean isAbandoned(String deviceID) {
        synchronized (mAbandonUuids) {
            return mAbandonUuids.containsKey(deviceID);
        }
    }

    /**
     * A repeated abandon keeps the existing flag, so a device that is already enqueued is not
     * listed again, but message 2 is still reposted.
     */
    void abandon(String uuid) {
        Log.i(TAG, "[abandon] uuid[" + uuid + "]");

        synchronized (mAbandonUuids) {
            if (!mAbandonUuids.containsKey(uuid)) {
                mAbandonUuids.put(uuid, false);
            }
        }
        toogleAbandon();
    }

    void toogle() {
        toogleAbandon();
        toogleClear();
    }

    /**
     * Removing before sending collapses any pending message 2, including a delayed retry, into one
     * immediate run.
     */
    void toogleAbandon() {
        Log.i(TAG, "[toogleAbandon]");
        mHandler.removeMessages(2);
        mHandler.sendEmptyMessage(2);
    }
    
    void toogleClear() {
        Log.i(TAG, "[toogleClear]");
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessage(1);
    }

    /**
     * The check and the add share one locked block, so two threads cannot enqueue the same pair.
     * The drain is kicked even when the pair was already queued.
     */
    void addToClearQueue(IBackupRestoreTransport.DataSet ds, 
            IBackupRestoreTransport.Package pkg) {
        synchronized (mClearQueue) {
            if (!inClearQueue(ds, pkg)) {
                Log.i(TAG, "[addToClearQueue] dataSet[" + ds.deviceID + "]" + 
                    " pkg[" + pkg + "]");
                mClearQueue.add(new ClearItem(ds, pkg));
            }
        }
        toogleClear();
    }

    private void removeFromQueue(ClearItem ci) {
        synchronized (mClearQueue) {
            mClearQueue.remove(ci);
        }
    }

    /**
     * Matching goes by DataSet.isSame and Package.isSame, not by ClearItem identity. The lock is
     * reentrant, so addToClearQueue can call this method while holding it.
     */
    boolean inClearQueue(IBackupRestoreTransport.DataSet ds, 
            IBackupRestoreTransport.Package pkg) {
        synchronized (mClearQueue) {
            for (ClearItem ci : mClearQueue) {
                if (IBackupRestoreTransport.DataSet.isSame(ds, ci.dataSet)
                        && IBackupRestoreTransport.Package.isSame(pkg, ci.pkg)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Makes up to five attempts: the post-increment lets retryCnt be 0 to 4 when checked. Each
     * attempt needs sync to be allowed and Wi-Fi to be connected. A result of 0 or -6 counts as
     * success. Otherwise getRetryInterval gives a sleep in ms, and a negative value stops
     * retrying. The calling thread is blocked while it sleeps.
     */
    private boolean clearCloudPkgFile(IBackupRestoreTransport.DataSet dataSet,
            IBackupRestoreTransport.Package pkg, CloudUtils.RetryIntervalLevel retryIntervalLevel) 
                    throws InterruptedException {
        boolean success = false;
        int retryCnt = 0;
        while (retryCnt++ < 5 && isSyncable() && isWifiConnected()) {
            int ret = clearCloudPkgFileOnce(dataSet, pkg);
            if (ret == 0 || ret == -6) {
                success = true;
                break;
            } else {
                int interval = CloudUtils.getRetryInterval(ret, retryIntervalLevel);
                if (interval < 0) {
                    break;
                } else {
                    Thread.sleep(interval);
                }
            }
        }

        // Only when the cleared data set belongs to this device is the package dropped from
        // SyncHelper's current-device package cache.
        if (success) {
            if (CloudUtils.Device.getUuid().equals(dataSet.deviceID)) {
                SyncHelper.getInstance().removeFromCurrentDevicePkgCache(pkg);
            }
        }

        return success;
    }

    private int clearCloudPkgFileOnce(IBackupRestoreTransport.DataSet dataSet,
            IBackupRestoreTransport.Package pkg) {
        Log.i(TAG, "[clearCloudPkgFile] dataSet[" + dataSet.deviceID + "] " + 
                "pkg[" + pkg + "]");

        // -1000 is returned when no transport is available, and callers pass it to
        // getRetryInterval like any other failure code.
        int ret = -1000;
        IBackupRestoreTransport transport = getTransportService();
        if (transport != null) {
            ret = transport.clearData(dataSet, pkg);
            if (ret == 0 || ret == -6) {
                Log.i(TAG, "[clearCloudPkgFile] dataSet[" + dataSet.deviceID + "] " + 
                    "pkg[" + pkg + "] finished");
            } else {
                Log.e(TAG, "[clearCloudPkgFile] dataSet[" + dataSet.deviceID + "] " + 
                    "pkg[" + pkg + "] fail ret[" + ret + "]");
            }
        }

        return ret;
    }

    boolean clearCloudPkgFile(String pkgName, Condition condition) throws InterruptedException {
        // A null device id makes the three-argument overload clear the package from every listed
        // data set.
        return clearCloudPkgFile(null, pkgName, condition);
    }

    /**
     * Returns false for an empty or null name. Otherwise it starts from true, so it also returns
     * true when no package matches.
     */
    boolean clearCloudPkgFile(String devicdID, String pkgName, Condition condition) 
            throws InterruptedException {
        boolean success = false;
        if (!TextUtils.isEmpty(pkgName)) {
            success = true;
            CloudUtils.RetryIntervalLevel retryIntervalLevel = CloudUtils.RetryIntervalLevel.LEVEL2;
			ArrayList<IBackupRestoreTransport.DataSet> dataSetList = new ArrayList<IBackupRestoreTransport.DataSet>();
            if (devicdID != null) {
                IBackupRestoreTransport.DataSet ds = new IBackupRestoreTransport.DataSet(null, 
                        devicdID, -1L);
                dataSetList.add(ds);
            } else {
                int ret = SyncHelper.getInstance().getDataSetList(dataSetList, condition, 
                        retryIntervalLevel);
                // A listing failure returns before any local info file is removed.
                if (ret != 0 && ret != -6) {
                    return false;
                }
            }

            for (IBackupRestoreTransport.DataSet ds : dataSetList) {   
                // The local info file is removed before the cloud listing, so it goes even when
                // that listing fails.
                SyncHelper.getInstance().removeLocalInfoFile(ds, pkgName);
                
                List<IBackupRestoreTransport.Package> pkgList = new ArrayList<IBackupRestoreTransport.Package>();
                int ret = SyncHelper.getInstance().getPkgList(ds, pkgList, condition,
                        retryIntervalLevel);

                // A failing data set makes the overall result false, but the remaining data sets
                // are still processed.
                if (ret != 0 && ret != -6) {
                    success = false;
                    continue;
                }

                for (IBackupRestoreTransport.Package pkg : pkgList) {
                    // Every listed entry whose BackupUtils.getPkgName matches is cleared, each
                    // with its own retries.
                    if (pkgName.equals(BackupUtils.getPkgName(pkg))) {
                        if (!clearCloudPkgFile(ds, pkg, retryIntervalLevel)) {
                            success = false;
                        }
                    }
                }
            }
        }
        return success;
    }

    private boolean isSyncable() {
        return BackupUtils.isSyncable(mContext);
    }

    private boolean isWifiConnected() {
        return BackupUtils.isWifiConnected(mContext);
    }

    private IBackupRestoreTransport getTransportService() {
        IBackupRestoreTransport srv = CloudDataCenter.getInstance().getTransportService();
        if (srv == null) {
            Log.e(TAG, "[getTransportService] fail");
        }

        return srv;
    }

    /**
     * Prints both collections, each under its own lock, so each section is a consistent snapshot.
     */
    public void dump(PrintWriter pw) {
        pw.println();
        pw.println("CloudGC:");
        synchronized (mAbandonUuids) {
            pw.println("AbandonUuids: size=" + mAbandonUuids.size());
            for (Map.Entry<String, Boolean> entry : mAbandonUuids.entrySet()) {
                pw.println("    AbandonUuid:");
                pw.println("        device: " + entry.getKey());
                pw.println("        hasAddedToClearQueue: " + String.valueOf(entry.getValue()));
            }
        }

        synchronized (mClearQueue) {
            pw.println("ClearQueue: size=" + mClearQueue.size());
            for (ClearItem ci : mClearQueue) {
                pw.println("    ClearItem:");
                pw.println("        dataSet: " + ci.dataSet.deviceID);
                pw.println("        pkg: " + ci.pkg);
            }
        }
    }
}
