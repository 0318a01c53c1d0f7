/*
 * Mutable record for one backup or restore entry, sent across processes as a Parcelable. The copy
 * constructor, the Parcel constructor and writeToParcel each cover every field, and the Parcel
 * pair must keep one field order, since a Parcel stores values without names. A new field has to
 * be added to all three places, at the same position in the Parcel pair.
 */
package com.miui.backup.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One backup or restore entry (an app, a system data package or a file set) with its backup file
 * paths, sizes and running state. It is passed to BRService in intents and comes back from
 * IBRService.getBRItems.
 */
public class BRItem implements Parcelable {
    public int type;
    public String packageName;
    public int feature;
    public String bakFilePath;
    public long bakFileSize;
    public String splitApkPath;
    public long splitFileSize;
    public long totalSize;
    public long completedSize;
    public int state;
    public int error;
    public int progType;
    /**
     * Progress of the item in percent, 0 to 100.
     */
    public int progress;
    /**
     * Starts empty rather than null, so addItem can be called on a fresh item.
     */
    public ArrayList<String> localFileList = new ArrayList<String>();
    public int sendingIndex;
    public long sectionSize;
    public long transingTotalSize;
    public long transingCompletedSize;
    public long transingSdTotalSize;
    public long transingSdCompletedSize;

    public BRItem() {
    }

    public BRItem(int type) {
        this.type = type;
    }

    /**
     * Copies every field; the file list is copied into a new list so changes to the copy don't
     * reach the source item.
     */
    public BRItem(BRItem item) {
        type = item.type;
        packageName = item.packageName;
        feature = item.feature;
        bakFilePath = item.bakFilePath;
        bakFileSize = item.bakFileSize;
        splitApkPath = item.splitApkPath;
        splitFileSize = item.splitFileSize;
        totalSize = item.totalSize;
        completedSize = item.completedSize;
        state = item.state;
        error = item.error;
        progType = item.progType;
        progress = item.progress;
        localFileList = new ArrayList<String>(item.localFileList);
        sendingIndex = item.sendingIndex;
        sectionSize = item.sectionSize;
        transingTotalSize = item.transingTotalSize;
        transingCompletedSize = item.transingCompletedSize;
        transingSdTotalSize = item.transingSdTotalSize;
        transingSdCompletedSize = item.transingSdCompletedSize;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public BRItem(Parcel in) {
        type = in.readInt();
        packageName = in.readString();
        feature = in.readInt();
        bakFilePath = in.readString();
        bakFileSize = in.readLong();
        splitApkPath = in.readString();
        splitFileSize = in.readLong();
        totalSize = in.readLong();
        completedSize = in.readLong();
        state = in.readInt();
        error = in.readInt();
        progType = in.readInt();
        progress = in.readInt();
        // Must stay at the same place as writeStringList in writeToParcel; a list written as null
        // reads back as null here.
        localFileList = in.createStringArrayList();
        sendingIndex = in.readInt();
        sectionSize = in.readLong();
        transingTotalSize = in.readLong();
        transingCompletedSize = in.readLong();
        transingSdTotalSize = in.readLong();
        transingSdCompletedSize = in.readLong();
    }

    /**
     * Used by the Parcelable framework when a BRItem or an array of them is read back from an
     * intent or a binder reply.
     */
    public static final Creator<BRItem> CREATOR = new Creator<BRItem>() {
        @Override
        public BRItem createFromParcel(Parcel in) {
            return new BRItem(in);
        }

        @Override
        public BRItem[] newArray(int size) {
            return new BRItem[size];
        }
    };

    /**
     * Adds one more local file (for a file set, one of its files) to the item.
     */
    public void addItem(String path) {
        localFileList.add(path);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each value is written without a tag; swapping two writes of the same type would silently
        // swap those fields on the reading side.
        dest.writeInt(type);
        dest.writeString(packageName);
        dest.writeInt(feature);
        dest.writeString(bakFilePath);
        dest.writeLong(bakFileSize);
        dest.writeString(splitApkPath);
        dest.writeLong(splitFileSize);
        dest.writeLong(totalSize);
        dest.writeLong(completedSize);
        dest.writeInt(state);
        dest.writeInt(error);
        dest.writeInt(progType);
        dest.writeInt(progress);
        dest.writeStringList(localFileList);
        dest.writeInt(sendingIndex);
        dest.writeLong(sectionSize);
        dest.writeLong(transingTotalSize);
        dest.writeLong(transingCompletedSize);
        dest.writeLong(transingSdTotalSize);
        dest.writeLong(transingSdCompletedSize);
    }
}
