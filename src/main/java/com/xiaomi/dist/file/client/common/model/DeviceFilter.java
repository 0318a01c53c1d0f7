/*
 * Holds three optional lists of filter values (device type, trust type and medium type) and
 * carries them across a process boundary as a Parcelable. A caller fills the arrays through the
 * varargs setters, and writeToParcel and the Parcel constructor move them in one fixed order. Any
 * array left unset stays null, and null is kept through a Parcel round trip.
 */
package com.xiaomi.dist.file.client.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

// Device dimensions
// 设备维度
public class DeviceFilter implements Parcelable {

    // device type dimension
    // 设备类型维度
    private int[] deviceTypeFilter;
    // device trusted type dimension
    // 设备亲近类型维度
    private int[] trustedTypeFilter;
    // device medium type dimension
    // 通道类型过滤
    private int[] mediumTypeFilter;

    public DeviceFilter() {
    }

    /**
     * Reads the three arrays in the same order writeToParcel writes them. createIntArray returns
     * null when a null array was written, so an unset filter comes back as null rather than as an
     * empty array.
     */
    protected DeviceFilter(Parcel in) {
        deviceTypeFilter = in.createIntArray();
        trustedTypeFilter = in.createIntArray();
        mediumTypeFilter = in.createIntArray();
    }

    /**
     * Android uses this to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Creator<DeviceFilter> CREATOR = new Creator<DeviceFilter>() {
        @Override
        public DeviceFilter createFromParcel(Parcel in) {
            return new DeviceFilter(in);
        }

        @Override
        public DeviceFilter[] newArray(int size) {
            return new DeviceFilter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The order of these three writes must match the reads in the Parcel constructor, or
        // values land in the wrong filter.
        dest.writeIntArray(this.deviceTypeFilter);
        dest.writeIntArray(this.trustedTypeFilter);
        dest.writeIntArray(this.mediumTypeFilter);
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it change this filter.
     */
    public int[] getDeviceTypeFilter() {
        return deviceTypeFilter;
    }

    /**
     * With varargs, a call with no arguments stores an empty array, not null. A caller who passes
     * an existing array has that same reference stored, so later edits to it show through.
     */
    public void setDeviceTypeFilter(@DeviceInfo.DeviceTypeFlags int... deviceTypeFilter) {
        this.deviceTypeFilter = deviceTypeFilter;
    }

    public int[] getTrustedTypeFilter() {
        return trustedTypeFilter;
    }

    public void setTrustedTypeFilter(@DeviceInfo.TrustedTypeFlags int... trustedTypeFilter) {
        this.trustedTypeFilter = trustedTypeFilter;
    }

    public int[] getMediumTypeFilter() {
        return mediumTypeFilter;
    }

    public void setMediumTypeFilter(@DeviceInfo.MediumTypeFlags int... mediumTypeFilter) {
        this.mediumTypeFilter = mediumTypeFilter;
    }
}
