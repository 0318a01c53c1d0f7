/*
 * Restores one app from a cloud data set. It downloads the packed data zip and unzips it into a
 * per-package temp directory, uses the unpacked info to decide whether the APK must be fetched and
 * installed, then hands the data tar to the system backup manager. The constructor looks up the
 * data info, clears leftover temp files unless the recorder holds an unfinished restore for the
 * same data set and package path, and registers the package in the recorder. execute() runs the
 * steps in a fixed order and stops at the first failure. decompressionData sets mExactDataInfo and
 * mNeedPullApk, which pullFromCloud, checkCompatibility and installApk then read; after a run the
 * recorder entry is either kept for a retry or dropped together with the temp files.
 */
package com.miui.backup.cloud;

import android.app.PendingIntent;
import android.app.backup.IBackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;

import com.miui.backup.BackupApp;
import com.miui.backup.BackupUtils;
import com.miui.backup.Coder;
import com.miui.backup.IBackupRestoreTransport;
import com.miui.backup.R;
import com.miui.backup.SysUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipFile;

class CloudAppRestoreTask extends CloudBackupRestoreTask {
    private static final String TAG = CloudAppRestoreTask.class.getSimpleName();

    /**
     * Info parsed from the unzipped info file; null until decompressionData succeeds, and pullApk,
     * checkCompatibility and pullFromCloud depend on it being set.
     */
    private CloudAppDataInfo mExactDataInfo;
    /**
     * Info looked up from CloudAppManager; the constructor fetches it and execute fetches it again
     * before using it.
     */
    private CloudAppDataInfo mDataInfo;
    /**
     * Cloud files of this package keyed by name; getPullSize sums their sizes.
     */
    private Map<String, IBackupRestoreTransport.CloudFileInfo> mCloudFileInfos;
    private File mDataInfoFile;
    private File mDataZipFile;
    private File mDataTarFile;
    private File mApkFile;
    /**
     * Set only by decompressionData, for a non-system app whose local APK is absent or has a
     * different MD5 from the backed-up one; it stays false otherwise.
     */
    private boolean mNeedPullApk;

    public CloudAppRestoreTask(Context context,
                               IBackupRestoreTransport.DataSet dataSet, IBackupRestoreTransport.Package pkg,
                               String pkgName, boolean onNoticeOngoing,
                               Condition condition) {
        super(context, pkgName, onNoticeOngoing, condition, TAG);
        mPkg = pkg;
        mDataSet = dataSet;

        // With no data info the task is cancelled, which also drops any recorder entry; the file
        // fields then stay null, so setToStopRetry must tolerate a null mTmpDir.
        mDataInfo = getDataInfo();
        if (mDataInfo == null) {
            cancel();
        } else {
            mTmpDir = getTmpDir();
            mApkFile = getApkFile();
            mDataZipFile = getDataZipFile();
            mDataTarFile = getDataTarFile();
            mDataInfoFile = getDataInfoFile();
            // Temp files survive only for a resume: if the recorder has no unfinished restore, or
            // it was for another data set or package path, the old download is discarded.
            CloudRestoreRecorder.UnfinishedRestore ur = getUnfinishedRestore();
            if ((ur == null
                    || !ur.mDataSetSerializationStr.equals(mDataSet.getSerializationStr())
                    || !ur.mPkgPath.equals(mPkg.path))
                    && mTmpDir.exists()) {
                SysUtils.deleteContents(mTmpDir);
            }

            // The package is recorded with the current time before any work starts, so a later
            // task can match it against the same data set and package path.
            addToRecorder();
            updateState(40);
            updateDeviceID(mDataInfo.mDeviceID);
            updateVersionName(mDataInfo.mVersionName);
            // The reported size is the data size plus the package file size, e.g. 5 MB of data and
            // a 20 MB APK give 25 MB.
            updateSize(mDataInfo.mSize + mDataInfo.mPkgFileSize);
        }
    }

    private CloudRestoreRecorder.UnfinishedRestore getUnfinishedRestore() {
        return CloudRestoreRecorder.getInstance().getUnfinishedRestore(mPkgName);
    }

    @Override
    void cancel() {
        // Besides the base cancellation, clears the temp contents and the recorder entry, so this
        // package is not retried.
        super.cancel();
        setToStopRetry();
    }

    @Override
    protected int getCancelState() {
        return 47;
    }

    @Override
    protected void execute() {
        boolean succeed = false;
        try {
            // Returning here still runs the finally block, which on cancel stops retries.
            if (mCondition.getCancel()) {
                return;
            }
            mDataInfo = getDataInfo();
            if (mDataInfo != null) {
                mCloudFileInfos = SyncHelper.getInstance()
                        .getCloudFileInfoMap(mDataSet, mPkg);
                if (mCloudFileInfos != null) {
                    // update total size
                    mTotalSize = getPullSize();
                    updateVersionName(mDataInfo.mVersionName);
                    updateSize(mDataInfo.mSize + mDataInfo.mPkgFileSize);

                    moreLogI("[execute] pkg[" + mPkg + "] start");
                    updateState(41);
                    if (!initFiles()) {
                        logE("[execute] pkg[" + mPkg + "] initFiles fail");
                        updateState(46);
                        return;
                    }

                    updateState(42);
                    if (mCondition.getCancel()) {
                        return;
                    }
                    if (!pullFromCloud()) {
                        logE("[execute] pkg[" + mPkg + "] pullFromCloud fail");
                        updateState(46);
                        return;
                    }

                    // Relies on mNeedPullApk and mExactDataInfo, which pullFromCloud set through
                    // decompressionData.
                    if (!checkCompatibility()) {
                        logE("[execute] pkg[" + mPkg + "] checkCompatibility fail");
                        updateState(46);
                        return;
                    }
                    updateState(43);

                    // Installation is attempted only when a downloaded APK was needed; otherwise
                    // the installed app is kept.
                    if (mNeedPullApk && !installApk()) {
                        logE("[execute] pkg[" + mPkg + "] installApk fail");
                        updateState(46);
                        return;
                    }

                    updateState(44);
                    if (!restoreData()) {
                        logE("[execute] pkg[" + mPkg + "] restoreData fail");
                        updateState(46);
                        return;
                    }
                    moreLogI("[execute] pkg[" + mPkg + "] finished");
                    updateState(45);
                    // The recorder entry is removed before the finally block, which then clears
                    // temp files through updateRecorder.
                    removeFromRecorder();
                    notifyRestoreSuccess();
                    succeed = true;
                } else {
                    logE("[execute] pkg[" + mPkg + "] cant get mCloudFileInfos");
                    updateState(46);
                }
            } else {
                logE("[execute] pkg[" + mPkg + "] cant get CloudAppDataInfo");
                updateState(46);
            }
        } catch (Exception e) {
            logE("[execute] pkg[" + mPkg + "] execption");
            updateState(46);
            e.printStackTrace();
        } finally {
            // Runs after early returns and exceptions too: a cancelled run never retries, and any
            // other run updates the recorder from its outcome.
            if (mCondition.getCancel()) {
                setToStopRetry();
            } else {
                updateRecorder(succeed);
            }
        }
    }

    private void updateRecorder(boolean succeed) {
        if (succeed) {
            setToStopRetry();
        } else {
            // A failure at stored counts 0, 1 or 2 raises the count to 1, 2 or 3; a failure at
            // count 3 removes the entry and temp files instead.
            if (getRetryCnt() < 3) {
                setToRetry();
            } else {
                setToStopRetry();
            }
        }
    }

    private void setToRetry() {
        incRetryCnt();
    }

    private void incRetryCnt() {
        CloudRestoreRecorder.getInstance().incRetryCnt(mPkgName);
    }

    private int getRetryCnt() {
        return CloudRestoreRecorder.getInstance().getRetryCnt(mPkgName);
    }

    /**
     * Clears both the temp directory contents and the recorder entry; mTmpDir is null when the
     * constructor cancelled.
     */
    private void setToStopRetry() {
        if (mTmpDir != null && mTmpDir.exists()) {
            SysUtils.deleteContents(mTmpDir);
        }
        CloudRestoreRecorder.getInstance().remove(mPkgName);
    }

    private long getPullSize() {
        long size = 0;
        for (IBackupRestoreTransport.CloudFileInfo file : mCloudFileInfos.values()) {
            // The cloud APK is skipped by name because its size is added through mPkgFileSize
            // instead.
            if (!file.name.equals(getApkFile().getName())) {
                size += file.size;
            }
        }
        return size + mDataInfo.mPkgFileSize;
    }

    private void addToRecorder() {
        long addTime = System.currentTimeMillis();
        CloudRestoreRecorder.getInstance()
                .updateBaseInfo(mDataSet.getSerializationStr(), mPkg.path, mPkgName, addTime);
    }

    private void removeFromRecorder() {
        CloudRestoreRecorder.getInstance().remove(mPkgName);
    }

    private boolean initFiles() {
        // Success is judged by checking existence again after mkdirs, not by its return value.
        if (!mTmpDir.exists()) {
            mTmpDir.mkdirs();
            if (!mTmpDir.exists()) {
                return false;
            }
        }
        return true;
    }

    private boolean pullFromCloud() throws InterruptedException {
        boolean result = false;
        // The data zip comes first, then it is unzipped; only then is mNeedPullApk known and the
        // APK fetched if needed.
        if (pullDataStuff()) {
            if (!decompressionData()) {
                logE("[pullFromCloud] pkg[" + mPkg + "] decompress data zip fail");
            } else {
                if (mNeedPullApk) {
                    result = pullApk();
                } else {
                    // Without a download the APK size is still counted as transferred, so progress
                    // can reach the total from getPullSize.
                    mHadTransLen += mExactDataInfo.mPkgFileSize;
                    updateProgress();
                    result = true;
                }
            }
        }
        return result;
    }

    private void notifyRestoreSuccess() {
        showNotification(getDataInfo().mLabel,
                R.string.cloud_app_restore_success);
    }

    private boolean decompressionData() {
        // Succeeds only when the zip unpacks, its info file parses to a CloudAppDataInfo and the
        // data tar exists afterwards; any exception yields false.
        boolean result = false;
        try {
            ZipFile zip = new ZipFile(mDataZipFile);
            SysUtils.unzip(mContext, zip, mTmpDir);
            CloudDataInfo dataInfo = CloudDataInfoFactory.createDataInfo(mDataInfoFile);
            if (dataInfo != null && dataInfo instanceof CloudAppDataInfo) {
                CloudAppDataInfo exactDataInfo = (CloudAppDataInfo) dataInfo;
                // The exact info is stored through CloudAppManager before the tar check, so it is
                // kept even if this step then fails.
                updateDataInfo(exactDataInfo);
                if (mDataTarFile.exists()) {
                    String localAppFilePath = BackupUtils.getAppFilePath(mContext, mPkgName);
                    // System apps never need an APK download; for others a missing path, a missing
                    // file or a differing MD5 sets mNeedPullApk.
                    if (!isSystemApp()) {
                        if (localAppFilePath == null
                                || !new File(localAppFilePath).exists() ||
                                !exactDataInfo.mPkgFileMD5.equals(getLocalAppFileMD5())) {
                            mNeedPullApk = true;
                        }
                    }
                    mExactDataInfo = exactDataInfo;
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String getLocalAppFileMD5() {
        return LocalAppManager.getInstance().getPkgFileMD5(mPkgName);
    }

    private void updateDataInfo(CloudAppDataInfo exactDataInfo) {
        CloudAppManager.getInstance().updateDataInfo(mDataSet, mPkg, mPkgName, exactDataInfo);
    }

    private boolean pullDataStuff() throws InterruptedException {
        return pullFile(BackupUtils.getDataZipFileName(mPkgName), mDataZipFile);
    }

    private boolean pullApk() throws InterruptedException {
        // A leftover APK is handled by size: longer than expected is deleted, equal size is reused
        // only if its MD5 matches, and a shorter file is left as it is.
        if (mApkFile.exists()) {
            long len = mApkFile.length();
            if (len > mExactDataInfo.mPkgFileSize) {
                mApkFile.delete();
            } else if (len == mExactDataInfo.mPkgFileSize) {
                if (mExactDataInfo.mPkgFileMD5.equals(Coder.encodeMD5(mApkFile))) {
                    return true;
                } else {
                    mApkFile.delete();
                }
            }
        }

        // The market is tried first when it returns a URL; if there is none or its download fails,
        // the APK is pulled from the cloud.
        String url = apkUrlInMarket();
        if (url != null) {
            moreLogI("[pullApk] pkg[" + mPkg + "] down load apk from market," +
                    " url[" + url + "]");
            if (downloadApkFromMarket(url)) {
                return true;
            } else {
                logE("[pullApk] pkg[" + mPkg + "] down load apk from market," +
                        " url[" + url + "] fail");
            }
        }

        return pullFile(BackupUtils.getApkFileName(mPkgName), mApkFile);
    }

    private String apkUrlInMarket() {
        return CloudMarketHelper.getInstance()
                .queryUrlFromMarket(mPkgName, mDataInfo.mPkgFileMD5);
    }

    private boolean downloadApkFromMarket(String url) {
        if (mCondition.getCancel()) {
            return false;
        }
        // At most mMaxRetryCnt attempts; the non-network conditions are checked both before and
        // after waiting for a connection.
        int retryCnt = 0;
        CloudMarketHelper.Result result = CloudMarketHelper.Result.Error;
        while (retryCnt++ < mMaxRetryCnt) {
            if (!mCondition.meetWithoutConnect()) {
                return false;
            }
            waitForConnectIfNeed();
            if (!mCondition.meetWithoutConnect()) {
                return false;
            }
            // mTransLen is reset on each attempt, so only the last attempt's bytes are added to
            // mHadTransLen after the loop.
            mTransLen = 0;
            result = CloudMarketHelper.getInstance().downloadFile(url, mApkFile,
                    new IBackupRestoreTransport.IBackupRestoreCallback() {

                        @Override
                        public boolean OnTransData(long transLen) {
                            mTransLen = transLen;
                            updateProgress();
                            // The callback's return value reports whether all conditions still
                            // hold.
                            return mCondition.meet();
                        }
                    });
            // OK and Cancel both end the loop, but only OK counts as success.
            if (result == CloudMarketHelper.Result.OK || result == CloudMarketHelper.Result.Cancel) {
                break;
            }
            // The pause grows by attempt: 1 s after the first failed attempt, 2 s after the
            // second.
            sleep(retryCnt * 1000);
            logE("[downloadApkFromMarket] pkg[" + mPkg + "] file["
                    + mApkFile.getPath() + "] result[" + result
                    + "] retryCnt[" + retryCnt + "]");
        }
        mHadTransLen += mTransLen;
        return result == CloudMarketHelper.Result.OK;
    }

    private CloudAppDataInfo getDataInfo() {
        CloudAppDataInfo info = CloudAppManager.getInstance()
                .getCloudAppDataInfo(mPkgName, mDataSet);
        return info;
    }

    private boolean checkCompatibility() {
        boolean result = false;
        // A downloaded APK must carry this package name and the backed-up MD5. A system app also
        // needs an installed version code of at least the backed-up one, and -1 from
        // getVersionCode fails; e.g. installed 30 against backed-up 31 gives false.
        if (!mNeedPullApk || (mPkgName.equals(BackupUtils.getPackageName(mApkFile))
                && mExactDataInfo.mPkgFileMD5.equals(Coder.encodeMD5(mApkFile)))) {
            if (isSystemApp()) {
                int systemVersion = BackupUtils.getVersionCode(mContext, mPkgName);
                result = (systemVersion != -1 && systemVersion >= mDataInfo.mVersionCode);
            } else {
                result = true;
            }
        }
        return result;
    }

    private boolean installApk() {
        boolean result = true;
        int localVersion = BackupUtils.getVersionCode(mContext, mPkgName);
        int cloudVersion = BackupUtils.getVersionCode(mApkFile);
        final PackageInstallObserver obs = new PackageInstallObserver();
        // PackageManager.installPackage is gone: a PackageInstaller session installs the APK and
        // the session's end is passed on to the observer.
        Context context = BackupApp.getContext();
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionCallback callback = null;
        try {
            // A full-install session receives the APK as base.apk, and the session callback
            // forwards only this session's end to obs.
            final int sessionId = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            callback = new PackageInstaller.SessionCallback() {
                public void onCreated(int id) {}
                public void onBadgingChanged(int id) {}
                public void onActiveChanged(int id, boolean active) {}
                public void onProgressChanged(int id, float progress) {}
                public void onFinished(int id, boolean success) {
                    if (id == sessionId) {
                        obs.packageInstalled(mPkgName, success ? PackageManager.INSTALL_SUCCEEDED
                                : PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
                    }
                }
            };
            // Callbacks arrive on the main looper while this thread blocks below, so installApk
            // must not run on the main thread or the wait never ends.
            installer.registerSessionCallback(callback, new Handler(Looper.getMainLooper()));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // The APK length is passed as the expected size of the written entry.
                try (OutputStream out = session.openWrite("base.apk", 0, mApkFile.length())) {
                    Files.copy(mApkFile.toPath(), out);
                    session.fsync(out);
                }
                // The commit's IntentSender targets a broadcast to this app; the result used here
                // comes from the session callback.
                session.commit(PendingIntent.getBroadcast(context, sessionId,
                        new Intent("com.miui.backup.cloud.INSTALL_RESULT").setPackage(context.getPackageName()),
                        PendingIntent.FLAG_IMMUTABLE).getIntentSender());
            }
        } catch (IOException e) {
            // An IOException marks obs finished with a failure status so the wait below ends.
            obs.packageInstalled(mPkgName, PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
        }
        // Blocks until packageInstalled sets finished; an interrupt only restarts the wait.
        synchronized (obs) {
            while (!obs.finished) {
                try {
                    obs.wait();
                } catch (InterruptedException e) {
                }
            }
            if (obs.result != PackageManager.INSTALL_SUCCEEDED) {
                result = false;
            }
        }
        // callback is null only if session creation threw, in which case nothing was registered.
        if (callback != null) {
            installer.unregisterSessionCallback(callback);
        }
        return result;
    }

    /**
     * Returns true once adbRestore has been called without an exception on the unpacked tar.
     */
    private boolean restoreData() {
        // The backup service is reached through its system binder.
        IBackupManager backupManager = IBackupManager.Stub.asInterface(
                ServiceManager.getService(Context.BACKUP_SERVICE));
        // Only an unpacked tar is restored; an IOException or RemoteException gives false.
        if (mDataTarFile.exists()) {
            ParcelFileDescriptor fd;
            try {
                fd = ParcelFileDescriptor.open(mDataTarFile,
                        ParcelFileDescriptor.MODE_READ_ONLY);
                // The tar is passed as a read-only descriptor for the current user.
                backupManager.adbRestore(UserHandle.myUserId(), fd);
                return true;
            } catch (IOException | RemoteException e) {
            }
        }
        return false;
    }

    private File getTmpDir() {
        // Temp files live under this per-package directory; mTmpDir must be set before the
        // getXxxFile helpers below run, as the constructor does.
        return BackupUtils.getRestorePkgTmpDir(mContext, mPkgName);
    }

    private File getApkFile() {
        return new File(mTmpDir, BackupUtils.getApkFileName(mPkgName));
    }

    private File getDataZipFile() {
        return new File(mTmpDir, BackupUtils.getDataZipFileName(mPkgName));
    }

    private File getDataTarFile() {
        return new File(mTmpDir, BackupUtils.getDataTarFileName(mPkgName));
    }

    private File getDataInfoFile() {
        return new File(mTmpDir, BackupUtils.getDataInfoFileName(mPkgName));
    }

    private boolean isSystemApp() {
        return LocalAppManager.getInstance().isSystemApp(mPkgName);
    }

    /**
     * Hands the install result from the callback thread to installApk: packageInstalled sets
     * result and finished under this object's lock and wakes the waiter.
     */
    class PackageInstallObserver extends IPackageInstallObserver.Stub {
        boolean finished;
        int result;

        public void packageInstalled(String name, int status) {
            synchronized (this) {
                finished = true;
                result = status;
                notifyAll();
            }
        }
    }

    @Override
    public void dump(PrintWriter pw, String prefix) {
        // Adds the data set's serialized form to the base dump.
        super.dump(pw, prefix);
        pw.println(prefix + "    DataSet: " + mDataSet.getSerializationStr());
    }
}
