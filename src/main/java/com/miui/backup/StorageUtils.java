/*
 * Looks up the storage volumes through StorageManager. getSecondaryVolume picks the secondary one,
 * and the three public secondary checks build on it; getAvailableStorageSpace reads the primary
 * storage with StatFs.
 */
package com.miui.backup;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

/**
 * The primary external storage and the removable (secondary) one: whether there is one, whether
 * it is mounted, its path, and the free space.
 */
public class StorageUtils {

    public static boolean isSupportedSecondaryStorage() {
        // Tells whether such a volume exists at all, mounted or not, using the application
        // context.
        return getSecondaryVolume(BackupApp.getAppContext()) != null;
    }

    public static boolean isSecondaryStorageMounted(Context context) {
        StorageVolume volume = getSecondaryVolume(context);
        return volume != null && Environment.MEDIA_MOUNTED.equals(volume.getState());
    }

    public static String getSecondaryStoragePath(Context context) {
        StorageVolume volume = getSecondaryVolume(context);
        // getDirectory is null for a volume that is not mounted, so an unmounted card gives null
        // here.
        if (volume == null || volume.getDirectory() == null) {
            return null;
        }
        return volume.getDirectory().getPath();
    }

    /**
     * Free bytes on the primary external storage.
     */
    public static long getAvailableStorageSpace() {
        File root = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(root.getPath());
        return stat.getAvailableBytes();
    }

    private static StorageVolume getSecondaryVolume(Context context) {
        if (context == null) {
            return null;
        }
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            return null;
        }
        for (StorageVolume volume : sm.getStorageVolumes()) {
            // The first volume in the manager's list that is removable and not primary wins; a
            // second card is never returned.
            if (!volume.isPrimary() && volume.isRemovable()) {
                return volume;
            }
        }
        return null;
    }
}
