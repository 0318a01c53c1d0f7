/*
 * Keeps one cached StorageVolume for the USB storage in a process-wide singleton.
 * updateCurrentUsbStorage must run before the other methods see a volume; until then, or when no
 * volume qualifies, they answer as for no USB storage. Every method is synchronized on the same
 * instance, so a query never sees the volume swapped halfway.
 */
package com.miui.backup.storage;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.miui.backup.BackupApp;
import com.miui.backup.Customization;

import java.io.File;

/**
 * Follows the USB storage (a removable volume other than the primary storage): whether it is
 * mounted and writable, its UUID and the backup folder on it. updateCurrentUsbStorage looks the
 * volume up again; the other methods answer for the volume found last.
 */
public class StorageHelper {
    private static StorageHelper sInstance;

    private StorageVolume mUsbVolume;

    private StorageHelper() {
    }

    public static synchronized StorageHelper getInstance() {
        if (sInstance == null) {
            sInstance = new StorageHelper();
        }
        return sInstance;
    }

    public synchronized void updateCurrentUsbStorage() {
        // Cleared first so a failed lookup, with no context or no StorageManager, leaves no old
        // volume behind.
        mUsbVolume = null;
        Context context = BackupApp.getAppContext();
        if (context == null) {
            return;
        }
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            return;
        }
        for (StorageVolume volume : sm.getStorageVolumes()) {
            // Only the first removable, non-primary volume in the list is kept; further ones are
            // ignored.
            if (!volume.isPrimary() && volume.isRemovable()) {
                mUsbVolume = volume;
                break;
            }
        }
    }

    public synchronized boolean isUsbVolumeMounted() {
        if (mUsbVolume == null) {
            return false;
        }
        String state = mUsbVolume.getState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public synchronized boolean isUsbVolumeWritable() {
        // False only for a volume mounted read-only, so with no volume it reports writable.
        return mUsbVolume == null || !Environment.MEDIA_MOUNTED_READ_ONLY.equals(mUsbVolume.getState());
    }

    public synchronized String getUsbUuid() {
        return mUsbVolume == null ? null : mUsbVolume.getUuid();
    }

    /**
     * The backup folder on the USB storage (its root plus Customization.BASE_PATH), or null when
     * there is no USB storage. A writable storage gets the folder, as its callers read the free
     * space there.
     */
    public synchronized String getUsbBackupRootPath() {
        // getDirectory is null while the volume is not mounted, so an unmounted storage also gives
        // null.
        if (mUsbVolume == null || mUsbVolume.getDirectory() == null) {
            return null;
        }
        File root = new File(mUsbVolume.getDirectory(), Customization.BASE_PATH);
        if (isUsbVolumeWritable()) {
            // mkdirs makes the folder and any missing parents; on a read-only volume nothing is
            // created, yet the path is still returned.
            root.mkdirs();
        }
        return root.getPath();
    }
}
