/*
 * Describes a storage location received over a Parcel: its type, disk name, absolute path, total
 * and available sizes, a display flag, nested sub-paths and an extras Bundle. The only constructor
 * is the private Parcel one, so every instance comes from CREATOR. Each child is parceled
 * recursively with the same CREATOR, so the sub-paths form a tree. The getters hand out a
 * read-only list view and a copied Bundle.
 */
package com.xiaomi.dist.file.client.common.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PathInfo implements Parcelable {
    public static final Creator<PathInfo> CREATOR = new Creator<>() {
        @Override
        public PathInfo createFromParcel(Parcel in) {
            return new PathInfo(in);
        }

        @Override
        public PathInfo[] newArray(int size) {
            return new PathInfo[size];
        }
    };
    private final int mType;
    private final String mDiskName;
    private final String mAbsolutePath;
    private final long mTotalSize;
    private final long mAvailableSize;
    private final boolean mShowPathInfo;
    private final List<PathInfo> mSubPaths;
    private final Bundle mExtras;

    /**
     * Reads in the order writeToParcel writes: an int, two strings, two longs, a byte flag, the
     * child list, and the Bundle. A null child list is replaced with an empty one, so getSubPaths
     * never wraps null. readBundle uses this class's loader to unparcel any Parcelables inside the
     * extras.
     */
    private PathInfo(Parcel in) {
        mType = in.readInt();
        mDiskName = in.readString();
        mAbsolutePath = in.readString();
        mTotalSize = in.readLong();
        mAvailableSize = in.readLong();
        // The flag travels as one byte, and any nonzero value reads as true.
        mShowPathInfo = in.readByte() != 0;
        List<PathInfo> records = in.createTypedArrayList(CREATOR);
        mSubPaths = records == null ? new ArrayList<>() : records;
        mExtras = in.readBundle(getClass().getClassLoader());
    }


    public int getType() {
        return mType;
    }

    public String getDiskName() {
        return mDiskName;
    }

    public String getAbsolutePath() {
        return mAbsolutePath;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public long getAvailableSize() {
        return mAvailableSize;
    }

    public boolean isShowPathInfo() {
        return mShowPathInfo;
    }

    /**
     * Returns an unmodifiable view of the live list. Any add or remove through the view throws
     * UnsupportedOperationException.
     */
    public List<PathInfo> getSubPaths() {
        return Collections.unmodifiableList(mSubPaths);
    }

    /**
     * Returns a fresh Bundle, so a caller's put or remove leaves this object's extras unchanged.
     * The copy is shallow, and an absent Bundle stays null.
     */
    public Bundle getExtras() {
        if (mExtras == null) {
            return null;
        } else {
            return new Bundle(mExtras);
        }
    }

    @Override
    public String toString() {
        return "PathInfo{" +
                "mType=" + mType +
                ", mDiskName='" + mDiskName + '\'' +
                ", mAbsolutePath='" + mAbsolutePath + '\'' +
                ", mTotalSize=" + mTotalSize +
                ", mAvailableSize=" + mAvailableSize +
                ", mShowPathInfo=" + mShowPathInfo +
                ", mSubPaths=" + mSubPaths +
                ", mExtras=" + mExtras +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeString(mDiskName);
        dest.writeString(mAbsolutePath);
        dest.writeLong(mTotalSize);
        dest.writeLong(mAvailableSize);
        dest.writeByte((byte) (mShowPathInfo ? 1 : 0));
        // writeTypedList calls writeToParcel on each child, so nested sub-paths are written depth
        // first.
        dest.writeTypedList(mSubPaths);
        dest.writeBundle(mExtras);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
