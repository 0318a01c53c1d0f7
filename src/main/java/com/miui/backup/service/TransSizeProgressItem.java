/*
 * A Parcelable record of a package or file name with two size counters and a done flag. It is
 * passed in lists to listener callbacks such as onAppSizeGot. The constructors fill different
 * subsets, and two of them use the package name as the title. writeToParcel and the Parcel
 * constructor must keep the same order (long, long, string, string, int), or every field read
 * after the first mismatch is wrong.
 */
package com.miui.backup.service;

import android.os.Parcel;
import android.os.Parcelable;

public class TransSizeProgressItem implements Parcelable {

    public long mCurSize1;
    public long mCurSize2;

    public String mCurPkg;
    public String mCurFileTitle;
    public boolean mCurPkgDone;

    public TransSizeProgressItem() {

    }
    public TransSizeProgressItem(String pkg, long size, boolean done){
        mCurPkg = pkg;
        mCurFileTitle = pkg;
        mCurSize1 = size;
        mCurPkgDone = done;
    }

    /**
     * The second size goes into mCurSize2, while the other size-taking constructors leave it at 0.
     */
    public TransSizeProgressItem(String pkg, long size, long recvSize) {
        mCurPkg = pkg;
        mCurFileTitle = pkg;
        mCurSize1 = size;
        mCurSize2 = recvSize;
    }

    public TransSizeProgressItem(String pkg, String fileTitle, long size) {
        mCurPkg = pkg;
        mCurFileTitle = fileTitle;
        mCurSize1 = size;
    }

    public TransSizeProgressItem(Parcel in) {
        mCurSize1 = in.readLong();
        mCurSize2 = in.readLong();
        mCurPkg = in.readString();
        mCurFileTitle = in.readString();
        // The boolean travels as an int: 1 reads back true, and any other value reads back false.
        mCurPkgDone = in.readInt() == 1;
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances and arrays on the
     * receiving side.
     */
    public static final Creator<TransSizeProgressItem> CREATOR = new Creator<TransSizeProgressItem>() {
        @Override
        public TransSizeProgressItem createFromParcel(Parcel in) {
            return new TransSizeProgressItem(in);
        }

        @Override
        public TransSizeProgressItem[] newArray(int size) {
            return new TransSizeProgressItem[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mCurSize1);
        dest.writeLong(mCurSize2);
        dest.writeString(mCurPkg);
        dest.writeString(mCurFileTitle);
        dest.writeInt(mCurPkgDone ? 1 : 0);
    }

    @Override
    public String toString() {
        return "TransSizeProgressItem{" +
                "mCurSize1=" + mCurSize1 +
                ", mCurSize2=" + mCurSize2 +
                ", mCurPkg='" + mCurPkg + '\'' +
                ", mCurFileTitle='" + mCurFileTitle + '\'' +
                ", mCurPkgDone=" + mCurPkgDone +
                '}';
    }
}
