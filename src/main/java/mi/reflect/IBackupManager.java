/*
 * Resolves the nine-parameter fullBackup method of IBackupManager once by reflection, then calls
 * it on a supplied manager to back up a single package into a file descriptor. Only includeApks is
 * chosen by the caller, and the other six boolean flags are passed false. If the method was not
 * found, the call throws a RuntimeException, while invocation errors are only printed.
 */
package mi.reflect;

import android.os.ParcelFileDescriptor;

import com.miui.backup.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IBackupManager {

    private static final String TAG = "Backup:IBackupManager";

    private static Method IBackupManager_fullBackup = null;

    static {
        try {
            // Looks for a descriptor, seven booleans and a package array. Any other signature
            // leaves the field null.
            IBackupManager_fullBackup = android.app.backup.IBackupManager.class
                    .getMethod("fullBackup", ParcelFileDescriptor.class, boolean.class, boolean.class,
                            boolean.class, boolean.class, boolean.class, boolean.class,
                            boolean.class, String[].class);
        } catch (NoSuchMethodException e) {
            LogUtils.e(TAG, "NoSuchMethodException", e);
        }
    }

    public static void fullBackup(android.app.backup.IBackupManager iBackupManager,
            ParcelFileDescriptor fd, boolean includeApks, String packageName) {
        if (IBackupManager_fullBackup == null) {
            throw new RuntimeException("No IBackupManager found");
        }

        try {
            // The single package name is wrapped in a one-element array, so only that package is
            // requested.
            IBackupManager_fullBackup.invoke(iBackupManager, fd, includeApks, false,
                    false, false, false, false, false,
                    new String[] { packageName });
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
