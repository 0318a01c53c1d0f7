/*
 * Holds one backup job's run conditions and checks them against live device state on each call to
 * meet() or meetWithoutConnect(), without caching results. The flags are volatile, so a cancel()
 * from another thread is seen by the next check. Cancellation is one-way: nothing in this class
 * clears it.
 */
package com.miui.backup.cloud;

import android.content.Context;

import com.miui.backup.BackupUtils;

import java.io.PrintWriter;

class Condition {

    private Context mContext;
    private volatile boolean mIgnoreSyncable;
    private volatile boolean mOnlyViaWifi;
    private volatile boolean mOnlyWhenCharging;
    private volatile boolean mOnlyWhenScreenOff;
    /**
     * Once true, both meet() and meetWithoutConnect() return false on the first term without
     * querying the device.
     */
    private volatile boolean mCancel;

    Condition(Context context, boolean ignoreSyncable, boolean onlyViaWifi, boolean onlyWhenCharging,
              boolean onlyWhenScreenOff) {
        mContext = context;
        mIgnoreSyncable = ignoreSyncable;
        mOnlyViaWifi = onlyViaWifi;
        mOnlyWhenCharging = onlyWhenCharging;
        mOnlyWhenScreenOff = onlyWhenScreenOff;
        mCancel = false;
    }

    void cancel() {
        mCancel = true;
    }

    boolean meet() {
        // Terms short-circuit left to right, so a cancelled or unsyncable state skips the network,
        // charging and screen queries; with onlyViaWifi false, any connection passes.
        return !mCancel &&
                (mIgnoreSyncable || isSyncable()) &&
                (mOnlyViaWifi ? isWifiConnected() : isConnected()) &&
                (!mOnlyWhenCharging || isCharging()) &&
                (!mOnlyWhenScreenOff || !isScreenOn());
    }

    boolean meetWithoutConnect() {
        // Same as meet() minus the network term, so onlyViaWifi has no effect here.
        return !mCancel &&
                (mIgnoreSyncable || isSyncable()) &&
                (!mOnlyWhenCharging || isCharging()) &&
                (!mOnlyWhenScreenOff || !isScreenOn());
    }

    boolean getOnlyViaWifi() {
        return mOnlyViaWifi;
    }

    boolean getCancel() {
        return mCancel;
    }

    private boolean isConnected() {
        return BackupUtils.isConnected(mContext);
    }

    private boolean isWifiConnected() {
        return BackupUtils.isWifiConnected(mContext);
    }

    private boolean isSyncable() {
        return BackupUtils.isSyncable(mContext);
    }

    private boolean isCharging() {
        // Charging state comes from the EventHandler singleton, not from mContext.
        return EventHandler.getInstance().isCharging();
    }

    private boolean isScreenOn() {
        return BackupUtils.isScreenOn(mContext);
    }

    public void dump(PrintWriter writer, String prefix) {
        // Each line is indented four spaces past the given prefix.
        writer.println(prefix + "    ignoreSyncable: " + mIgnoreSyncable);
        writer.println(prefix + "    onlyViaWifi: " + mOnlyViaWifi);
        writer.println(prefix + "    onlyWhenCharging: " + mOnlyWhenCharging);
        writer.println(prefix + "    onlyWhenScreenOff: " + mOnlyWhenScreenOff);
        writer.println(prefix + "    cancel: " + mCancel);
    }
}
