/*
 * Gives fixed answers for device-specific hooks: no custom icon, no USB storage, unchanged size
 * estimates, and isMiui always true. Package backup is allowed only when Utils.isPkgExist finds
 * the package.
 */
package com.miui.backup.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.miui.backup.StorageUtils;
import com.miui.backup.Utils;

public class Compat {
    public static Drawable getCustomizedPackageIcon(Context context, String packageName) {
        return null;
    }

    public static boolean isUsbStorage(String storagePath, Context context) {
        return false;
    }

    /**
     * Rewrites a path on mounted, supported secondary storage to a fixed prefix, so
     * "/storage/ABCD-1234/MIUI" becomes "/storage/sdcardSEC/MIUI"; any other path is returned
     * unchanged.
     */
    public static String normalizeSenderPath(Context context, String path) {
        if (StorageUtils.isSupportedSecondaryStorage() && StorageUtils.isSecondaryStorageMounted(context)) {
            String secondPath = StorageUtils.getSecondaryStoragePath(context);
            if (path.startsWith(secondPath)) {
                return path.replaceFirst(secondPath, "/storage/sdcardSEC");
            }
        }
        return path;
    }

    public static long fakePredictTotalSize(String packageName, long size) {
        return size;
    }

    public static boolean isMiui() {
        return true;
    }

    public static boolean canBackupPackage(PackageManager pm, String packageName) {
        return Utils.isPkgExist(pm, packageName);
    }
}
