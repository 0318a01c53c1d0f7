/*
 * Summary of one package's cloud backups. clone makes a new object with the same three fields, and
 * that copy is what listeners and callers receive.
 */
package com.miui.backup.cloud;

public class CloudAppGroupInfo {

    /** Package name */
    String mPkgName;

    /** Package label */
    String mLabel;

    /** Lastest backup time */
    String mLastestBackupDate;

    @Override
    public CloudAppGroupInfo clone() {
        CloudAppGroupInfo that = new CloudAppGroupInfo();
        that.mPkgName = this.mPkgName;
        that.mLabel = this.mLabel;
        that.mLastestBackupDate = this.mLastestBackupDate;
        return that;
    }
}
