package com.miui.backup.nas;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import com.miui.backup.BackupApp;
import com.miui.backup.Customization;
import com.miui.backup.NotificationUtils;
import com.miui.backup.R;
import com.miui.backup.StorageUtils;
import com.miui.backup.Utils;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.IBRService;
import com.miui.backup.utils.LogUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class NASTransferService extends Service {
    /**
     * This flag is static, so it is shared by every instance of the service. It is separate from
     * BackupApp.mIsBackupTask, which other methods here read instead.
     */
    private static boolean mIsBackupTask = true;
    private IBRService mBRService;
    private final RemoteCallbackList<INASTransferServiceListener> mRemoteCallbackList = new RemoteCallbackList<>();
    private String mDescriptorPath = "";
    private NASTransferStateMachine mNasTransferStateMachine;
    private NotificationManager mNotificationManager;
    private final AtomicBoolean mPendingTransferLock = new AtomicBoolean(false);
    /**
     * -1 means not yet set for the task state, the backup state and the error code alike.
     */
    private int mTaskState = -1;
    private int mBackupState = -1;
    private int mErrorCode = -1;
    private ExecutorService workExecutor;

    private void notifyAbortNotification() {
        stopForeground(true);
        // All earlier notifications are cleared before the failure notice is posted, so only the
        // abort notice remains.
        this.mNotificationManager.cancelAll();
        int tickerId = mIsBackupTask ? R.string.backup_failed : R.string.restore_failed;
        int titleId = mIsBackupTask ? R.string.nas_backup_progress_title : R.string.nas_restore_progress_title;
        PendingIntent pendingIntent = null;
        if (DistFileClientService.getInstance().mConnectType == 1 || DistFileClientService.getInstance().mConnectType == 2) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("xiaomi_station://detail?page=XMApplicationBackupPage"));
            intent.setFlags(536870912);
            // 67108864 is FLAG_IMMUTABLE, and 536870912 on the intent is FLAG_ACTIVITY_SINGLE_TOP.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 67108864);
        } else {
            Intent intent2 = NotificationUtils.getIntent(this, ProgressPageActivity.class);
            intent2.putExtra("action", "com.miui.backup.activity.ACTION_VIEW_BRRESULT");
            intent2.putExtra("extra_title", titleId);
            intent2.putExtra("extra_is_backup", mIsBackupTask);
            intent2.putExtra("extra_type", 6);
            intent2.putExtra("extra_last_task_state", NASBackupDataCenter.getInstance().mBackupState);
            intent2.putExtra("extra_last_workingstage", NASBackupDataCenter.getInstance().mTaskState);
            intent2.putExtra("extra_last_errcode", NASBackupDataCenter.getInstance().mErrorCode);
            intent2.putExtra("isNasBackup", true);
            // 201326592 is FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT. A PendingIntent already cached
            // for request code 0 therefore takes these fresh result extras instead of keeping
            // stale ones.
            pendingIntent = PendingIntent.getActivity(this, 0, intent2, 201326592);
        }
        this.mNotificationManager.notify(R.string.apps_item_desc, NotificationUtils.createNotification(this, tickerId, R.string.task_canceled_all_local, pendingIntent, true));
    }

    private void initNASTransferDataBase() {
        long startTime = System.currentTimeMillis();
        // The table is reset before the new rows are written, so rows from a previous task never
        // mix with this one.
        NASBackupDataBase.getInstance(this).resetNASTable();
        SQLiteDatabase db = NASBackupDataBase.getInstance(this).getWritableDatabase();
        ContentValues value = new ContentValues();
        Utils.sleepQuietly(500L);
        // Item rows and the single task row commit together. If anything throws, endTransaction
        // rolls all of them back. A failed insert returns -1 rather than throwing, and so does not
        // abort the loop.
        db.beginTransaction();
        try {
            for (int i = 0; i < NASBackupDataCenter.getInstance().TaskItemsSet.size(); i++) {
                TaskItem item = NASBackupDataCenter.getInstance().TaskItemsSet.get(i);
                LogUtils.d("NASTransferService", "item: " + item);
                value.put("p_n", item.packageName);
                value.put("b_f_p", item.bakFilePath);
                value.put("s_f_p", item.splitApkPath);
                value.put("r_f_p", item.remoteFilePath);
                value.put("f", Integer.valueOf(item.feature));
                value.put("b_s", Integer.valueOf(item.nasTaskState));
                // Error, transferred size and progress always start at 0 in a fresh row. Later
                // values come only from updateTaskItemToDB.
                value.put("b_e", 0);
                value.put("t", Integer.valueOf(item.type));
                value.put("c_t_i", Integer.valueOf(item.mCurrentTransferIndex));
                value.put("tr_i", item.getTaskId());
                value.put("t_s", Long.valueOf(item.totalSize));
                value.put("tr_s", 0);
                value.put("p", 0);
                value.put("tr_t_i", item.transferTaskId);
                value.put("tr_c_s", Long.valueOf(item.completedSize));
                db.insert("nas_items", null, value);
                // The ContentValues object is reused, so it is cleared after each insert to keep
                // columns from one row out of the next.
                value.clear();
            }
            // The time is refreshed only for a backup. A restore stores whatever backup time the
            // data center already holds.
            if (BackupApp.mIsBackupTask) {
                NASBackupDataCenter.getInstance().setNasBackupTime(System.currentTimeMillis());
            }
            value.put("t_d_i", DistFileClientService.getInstance().mDeviceId);
            value.put("t_d_n", DistFileClientService.getInstance().mDeviceName);
            value.put("t_d_p", this.mDescriptorPath);
            value.put("t_i_b", Integer.valueOf(mIsBackupTask ? 1 : 0));
            value.put("t_b_t", Long.valueOf(NASBackupDataCenter.getInstance().getNasBackupTime()));
            value.put("t_ts", Long.valueOf(NASBackupDataCenter.getInstance().mTotalTaskSize));
            db.insert("nas_task", null, value);
            db.setTransactionSuccessful();
            value.clear();
        } finally {
            db.endTransaction();
        }
        LogUtils.d("NASTransferService", "write db time:" + (System.currentTimeMillis() - startTime));
    }

    private void updateTaskItemToDB(TaskItem item) {
        LogUtils.d("NASTransferService", "updateTaskItemToDB" + item);
        if (item != null) {
            SQLiteDatabase db = NASBackupDataBase.getInstance(this).getWritableDatabase();
            ContentValues value = new ContentValues();
            value.put("b_s", Integer.valueOf(item.nasTaskState));
            value.put("b_e", Integer.valueOf(item.error));
            value.put("tr_t_i", item.transferTaskId);
            value.put("s_f_p", item.splitApkPath);
            value.put("b_f_p", item.bakFilePath);
            value.put("r_f_p", item.remoteFilePath);
            value.put("c_t_i", Integer.valueOf(item.mCurrentTransferIndex));
            value.put("tr_s", Long.valueOf(item.transferSize));
            value.put("p", Integer.valueOf(item.getProgress()));
            value.put("tr_c_s", Long.valueOf(item.completedSize));
            db.beginTransaction();
            try {
                // Rows are matched by task id. A task id with no row updates nothing, and package,
                // feature, type and total size are never changed here.
                db.update("nas_items", value, "tr_i = ?", new String[]{item.getTaskId()});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private String getFailedReasonByErrorCode() {
        int i = this.mErrorCode;
        // Only codes 11, 12, 15, 18 and 19 have a reason text. Any other code, including the
        // initial -1, yields an empty string.
        if (i == 19) {
            return "账号解绑";
        }
        if (i == 18) {
            return "手机空间不足";
        }
        if (i == 15) {
            return "手动取消";
        }
        if (i == 12) {
            return "智能存储设备空间不足";
        }
        if (i != 11) {
            return "";
        }
        return "连接断开";
    }

    private String getBackupFinishFilePath(String packName, int feature) {
        String backupDirPath;
        String finishFilePath = null;
        try {
            // On a RemoteException the fallback takes the first entry that File.list returns under
            // the device directory, and that order is not defined. With no entries the result is
            // an empty string.
            backupDirPath = this.mBRService.getCurrentBackupRootPath();
        } catch (RemoteException e) {
            LogUtils.e("NASTransferService", "getCurrentBackupRootPath error" + e.getMessage());
            backupDirPath = Utils.getBackupRootPath(this, 6) + File.separator + DistFileClientService.getInstance().mDeviceId;
            String[] files = new File(backupDirPath).list();
            if (files == null || files.length == 0 || files[0] == null) {
                return "";
            }
            backupDirPath = backupDirPath + files[0];
        }
        // "files_for_backup" is the only name that gets a fixed zip path. Every other package goes
        // through Utils.generateBakFileName.
        if (!"files_for_backup".equals(packName)) {
            finishFilePath = Utils.generateBakFileName(this, backupDirPath, packName, feature);
        } else {
            finishFilePath = backupDirPath + File.separator + "backup_" + Utils.getZipSuffixType(packName, feature) + ".zip";
        }
        return finishFilePath;
    }

    private boolean checkBackupMemory(long size) {
        long lestSize = StorageUtils.getAvailableStorageSpace();
        // This needs a strict 1,000,000,000 bytes of headroom on the phone beyond size. For
        // example, a 500,000,000-byte backup requires more than 1,500,000,000 bytes free.
        if (lestSize > 1000000000L + size) {
            return true;
        }
        LogUtils.d("NASTransferService", "lowMemory");
        // The error code is written both here and in the shared data center before message 2 is
        // sent, so readers of either copy see the same code.
        this.mErrorCode = 18;
        NASBackupDataCenter.getInstance().mErrorCode = 18;
        this.mNasTransferStateMachine.sendMessage(2);
        return false;
    }

    private boolean checkMemory(long size) {
        long lestSize = StorageUtils.getAvailableStorageSpace();
        long currentTransferSize = NASBackupDataCenter.getInstance().getCurrentTransferSize();
        if (BackupApp.mIsBackupTask) {
            DistFileClientService.getInstance().getSharePathInfo(1);
            long deviceAvailableSize = DistFileClientService.getInstance().mDeviceInfo.getAvailableSize();
            // A non-positive available size on the remote device is treated as unknown and lets
            // the transfer proceed. Otherwise the device needs 1,000,000,000 bytes of headroom
            // beyond size plus what is already in flight.
            if (deviceAvailableSize <= 0 || deviceAvailableSize > size + currentTransferSize + 1000000000L) {
                return true;
            }
            LogUtils.d("NASTransferService", "lowMemory");
            this.mErrorCode = 12;
            NASBackupDataCenter.getInstance().mErrorCode = 12;
            this.mNasTransferStateMachine.sendMessage(2);
            return false;
        }
        long restoreSize = 0;
        if (NASBackupDataCenter.getInstance().mCurrentTaskItem != null) {
            // A restore reserves 1.2 times the current item's total size on top of the other
            // amounts. For example, a total of 1,000,000,000 bytes reserves 1,200,000,000 bytes,
            // so with size and currentTransferSize both 0 more than 2,200,000,000 bytes must be
            // free.
            restoreSize = (long) (((double) NASBackupDataCenter.getInstance().mCurrentTaskItem.totalSize) * 1.2d);
        }
        if (lestSize > 1000000000L + size + currentTransferSize + restoreSize) {
            LogUtils.d("NASTransferService", "lestSize: " + lestSize + "currentTransferSize" + currentTransferSize);
            return true;
        }
        LogUtils.d("NASTransferService", "lowMemorylestSize: " + lestSize + "currentTransferSize" + currentTransferSize + "size: " + size + "restoreSIze: " + restoreSize);
        this.mErrorCode = 18;
        NASBackupDataCenter.getInstance().mErrorCode = 18;
        this.mNasTransferStateMachine.sendMessage(2);
        return false;
    }

    private boolean checkIsAbortState() {
        // Task state 3 is the only value treated as aborted.
        return this.mTaskState == 3;
    }

    public void executeReUploadTask(TaskItem item) {
        // Tasks are submitted and their Futures are dropped, so an exception inside a task stays
        // in its Future and never reaches this service. workExecutor must be set before any
        // execute call.
        this.workExecutor.submit(new reUploadToNasTask(this, item));
    }

    public void executeDownloadTask(TaskItem downloadFileName) {
        this.workExecutor.submit(new downloadFromNasTask(this, downloadFileName, true));
    }

    public void executeReDownloadTask(TaskItem downloadFileName, long offset) {
        this.workExecutor.submit(new ReDownloadTask(this, downloadFileName, offset));
    }

    private void restoreItemsState() {
        for (int i = 0; i < NASBackupDataCenter.getInstance().TaskItemsSet.size(); i++) {
            TaskItem item = NASBackupDataCenter.getInstance().TaskItemsSet.get(i);
            if (!(item.nasTaskState == 8 || item.nasTaskState == 4)) {
                // Items in state 8 or 4 are kept as they are. Any other item is reset to state 0
                // only when its error is above 20 or at most 1, so errors 2 to 20 survive a
                // restore of state.
                if (item.error > 20 || item.error <= 1) {
                    item.nasTaskState = 0;
                    item.error = 0;
                    notifyItemTaskStateChanged(item.packageName, item.feature, item.nasTaskState);
                }
            }
        }
    }

    private void addToSendingPaths(String packName, int feature) {
        if (mIsBackupTask) {
            String backupFinishFilePath = "";
            try {
                if (this.mBRService != null) {
                    BRItem[] items = this.mBRService.getBRItems();
                    if (items != null) {
                        for (BRItem brItem : items) {
                            // If several items match, the last match wins. When no item has a
                            // path, the path is derived from the backup root.
                            if (TextUtils.equals(brItem.packageName, packName) && brItem.feature == feature) {
                                backupFinishFilePath = brItem.bakFilePath;
                            }
                        }
                    }
                    if (TextUtils.isEmpty(backupFinishFilePath)) {
                        backupFinishFilePath = getBackupFinishFilePath(packName, feature);
                    }
                }
            } catch (RemoteException e) {
                // A binder failure is rethrown unchecked and stops this call before anything is
                // queued.
                throw new RuntimeException(e);
            }
            synchronized (this.mPendingTransferLock) {
                // The check and the add happen under one lock so that two callers finishing the
                // same file cannot both queue it. Duplicates are detected by the path string
                // alone.
                if (NASBackupDataCenter.getInstance().nasTransferPathList.contains(backupFinishFilePath)) {
                    return;
                }
                NASBackupDataCenter.getInstance().nasTransferPathList.add(backupFinishFilePath);
            }
            LogUtils.d("NASTransferService", "backupFinishFilePath" + backupFinishFilePath);
            addSendingPath(packName, feature, backupFinishFilePath);
        }
    }

    private static void addSendingPath(String packName, int feature, String finishFilePath) {
        // An empty path, or no current task item, makes this a no-op. An unknown package and
        // feature pair is logged and dropped.
        if (!TextUtils.isEmpty(finishFilePath) && NASBackupDataCenter.getInstance().mCurrentTaskItem != null) {
            int itemIndex = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(packName, feature);
            if (itemIndex == -1) {
                LogUtils.e("NASTransferService", "index error, add item.packageName: " + packName + "feature: " + feature);
                return;
            }
            TaskItem item = NASBackupDataCenter.getInstance().TaskItemsSet.get(itemIndex);
            item.bakFilePath = finishFilePath;
            // The paths go onto the current task item's sendingList, not onto the item found by
            // package and feature, so this relies on both being the same entry.
            NASBackupDataCenter.getInstance().mCurrentTaskItem.sendingList.add(item.bakFilePath);
            if (packName.equals(Customization.WECHAT_PKG_NAME) || packName.equals(Customization.QQ_PKG_NAME)) {
                String baseDir = NASBackupDataCenter.getInstance().mCurrentTaskItem.bakFilePath;
                // baseDir must contain a separator, since lastIndexOf returning -1 makes substring
                // throw. For example, "/a/b/x.bak" gives "/a/b", so the extra archive becomes
                // "/a/b/backup_wechat.zip".
                String fileDirPath = baseDir.substring(0, baseDir.lastIndexOf(File.separator));
                if (packName.equals(Customization.WECHAT_PKG_NAME)) {
                    String extraSendFiles = fileDirPath + File.separator + "backup_wechat.zip";
                    LogUtils.d("NASTransferService", "extraSendFiles,add: " + extraSendFiles);
                    NASBackupDataCenter.getInstance().mCurrentTaskItem.sendingList.add(extraSendFiles);
                } else {
                    String extraSendFiles2 = fileDirPath + File.separator + "backup_qq.zip";
                    NASBackupDataCenter.getInstance().mCurrentTaskItem.sendingList.add(extraSendFiles2);
                }
            }
            // A split APK travels with its item whenever a path is set.
            if (item.splitApkPath != null && !item.splitApkPath.isEmpty()) {
                NASBackupDataCenter.getInstance().mCurrentTaskItem.sendingList.add(item.splitApkPath);
            }
            LogUtils.d("NASTransferService", "pendingUploadQueue.add： " + item.packageName);
            NASBackupDataCenter.getInstance().pendingUploadQueue.add(item);
        }
    }

    private void changeMmsContactTotalSize() {
        // Only mms and contacts with feature 1 or 2 take their size from the file on disk. If the
        // file is missing, the old size stays. This needs mCurrentTaskItem to be non-null.
        if (("com.android.mms".equals(NASBackupDataCenter.getInstance().mCurrentTaskItem.packageName) && (NASBackupDataCenter.getInstance().mCurrentTaskItem.feature == 1 || NASBackupDataCenter.getInstance().mCurrentTaskItem.feature == 2)) || ("com.android.contacts".equals(NASBackupDataCenter.getInstance().mCurrentTaskItem.packageName) && (NASBackupDataCenter.getInstance().mCurrentTaskItem.feature == 1 || NASBackupDataCenter.getInstance().mCurrentTaskItem.feature == 2))) {
            File bakFile = new File(NASBackupDataCenter.getInstance().mCurrentTaskItem.bakFilePath);
            if (bakFile.exists()) {
                NASBackupDataCenter.getInstance().mCurrentTaskItem.bakFileSize = bakFile.length();
                LogUtils.d("NASTransferService", "reset totalSize" + bakFile.length());
            }
        }
    }

    private void notifyItemTaskStart(String packageName, int feature) {
        // RemoteCallbackList allows only one broadcast at a time, so every notifier holds this
        // lock. A RemoteException from one listener is logged and the loop goes on. Any other
        // throwable still closes the broadcast before it propagates.
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onItemTaskStart(packageName, feature);
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifyItemTaskStart", e);
                } catch (Throwable th) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw th;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifTaskStateChanged(int state, int backupState2, int errorCode) {
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onTaskStateChanged(state, backupState2, errorCode);
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifTaskStateChanged", e);
                } catch (Throwable th) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw th;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifyItemTaskStateChanged(String packageName, int feature, int state) {
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onItemTaskItemStateChanged(packageName, feature, state);
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifyItemTaskStateChanged", e);
                } catch (Throwable th) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw th;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifyProgressChange(String packageName, int feature, long completedSize) {
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onProgressChange(packageName, feature, completedSize);
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifyProgressChange", e);
                } catch (Throwable th) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw th;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifyItemTaskEnd(String packageName, int feature) {
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onItemTaskEnd(packageName, feature);
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifyItemTaskEnd", e);
                } catch (Throwable th) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw th;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    private void fetchNextRestoreTaskForError() {
        TaskItem nextItem = NASBackupDataCenter.getInstance().pendingUploadQueue.poll();
        if (nextItem != null) {
            // The polled item is gone from the queue even though the download runs later on the
            // executor.
            this.workExecutor.submit(new downloadFromNasTask(this, nextItem, true));
        }
    }

    private void notifyItemTaskError(String packageName, int feature, int errorCode) {
        // Once all tasks are finished, message 6 is sent before listeners hear of the error.
        // During a restore, an error otherwise starts the next queued item so the run keeps going.
        if (NASBackupDataCenter.getInstance().isTaskFinished()) {
            LogUtils.d("NASTransferService", "send SM_FINISH message");
            this.mNasTransferStateMachine.sendMessage(6);
        } else if (!BackupApp.mIsBackupTask) {
            fetchNextRestoreTaskForError();
        }
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onItemTaskError(packageName, feature, errorCode);
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifyItemTaskError", e);
                } catch (Throwable th) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw th;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifyServiceStateChange() {
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    // Listeners receive -1 in all four positions. No real state values are passed.
                    this.mRemoteCallbackList.getBroadcastItem(i).onServiceStateChange(-1, -1, -1, -1);
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifyServiceStateChange", e);
                } catch (Throwable th) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw th;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifySuspendConnectFailed() {
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onSuspendConnectFailed();
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifyServiceStateChange", e);
                } catch (Throwable th) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw th;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }
}
