package com.miui.backup.nas;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import com.miui.backup.BackupApp;
import com.miui.backup.NotificationUtils;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.dfs.NASVFileOperationUtils;
import com.miui.backup.service.BRService;
import com.miui.backup.service.IBRService;
import com.miui.backup.utils.LogUtils;
import com.xiaomi.dist.file.client.kit.manager.VFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class NASTransferService extends Service {
    private IBRService mBRService;
    private NASTransferStateMachine mNasTransferStateMachine;
    private ExecutorService workExecutor;
    /**
     * Sentinel compared by reference (==) in uploadTask and fetchNextTaskItem. Only this instance
     * stops the upload chain; another TaskItem built with the same arguments is treated as real
     * work.
     */
    private TaskItem POISON_PILL = new TaskItem("0", 0);
    private int mTaskState = -1;
    private static boolean mIsBackupTask = true;
    private boolean mIsAutoBackup = false;
    private boolean mIsTaskResumed = false;
    private boolean mIsSaveInstance = false;

    /**
     * Order matters here. secondUpload runs first so an item with several files is counted only
     * once, after its last file. The DB write comes before uploadTask because uploadTask can block
     * for up to 20 minutes.
     */
    private void onBackupTransferToNasFinish(final TaskItem taskItem) {
        if (secondUpload(taskItem)) {
            return;
        }
        int nasState = getTransferState(taskItem);
        NASBackupDataCenter.getInstance()
                .setFinishedAndFailedCount(NASBackupDataCenter.getInstance().getFinishedAndFailedCount() + 1);
        notifyItemTaskStateChanged(taskItem.packageName, taskItem.feature, nasState);
        notifyItemTaskEnd(taskItem.packageName, taskItem.feature);
        taskItem.nasTaskState = nasState;
        NASBackupDataCenter.getInstance().notifyStateChange();
        // Progress is recalculated only when mTaskState is none of 1, 3, 4, 5, 7 or 8. The initial
        // value -1 passes this check.
        if(mTaskState != 5
                && mTaskState != 1
                && mTaskState != 4
                && mTaskState != 7
                && mTaskState != 8
                && mTaskState != 3){
            NASBackupDataCenter.getInstance().updateTaskProgress();
        }
        updateTaskItemToDB(taskItem);
        uploadTask(taskItem);
    }

    /**
     * packageName must not be null, because equals is called on it. System items (other than
     * files_for_backup), and mms or contacts with feature 1 or 2, keep their real completedSize.
     * All other items count as fully transferred. This always returns 4 and sets progress to 100.
     */
    private int getTransferState(TaskItem taskItem) {
        if (!(taskItem.packageName.equals("files_for_backup")) && isIsSystemApp(taskItem, 4)
                || "com.android.mms".equals(taskItem.packageName) && (taskItem.feature == 1 || taskItem.feature == 2)
                || "com.android.contacts".equals(taskItem.packageName) && (taskItem.feature == 1 || taskItem.feature == 2)) {
            taskItem.transferSize = taskItem.completedSize;
        } else {
            taskItem.transferSize = taskItem.totalSize;
            taskItem.completedSize = taskItem.totalSize;
        }
        taskItem.setProgress(100);
        return 4;
    }

    /**
     * Returns true while the item still has files left. resumeSize keeps the bytes already sent so
     * the next file's progress builds on them. The old transfer id leaves the map before the next
     * file gets a new one.
     */
    private boolean secondUpload(TaskItem taskItem) {
        if (!taskItem.isItemTransferFinished()) {
            // the item still has further files to transfer
            taskItem.mCurrentTransferIndex++;
            taskItem.resumeSize = taskItem.transferSize;
            NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(taskItem.transferTaskId);
            LogUtils.d("NASTransferService", "send extraFiles: " + taskItem.getCurrentTransferPath());
            workExecutor.submit(new uploadTask(this, taskItem, true));
            return true;
        }
        return false;
    }

    /**
     * Runs after each finished item. It drops the item's transfer id, then either sends the
     * descriptor when every item is done, or waits up to 20 minutes for the next queued item. The
     * wait can end on an item, the poison pill, a timeout or an interrupt.
     */
    private void uploadTask(TaskItem finishedTask) {
        LogUtils.d("NASTransferService", "enter isTaskFinished nasState: " + finishedTask.nasTaskState + "packageName: " + finishedTask.packageName);
        NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(finishedTask.transferTaskId);
        if (NASBackupDataCenter.getInstance().isTaskFinished()) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                LogUtils.e("NASTransferService", "interrupt exception", e);
            }
            sendDescriptorXMLToNas();
            return;
        }

        // Check if there are pending tasks to be added
        if (!NASBackupDataCenter.getInstance().mHasPendingTask && NASBackupDataCenter.getInstance().pendingUploadQueue.isEmpty()) {
            return;
        }

        // if waiting is interrupted, the finished task is submitted again
        TaskItem nextTask = finishedTask;
        try {
            nextTask = NASBackupDataCenter.getInstance().pendingUploadQueue.poll(20, TimeUnit.MINUTES);
            if (nextTask == POISON_PILL) {
                LogUtils.d("NASTransferService", "poison pill, return");
                return;
            }
        } catch (InterruptedException e) {
            LogUtils.e("NASTransferService", "InterruptedException", e);
        }
        // If the executor was shut down while this thread waited, the item goes back onto the
        // queue so it is not lost. Submitting to a shut-down executor would throw
        // RejectedExecutionException.
        if (workExecutor.isShutdown() && nextTask != null) {
            NASBackupDataCenter.getInstance().pendingUploadQueue.add(nextTask);
            return;
        }
        workExecutor.submit(new uploadTask(this, nextTask, true));
    }

    private void onRestoreTransferToNasFinish(final TaskItem taskItem) {
        if (restoreSecondDownload(taskItem)) {
            return;
        }
        int nasState = getState(taskItem);
        NASBackupDataCenter.getInstance()
                .setFinishedAndFailedCount(NASBackupDataCenter.getInstance().getFinishedAndFailedCount() + 1);
        notifyItemTaskStateChanged(taskItem.packageName, taskItem.feature, nasState);
        onRestoreTransferToNasFinish2(taskItem);
    }

    /**
     * Always returns 6. completedSize is forced to totalSize only for items outside the system,
     * mms and contacts group.
     */
    private int getState(TaskItem taskItem) {
        if (!(taskItem.packageName.equals("files_for_backup")) && isIsSystemApp(taskItem, 6)
                || "com.android.mms".equals(taskItem.packageName) && (taskItem.feature == 1 || taskItem.feature == 2)
                || "com.android.contacts".equals(taskItem.packageName) && (taskItem.feature == 1 || taskItem.feature == 2)) {
            taskItem.transferSize = taskItem.totalSize;
        } else {
            taskItem.transferSize = taskItem.totalSize;
            taskItem.completedSize = taskItem.totalSize;
        }
        return 6;
    }

    private boolean restoreSecondDownload(final TaskItem taskItem) {
        if (!taskItem.isItemTransferFinished()) {
            // the item still has further files to transfer
            taskItem.mCurrentTransferIndex++;
            taskItem.resumeSize = taskItem.transferSize;
            LogUtils.d("NASTransferService", "send extraFiles: " + taskItem.getCurrentTransferPath());
            NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(taskItem.transferTaskId);
            workExecutor.submit(new downloadFromNasTask(this, taskItem, true));
            return true;
        }
        return false;
    }

    /**
     * The marker lives under .AllBackup when mConnectType is 0, otherwise under .AppBackup. The
     * rmdir runs on a new thread, so the caller does not wait for the remote delete.
     */
    private void removeRestoringFile() {//restore完成之后使用
        String backupFolder = Utils.generateBakRootFileName(this, NASBackupDataCenter.getInstance().getNasBackupTime());
        String dirPath;
        if (DistFileClientService.getInstance().mConnectType == 0) {
            dirPath = ".AllBackup" + File.separator + backupFolder;
        } else {
            dirPath = ".AppBackup" + File.separator + backupFolder;
        }
        VFile remoteFile = DistFileClientService.getInstance().mDistFileClient.getVFile(
                DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() +
                        File.separator + dirPath +
                        File.separator + "restoring"
        );
        if(NASVFileOperationUtils.exist(remoteFile, 1)) {
            LogUtils.d("NASTransferService", "removeRestoringFile");
            new Thread(() -> {
                NASVFileOperationUtils.rmdir(remoteFile, 1);
            }).start();
        }
    }

    /**
     * The finished item moves to pendingRestoreQueue. The next download is taken from
     * pendingUploadQueue without waiting, so when that queue is empty the restore chain does not
     * continue from here.
     */
    private void onRestoreTransferToNasFinish2(TaskItem taskItem) {
        LogUtils.d("NASTransferService", "pendingRestoreQueue.add " + taskItem.packageName);
        NASBackupDataCenter.getInstance().pendingRestoreQueue.add(taskItem);
        NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(taskItem.transferTaskId);
        updateTaskItemToDB(taskItem);

        TaskItem nextTask = NASBackupDataCenter.getInstance().pendingUploadQueue.poll();
        if (nextTask != null) {
            workExecutor.submit(new downloadFromNasTask(this, nextTask, true));
        }
        NASBackupDataCenter.getInstance().notifyStateChange();
        if(mTaskState != 5
                && mTaskState != 1
                && mTaskState != 4
                && mTaskState != 7
                && mTaskState != 8
                && mTaskState != 3){
            NASBackupDataCenter.getInstance().updateTaskProgress();
        }
    }
    /**
     * Side effect: nasStatus is written into nasTaskState even when this returns false. A package
     * that is not installed throws NameNotFoundException, which is logged. The check then falls
     * back to Utils.isSystemItem.
     */
    private boolean isIsSystemApp(final TaskItem taskItem, int nasStatus){
        taskItem.nasTaskState = nasStatus;
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(taskItem.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.i("NASTransferService", "fail to getPackageInfo", e);
        }
        return (pInfo != null && pInfo.applicationInfo != null && (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                || Utils.isSystemItem(taskItem.packageName, taskItem.feature);
    }

    /**
     * Every item not already in state 8, 4 or 9 becomes 9. Error 22 is filled in only when no
     * error was recorded, so existing error codes are kept.
     */
    private void updateTaskFailed(){
        for (int i = 0; i < NASBackupDataCenter.getInstance().TaskItemsSet.size(); i++) {
            TaskItem taskItem = NASBackupDataCenter.getInstance().TaskItemsSet.get(i);
            if (taskItem.nasTaskState != 8 && taskItem.nasTaskState != 4 && taskItem.nasTaskState != 9) {
                taskItem.nasTaskState = 9;
                if(taskItem.error == 0){
                    taskItem.error = 22;
                }
                notifyItemTaskStateChanged(taskItem.packageName, taskItem.feature, 9);
            }
        }
    }

    /**
     * Error 400 is stored as error 22. The partial remote file is removed before the failed state
     * is persisted, so a failed item leaves no half-written copy behind.
     */
    private void onBackupTransferToNasError(final TaskItem taskItem, int errorCode) {
        LogUtils.e("NASTransferService", "onBackupTransferToNasError errorCode: " + errorCode);
        if (!onBackupTransferToNasErrorPreCheck(taskItem)) {
            return;
        }

        if (errorCode == 400) {
            taskItem.error = 22;
        }

        NASBackupDataCenter.getInstance()
                .setFinishedAndFailedCount(NASBackupDataCenter.getInstance().getFinishedAndFailedCount() + 1);
        notifyItemTaskStateChanged(taskItem.packageName, taskItem.feature, 9);
        notifyItemTaskError(taskItem.packageName, taskItem.feature, taskItem.error);

        removeUploadFailVFile(taskItem);

        taskItem.nasTaskState = 9;
        NASBackupDataCenter.getInstance().notifyStateChange();
        updateTaskItemToDB(taskItem);

        // Check if all tasks are finished
        if (NASBackupDataCenter.getInstance().isTaskFinished()) {
            sendDescriptorWithDelay();
            return;
        }

        // Check if there are pending tasks to be added
        if (!NASBackupDataCenter.getInstance().mHasPendingTask && NASBackupDataCenter.getInstance().pendingUploadQueue.isEmpty()) {
            return;
        }

        // Null here means either the poison pill or 20 minutes with nothing queued. Both end the
        // chain at this point.
        TaskItem nextTask = fetchNextTaskItem();

        if (nextTask == null) {
            LogUtils.d("NASTransferService", "poison pill, return");
            return;
        }
        workExecutor.submit(new uploadTask(this, nextTask, true));
    }

    /**
     * Returns false when the error should be ignored. That happens in SuspendFailState, or on the
     * first failure of an item while mTaskState is not 3, in which case one re-upload is queued.
     * Because the count is checked with < 1, each item gets at most one retry.
     */
    private boolean onBackupTransferToNasErrorPreCheck(final TaskItem taskItem) {
        if (mNasTransferStateMachine.getCurrentState() != null && mNasTransferStateMachine.getCurrentState().getName().equals("SuspendFailState")) {
            LogUtils.d("NASTransferService", "transfer error: currentState: " + mNasTransferStateMachine.getCurrentState().getName());
            return false;
        }
        if (taskItem.getTransferRetryCount() < 1 && (mTaskState != 3)) {
            LogUtils.d("NASTransferService", "onBackupTransferToNasError retryItem: " + taskItem.packageName);
            workExecutor.submit(new reUploadToNasTask(this, taskItem));
            taskItem.setTransferRetryCount(taskItem.getTransferRetryCount() + 1);
            return false;
        }
        return true;
    }

    private void removeUploadFailVFile(TaskItem taskItem) {
        String path = taskItem.remoteFilePath;
        VFile remoteFile = DistFileClientService.getInstance().mDistFileClient.getVFile(
                DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + path);
        LogUtils.d("NASTransferService", "removeUploadFailVFile : " + path);
        NASVFileOperationUtils.rmdir(remoteFile, 1);
    }

    /**
     * The 300 ms pause comes before the descriptor upload. The interrupt flag is restored so later
     * blocking calls still see it.
     */
    private void sendDescriptorWithDelay() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            LogUtils.e("NASTransferService", "Interrupt exception during delay", e);
            Thread.currentThread().interrupt(); // Restore the interrupted status
        }
        sendDescriptorXMLToNas();
    }

    /**
     * Returns null for the poison pill, for a timeout, or when interrupted before an item arrived.
     */
    private TaskItem fetchNextTaskItem() {
        TaskItem taskItem = null;
        try {
            taskItem = NASBackupDataCenter.getInstance().pendingUploadQueue.poll(20, TimeUnit.MINUTES);
            if (taskItem == POISON_PILL) {
                return null;
            }
        } catch (InterruptedException e) {
            LogUtils.e("NASTransferService", "Interrupted while waiting for next task", e);
            Thread.currentThread().interrupt(); // Restore the interrupted status
        }
        return taskItem;
    }

    /**
     * When mTaskState is 3, the error is dropped: no retry and no count. Otherwise there is one
     * retry from offset 0. On the final failure, listeners get the raw errorCode while the stored
     * error becomes 22 for 400. Message 6 is sent only when no item is queued and all tasks are
     * finished.
     */
    private void onRestoreTransferToNasError(final TaskItem taskItem, int errorCode) {
        LogUtils.e("NASTransferService", "onRestoreTransferToNasError errorCode: " + errorCode);
        if (mTaskState == 3) {
            return;
        }
        if (taskItem.getTransferRetryCount() < 1) {
            workExecutor.submit(new ReDownloadTask(this, taskItem, 0L));
            taskItem.setTransferRetryCount(taskItem.getTransferRetryCount() + 1);
        } else {
            taskItem.nasTaskState = 9;
            if (errorCode == 400) {
                taskItem.error = 22;
            }
            NASBackupDataCenter.getInstance()
                    .setFinishedAndFailedCount(NASBackupDataCenter.getInstance().getFinishedAndFailedCount() + 1);
            notifyItemTaskStateChanged(taskItem.packageName, taskItem.feature, taskItem.nasTaskState);
            notifyItemTaskError(taskItem.packageName, taskItem.feature, errorCode);
            NASBackupDataCenter.getInstance().notifyStateChange();
            updateTaskItemToDB(taskItem);
            TaskItem nextTask = NASBackupDataCenter.getInstance().pendingUploadQueue.poll();
            if (nextTask != null) {
                workExecutor.submit(new downloadFromNasTask(this, nextTask, true));
            } else if (NASBackupDataCenter.getInstance().isTaskFinished()) {
                mNasTransferStateMachine.sendMessage(6);
            }
        }
    }

    /**
     * Creates an empty local "end" marker and uploads it as its own TaskItem with feature -1. Any
     * existing remote "end" is deleted first. The upload result is awaited for at most 5 seconds.
     */
    private void sendEndFileToNAS() {
        String backupFolder = Utils.generateBakRootFileName(this, NASBackupDataCenter.getInstance().getNasBackupTime());
        String localTempPath = NASBackupUtils.NAS_BACKUP_LOCAL_TEMP_PATH + File.separator +
                DistFileClientService.getInstance().mDeviceId + File.separator +
                backupFolder + File.separator + "end";
        try {
            Utils.createFile(new File(localTempPath));
        } catch (IOException e) {
            LogUtils.e("NASTransferService", "create end file IOEXception", e);
        }
        if (!new File(localTempPath).exists()) {
            LogUtils.e("NASTransferService", "send endFile error");
            return;
        }

        String dirPath;
        if (DistFileClientService.getInstance().mConnectType == 0) {
            dirPath = ".AllBackup" + File.separator + backupFolder;
        } else {
            dirPath = ".AppBackup" + File.separator + backupFolder;
        }
        VFile remoteDir = DistFileClientService.getInstance().mDistFileClient.getVFile(
                DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + dirPath);
        //task init
        TaskItem endTask = new TaskItem("0", 0);
        endTask.bakFilePath = localTempPath;
        endTask.packageName = "end";
        endTask.feature = -1;
        endTask.setTitle("end");
        endTask.remoteFilePath = dirPath + File.separator + "end";
        NASBackupDataCenter.getInstance().TaskItemsSet.add(endTask);
        LogUtils.d("NASTransferService", "sendEndFileToNAS： descriptor file: " + localTempPath + " VFile Path: " + dirPath);

        VFile item = DistFileClientService.getInstance().mDistFileClient.getVFile(
                DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator
                        + dirPath + File.separator + "end");
        if (NASVFileOperationUtils.exist(item, 1)) {
            NASVFileOperationUtils.rmdir(item, 1);
        }
        String fileTaskId = (String) DistFileClientService.getInstance().mDistFileClient.upload
                (localTempPath, remoteDir, "end", 0, mDFSFileProgressListener).await(5 * 1000).getData();
        // The lookup finds the endTask added above. Mapping the returned transfer id to that index
        // lets mDFSFileProgressListener route the upload's callbacks to this item.
        int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(endTask.packageName, endTask.feature);
        NASBackupDataCenter.getInstance().SafeTaskIdMapPut(fileTaskId, index);
    }

    /**
     * If the local descriptor is missing, BRService is asked to rewrite it. If it is still absent,
     * message 7 is sent and nothing is uploaded.
     */
    private void sendDescriptorXMLToNas() {
        String backupFolder = Utils.generateBakRootFileName(this, NASBackupDataCenter.getInstance().getNasBackupTime());
        String localTempPath = NASBackupUtils.NAS_BACKUP_LOCAL_TEMP_PATH + File.separator +
                DistFileClientService.getInstance().mDeviceId + File.separator +
                backupFolder + File.separator + "descript.xml";
        LogUtils.d("NASTransferService", "sendDescriptorXMLToNas path: " + localTempPath);
        File descriptorFile = new File(localTempPath);
        if (!descriptorFile.exists()) {
            //重新生成descriptor.xml,若descriptor.xml因故已被删除
            if (mBRService != null) {
                try {
                    mBRService.reWriteDescriptorFile();
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "sendDescriptorXMLToNas RemoteException", e);
                    mNasTransferStateMachine.sendMessage(7);
                }
            }
            if (!descriptorFile.exists()) {
                LogUtils.e("NASTransferService", "descriptor is not exist");
                mNasTransferStateMachine.sendMessage(7);
                return;
            }
        }
        String dirPath;
        if (DistFileClientService.getInstance().mConnectType == 0) {
            dirPath = ".AllBackup" + File.separator + backupFolder;
        } else {
            dirPath = ".AppBackup" + File.separator + backupFolder;
        }
        VFile remoteDir = DistFileClientService.getInstance().mDistFileClient.getVFile(
                DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + dirPath);
        //task init
        TaskItem xmlTask = new TaskItem("0", 0);
        xmlTask.bakFilePath = localTempPath;
        xmlTask.packageName = "descript.xml";
        xmlTask.feature = -1;
        xmlTask.setTitle("descript.xml");
        xmlTask.remoteFilePath = dirPath + File.separator + "descript.xml";
        NASBackupDataCenter.getInstance().TaskItemsSet.add(xmlTask);
        LogUtils.d("NASTransferService", "sendDescriptorXMLToNas： descriptor file: " + localTempPath + " VFile Path: " + dirPath);

        VFile item = DistFileClientService.getInstance().mDistFileClient.getVFile(
                DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator
                        + dirPath + File.separator + "descript.xml");
        if (NASVFileOperationUtils.exist(item, 1)) {
            NASVFileOperationUtils.rmdir(item, 1);
        }
        String fileTaskId = (String) DistFileClientService.getInstance().mDistFileClient.upload
                (localTempPath, remoteDir, "descript.xml", 0, mDFSFileProgressListener).await(5 * 1000).getData();

        // Same routing as for the end file: the returned transfer id maps to the index of xmlTask.
        int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(xmlTask.packageName, xmlTask.feature);
        NASBackupDataCenter.getInstance().SafeTaskIdMapPut(fileTaskId, index);
    }

    private void stopNasTransferTask() {
        abortNASTransferTask();
        stopSelf();
    }

    private IBinder mBinder = new NASTransferServiceStub(this);
    private int bindCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.d("NASTransferService", "onBind NasTransferService");
        bindCount++;
        return mBinder;
    }

    /**
     * The service stops only when the last client unbinds and the working preference is false.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.d("NASTransferService", "onUnbind NasTransferService");
        bindCount--;
        if (bindCount <= 0 && !isNASServiceWorkingFromPreference(this)) {
            LogUtils.d("NASTransferService", "onUnbind NasTransferService, stop Service");
            stopSelf();
            mBinder = null;
        }
        return super.onUnbind(intent);
    }

    private String mDescriptorPath = "";

    /**
     * A null intent, as on a restart, skips all setup and only refreshes the foreground
     * notification. Missing extras return START_NOT_STICKY before anything is read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.d("NASTransferService", "onStartCommand");
        if (intent != null) {
            Bundle savedInstance = intent.getExtras();
            if (savedInstance == null) {
                LogUtils.e("NASTransferService", "bind NASTransferService error");
                return Service.START_NOT_STICKY;
            }

            mIsSaveInstance = savedInstance.getBoolean("extra_save_instance");
            NASBackupDataCenter.getInstance().isSaveInstance = mIsSaveInstance;
            mIsBackupTask = savedInstance.getBoolean("extra_is_backup");
            mDescriptorPath = savedInstance.getString("extra_descriptor_dir", "");

            mIsTaskResumed = savedInstance.getBoolean("resumeNasTask");
            BackupApp.mIsAutoBackup = mIsAutoBackup = savedInstance.getBoolean("isAutoBackup", false);
            // Unless an instance was saved, TaskItemsSet is replaced by extra_items. In that case
            // extra_items must be present, because addAll does not accept null.
            if(!mIsSaveInstance) {
                if (!NASBackupDataCenter.getInstance().TaskItemsSet.isEmpty()) {
                    NASBackupDataCenter.getInstance().TaskItemsSet.clear();
                }
                ArrayList<TaskItem> backupTaskItems = savedInstance.getParcelableArrayList("extra_items");
                LogUtils.d("NASTransferService", "backup " + "mIsSaveInstance： " + mIsSaveInstance + "backupTaskItems : " + backupTaskItems);
                NASBackupDataCenter.getInstance().TaskItemsSet.addAll(backupTaskItems);
            }
            // resumeTask runs only after TaskItemsSet has been filled above.
            if(mIsTaskResumed) {
                resumeTask();
            }
            LogUtils.d("NASTransferService", "transferMap size: " + NASBackupDataCenter.getInstance().nasTransferTaskIdMap.size());
            // When everything is already finished, this returns before binding BRService and
            // before going to the foreground.
            if (NASBackupDataCenter.getInstance().isTaskFinished()) {
                return Service.START_NOT_STICKY;
            }
            LogUtils.d("NASTransferService", "bindService");
            Intent bindBRService = new Intent(this, BRService.class);
            putParamerToBRService(bindBRService, mIsSaveInstance);
            bindService(bindBRService, mBRServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        }
        //设置前台通知
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.apps_item_desc);
        Intent contentIntent = new Intent(this, ProgressPageActivity.class);
        contentIntent.putExtra("extra_save_instance", true);
        contentIntent.putExtra("extra_is_backup", BackupApp.mIsBackupTask);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The startForeground overload that takes a service type exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // foreground service type 1024 (system exempted)
            startForeground(R.string.apps_and_data_item_desc, NotificationUtils.createNotification(this, "备份正在运行", "正在备份中", pendingIntent, false), 1024);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * commit() writes synchronously, so the flag is stored before this returns. Its boolean result
     * is logged.
     */
    public static void setNASTransferServiceWorkingPreference(Context context, boolean isWorking) {
        SharedPreferences pref = context.getSharedPreferences("com.miui.backup.service.NASTransferService_preferences", Context.MODE_PRIVATE);
        LogUtils.d("NASTransferService", "set NasTransferService working" + isWorking + "operator: "
                + pref.edit().putBoolean("pref_key_isworking", isWorking).commit());
    }

}
