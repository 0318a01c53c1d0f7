/*
 * Backs up one package on its own thread and streams the result into a caller-supplied descriptor.
 * run() tells the observer which package is starting, then hands the package to the backup manager
 * together with a listener. The listener copies each data transaction's stream into mOutFd and
 * passes the end-of-backup signal, errors and custom progress on to the same observer. Restore
 * callbacks are left empty, so this thread only backs up.
 */
package mi.com.miui.server;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.miui.backup.utils.LogUtils;
import com.miui.server.BackupManagerService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import miui.app.backup.BackupManager;

public class MiuiBackupThread extends Thread{
    private static final String TAG = "Backup:MiuiBackupThread";

    private Context mContext;
    private String mPkg;
    private int mFeature;
    private boolean mIncludeApk;
    /**
     * Shared by every data transaction of this backup, so successive transactions are written to
     * it one after another in callback order.
     */
    private ParcelFileDescriptor mOutFd;
    private BackupManagerService.IFullBackupRestoreObserver mIFullBackupRestoreObserver;

    public MiuiBackupThread(Context context, String pkg, int feature, boolean includeApk, ParcelFileDescriptor outFd, BackupManagerService.IFullBackupRestoreObserver iFullBackupRestoreObserver) {
        this.mContext = context;
        this.mPkg = pkg;
        this.mFeature = feature;
        this.mIncludeApk = includeApk;
        this.mOutFd = outFd;
        this.mIFullBackupRestoreObserver = iFullBackupRestoreObserver;
    }

    public void run() {
        BackupManager mBackupManager = BackupManager.getBackupManager(mContext);
        try {
            // A failure to notify the observer is only logged, so the backup still proceeds.
            mIFullBackupRestoreObserver.onBackupPackage(mPkg);
        } catch (RemoteException e) {
            LogUtils.e(TAG, "RemoteException", e);
        }
        // mBackupRestoreListener is a field initializer, so it is already set when the thread runs
        // even though it is declared below.
        mBackupManager.backupPackage(mPkg, mFeature, null, null, mIncludeApk,true, mBackupRestoreListener);

    }

    private BackupManager.BackupRestoreListener mBackupRestoreListener = new BackupManager.BackupRestoreListener() {

        public void onBackupStart(String pkg, int feature) {
        }

        // Copies this transaction's whole stream into mOutFd. A read or write error is reported to
        // the observer as the backup manager's I/O error (1).
        public void onBackupDataTransaction(String pkg, int feature, ParcelFileDescriptor fd) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(fd.getFileDescriptor());
                os = new FileOutputStream(mOutFd.getFileDescriptor());
                byte[] buffer = new byte[1024];
                int len = 0;
                // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
                // bytes is written as soon as it is read.
                while ((len = is.read(buffer)) >=0) {
                    os.write(buffer, 0, len);
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "IOException", e);
                mIFullBackupRestoreObserver.errorOccur(pkg, feature, 1);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        LogUtils.e(TAG, "IOException", e);
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        LogUtils.e(TAG, "IOException", e);
                    }
                }
            }
        }

        public void onBackupEnd(String pkg, int feature) {
            try {
                // A failure here is logged and otherwise ignored; the backup is already complete
                // at this point.
                mIFullBackupRestoreObserver.onEndBackup();
            } catch (RemoteException e) {
                LogUtils.e(TAG, "RemoteException", e);
            }
        }

        public void onRestoreStart(String pkg, int feature) {
        }

        public void onRestoreProgress(String pkg, int feature, long progress) {
        }

        public void onRestoreEnd(String pkg, int feature) {
        }

        public void onError(String pkg, int feature, int errorCode) {
            // The backup manager's error code is passed on to the observer unchanged.
            mIFullBackupRestoreObserver.errorOccur(pkg, feature, errorCode);
        }

        public void onCustomProgressChange(String pkg, int feature, int errorCode, long progress, long maxProgress) {
            // Passes all values through as given, including the code in the third position.
            mIFullBackupRestoreObserver.setCostumedProgress(pkg, feature, errorCode, progress, maxProgress);
        }

    };
}
