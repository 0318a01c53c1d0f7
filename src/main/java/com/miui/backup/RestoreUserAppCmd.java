package com.miui.backup;

import android.content.Context;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

class RestoreUserAppCmd extends RestoreAppCmd {

    private Waitor mInstallWaiting;

    private boolean mApkInstallationSucceeded;

    protected InstallProgressor mProgressor;

    protected long mApkSize;

    protected final int APK_INSTALL_WAIT_INTEVAL = 500;

    private final double APK_INSTALL_PROGRESS_RATIO = 0.5;

    public RestoreUserAppCmd(AppInfo appInfo, File backupPath, Context context) {
        super(appInfo, backupPath, context);
        mInstallWaiting = new Waitor(APK_INSTALL_WAIT_INTEVAL);
    }

    @Override
    protected boolean preAction() {
        File apkFile = new File(mBaseDir, BackupUtils.getFileNameFromPath(mAppInfo.packagePath));
        return apkFile.exists() && installPkg() && super.preAction();
    }

    @Override
    protected long getPreActionSize() {
        return (mProgressor != null) ? (mProgressor.getProgress() * mApkSize / 100) : 0;
    }

    private boolean installPkg() {
        File apkFile = new File(mBaseDir, BackupUtils.getFileNameFromPath(mAppInfo.packagePath));
        Uri packageURI = Uri.fromFile(apkFile);
        int flags = pkgExists(mAppInfo.packageName) ? PackageManager.INSTALL_REPLACE_EXISTING : 0;
        mContext.getPackageManager().installPackage(packageURI, new PackageInstallObserver(), flags, mContext.getPackageName());
        mApkSize = SysUtils.countFileSize(apkFile);
        mProgressor = new InstallProgressor(mApkSize, APK_INSTALL_WAIT_INTEVAL);
        while ( !mInstallWaiting.isFinished() ){
            mInstallWaiting.waitInterval();
            mProgressor.update();
        }
        mProgressor.finish();
        return mApkInstallationSucceeded;
    }

    @Override
    protected int getProgress() {
        int progress = 0;
        switch (mRunningInfo.status) {
            case 1:
                progress = (mProgressor != null) ? (int) (mProgressor.getProgress() * APK_INSTALL_PROGRESS_RATIO) : 0;
                break;
            case 2:
                progress = (int) (100 * APK_INSTALL_PROGRESS_RATIO + super.getProgress() * (1 - APK_INSTALL_PROGRESS_RATIO));
                break;
            default:
                 progress = super.getProgress();
                 break;
        }
        return progress;
    }

    class PackageInstallObserver extends IPackageInstallObserver.Stub {

        @Override
        public void packageInstalled(String packageName, int returnCode) {
            mInstallWaiting.finish();
            mApkInstallationSucceeded = (returnCode == PackageManager.INSTALL_SUCCEEDED);
        }
    }
 
}
