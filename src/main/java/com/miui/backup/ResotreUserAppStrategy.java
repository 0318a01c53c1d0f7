/*
 * Restores app data from a full-backup tar in mSrcFile by handing it to the system backup
 * service's adbRestore for the current user.
 */
package com.miui.backup;

import android.app.backup.IBackupManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;

import java.io.File;
import java.io.IOException;

class ResotreUserAppStrategy extends UserAppStrategy {
    public ResotreUserAppStrategy(File srcFile) {
        super(srcFile, null, null);
    }

    @Override
    protected void execute_() {
        IBackupManager bm = IBackupManager.Stub.asInterface(
                ServiceManager.getService(Context.BACKUP_SERVICE));

        // A missing source file does nothing, and I/O or remote errors are ignored, so no failure
        // is reported from here.
        if (mSrcFile.exists()) {
            try {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mSrcFile,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                bm.adbRestore(UserHandle.myUserId(), pfd);
            } catch (IOException e) {
            } catch (RemoteException e) {
            }
        }
    }
}
