/*
 * A BRItem that tracks one task through backup, upload, download or restore: its title, a progress
 * percentage that only rises, a NAS task state, and a cursor over sendingList for file-by-file
 * transfer. Instances cross process boundaries as Parcelables, so the field order in writeToParcel
 * and in the Parcel constructor must match. Titles are derived at construction from the item's
 * category: app and messaging/contacts items use the feature name, all others a fixed label.
 */
package com.miui.backup.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miui.backup.BackupApp;
import com.miui.backup.Utils;
import com.miui.backup.service.BRItem;
import com.miui.backup.utils.LogUtils;

import java.util.ArrayList;

public class TaskItem extends BRItem implements Parcelable {
    public static final int PENDING_STATE = 0;
    public static final int BACKUPING_STATE = 1;
    public static final int BACKUPED_STATE = 2;
    public static final int UPLOADING_STATE = 3;
    public static final int UPLOADED_STATE = 4;
    public static final int DOWNLOADING_STATE = 5;
    public static final int DOWNLOADED_STATE = 6;
    public static final int RESTOREING_STATE = 7;
    public static final int RESTORED_STATE = 8;
    public static final int ERROR_STATE = 9;
    private static final String TAG = "TaskItem";

    private String taskId;
    /**
     * volatile so that progress written on one thread is seen by readers on others.
     */
    private volatile int taskProgress = 0;
    private String title;


    public long transferSize = 0;//传输的大小
    /**
     * Starts as PENDING_STATE; volatile like taskProgress and included in the parcel, so a task
     * that is passed across keeps its transfer phase.
     */
    public volatile int nasTaskState = PENDING_STATE;
    private int transferRetryCount = 0;
    public String transferTaskId = "null";
    /**
     * Paths to send for this item; mCurrentTransferIndex points into it and getCurrentTransferPath
     * reads the current entry.
     */
    public ArrayList<String> sendingList = new ArrayList<>();

    public String remoteFilePath;
    public String md5 = "";
    public int mCurrentTransferIndex = 0;
    public long resumeSize = 0;

    public static final int ERROR_REMOTE_EXCEPTION = 26;
    public static final int ERROR_CANCEL_TASK = 100;
    public static final int ERROR_BIND_DIST_SERVICE = 27;
    public static final int ERROR_FILE_OPERATION = 28;
    public static final int ERROR_INVALID_PARAMETER = 29;
    public static final int ERROR_DEVICE_DISCONNECT = 30;
    public static final int ERROR_UNBIND_ACCOUNT = 31;

    public static final int ERROR_BACKUP_ABORT = 24;
    public static final int ERROR_BACKUP_LOW_MEMORY = 25;
    public static final int ERROR_BAKFILE_BROKEN = 20;
    public static final int ERROR_TIMEOUT = 21;
    public static final int ERROR_NAS_DISCONNECTED = 22;
    public static final int ERROR_PERMISSION_DENIED = 23;

    public static final int ERROR_SAMBA_LOW_MEMORY = 204;
    public static final int ERROR_SAMBA_PERMISSION_DENIED = 203;
    public static final int ERROR_SAMBA_INVALID_URI = 205;
    public static final int ERROR_SAMBA_NETWORK_ERROR = 400;

    public TaskItem(int type, String taskId, int taskProgress) {
        super(type);
        this.taskId = taskId;
        this.taskProgress = taskProgress;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them after the BRItem part; a new
     * field must go at the same position in both, or every later field is read wrongly.
     */
    public TaskItem(Parcel in) {
        super(in);
        title = in.readString();
        taskProgress = in.readInt();
        taskId = in.readString();
        nasTaskState = in.readInt();
        transferSize = in.readLong();
        transferRetryCount = in.readInt();
        transferTaskId = in.readString();
        remoteFilePath = in.readString();
        md5 = in.readString();
        sendingList = in.createStringArrayList();
        mCurrentTransferIndex = in.readInt();
        state = in.readInt();
        resumeSize = in.readLong();
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor, so it shares
     * that field-order rule.
     */
    public static final Creator<TaskItem> CREATOR = new Creator<TaskItem>() {
        @Override
        public TaskItem createFromParcel(Parcel in) {
            return new TaskItem(in);
        }

        @Override
        public TaskItem[] newArray(int size) {
            return new TaskItem[size];
        }
    };

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeInt(taskProgress);
        dest.writeString(taskId);
        dest.writeInt(nasTaskState);
        dest.writeLong(transferSize);
        dest.writeInt(transferRetryCount);
        dest.writeString(transferTaskId);
        dest.writeString(remoteFilePath);
        dest.writeString(md5);
        dest.writeStringList(sendingList);
        dest.writeInt(mCurrentTransferIndex);
        dest.writeInt(state);
        dest.writeLong(resumeSize);
    }

    /**
     * Copies the BRItem, then picks the title: for app and messaging/contacts categories
     * Utils.getFeatureName, falling back to a name taken from bakFilePath when that is empty; for
     * other categories the label from Category.getItemString. Starts in PENDING_STATE.
     */
    public TaskItem(BRItem brItem, String taskId) {
        super(brItem);
        this.taskId = taskId;
        int categoryType = Category.getCategoryType(this);
        if (Category.isApp(categoryType) || Category.isMmsContacts(categoryType)) {
            title = Utils.getFeatureName(BackupApp.getAppContext(), packageName, feature);
            if (TextUtils.isEmpty(title)) {
                title = Utils.getFeatureNameFromBakFileName(this.bakFilePath);
            }
        } else {
            title = BackupApp.getAppContext().getString(Category.getItemString(this));
        }
        state = PENDING_STATE;
    }
	
	/**
	 * Rebuilds a task from separate stored fields instead of a BRItem copy. The title is derived
	 * as in the BRItem constructor, and only after packageName, feature, type and bakFilePath are
	 * set, since getCategoryType and the title helpers read them. state is not assigned here.
	 */
	public TaskItem(String packageName,  String bakFilePath,
                    String splitApkPath,   String remoteFilePath,  int feature,
                    int nasTaskState, int error, 
                    int type, String taskId, long totalSize,
                    long transferSize,int taskProgress,int mCurrentTransferIndex,String transferTaskId,
                    long completedSize) {
        this.packageName = packageName;
        this.bakFilePath = bakFilePath;
        this.splitApkPath = splitApkPath;
        this.remoteFilePath = remoteFilePath;
        this.feature = feature;
        this.nasTaskState = nasTaskState;
        this.error = error;
        this.type = type;
        this.taskId = taskId;
        this.totalSize = totalSize;
        this.transferSize = transferSize;
        this.taskProgress = taskProgress;
        this.mCurrentTransferIndex = mCurrentTransferIndex;
        this.transferTaskId = transferTaskId;
        this.completedSize = completedSize;
        int categoryType = Category.getCategoryType(this);
        if (Category.isApp(categoryType) || Category.isMmsContacts(categoryType)) {
            this.title = Utils.getFeatureName(BackupApp.getAppContext(), this.packageName, this.feature);
            if (TextUtils.isEmpty(this.title)) {
                this.title = Utils.getFeatureNameFromBakFileName(this.bakFilePath);
            }
        } else {
            this.title = BackupApp.getAppContext().getString(Category.getItemString(this));
        }
    }

    /**
     * Leaves title and every BRItem field unset.
     */
    public TaskItem(String taskId, int taskProgress) {
        this.taskId = taskId;
        this.taskProgress = taskProgress;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getProgress() {
        return taskProgress;
    }

    /**
     * Progress only moves forward and is capped at 100: from 40, a call with 30 is ignored and a
     * call with 120 stores 100.
     */
    public void setProgress(int taskProgress) {
        if (taskProgress < this.taskProgress) {
            return;
        }
        this.taskProgress = Math.min(100, taskProgress);
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTransferRetryCount() {
        return transferRetryCount;
    }

    public void setTransferRetryCount(int transferRetryCount) {
        this.transferRetryCount = transferRetryCount;
    }

    /**
     * Returns an empty string instead of throwing when the index lies outside sendingList, for
     * example once the cursor has moved past the last path.
     */
    public String getCurrentTransferPath() {
        if (mCurrentTransferIndex >= 0 && mCurrentTransferIndex < sendingList.size()) {
            return sendingList.get(mCurrentTransferIndex);
        }
        return "";
    }

    /**
     * True once the cursor is on the last path, not past it: with three paths, index 2 returns
     * true. An empty list gives true for any index of -1 or more.
     */
    public boolean isItemTransferFinished() {
        LogUtils.d(TAG, "mCurrentTransferIndex: " + mCurrentTransferIndex + ", sendingList.size(): " + sendingList.size());
        return mCurrentTransferIndex >= sendingList.size() - 1;
    }

    @Override
    public String toString() {
        return "TaskItem{" +
                "taskId='" + taskId + '\'' +
                ", taskProgress=" + taskProgress +
                ", title='" + title + '\'' +
                ", transferSize=" + transferSize +
                ", nasTaskState=" + nasTaskState +
                ", transferRetryCount=" + transferRetryCount +
                ", transferTaskId='" + transferTaskId + '\'' +
                ", sendingList=" + sendingList +
                ", remoteFilePath='" + remoteFilePath + '\'' +
                ", md5='" + md5 + '\'' +
                ", mCurrentTransferIndex=" + mCurrentTransferIndex +
                ", resumeSize=" + resumeSize +
                ", type=" + type +
                ", packageName='" + packageName + '\'' +
                ", feature=" + feature +
                ", bakFilePath='" + bakFilePath + '\'' +
                ", totalSize=" + totalSize +
                ", state=" + state +
                ", completedSize=" + completedSize +
                ", error=" + error +
                ", progType=" + progType +
                ", bakFileSize=" + bakFileSize +
                '}';
    }
}
