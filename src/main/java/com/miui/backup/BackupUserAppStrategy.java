/*
 * Produces one package's full-backup tar in mDstFile through the system backup service, wrapped by
 * IBackupManagerProxy.
 */
package com.miui.backup;

import android.app.backup.IBackupManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.io.File;
import java.io.IOException;

class BackupUserAppStrategy extends UserAppStrategy {
    /**
     * Passed to fullBackup as its APK flag; BackupUserAppCmd passes true.
     */
    private boolean mIncludeApk;

    public BackupUserAppStrategy(File srcFile, File dstFile,
            String pkgName, boolean includeApk) {
        super(srcFile, dstFile, pkgName);
        mIncludeApk = includeApk;
    }

    @Override
    protected void execute_() {
        IBackupManagerProxy bm = new IBackupManagerProxy(IBackupManager.Stub.asInterface(
                ServiceManager.getService(Context.BACKUP_SERVICE)));

        //tar file handle
        if (!mDstFile.exists()) {
            try {
                // The empty target is created before ParcelFileDescriptor opens it write-only.
                mDstFile.createNewFile();
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mDstFile,
                            ParcelFileDescriptor.MODE_WRITE_ONLY);
                // Backs up only mPackageName, with the APK if mIncludeApk is set. On IO or remote
                // errors the incomplete tar file is removed.
                bm.fullBackup(pfd, mIncludeApk, false, false, false, new String[] { mPackageName });
            } catch (IOException e) {
                mDstFile.delete();
            } catch (RemoteException e) {
                mDstFile.delete();
            }
        }
    }
}
