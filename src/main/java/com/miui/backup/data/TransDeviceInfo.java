/*
 * Holds a peer device's id, display name, server port and connection type, and passes them between
 * components as a Parcelable. The Parcel constructor and writeToParcel must read and write the
 * fields in the same order, and equality looks at the id alone.
 */
package com.miui.backup.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TransDeviceInfo implements Parcelable {

    public String id = "";
    public String displayName = "";
    public int serverPort = 0;
    /**
     * How the peer is reached (the TransFileService connection types, for example ADB).
     */
    public int connectionType = 0;

    public TransDeviceInfo() {}

    public TransDeviceInfo(TransDeviceInfo info) {
        id = info.id;
        displayName = info.displayName;
        serverPort = info.serverPort;
        connectionType = info.connectionType;
    }

    /**
     * Reads two strings and then two ints, in exactly the order writeToParcel writes them.
     * Reordering either side would shift every field into the wrong slot.
     */
    public TransDeviceInfo(Parcel in) {
        id = in.readString();
        displayName = in.readString();
        serverPort = in.readInt();
        connectionType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(displayName);
        dest.writeInt(serverPort);
        dest.writeInt(connectionType);
    }

    public static final Creator<TransDeviceInfo> CREATOR = new Creator<TransDeviceInfo>() {
        @Override
        public TransDeviceInfo createFromParcel(Parcel source) {
            return new TransDeviceInfo(source);
        }

        @Override
        public TransDeviceInfo[] newArray(int size) {
            return new TransDeviceInfo[size];
        }
    };

    /**
     * Two instances are equal when their ids match, whatever their name, port or type. Any object
     * that is not a TransDeviceInfo gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o == null) {
            result = false;
        } else if (o == this) {
            result = true;
        } else if (o instanceof TransDeviceInfo) {
            if (id.equals(((TransDeviceInfo) o).id)) {
                result = true;
            }
        }
        return result;
    }
}
