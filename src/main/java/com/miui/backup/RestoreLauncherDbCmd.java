/*
 * Restores the launcher either by reinstalling a backed-up apk or by copying a data folder into
 * com.miui.home, and it also accepts data backed up from com.android.launcher. In both cases the
 * app widget file is restored to Customization.LAUNCHER_WIDGET_PATH; then the launcher is stopped
 * and a RESTORE_FINISH broadcast is sent. mWidgetFile and mDataDir are set in preAction or
 * genStrategy and read in postAction, so that order must hold.
 */
package com.miui.backup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.File;

class RestoreLauncherDbCmd extends RestoreUserApp {
    private PackageInfo mPkgInfo;
    private File mWidgetFile;
    private File mDataDir;

    public RestoreLauncherDbCmd(AppInfo appInfo, File curBaseDir, Context context) {
        super(appInfo, curBaseDir, context);
    }

    @Override
    protected boolean action() {
        super.action();
        boolean result = true;
        if (mPkgInfo == null) {
            result = false;
        } else {
            forceStop(mPkgInfo.packageName);
        }
        return result;
    }

    @Override
    protected boolean preAction() {
        super.preAction();
        // The target is always com.miui.home, even for a com.android.launcher backup; if it is not
        // installed, preAction, action and postAction all return false.
        mPkgInfo = BackupUtils.getPkgInfo(mContext, "com.miui.home");
        boolean ret = true;
        if (mPkgInfo == null) {
            ret = false;
        } else if (mApkFile != null && mApkFile.exists()) {
            mWidgetFile = new File(mCacheDir, "appwidgets.xml");
        }
        return ret;
    }

    @Override
    protected void genStrategy() {
        if (mApkFile != null && mApkFile.exists()) {
            mStrategy = new ResotreUserAppStrategy(mApkFile);
        } else {
            mStrategy = new ScriptStrategy();
            File dir = new File(mBaseDir, mAppInfo.packageName);
            mDataDir = new File(dir, mAppInfo.packageName);
            // Only backups whose recorded dataDir is one of the two launcher paths are copied; for
            // any other entry the script stays empty and mWidgetFile stays null.
            if ("/data/data/com.miui.home".equals(mAppInfo.dataDir) ||
                    "/data/data/com.android.launcher".equals(mAppInfo.dataDir)) {
                rmData(mPkgInfo.applicationInfo.dataDir, false);
                addItemToScript(1, mDataDir.getAbsolutePath(),
                        mPkgInfo.applicationInfo.dataDir);
                File dirSystem = new File(dir, "system");
                mWidgetFile = new File(dirSystem, "appwidgets.xml");
            }
        }
    }

    @Override
    protected boolean postAction() {
        if (mPkgInfo == null) {
            return false;
        }
        ScriptStrategy strategy = new ScriptStrategy();
        // Copies the stock launcher's preference file to the com.miui.home name right away, ahead
        // of the main script.
        if ("/data/data/com.android.launcher".equals(mAppInfo.dataDir)) {
            String stockPrefs = mPkgInfo.applicationInfo.dataDir + "/shared_prefs/com.android.launcher_preferences.xml";
            String miuiPrefs = mPkgInfo.applicationInfo.dataDir + File.separator
                    + "/shared_prefs/com.miui.home_preferences.xml";
            ScriptStrategy copyStrategy = new ScriptStrategy();
            addItemToScript(copyStrategy, 0, stockPrefs, miuiPrefs);
            copyStrategy.execute();
        }
        if (mApkFile != null && mApkFile.exists()) {
            prepareRestoreFile(strategy, 600, mWidgetFile, Customization.LAUNCHER_WIDGET_PATH,
                    1000);
        } else if ("/data/data/com.miui.home".equals(mAppInfo.dataDir) ||
                "/data/data/com.android.launcher".equals(mAppInfo.dataDir)) {
            String dataDir = mPkgInfo.applicationInfo.dataDir;
            int uid = mPkgInfo.applicationInfo.uid;
            int index = dataDir.indexOf(mPkgInfo.packageName);
            String targetDirPrefix = dataDir.substring(0, index);
            changePermission(strategy, dataDir, 751, uid, uid);
            // Passing com.android.launcher as the old name maps paths such as
            // com.android.launcher/databases/x onto com.miui.home/databases/x under the target
            // prefix.
            changePermissionRecursively(strategy, mDataDir, uid, "com.miui.home",
                    "com.android.launcher", targetDirPrefix);
            prepareRestoreFile(strategy, 600, mWidgetFile, Customization.LAUNCHER_WIDGET_PATH,
                    1000);
        }
        strategy.execute();
        // The launcher is stopped again after the script has run, and the finish broadcast goes
        // out before the parent's postAction.
        forceStop(mPkgInfo.packageName);
        Intent intent = new Intent("android.intent.action.RESTORE_FINISH");
        mContext.sendBroadcast(intent);
        return super.postAction();
    }
}
