/*
 * Restores a user app whose backup is a .bak archive. preAction unpacks it into mCacheDir and
 * expects an apk.tar there, genStrategy hands that file to ResotreUserAppStrategy, and postAction
 * removes the cache and notifies the app. Install progress comes from an InstallProgressor sized
 * by the archive length.
 */
package com.miui.backup;

import android.content.Context;
import android.content.Intent;

import java.io.File;

class RestoreUserApp extends RestoreUserAppCmd {

    protected File mApkFile;

    /**
     * Field initializers run after the superclass constructor, so mBaseDir and mAppInfo are
     * already set here. The constructor then falls back from packageName.bak to name.bak.
     */
    protected File mApkZip = new File(mBaseDir, mAppInfo.packageName + ".bak");

    public RestoreUserApp(AppInfo appInfo, File backupPath, Context context) {
        super(appInfo, backupPath, context);
        if ( !mApkZip.exists() ) {
            mApkZip = new File(mBaseDir, mAppInfo.name + ".bak");
        }
        // The progressor is sized from the archive length, which is 0 when neither .bak file
        // exists.
        mApkSize = mApkZip.length();
        mProgressor = new InstallProgressor(mApkSize, APK_INSTALL_WAIT_INTEVAL);
    }

    @Override
    protected boolean preAction() {
        if ( !mCacheDir.exists() ) {
            mCacheDir.mkdir();
        }
        unZipBackupFile(mApkZip);
        mApkFile = new File(mCacheDir, "apk.tar");
        // Succeeds only when apk.tar exists in mCacheDir and is non-empty after unpacking.
        return mApkFile != null && mApkFile.exists() && mApkFile.length() > 0;
    }

    @Override
    public void cancel(boolean needNotify) {
        // Cancel requests are ignored while status is 2.
        if ( 2 != mRunningInfo.status ) {
            super.cancel(needNotify);
        }
    }

    @Override
    protected void genStrategy() {
        mStrategy = new ResotreUserAppStrategy(mApkFile);
    }

    @Override
    protected int getProgress() {
        int progress = mRunningInfo.progress;
        switch ( mRunningInfo.status ) {
            case 2:
                mProgressor.update();
                progress = mProgressor.getProgress();
                // Progress is held at 99, so 100 is never reported while status is still 2.
                if (progress == 100) {
                    progress = 99;
                }
                break;
        }
        return progress;
    }

    @Override
    protected boolean postAction() {
        mProgressor.finish();
        if ( mCacheDir.exists() ) {
            SysUtils.deleteDir(mCacheDir);
        }
        // Only apps of type 0 get the RESTORE_FINISH broadcast, addressed to their own package.
        if ( mAppInfo.type == 0 ) {
            Intent intent = new Intent("android.intent.action.RESTORE_FINISH");
			intent.setPackage(mAppInfo.packageName);
			mContext.sendBroadcast(intent);
        }
        return true;
    }  

}
