/*
 * Works out an overall percentage for a list of backup or restore items and pushes it to
 * NASBackupDataCenter and, below 100, to the task notification. Items in states 1, 3 or 6 count as
 * whole shares, and the working item adds its own getProgress value divided by the item count. The
 * NAS helpers set a TaskItem's progress from nasTaskState, splitting the bar into segments of 30
 * and 70 points based on completed or transferred size.
 */
package com.miui.backup.utils;

import android.content.Context;

import com.miui.backup.NotificationUtils;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.nas.NASBackupDataCenter;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;

import java.util.ArrayList;

public class ProgressUtils {
    /**
     * Example: 4 items with one in state 1 give 25; a working item at 60 adds 60/4 = 15, so the
     * total is 40. Each step truncates to int, and the result is capped at 100.
     */
    public static void updateProgress(ArrayList<BRItem> items, Context mContext, int state, int workingIndex) {
        if(!BRService.isWorkingStage(state)) {
            //no need to update
            return;
        }
        int progress = 0;
        if (items != null && !items.isEmpty()) {
            progress = (int) (100f * countFinishAndFailItems(items) / items.size());
            if (progress != 100) {
                workingIndex = getWorkingIndex(workingIndex, items);
                if (workingIndex >= 0 && workingIndex < items.size()) {
                    progress += (int) ((float) getProgress(items.get(workingIndex)) / items.size());
                }
            }
        }

        progress = Math.min(progress, 100);
        NASBackupDataCenter.getInstance().setTaskProgress(progress);
        if(progress != 100) {
            NotificationUtils.updateTaskNotificationProgress(mContext);
        }
    }

    /**
     * An out-of-range index is replaced by the first item whose progress field is not 100. If
     * getProgress then reports 100 for that item, the index moves one forward, possibly to
     * items.size(), and updateProgress's bounds check then skips it.
     */
    private static int getWorkingIndex(int workingIndex, ArrayList<BRItem> items) {
        if (workingIndex < 0 || workingIndex >= items.size()) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).progress != 100) {
                    workingIndex = i;
                    break;
                }
            }
        }

        if (workingIndex >= 0 && workingIndex < items.size()) {
            if (getProgress(items.get(workingIndex)) == 100) {
                workingIndex = workingIndex + 1;
            }
        }

        return workingIndex;
    }

    /**
     * States 1, 3 and 6 count as full shares here.
     */
    private static int countFinishAndFailItems(ArrayList<BRItem> items) {
        int result = 0;
        for (int i = 0; i < items.size(); i++) {
            BRItem item = items.get(i);
            if (item.state == 1
                    || item.state == 3
                    || item.state == 6) {
                result++;
            }
        }
        return result;
    }

    /**
     * Example: completedSize 50 of totalSize 200 gives 25. Sizing states cap at 99, so only states
     * 1 and 6 reach 100, and unlisted states give 0. With totalSize 0 the float division gives
     * Infinity or NaN, which cast to Integer.MAX_VALUE (then capped to 99) or to 0.
     */
    public static int getProgress(BRItem item) {
        int progress = 0;
        switch (item.state) {
            case 1:
            case 6:
                progress = 100;
                break;
            case 2:
            case 4:
            case 5:
            case 7:
            case 8:
                progress = (int) ((float) item.completedSize / item.totalSize * 100f);
                progress = progress < 100 ? progress : 99;
                break;
        }
        return progress;
    }

    /**
     * the functions below are used for NAS backup
     */
    public static void updateItemProgress(TaskItem item) {
        // A size of zero or less leaves progress untouched; this also keeps the divisions in
        // switchItemState away from zero.
        if (item.totalSize <= 0) return;

        switchItemState(item);
    }

    /**
     * Maps each nasTaskState to a range: 1 covers 0–30 by completedSize, 3 covers 30–100 by
     * transferSize, 5 covers 0–70 by transferSize, 7 covers 70–100 by completedSize, 6 fixes 70,
     * and 4 or 8 fix 100. Unlisted states keep the current progress.
     */
    private static void switchItemState(TaskItem item) {
        switch (item.nasTaskState) {
            case 0:
                item.setProgress(0);
                break;
            case 1:
                item.setProgress((int) (((float) item.completedSize / item.totalSize) * 30));
                break;
            case 2:
                setBackupState(item);
                break;
            case 3:
                item.setProgress(30 + (int) (((float) item.transferSize / item.totalSize) * 70));
                break;
            case 4:
            case 8:
                item.setProgress(100);
                break;
            case 5:
                item.setProgress((int) (((float) item.transferSize / item.totalSize) * 70));
                break;
            case 6:
                item.setProgress(70);
                break;
            case 7:
                item.setProgress(70 + (int) (((float) item.completedSize / item.totalSize) * 30));
                break;
            default:
                break;
        }
    }

    /**
     * For messaging or contacts features 1 and 2, totalSize is first copied from the data center
     * item at the matching index. If that set is empty or too short, progress is left unset;
     * otherwise progress becomes 30.
     */
    private static void setBackupState(TaskItem item) {
        if (("com.android.mms".equals(item.packageName) && (item.feature == 1 || item.feature == 2))
                || ("com.android.contacts".equals(item.packageName) && (item.feature == 1 || item.feature == 2))) {
            int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(item.packageName, item.feature);
            if (!NASBackupDataCenter.getInstance().TaskItemsSet.isEmpty() && NASBackupDataCenter.getInstance().TaskItemsSet.size() > index) {
                item.totalSize = NASBackupDataCenter.getInstance().TaskItemsSet.get(index).totalSize;
            } else return;
        }
        item.setProgress(30);
    }
}
