/*
 * Backs up one data file of an app. genStrategy queues a script step that copies the data path
 * into the base directory and queues the copy for zipping. postAction writes a description holding
 * the finished size, then zips everything.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

/**
 * The generic backup command of APP data
 * 
 */
class BackupAppDataCmd extends BackupCmd {
    protected String mDataName = "";
    protected String mDataPath = "";

    public BackupAppDataCmd(AppInfo appInfo, File baseDir, Context cxt, String dataName, String dataPath) {
        super(appInfo, baseDir, cxt);
        mDataName = dataName;
        mDataPath = dataPath;
    }

    @Override
    protected void genStrategy() {
        mStrategy = new ScriptStrategy();
        // The copy keeps the file name that getFileNameFromPath takes from the data path, and the
        // zip entry uses that same name.
        String dstName = BackupUtils.getFileNameFromPath(mDataPath);
        mDstFile = new File(mBaseDir, dstName);
        addItemToScript(0, mDataPath, mDstFile.getAbsolutePath());

        mZipItemList.add(new ZipItem(mDstFile, mDstFile.getName()));
    }

    @Override
    protected boolean postAction() {
        mBackupItemDescript = new BackupItemDescript(getLabel(),
                mDataName, mDataPath, mAppInfo.type,
                mAppInfo.xiaomiAccount, mAppInfo.hasEncrypt);
        mBackupItemDescript.mSize = String.valueOf(getFinishedSize());
        mBackupItemDescript.write(mBaseDir);
        zipBackupFile();
        return true;
    }
}
