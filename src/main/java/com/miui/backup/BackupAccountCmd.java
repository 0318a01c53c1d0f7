/*
 * Backs up account data by queuing script copy steps for the accounts database and for each email
 * database present on the device. Each copy goes into a file under the base directory, and that
 * file is later zipped under a fixed entry name.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

/**
 * The backup command of account data
 * 
 */
class BackupAccountCmd extends BackupAppDataCmd {
    BackupAccountCmd(AppInfo appInfo, File baseDir, Context cxt, String dataName, String dataPath) {
        super(appInfo, baseDir, cxt, dataName, dataPath);
    }

    @Override
    protected void genStrategy() {
        mStrategy = new ScriptStrategy();
        String dstName = BackupUtils.getFileNameFromPath(mDataPath);
        File tmpFile = new File(mBaseDir, dstName);
        addItemToScript(0, mDataPath, tmpFile.getAbsolutePath());

        // The zip entry is always accounts.db, whatever the source file is called.
        mZipItemList.add(new ZipItem(tmpFile, "accounts.db"));

        backupEmailDatabases();
    }

    protected void backupEmailDatabases() {
        for (int i = 0; i < Customization.EMAIL_DATABASE_DATA.length; i++) {
            SystemData data = Customization.EMAIL_DATABASE_DATA[i];
            File file = new File(data.mFilePath);
            // A missing email database is skipped, so no copy step or zip entry is queued for it.
            if (!file.exists()) {
                continue;
            }
            File tmpFile = new File(mBaseDir, data.mFileName);

            addItemToScript(0, data.mFilePath, tmpFile.getAbsolutePath());

            mZipItemList.add(new ZipItem(tmpFile, data.mFileName));
        }
    }
}
