/*
 * Singleton that tracks installed packages eligible for cloud backup, mapping each package name to
 * a snapshot of its label, signature MD5, version, package file MD5 and file size. The constructor
 * starts a background scan of installed packages, and asyncUpdateLocalApp and removeLocalApp keep
 * the map current afterwards. Package file hashes are cached in CloudBackupRecorder under package,
 * signature MD5 and version code, so a known build is not rehashed. Every access to mLocalApps
 * goes through the static sLock. Callers read the map through getCloudAppDataInfo, getLocalApps
 * and getPkgFileMD5. init must run once with a non-null context before getInstance returns
 * anything but null.
 */
package com.miui.backup.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.app.IUsageStats;
import com.android.internal.os.PkgUsageStats;
import com.miui.backup.BackupUtils;
import com.miui.backup.Coder;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

class LocalAppManager {
    private static final String TAG = LocalAppManager.class.getSimpleName();

    /**
     * Created by init; getInstance returns null until init has run with a non-null context.
     */
    private static LocalAppManager sSelf;
    /**
     * Guards mLocalApps against the scan and update threads; the needBackup methods lock the
     * instance instead.
     */
    private static Object sLock = new Object();

    private Context mContext;
    private CloudBackupRecorder mBackupRecorder;
    private HashMap<String, LocalApp> mLocalApps = new HashMap<String, LocalApp>();
    /**
     * Whitelist of system packages that may be backed up, filled from CloudConstants.SYSTEM_APPS
     * before the scan starts.
     */
    private HashSet<String> mSystemAppsNeedBackup = new HashSet<String>();
    /**
     * Usage stats binder looked up by the constructor and used only by getLastResumeTime.
     */
    IUsageStats mUsageStatsService;

    private LocalAppManager(Context context) {
        mContext = context;
        // The recorder and the whitelist must exist before the scan thread starts, because
        // createLocalApp reads hashes from the recorder and needBackup reads the whitelist.
        mBackupRecorder = CloudBackupRecorder.init(mContext);
        addSystemAppsNeedBackup();
        asyncScanLocalApps();
        mUsageStatsService = IUsageStats.Stub.asInterface(ServiceManager
                .getService("usagestats"));
    }

    static LocalAppManager getInstance() {
        return sSelf;
    }

    /**
     * A null context returns the current instance, which may be null, without creating one; the
     * class-level lock ensures only one instance is built.
     */
    synchronized static LocalAppManager init(Context context) {
        if (context == null) {
            return sSelf;
        }
        if (sSelf == null) {
            sSelf = new LocalAppManager(context);
        }
        return sSelf;
    }

    private void addSystemAppsNeedBackup() {
        for (String pkgName : CloudConstants.SYSTEM_APPS) {
            mSystemAppsNeedBackup.add(pkgName);
        }
    }

    boolean isSystemApp(String pkgName) {
        return mSystemAppsNeedBackup.contains(pkgName);
    }

    /**
     * Looks up a cached hash keyed by package, signature MD5 and version code. On a miss it hashes
     * the APK at path and saves the result through saveBaseInfo with the same key fields, so later
     * calls for that build can skip hashing.
     */
    private String getPkgFileMD5(String path, String pkgName, String signMD5, int versionCode) {
        String fileMD5 = mBackupRecorder.getMD5(pkgName, signMD5, versionCode);
        if (fileMD5 == null) {
            fileMD5 = Coder.encodeMD5(new File(path));
            mBackupRecorder.saveBaseInfo(pkgName, signMD5, versionCode, fileMD5);
        }
        return fileMD5;
    }

    /**
     * The LI suffix means the caller must already hold sLock.
     */
    private LocalApp getLocalAppLI(String pkgName) {
        return mLocalApps.get(pkgName);
    }

    /**
     * Returns null when any field fails isValid or any step throws, for example a label lookup or
     * file hashing error. Callers skip null, so such a package never enters the map.
     */
    private LocalApp createLocalApp(PackageInfo pkgInfo) {
        try {
            LocalApp app = new LocalApp();
            app.mPkgName = pkgInfo.packageName;
            app.mLabel = mContext.getPackageManager().getApplicationLabel(pkgInfo.applicationInfo)
                    .toString();
            app.mSignMD5 = BackupUtils.getSignaturesMD5(pkgInfo.signatures);
            app.mVersionCode = pkgInfo.versionCode;
            app.mVersionName = pkgInfo.versionName;
            app.mPkgFileMD5 = getPkgFileMD5(pkgInfo.applicationInfo.sourceDir, app.mPkgName,
                    app.mSignMD5, app.mVersionCode);
            // A missing APK reads as length 0, which fails isValid.
            app.mPkgFileSize = new File(pkgInfo.applicationInfo.sourceDir).length();
            if (app.isValid()) {
                return app;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null name, or a package the package manager cannot resolve, counts as not needing backup.
     */
    private synchronized boolean needBackup(String pkgName) {
        if (pkgName == null) {
            return false;
        }
        PackageInfo pkgInfo = BackupUtils.getPkgInfo(mContext, pkgName);
        if (pkgInfo == null) {
            return false;
        }
        return needBackup(pkgInfo);
    }

    // Non-system apps are always backed up; system apps only if listed and not excluded
    private synchronized boolean needBackup(PackageInfo pkgInfo) {
        if (pkgInfo == null) {
            return false;
        } else if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                && !pkgInfo.applicationInfo.sourceDir.startsWith("/system/")) {
            // Reached only when FLAG_SYSTEM is clear and the APK path is not under /system/. A
            // package without the flag whose APK lies in /system/app still falls through to the
            // whitelist check.
            return true;
        } else if (mSystemAppsNeedBackup.contains(pkgInfo.packageName)
                && !CloudConstants.EXCLUDED_PKGS.contains(pkgInfo.packageName)) {
            // A system package must be whitelisted and not in EXCLUDED_PKGS; when a package is in
            // both lists, exclusion wins.
            return true;
        } else {
            return false;
        }

    }

    /**
     * Requests signatures because createLocalApp derives the signature MD5 from them. Each entry
     * is built, including file hashing, outside sLock, and the lock is held only for the put, so
     * readers are not blocked during hashing. Until the scan finishes, readers may see only part
     * of the map.
     */
    private void asyncScanLocalApps() {
        new Thread() {
            @Override
            public void run() {
                List<PackageInfo> pkgInfos = mContext.getPackageManager().getInstalledPackages(
                        PackageManager.GET_SIGNATURES);
                for (PackageInfo pkgInfo : pkgInfos) {
                    if (!needBackup(pkgInfo)) {
                        continue;
                    }
                    Log.i(TAG, "[scanLocalApps] local pkg[" + pkgInfo.packageName + "] systemFlag["
                            + (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)
                            + "] path[" + pkgInfo.applicationInfo.sourceDir + "]");
                    LocalApp la = createLocalApp(pkgInfo);
                    if (la != null) {
                        synchronized (sLock) {
                            mLocalApps.put(pkgInfo.packageName, la);
                        }
                    }
                }
            }
        }.start();

    }

    /**
     * Rebuilds one package's entry on a background-priority thread and replaces any earlier entry.
     * A null name, an ineligible package or a package that disappears (NameNotFoundException)
     * leaves the map unchanged.
     */
    void asyncUpdateLocalApp(String pkgName) {
        new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                if (pkgName == null || !needBackup(pkgName)) {
                    return;
                }
                LocalApp la = null;
                try {
                    PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo(pkgName,
                            PackageManager.GET_SIGNATURES);
                    Log.i(TAG,
                            "[updateLocalApp] local pkg[" + pkgInfo.packageName
                                    + "] systemFlag["
                                    + (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)
                                    + "] path[" + pkgInfo.applicationInfo.sourceDir + "]");
                    la = createLocalApp(pkgInfo);
                } catch (PackageManager.NameNotFoundException e) {

                }
                // A failed rebuild keeps the previous entry instead of removing it.
                if (la != null) {
                    synchronized (sLock) {
                        mLocalApps.put(pkgName, la);
                    }
                }
            }
        }.start();
    }

    /**
     * Drops both the in-memory entry and the recorder's stored data for the package; the recorder
     * call runs outside sLock. A null name does nothing.
     */
    void removeLocalApp(String pkgName) {
        if (pkgName != null) {
            synchronized (sLock) {
                mLocalApps.remove(pkgName);
            }
            removeRecord(pkgName);
        }
    }

    private void removeRecord(String pkgName) {
        CloudBackupRecorder.getInstance().remove(pkgName);
    }

    /**
     * Returns null for packages that are not tracked, such as packages not yet scanned or packages
     * that failed validation.
     */
    String getPkgFileMD5(String pkgName) {
        synchronized (sLock) {
            LocalApp la = getLocalAppLI(pkgName);
            return la != null ? mLocalApps.get(pkgName).mPkgFileMD5 : null;
        }
    }

    /**
     * Builds an upload descriptor from the cached entry plus the current date, device UUID,
     * account name, build incremental and device name. clientVersion is fixed at 2, the same
     * constant Metadata.write emits. Returns null when the package is not tracked.
     */
    CloudAppDataInfo getCloudAppDataInfo(String pkgName) {
        synchronized (sLock) {
            LocalApp la = getLocalAppLI(pkgName);
            CloudAppDataInfo info = null;
            if (la != null) {
                info = new CloudAppDataInfo();
                info.mPkgName = pkgName;
                info.mDate = BackupUtils.getCurrentDate();
                info.mDeviceID = CloudUtils.Device.getUuid();
                info.mPkgFileMD5 = la.mPkgFileMD5;
                info.mLabel = la.mLabel;
                info.mSignMD5 = la.mSignMD5;
                info.mVersionCode = la.mVersionCode;
                info.mVersionName = la.mVersionName;
                info.mPkgFileSize = la.mPkgFileSize;
                info.mAccount = BackupUtils.getXiaomiAccount(mContext).name;
                info.mMiuiVersion = Build.VERSION.INCREMENTAL;
                info.mClientVersion = 2;
                info.mDevice = Build.DEVICE;
            }
            return info;
        }
    }

    /**
     * Re-checks needBackup for each key, so entries for uninstalled or no-longer-eligible packages
     * are left out of the result without being removed from the map.
     */
    String[] getLocalApps() {
        synchronized (sLock) {
            List<String> apps = new ArrayList<String>();
            for (String pkgName : mLocalApps.keySet()) {
                if (needBackup(pkgName)) {
                    apps.add(pkgName);
                }
            }
            return apps.toArray(new String[] {});
        }
    }

    /**
     * Returns the largest value in the package's componentResumeTimes, or 0 when there are no
     * stats or the remote call fails. For example, values 100, 250 and 180 yield 250.
     */
    long getLastResumeTime(String pkgName) {
        long lastResumeTime = 0;
        long lastestResumeTime = 0;
        try {
            PkgUsageStats pus = mUsageStatsService.getPkgUsageStats(new ComponentName(pkgName,
                    "obb"));
            if (pus != null && pus.componentResumeTimes != null) {
                for (Long l : pus.componentResumeTimes.values()) {
                    lastResumeTime = l.longValue();
                    if (lastestResumeTime < lastResumeTime) {
                        lastestResumeTime = lastResumeTime;
                    }
                }
            }
        } catch (RemoteException e) {
        }
        return lastestResumeTime;
    }

    /**
     * Holds sLock for the whole dump, including the per-app recorder lookups and the usage stats
     * remote call.
     */
    public void dump(PrintWriter pw) {
        synchronized (sLock) {
            pw.println();
            pw.println("================================================");
            pw.println("LocalAppManager state:");
            pw.println("================================================");
            pw.println("size: " + mLocalApps.size());
            for (LocalApp localApp : mLocalApps.values()) {
                pw.println("    ------------");
                pw.println("    LocalApp @ " + localApp.mPkgName);
                pw.println("        pkgFileMd5: " + localApp.mPkgFileMD5);
                pw.println("        versionCode: " + localApp.mVersionCode);
                pw.println("        versionName: " + localApp.mVersionName);
                pw.println("        dataSHA1: " + mBackupRecorder.getDataSHA1(localApp.mPkgName));
                pw.println("        lastStopTime: "
                        + BackupUtils.getDateString(mBackupRecorder.getLastStopTime(localApp.mPkgName)));
                pw.println("        lastBackupTime: "
                        + BackupUtils.getDateString(mBackupRecorder
                                .getLastBackupTime(localApp.mPkgName)));
                pw.println("        lastResumeTime: "
                        + BackupUtils.getDateString(getLastResumeTime(localApp.mPkgName)));
                pw.println("        lastTryTime: "
                        + BackupUtils.getDateString(mBackupRecorder
                                .getLastTryTime(localApp.mPkgName)));
                pw.println("        lastRetryCnt: " + mBackupRecorder.getRetryCnt(localApp.mPkgName));
                pw.println("        noNeedBackup:" + mBackupRecorder.noNeedBackup(localApp.mPkgName));
                pw.println();
            }
        }
    }

    /**
     * Non-static inner class holding one package snapshot. isValid requires every string to be
     * non-null, a version code of 0 or more and a file size above 0.
     */
    private class LocalApp {
        String mPkgName;
        String mPkgFileMD5;
        String mLabel;
        String mVersionName;
        int mVersionCode;
        String mSignMD5;
        long mPkgFileSize;

        boolean isValid() {
            return mPkgName != null && mLabel != null && mPkgFileMD5 != null && mVersionName != null
                    && mVersionCode >= 0 && mSignMD5 != null && mPkgFileSize > 0;
        }

    }
}
