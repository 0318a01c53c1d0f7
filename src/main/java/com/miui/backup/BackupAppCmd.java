/*
 * Backs up an installed app. createCmd picks the command class by app type, genStrategy tars the
 * APK into a label-named .tar, and postAction writes the item description and zips it with the
 * tar. A progress bubble is shown in preAction and hidden again in postAction or cancel.
 */
package com.miui.backup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * The backup command of APP
 * 
 */
class BackupAppCmd extends BackupCmd {
    protected PackageManager mPM;

    public static BackupAppCmd createCmd(AppInfo appInfo, File baseDir,
            Context cxt) {
        PackageInfo pkg = BackupUtils.getPkgInfo(cxt, appInfo.packageName);
        if (null != pkg) {
            // Type 0 gets this class and type 1 the user-app subclass. Any other type, or a
            // package whose info is not found, yields null.
            switch (appInfo.type) {
                case 0:
                    return new BackupAppCmd(appInfo, baseDir, pkg, cxt);
                case 1:
                    return new BackupUserAppCmd(appInfo, baseDir, pkg, cxt);
            }
        }

        return null;
    }

    protected BackupAppCmd(AppInfo appInfo, File baseDir, PackageInfo pkg,
            Context cxt) {
        super(appInfo, baseDir, cxt);
        mPkgInfo = pkg;
        mPM = cxt.getPackageManager();
        // The tar is named after the label, e.g. label Notes gives Notes.tar in the base
        // directory.
        mDstFile = new File(mBaseDir, getLabel() + ".tar");
    }

    @Override
    protected boolean preAction() {
        SysUtils.showBubble(mContext, mAppInfo.packageName, true);
        return true;
    }

    @Override
    protected void genStrategy() {
        if (null != mPkgInfo) {
            File apkPath = new File(mPkgInfo.applicationInfo.sourceDir);

            mStrategy = new BackupUserAppStrategy(apkPath, mDstFile,
                    mPkgInfo.packageName, false);
            mZipItemList.add(new ZipItem(mDstFile, "apk.tar"));
        }
    }

    @Override
    protected boolean postAction() {
        SysUtils.showBubble(mContext, mAppInfo.packageName, false);
        mBackupItemDescript = new BackupItemDescript(getLabel(),
                mPkgInfo, mAppInfo.type, getApkCopyName(),
                mAppInfo.xiaomiAccount, mAppInfo.hasEncrypt);
        // Switches the description to a package-named file when a file for the label already
        // exists, so the two items don't share one description name.
        mBackupItemDescript.updateAppName(mBaseDir, mPkgInfo.packageName);
        mBackupItemDescript.mSize = String.valueOf(getFinishedSize());
        mBackupItemDescript.write(mBaseDir);
        zipBackupFile();
        return true;
    }

    @Override
    public void cancel(boolean wipe) {
        SysUtils.showBubble(mContext, mAppInfo.packageName, false);
        super.cancel(wipe);
    }

    /**
     * Null here makes the description record the installed APK path; a subclass can return a copy
     * name instead.
     */
    protected String getApkCopyName() {
        return null;
    }
}
