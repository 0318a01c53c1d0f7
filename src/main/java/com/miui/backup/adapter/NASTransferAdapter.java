/*
 * Drives a RecyclerView list of NAS backup or restore task items, one row per TaskItem, showing a
 * waiting spinner, a progress circle, or a finish or error icon according to the item's
 * nasTaskState. Transfer callbacks such as itemStart, updateWorkingItemProgress,
 * workingItemFinished, workingItemError and updateStatus find an item by package name and feature,
 * change its fields and redraw only that row through updateSingleItem. updateData rebuilds the
 * list without the "descript.xml" and "end" marker entries and recomputes the success count and
 * size, which workingItemFinished later adds to. Overall progress is computed in initData and
 * published to NASBackupDataCenter by computeTotalProgress. Bulk methods move unfinished items to
 * state 9 on cancel or suspend, and copy states back from the data center on resume.
 */
package com.miui.backup.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.backup.Customization;
import com.miui.backup.NotificationUtils;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.bean.Category;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.nas.NASBackupDataCenter;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.PaddingSizeAdapter;
import com.miui.backup.utils.ProgressUtils;
import com.miui.backup.utils.ResourceFactory;
import com.miui.backup.widget.CircleProgressView;
import com.miui.backup.widget.SyncCircleView;
import com.miui.backup.widget.SyncController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import miui.os.Build;

import miuix.text.utilities.ExtraTextUtils;

public class NASTransferAdapter extends RecyclerView.Adapter<NASTransferAdapter.NASTransferViewHolder> {
    private static final String TAG = "NASTransferAdapter";
    private List<TaskItem> mDataList;//任务项
    private final Context mContext;//上下文
    /**
     * Reset to zero by updateData and incremented by workingItemFinished; getSuccessfulCount and
     * getFailedCount read it.
     */
    private int mSuccessfulCount;//成功数量
    /**
     * Sum of completedSize over finished items, where mms or contacts items of type 9 add
     * completedSize times 1000.
     */
    private long mSuccessfulSize;//成功任务大小
    /**
     * When true, computeTotalProgress stops refreshing the progress notification.
     */
    public boolean isProgressNotificationFinish = false;
    /**
     * Read in updateData: when true, a finished "files_for_backup" item that already has a nonzero
     * completedSize keeps it instead of taking totalSize.
     */
    public boolean mIsSaveInstance = false;
    /**
     * Set by setError, or by workingItemError from the data center's error code; it only chooses
     * which message an item with error 25 shows.
     */
    private int mError;//错误码

    /**
     * Each bound loading view is registered with this controller; it is destroyed when the adapter
     * is detached from its RecyclerView.
     */
    public final SyncController mSyncController;
    /**
     * Chooses the finished state an item gets in workingItemFinished: 4 for backup, 8 for restore.
     */
    private final boolean isBackupTask;
    /**
     * Written by initData and read by computeTotalProgress, possibly from different threads, hence
     * volatile.
     */
    private volatile int mTaskProgress = 0;

    public NASTransferAdapter(Context context, List<TaskItem> dataList, boolean isBackupTask) {
        LogUtils.d(TAG, "NasTransferAdapter init");
        mContext = context;
        mDataList = dataList;
        mSyncController = new SyncController();
        this.isBackupTask = isBackupTask;
    }

    /**
     * Changes the caller's list: a trailing marker entry is removed only when it is the last
     * element; updateData then skips markers anywhere in the list.
     */
    public void initData(List<TaskItem> dataList) {
        if (dataList != null) {
            if (!dataList.isEmpty()) {
                TaskItem item = dataList.get(dataList.size() - 1);
                if (item.packageName.equals("descript.xml") || item.packageName.equals("end")) {
                    dataList.remove(item);
                }
            }
            //任务进度：每个任务都是100，根据各个任务的比例
            mTaskProgress = Math.min((int) getProgTemp(dataList), 100);
            updateData(dataList);
        }
    }

    /**
     * Each item is worth an equal share of 100: finished (4 or 8) adds 100/n, pending (0) adds
     * nothing, any other state adds its progress divided by n and truncated. An empty list skips
     * the loop and returns 0 without dividing.
     */
    private static float getProgTemp(List<TaskItem> dataList) {
        float sum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            TaskItem item = dataList.get(i);
            if (item.nasTaskState != 4 && item.nasTaskState != 8 && item.nasTaskState != 0) {
                sum += (int) ((float) dataList.get(i).getProgress() / dataList.size());
            } else {
                if (item.nasTaskState == 0) {
                    sum += 0;
                } else {
                    sum += (float) 100 / dataList.size();
                }
            }
        }
        return sum;
    }

    public List<TaskItem> getBrItems() {
        return mDataList;
    }

    /**
     * Publishes the last computed progress to NASBackupDataCenter and refreshes the notification
     * only while progress is below 100 and the finish flag is unset.
     */
    public int computeTotalProgress() {
        LogUtils.d(TAG, "initData: mTaskProgress = " + mTaskProgress);
        NASBackupDataCenter.getInstance().setTaskProgress(mTaskProgress);
        if (mTaskProgress != 100 && !isProgressNotificationFinish) {
            NotificationUtils.updateTaskNotificationProgress(mContext);
        }
        return mTaskProgress;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mSyncController.destroy();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public NASTransferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_progress_item, parent, false);
        // The cast requires the adapter to have been built with an Activity context; any other
        // Context throws ClassCastException here.
        PaddingSizeAdapter.setPaddingLrAdd((Activity) mContext, view);
        return new NASTransferViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NASTransferViewHolder holder, int position) {
        final TaskItem item = mDataList.get(position);

        holder.titleView.setText(item.getTitle());
        //设置等待加载圈的背景
        holder.statusLoading.setBackground(ResourceFactory.getInstance().getResourceDrawable(mContext, R.drawable.ic_local_circle_progress_loading));
        //设置进度圈的背景
        holder.progressBar.setBackground(ResourceFactory.getInstance().getResourceDrawable(mContext, R.drawable.ic_local_circle_progress_background));
        //设置进度圈的前景
        holder.progressBar.setProgressDrawable(ResourceFactory.getInstance().getResourceDrawable(mContext, R.drawable.ic_local_circle_progress_foreground));
        // The controller gets the loading view again on every bind, so recycled holders are
        // registered more than once.
        mSyncController.addCallback(holder.statusLoading);
        updateSingleItemUI(holder, item);
    }

    /**
     * Marks every item not yet finished as state 9 with error 24, which updateSingleItemUI shows
     * as the task-cancelled text, and redraws each one.
     */
    public void setDataAbort() {
        if (mDataList == null) {
            return;
        }
        for (int i = 0; i < mDataList.size(); i++) {
            TaskItem taskItem = mDataList.get(i);
            if (taskItem.nasTaskState != 8 && taskItem.nasTaskState != 4) {
                taskItem.nasTaskState = 9;
                taskItem.error = 24;
                updateSingleItem(taskItem);
            }
        }
    }

    /**
     * Sets the row's visible views and texts from nasTaskState; the three indicator views are each
     * shown or hidden in every handled state, so a recycled row keeps no stale indicator.
     */
    private void updateSingleItemUI(NASTransferViewHolder holder, TaskItem item) {
        //任务处于该状态时，未完成的项设置为取消
        if (NASBackupDataCenter.getInstance().mTaskState == 3) {
            if (item.nasTaskState != 8
                    && item.nasTaskState != 4) {
                item.nasTaskState = 9;
                item.error = 24;
            }
        }
        switch (item.nasTaskState) {
            case 0:
                //任务未开始
                holder.progressBar.setVisibility(View.GONE);
                holder.statusImageView.setVisibility(View.GONE);
                holder.statusLoading.setVisibility(View.VISIBLE);
                holder.infoView.setText(R.string.task_pending);
                break;
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                //任务刚开始进行备份、恢复数据过程中更新状态
                holder.statusLoading.setVisibility(View.GONE);
                holder.statusImageView.setVisibility(View.GONE);
                holder.progressBar.setProgress(item.getProgress());
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setContentDescription(item.getProgress() + "%");
                updateInfoView(item, holder.infoView);
                break;
            case 4:
            case 8:
                //备份、恢复数据完成
                holder.statusLoading.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.statusImageView.setVisibility(View.VISIBLE);
                holder.statusImageView.setBackground(ResourceFactory.getInstance().getResourceDrawable(mContext, R.drawable.ic_circle_progress_finish));
                holder.statusImageView.setContentDescription(mContext.getResources().getString(R.string.succ_description));
                updateInfoView(item, holder.infoView);
                break;
            case 9:
                //任务发生错误
                holder.statusLoading.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.statusImageView.setVisibility(View.VISIBLE);
                holder.statusImageView.setBackground(ResourceFactory.getInstance().getResourceDrawable(mContext, R.drawable.ic_circle_progress_error));
                holder.statusImageView.setContentDescription(mContext.getResources().getString(R.string.failed_description));
                int errorTextId;
                switch (item.error) {
                    case 5:
                        errorTextId = R.string.err_version_unsupported;
                        break;
                    case 11:
                        errorTextId = R.string.err_not_allow;
                        break;
                    case 4:
                        errorTextId = R.string.err_pkg_not_exist;
                        break;
                    case 7:
                        errorTextId = R.string.err_bakfile_broken;
                        break;
                    case 2:
                        errorTextId = R.string.err_authentication_failed;
                        break;
                    case 31:
                        errorTextId = R.string.notification_unbind_account_content;
                        break;
                    case 22:
                        errorTextId = R.string.notification_device_disconnect_content;
                        break;
                    case 25:
                        // Error 25 has three texts chosen by mError: 18 gives a tablet or phone
                        // variant by Build.IS_TABLET, 12 gives the low-memory summary, anything
                        // else the generic low-storage text.
                        if (mError == 18) {
                            errorTextId = Build.IS_TABLET ? R.string.nas_task_progress_item_low_memory_error_pad : R.string.nas_task_progress_item_low_memory_error_phone;
                        } else if (mError == 12) {
                            errorTextId = R.string.nas_task_progress_item_low_memory_summary;
                        } else {
                            errorTextId = R.string.err_low_storage;
                        }
                        break;
                    case 24:
                        errorTextId = R.string.task_canceled_all_local;
                        break;
                    default:
                        errorTextId = R.string.err_unknown;
                        break;
                }
                holder.infoView.setText(errorTextId);
                break;
            default:
                break;
        }
    }

    /**
     * Rebinds only the rows in state 9, so they pick up their text again, for example after
     * setError changes which message error 25 shows.
     */
    public void notifyDataByErrorCode() {
        if (mDataList == null) {
            return;
        }
        for (int i = 0; i < mDataList.size(); i++) {
            final TaskItem item = mDataList.get(i);
            if (item.nasTaskState == 9) {
                updateSingleItem(item);
            }
        }
    }

    /**
     * mms and contacts items with feature 1 or 2 show a count through a plural string; other items
     * show a formatted size plus a percentage.
     */
    private void updateInfoView(TaskItem item, TextView infoView) {
        if (("com.android.mms".equals(item.packageName) && (item.feature == 1 || item.feature == 2)) || ("com.android.contacts".equals(item.packageName) && (item.feature == 1 || item.feature == 2))) {

            if (item.getProgress() <= 30) {
                // Up to 30% progress only 30% of completedSize is shown: completedSize 200 gives
                // 60.
                infoView.setText(mContext.getResources().getQuantityString(R.plurals.custom_progress, (int) (item.completedSize * 0.3), (int) (item.completedSize * 0.3)));
            } else {
                // Example: completedSize 200 and transferSize 100 give 200*0.3 + 100*0.7 = 130;
                // when both sizes are equal, completedSize is shown unchanged.
                int total = item.completedSize == item.transferSize ? ((int) item.completedSize) : ((int) (item.completedSize * 0.3 + item.transferSize * 0.7));
                infoView.setText(mContext.getResources().getQuantityString(R.plurals.custom_progress, total, total));
            }
        } else {
            StringBuilder info = new StringBuilder();
            StringBuilder progStr = new StringBuilder();
            // The percent sign goes first for right-to-left layouts, and the string is wrapped as
            // left-to-right so bidi reordering does not move it.
            if (Utils.isRtl(mContext)) {
                progStr.append("%").append(item.getProgress());
            } else {
                progStr.append(item.getProgress()).append("%");
            }
            // The size shown uses the same 30/70 blend of completedSize and transferSize as the
            // count branch above.
            info.append(ExtraTextUtils.formatFileSize(mContext, (long) (item.completedSize * 0.3 + item.transferSize * 0.7)))
                    .append(" ").append(BidiFormatter.getInstance().unicodeWrap(progStr, TextDirectionHeuristics.LTR));
            infoView.setText(info);
        }
    }

    public void updateStatus(String pkg, int feature, int state) {
        TaskItem item = findTaskItemByNameAndFeature(pkg, feature);
        if (item != null) {
            // A change that arrives late does not take a finished item (4 or 8) back: the items
            // are mostly the transfer service's own, which ends the task when all are finished.
            if (item.nasTaskState != 4 && item.nasTaskState != 8) item.nasTaskState = state;
            LogUtils.d(TAG, "updateStatus: " + item.nasTaskState);
            // Progress is recomputed even when the finished state was kept, before the row is
            // redrawn.
            ProgressUtils.updateItemProgress(item);
            updateSingleItem(item);
        }
    }

    //错误码通用处理
    public void updateSuspendFailStatus() {
        if (mDataList == null) {
            return;
        }
        for (int i = 0; i < mDataList.size(); i++) {
            final TaskItem item = mDataList.get(i);
            if (item.nasTaskState != 8 && item.nasTaskState != 4 && item.nasTaskState != 9) {
                item.nasTaskState = 9;
                if (NASBackupDataCenter.getInstance().mErrorCode == 11) {
                    item.error = 22;
                } else if (NASBackupDataCenter.getInstance().mErrorCode == 12) {
                    item.error = 25;
                } else if (NASBackupDataCenter.getInstance().mErrorCode == 18){
                    item.error = 25;
                }
                updateSingleItem(item);
            }
        }
    }

    /**
     * For each item, copies nasTaskState and error from the data center's TaskItemsSet entry found
     * by package and feature, but only when that set is non-empty and larger than the index.
     */
    public void restoreStatusFromSuspendToRunning() {
        if (mDataList == null) {
            return;
        }
        for (int i = 0; i < mDataList.size(); i++) {
            final TaskItem item = mDataList.get(i);
            int taskItemIndex = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(item.packageName, item.feature);
            if (!NASBackupDataCenter.getInstance().TaskItemsSet.isEmpty() && NASBackupDataCenter.getInstance().TaskItemsSet.size() > taskItemIndex) {
                TaskItem insteadItem = NASBackupDataCenter.getInstance().TaskItemsSet.get(taskItemIndex);
                item.nasTaskState = insteadItem.nasTaskState;
                item.error = insteadItem.error;
                updateSingleItem(item);
            }
        }
    }

    /**
     * The row is redrawn first and the item's progress recomputed afterwards; an index not found
     * is only logged.
     */
    public void itemStart(String packageName, int feature) {
        int index = findTaskItemIndex(packageName, feature);
        if (index >= 0 && index < getItemCount()) {
            TaskItem item = mDataList.get(index);
            updateSingleItem(item);
            ProgressUtils.updateItemProgress(item);
        } else {
            LogUtils.e(TAG, "itemStart: mWorkingIndex = " + index + " mItems = " + mDataList + " pkg = " + packageName + " feature = " + feature);
        }
    }

    public void updateWorkingItemProgress(String packageName, int feature, int pregType, long dataProg, long dataTotal) {
        int index = findTaskItemIndex(packageName, feature);
        if (index >= 0 && index < getItemCount()) {
            TaskItem item = mDataList.get(index);
            // pregType is stored as the item's progType, which workingItemFinished and updateData
            // check for 0.
            item.progType = pregType;
            // transferSize follows dataProg only in states 3 and 5; in other states only the
            // progress type and total can change.
            if (item.nasTaskState == 3 || item.nasTaskState == 5) {
                item.transferSize = dataProg;
            }
            // totalSize is set once, the first time a total other than -1 arrives, and is not
            // overwritten afterwards.
            if (item.totalSize == 0 && dataTotal != -1L) {
                item.totalSize = dataTotal;
            }
            ProgressUtils.updateItemProgress(item);
            updateSingleItem(item);

        } else {
            LogUtils.e(TAG, "updateWorkingItemProgress: mWorkingIndex = " + index + " mItems = " + mDataList + " pkg = " + packageName + " feature = " + feature);
        }
    }

    /**
     * Builds a new list, so after this call mDataList is no longer the caller's list, and the
     * success count and size are recounted from scratch.
     */
    public void updateData(List<TaskItem> items) {
        List<TaskItem> temp = new ArrayList<>();
        mSuccessfulCount = 0;
        mSuccessfulSize = 0;
        for (final TaskItem item : items) {
            if (item.packageName.equals("descript.xml") || item.packageName.equals("end")) {
                continue;
            }
            // Items in state 9 fall through without being counted; finished items (4 or 8) are
            // counted, set to 100% and given bakFileSize from the backup file when it exists on
            // disk.
            if (item.nasTaskState == 4 || item.nasTaskState == 8 || item.nasTaskState == 9) {
                if (item.nasTaskState != 9) {
                    mSuccessfulCount++;
                    if (item.nasTaskState != 9) {
                        item.setProgress(100);
                    }
                    if (new File(item.bakFilePath).exists()) {
                        item.bakFileSize = new File(item.bakFilePath).length();
                    }
                    // A finished "files_for_backup" item with progType 0 takes completedSize =
                    // totalSize unless it is being rebuilt from saved state with a nonzero
                    // completedSize already present.
                    if (item.progType == 0 && (!mIsSaveInstance || item.completedSize == 0)) {
                        if ("files_for_backup".equals(item.packageName)) {
                            item.completedSize = item.totalSize;
                        }
                    }
                    if (("com.android.mms".equals(item.packageName) || "com.android.contacts".equals(item.packageName)) && item.type == 9) {
                        mSuccessfulSize += item.completedSize * 1000;
                    } else {
                        mSuccessfulSize += item.completedSize;
                    }
                }
            }

            // App and mms/contacts items are titled by feature name, falling back to a name taken
            // from the backup file path; other categories use their category string. An empty
            // result keeps the item's existing title.
            int type = Category.getCategoryType(item);
            String title;
            if (Category.isApp(type) || Category.isMmsContacts(type)) {
                title = Utils.getFeatureName(mContext, item.packageName, item.feature);
                if (TextUtils.isEmpty(title)) {
                    title = Utils.getFeatureNameFromBakFileName(item.bakFilePath);
                }
            } else {
                title = mContext.getString(Category.getItemString(item));
            }
            if (!TextUtils.isEmpty(title)) {
                item.setTitle(title);
            }
            temp.add(item);
        }
        mDataList = temp;
        this.notifyDataSetChanged();
    }

    /**
     * Recomputes the progress of the given items and redraws every row; it does not replace
     * mDataList.
     */
    public void updateProgress(List<TaskItem> items) {
        for (final TaskItem item : items) {
            ProgressUtils.updateItemProgress(item);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Every row not counted as successful counts as failed, including pending or running ones; the
     * result is clamped at 0.
     */
    public int getFailedCount() {
        int failedCount = getItemCount() - mSuccessfulCount;
        return failedCount < 0 ? 0 : failedCount;
    }

    /**
     * A nonzero cached count is returned as is; otherwise finished items (4 or 8) are counted
     * directly from the list.
     */
    public int getSuccessfulCount() {
        if (mSuccessfulCount != 0) {
            return mSuccessfulCount;
        }
        if (mDataList == null) {
            return 0;
        }
        int count = 0;
        for (TaskItem item : mDataList) {
            if (item.nasTaskState == 4 || item.nasTaskState == 8) {
                count++;
            }
        }
        return count;
    }

    public long getSuccessfulSize() {
        return mSuccessfulSize;
    }

    public void workingItemFinished(String packageName, int feature) {
        LogUtils.d(TAG, "workingItemFinished");
        int index = findTaskItemIndex(packageName, feature);

        if (index >= 0 && index < getItemCount()) {
            TaskItem item = mDataList.get(index);
            // An item already finished is set to this adapter's finished state, and any item with
            // error 0 is marked finished too, so an item with a nonzero error keeps its state.
            if (item.nasTaskState == 4 || item.nasTaskState == 8) {
                if (isBackupTask) {
                    item.nasTaskState = 4;
                } else {
                    item.nasTaskState = 8;
                }
            }
            if (item.error == 0) {
                if (isBackupTask) {
                    item.nasTaskState = 4;
                } else {
                    item.nasTaskState = 8;
                }
            }
            ProgressUtils.updateItemProgress(item);
            //备份完成进度全成
            if (item.nasTaskState == 4 || item.nasTaskState == 8) {
                mSuccessfulCount++;
                // An empty backup path is filled from the data center's TaskItemsSet entry for the
                // same package and feature.
                if (TextUtils.isEmpty(item.bakFilePath)) {
                    int taskItemIndex = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(packageName, feature);
                    item.bakFilePath = NASBackupDataCenter.getInstance().TaskItemsSet.get(taskItemIndex).bakFilePath;
                }
                // For a finished progType 0 item with no size yet and no error, the listed
                // packages jump to totalSize so the bar shows full, then splitFileSize is added
                // for every such item.
                if (item.progType == 0 && item.completedSize == 0 && item.error == 0) {
                    //备份成功时让进度条走满
                    if ("files_for_backup".equals(packageName) || Customization.WECHAT_PKG_NAME.equals(packageName) || Customization.QQ_PKG_NAME.equals(packageName) || (("com.android.mms".equals(item.packageName) && (item.feature == 1 || item.feature == 2)) || ("com.android.contacts".equals(item.packageName) && (item.feature == 1 || item.feature == 2)))) {
                        item.completedSize = item.totalSize;
                    }
                    item.completedSize = item.completedSize + item.splitFileSize;
                }
                // Adds to mSuccessfulSize with the same rule as updateData, mms or contacts type 9
                // items counting 1000 times their completedSize.
                if (("com.android.mms".equals(item.packageName) || "com.android.contacts".equals(item.packageName)) && item.type == 9) {
                    mSuccessfulSize += item.completedSize * 1000;
                } else {
                    mSuccessfulSize += item.completedSize;
                }
            }
            updateSingleItem(item);
        } else {
            LogUtils.e(TAG, "workingItemFinished: mWorkingIndex = " + index + " mItems = " + mDataList + " pkg = " + packageName + " feature = " + feature);
        }
    }

    public void workingItemError(String packageName, int feature, int errorCode) {
        int index = findTaskItemIndex(packageName, feature);
        if (index >= 0 && index < getItemCount()) {
            TaskItem item = mDataList.get(index);
            item.nasTaskState = 9;
            item.error = errorCode;
            // mError takes the data center's code only while it is still 0 and the code is not -1,
            // so the first captured code stays until setError changes it.
            if (mError == 0 && NASBackupDataCenter.getInstance().mErrorCode != -1) {
                mError = NASBackupDataCenter.getInstance().mErrorCode;
            }
            updateSingleItem(item);
        } else {
            LogUtils.e(TAG, "workingItemError: mWorkingIndex = " + index + " mItems = " + mDataList + " pkg = " + packageName + " feature = " + feature);
        }
    }

    /**
     * Looks the index up again by package and feature and redraws just that row; an item not in
     * the list is ignored.
     */
    private void updateSingleItem(TaskItem item) {
        int index = findTaskItemIndex(item.packageName, item.feature);
        if (index >= 0) {
            mDataList.set(index, item);
            this.notifyItemChanged(index);
        }
    }

    /**
     * Matches the exact package and feature, without the package remapping done in
     * findTaskItemIndex, and returns null after logging when nothing matches.
     */
    private TaskItem findTaskItemByNameAndFeature(String pkg, int feature) {
        for (int index = 0; index < mDataList.size(); index++) {
            if (mDataList.get(index).packageName.equals(pkg) && mDataList.get(index).feature == feature) {
                return mDataList.get(index);
            }
        }
        LogUtils.e(TAG, "could not find task item");
        return null;
    }

    private int findTaskItemIndex(String packageName, int feature) {
        String pkg = packageName;
        int ft = feature;
        // When Utils.needChangePkgAndFeature holds for the package, the search looks for
        // "com.miui.securitycenter" with feature 2 instead of the given pair.
        if (Utils.needChangePkgAndFeature(mContext.getPackageManager(), packageName)) {
            pkg = "com.miui.securitycenter";
            ft = 2;
        }
        if (mDataList != null) {
            for (int index = 0; index < mDataList.size(); index++) {
                final TaskItem info = mDataList.get(index);
                // TextUtils.equals lets items with a null packageName be compared without
                // throwing; -1 is returned when nothing matches or the list is null.
                if (TextUtils.equals(info.packageName, pkg) && info.feature == ft) {
                    return index;
                }
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    public void setError(int mError) {
        this.mError = mError;
    }

    /**
     * Looks the five row views up once per inflated row so binding only sets their content.
     */
    public class NASTransferViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView infoView;
        private SyncCircleView statusLoading;
        private CircleProgressView progressBar;
        private ImageView statusImageView;

        public NASTransferViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.task_item_status_title);
            infoView = itemView.findViewById(R.id.task_item_status_info);
            statusLoading = itemView.findViewById(R.id.task_item_waiting);
            progressBar = itemView.findViewById(R.id.task_item_progress);
            statusImageView = itemView.findViewById(R.id.task_item_status_image);
        }
    }
}
