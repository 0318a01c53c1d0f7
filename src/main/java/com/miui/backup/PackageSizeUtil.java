/*
 * Works out a package's predicted backup data size and APK size by requesting its storage stats
 * and blocking the caller until the stats observer reports back. The public calculatePredictedSize
 * builds an observer, issues the request through getPackageSizeInfo while holding the caller's
 * MutableBoolean monitor, then waits on it. The callback takes the same monitor, turns the
 * PackageStats into sizes, sets the flag and notifies. Up to API 25 the request goes to
 * PackageManager. From API 26 it reads StorageStatsManager through reflection and calls the
 * observer directly on the caller's thread.
 */
package com.miui.backup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.MutableBoolean;
import android.util.MutableLong;
import android.util.Pair;

import com.miui.backup.utils.Compat;
import com.miui.backup.utils.LogUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.UUID;

import miui.app.backup.BackupManager;

public class PackageSizeUtil {

    private static final String TAG = "PackageSizeUtil";

    /**
     * Calculate package size. Pay attention to possible ANR.
     *
     * @param context    the context
     * @param packageName package name
     * @param syncer     new MutableBoolean(false);
     * @return the <b>Pair</b> of data size and apk size
     */
    public static Pair<Long, Long> calculatePredictedSize(Context context, String
            packageName, MutableBoolean syncer) {
        // -1 means no size was reported; the pair comes back with these values when the callback
        // gets null stats or stats for another package, or when the wait is interrupted.
        final MutableLong currentDataSize = new MutableLong(-1);
        final MutableLong currentApkSize = new MutableLong(-1);
        IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
            @Override
            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                // Locking the caller's monitor makes the writes to both MutableLongs visible to
                // the waiting thread once it wakes.
                synchronized (syncer) {
                    if (pStats == null) {
                        LogUtils.w(TAG, "pStats is null! currentPkg=" + packageName);
                    } else if (packageName.equals(pStats.packageName)) {
                        Pair<Long, Long> sizes = calculatePredictedSize(context, pStats);
                        currentDataSize.value = sizes.first;
                        currentApkSize.value = sizes.second;
                    } else {
                        LogUtils.e(TAG, "size got, but not the current pkg");
                    }
                    // The flag is set on every branch, including null or mismatched stats, so the
                    // waiting caller is always released once the callback runs.
                    syncer.value = true;
                    syncer.notify();
                }
            }
        };
        // Holding the monitor before issuing the request means a callback on another thread blocks
        // until the caller is inside wait(), so its notify cannot be lost.
        synchronized (syncer) {
            // Reset so that a syncer left true by an earlier call does not end this wait before
            // the new result arrives.
            syncer.value = false;
            PackageManager pm = context.getPackageManager();
            getPackageSizeInfo(context, pm, packageName, observer);
            try {
                // The loop re-checks the flag after spurious wakeups. On API 26 and later the
                // callback has already run on this thread, because the monitor is reentrant, so
                // the flag is true and no wait happens.
                while (!syncer.value) {
                    syncer.wait();
                }
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "InterruptedException", e);
            }
        }
        return new Pair<>(currentDataSize.value, currentApkSize.value);
    }

    /**
     * For apps that BackupManager.isSysAppForBackup reports, only data size is filled and apkSize
     * stays -1. For other apps, apkSize is the base APK length plus every split length, e.g. a 20
     * MB base and one 5 MB split give 25 MB. A non-positive sum falls back to pStats.codeSize.
     * Data size is internal plus external data. An uninstalled package leaves both at -1 before
     * the final data-size fallback.
     */
    private static Pair<Long, Long> calculatePredictedSize(Context context, PackageStats pStats) {
        long apkSize = -1;
        long dataSize = -1;
        try {
            // The returned PackageInfo is not used; the call throws NameNotFoundException for a
            // package that is not installed, which skips straight to the catch.
            context.getPackageManager().getPackageInfo(pStats.packageName, 0);

            if (BackupManager.isSysAppForBackup(context, pStats.packageName)) {
                dataSize = pStats.dataSize + pStats.externalDataSize;
            } else {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(pStats.packageName, 0);
                if (!TextUtils.isEmpty(info.publicSourceDir)) {
                    File file = new File(info.publicSourceDir);
                    apkSize = file.length();
                    if (info.splitPublicSourceDirs != null) {
                        for (String path : info.splitPublicSourceDirs) {
                            apkSize += new File(path).length();
                        }
                    }
                }
                // File.length() gives 0 for a missing file, so unreadable APK paths also reach the
                // codeSize fallback.
                if (apkSize <= 0) {
                    apkSize = pStats.codeSize;
                }
                dataSize = pStats.dataSize + pStats.externalDataSize;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "package not found", e);
        }
        // A zero or negative data size, including -1 from a missing package, is passed with its
        // current value to Compat.fakePredictTotalSize, which supplies the returned data size.
        if (dataSize <= 0) {
            dataSize = Compat.fakePredictTotalSize(pStats.packageName, dataSize);
        }
        return new Pair<>(dataSize, apkSize);
    }

    public static void getPackageSizeInfo(Context context, PackageManager packageManager, String packageName, IPackageStatsObserver observer) {
        // SDK_INT above 25 means API 26 or later, where the StorageStatsManager path is used.
        if (Build.VERSION.SDK_INT > 25) {
            getPackageSizeInfoApi26(context, packageManager, packageName, observer);
        } else {
            packageManager.getPackageSizeInfo(packageName, observer);
        }
    }

    /**
     * StorageStats is queried for user 0 on the app's storage volume, and codeSize, dataSize and
     * cacheSize are copied into a new PackageStats; externalDataSize keeps its default. Any
     * failure is logged and the observer is still called with succeeded=false, so a waiting caller
     * is released. If ReflectUtils.newInstance returns null there, the observer receives null.
     */
    private static void getPackageSizeInfoApi26(Context context, PackageManager packageManager, String packageName, IPackageStatsObserver observer) {
        try {
            Class<?> StorageStatsClass = Class.forName("android.app.usage.StorageStats");
            // Above API 30 the code size comes from getAppBytes, otherwise from getCodeBytes.
            Method getCodeMethod = Build.VERSION.SDK_INT > 30 ? StorageStatsClass.getMethod("getAppBytes") : StorageStatsClass.getMethod("getCodeBytes");
            Method getDataMethod = StorageStatsClass.getMethod("getDataBytes");
            Method getCacheMethod = StorageStatsClass.getMethod("getCacheBytes");

            Class<?> StorageStatsManagerClass = Class.forName("android.app.usage.StorageStatsManager");
            Method queryStatsForPackageMethod = StorageStatsManagerClass.getMethod("queryStatsForPackage", UUID.class, String.class, UserHandle.class);

            Object storageStatsManager = context.getSystemService((String) Context.class.getField("STORAGE_STATS_SERVICE").get(null));
            ApplicationInfo applicationInfo = packageManager.getPackageInfo(packageName, 0).applicationInfo;
            Object storageStats = queryStatsForPackageMethod.invoke(storageStatsManager, (UUID) ApplicationInfo.class.getField("storageUuid").get(applicationInfo), applicationInfo.packageName, new UserHandle(0));

            PackageStats packageStats = (PackageStats) ReflectUtils.newInstance(PackageStats.class, new Class[]{String.class, int.class}, new Object[]{packageName, applicationInfo.uid});
            packageStats.codeSize = (Long) getCodeMethod.invoke(storageStats);
            packageStats.dataSize = (Long) getDataMethod.invoke(storageStats);
            packageStats.cacheSize = (Long) getCacheMethod.invoke(storageStats);
            try {
                observer.onGetStatsCompleted(packageStats, true);
            } catch (RemoteException e) {
                LogUtils.w(TAG, "onGetStatsCompleted failed.", e);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "getPackageSize error", e);
            try {
                PackageStats pStats = (PackageStats) ReflectUtils.newInstance(PackageStats.class, new Class[]{String.class, int.class}, new Object[]{packageName, 0});
                observer.onGetStatsCompleted(pStats, false);
            } catch (RemoteException ex) {
                LogUtils.w(TAG, "onGetStatsCompleted failed!", ex);
            }
        }
    }
}
