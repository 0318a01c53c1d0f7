// Stand-in for the platform's system backup service behind IBackupManager (ServiceManager "backup"): keeps the
// backup password that adb backups and this app's "has backup password" check use.
package miui.app.backup;

import android.app.backup.IBackupManager;
import android.text.TextUtils;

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
}
