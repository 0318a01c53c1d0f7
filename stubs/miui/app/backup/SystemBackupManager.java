// Stand-in for the platform's system backup service behind IBackupManager (ServiceManager "backup"): keeps the
// backup password that adb backups and this app's "has backup password" check use, and runs the full
// backup and restore (adb backup/restore) of packages through the BackupManager stand-in.
package miui.app.backup;

import android.app.ActivityThread;
import android.app.backup.IBackupManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import miui.provider.ExtraSettings;

public class SystemBackupManager extends IBackupManager.Default {
    /**
     * The password is kept only in this field as plain text, so it is lost when the process ends,
     * unlike Android's backup service, which keeps a salted hash of it in a file.
     */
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

    /**
     * The platform's full backup (seven flags: apks, obbs, shared, widgets, all apps, system,
     * compress) of the packages to fd. It is encrypted with the password that the backup app puts
     * in the secure setting APP_ENCRYPT_PASSWORD while its task runs, and not when that is empty.
     */
    public void fullBackup(ParcelFileDescriptor fd, boolean includeApks, boolean includeObbs,
            boolean includeShared, boolean includeWidgets, boolean doAllApps, boolean includeSystem,
            boolean compress, String[] packageNames) throws RemoteException {
        Context context = ActivityThread.currentApplication();
        try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            BackupManager.getBackupManager(context).fullBackup(out, packageNames, appPassword(context), includeApks);
        } catch (IOException | GeneralSecurityException | android.content.pm.PackageManager.NameNotFoundException e) {
            Log.e("SystemBackupManager", "full backup failed", e);
        }
    }

    /** Restores the packages of a full backup read from fd, with the password of fullBackup. */
    @Override
    public void adbRestore(int userId, ParcelFileDescriptor fd) {
        // The restore starts at once, unlike Android's adbRestore, which first asks the user to
        // confirm on screen.
        Context context = ActivityThread.currentApplication();
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            if (!BackupManager.getBackupManager(context).fullRestore(in, appPassword(context))) {
                Log.w("SystemBackupManager", "full restore refused: wrong password");
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            Log.e("SystemBackupManager", "full restore failed", e);
        }
    }

    private static String appPassword(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), ExtraSettings.Secure.APP_ENCRYPT_PASSWORD);
    }
}
