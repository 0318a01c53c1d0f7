package com.miui.backup.nas;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Message;
import android.os.RemoteException;
import com.miui.backup.BackupApp;
import com.miui.backup.NotificationUtils;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.auto.AutoBackup;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.dfs.NASVFileOperationUtils;
import com.miui.backup.service.BRService;
import com.miui.backup.service.IBRService;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.MiStatUtils;
import com.xiaomi.dist.file.client.kit.manager.VFile;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import util.StateMachine;

/**
 * Runs one NAS backup or restore as an Android service, driven by NASTransferStateMachine.
 * mTaskState is mirrored into NASBackupDataCenter.mTaskState and reported after each change.
 * Values set here: 0 initializing, 2 running, 5 finished.
 */
public class NASTransferService extends Service {

    
    /**
     * Static so that the nested static state classes can read it without a service instance. It
     * defaults to backup.
     */
    private static boolean mIsBackupTask = true;
    private IBRService mBRService;

    private NASTransferStateMachine mNasTransferStateMachine;
    private NotificationManager mNotificationManager;
    private int mTaskState = -1;

    private int mBackupState = -1;
    private int mErrorCode = -1;

    private boolean mIsAutoBackup = false;

    private boolean mIsTaskResumed = false;

    private boolean mIsSaveInstance = false;

    /**
     * Message codes used by the states: 2 suspend-fail, 3 abort, 4 run, 5 backup-died, 6 finish, 7
     * error, 8 suspend. The states keep only weak references, and every callback returns early
     * once the machine or the service has been collected.
     */
    private static class NASTransferStateMachine extends StateMachine{

        /**
         * Static, so every machine instance shares this one service reference.
         */
        private static WeakReference<NASTransferService> mNASTransferServiceWeakReference;

        private final InitializingState mInitializingState = new InitializingState(this);
        private final SuspendFailState mSuspendFailState = new SuspendFailState(this);
        private final SuspendState mSuspendState = new SuspendState(this);
        private final RunningState mRunningState = new RunningState(this);
        private final AbortState mAbortState = new AbortState(this);
        private final BackupDiedState mBackupDiedState = new BackupDiedState(this);
        private final FinishState mFinishState = new FinishState(this);
        private final ErrorState mErrorState = new ErrorState(this);

        private static class InitializingState extends util.State{

            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;

            private InitializingState(NASTransferStateMachine stateMachine){
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
            }
            /**
             * Restores the state the data center last recorded. For connect type 1 it only marks
             * the service as running for the NAS app and waits for a message.
             */
            public void enter() {
                LogUtils.d("NASTransferService","entering InitializingState");
                NASTransferStateMachine nasTransferStateMachine = mStateMachineWeakReference.get();
                NASTransferService service = mNASTransferServiceWeakReference.get();
                if (nasTransferStateMachine == null || service == null){
                    return;
                }
                if (DistFileClientService.getInstance().mConnectType != 1){
                    // This must run before mTaskState is overwritten with 0 below, because it
                    // reads the recorded state. Messages sent here are queued and handled after
                    // enter() returns.
                    switchToState();
                } else {
                    setNASTransferServiceRunningByNASApp(BackupApp.getAppContext(), true);
                }
                // Runs off the state-machine thread and is not waited for, so enter() continues at
                // once. The root is .AllBackup for connect type 0 and .AppBackup otherwise.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // for a backup, create the backup root on the NAS if it does not exist yet
                        if(mIsBackupTask) {
                            if (DistFileClientService.getInstance().mDistFileClient == null || DistFileClientService.getInstance().mDeviceInfo == null) {
                                return;
                            }
                            if(!NASVFileOperationUtils.exist(DistFileClientService.getInstance().mDistFileClient.getVFile(
                                    DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + (DistFileClientService.getInstance().mConnectType == 0 ? ".AllBackup" : ".AppBackup")), 1)) {
                                NASVFileOperationUtils.mkdir(DistFileClientService.getInstance().mDistFileClient.getVFile(
                                        DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath()), DistFileClientService.getInstance().mConnectType == 0 ? ".AllBackup" : ".AppBackup", 1);
                            }
                        }
                    }
                }).start();
                service.mTaskState = 0;
                NASBackupDataCenter.getInstance().mTaskState = service.mTaskState;
                NASBackupDataCenter.getInstance().notifyTaskStateChange();
                service.notifTaskStateChanged(service.mBackupState, service.mTaskState, service.mErrorCode);
            }

            /**
             * Turns a recorded task state into the message that re-enters the matching state. For
             * example, recorded 4 sends 5, which leads to BackupDiedState. Recorded 0, 2 and any
             * other unlisted value send nothing, so the machine waits here for message 4.
             */
            private void switchToState(){
                NASTransferStateMachine nasTransferStateMachine = mStateMachineWeakReference.get();
                NASTransferService service = mNASTransferServiceWeakReference.get();
                if (nasTransferStateMachine == null || service == null){
                    return;
                }
                switch (NASBackupDataCenter.getInstance().mTaskState){
                    case 1:
                        nasTransferStateMachine.sendMessage(2);
                        break;
                    case 3:
                        nasTransferStateMachine.sendMessage(3);
                        break;
                    case 4:
                        nasTransferStateMachine.sendMessage(5);
                        break;
                    case 5:
                        nasTransferStateMachine.sendMessage(6);
                        break;
                    case 7:
                        nasTransferStateMachine.sendMessage(7);
                        break;
                    case 8:
                        nasTransferStateMachine.sendMessage(8);
                        break;
                }
            }
            public boolean processMessage(Message message) {
                NASTransferStateMachine nasTransferStateMachine = mStateMachineWeakReference.get();
                NASTransferService service = mNASTransferServiceWeakReference.get();
                if (nasTransferStateMachine == null || service == null){
                    return true;
                }
                switch (message.what){
                    case 4:
                        // While the NAS is disconnected, this only requests a reconnect and stays
                        // in this state. Message 4 has to arrive again before the task runs.
                        if (!DistFileClientService.getInstance().mNASisConnected){
                            DistFileClientService.getInstance().nasDeviceReconnect();
                        } else {
                            nasTransferStateMachine.transitionTo(nasTransferStateMachine.mRunningState);
                        }
                        break;
                    case 2:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mSuspendFailState);
                        break;
                    case 8:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mSuspendState);
                        break;
                    case 5:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mBackupDiedState);
                        break;
                    case 6:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mFinishState);
                        break;
                    case 7:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mErrorState);
                        break;
                    case 3:
                        // Every item is marked with error 24 and reported before AbortState is
                        // entered.
                        for (int i = 0; i < NASBackupDataCenter.getInstance().TaskItemsSet.size(); i++){
                            TaskItem taskItem = NASBackupDataCenter.getInstance().TaskItemsSet.get(i);
                            taskItem.error = 24;
                            service.notifyItemTaskStateChanged(taskItem.packageName, taskItem.feature, taskItem.error);
                        }

                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mAbortState);
                        break;
                }
                // Returns false for every message, including the ones acted on above.
                return false;
            }

            public void exit() {
                super.exit();
            }
        }
        private static class FinishState extends util.State{

            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;

            private FinishState(NASTransferStateMachine stateMachine){
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
            }
            /**
             * Order matters here. mTaskState becomes 5 before the finish notification is built
             * from it. The working notification (apps_and_data_item_desc) is cancelled, but the
             * finish notification uses a different id (apps_item_desc), so it stays visible.
             */
            public void enter() {
                LogUtils.d("NASTransferService","entering FinishState");
                NASTransferStateMachine nasTransferStateMachine = mStateMachineWeakReference.get();
                NASTransferService service = mNASTransferServiceWeakReference.get();
                if (nasTransferStateMachine == null || service == null){
                    return;
                }
                AutoBackup.setCleanUpService(service);
                LogUtils.d("NASTransferService", "service.mTaskState" + service.mTaskState);
                service.mTaskState = 5;
                NASBackupDataCenter.getInstance().mTaskState = service.mTaskState;
                NASBackupDataBase.getInstance(BackupApp.getAppContext()).resetNASTable();
                service.mNotificationManager.cancel(R.string.apps_and_data_item_desc);
                        // Temp files are deleted on a separate thread so that enter() is not held
                        // up. The service may already have been stopped by the time the deletion
                        // runs.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                service.clearTempFile();
                            }
                        }).start();
                // Only a restore leaves a "restoring" marker, uploaded by
                // sendRunningFlagFileToNas.
                if(!BackupApp.mIsBackupTask) {
                    service.removeRestoringFile();
                }
                service.mNotificationManager.notify(R.string.apps_item_desc, NotificationUtils.buildFinishNotification(service, ProgressPageActivity.class, service.mBackupState, service.mTaskState, service.mErrorCode));
                // Elapsed milliseconds since the task's start time. For example, a start at
                // 1,000,000 and a finish at 1,090,000 record 90000.
                long duration = System.currentTimeMillis() - NASBackupDataCenter.getInstance().getNasBackupTime();
                if(BackupApp.mIsBackupTask)
                    MiStatUtils.recordParamsEventLong("backup_successful", "duration", duration);
                else
                    MiStatUtils.recordParamsEventLong("restore_successful", "duration", duration);
                try {
                    // This sleep blocks the state-machine thread for 500 ms before the service
                    // leaves the foreground.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LogUtils.d("NASTransferService", "InterruptedException", e);
                }
                service.stopForeground(true);
                service.stopSelf();

                NASBackupDataCenter.getInstance().notifyTaskStateChange();
                LogUtils.d("NASTransferService","service.stopSelf");
                // For connect type 1 the machine goes back to waiting in InitializingState for the
                // next task.
                if(DistFileClientService.getInstance().mConnectType == 1) {
                    nasTransferStateMachine.transitionTo(nasTransferStateMachine.mInitializingState);
                }

                service.notifTaskStateChanged(service.mBackupState, service.mTaskState, service.mErrorCode);
                setNASTransferServiceWorkingPreference(service, false);
            }

            public boolean processMessage(Message message) {
                NASTransferStateMachine nasTransferStateMachine = mStateMachineWeakReference.get();
                if (nasTransferStateMachine == null){
                    return true;
                }
                return false;
            }

            public void exit() {
                super.exit();
            }
        }
        private static class RunningState extends util.State{

            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;

            private RunningState(NASTransferStateMachine stateMachine){
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
            }
            /**
             * Checks run in order: already finished goes to FinishState; NAS offline or no device
             * info goes to SuspendState. Only after both checks is the service marked as working
             * and mTaskState set to 2.
             */
            public void enter() {
                NASTransferService service = mNASTransferServiceWeakReference.get();
                NASTransferStateMachine nasTransferStateMachine = mStateMachineWeakReference.get();
                if (service == null || nasTransferStateMachine == null){
                    return;
                }
                if(NASBackupDataCenter.getInstance().isTaskFinished()){
                    LogUtils.d("NASTransferService","isTaskFinished");
                    nasTransferStateMachine.transitionTo(nasTransferStateMachine.mFinishState);
                    return;
                }

                if (!DistFileClientService.getInstance().mNASisConnected || DistFileClientService.getInstance().mDeviceInfo == null) {
                    LogUtils.d("NASTransferService", "nas not connect");
                    nasTransferStateMachine.transitionTo(nasTransferStateMachine.mSuspendState);
                    return;
                }
                setNASTransferServiceWorkingPreference(BackupApp.getAppContext(), true);
                LogUtils.d("NASTransferService", "entering RunningState: mIsBackupTask: " + mIsBackupTask + "state: " + service.mTaskState);
                service.mTaskState = 2;
                NASBackupDataCenter.getInstance().mTaskState = service.mTaskState;
                NASBackupDataCenter.getInstance().notifyTaskStateChange();
                service.notifTaskStateChanged(service.mBackupState, service.mTaskState, service.mErrorCode);
                // Creates the per-run folder, named from the task start time, under the backup
                // root. A low-memory mkdir result records error 12 and sends message 2, which
                // leads to SuspendFailState.
                if(mIsBackupTask){
                    String bakRootFileName = Utils.generateBakRootFileName(service, NASBackupDataCenter.getInstance().getNasBackupTime());
                    if(!NASVFileOperationUtils.exist(DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + (DistFileClientService.getInstance().mConnectType == 0 ? ".AllBackup" : ".AppBackup") + File.separator + bakRootFileName), 1)){
                        int resultMkdir = NASVFileOperationUtils.mkdir(DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + (DistFileClientService.getInstance().mConnectType == 0 ? ".AllBackup" : ".AppBackup")), bakRootFileName, 1);
                        if(resultMkdir == NASVFileOperationUtils.OPERATOR_LOW_MEMORY_ERROR){
                            LogUtils.d("NASTransferService", "lowMemory");
                            service.mErrorCode = 12;
                            NASBackupDataCenter.getInstance().mErrorCode = 12;
                            service.mNasTransferStateMachine.sendMessage(2);
                            return;
                        }
                    }
                }

                // A fresh start, or a restart from a saved instance, takes this branch. A resumed
                // task without a saved instance takes the else branch, which returns early because
                // resumeTaskRunningState posts its own notification.
                if(!service.mIsTaskResumed || service.mIsSaveInstance) {
                    try {
                        if (mIsBackupTask) {
                            LogUtils.d("NASTransferService", "startNasBackup");
                            // Uploads that were in flight when the instance was saved are
                            // restarted with their retry count reset to 0.
                            if (service.mIsSaveInstance && !NASBackupDataCenter.getInstance().nasTransferTaskIdMap.isEmpty()) {
                                for (String key : NASBackupDataCenter.getInstance().nasTransferTaskIdMap.keySet()) {
                                    Integer taskId = NASBackupDataCenter.getInstance().SafeTaskIdMapGet(key);
                                    TaskItem taskItem = NASBackupDataCenter.getInstance().getItemByIndexSafe(taskId);
                                    if (taskItem == null)
                                        continue;
                                    taskItem.setTransferRetryCount(0);
                                    service.executeReUploadTask(taskItem);
                                }
                            }

                            LogUtils.d("NASTransferService", "service.mBRService != null: " + (service.mBRService != null));
                            // The backup is not started again while the preference says BRService
                            // is already working. getBRItems is a remote call, and its
                            // RemoteException is caught below.
                            if (service.mBRService != null && service.mBRService.getBRItems() != null  && !BRService.isServiceWorkingFromPreference(service)) {
                                LogUtils.d("NASTransferService", "mBRService.startNASBackup");
                                service.mBRService.startNASBackup();
                            }
                        } else {
                            if(!service.mIsSaveInstance) {
                                // A fresh restore first places a "restoring" marker in the run
                                // folder on the NAS. It then queues each item's backup file, plus
                                // its extra paths, in pendingUploadQueue, which holds downloads in
                                // this flow too.
                                sendRunningFlagFileToNas(service);

                                for (TaskItem item : NASBackupDataCenter.getInstance().TaskItemsSet) {
                                    LogUtils.d("NASTransferService", "taskItem.sendingList.add download file: " + item.bakFilePath + "saveInstance: " + service.mIsSaveInstance);
                                    item.sendingList.add(item.bakFilePath);
                                    service.taskItemAddExtraPathForDownload(item);
                                    NASBackupDataCenter.getInstance().pendingUploadQueue.add(item);
                                }
                                // Has its own catch, so a failed restore start still lets the
                                // queued downloads begin.
                                try {
                                    service.mBRService.startNASRestore();
                                    service.mBRService.startSingleTaskRestore();
                                } catch (RemoteException e) {
                                    LogUtils.e("NASTransferService", "RemoteException", e);
                                }
                                // The task id map is cleared before the downloads below start.
                                NASBackupDataCenter.getInstance().SafeTaskIdMapClear();
                                // start at most 8 downloads at once
                                for (int i = 0; i < 8; i++){
                                    // Starts at most 8 downloads. For example, 3 queued items
                                    // start 3 downloads and the loop then stops when the queue is
                                    // empty. The rest stay queued.
                                    TaskItem taskItem = NASBackupDataCenter.getInstance().pendingUploadQueue.poll();
                                    if (taskItem != null){
                                        service.executeDownloadTask(taskItem);
                                    } else {
                                        break;
                                    }
                                }
                            }
                             else if (!NASBackupDataCenter.getInstance().nasTransferTaskIdMap.isEmpty()){
                                for (String key : NASBackupDataCenter.getInstance().nasTransferTaskIdMap.keySet()) {
                                    Integer taskId = NASBackupDataCenter.getInstance().SafeTaskIdMapGet(key);
                                    TaskItem taskItem = NASBackupDataCenter.getInstance().getItemByIndexSafe(taskId);
                                    if (taskItem == null)
                                        continue;
                                    LogUtils.d("NASTransferService", "transfer taskItem: "+ taskItem.bakFilePath + "mIsSaveInstance" + "pendingQueue: " + NASBackupDataCenter.getInstance().pendingUploadQueue.size());
                                    taskItem.setTransferRetryCount(0);
                                    service.executeReDownloadTask(taskItem, 0);
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        LogUtils.e("NASTransferService", "startNASBackupError", e);
                    }
                } else {
                    resumeTaskRunningState(service);
                    return;
                }
                // Connect types 1 and 2 show the working notification under the id that
                // FinishState cancels.
                if(DistFileClientService.getInstance().mConnectType == 2 || DistFileClientService.getInstance().mConnectType == 1) {
                    service.mNotificationManager.notify(R.string.apps_and_data_item_desc, NotificationUtils.buildNasAppWorkingNotification(service));
                }
                LogUtils.d("NASTransferService", "entering running state finish");


            }


            /**
             * Creates an empty local file <temp>/<deviceId>/<run>/restoring and uploads it into
             * the run folder under .AllBackup or .AppBackup. If the local file cannot be created,
             * the IOException is logged and no upload happens.
             */
            private void sendRunningFlagFileToNas(NASTransferService service) {
                LogUtils.d("NASTransferService", "sendRunningFlagFileToNas");
                try {
                    String bakRootFileName = Utils.generateBakRootFileName(service, NASBackupDataCenter.getInstance().getNasBackupTime());
                    String localRunningPath = NASBackupUtils.NAS_BACKUP_LOCAL_TEMP_PATH + File.separator + DistFileClientService.getInstance().mDeviceId + File.separator + bakRootFileName + File.separator + "restoring";
                    Utils.createFile(new File(localRunningPath));
                    String remoteRunningPath = DistFileClientService.getInstance().mConnectType == 0 ? (".AllBackup" + File.separator + bakRootFileName) : (".AppBackup" + File.separator + bakRootFileName);
                    String NasRunningPath = DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + remoteRunningPath;
                    VFile vFileRemoteRunning = DistFileClientService.getInstance().mDistFileClient.getVFile(NasRunningPath);
                    DistFileClientService.getInstance().mDistFileClient.upload(localRunningPath, vFileRemoteRunning, "restoring", 0, service.mDFSFileProgressListener);
                } catch (IOException e) {
                    LogUtils.e("NASTransferService", "create restoring file ioException", e);
                }

            }

            /**
             * Resumes the transfers listed in nasTransferTaskIdMap and then reports state 2.
             * Progress is shown only once it is above 0.
             */
            private void resumeTaskRunningState(NASTransferService service) {
                LogUtils.d("NASTransferService", "resume nas task, continue task nasTransferTaskIdMap size: " + NASBackupDataCenter.getInstance().nasTransferTaskIdMap.size());
                if(mIsBackupTask) {
                    resumeTaskBackup(service);
                } else {
                    resumeTaskRestore(service);
                }
                service.mTaskState = 2;
                NASBackupDataCenter.getInstance().mTaskState = service.mTaskState;
                service.notifTaskStateChanged(service.mBackupState, service.mTaskState, service.mErrorCode);
                if(NASBackupDataCenter.getInstance().getTaskProgress() > 0) {
                    if (BackupApp.mIsAutoBackup || DistFileClientService.getInstance().mConnectType == 1) {
                        NotificationUtils.updateAutoBackupNotificationProgress(BackupApp.getAppContext());
                    } else if (service.mTaskState != 5 && service.mTaskState != 1 && service.mTaskState != 4 && service.mTaskState != 7 && service.mTaskState != 8 && service.mTaskState != 3) {
                        NotificationUtils.updateTaskNotificationProgress(BackupApp.getAppContext());
                    }
                }
                if(DistFileClientService.getInstance().mConnectType == 2 || DistFileClientService.getInstance().mConnectType == 1) {
                    service.mNotificationManager.notify(R.string.apps_and_data_item_desc, NotificationUtils.buildNasAppWorkingNotification(service));
                }
            }

            /**
             * Re-downloads every in-flight item, restarts the restore, then fills the free slots
             * from the queue.
             */
            private void resumeTaskRestore(NASTransferService service) {
                for (String key : NASBackupDataCenter.getInstance().nasTransferTaskIdMap.keySet()) {
                    Integer taskId = NASBackupDataCenter.getInstance().SafeTaskIdMapGet(key);
                    TaskItem taskItem = NASBackupDataCenter.getInstance().getItemByIndexSafe(taskId);
                    if (taskItem == null)
                        continue;
                    service.executeReDownloadTask(taskItem, 0);
                }

                try {
                    service.mBRService.startNASRestore();
                    service.mBRService.startSingleTaskRestore();
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException", e);
                }

                if(!NASBackupDataCenter.getInstance().pendingUploadQueue.isEmpty()){
                    // fill the free download slots, at most 8 running at once
                    for (int i = NASBackupDataCenter.getInstance().nasTransferTaskIdMap.size(); i < 8; i++){
                        TaskItem taskItem = NASBackupDataCenter.getInstance().pendingUploadQueue.poll();
                        if (taskItem != null){
                            LogUtils.d("NASTransferService", "resume download: " + taskItem.packageName);
                            // An item that already has a remote path is re-downloaded. Any other
                            // item starts a new download.
                            if (taskItem.remoteFilePath != null){
                                service.executeReDownloadTask(taskItem,0);
                            } else {
                                service.executeDownloadTask(taskItem);
                            }

                        } else {
                            break;
                        }
                    }
                }
            }

            /**
             * Unlike the saved-instance path, retry counts are not reset here.
             */
            private void resumeTaskBackup(NASTransferService service) {
                for (String key : NASBackupDataCenter.getInstance().nasTransferTaskIdMap.keySet()) {
                    Integer taskId = NASBackupDataCenter.getInstance().SafeTaskIdMapGet(key);
                    TaskItem taskItem = NASBackupDataCenter.getInstance().getItemByIndexSafe(taskId);
                    if (taskItem == null)
                        continue;
                    service.executeReUploadTask(taskItem);
                }

                try {
                    if (service.mBRService != null && service.mBRService.getBRItems() != null  && !BRService.isServiceWorkingFromPreference(service)) {
                        LogUtils.d("NASTransferService", "mBRService.startNASBackup");
                        service.mBRService.startNASBackup();
                    }
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException", e);
                }
            }


            /**
             * Message 4 is ignored here because the task is already running. Returns true whenever
             * the machine is still alive.
             */
            public boolean processMessage(Message message) {
                NASTransferStateMachine nasTransferStateMachine = mStateMachineWeakReference.get();
                if (nasTransferStateMachine == null){
                    return false;
                }
                switch (message.what){
                    case 2:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mSuspendFailState);
                        break;
                    case 8:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mSuspendState);
                        break;
                    case 5:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mBackupDiedState);
                        break;
                    case 6:
                        LogUtils.d("NASTransferService", "receive SM_Finish and deal");
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mFinishState);
                        break;
                    case 7:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mErrorState);
                        break;
                    case 3:
                        LogUtils.d("NASTransferService", "receive SM_ABORT and deal");
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mAbortState);
                        break;
                }
                return true;
            }

            public void exit() {
                super.exit();
            }
        }



    }
}
