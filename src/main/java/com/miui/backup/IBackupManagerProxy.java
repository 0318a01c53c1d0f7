/*
 * Calls the hidden fullBackup method of an IBackupManager binder through reflection, picking the
 * parameter list that matches the running Android version so callers always use one fixed set of
 * arguments.
 */
package com.miui.backup;

import android.app.backup.IBackupManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;

import miui.reflect.Method;

public class IBackupManagerProxy {
    private IBackupManager mService;

    public IBackupManagerProxy(IBackupManager service) {
        mService = service;
    }

    public void fullBackup(ParcelFileDescriptor fd, boolean includeApks, boolean includeShared,
            boolean doAllApps, boolean includeSystem, String[] pkgList) throws IOException, RemoteException {
        // Up to Jelly Bean the method takes four booleans, passed in the caller's order.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            Method.of(mService.getClass(), "fullBackup",
                    "(Landroid/os/ParcelFileDescriptor;ZZZZ[Ljava/lang/String;)V")
                    .invoke(mService.getClass(), mService, fd, includeApks, includeShared, doAllApps, includeSystem,
                            pkgList);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // KitKat adds a fifth boolean in second position, which is always passed false.
            Method.of(mService.getClass(), "fullBackup",
                    "(Landroid/os/ParcelFileDescriptor;ZZZZZ[Ljava/lang/String;)V")
                    .invoke(mService.getClass(), mService, fd, includeApks, false, includeShared, doAllApps,
                            includeSystem, pkgList);
        } else {
            // Later releases take seven booleans; the three extra slots (second, fourth and
            // seventh) are always passed false.
            Method.of(mService.getClass(), "fullBackup",
                    "(Landroid/os/ParcelFileDescriptor;ZZZZZZZ[Ljava/lang/String;)V")
                    .invoke(mService.getClass(), mService, fd, includeApks, false, includeShared, false,
                            doAllApps, includeSystem, false, pkgList);
        }
    }
}
