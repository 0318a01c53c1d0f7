/*
 * Restores a user app by first installing its backed-up apk through a PackageInstaller session,
 * then running the inherited restore steps. preAction blocks its thread, polling a Waitor at 500
 * ms intervals and advancing an InstallProgressor. It stops when the session callback, posted on
 * the main looper, reaches PackageInstallObserver, which records the result and releases the wait.
 * getProgress maps install progress onto the first half of the scale and the inherited restore
 * onto the second half.
 */
package com.miui.backup;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class RestoreUserAppCmd extends RestoreAppCmd {

    /**
     * Released by the observer's packageInstalled; installPkg keeps looping until it reports
     * finished.
     */
    private Waitor mInstallWaiting;

    /**
     * Set by the observer callback and read by installPkg only after the wait has ended.
     */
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
        // Short-circuit order matters: the install runs only when the apk file exists, and the
        // inherited preAction runs only after a successful install.
        return apkFile.exists() && installPkg() && super.preAction();
    }

    @Override
    protected long getPreActionSize() {
        // Turns the progress value into bytes, e.g. 40 of a 10,000,000-byte apk gives 40 *
        // 10,000,000 / 100 = 4,000,000; zero until installPkg creates the progressor.
        return (mProgressor != null) ? (mProgressor.getProgress() * mApkSize / 100) : 0;
    }

    private boolean installPkg() {
        File apkFile = new File(mBaseDir, BackupUtils.getFileNameFromPath(mAppInfo.packagePath));
        Uri packageURI = Uri.fromFile(apkFile);
        // Adds the replace flag only when the package is already present, so both a first install
        // and an upgrade go through.
        int flags = pkgExists(mAppInfo.packageName) ? PackageManager.INSTALL_REPLACE_EXISTING : 0;
        // Only starts the install; the result arrives later through the observer.
        installPackage(packageURI, new PackageInstallObserver(), flags);
        mApkSize = SysUtils.countFileSize(apkFile);
        mProgressor = new InstallProgressor(mApkSize, APK_INSTALL_WAIT_INTEVAL);
        while ( !mInstallWaiting.isFinished() ){
            mInstallWaiting.waitInterval();
            mProgressor.update();
        }
        mProgressor.finish();
        return mApkInstallationSucceeded;
    }

    /**
     * Installs the apk through a package installer session and tells the observer the result.
     */
    private void installPackage(Uri packageURI, final PackageInstallObserver observer, int flags) {
        final PackageInstaller installer = mContext.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.installFlags |= flags;
        try {
            final int sessionId = installer.createSession(params);
            installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
                @Override
                public void onCreated(int id) {
                }

                @Override
                public void onBadgingChanged(int id) {
                }

                @Override
                public void onActiveChanged(int id, boolean active) {
                }

                @Override
                public void onProgressChanged(int id, float progress) {
                }

                @Override
                public void onFinished(int id, boolean success) {
                    // The callback is registered on the whole installer, so it acts only on this
                    // session's finish, then unregisters itself and turns the boolean into an
                    // install return code.
                    if (id == sessionId) {
                        installer.unregisterSessionCallback(this);
                        observer.packageInstalled(mAppInfo.packageName, success
                                ? PackageManager.INSTALL_SUCCEEDED : PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
                    }
                }
            }, new Handler(Looper.getMainLooper()));
            PackageInstaller.Session session = installer.openSession(sessionId);
            try {
                InputStream in = new FileInputStream(packageURI.getPath());
                // Streams the apk into the session as base.apk from offset 0, with -1 for a size
                // not given in advance.
                OutputStream out = session.openWrite("base.apk", 0, -1);
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // Syncs the written bytes before the stream is closed and the session committed.
                session.fsync(out);
                out.close();
                in.close();
                Intent intent = new Intent().setPackage(mContext.getPackageName());
                // The broadcast PendingIntent only serves as the commit target; the result handled
                // here comes from onFinished above.
                session.commit(PendingIntent.getBroadcast(mContext, sessionId, intent,
                        PendingIntent.FLAG_IMMUTABLE).getIntentSender());
            } finally {
                session.close();
            }
        } catch (IOException e) {
            // An I/O failure still reports through the observer, so the wait in installPkg ends
            // with failure.
            observer.packageInstalled(mAppInfo.packageName, PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
        }
    }

    @Override
    protected int getProgress() {
        int progress = 0;
        // Status 1 scales install progress into 0 to 50; status 2 places inherited progress in 50
        // to 100, e.g. inherited 60 gives 50 + 60 * 0.5 = 80; other statuses pass the inherited
        // value through.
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
            // Any return code other than INSTALL_SUCCEEDED counts as failure.
            mApkInstallationSucceeded = (returnCode == PackageManager.INSTALL_SUCCEEDED);
            mInstallWaiting.finish();
        }
    }
 
}
