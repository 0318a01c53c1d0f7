/*
 * Restore-side task: the getters supply type code 2 and its progress, finish, hint and cancel
 * texts. Both setup and error handling require enough free space on the data partition and show a
 * dialog when it is short. For an encrypted backup, preAction stores the backup's current password
 * in secure settings.
 */
package com.miui.backup;

import android.content.Context;
import android.provider.Settings;

import com.miui.backup.winzipaes.EncryptPassword;

import java.io.File;
import java.util.ArrayList;

import miui.provider.ExtraSettings;

public class RestoreTask extends BackupRestoreTask {

    private boolean mHasEncrypt;

    /**
     * appInfos must hold at least one entry. The encrypted flag is taken from the first AppInfo
     * and applies to the whole task.
     */
    RestoreTask(Context context, ArrayList<AppInfo> appInfos, File backupPath, BackupRestoreCmdFactory cmdFactory) {
        super(context, appInfos, backupPath, cmdFactory);
        mHasEncrypt = appInfos.get(0).hasEncrypt;
    }

    @Override
    public int getTaskType() {
        return 2;
    }

    @Override
    public int getProgressResId() {
        return R.string.restore_progress;
    }

    @Override
    public int getFinishedResId() {
        return R.string.restore_finished;
    }

    @Override
    public int getProgressHintResId() {
        return R.string.progress_restore_hint;
    }

    @Override
    public int getTaskCancelResId() {
        return R.string.cancel_restore;
    }

    @Override
    protected boolean preAction() {
        if ( !SysUtils.enoughSpaceOnData(10485760L) ) {
            showErrorDialog(mContext.getString(R.string.data_no_enough_space));
            return false;
        }

        // The password comes from EncryptPassword for mBaseDir and is written to
        // APP_ENCRYPT_PASSWORD only for an encrypted backup; otherwise that setting is left as it
        // is.
        if ( mHasEncrypt ) {
            String password = EncryptPassword.getCurrentPassword(mContext, mBaseDir);
            Settings.Secure.putString(mContext.getContentResolver(), ExtraSettings.Secure.APP_ENCRYPT_PASSWORD, password);
        } 

        return true;
    }

    @Override
    protected boolean handleError() {
        // Repeats preAction's space check and dialog with the same 10485760 threshold; with enough
        // space it returns true.
        if ( !SysUtils.enoughSpaceOnData(10485760L) ) {
            showErrorDialog(mContext.getString(R.string.data_no_enough_space));
            return false;
        }
        return true;
    }  

}
