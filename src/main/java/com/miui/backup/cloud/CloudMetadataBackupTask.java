/*
 * Backs up a metadata record for the "@metadata" entry: it resolves a remote package from the
 * current backup base number, writes the account, device identity, date and installed non-system
 * package names to a file in a temporary directory, and pushes that file to the service. execute
 * runs createPkg, initFiles, prepareMetadata and pushToService in that order, and the first step
 * that fails ends the run. The finally block records the outcome in CloudBackupRecorder on every
 * exit. Only on success does it hand the metadata to MetadataManager and run SyncHelper's gc with
 * the temporary directory, and the directory is deleted after that.
 */
package com.miui.backup.cloud;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.miui.backup.BackupUtils;
import com.miui.backup.IBackupRestoreTransport;
import com.miui.backup.SysUtils;

import java.io.File;
import java.util.List;

import miui.provider.ExtraSettings;

class CloudMetadataBackupTask extends CloudBackupRestoreTask {

    private static final String TAG = CloudMetadataBackupTask.class.getSimpleName().toString();
    private File mMetadataFile;
    private Metadata mMetadata;

    CloudMetadataBackupTask(Context context, Condition cond) {
        // Uses "@metadata" in place of a real package name, so every recorder, file and remote
        // lookup below is keyed by that string.
        super(context, "@metadata", false, cond, TAG);
    }

    private File getTmpDir() {
        return BackupUtils.getBackupPkgTmpDir(mContext, mPkgName);
    }

    private File getMetadataFile() {
        // Reads mTmpDir, so it gives a usable path only after initFiles has assigned the temporary
        // directory.
        return new File(mTmpDir, BackupUtils.getApkFileName(mPkgName));
    }

    @Override
    protected int getCancelState() {
        return 47;
    }

    @Override
    public void execute() {
        boolean result = false;
        try {
            moreLogI("[execute] backup metadata start");
            mPkg = createPkg();
            // A null package comes from createPkg when no base number exists. It sets state 25,
            // the same state the exception path sets.
            if (mPkg == null) {
                logE("[execute] pkg[" + mPkg + "] createPkg fail");
                updateState(25);
                return;
            }
            if (!initFiles()) {
                logE("[execute] initFiles fail");
                return;
            }
            // Also fails when no account is available, because prepareMetadata returns false
            // before writing anything.
            if (!prepareMetadata()) {
                logE("[execute] prepareMetadata fail");
                return;
            }
            if (!pushToService()) {
                logE("[execute] pushToService fail");
                return;
            }
            moreLogI("[execute] backup metadata finished");
            result = true;
        } catch (Exception e) {
            logE("[execute] pkg[" + mPkg + "] execption");
            e.printStackTrace();
            updateState(25);
        } finally {
            // Runs for early returns too, so every failed step counts toward the retry limit in
            // updateRecorder.
            updateRecorder(result);
            if (result) {
                updateMetadata();
                gcAndSaveState();
            }
            // Comes after gcAndSaveState, which is handed mTmpDir. If createPkg failed, mTmpDir
            // was never set by this run, and deleteTmpFiles checks for null.
            deleteTmpFiles();
        }
    }

    private void gcAndSaveState() {
        SyncHelper.getInstance().gcAndSaveState(mPkgName, BackupUtils.getBaseNum(mPkg), mCondition, mTmpDir);
    }

    private boolean initFiles() {
        mTmpDir = getTmpDir();
        mMetadataFile = getMetadataFile();
        // Succeeds when the directory already exists or mkdirs creates it.
        return mTmpDir.exists() ? true : mTmpDir.mkdirs();
    }

    private void deleteTmpFiles() {
        if (mTmpDir != null && mTmpDir.exists()) {
            SysUtils.deleteDir(mTmpDir);
        }
    }

    /**
     * Failures retry while the stored count is below 3: counts 0, 1 and 2 each record a try time
     * and increment. At count 3 the task stops retrying without marking success.
     */
    private void updateRecorder(boolean success) {
        if (success) {
            setToStopRetry(true);
        } else if (getRetryCnt() < 3) {
            setToRetry();
        } else {
            setToStopRetry(false);
        }
    }

    private void setLastBackupTime() {
        CloudBackupRecorder.getInstance().setLastBackupTime(mPkgName, System.currentTimeMillis());
    }

    private void setToNoNeedBackup() {
        CloudBackupRecorder.getInstance().setNoNeedBackup(mPkgName, true);
    }

    /**
     * Only success records the backup time and the no-need-backup flag. Both outcomes record a
     * stop time, zero the retry count and set the last try time back to 0.
     */
    private void setToStopRetry(boolean success) {
        if (success) {
            setLastBackupTime();
            setToNoNeedBackup();
        }
        setLastStopTime();
        resetRetryCnt();
        resetLastTryTime();
    }

    private void setLastStopTime() {
        CloudBackupRecorder.getInstance().setLastStopTime(mPkgName, System.currentTimeMillis());
    }

    private void setToRetry() {
        setLastTryTime();
        incRetryCnt();
    }

    private void resetLastTryTime() {
        CloudBackupRecorder.getInstance().setLastTryTime(mPkgName, 0L);
    }

    private void setLastTryTime() {
        CloudBackupRecorder.getInstance().setLastTryTime(mPkgName, System.currentTimeMillis());
    }

    private int getRetryCnt() {
        return CloudBackupRecorder.getInstance().getRetryCnt(mPkgName);
    }

    private void incRetryCnt() {
        CloudBackupRecorder.getInstance().incRetryCnt(mPkgName);
    }

    private void resetRetryCnt() {
        CloudBackupRecorder.getInstance().resetRetryCnt(mPkgName);
    }

    private void updateMetadata() {
        MetadataManager.getInstance().updateMetadata(mMetadata);
    }

    private boolean pushToService() throws InterruptedException {
         return pushMetaData();
    }

    private boolean pushMetaData() throws InterruptedException {
        return pushFile(BackupUtils.getApkFileName(mPkgName), mMetadataFile);
    }

    private IBackupRestoreTransport.Package createPkg() {
        long baseNum = SyncHelper.getInstance().getBackupBaseNum(mPkgName, mCondition);
        // -1 from SyncHelper means there is no base to attach to, and execute treats the resulting
        // null as failure.
        if (baseNum == -1L) {
            return null;
        }
        // The incremental number is fixed at 0, so each metadata push targets the base package
        // itself.
        long incNum = 0L;
        moreLogI("[createPkg] pkg[" + mPkgName + "] baseNum[" + baseNum + "] incNum[" + incNum + "]");
        return BackupUtils.getRemotePkg(mPkgName, baseNum, incNum);
    }

    private boolean prepareMetadata() {
        Metadata metaData = new Metadata();

        Account account = BackupUtils.getXiaomiAccount(mContext);
        if (account == null) {
            return false;
        }
        metaData.mAccount = account.name;
        metaData.mDeviceID = CloudUtils.Device.getUuid();
        metaData.mDeviceName = ExtraSettings.System.getDeviceName(mContext);
        metaData.mDate = BackupUtils.getCurrentDate();
        List<PackageInfo> installedList = mContext.getPackageManager().getInstalledPackages(0);
        for (PackageInfo info : installedList) {
            if (info.applicationInfo != null) {
                // Keeps only packages without FLAG_SYSTEM, and skips any entry whose
                // applicationInfo is null.
                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    metaData.mDefaultPkgs.add(info.applicationInfo.packageName);
                }
            }
        }

        // Stored before writing, so a later success in execute can pass this same object to
        // updateMetadata.
        this.mMetadata = metaData;

        return metaData.write(mMetadataFile);
    }

}
