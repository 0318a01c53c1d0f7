package com.miui.backup.nas;
import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import com.miui.backup.BackupApp;
import com.miui.backup.Customization;
import com.miui.backup.Utils;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.dfs.NASVFileOperationUtils;
import com.miui.backup.utils.LogUtils;
import com.xiaomi.dist.file.client.kit.manager.VFile;
import com.xiaomi.dist.file.client.kit.utils.Result;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs NAS uploads and downloads on worker threads. Each started transfer's task id is mapped to
 * the item's index in NASBackupDataCenter.TaskItemsSet, so progress and results can be traced back
 * to the item.
 */
public class NASTransferService extends Service {
    /**
     * Static, so every instance shares it. It decides whether resumeTask treats the items as a
     * backup (upload) or a restore (download).
     */
    private static boolean mIsBackupTask = true;

    private NASTransferStateMachine mNasTransferStateMachine;

    /**
     * Starts at -1. The value 3 is treated as an abort: reUploadToNasTask and downloadFromNasTask
     * fail the item instead of starting a transfer.
     */
    private int mTaskState = -1;

    private int mErrorCode = -1;

    private String mDescriptorPath = "";

    /**
     * When set, failed upload or download threads return without reporting an error for the item.
     */
    private boolean isDestroy = false;

    // Restores the persisted task info and puts the task items back into a resumable state.
    private void resumeTask() {
        LogUtils.d("NASTransferService", "resumeTask");
        // Only the first row is read. The backup time comes from column 0 and the descriptor path
        // from column 1. If the table is empty, both keep their previous values.
        Cursor cursor = NASBackupDataBase.getInstance(getApplicationContext()).getReadableDatabase()
                .query("nas_task", new String[]{"t_b_t", "t_d_p"}, null, null, null, null, null);
        if (cursor.moveToNext()) {
            cursor.moveToFirst();
            NASBackupDataCenter.getInstance().setNasBackupTime(cursor.getLong(0));
            mDescriptorPath = cursor.getString(1);
        }
        cursor.close();
        CopyOnWriteArrayList<TaskItem> taskItems = NASBackupDataCenter.getInstance().TaskItemsSet;
        // Backup resume. Items in state 3 are rebuilt and remapped, items in state 4 are reported
        // finished, and items in states 1, 2 or 9 are reset to 0. Every other state is left as it
        // is.
        if (mIsBackupTask) {
            for (int i = 0; i < taskItems.size(); i++) {
                TaskItem item = taskItems.get(i);
                LogUtils.d("NASTransferService", "item.packageName: " + item.packageName + "item.nasTaskState: " + item.nasTaskState
                        + "item.state: " + item.state + "taskId" + item.transferTaskId);
                int nasTaskState = item.nasTaskState;
                if (nasTaskState == 3) {
                    item.nasTaskState = 3;
                    item.state = 1;
                    item.error = 0;
                    // The main backup file goes in first, so it precedes the extra paths in
                    // sendingList.
                    item.sendingList.add(item.bakFilePath);
                    taskItemAddExtraPathForDownload(item);
                    // Keyed by the item's position i in TaskItemsSet, the same index that
                    // getIndexByPackageAndFeature returns for the other transfers.
                    NASBackupDataCenter.getInstance().SafeTaskIdMapPut(item.transferTaskId, i);
                    LogUtils.d("NASTransferService", "uploading add map.size: " + NASBackupDataCenter.getInstance().nasTransferTaskIdMap.size());
                } else if (nasTaskState == 4) {
                    item.state = 1;
                    notifyItemTaskEnd(item.packageName, item.feature);
                } else if (nasTaskState == 1 || nasTaskState == 2 || nasTaskState == 9) {
                    // Progress, retry count and transferred size are zeroed together, so a
                    // restarted transfer does not report stale numbers.
                    item.nasTaskState = 0;
                    item.state = 0;
                    item.error = 0;
                    item.progress = 0;
                    item.setTransferRetryCount(0);
                    item.transferSize = 0L;
                }
            }
        } else {
            for (int i = 0; i < taskItems.size(); i++) {
                TaskItem item = taskItems.get(i);
                int nasTaskState = item.nasTaskState;
                // Restore resume. State 8 is reported finished and kept. Only states 0, 5, 6, 7
                // and 9 are requeued; any other state is skipped untouched.
                if (nasTaskState == 8) {
                    item.state = 1;
                    item.nasTaskState = 8;
                    notifyItemTaskEnd(item.packageName, item.feature);
                    continue;
                }
                if (nasTaskState != 0 && nasTaskState != 5 && nasTaskState != 6
                        && nasTaskState != 7 && nasTaskState != 9) {
                    continue;
                }
                item.nasTaskState = 0;
                item.state = 0;
                item.error = 0;
                // sendingList is appended to and never cleared here, so resuming the same item
                // twice adds its paths twice.
                item.sendingList.add(item.bakFilePath);
                item.setTransferRetryCount(0);
                taskItemAddExtraPathForDownload(item);
                LogUtils.d("NASTransferService", "resume pendingUploadQueue item.packageName: " + item.packageName);
                NASBackupDataCenter.getInstance().pendingUploadQueue.add(item);
                // With fewer than 8 entries in the task-id map, one item is taken from the head of
                // the queue. That may be an earlier item rather than the one just added.
                if (NASBackupDataCenter.getInstance().nasTransferTaskIdMap.size() < 8) {
                    TaskItem nextItem = NASBackupDataCenter.getInstance().pendingUploadQueue.poll();
                    if (nextItem != null) {
                        // Only a real task id can be mapped, and the literal text "null" counts as
                        // absent. An item without one goes back to the tail of the queue.
                        if (nextItem.transferTaskId != null && !nextItem.transferTaskId.equals("null")) {
                            int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(nextItem.packageName, nextItem.feature);
                            LogUtils.d("NASTransferService", "download3: " + item.packageName + "transferTaskId: " + item.transferTaskId
                                    + "indexByPackageAndFeature: " + index);
                            NASBackupDataCenter.getInstance().SafeTaskIdMapPut(nextItem.transferTaskId, index);
                        } else {
                            LogUtils.d("NASTransferService", "resume pendingUploadQueue item.packageName: " + item.packageName
                                    + "transferTaskId: " + item.transferTaskId);
                            NASBackupDataCenter.getInstance().pendingUploadQueue.add(nextItem);
                        }
                    }
                }
            }
        }
    }

    // Adds the extra files that belong to the item (app data archives, split apks) to its sending list.
    private void taskItemAddExtraPathForDownload(TaskItem item) {
        if (item.packageName.equals(Customization.WECHAT_PKG_NAME)) {
            // Extra files sit in the same directory as bakFilePath: for "/a/b/app.bak" this gives
            // "/a/b/backup_wechat.zip". bakFilePath must contain a separator, or substring(0, -1)
            // throws.
            String extraPath = item.bakFilePath.substring(0, item.bakFilePath.lastIndexOf(File.separator)) + File.separator + "backup_wechat.zip";
            item.sendingList.add(extraPath);
        }
        if (item.packageName.equals(Customization.QQ_PKG_NAME)) {
            String extraPath = item.bakFilePath.substring(0, item.bakFilePath.lastIndexOf(File.separator)) + File.separator + "backup_qq.zip";
            item.sendingList.add(extraPath);
        }
        if (item.splitApkPath != null && !item.splitApkPath.isEmpty()) {
            // splitApkPath is taken as a file name relative to the directory of bakFilePath.
            String splitPath = item.bakFilePath.substring(0, item.bakFilePath.lastIndexOf(File.separator)) + File.separator + item.splitApkPath;
            LogUtils.d("NASTransferService", "add splitPath for download " + splitPath);
            item.sendingList.add(splitPath);
        }
    }

    public static void clearNASTransferServiceStateFromPreference(Context context) {
    }

    private void notifyTaskItemStateChange(int i) {
    }

    private static class uploadTask extends Thread {
        TaskItem mItem;
        boolean retry;
        /**
         * A weak reference, so a running thread does not keep the service alive. If the service
         * has been collected, run sets error 1 and does not notify.
         */
        private WeakReference<NASTransferService> nasTransferServiceWeakReference;

        public uploadTask(NASTransferService service, TaskItem item, boolean retry) {
            this.mItem = item;
            this.retry = retry;
            nasTransferServiceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void run () {
            if (mItem == null) {
                LogUtils.e("NASTransferService", "upload item is null");
                return;
            }
            NASTransferService service = nasTransferServiceWeakReference.get();
            if (service == null) {
                LogUtils.e("NASTransferService", "upload item service == null， return");
                mItem.error = 1;
                return;
            }
            // A missing local file sets error 20 and state 9 and notifies the state change.
            // Nothing is uploaded.
            if (!checkFileExists(service)){
                return;
            }
            try {
                LogUtils.d("NASTransferService", "upload item," + mItem.packageName + "feature: " + mItem.feature);
                String currentPath = mItem.getCurrentTransferPath();
                String remoteParentPath = prepareRemoteParentPath();
                String currentFileName = currentPath.substring(currentPath.lastIndexOf(File.separator) + 1);
                VFile remoteFile = DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + remoteParentPath);
                createRemoteDirectoryIfNeeded(service, remoteParentPath);
                // Set only when still null, so a retry keeps the remote path recorded by the first
                // attempt.
                if (mItem.remoteFilePath == null) {
                    mItem.remoteFilePath = remoteParentPath + File.separator + currentFileName;
                }
                VFile destFile = DistFileClientService.getInstance().mDistFileClient.getVFile(remoteFile.getPath() + File.separator + currentFileName);
                // On retry the earlier remote copy is removed first, so the upload below starts
                // from offset 0 on a fresh file.
                if (retry) {
                    NASVFileOperationUtils.rmdir(destFile, 1);
                }
                // Checked after the remote cleanup and directory creation but before the upload
                // starts.
                if (service.checkIsAbortState()) {
                    LogUtils.e("NASTransferService", "uploadTask, service is in abort state, return");
                    mItem.error = 1;
                    service.notifyItemTaskError(mItem.packageName, mItem.feature, 1);
                    return;
                }
                if (!onUploadFile(service, currentPath, remoteFile, currentFileName)) {
                    // Error mapping: mErrorCode 12 or 18 gives item error 25, 19 gives 31, and
                    // anything else gives 1. Nothing is reported once the service is destroyed.
                    if (service.isDestroy) {
                        return;
                    } else if (NASBackupDataCenter.getInstance().mErrorCode == 12
                            || NASBackupDataCenter.getInstance().mErrorCode == 18) {
                        mItem.error = 25;
                    } else if (NASBackupDataCenter.getInstance().mErrorCode == 19) {
                        mItem.error = 31;
                    } else {
                        mItem.error = 1;
                    }
                    service.notifyItemTaskError(mItem.packageName, mItem.feature, mItem.error);
                    int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(mItem.packageName, mItem.feature);
                    // The task id is mapped even after a failure, so the item stays reachable by
                    // whatever id it currently holds.
                    NASBackupDataCenter.getInstance().SafeTaskIdMapPut(mItem.transferTaskId, index);
                    return;
                }
                int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(mItem.packageName, mItem.feature);
                NASBackupDataCenter.getInstance().SafeTaskIdMapPut(mItem.transferTaskId, index);
            } catch (Exception e) {
                LogUtils.e("NASTransferService", "uploadTask error", e);
                int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(mItem.packageName, mItem.feature);
                NASBackupDataCenter.getInstance().SafeTaskIdMapPut(mItem.transferTaskId, index);
            }
        }

        private boolean checkFileExists(NASTransferService service) {
            String currentPath = mItem.getCurrentTransferPath();
            File currentFile = new File(currentPath);
            if (!currentFile.exists()) {
                LogUtils.e("NASTransferService", "UploadFile not exist");
                mItem.error = 20;
                mItem.nasTaskState = 9;
                service.notifyItemTaskStateChanged(mItem.packageName, mItem.feature, mItem.nasTaskState);
                return false;
            }
            return true;
        }

        private String prepareRemoteParentPath() {
            // With connect type 0 the result is ".AllBackup/<root>", otherwise
            // ".AppBackup/<root>". The root name is built from the stored NAS backup time.
            long currentBackupTime = NASBackupDataCenter.getInstance().getNasBackupTime();
            String bakRootParentPath = Utils.generateBakRootFileName(BackupApp.getAppContext(), currentBackupTime);
            String remoteParentPath = "";
            if (DistFileClientService.getInstance().mConnectType == 0) {
                remoteParentPath = ".AllBackup" + File.separator + bakRootParentPath;
            } else {
                remoteParentPath = ".AppBackup" + File.separator + bakRootParentPath;
            }
            return remoteParentPath;
        }

        private void createRemoteDirectoryIfNeeded(NASTransferService service, String bakRootParentPath) {
            VFile remoteDest = DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + bakRootParentPath);
            long currentBackupTime = NASBackupDataCenter.getInstance().getNasBackupTime();
            String bakRootFileName = Utils.generateBakRootFileName(BackupApp.getAppContext(), currentBackupTime);
            // Only when the remote root is missing is it created, as bakRootFileName under the
            // ".AllBackup" or ".AppBackup" parent.
            if (!NASVFileOperationUtils.exist(remoteDest, 1)) {
                String parent = "";
                if (DistFileClientService.getInstance().mConnectType == 0) {
                    parent = ".AllBackup";
                } else {
                    parent = ".AppBackup";
                }
                int createParentRet = NASVFileOperationUtils.mkdir(DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + parent), bakRootFileName, 1);
                // Low storage on the NAS sets error code 12 on both the service and the data
                // center, then sends message 2 to the state machine. The upload itself still goes
                // ahead afterwards.
                if (createParentRet == NASVFileOperationUtils.OPERATOR_LOW_MEMORY_ERROR) {
                    LogUtils.d("NASTransferService", "lowMemory");
                    service.mErrorCode = 12;
                    NASBackupDataCenter.getInstance().mErrorCode = 12;
                    service.mNasTransferStateMachine.sendMessage(2);
                }
            }
        }

        private boolean onUploadFile(NASTransferService service, String filePath, VFile remoteFile, String remoteFilePathWithName) {
            File uploadFile = new File(filePath);
            long fileSize = uploadFile.length();
            // Capacity is checked against the full local file size before any data is sent.
            if (!service.checkMemory(fileSize)) {
                LogUtils.d("NASTransferService", "checkMemory false");
                return false;
            }
            // Offset 0L uploads the whole file. reUploadToNasTask passes the remote size instead.
            Result uploadResult = DistFileClientService.getInstance().mDistFileClient.upload(filePath, remoteFile, remoteFilePathWithName, 0L, service.mDFSFileProgressListener).await(5000L);
            if (!uploadResult.isSuccess()) {
                LogUtils.e("NASTransferService", "onUploadFile error, code: " + uploadResult.getErrorCode());
                return false;
            }
            // When the result carries data, it is the task id later used as the key in the task-id
            // map.
            if (uploadResult.getData() != null) {
                mItem.transferTaskId = (String) uploadResult.getData();
            }
            LogUtils.d("NASTransferService", "mDistFileClient.upload: transferTaskId: " + mItem.transferTaskId + "packageName: " + mItem.packageName);
            return true;
        }
    }

    public static class reUploadToNasTask extends Thread {
        TaskItem item;
        private WeakReference<NASTransferService> nasTransferServiceWeakReference;
        public reUploadToNasTask(NASTransferService service, TaskItem item) {
            this.item = item;
            nasTransferServiceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void run() {
            NASTransferService service = nasTransferServiceWeakReference.get();
            if (service == null) {
                LogUtils.e("NASTransferService", "reuploadTask, service is null, return");
                item.error = 1;
                return;
            }
            try {
                String currentPath = item.remoteFilePath;
                if (currentPath == null) {
                    LogUtils.e("NASTransferService", "reuploadTask, remoteFilePath is null, return");
                    item.error = 1;
                    service.notifyItemTaskError(item.packageName, item.feature, 1);
                    return;
                }
                LogUtils.d("NASTransferService","reUploadreUpload taskItem: " + item.packageName + "remoteFilePath:" + item.remoteFilePath);
                String currentFileName = currentPath.substring(currentPath.lastIndexOf(File.separator) + 1);
                // For ".AppBackup/root/app.bak", the parent is ".AppBackup/root" and the name is
                // "app.bak".
                String firstParentPath = currentPath.substring(0, currentPath.lastIndexOf(File.separator));
                VFile remoteFile = DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + firstParentPath);
                List<VFile> existList = NASVFileOperationUtils.list(remoteFile, 1);
                // If no remote file has this name, the offset stays at 1 rather than 0.
                long remoteSize = 1;
                for (int i = 0; i < existList.size(); i++) {
                    VFile file = existList.get(i);
                    if (file.getDisplayName().equals(currentFileName)) {
                        remoteSize = file.getFileSize();
                        break;
                    }
                }
                // The size already on the NAS becomes the resume offset for the upload below.
                item.resumeSize = remoteSize;
                if (item.transferTaskId != null && !item.transferTaskId.isEmpty()) {
                    // The old id is dropped before a new transfer starts, so progress under it no
                    // longer maps to this item.
                    NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(item.transferTaskId);
                }
                if (service.mTaskState == 3) {
                    LogUtils.e("NASTransferService", "retransfer abort false");
                    item.error = 1;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, 1);
                    return;
                }
                File uploadFile = new File(item.bakFilePath);
                long fileSize = uploadFile.length();
                if (!service.checkMemory(fileSize)) {
                    LogUtils.e("NASTransferService", "retransfer checkMemory false");
                    // error for full memory
                    item.error = 25;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, 25);
                    return;
                }
                // Marked as uploading before the call, so the state already shows 3 while the
                // upload is in progress.
                item.nasTaskState = 3;
                Result result = DistFileClientService.getInstance().mDistFileClient.upload(item.bakFilePath, remoteFile, currentFileName, remoteSize, service.mDFSFileProgressListener).await(5000L);
                // Read before the success check. It is only used when the upload succeeded.
                String transferTaskId = (String) result.getData();
                if (!result.isSuccess()) {
                    LogUtils.e("NASTransferService", "reUpload error, code: " + result.getErrorCode());
                    item.error = 1;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, 1);
                    return;
                }
                if (transferTaskId != null) {
                    item.transferTaskId = transferTaskId;
                }
                if (transferTaskId != null ) {
                    int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(item.packageName, item.feature);
                    NASBackupDataCenter.getInstance().SafeTaskIdMapPut(transferTaskId, index);
                    LogUtils.d("NASTransferService", "mDistFileClient.reupload: nasTransferTaskIdMap。put: " + NASBackupDataCenter.getInstance().nasTransferTaskIdMap.size());
                }
            } catch (Exception e) {
                LogUtils.e("NASTransferService", "reUpload exception ", e);
                item.error = 1;
                item.nasTaskState = 9;
                service.notifyItemTaskError(item.packageName, item.feature, 1);
            }

        }
    }
    static class downloadFromNasTask extends Thread {
        private TaskItem item;
        private boolean retry;
        private WeakReference<NASTransferService> nasTransferServiceWeakReference;

        public downloadFromNasTask(NASTransferService service, TaskItem item, boolean retry) {
            this.item = item;
            this.retry = retry;
            nasTransferServiceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void run() {
            LogUtils.d("NASTransferService", "download from nas; packageName" + item.packageName);
            NASTransferService service = nasTransferServiceWeakReference.get();
            if (service == null) {
                LogUtils.e("NASTransferService", "download from nas; service is null, return");
                item.error = 1;
                item.nasTaskState = 9;
                return;
            }
            try {
                String currentFilePath = item.getCurrentTransferPath();
                File fileFile = new File(currentFilePath);
                // The remote location mirrors the local one: a local "/x/root/app.bak" maps to
                // ".AppBackup/root/app.bak" when the connect type is not 0.
                String firstParentPath = fileFile.getParent();
                if (firstParentPath == null) {
                    LogUtils.e("NASTransferService", "download from nas; parentPath is null, return");
                    item.error = 1;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, 1);
                    return;
                }
                File firstParentFile = new File(firstParentPath);
                // A failure to create the local directory is only logged, and the download is
                // still attempted.
                if (!firstParentFile.exists() && !firstParentFile.mkdirs()) {
                    LogUtils.e("NASTransferService", "downloadFromNas mkdirs error");
                }
                String bakRootParentPath = firstParentPath.substring(firstParentPath.lastIndexOf(File.separator) + 1);
                String currentFileName = currentFilePath.substring(currentFilePath.lastIndexOf(File.separator) + 1);
                String remoteParentPath = "";
                if (DistFileClientService.getInstance().mConnectType == 0) {
                    remoteParentPath = ".AllBackup" + File.separator + bakRootParentPath;
                } else {
                    remoteParentPath = ".AppBackup" + File.separator + bakRootParentPath;
                }

                item.remoteFilePath = remoteParentPath + File.separator + currentFileName;

                //做判断，判断nas上的备份信息存在
                VFile remoteFile = DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + remoteParentPath);
                List<VFile> fileList = NASVFileOperationUtils.list(remoteFile, 1);
                // An empty remote directory gives error 31 when mErrorCode is 19, otherwise 22.
                // The item is also put back on pendingUploadQueue.
                if (fileList.isEmpty()) {
                    if (service.isDestroy) {
                        return;
                    } else {
                        item.nasTaskState = 9;
                    }
                    item.error = NASBackupDataCenter.getInstance().mErrorCode == 19 ? 31 : 22;
                    service.notifyItemTaskError(item.packageName, item.feature, item.error);
                    NASBackupDataCenter.getInstance().pendingUploadQueue.add(item);
                    return;
                }

                boolean filesFound = false;
                VFile vFile = remoteFile;
                // There is no break, so with duplicate names the last matching entry is used.
                for(int i = 0; i < fileList.size(); i++) {
                    VFile tmp = fileList.get(i);
                    if (tmp.getDisplayName().equals(currentFileName)) {
                        filesFound = true;
                        vFile = fileList.get(i);
                    }
                }
                if (!filesFound) {
                    LogUtils.e("NASTransferService", "vFile name not matched");
                    // A missing file gives error 31 or 7. Unlike the empty-directory case, the
                    // item is not requeued.
                    item.error = NASBackupDataCenter.getInstance().mErrorCode == 19 ? 31 : 7;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, item.error);
                    return;
                }
                long fileSize = vFile.getFileSize();
                // Local capacity is checked against the remote file size. On failure the item gets
                // error 25 and is requeued.
                if (!service.checkMemory(fileSize)) {
                    LogUtils.e("NASTransferService", "download from nas; checkMemory fail, return");
                    item.error = 25;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, 25);
                    NASBackupDataCenter.getInstance().pendingUploadQueue.add(item);
                    return;
                }

                // On retry any partial local file is deleted first. If it cannot be deleted, the
                // item fails instead of downloading over it.
                if (retry) {
                    File localFile = new File(currentFilePath);
                    if (localFile.exists() && !localFile.delete()) {
                        item.error = 1;
                        item.nasTaskState = 9;
                        service.notifyItemTaskError(item.packageName, item.feature, 1);
                        return;
                    }
                }
                if (service.mTaskState == 3) {
                    LogUtils.d("NASTransferService", "service in abort state, return");
                    item.error = 1;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, 1);
                    return;
                }
                LogUtils.d("NASTransferService", "ready download item: " + item.remoteFilePath + ",  bakFile: " + currentFilePath + item.packageName);
                // Offset 0L downloads from the start, which is why a retry clears the local file
                // above.
                Result downloadResult = DistFileClientService.getInstance().mDistFileClient.download(currentFilePath, vFile, 0L, service.mDFSFileProgressListener).await(5000L);
                if (!downloadResult.isSuccess()) {
                    LogUtils.e("NASTransferService", "download error, code: " + downloadResult.getErrorCode());
                    // Same error mapping as the upload path (12 or 18 gives 25, 19 gives 31, else
                    // 1), and nothing is reported after destroy.
                    if (service.isDestroy) {
                        return;
                    } else if (NASBackupDataCenter.getInstance().mErrorCode == 12
                            || NASBackupDataCenter.getInstance().mErrorCode == 18) {
                        item.error = 25;
                    } else if (NASBackupDataCenter.getInstance().mErrorCode == 19){
                        item.error = 31;
                    } else {
                        item.error = 1;
                    }
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, item.error);
                    return;
                }
                if (downloadResult.getData() != null) {
                    item.transferTaskId = (String) downloadResult.getData();
                }
                LogUtils.d("NASTransferService", "download1: " + item.packageName + "transferTaskId: " + item.transferTaskId);
                int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(item.packageName, item.feature);
                NASBackupDataCenter.getInstance().SafeTaskIdMapPut(item.transferTaskId, index);
            } catch (Exception e) {
                LogUtils.e("NASTransferService","download from nas; exception ", e);
            }
        }
    }
}
