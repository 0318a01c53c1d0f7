/*
 * Extends the shared app record with a device string, derives its summary and display text from a
 * string array chosen by the numeric type, and makes it Parcelable so it can be passed between
 * components. writeToParcel and the private Parcel constructor must handle the same fields in the
 * same order, because a Parcel carries no field names.
 */
package com.miui.backup;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo extends com.miui.milk.common.AppInfo implements Parcelable {
    public String device;

    /**
     * Maps types 0 and 2 to the first entry of the app_type_desc array and type 1 to the third, so
     * the resource array needs at least three entries.
     */
    private String genTypeDesc(Context context) {
        CharSequence[] desc = context.getResources().getStringArray(R.array.app_type_desc);
        CharSequence result = null;
        switch(type) {
        case 0:
            result = desc[0];
            break;
        case 1:
            result = desc[2];
            break;
        case 2:
            result = desc[0];
            break;
        }
        return result.toString();
    }

    public void genSummary(Context context) {
        summary = genTypeDesc(context);
    }

    public void genDisplay(Context context) {
        // The type description is appended directly after the name, with no separator.
        display = name + genTypeDesc(context);
    }

    public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeString(packagePath);
        dest.writeString(dataDir);
        dest.writeInt(type);
        dest.writeString(miuiVersion);
        // Booleans travel as ints, 1 for true and 0 for false, and the reader treats only 1 as
        // true.
        dest.writeInt(hasEncrypt ? 1 : 0);
        dest.writeString(xiaomiAccount);
        dest.writeString(display);
        dest.writeString(summary);
        dest.writeInt(checked ? 1 : 0);
        dest.writeInt(error ? 1 : 0);
        dest.writeInt(disabled ? 1 : 0);
        dest.writeString(device);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a new field must go at the
     * same position in both.
     */
    private AppInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        packageName = in.readString();
        packagePath = in.readString();
        dataDir = in.readString();
        type = in.readInt();
        miuiVersion = in.readString();
        hasEncrypt = (in.readInt() == 1);
        xiaomiAccount = in.readString();
        display = in.readString();
        summary = in.readString();
        checked = (in.readInt() == 1);
        error = (in.readInt() == 1);
        disabled = (in.readInt() == 1);
        device = in.readString();
    }

    public AppInfo() {
    }
}
