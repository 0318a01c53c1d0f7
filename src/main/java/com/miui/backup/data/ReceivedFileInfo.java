/*
 * Records the outcome of one received file: remote and local paths, size and state. It is passed
 * between components as a Parcelable. A new instance has empty paths, size 0 and state 0, which
 * matches none of the three state constants until a caller sets one.
 */
package com.miui.backup.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ReceivedFileInfo implements Parcelable {
    public String remotePath = "";
    public String localPath = "";
    public long size = 0;
    public int state;
    public static final int STATE_SUCCEED = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_CANCELED = 3;

    public ReceivedFileInfo(){
    
    }
    
    /**
     * Reads fields in the order writeToParcel writes them; changing one side without the other
     * shifts every later field.
     */
    public ReceivedFileInfo(Parcel in) {
        remotePath = in.readString();
        localPath = in.readString();
        size = in.readLong();
        state = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(remotePath);
        dest.writeString(localPath);
        dest.writeLong(size);
        dest.writeInt(state);

    }

    public static final Parcelable.Creator<ReceivedFileInfo> CREATOR = new Parcelable.Creator<ReceivedFileInfo>() {
        @Override
        public ReceivedFileInfo createFromParcel(Parcel in) {
            return new ReceivedFileInfo(in);
        }

        @Override
        public ReceivedFileInfo[] newArray(int size) {
            return new ReceivedFileInfo[size];
        }
    };

}
