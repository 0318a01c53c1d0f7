/*
 * Snapshot of one cloud backup for callers and listeners. CloudAppGroup.createCloudAppInfo fills
 * it field by field, and it has no behaviour of its own.
 */
package com.miui.backup.cloud;

import com.miui.backup.IBackupRestoreTransport;

public class CloudAppInfo {
    IBackupRestoreTransport.DataSet mDataSet;
    IBackupRestoreTransport.Package mPkg;

    String mPkgName;

    /** App name */
    String mLabel;

    /** Device id */
    String mDeviceID;

    /** Device */
    String mDevice;

    /** Backup date */
    String mDate;

    /** Package version name */
    String mVersionName;

    /** Data size and package size */
    long mSize;
}
