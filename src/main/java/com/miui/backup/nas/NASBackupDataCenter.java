/*
 * Holds the shared in-memory state of one NAS backup or restore run in a process-wide singleton.
 * That state is the TaskItem list, upload and restore queues, a key-to-list-index map, the overall
 * task and backup states, the error code and an overall percentage. Transfer code fills the list
 * and updates each item's nasTaskState. updateTaskProgress, isTaskFinished, getSuccessfulCount and
 * getRemainTaskSize derive results from those states: 4 and 8 count as done, and isTaskFinished
 * also accepts 9. Observers are kept in a local list alongside the base Observable, and the notify
 * methods call them only while DistFileClientService reports connect type 1.
 */
package com.miui.backup.nas;

import android.database.Observable;
import android.text.TextUtils;

import com.miui.backup.BackupApp;
import com.miui.backup.NotificationUtils;
import com.miui.backup.Utils;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.service.BRItem;
import com.miui.backup.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class NASBackupDataCenter extends Observable<NASBackupDataCenter.DataChangeObserver> {
    private static final String TAG = "NASBackupDataCenter";

    /**
     * Set to null by dataCenterClear; volatile, so a write on one thread is seen by readers on
     * others.
     */
    public volatile TaskItem mCurrentTaskItem;

    /**
     * 状态
     */
    public int mTaskState = -1;
    /**
     * -1 is the reset value that dataCenterClear restores, as it does for mTaskState and
     * mErrorCode.
     */
    public int mBackupState = -1;
    /**
     * Codes 11, 12 and 18 make isTaskFinished report false whatever the item states are.
     */
    public volatile int mErrorCode = -1;
    /**
     * 任务进度
     */
    private volatile int mTaskProgress = 0;
    public boolean isSaveInstance = false;
    /**
     * Written by isTaskFinished, and only on the path where it returns true.
     */
    public boolean mHasPendingTask = false;
    /**
     * Mirrors the base Observable's registrations; the notify methods iterate this list while
     * holding its monitor, which serializes them with one another.
     */
    private List<DataChangeObserver> mDataChangeObserver = new ArrayList<>();
    /**
     * NAS 备份传输时间
     */
    private long mNasBackupTime = 0;

    /**
     * 备份恢复的总大小
     */
    public long mTotalTaskSize = 0L;

    /**
     * 支持并发的容器
     */
    public final CopyOnWriteArrayList<TaskItem> TaskItemsSet = new CopyOnWriteArrayList<>();

    /**
     * Unbounded queues, emptied together with the item list and the path set by dataCenterClear.
     */
    public BlockingQueue<TaskItem> pendingUploadQueue = new LinkedBlockingQueue<>();
    public BlockingQueue<TaskItem> pendingRestoreQueue = new LinkedBlockingQueue<>();
    public final Set<String> nasTransferPathList = new HashSet<>();
    /**
     * 保存传输任务在 TaskItemsSet 中的下标
     */
    public ConcurrentHashMap<String, Integer> nasTransferTaskIdMap = new ConcurrentHashMap<>(8);
    /******************* 该锁用于保护对nasTransferTaskIdMap的访问 *********************/
    private final Object mTaskIdMapLock = new Object();
    /**
     * 实现单例模式
     */
    private static class SingletonHolder {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization runs this construction once without explicit locking.
         */
        private static final NASBackupDataCenter INSTANCE = new NASBackupDataCenter();
    }

    public static NASBackupDataCenter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // 按包名和类型查找下标
    public int getIndexByPackageAndType(String pkgName, int type) {
        // Null or empty names give -1 without scanning; otherwise the first item with that package
        // name and type wins, and items whose own package name is empty are skipped.
        if (TextUtils.isEmpty(pkgName)) {
            return -1;
        }
        for (int i = 0; i < TaskItemsSet.size(); i++) {
            BRItem aTaskItem = TaskItemsSet.get(i);
            if (!TextUtils.isEmpty(aTaskItem.packageName)) {
                if (aTaskItem.packageName.equals(pkgName) && aTaskItem.type == type) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void registerObserver(DataChangeObserver observer) {
        // The list is created at its declaration, so unregisterObserver, unregisterAll and the
        // notify calls may run before any registerObserver call.
        if (mDataChangeObserver == null) {
            mDataChangeObserver = new ArrayList<>();
        }
        mDataChangeObserver.add(observer);
        // The observer goes into the local list first; the base class then throws if it is null or
        // already registered.
        super.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(DataChangeObserver observer) {
        mDataChangeObserver.remove(observer);
        // Removes from the local list, then from the base list, which throws IllegalStateException
        // if the observer is not registered there.
        super.unregisterObserver(observer);
    }

    @Override
    public void unregisterAll() {
        mDataChangeObserver.clear();
        super.unregisterAll();
    }

    // 按包名和 feature 查找下标
    public int getIndexByPackageAndFeature(String pkgName, int feature) {
        // Same search as getIndexByPackageAndType, but it matches feature instead of type.
        if (TextUtils.isEmpty(pkgName)) {
            return -1;
        }
        for (int i = 0; i < TaskItemsSet.size(); i++) {
            TaskItem aTaskItem = TaskItemsSet.get(i);
            if (!TextUtils.isEmpty(aTaskItem.packageName)) {
                if (aTaskItem.packageName.equals(pkgName) && aTaskItem.feature == feature) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 获取当前正在传输的数据包大小
     */
    public long getCurrentTransferSize() {
        // 短信和通话记录不计入当前传输大小
        long tranSize = 0;
        // Walks the indices recorded in nasTransferTaskIdMap and adds each item's totalSize,
        // skipping -1 and indices past the list end. For example, map {a:0, b:2} over items of
        // size 100, 200 and 50, where item 2 is com.android.mms, gives 100.
        for (Integer id : nasTransferTaskIdMap.values()) {
            if (id != -1 && id < TaskItemsSet.size()) {
                TaskItem item = TaskItemsSet.get(id);
                if (item.packageName.equals("com.android.mms") ||
                        item.packageName.equals("com.android.contacts")) {
                    continue;
                }
                tranSize += item.totalSize;
            }
        }
        return tranSize;
    }

    /**
     * 获取当前剩余未传输的文件大小
     */
    public long getRemainTaskSize() {
        long remainTrRecordSize = 0;
        // Adds the totalSize of every item not in state 4 or 8, so items in state 9 or still
        // running count as remaining; sizes 100 (state 4), 200 (state 9) and 50 (state 2) give
        // 250.
        for (int i = 0; i < TaskItemsSet.size(); i++) {
            TaskItem item = TaskItemsSet.get(i);
            if (item.nasTaskState == 4 || item.nasTaskState == 8) {
                continue;
            }
            remainTrRecordSize += item.totalSize;
        }
        return remainTrRecordSize;
    }

    /**
     * 安全放入一个任务项
     * @param key 任务项的 key
     * @param taskId 任务项id
     */
    public void SafeTaskIdMapPut(String key, int taskId) {
        // Only the Safe* methods take mTaskIdMapLock; getCurrentTransferSize and dataCenterClear
        // reach nasTransferTaskIdMap directly and rely on ConcurrentHashMap alone.
        synchronized (mTaskIdMapLock) {
            nasTransferTaskIdMap.put(key, taskId);
        }
    }

    /**
     * 获取一个任务id
     * @param key 任务项的 key
     */
    public int SafeTaskIdMapGet(String key) {
        synchronized (mTaskIdMapLock) {
            // A missing key yields -1, the same value getCurrentTransferSize treats as no index.
            Integer ret = nasTransferTaskIdMap.getOrDefault(key, -1);
            return ret == null ? -1 : ret;
        }
    }

    /**
     * 清除所有的映射
     */
    public void SafeTaskIdMapClear() {
        synchronized (mTaskIdMapLock) {
            nasTransferTaskIdMap.clear();
        }
    }

    /**
     * 安全地移除一个任务映射项
     * @param key 任务项的 key
     */
    public void SafeTaskIdMapRemove(String key) {
        synchronized (mTaskIdMapLock) {
            nasTransferTaskIdMap.remove(key);
        }
    }

    public TaskItem getItemByIndexSafe(int index) {
        // Returns null for any index outside the list, including the -1 that the index lookups
        // return when nothing matches.
        if (index < 0 || index >= TaskItemsSet.size()) {
            return null;
        }
        return TaskItemsSet.get(index);
    }

    public void notifyStateChange() {
        // 仅在连接类型为 1 时通知观察者
        if (DistFileClientService.getInstance().mConnectType != 1) return;
        synchronized (mDataChangeObserver) {
            for (DataChangeObserver ob : mDataChangeObserver) {
                ob.onStateChange();
            }
        }
    }

    public void notifyTaskStateChange() {
        if (DistFileClientService.getInstance().mConnectType != 1) return;
        synchronized (mDataChangeObserver) {
            for (DataChangeObserver ob : mDataChangeObserver) {
                ob.onTaskStateChange();
            }
        }
    }

    public void notifyProgressChange() {
        if (DistFileClientService.getInstance().mConnectType != 1) return;
        synchronized (mDataChangeObserver) {
            for (DataChangeObserver ob : mDataChangeObserver) {
                ob.onProgressChange();
            }
        }
    }

    public void notifyTaskProgressChange() {
        if (DistFileClientService.getInstance().mConnectType != 1) return;
        synchronized (mDataChangeObserver) {
            for (DataChangeObserver ob : mDataChangeObserver) {
                ob.onTaskProgressChange();
            }
        }
    }

    public void notifyErrCodeChange() {
        if (DistFileClientService.getInstance().mConnectType != 1) return;
        synchronized (mDataChangeObserver) {
            for (DataChangeObserver ob : mDataChangeObserver) {
                ob.onErrCodeChange();
            }
        }
    }

    public void notifyTaskRelease() {
        if (DistFileClientService.getInstance().mConnectType != 1) return;
        synchronized (mDataChangeObserver) {
            for (DataChangeObserver ob : mDataChangeObserver) {
                ob.onTaskRelease();
            }
        }
    }

    public void setTaskProgress(int progress) {
        // Caps the value at 100 but passes negatives through unchanged; updateTaskProgress
        // overwrites it on its next run unless mTaskState is 3.
        mTaskProgress = Math.min(100, progress);
    }

    public int getTaskProgress() {
        return mTaskProgress;
    }

    // 获取本次备份恢复成功和失败的任务数量
    private int mFinishedAndFailedCount;
    public int getFinishedAndFailedCount() {
        return mFinishedAndFailedCount;
    }

    public void setFinishedAndFailedCount(int finishedAndFailedCount) {
        this.mFinishedAndFailedCount = finishedAndFailedCount;
    }

    public void setNasBackupTime(long backupTime) {
        // The log shows the time through Utils.generateBakRootFileName; dataCenterClear resets the
        // stored time to 0.
        LogUtils.d(TAG, "setNasBackupTime: " + Utils.generateBakRootFileName(BackupApp.getAppContext(), backupTime));
        this.mNasBackupTime = backupTime;
    }

    public long getNasBackupTime() {
        return this.mNasBackupTime;
    }

    public void updateTaskProgress() {
        // 任务状态为 3 时保持上次的进度不变
        if (mTaskState == 3) {
            return;
        }

        // Each item contributes an equal share of 100. The share is full in states 4, 8 and 9 and
        // zero in state 0; otherwise it is the item's own progress divided by the item count,
        // truncated to int. Four items in states 4, 0, 2 at 50% and 9 give 25 + 0 + 12 + 25 = 62,
        // and an empty list gives 0.
        float progress = 0;
        if (!TaskItemsSet.isEmpty()) {
            for (int i = 0; i < TaskItemsSet.size(); i++) {
                TaskItem item = TaskItemsSet.get(i);
                if (item.nasTaskState == 4 || item.nasTaskState == 8
                        || item.nasTaskState == 9 || item.nasTaskState == 0) {

                    if (item.nasTaskState == 0) {
                        // 未开始的项进度为0
                        progress += 0;
                    } else {
                        progress += (100.0f / TaskItemsSet.size());
                    }
                } else {
                    progress += (int) ( (float) (TaskItemsSet.get(i)).getProgress() / (float)TaskItemsSet.size());
                }
            }
        }
        int finalProgress = (int) progress;
        int lastTaskProgress = mTaskProgress;
        mTaskProgress = Math.min(finalProgress, 100);
        // Nothing is updated or notified when the value is unchanged or has reached 100.
        if (mTaskProgress != lastTaskProgress && mTaskProgress != 100) {
            // 更新通知，并在需要的时候更新数据
            if (BackupApp.mIsAutoBackup || DistFileClientService.getInstance().mConnectType == 1) {
                // Auto backups and connect type 1 use the auto-backup notification; other runs
                // update the task notification only while isNasWorkingStage accepts mTaskState.
                NotificationUtils.updateAutoBackupNotificationProgress(BackupApp.getAppContext());
            } else if (isNasWorkingStage(mTaskState)) {
                NotificationUtils.updateTaskNotificationProgress(BackupApp.getAppContext());
            }
            notifyTaskProgressChange();
        }
    }

    public boolean isTaskFinished() {
        if (mErrorCode == 11
                || mErrorCode == 12
                || mErrorCode == 18) {
            // 这些错误码直接返回false, 不去走下面的检查
            return false;
        }
        boolean hasPendingTask = false;
        // Stops at the first item outside states 4, 8 and 9, so an item in state 0 also ends the
        // scan with false.
        for (int i = 0; i < TaskItemsSet.size(); i++) {
            TaskItem item = TaskItemsSet.get(i);
            if (item.nasTaskState == 0) {
                hasPendingTask = true;
            }
            // 如果有一项的状态不是 4、8、9, 则返回false
            if (item.nasTaskState != 8
                    && item.nasTaskState != 4
                    && item.nasTaskState != 9) {
                LogUtils.d(TAG, "isTaskFinished false item "
                        + "state: " + item.nasTaskState + ", item.packageName: " + item.packageName);
                return false;
            }
        }
        // Reached only when every item is in state 4, 8 or 9; an empty list also reaches here and
        // counts as finished.
        mHasPendingTask = hasPendingTask;
        LogUtils.d(TAG, "isTaskFinished: true");
        if (DistFileClientService.getInstance().mConnectType == 1) {
            notifyTaskRelease();
        }
        return true;
    }

    public int getSuccessfulCount() {
        // Counts the same states, 4 and 8, that getRemainTaskSize leaves out; state 9 is not
        // counted as a success.
        int succCount = 0;
        for (TaskItem item : TaskItemsSet) {
            if (item.nasTaskState == 4 || item.nasTaskState == 8) {
                succCount ++;
            }
        }
        return succCount;
    }

    public void dataCenterClear() {
        LogUtils.d(TAG, "dataCenterClear");

        // Leaves mTotalTaskSize, mFinishedAndFailedCount, mHasPendingTask, isSaveInstance and the
        // registered observers untouched.
        TaskItemsSet.clear();
        if (pendingUploadQueue != null) {
            pendingUploadQueue.clear();
        }
        if (pendingRestoreQueue != null) {
            pendingRestoreQueue.clear();
        }
        mTaskProgress = 0;
        nasTransferPathList.clear();
        /**
         * 状态
         */
        mTaskState = -1;
        mBackupState = -1;
        mErrorCode = -1;
        mCurrentTaskItem = null;
        nasTransferTaskIdMap.clear();
        mNasBackupTime = 0;
        // Observers are told last, so they read the reset values; as with the other notify calls,
        // nothing happens unless the connect type is 1.
        notifyStateChange();
    }

    private boolean isNasWorkingStage(int state) {
        // False for states 1, 3, 4, 5, 7 and 8; any other value, including the reset value -1,
        // counts as working.
        return state != 5
                && state != 1
                && state != 4
                && state != 7
                && state != 8
                && state != 3;
    }

    /**
     * Each notify method calls exactly one of these callbacks on every observer in the local list;
     * notifyTaskRelease ignores the boolean that onTaskRelease returns.
     */
    public interface DataChangeObserver {
        void onStateChange();

        void onTaskStateChange();

        void onProgressChange();

        void onTaskProgressChange();

        void onErrCodeChange();

        boolean onTaskRelease();
    }
}
