package com.miui.backup.nas;

import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.RemoteException;
import com.miui.backup.BackupApp;
import com.miui.backup.Utils;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.dfs.NASVFileOperationUtils;
import com.miui.backup.service.IBRService;
import com.miui.backup.service.IBRServiceListener;
import com.miui.backup.utils.FileUtils;
import com.miui.backup.utils.LogUtils;
import com.xiaomi.dist.file.client.kit.manager.VFile;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class NASTransferService extends Service {

    /**
     * Static, so the flag is shared by every instance of this service and outlives any one of
     * them.
     */
    private static boolean mIsBackupTask = true;
    private int mTaskState = -1;
    private int mBackupState = -1;
    private int mErrorCode = -1;
    private boolean mIsTaskResumed = false;
    private boolean mIsSaveInstance = false;
    private IBRService mBRService;
    /**
     * State machine of this service.
     */
    private NASTransferStateMachine mNasTransferStateMachine;
    /**
     * Handler used to post progress notifications.
     */
    private NASTransferHandler mNasTransferHandler;
    private ExecutorService workExecutor;

    private IBRServiceListener mBRServiceListener = new IBRServiceListener.Stub() {

        @Override
        public void onServiceStateChange(
                int serviceState, int workingStage, int subState, int errCode)
                throws RemoteException {
            // Callbacks carrying errCode 3, or arriving while mTaskState is 1, are dropped whole.
            // Neither this service nor the data center records them, and nothing is notified.
            // Since code 3 returns here, the check below sends message 7 for any other nonzero
            // code.
            if (errCode == 3 || mTaskState == 1) {
                return;
            }
            // The code is stored both here and in the shared data center. The item callbacks check
            // the data center copy for 12 and 18, so both copies must change together.
            mBackupState = workingStage;
            NASBackupDataCenter.getInstance().mBackupState = workingStage;
            mErrorCode = errCode;
            NASBackupDataCenter.getInstance().mErrorCode = errCode;
            LogUtils.d("NASTransferService", "BRService send state to TransferService: workingStage"
                    + workingStage + "err: " + errCode);
            if (mErrorCode != 0 && mErrorCode != 3) {
                mNasTransferStateMachine.sendMessage(7);
            }
            notifTaskStateChanged(workingStage, mTaskState, errCode);
        }

        @Override
        public void onItemTaskStart(String packageName, int feature) throws RemoteException {
            LogUtils.d("NASTransferService", "onItemTaskStart"
                    + "pkgName: " + packageName
                    + "feature: " + feature);
            int index = NASBackupDataCenter.getInstance().
                    getIndexByPackageAndFeature(packageName, feature);
            if (index == -1) {
                LogUtils.e("NASTransferService", "index error, add item."
                        + "packageName: " + packageName
                        + "feature: " + feature);
                return;
            }
            // Error codes 12 and 18 in the data center suppress item start handling. The same test
            // guards both progress callbacks and performErrorState.
            if (NASBackupDataCenter.getInstance().mErrorCode == 12
                    || NASBackupDataCenter.getInstance().mErrorCode == 18) {
                return;
            }
            // This branch follows BackupApp.mIsBackupTask. The item state below follows this
            // class's own static flag.
            if (BackupApp.mIsBackupTask) {
                TaskItem taskItem = NASBackupDataCenter.getInstance().TaskItemsSet.get(index);
                if (taskItem == null) {
                    LogUtils.e("NASTransferService", "taskItem is null, "
                            + "index: " + index
                            + "TaskItemSet.size: "
                            + NASBackupDataCenter.getInstance().TaskItemsSet.size());
                }
                NASBackupDataCenter.getInstance().mCurrentTaskItem = taskItem;
            } else {
                // On restore the current item is kept and only its byte count restarts, so
                // mCurrentTaskItem must already be set.
                NASBackupDataCenter.getInstance().mCurrentTaskItem.completedSize = 0;
            }
            checkBackupMemory(NASBackupDataCenter.getInstance().mCurrentTaskItem.totalSize);
            // Running state is 1 for backup and 7 for restore. notifyProgress and
            // notifyItemChangeProgress use the same pair.
            int itemState = mIsBackupTask ? 1 : 7;

            NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState
                    = itemState;
            // The data center is updated before listeners are told, and the item is persisted
            // last.
            NASBackupDataCenter.getInstance().notifyStateChange();
            NASBackupDataCenter.getInstance().updateTaskProgress();
            notifyItemTaskStateChanged(packageName, feature, itemState);
            notifyItemTaskStart(packageName, feature);

            updateTaskItemToDB(NASBackupDataCenter.getInstance().mCurrentTaskItem);
        }

        @Override
        public void onItemTaskPreload(String packageName, int feature) throws RemoteException {

        }

        @Override
        public void onTransItemsPrepared() throws RemoteException {

        }

        @Override
        public void onItemTaskEnd(String packageName, int feature) throws RemoteException {
            LogUtils.d("NASTransferService", "onDataBackup End" + " pkg: " + packageName + "feature: " + feature);
            int state = mIsBackupTask ? 2 : 8;
            // An item ended while mTaskState is 3 counts as a failure (state 9, error 24) only if
            // it is short on both progress and bytes. Full bytes or progress of 100 keeps the
            // normal end state.
            if (mTaskState == 3
                    && NASBackupDataCenter.getInstance().mCurrentTaskItem.getProgress() < 100
                    && NASBackupDataCenter.getInstance().mCurrentTaskItem.completedSize
                    < NASBackupDataCenter.getInstance().mCurrentTaskItem.totalSize) {
                state = 9;
                NASBackupDataCenter.getInstance().mCurrentTaskItem.error = 24;
            }
            if (mIsBackupTask) {
                int index = NASBackupDataCenter.getInstance().
                        getIndexByPackageAndFeature(packageName, feature);
                if (index == -1) {

                    LogUtils.e("NASTransferService", "index error, add item."
                            + "packageName: " + packageName
                            + "feature: " + feature);
                    return;
                }
                // With no current item, it is recovered from TaskItemsSet by index. If that slot
                // is empty too, the end is ignored.
                if (NASBackupDataCenter.getInstance().mCurrentTaskItem == null) {
                    if (NASBackupDataCenter.getInstance().TaskItemsSet.get(index) != null) {
                        NASBackupDataCenter.getInstance().mCurrentTaskItem =
                                NASBackupDataCenter.getInstance().TaskItemsSet.get(index);
                    } else {
                        return;
                    }
                }
                onItemTaskEndFroBackup(packageName, feature, state);
            } else {
                onItemTaskEndForRestore(packageName, feature, state);
            }
        }

        // Returns true when there is no current item, or when the shared error code is 12 or 18.
        private boolean performErrorState() {
            if (NASBackupDataCenter.getInstance().mCurrentTaskItem == null) {
                LogUtils.e("NASTransferService", "mCurrentTaskItem is null");
                return true;
            }
            return NASBackupDataCenter.getInstance().mErrorCode == 12
                    || NASBackupDataCenter.getInstance().mErrorCode == 18;
        }

        private void onItemTaskEndForRestore(String packageName, int feature, int state) {
            NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState = state;
            // Aggregate progress is recomputed only when mTaskState is outside 1, 3, 4, 5, 7 and
            // 8. The same set appears in onItemTaskEndFroBackup, notifyProgress and
            // notifyItemChangeProgress, and all four must stay identical.
            if (mTaskState != 5
                    && mTaskState != 1
                    && mTaskState != 4
                    && mTaskState != 7
                    && mTaskState != 8
                    && mTaskState != 3) {
                NASBackupDataCenter.getInstance().updateTaskProgress();
            }
            // In task state 5 or 2 the item is marked fully transferred, whatever the last
            // reported byte count was.
            if (mTaskState == 5
                    || mTaskState == 2) {
                NASBackupDataCenter.getInstance().mCurrentTaskItem.completedSize =
                        NASBackupDataCenter.getInstance().mCurrentTaskItem.totalSize;
            }
            NASBackupDataCenter.getInstance().notifyStateChange();

            // The item is persisted before the error check, so the database is updated even when
            // listener notifications are skipped.
            updateTaskItemToDB(NASBackupDataCenter.getInstance().mCurrentTaskItem);

            if (performErrorState()) {
                return;
            }

            notifyItemTaskStateChanged(packageName, feature, state);
            notifyItemTaskEnd(packageName, feature);

            // Message 6 is sent once every item is done.
            if (NASBackupDataCenter.getInstance().isTaskFinished()) {
                LogUtils.d("NASTransferService", "send SM_FINISH message");
                mNasTransferStateMachine.sendMessage(6);
            }
        }

        private void onItemTaskEndFroBackup(String packageName, int feature, int state) {
            addToSendingPaths(packageName, feature);

            changeMmsContactTotalSize();

            NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState = state;
            NASBackupDataCenter.getInstance().notifyStateChange();
            if (mTaskState != 5
                    && mTaskState != 1
                    && mTaskState != 4
                    && mTaskState != 7
                    && mTaskState != 8
                    && mTaskState != 3) {
                NASBackupDataCenter.getInstance().updateTaskProgress();
            }

            //save db, send notify
            updateTaskItemToDB(NASBackupDataCenter.getInstance().mCurrentTaskItem);
            if (performErrorState()) {
                notifyItemTaskStateChanged(packageName, feature, state);
            }

            // Uploads are capped by the size of nasTransferTaskIdMap. Each finished item starts at
            // most one queued item, and only while fewer than 8 transfers are tracked. With 7
            // tracked and 3 queued, one is polled and submitted; the other two wait for later item
            // ends.
            if (NASBackupDataCenter.getInstance().nasTransferTaskIdMap.size() < 8
                    && !NASBackupDataCenter.getInstance().pendingUploadQueue.isEmpty()) {
                TaskItem pendingTaskItem = NASBackupDataCenter.getInstance()
                        .pendingUploadQueue.poll();
                LogUtils.d("NASTransferService", "pendingUploadQueue.poll： " + pendingTaskItem.packageName);
                workExecutor.submit(new uploadTask(NASTransferService.this, pendingTaskItem, true));
            }
        }

        @Override
        public void onItemTaskError(String packageName,
                                    int feature, int errCode) throws RemoteException {
            LogUtils.d("NASTransferService", "onDataBackup Error"
                    + " pkg: " + packageName
                    + "feature: " + feature
                    + "errCode: " + errCode);
            if (NASBackupDataCenter.getInstance().mCurrentTaskItem == null) {
                return;
            }
            // Only the package name is compared, not the feature. On backup a different package
            // switches the current item. On restore the error is recorded on whichever item is
            // current.
            if (!NASBackupDataCenter.getInstance().mCurrentTaskItem.packageName.equals(packageName)) {
                int index = NASBackupDataCenter.getInstance().
                        getIndexByPackageAndFeature(packageName, feature);
                if (index == -1) {
                    LogUtils.e("NASTransferService", "index error, add item."
                            + "packageName: " + packageName
                            + "feature: " + feature);
                    return;
                }
                if (BackupApp.mIsBackupTask) {
                    TaskItem taskItem = NASBackupDataCenter.getInstance().TaskItemsSet.get(index);
                    if (taskItem == null) {
                        LogUtils.e("NASTransferService", "taskItem is null, "
                                + "index: " + index
                                + "TaskItemSet.size: "
                                + NASBackupDataCenter.getInstance().TaskItemsSet.size());
                        return;
                    }
                    NASBackupDataCenter.getInstance().mCurrentTaskItem = taskItem;
                }
            }
            NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState
                    = 9;
            NASBackupDataCenter.getInstance().mCurrentTaskItem.error = errCode;
            // Each call adds one failure, so a repeated error for the same item is counted twice.
            NASBackupDataCenter.getInstance().setFinishedAndFailedCount(
                    NASBackupDataCenter.getInstance().getFinishedAndFailedCount() + 1);
            NASBackupDataCenter.getInstance().notifyErrCodeChange();
            notifyItemTaskError(packageName, feature, errCode);

            // Errors end the task only on restore. On backup, completion comes through the end
            // file in onBackupSendEndFiles.
            if (NASBackupDataCenter.getInstance().isTaskFinished() && !BackupApp.mIsBackupTask) {
                LogUtils.d("NASTransferService", "send SM_FINISH message");
                mNasTransferStateMachine.sendMessage(6);

            }
            updateTaskItemToDB(NASBackupDataCenter.getInstance().mCurrentTaskItem);
            notifyItemTaskStateChanged(packageName, feature,
                    9);

        }

        @Override
        public void onTransItemChange(String pkgName, int feature, int state, int errCode,
                                      long size, long totalSize) throws RemoteException {
            LogUtils.d("NASTransferService", "onTransItemChange"
                    + " pkg: " + pkgName
                    + "feature: " + feature
                    + "state: " + state
                    + "err: " + errCode
                    + "size: " + size
                    + "totalSize: " + totalSize);
            if (NASBackupDataCenter.getInstance().mErrorCode == 12
                    || NASBackupDataCenter.getInstance().mErrorCode == 18) {
                return;
            }
            // A null result means progress and bytes are unchanged, so no notification is sent.
            Integer progress = getProgress(size, totalSize);
            if (progress == null) {
                return;
            }
            notifyItemChangeProgress(pkgName, feature, size, progress);
        }

        @Override
        public void onItemCustomProgressChange(String pkgName, int feature, int timesRemaining, long size,
                                               long totalSize) throws RemoteException {
            if (NASBackupDataCenter.getInstance().mErrorCode == 12
                    || NASBackupDataCenter.getInstance().mErrorCode == 18) {
                return;
            }

            if (NASBackupDataCenter.getInstance().mCurrentTaskItem == null) {
                return;
            }
            Integer progress = getCustomProgress(size, totalSize);
            if (progress == null) {
                return;
            }
            notifyProgress(pkgName, feature, size, progress);
        }

        private void notifyProgress(String pkgName, int feature,
                                    long size, Integer progress) {
            int state = mIsBackupTask ? 1 : 7;
            // An item already failed with state 9 is not moved back to running by late progress.
            if (NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState
                    == 9) {
                return;
            }
            if (NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState != state) {
                NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState = state;
                notifyItemTaskStateChanged(pkgName, feature, state);
            }
            NASBackupDataCenter.getInstance().mCurrentTaskItem.setProgress(progress);
            NASBackupDataCenter.getInstance().mCurrentTaskItem.completedSize = size;
            NASBackupDataCenter.getInstance().notifyProgressChange();
            if (mTaskState != 5
                    && mTaskState != 1
                    && mTaskState != 4
                    && mTaskState != 7
                    && mTaskState != 8
                    && mTaskState != 3) {
                NASBackupDataCenter.getInstance().updateTaskProgress();
            }
            // The listener call is posted to the handler so it runs there instead of on the binder
            // thread.
            mNasTransferHandler.post(() -> notifyProgressChange(pkgName, feature, size));
        }

        private Integer getCustomProgress(float size, long customTotalSize) {
            // a custom total equal to the resume size is replaced by the item's total size
            if (customTotalSize == NASBackupDataCenter.getInstance()
                    .mCurrentTaskItem.resumeSize) {
                customTotalSize = NASBackupDataCenter.getInstance().mCurrentTaskItem.totalSize;
            }
            return getProgress(size, customTotalSize);
        }

        private Integer getProgress(float size, long totalSize) {
            // backup maps to 0..30, restore to 70..100
            float progress = mIsBackupTask
                    ? (size / totalSize) * 30.0F
                    : (size / totalSize) * 30.0F
                            + 70.0F;

            // Worked example: size 100 of total 1024 gives 100/1024*30 = 2.93, so 2 for backup;
            // the same size on restore gives 72.93, so 72. The cast truncates toward zero. A total
            // of 0 gives NaN for size 0, which casts to 0. Any other size over a total of 0 gives
            // Infinity, which casts to Integer.MAX_VALUE. NaN never equals the stored progress, so
            // that case is always reported.
            if (NASBackupDataCenter.getInstance().mCurrentTaskItem != null
                    && (NASBackupDataCenter.getInstance().mCurrentTaskItem.getProgress() != progress
                    || NASBackupDataCenter.getInstance().mCurrentTaskItem.completedSize != size)) {
                return (int) progress;
            }
            return null;
        }

        private void notifyItemChangeProgress(String pkg, int feature,
                                              long size, Integer progress) {
            int state = mIsBackupTask
                    ? 1
                    : 7;
            if (NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState != state) {
                NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState = state;
                notifyItemTaskStateChanged(pkg, feature, state);
            }
            NASBackupDataCenter.getInstance().mCurrentTaskItem.setProgress(progress);
            NASBackupDataCenter.getInstance().mCurrentTaskItem.completedSize = size;
            NASBackupDataCenter.getInstance().notifyProgressChange();
            if (mTaskState != 5
                    && mTaskState != 1
                    && mTaskState != 4
                    && mTaskState != 7
                    && mTaskState != 8
                    && mTaskState != 3) {
                NASBackupDataCenter.getInstance().updateTaskProgress();
            }
            mNasTransferHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyProgressChange(pkg, feature, size);
                }
            });
        }

        @Override
        public void onProgressChange(String pkgName, int timesRemaining, long size)
                throws RemoteException {
        }

        @Override
        public void onTransSdDataChange(String pkgName, int timesRemaining, long size)
                throws RemoteException {
        }

        @Override
        public boolean canHandcanHandleleRemoteDisconnected() throws RemoteException {
            return false;
        }

        @Override
        public int getCategoryImageOrVideoSelectedStatus(int type) throws RemoteException {
            return 0;
        }
    };
    /**
     * Connection to the BR service.
     */
    private final ServiceConnection mBRServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtils.d("NASTransferService", "BRService onServiceConnected: "
                    + mNasTransferStateMachine.getCurrentState());
            mBRService = IBRService.Stub.asInterface(service);
            // Returning here skips message 4, so the state machine does not advance without a
            // service.
            if (mBRService == null) {
                return;
            }
            try {
                mBRService.registerBRListener(mBRServiceListener);
            } catch (RemoteException e) {
                LogUtils.e("NASTransferService", "registerBRListener error", e);
            }

            // The database is initialized only on a fresh start, neither resumed nor restored from
            // a saved instance.
            if (!mIsTaskResumed && !mIsSaveInstance) {
                LogUtils.d("NASTransferService", "initNASTransferDataBase");
                initNASTransferDataBase();
            }

            // Message 4 is sent after the listener is registered, so callbacks caused by the next
            // state are received.
            mNasTransferStateMachine.sendMessage(4);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtils.d("NASTransferService", "BRService onServiceDisconnected");
            try {
                mBRService.unregisterBRListener(mBRServiceListener);
            } catch (RemoteException e) {
                LogUtils.e("NASTransferService", "remoteException", e);
            }
            mBRService = null;
        }
    };

    /**
     * Dumps every row of nas_items to the log. It changes nothing.
     */
    public void testTransferDateBaseNormal(){
        LogUtils.d("NASTransferService"," ====== start read FromDB ======");
        NASBackupDataBase dbReader = NASBackupDataBase.getInstance(this);
        SQLiteDatabase db = dbReader.getReadableDatabase();
        // Columns are read by position, so the getters below must follow this projection order.
        Cursor cursor = db.query(
                "nas_items",
                new String[]{"p_n",
                        "b_f_p",
                        "s_f_p",
                        "r_f_p",
                        "f",
                        "b_s",
                        "b_e",
                        "t",
                        "tr_i",
                        "t_s",
                        "tr_s",
                        "p",
                        "c_t_i",
                        "tr_t_i"},
                null, null, null, null, null);
        while(cursor.moveToNext()){
            LogUtils.d("NASTransferService", "taskItems info: "
                    +" 1: " + cursor.getString(0)
                    +" 2: " + cursor.getString(1)
                    +" 3:  " + cursor.getString(2)
                    +" 4: "  + cursor.getString(3)
                    +" 5: "  + cursor.getInt(4)
                    +" 6: "  + cursor.getInt(5)
                    +" 7: " + cursor.getInt(6)
                    +" 8: " + cursor.getInt(7)
                    +" 9: " + cursor.getString(8)
                    +" 10: " + cursor.getLong(9)
                    +" 11: " + cursor.getLong(10)
                    +" 12:" + cursor.getInt(11)
                    +" 13: " +  cursor.getInt(12)
                    + "14: " +  cursor.getString(13) + "\n");
        }
        cursor.close();
        LogUtils.d("NASTransferService"," ====== finish read FromDB ======");
    }

    private void transferMmsContactCountToSize(TaskItem taskItem){
        // for SMS/MMS and contacts the backup file size is read from the remote file list
        if(("com.android.mms".equals(taskItem.packageName)
                && (taskItem.feature == 1 || taskItem.feature == 2))
        || ("com.android.contacts".equals(taskItem.packageName)
                && (taskItem.feature == 1 || taskItem.feature == 2))){
            String remoteFilePath = taskItem.remoteFilePath;
            // remoteFilePath must contain a separator. The part before the last one is the folder
            // to list, and the rest is the file name looked up in it.
            int index = remoteFilePath.lastIndexOf(File.separator);
            String backupPath = remoteFilePath.substring(0, index);
            String fileName = remoteFilePath.substring(remoteFilePath.lastIndexOf(File.separator) + 1);
            VFile vFolder = DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + backupPath);
            List<VFile> vFiles = NASVFileOperationUtils.list(vFolder, 1);
            // The size stays 0 when no listed entry has that name.
            long fileSize = 0;
            for (int i = 0; i < vFiles.size(); i++){
                VFile vFile = vFiles.get(i);
                if (vFile.getDisplayName().equals(fileName)){
                    fileSize = vFile.getFileSize();
                    break;
                }
            }

            taskItem.bakFileSize = fileSize;
            LogUtils.d("NASTransferService", "mms bakFileSize: " + fileSize);

        }
    }

    private void clearTempFile() {
        String bakRootName = Utils.generateBakRootFileName(this, NASBackupDataCenter.getInstance().getNasBackupTime());
        String tempPath = NASBackupUtils.NAS_BACKUP_LOCAL_TEMP_PATH + File.separator
                + DistFileClientService.getInstance().mDeviceId + File.separator + bakRootName;
        if (!tempPath.isEmpty()) {
            File[] files = new File(tempPath).listFiles();
            // listFiles returns null for a missing folder, which the loop tolerates. Only the
            // folder's direct entries are deleted; the folder itself is kept.
            for (int i = 0; files != null && i < files.length; i++) {
                FileUtils.deleteFile(files[i]);
            }
        }
    }

    /**
     * Handles the result of the descriptor and end files; returns true when the item was one of them.
     * A failed transfer is retried once before the task is put into the error state.
     */
    private boolean onBackupSendEndFiles(TaskItem taskItem, int result) {
        if (taskItem.getTitle().equals("descript.xml")) {
            if (result == 0) {
                // The finished item is dropped from the item set and the task id map, freeing an
                // upload slot before the next file is sent.
                NASBackupDataCenter.getInstance().TaskItemsSet.remove(taskItem);
                NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(taskItem.transferTaskId);
                LogUtils.d("NASTransferService", "finish xml file ,transfer to send end file");
                sendEndFileToNAS();
            } else if (NASBackupDataCenter.getInstance().mCurrentTaskItem.getTransferRetryCount() < 1) {
                NASBackupDataCenter.getInstance().mCurrentTaskItem
                        .setTransferRetryCount(NASBackupDataCenter.getInstance().mCurrentTaskItem
                        .getTransferRetryCount() + 1);
                sendDescriptorXMLToNas();
            } else {
                mErrorCode = 11;
                NASBackupDataCenter.getInstance().mErrorCode = 11;
                mNasTransferStateMachine.sendMessage(7);
            }
            return true;
        }
        // The end file follows the descriptor. Its success sends message 6, which finishes the
        // task.
        if (taskItem.getTitle().equals("end")) {
            if (result == 0) {
                NASBackupDataCenter.getInstance().TaskItemsSet.remove(taskItem);
                NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(taskItem.transferTaskId);
                LogUtils.d("NASTransferService", "finish end file ,transfer to finish state");
                mNasTransferStateMachine.sendMessage(6);
            } else if (NASBackupDataCenter.getInstance().mCurrentTaskItem.getTransferRetryCount() < 1) {
                NASBackupDataCenter.getInstance().mCurrentTaskItem
                        .setTransferRetryCount(NASBackupDataCenter.getInstance().mCurrentTaskItem
                        .getTransferRetryCount() + 1);
                sendEndFileToNAS();
            } else {
                mErrorCode = 11;
                NASBackupDataCenter.getInstance().mErrorCode = 11;
                mNasTransferStateMachine.sendMessage(7);
            }
            return true;
        }
        return false;
    }
}
