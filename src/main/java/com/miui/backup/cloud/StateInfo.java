/*
 * Mutable record of one package's state, stored and replaced by StateHolder.
 */
package com.miui.backup.cloud;

public class StateInfo {
    String mPkgName;
    int mState;
    String mDeviceID;
    int mProgress;
    long mSize;
    String mVersionName;
}
