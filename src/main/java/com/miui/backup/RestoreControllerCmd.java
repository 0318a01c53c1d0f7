/*
 * Restores one store-style backup through a controller strategy and reports progress in counted
 * pieces rather than bytes.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

class RestoreControllerCmd extends RestoreCmd {
    protected File mBackupFile;

    public RestoreControllerCmd(AppInfo appInfo, File curBaseDir, Context context) {
        super(appInfo, curBaseDir, context);
    }

    @Override
    protected boolean preAction() {
        super.preAction();
        // The archive is optional: without name.bak the store is read directly from mBaseDir and
        // ret stays true, while a failed unpack returns false.
        mBackupFile = new File(mBaseDir, mAppInfo.name + ".bak");
        boolean ret = true;
        if (mBackupFile.exists()) {
            ret = unZipBackupFile(mBackupFile);
        }
        if (ret) {
            File displayFixedFile = new File(mCacheDir, "display_photo.zip");
            File displayFixedDir = new File(mBaseDir, ".display_photo");
            // display_photo.zip from the archive is unpacked into mBaseDir/.display_photo only
            // once. An existing folder is kept, and unzip errors are ignored.
            if (displayFixedFile.exists() && !displayFixedDir.exists()) {
                try {
                    SysUtils.unzip(mContext, new ZipFile(displayFixedFile), displayFixedDir);
                } catch (ZipException ignore) {
                } catch (IOException ignore) {
                }
            }
        }
        return ret;
    }

    @Override
    protected void genStrategy() {
        File file = mBaseDir;
        if (mBackupFile.exists()) {
            file = mCacheDir;
        }
        // packageName is passed both as the file name to read and as the type that selects the
        // controller.
        mStrategy = new RestoreControllerStrategy(mContext, mBaseDir, file, mAppInfo.packageName, mAppInfo.packageName);
    }

    @Override
    protected String formatFinishedSize(long finishedSize) {
        return BackupUtils.getCommaFormat(finishedSize);
    }

    @Override
    protected String getUnit() {
        return mContext.getResources().getString(R.string.unit_piece);
    }
}
