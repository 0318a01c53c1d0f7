/*
 * Restores an installed app's private data directory from a backup folder named after its package.
 * preAction stops the app and wipes its data, genStrategy queues the copy, and postAction sets
 * modes and owners.
 */
package com.miui.backup;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

class RestoreAppCmd extends RestoreCmd {
    private PackageInfo mPkgInfo;

    public RestoreAppCmd(AppInfo appInfo, File curBaseDir, Context context) {
        super(appInfo, curBaseDir, context);
    }

    @Override
    protected boolean preAction() {
        // genStrategy and postAction read mPkgInfo, so they rely on this returning true.
        boolean ret = false;
        mPkgInfo = BackupUtils.getPkgInfo(mContext, mAppInfo.packageName);
        if (mPkgInfo != null) {
            forceStop(mPkgInfo.packageName);
            rmData(mPkgInfo.applicationInfo.dataDir, false);
            ret = true;
        }
        return ret;
    }

    @Override
    protected void genStrategy() {
        mStrategy = new ScriptStrategy();
        File source = new File(mBaseDir, mAppInfo.packageName);
        String target = mPkgInfo.applicationInfo.dataDir;
        addItemToScript(1, source.getAbsolutePath(), target);
    }

    @Override
    protected boolean postAction() {
        ScriptStrategy strategy = new ScriptStrategy();
        String dataDir = mPkgInfo.applicationInfo.dataDir;
        int uid = mPkgInfo.applicationInfo.uid;
        changePermission(strategy, dataDir, 751, uid, uid);
        int index = dataDir.indexOf(mPkgInfo.packageName);
        String targetDirPrefix = dataDir.substring(0, index);
        File restoreDataDir = new File(mBaseDir, mAppInfo.packageName);
        // Modes are derived from the backup copy's file list and then mapped onto the live data
        // directory through targetDirPrefix.
        changePermissionRecursively(strategy, restoreDataDir, uid, mAppInfo.packageName, targetDirPrefix);
        return strategy.execute();
    }
}
