/*
 * Drives one backup run around the shared base class work. preAction stores the primary password
 * in secure settings when encryption is enabled, then prepares the output directory. postAction
 * lets the base class finish, then writes the description file, whose size is measured after
 * everything is in place, and asks the media scanner to index the backup root. A free-space
 * failure in either preAction or handleError shows the same error dialog.
 */
package com.miui.backup;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.FileUtils;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.backup.winzipaes.EncryptPassword;
import com.miui.milk.util.AccountUtil;

import java.io.File;
import java.util.ArrayList;

import miui.provider.ExtraSettings;

public class BackupTask extends BackupRestoreTask {
    BackupTask(Context context, ArrayList<AppInfo> pkgList,
            File baseDir, BackupRestoreCmdFactory cmdFactory) {
        super(context, pkgList, baseDir, cmdFactory);
    }

    @Override
    public int getTaskType() {
        return 1;
    }

    @Override
    public int getProgressResId() {
        return R.string.backup_progress;
    }

    @Override
    public int getFinishedResId() {
        return R.string.backup_finished;
    }

    @Override
    public int getProgressHintResId() {
        return R.string.progress_backup_hint;
    }

    @Override
    public int getTaskCancelResId() {
        return R.string.cancel_backup;
    }

    @Override
    protected boolean preAction() {
        if (EncryptPassword.isEnableEncrypt(mContext)) {
            Settings.Secure.putString(mContext.getContentResolver(),
                    ExtraSettings.Secure.APP_ENCRYPT_PASSWORD,
                    EncryptPassword.getPrimaryPassword(mContext));
        }
        boolean needProcess = diskCheck();
        return needProcess;
    }

    @Override
    protected void postAction() {
        super.postAction();
        writeBackupDescription();
        triggerMediaScan();
    }

    @Override
    protected boolean handleError() {
        // The directory is created first, so the exists() check below also fails when creation
        // failed, which leads to the no-space dialog.
        if (!Customization.BACKUP_BASE_DIR.exists()) {
            Customization.BACKUP_BASE_DIR.mkdirs();
        }
        boolean success;
        // 10485760 bytes is 10 MiB of required free space, the same threshold diskCheck uses.
        if (!SysUtils.enoughSpaceOnSdCard(10485760L)
                || !Customization.BACKUP_BASE_DIR.exists()) {
            String msg = mContext.getString(R.string.sdcard_no_enough_space);
            showErrorDialog(msg);
            success = false;
        } else {
            success = true;
        }

        return success;
    }

    private boolean diskCheck() {
        if (!Customization.BACKUP_BASE_DIR.exists()) {
            Customization.BACKUP_BASE_DIR.mkdirs();
        }
        boolean success;
        if (SysUtils.enoughSpaceOnSdCard(10485760L)
                && Customization.BACKUP_BASE_DIR.exists()) {
            // An existing output directory is emptied so that files from an earlier run cannot end
            // up in this backup.
            if (mBaseDir.exists()) {
                SysUtils.deleteContents(mBaseDir);
            } else {
                mBaseDir.mkdir();
            }

            //xiaomi account
            String lastAccount = EncryptPassword.getXiaomiAccount(mContext);
            if (!TextUtils.isEmpty(lastAccount)) {
                File src = new File(Customization.BACKUP_BASE_DIR, lastAccount);
                if (src.exists()) {
                    File dst = new File(mBaseDir, lastAccount);
                    FileUtils.copyFile(src, dst);
                }
            }
            success = true;
        } else {
            String msg = mContext.getString(R.string.sdcard_no_enough_space);
            showErrorDialog(msg);
            success = false;
        }

        return success;
    }

    private void writeBackupDescription() {
        Account account = AccountUtil.getXiaomiAccount(mContext);
        // Measured after super.postAction(), so the size covers every file the commands wrote, but
        // not the description file written below.
        long backupSize = SysUtils.countFileSize(mBaseDir);
        BackupDescript descriptor = new BackupDescript(
                BackupUtils.getDirNameFromDate(mContext, System.currentTimeMillis()),
                String.valueOf(mSysAppCount), String.valueOf(mApkCount), account == null ? "" : account.name,
                EncryptPassword.isEnableEncrypt(mContext));
        descriptor.mSize = String.valueOf(backupSize);
        descriptor.write(mBaseDir);
    }

    private void triggerMediaScan() {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Sent directly to the media provider's receiver so that the scan covers the whole backup
        // root, not only this run's directory.
        scanIntent.setClassName("com.android.providers.media",
                "com.android.providers.media.MediaScannerReceiver");
        scanIntent.setData(Uri.fromFile(Customization.BACKUP_BASE_DIR));
        mContext.sendBroadcast(scanIntent);
    }
}
