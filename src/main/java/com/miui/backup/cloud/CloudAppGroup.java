/*
 * Keeps every cloud backup of one package, one entry per data set, and reports each change to
 * ListenHandler. CloudAppManager creates the group and calls into it while holding its own lock,
 * and each method here also takes mLock; methods whose names end in LI expect mLock to be held
 * already. update adds or replaces the entry for a data set, recomputes the group's newest backup
 * date and sends an app update. Removing the last entry instead asks CloudAppManager to drop the
 * whole group. Readers mostly get new objects built by createCloudAppInfo, but getAppDataInfo and
 * getCloudAppGroupInfo return the stored objects.
 */
package com.miui.backup.cloud;

import android.content.Context;

import com.miui.backup.IBackupRestoreTransport;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CloudAppGroup {

    private static final String TAG = CloudAppGroup.class.getSimpleName();

    private final Object mLock = new Object();

    private CloudAppGroupInfo mAppGroupInfo;
    private ArrayList<CloudApp> mCloudApps;
    private Context mContext;

    /**
     * One stored backup: its data set, the package it came from and its parsed record. update
     * matches on the data set alone, so there is at most one entry per data set.
     */
    private static class CloudApp {

        IBackupRestoreTransport.DataSet mDataSet;
        IBackupRestoreTransport.Package mPkg;
        CloudAppDataInfo mDataInfo;
    }

    CloudAppGroup(String pkgName, Context context) {

        mAppGroupInfo = new CloudAppGroupInfo();
        mCloudApps = new ArrayList<CloudApp>();

        mAppGroupInfo.mPkgName = pkgName;

        mContext = context;
    }

    CloudAppGroupInfo getCloudAppGroupInfo() {
        synchronized (mLock) {
            return mAppGroupInfo;
        }
    }

    /**
     * Stores the mDate string of the entry that parses to the latest minute as the group date.
     * With a single entry the string is copied without parsing, and with no entries the date
     * becomes null. For example, with three entries where index 1 is earlier than index 0 and
     * index 2 is later, lastest ends at 2. The finally block also runs after the early returns,
     * sending a group notice whenever the list is non-empty and the new date is non-null and
     * differs from the old one.
     */
    private void updateLastestBackupDateLI() {
        String oldLastestBackupDate = mAppGroupInfo.mLastestBackupDate;

        try {
            if (mCloudApps.isEmpty()) {
                mAppGroupInfo.mLastestBackupDate = null;
                return;
            }

            if (mCloudApps.size() == 1) {
                mAppGroupInfo.mLastestBackupDate = mCloudApps.get(0).mDataInfo.mDate;
                return;
            }

            int lastest = 0;

            // unparsable dates are skipped
            for (int i = 1; i < mCloudApps.size(); i++) {
                try {
                    Date date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm").
                            parse(mCloudApps.get(lastest).mDataInfo.mDate);
                    Date date2 = new SimpleDateFormat("yyyy-MM-dd HH:mm").
                            parse(mCloudApps.get(i).mDataInfo.mDate);
                    // On equal dates lastest keeps its index, so the lowest index among ties wins.
                    if (date2.after(date1)) {
                        lastest = i;
                    }
                } catch (Exception e) {

                }
            }

            mAppGroupInfo.mLastestBackupDate = mCloudApps.get(lastest).mDataInfo.mDate;
        } finally {
            if (!mCloudApps.isEmpty() && mAppGroupInfo.mLastestBackupDate != null
                    && !mAppGroupInfo.mLastestBackupDate.equals(oldLastestBackupDate)) {
                notifyListenersCloudAppGroupUpdateLI();
            }
        }
    }

    private boolean isSameDataSet(IBackupRestoreTransport.DataSet dataSet1,
            IBackupRestoreTransport.DataSet dataSet2) {
        return IBackupRestoreTransport.DataSet.isSame(dataSet1, dataSet2);
    }

    private boolean isSamePkg(IBackupRestoreTransport.Package pkg1, IBackupRestoreTransport.Package pkg2) {
        return IBackupRestoreTransport.Package.isSame(pkg1, pkg2);
    }

    /**
     * True only when one entry matches both the data set and the package, whereas update and
     * getAppDataInfo match on the data set alone.
     */
    boolean exist(IBackupRestoreTransport.DataSet dataSet, IBackupRestoreTransport.Package pkg) {
        if (dataSet == null || pkg == null) {
            return false;
        }

        synchronized (mLock) {
            CloudApp cloudApp = null;
            for (CloudApp ca : mCloudApps) {
                if (isSameDataSet(ca.mDataSet, dataSet) &&
                        isSamePkg(ca.mPkg, pkg)) {
                    cloudApp = ca;
                    break;
                }
            }

            return cloudApp != null;
        }
    }

    void update(IBackupRestoreTransport.DataSet dataSet, IBackupRestoreTransport.Package pkg,
            CloudAppDataInfo dataInfo) {
        if (dataSet == null || pkg == null || dataInfo == null) {
            return;
        }

        synchronized (mLock) {

            // The first record's label names the group, and later records never replace it.
            if (mAppGroupInfo.mLabel == null) {
                mAppGroupInfo.mLabel = dataInfo.mLabel;
            }

            CloudApp cloudApp = null;
            for (CloudApp ca : mCloudApps) {
                if (isSameDataSet(ca.mDataSet, dataSet)) {
                    cloudApp = ca;
                    break;
                }
            }

            // A data set seen for the first time is appended as a new entry; an existing entry
            // keeps its position and has its package and record overwritten.
            if (cloudApp == null) {
                cloudApp = new CloudApp();
                cloudApp.mDataSet = dataSet;

                mCloudApps.add(cloudApp);
            }

            cloudApp.mPkg = pkg;
            cloudApp.mDataInfo = dataInfo;

            // The date is recomputed before the app notice is sent, so listeners receive any group
            // update first.
            updateLastestBackupDateLI();

            notifyListenersCloudAppUpdateLI(cloudApp);
        }
    }

    void remove(IBackupRestoreTransport.DataSet dataSet, IBackupRestoreTransport.Package pkg) {
        if (dataSet == null) {
            return;
        }

        synchronized (mLock) {
            for (int i = 0; i < mCloudApps.size(); i++) {
                CloudApp cloudApp = mCloudApps.get(i);

                // Removes the first entry whose data set matches and whose package path equals
                // pkg.path.
                if (isSameDataSet(dataSet, cloudApp.mDataSet) &&
                        cloudApp.mPkg.path.equals(pkg.path)) {
                    mCloudApps.remove(i);

                    // While entries remain, the date is recomputed and the removal is announced.
                    // Once the list is empty, no app notice is sent; CloudAppManager removes the
                    // whole group and announces that instead.
                    if (!mCloudApps.isEmpty()) {
                        updateLastestBackupDateLI();
                        notifyListenersCloudAppRemoveLI(cloudApp);
                    } else {
                        removeCloudAppGroup();
                    }

                    break;
                }
            }
        }
    }

    String getPkgName() {
        synchronized (mLock) {
            return mAppGroupInfo.mPkgName;
        }
    }

    String getLabel() {
        synchronized (mLock) {
            return mAppGroupInfo.mLabel;
        }
    }

    /**
     * Builds a new CloudAppInfo from one entry, passing the data set and package through their
     * clone methods.
     */
    private CloudAppInfo createCloudAppInfo(CloudApp cloudApp) {
        CloudAppInfo cai = new CloudAppInfo();
        cai.mDataSet = cloudApp.mDataSet.clone();
        cai.mPkg = cloudApp.mPkg.clone();
        cai.mPkgName = mAppGroupInfo.mPkgName;
        cai.mLabel = cloudApp.mDataInfo.mLabel;
        cai.mDeviceID = cloudApp.mDataInfo.mDeviceID;
        cai.mDevice = cloudApp.mDataInfo.mDevice;
        cai.mDate = cloudApp.mDataInfo.mDate;
        cai.mVersionName = cloudApp.mDataInfo.mVersionName;
        // The size reported is the record's data size plus the package file size, e.g. 3000 + 2000
        // gives 5000.
        cai.mSize = cloudApp.mDataInfo.mSize + cloudApp.mDataInfo.mPkgFileSize;
        return cai;
    }

    CloudAppInfo[] getAppInfos() {
        synchronized (mLock) {
            CloudAppInfo[] appInfos = new CloudAppInfo[mCloudApps.size()];
            for (int i = 0; i < mCloudApps.size(); i++) {
                appInfos[i] = createCloudAppInfo(mCloudApps.get(i));
            }
            return appInfos;
        }
    }

    /**
     * Returns the stored record itself, or null when no entry has this data set.
     */
    CloudAppDataInfo getAppDataInfo(IBackupRestoreTransport.DataSet dataSet) {
        synchronized (mLock) {
            CloudAppDataInfo ret = null;
            for (CloudApp ca : mCloudApps) {
                if (isSameDataSet(ca.mDataSet, dataSet)) {
                    ret = ca.mDataInfo;
                    break;
                }
            }
            return ret;
        }
    }

    private void notifyListenersCloudAppRemoveLI(CloudApp cloudApp) {
        ListenHandler.getInstance().onCloudAppRemove(createCloudAppInfo(cloudApp));
    }

    private void notifyListenersCloudAppUpdateLI(CloudApp cloudApp) {
        ListenHandler.getInstance().onCloudAppUpdate(createCloudAppInfo(cloudApp));
    }

    private void notifyListenersCloudAppGroupUpdateLI() {
        // Listeners receive a clone, so later changes to mAppGroupInfo do not reach them.
        ListenHandler.getInstance().onCloudAppGroupUpdate(mAppGroupInfo.clone());
    }

    /**
     * Runs with mLock held and enters the manager, which takes sDataLock. When reached through
     * CloudAppManager.removeCloudApp, this thread already holds that lock, and because Java locks
     * are reentrant the call proceeds.
     */
    private void removeCloudAppGroup() {
        CloudAppManager.getInstance().removeCloudAppGroup(mAppGroupInfo.mPkgName);
    }

    /**
     * Compares each entry's serialized data set string and returns a new CloudAppInfo for the
     * first match, or null if none matches.
     */
    CloudAppInfo getCloudAppInfoByDataSetSerializationStr(String dataSetSerializationStr) {
        synchronized (mLock) {
            for (CloudApp ca : mCloudApps) {
                if (ca.mDataSet.getSerializationStr().equals(dataSetSerializationStr)) {
                    return createCloudAppInfo(ca);
                }
            }

            return null;
        }
    }

    public void dump(PrintWriter pw, String prefix) {
        synchronized (mLock) {
            pw.println(prefix + "CloudAppGroup @ " + mAppGroupInfo.mPkgName);
            pw.println(prefix + "App size: " + mCloudApps.size());
            for(CloudApp ca : mCloudApps) {
                pw.println(prefix + "    "  + "------------");
                pw.println(prefix + "    "  + "dataSet: " + ca.mDataSet.getSerializationStr());
                pw.println(prefix + "    "  + "pkg: " + ca.mPkg.path);
                // Each record is indented four spaces deeper than the entry lines above it.
                ca.mDataInfo.dump(pw, prefix + "    ");
            }
        }

        pw.println();
    }
}
