/*
 * Parcelable batch of SmbFile entries carrying a progress count and a total, so a listing can
 * arrive in several pieces and the receiver can tell from isFinished when the last one has come.
 * The list is never null: the public constructor rejects null, and the Parcel constructor
 * substitutes an empty list.
 */
package com.xiaomi.dist.file.client.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 文件返回模型
 *
 */
public final class SmbFileBatchResult implements Parcelable {
    public static final Creator<SmbFileBatchResult> CREATOR = new Creator<SmbFileBatchResult>() {
        @Override
        public SmbFileBatchResult createFromParcel(Parcel in) {
            return new SmbFileBatchResult(in);
        }

        @Override
        public SmbFileBatchResult[] newArray(int size) {
            return new SmbFileBatchResult[size];
        }
    };
    /**
     * 进度
     */
    private final int progress;
    /**
     * 总进度
     */
    private final int total;
    /**
     * 批次结果
     */
    private final List<SmbFile> fileList;

    public SmbFileBatchResult(int progress, int total, List<SmbFile> fileList) {
        this.progress = progress;
        this.total = total;
        this.fileList = Objects.requireNonNull(fileList);
    }

    private SmbFileBatchResult(Parcel in) {
        progress = in.readInt();
        total = in.readInt();
        // createTypedArrayList returns null when a null list was written, hence the empty-list
        // fallback.
        List<SmbFile> list = in.createTypedArrayList(SmbFile.CREATOR);
        this.fileList = list == null ? new ArrayList<>() : list;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotal() {
        return total;
    }

    public List<SmbFile> getFileList() {
        return fileList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(progress);
        dest.writeInt(total);
        dest.writeTypedList(fileList);
    }

    /**
     * Uses exact equality. For example, progress 5 of total 5 is finished, while 4 of 5 is not,
     * and progress beyond total never counts as finished.
     */
    public boolean isFinished() {
        return progress == total;
    }

    @Override
    public String toString() {
        // Only the list size is printed, which keeps per-file paths out of the string.
        return "SmbFileBatchResult{" +
                "progress=" + progress +
                ", total=" + total +
                ", fileList size=" + (fileList.size()) +
                '}';
    }
}
