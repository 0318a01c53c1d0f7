/*
 * Looks up non-public methods of BackupManager by reflection once, when the class loads, and
 * forwards package backup, app-data backup and restore data moves to them. For backupPackage it
 * first tries a signature with three booleans and falls back to one with two. The
 * supportSkippingData flag records which one was found, and backupPackage builds the matching
 * argument list from it. A failed lookup is only logged and leaves that Method null. Each wrapper
 * catches any exception from the call and turns it into an error result: listener code 7, -1, or
 * false.
 */
package com.miui.backup.service;

import android.os.ParcelFileDescriptor;

import com.miui.backup.utils.LogUtils;

import java.lang.reflect.Method;

import miui.app.backup.BackupManager;
import miui.app.backup.ITaskCommonCallback;

/**
 * Calls hidden {@link BackupManager} methods through reflection.
 */
class BackupManagerHelper {
    private static final String TAG = "BackupManagerHelper";

    static {
        // Static initializers run in textual order, so init() runs before the field declarations
        // below. The values it sets survive only because those fields have no initializers; adding
        // "= null" or "= false" to them would overwrite init()'s results.
        init();
    }

    private static boolean supportSkippingData;
    private static Method sBackupMethod;
    private static Method sRestoreMoveDataMethod;
    private static Method sBackupAppDataMethod;

    private static void init() {
        try {
            sBackupMethod = BackupManager.class
                    .getDeclaredMethod("backupPackage", String.class, int.class, String.class, String.class,
                            boolean.class, boolean.class, boolean.class, BackupManager.BackupRestoreListener.class);
            sBackupMethod.setAccessible(true);
        } catch (Exception e) {
            LogUtils.w(TAG, "backupPackage not support skip-data", e);
        }
        // A non-null method here means the first, longer signature was found, and only that one
        // accepts the extra boolean.
        if (sBackupMethod != null) {
            supportSkippingData = true;
        } else {
            try {
                // Fallback signature without the third boolean, so the backupCmd argument cannot
                // be passed on this path.
                sBackupMethod = BackupManager.class
                        .getDeclaredMethod("backupPackage", String.class, int.class, String.class, String.class,
                                boolean.class, boolean.class, BackupManager.BackupRestoreListener.class);
                sBackupMethod.setAccessible(true);
            } catch (Exception e) {
                LogUtils.d(TAG, "error when initializing", e);
            }
        }
        try {
            sRestoreMoveDataMethod = BackupManager.class
                    .getDeclaredMethod("moveData", String.class, String.class, String.class, int.class);
            sRestoreMoveDataMethod.setAccessible(true);
        } catch (Exception e) {
            LogUtils.w(TAG, "restore move data not support ", e);
        }
        try {
            sBackupAppDataMethod = BackupManager.class
                    .getDeclaredMethod("backupAppData", String.class, String[].class, String[].class, String[].class,
                            String[].class, ParcelFileDescriptor.class, int.class, ITaskCommonCallback.class);
            sBackupAppDataMethod.setAccessible(true);
            LogUtils.w(TAG, "backupData support ");
        } catch (Exception e) {
            LogUtils.w(TAG, "backupData not support ", e);
        }
    }

    static boolean supportSkippingData() {
        return supportSkippingData;
    }

    public static void backupPackage(BackupManager backupManager, String packageName, int uid, String secIdRsaPubKey,
                                     String backupDir, boolean isBackupApk, boolean includeMoreFiles,
                                     boolean backupCmd, BackupManager.BackupRestoreListener backupRestoreListener) {
        try {
            // The branch must match the lookup that succeeded, because invoke rejects an argument
            // count that differs from the method's parameters.
            if (supportSkippingData()) {
                sBackupMethod
                        .invoke(backupManager, packageName, uid, secIdRsaPubKey, backupDir, isBackupApk, includeMoreFiles,
                                backupCmd, backupRestoreListener);
            } else {
                sBackupMethod
                        .invoke(backupManager, packageName, uid, secIdRsaPubKey, backupDir, isBackupApk, includeMoreFiles,
                                backupRestoreListener);
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "error when invoking backupPackage", e);
            // If neither lookup succeeded, sBackupMethod is null and invoke throws
            // NullPointerException, which is caught here too, so the listener still gets onError
            // rather than silence.
            backupRestoreListener.onError(packageName, uid, 7);
        }
    }

    public static int backupAppData(BackupManager backupManager, String pkg, String[] dataDirs, String[] excludeDirs,
                                    String[] singleFileNames, String[] singleFilePaths,
                                    ParcelFileDescriptor outputSocket, int backupRestoreMode,
                                    ITaskCommonCallback iTaskCommonCallback) {
        LogUtils.i(TAG, "backupData for " + pkg);
        try {
            // Unboxing the returned Integer means a null result also throws inside the try and
            // maps to -1, as does a null sBackupAppDataMethod; callers can check supportBackupData
            // first.
            return (Integer) sBackupAppDataMethod
                    .invoke(backupManager, pkg, dataDirs, excludeDirs, singleFileNames, singleFilePaths, outputSocket,
                            backupRestoreMode, iTaskCommonCallback);
        } catch (Exception e) {
            LogUtils.d(TAG, "error when invoking backupData", e);
            return -1;
        }
    }

    public static boolean moveData(BackupManager bm, String srcDir, String targetDir, String packageName, int userId) {
        try {
            // A missing method or a null return both end in the catch, so callers see false for
            // "could not move" and for "not available" alike.
            return (Boolean) sRestoreMoveDataMethod.invoke(bm, srcDir, targetDir, packageName, userId);
        } catch (Exception e) {
            LogUtils.d(TAG, "error when invoking restore move data", e);
            return false;
        }
    }

    public static boolean supportBackupData() {
        return sBackupAppDataMethod != null;
    }
}
