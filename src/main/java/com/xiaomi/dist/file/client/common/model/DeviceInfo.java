/*
 * Describes one peer device: its id, its name, a device type code, and two bit masks for the
 * connection mediums and trust relations it has. Instances are made by Builder or rebuilt from a
 * Parcel, and are read-only after that. The constant groups define the allowed values, and the
 * IntDef annotations let lint check arguments that are passed to setters and returned by getters.
 * The has methods each test one bit of the medium mask.
 */
package com.xiaomi.dist.file.client.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

public class DeviceInfo implements Parcelable {
    /**
     * Device type values are plain codes rather than separate bits: PHONE (0x01) | PAD (0x02)
     * gives 0x03, which is TV. A device type therefore holds one code and is compared as a whole
     * value.
     */
    public static final int DEVICE_TYPE_NONE = 0x00;
    public static final int DEVICE_TYPE_PHONE = 0x01;
    public static final int DEVICE_TYPE_PAD = 0x02;
    public static final int DEVICE_TYPE_TV = 0x03;
    public static final int DEVICE_TYPE_PC = 0x04;
    public static final int DEVICE_TYPE_SOUND = 0x05;
    public static final int DEVICE_TYPE_MI_AUTOMOTIVE = 0x08;
    public static final int DEVICE_TYPE_ROUTER = 0x09;
    public static final int DEVICE_TYPE_IPHONE = 0x0B;
    public static final int DEVICE_TYPE_IPAD = 0x0C;
    public static final int DEVICE_TYPE_IMAC = 0x0D;
    public static final int DEVICE_TYPE_MACBOOK = 0x0E;
    public static final int DEVICE_TYPE_MAC_STUDIO = 0x0F;
    public static final int DEVICE_TYPE_MAC_MINI = 0x10;
    public static final int DEVICE_TYPE_MAC_PRO = 0x11;
    public static final int DEVICE_TYPE_NAS = 0x14;
    public static final int DEVICE_TYPE_OTHER_PC = 0x15;

    /**
     * SOURCE retention keeps these annotations out of the class file. They only drive compile-time
     * and lint checks and never change a value at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true,
            value = {DEVICE_TYPE_PHONE, DEVICE_TYPE_PAD, DEVICE_TYPE_TV, DEVICE_TYPE_PC, DEVICE_TYPE_SOUND,
                    DEVICE_TYPE_MI_AUTOMOTIVE, DEVICE_TYPE_ROUTER, DEVICE_TYPE_IPHONE,  DEVICE_TYPE_IPAD,
                    DEVICE_TYPE_IMAC, DEVICE_TYPE_MACBOOK, DEVICE_TYPE_MAC_STUDIO, DEVICE_TYPE_MAC_MINI,
                    DEVICE_TYPE_MAC_PRO, DEVICE_TYPE_NAS, DEVICE_TYPE_OTHER_PC})
    public @interface DeviceTypeFlags {
    }

    /**
     * The trust values 0x01, 0x02 and 0x08 are distinct bits, so one mask can hold several at
     * once. For example, 0x09 means same account plus shared account, and NONE (0) means no trust
     * bit is set.
     */
    public static final int TRUSTED_TYPES_NONE = 0x00;
    public static final int TRUSTED_TYPES_SAME_ACCOUNT = 0x01;
    public static final int TRUSTED_TYPES_P2P_GROUP = 0x02;
    public static final int TRUSTED_TYPES_SHARED_ACCOUNT = 0x08;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true,
            value = {TRUSTED_TYPES_NONE, TRUSTED_TYPES_SAME_ACCOUNT, TRUSTED_TYPES_P2P_GROUP, TRUSTED_TYPES_SHARED_ACCOUNT})
    public @interface TrustedTypeFlags {
    }

    /**
     * Each medium value is a single bit, so mMediumTypes can carry several channels together. For
     * example, 0x82 means WLAN plus BLE.
     */
    public static final int MEDIUM_TYPES_BLE = 0x02;
    public static final int MEDIUM_TYPES_P2P = 0x20;
    public static final int MEDIUM_TYPES_WLAN = 0x80;
    public static final int MEDIUM_TYPES_RESTRICTED_WLAN = 0x10000;
    public static final int MEDIUM_TYPES_REMOTE = 0x40000;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true,
            value = {MEDIUM_TYPES_BLE, MEDIUM_TYPES_P2P, MEDIUM_TYPES_WLAN, MEDIUM_TYPES_RESTRICTED_WLAN, MEDIUM_TYPES_REMOTE})
    public @interface MediumTypeFlags {
    }

    private final String mDeviceId;
    private final String mDeviceName;
    private final int mDeviceType;
    private final int mMediumTypes;
    private final int mTrustedTypes;

    /**
     * Copies the builder's current values. A field the builder never set stays null for the id and
     * name, and 0 for the three ints.
     */
    private DeviceInfo(Builder builder) {
        mDeviceId = builder.deviceId;
        mDeviceName = builder.deviceName;
        mDeviceType = builder.deviceType;
        mMediumTypes = builder.mediumTypes;
        mTrustedTypes = builder.trustedTypes;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: two strings, then the type, medium
     * and trust ints. requireNonNull throws NullPointerException if the id or name was written as
     * null, so both must be set on the Builder for an instance that will cross a Parcel.
     */
    protected DeviceInfo(Parcel in) {
        mDeviceId = Objects.requireNonNull(in.readString());
        mDeviceName = Objects.requireNonNull(in.readString());
        mDeviceType = in.readInt();
        mMediumTypes = in.readInt();
        mTrustedTypes = in.readInt();
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    @DeviceTypeFlags
    public int getDeviceType() {
        return mDeviceType;
    }

    @MediumTypeFlags
    public int getMediumTypes() {
        return mMediumTypes;
    }

    @TrustedTypeFlags
    public int getTrustedTypes() {
        return mTrustedTypes;
    }

    /**
     * Masks out the WLAN bit. With mMediumTypes = 0x82, 0x82 & 0x80 = 0x80, so the result is true.
     * With 0x02, the masked value is 0, so the result is false.
     */
    public boolean hasWlan() {
        return (mMediumTypes & MEDIUM_TYPES_WLAN) == MEDIUM_TYPES_WLAN;
    }

    /**
     * Same single-bit test as hasWlan, applied to 0x40000.
     */
    public boolean hasRemote() {
        return (mMediumTypes & MEDIUM_TYPES_REMOTE) == MEDIUM_TYPES_REMOTE;
    }

    /**
     * Same single-bit test as hasWlan, applied to 0x10000.
     */
    public boolean hasRestrictedWlan() {
        return (mMediumTypes & MEDIUM_TYPES_RESTRICTED_WLAN) == MEDIUM_TYPES_RESTRICTED_WLAN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // This order must mirror the Parcel constructor.
        dest.writeString(mDeviceId);
        dest.writeString(mDeviceName);
        dest.writeInt(mDeviceType);
        dest.writeInt(mMediumTypes);
        dest.writeInt(mTrustedTypes);
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "deviceId='" + mDeviceId + '\'' +
                ", deviceName='" + mDeviceName + '\'' +
                ", deviceType=" + mDeviceType +
                ", mediumTypes=" + mMediumTypes +
                ", trustedTypes=" + mTrustedTypes +
                '}';
    }

    /**
     * A mutable helper whose setters each return this so calls can be chained. The ints default to
     * 0 and the strings to null until they are set.
     */
    public static class Builder {

        private String deviceId;
        private String deviceName;
        private int deviceType;
        private int mediumTypes;
        private int trustedTypes;

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder setDeviceType(@DeviceTypeFlags int deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public Builder setMediumTypes(@MediumTypeFlags int mediumTypes) {
            this.mediumTypes = mediumTypes;
            return this;
        }

        public Builder setTrustedTypes(@TrustedTypeFlags int trustedTypes) {
            this.trustedTypes = trustedTypes;
            return this;
        }

        /**
         * Each call makes a new DeviceInfo from the builder's values at that moment, so one
         * builder can produce several instances.
         */
        public DeviceInfo build() {
            return new DeviceInfo(this);
        }
    }
}
