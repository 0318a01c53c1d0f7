// Stand-in for the platform's system backup service behind IBackupManager (ServiceManager "backup"): keeps the
// backup password that adb backups and this app's "has backup password" check use, and backs a package's files up
// to a descriptor and restores them (full backup and adb restore), through the system backup service stand-in.
package miui.app.backup;

import android.app.ActivityThread;
import android.app.backup.IBackupManager;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SystemBackupManager extends IBackupManager.Default {
    private String mPassword;

    @Override
    public synchronized boolean hasBackupPassword() {
        return !TextUtils.isEmpty(mPassword);
    }

    @Override
    public synchronized boolean setBackupPassword(String currentPw, String newPw) {
        if (hasBackupPassword() && !mPassword.equals(currentPw)) {
            return false;
        }
        mPassword = newPw;
        return true;
    }

    /** The platform's full backup: writes each package's files to fd; the flags other than includeApks are not used. */
    public void fullBackup(ParcelFileDescriptor fd, boolean includeApks, boolean includeObbs, boolean includeShared,
            boolean doWidgets, boolean doAllApps, boolean includeSystem, boolean compress, String[] packages)
            throws IOException {
        IOException[] failure = new IOException[1];
        // The caller keeps the descriptor: the stream is flushed, not closed.
        OutputStream out = new FileOutputStream(fd.getFileDescriptor());
        for (String pkg : packages) {
            BackupManager.getBackupManager(ActivityThread.currentApplication()).backupPackage(pkg, 0, null, null,
                    includeApks, false, new Listener() {
                        @Override
                        public void onBackupDataTransaction(String pkg, int feature, ParcelFileDescriptor data) {
                            try (InputStream in = new FileInputStream(data.getFileDescriptor())) {
                                in.transferTo(out);
                            } catch (IOException e) {
                                failure[0] = e;
                            }
                        }

                        @Override
                        public void onError(String pkg, int feature, int err) {
                            failure[0] = new IOException("backup of " + pkg + " failed: " + err);
                        }
                    });
        }
        out.flush();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Puts back the files of a stream that fullBackup wrote, for packages that are installed. */
    @Override
    public void adbRestore(int userId, ParcelFileDescriptor fd) {
        BackupManager.getBackupManager(ActivityThread.currentApplication()).restoreFile(fd, null, false, new Listener());
    }

    private static class Listener implements BackupManager.BackupRestoreListener {
        public void onBackupStart(String pkg, int feature) {
        }

        public void onBackupDataTransaction(String pkg, int feature, ParcelFileDescriptor data) {
        }

        public void onBackupEnd(String pkg, int feature) {
        }

        public void onRestoreStart(String pkg, int feature) {
        }

        public void onRestoreProgress(String pkg, int feature, long size) {
        }

        public void onRestoreEnd(String pkg, int feature) {
        }

        public void onError(String pkg, int feature, int err) {
        }

        public void onCustomProgressChange(String pkg, int feature, int progType, long prog, long total) {
        }
    }
}
