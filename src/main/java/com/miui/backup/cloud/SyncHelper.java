package com.miui.backup.cloud;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.miui.backup.BackupUtils;
import com.miui.backup.Coder;
import com.miui.backup.IBackupRestoreTransport;
import com.miui.backup.IBackupRestoreTransport.CloudFileInfo;
import com.miui.backup.IBackupRestoreTransport.DataSet;
import com.miui.backup.IBackupRestoreTransport.Package;
import com.miui.backup.SysUtils;
import com.miui.backup.cloud.CloudUtils.Device;
import com.miui.backup.cloud.CloudUtils.RetryIntervalLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Used as a process-wide singleton: the constructor is private and only init creates the instance.
 */
public class SyncHelper {
    private static final String TAG = SyncHelper.class.getSimpleName();

    /**
     * Each executor has one thread, so pulls submitted to the same executor run one at a time in
     * submission order. A Pull that fails with a retryable code sleeps on that thread before
     * resubmitting itself, which delays the jobs queued behind it.
     */
    private ExecutorService mPullIconExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mPullDataInfoExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mPullMetadataExecutor = Executors.newSingleThreadExecutor();

    /**
     * Pulls that are registered and not finished. A Pull adds itself in its constructor and
     * removes itself in the finally block of run. Pull does not override equals, so membership is
     * by identity. existPull matches on PkgInfo reference and file type so the same download is
     * not queued twice. Access is guarded by this set's own monitor.
     */
    private HashSet<Pull> mPulls = new HashSet<Pull>();
    /**
     * Every known cloud package across all data sets, with at most one entry per data set and
     * package, because updatePkgInfo merges by DataSet.isSame and Package.isSame. All access
     * synchronizes on this list. The removal helpers also delete the package's local directory and
     * its cloud app entry.
     */
    private List<PkgInfo> mPkgInfos = new ArrayList<PkgInfo>();

    /**
     * Set in the finally block of the local load thread, so it is also set on an early return or a
     * failure. SyncHandler.add rejects every request while it is false, so cloud syncs never race
     * the initial load of cached files. It is reset to false when a different account is set.
     */
    private boolean mLoadLocalCompleted;
    private Account mAccount;
    /**
     * Per-account root for cached files, laid out as <data set serialization string>/<package
     * name>/, holding the info or metadata file with a "rec" record beside it. It is null while no
     * account is set, and then getTmpDir throws.
     */
    private File mTmpDir;

    private Context mContext;
    private static SyncHelper sSelf;

    private SyncHandler mSyncHandler;
    private HandlerThread mSyncHandlerThread;
    /**
     * Copy of the last successful data set listing. getDataSetList reuses it for 600000 ms (ten
     * minutes), measured from mLastQueryDataSetTime, which trySync stamps when a pass finishes.
     */
    private List<DataSet> mDataSetListCache;
    private long mLastQueryDataSetTime;

    // 记录当前设备当前云端包列表中的包名和最大的basenum对
    private boolean mQueryCurrentDevicePkgsSuccess = false; 
    /**
     * Highest base number seen for each package name of the current device. Entries only grow,
     * because updateMaxCurrentDevicePkgBaseNumCache keeps the larger value. A listed package whose
     * base number reads as -1 is stored as 0. Once mQueryCurrentDevicePkgsSuccess is true,
     * getBackupBaseNum answers from this map without calling the cloud.
     */
    private final Map<String/* pkg name */, Long /* base num */> mMaxCurrentDevicePkgBaseNumCache = new HashMap<String, Long>();
    /**
     * Package list of the current device as last returned by getPkgList (only when non-empty),
     * plus packages added after local backups. getCurrentPkgList serves this list instead of
     * querying whenever it is not empty.
     */
    private final ArrayList<Package> mCurrentDevicePkgCache = new ArrayList<IBackupRestoreTransport.Package>();
    
    /**
     * Returns null until init has run once.
     */
    static SyncHelper getInstance() {
        return sSelf;
    }

    /**
     * Only the first call creates the instance. Later calls return it and ignore their arguments,
     * so account changes must go through updateAccount.
     */
    static synchronized SyncHelper init(Context context, Account account) {
        if (sSelf == null) {
            sSelf = new SyncHelper(context, account);
        }

        return sSelf;
    }

    /**
     * Running syncs are cancelled first in every case. A null account clears the temp directory,
     * every PkgInfo and every cloud app group. A different account also gets a fresh temp
     * directory and starts reloading its cached files in the background. Passing the same account
     * again changes nothing beyond the cancel.
     */
    synchronized void updateAccount(Account account) {
        cancelAllSync();

        if (account == null) {
            mAccount = null;
            mTmpDir = null;
            removePkgInfoAndCloudAppGroup();
        } else if (!BackupUtils.isSameAccout(mAccount, account)) {
            // Cleared before the reload starts, so SyncHandler.add rejects requests until the new
            // account's cached files are loaded.
            mLoadLocalCompleted = false;
            mAccount = account;
            mTmpDir = BackupUtils.getDataInfoTmpDir(mContext, mAccount);
            mTmpDir.mkdirs();
            removePkgInfoAndCloudAppGroup();
            asyncLoadLocalInfos();
        }
    }
    
    /**
     * Clears the records and the cloud app groups while holding the mPkgInfos lock, so code that
     * reads mPkgInfos waits until both are done.
     */
    private void removePkgInfoAndCloudAppGroup(){
        synchronized (mPkgInfos) {
            mPkgInfos.clear();
            removeAllCloudAppGroup();
        }
    }

    /**
     * The handler thread and mSyncHandler are created before updateAccount runs, because
     * updateAccount calls cancelAllSync, which uses mSyncHandler. Moving updateAccount earlier
     * would dereference a null handler.
     */
    private SyncHelper(Context context, Account account) {
        mContext = context;
        mSyncHandlerThread = new HandlerThread("CloudAppSyncHandler");
        mSyncHandlerThread.start();
        mSyncHandler = new SyncHandler(mSyncHandlerThread.getLooper());

        File iconTmpDir = BackupUtils.getIconTmpDir(mContext);
        iconTmpDir.mkdirs();

        updateAccount(account);
    }

    private void asyncLoadLocalInfos() {
        new Thread() {
            @Override
            public void run() {
                CloudDataCenter.waitInitComplete();

                try {
                    if (mTmpDir == null || !mTmpDir.exists()) {
                        return;
                    }

                    File[] dataSetDirs = mTmpDir.listFiles();
                    if (dataSetDirs != null) {
                        for (File dataSetDir : dataSetDirs) {
                            if (dataSetDir.isDirectory()) {
                                String dataSetName = dataSetDir.getName();
                                String deviceID = DataSet
                                        .getDeviceIDBySerializationStr(dataSetName);
                                // Directories of data sets whose device ID is in the invalid UUID
                                // set are emptied instead of loaded.
                                if (CloudUtils.Device.invaildUuidSet.contains(deviceID)) {
                                    SysUtils.deleteContents(dataSetDir);
                                    continue;
                                }

                                File[] pkgDirs = dataSetDir.listFiles();
                                if (pkgDirs != null) {
                                    for (File pkgDir : pkgDirs) {
                                        try {
                                            String pkgName = pkgDir.getName();
                                            File recordFile = new File(pkgDir, "rec");
                                            File infoFile;
                                            if ("@metadata".equals(pkgName)) {
                                                infoFile = new File(pkgDir, getApkFileName(pkgName));
                                            } else {
                                                infoFile = new File(pkgDir,
                                                        getDataInfoFileName(pkgName));
                                            }

                                            if (recordFile.exists() && infoFile.exists()) {
                                                PkgInfo pkgInfo = PkgInfo.read(recordFile);
                                                if (pkgInfo != null) {
                                                    // Loaded records are marked expired, so the next
                                                    // sync lists their files in the cloud again instead
                                                    // of trusting the cached listing for up to an hour.
                                                    pkgInfo.expire();
                                                    String localSha1 = Coder.encodeSHA1(infoFile);
                                                    CloudFileInfo fi = pkgInfo.mFileInfoMap
                                                            .get(infoFile.getName());
                                                    String recSha1 = (fi != null ? fi.sha1 : null);
                                                    // A null SHA-1 on either side counts as a mismatch,
                                                    // and the record is deleted.
                                                    if (localSha1 != null
                                                            && localSha1.equals(recSha1)) {
                                                        if ("@metadata".equals(pkgName)) {
                                                            Metadata metadata = new Metadata();
                                                            if (metadata.read(infoFile)) {
                                                                Log.i(TAG,"[loadLocalInfos]  file[" + infoFile + "]");
                                                                updatePkgInfo(pkgInfo);
                                                                upDataMetadata(metadata);
                                                            }
                                                        } else {
                                                            CloudDataInfo dataInfo = CloudDataInfoFactory
                                                                    .createDataInfo(infoFile);
                                                            if (dataInfo == null) {
                                                                Log.e(TAG,"[loadLocalInfos]  file["+ infoFile + "] fail");
                                                            } else if (dataInfo instanceof CloudAppDataInfo) {
                                                                Log.i(TAG,"[loadLocalInfos]  file[" + infoFile + "]");
                                                                updatePkgInfo(pkgInfo);
                                                                updateCloudApp(
                                                                        pkgInfo.mDataSet,
                                                                        pkgInfo.mPkg,
                                                                        pkgInfo.mPkgName,
                                                                        (CloudAppDataInfo) dataInfo);
                                                            }
                                                        }
                                                    } else {
                                                        // 记录有误，清除
                                                        recordFile.delete();
                                                    }
                                                } else {
                                                    // 记录有误，清除
                                                    recordFile.delete();
                                                }
                                            } else if (!infoFile.exists() && recordFile.exists()) {
                                                // 删除只剩下的RecordFile
                                                recordFile.delete();
                                            }
                                        } catch (Exception e) {
                                            // An exception for one package is printed, and the
                                            // loop goes on to the next package directory.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    mLoadLocalCompleted = true;
                }

            }
        }.start();
    }

    private void sleep(long ms) {
        BackupUtils.sleep(ms);
    }

    /**
     * Data info and icon live with the base package. So for an incremental package (mIncNum not 0)
     * this finds the entry with the same base number, mIncNum 0, the same data set and the same
     * package name. It returns null when that base is not in mPkgInfos, and returns the package
     * itself when it is already a base. Example: for base 5 increment 2 it returns the (5, 0)
     * entry.
     */
    private PkgInfo getBasePkgInfo(PkgInfo pi) {
        if (pi.mIncNum != 0) {
            synchronized (mPkgInfos) {
                for (PkgInfo i : mPkgInfos) {
                    if (i.mBaseNum == pi.mBaseNum && i.mIncNum == 0
                            && DataSet.isSame(i.mDataSet, pi.mDataSet)
                            && TextUtils.equals(i.mPkgName, pi.mPkgName)) {
                        return i;
                    }
                }
                return null;
            }
        }
        return pi;
    }

    /**
     * Skips both downloads when the base package is not known yet.
     */
    private void syncDataInfoAndIcon(PkgInfo pi, Condition condition) {
        PkgInfo basePkgInfo = getBasePkgInfo(pi);
        if (basePkgInfo != null) {
            syncDataInfo(basePkgInfo, condition);
            syncIcon(basePkgInfo, condition);
        }
    }

    /**
     * Skipped when a Pull for the same PkgInfo object and type is still registered. A different
     * PkgInfo object for the same package does not count as a match.
     */
    private void syncDataInfo(PkgInfo pi, Condition condition) {
        if (!existPull(pi, Pull.DATAINFO)) {
            Log.i(TAG, "[syncDataInfo] dataset[" + pi.mDataSet.getSerializationStr() + "] pkg["
                    + pi.mPkg.path + "]");
            mPullDataInfoExecutor.submit(new Pull(pi, getDataInfoFileName(pi.mPkgName),
                    Pull.DATAINFO, getInfoDataFile(pi), condition));
        }
    }

    /**
     * An icon already in the loader needs nothing. A file already in the icon directory is offered
     * to the loader first. A download is queued only if that file is missing or the loader rejects
     * it, and only while an account is set.
     */
    private void syncIcon(PkgInfo pi, Condition condition) {
        if (!isIconCached(pi.mPkgName)) {
            if (!getIconFile(pi).exists() || !addIcon(pi.mPkgName, getIconFile(pi).getPath())) {
                if (!existPull(pi, Pull.ICON) && mAccount != null) {
                    Log.i(TAG, "[syncIcon] dataset[" + pi.mDataSet.getSerializationStr() + "] pkg["
                            + pi.mPkg.path + "]");
                    mPullDataInfoExecutor.submit(new Pull(pi, getIconFileName(pi.mPkgName),
                            Pull.ICON, getIconFile(pi), condition));
                }
            }
        }
    }

    /**
     * Downloads the metadata package's APK-named file into its package directory on the metadata
     * executor, unless such a pull is already registered or no account is set.
     */
    private void syncMetadata(PkgInfo pi, Condition condition) {
        if (!existPull(pi, Pull.METADATA) && mAccount != null) {
            Log.i(TAG, "[syncMatadata] dataset[" + pi.mDataSet.getSerializationStr() + "] pkg["
                    + pi.mPkg.path + "]");
            mPullMetadataExecutor.submit(new Pull(pi, getApkFileName(pi.mPkgName),
                    Pull.METADATA, getApkFile(pi), condition));
        }
    }

    /**
     * Throws when no account is set. Every path helper built on this one (package directory, APK,
     * info and record files) then throws too. Icon paths are the exception, because they live in
     * the shared icon directory.
     */
    private File getTmpDir(DataSet dataSet) throws NullPointerException {
        if (mTmpDir == null) {
            throw new NullPointerException("caused by null account");
        }

        return new File(mTmpDir, dataSet.getSerializationStr());
    }

    private String getIntegrityFlagFileName() {
        return BackupUtils.getIntegrityFlagFileName();
    }

    private String getApkFileName(String pkgName) {
        return BackupUtils.getApkFileName(pkgName);
    }

    private String getDataZipFileName(String pkgName) {
        return BackupUtils.getDataZipFileName(pkgName);
    }

    private String getDataInfoFileName(String pkgName) {
        return BackupUtils.getDataInfoFileName(pkgName);
    }

    private String getIconFileName(String pkgName) {
        return BackupUtils.getIconFileName(pkgName);
    }

    private File getPkgDir(PkgInfo pi) {
        return new File(getTmpDir(pi.mDataSet), pi.mPkgName);
    }

    private File getApkFile(PkgInfo pi) {
        return new File(getPkgDir(pi), getApkFileName(pi.mPkgName));
    }

    private File getInfoDataFile(PkgInfo pi) {
        return new File(getPkgDir(pi), getDataInfoFileName(pi.mPkgName));
    }

    /**
     * Icons are keyed only by package name, in one directory shared by all accounts and data sets,
     * so an app's icon is stored once.
     */
    private File getIconFile(PkgInfo pi) {
        return new File(BackupUtils.getIconTmpDir(mContext), getIconFileName(pi.mPkgName));
    }

    private File getRecordFile(PkgInfo pi) {
        return new File(getPkgDir(pi), "rec");
    }

    /**
     * One download of a single cloud file for a package into mOutDataFile, followed by parsing the
     * file into the matching manager. The Pull registers itself in mPulls when it is constructed,
     * so existPull sees it from creation, before it starts on an executor.
     */
    private class Pull implements Runnable {
        /**
         * File types: METADATA is the metadata package's APK-named file, DATAINFO is an app's info
         * file, and ICON is its icon.
         */
        private static final int METADATA = 0;
        private static final int DATAINFO = 1;
        private static final int ICON = 2;

        private int mFileType;
        private File mOutDataFile;
        /**
         * Number of failed attempts that were rescheduled. It is compared before it is
         * incremented, so counts 0 to 4 lead to another attempt after the retry interval.
         */
        private int mRetryCnt;
        private PkgInfo mPkgInfo;
        private Condition mCondition;
        private String mRemoteStorageFileName;

        Pull(PkgInfo pkgInfo, String remoteStorageFileName, int fileType, File outDataFile,
                Condition condition) {
            mPkgInfo = pkgInfo;
            mOutDataFile = outDataFile;
            mRemoteStorageFileName = remoteStorageFileName;
            mFileType = fileType;
            mCondition = condition;
            addPull(this);
        }

        /**
         * Each step is abandoned once the condition stops being met. An icon that is already
         * cached is done. An existing local file is reused if it is an icon the loader accepts, or
         * if its SHA-1 matches the cloud listing; otherwise it is deleted. Failing both, the file
         * is fetched with restoreData, whose progress callback aborts the transfer when the
         * condition fails. ret starts at -1000, so a run that ends without a result is not taken
         * for success in the finally block.
         */
        @Override
        public void run() {
            int ret = -1000;
            boolean stop = false;
            try {
                if (mCondition.meet()) {
                    if (mFileType == ICON && isIconCached(mPkgInfo.mPkgName)) {
                        ret = 0;
                    } else {
                        boolean fileExistInLocal = false;
                        if (mFileType == ICON && mOutDataFile.exists()) {
                            if (addIcon(mPkgInfo.mPkgName, mOutDataFile.getPath())) {
                                fileExistInLocal = true;
                                ret = 0;
                            }
                        }

                        if (!fileExistInLocal && mOutDataFile.exists()) {
                            String localSha1 = Coder.encodeSHA1(mOutDataFile);
                            // The local file name is built by the same helper as the remote name,
                            // so the cloud listing's entry under that name holds the expected
                            // SHA-1.
                            String cloudSha1 = mPkgInfo.mFileInfoMap.get(mOutDataFile.getName()).sha1;
                            if (localSha1 != null && localSha1.equals(cloudSha1)) {
                                parser();
                                fileExistInLocal = true;
                                ret = 0;
                            } else {
                                mOutDataFile.delete();
                            }
                        }

                        if (!fileExistInLocal) {
                            if (mCondition.meet()) {
                                IBackupRestoreTransport transportService  = getTransportService();
                                // Without a transport service the pull stops and is deregistered,
                                // and ret stays -1000.
                                if(transportService == null){
                                    stop = true;
                                    return;
                                }
                                
                                ret = transportService.restoreData(
                                        mPkgInfo.mDataSet,
                                        mPkgInfo.mPkg,
                                        mRemoteStorageFileName,
                                        mOutDataFile.getPath(),
                                        new IBackupRestoreTransport.IBackupRestoreCallback() {
                                            @Override
                                            public boolean OnTransData(long transLen) {
                                                return mCondition.meet();
                                            }
                                        });
                                // On success a stale record is deleted, so that parser writes a
                                // new one from this PkgInfo's current file listing.
                                if (ret == 0) {
                                    if (mFileType == DATAINFO || mFileType == METADATA) {
                                        File recordFile = getRecordFile(mPkgInfo);
                                        if (recordFile.exists()) {
                                            recordFile.delete();
                                        }
                                    }
                                    parser();
                                } else if (ret == -6) {
                                    Log.e(TAG, "[Pull:run] file[" + mOutDataFile
                                            + "] does't exist in cloud, retryCnt[" + mRetryCnt
                                            + "]");
                                    stop = true;
                                } else {
                                    // Other codes are retried only when their retry interval is
                                    // positive. The sleep happens on this executor's thread, and
                                    // then the same Pull object is resubmitted with its count
                                    // kept. Metadata pulls are routed by package name to the
                                    // metadata executor; data info and icon pulls are routed by
                                    // type.
                                    int interval = CloudUtils.getRetryInterval(ret,RetryIntervalLevel.LEVEL2);
                                    if (interval > 0) {
                                        if (mRetryCnt++ < 5) {
                                            Log.e(TAG, "[Pull:run] file[" + mOutDataFile
                                                    + "] ErrorCode[" + ret + "]  retryCnt[" + mRetryCnt
                                                    + "]");
                                            Thread.sleep(interval);
                                            if ("@metadata".equals(mPkgInfo.mPkgName)) {
                                                mPullMetadataExecutor.submit(this);
                                            } else if (mFileType == DATAINFO) {
                                                mPullDataInfoExecutor.submit(this);
                                            } else if (mFileType == ICON) {
                                                mPullIconExecutor.submit(this);
                                            }
                                        }
                                    } else {
                                        stop = true;
                                    }
                                }
                            } else {
                                stop = true;
                            }
                            
                        }

                    }
                } else {
                    stop = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                stop = true;
            } finally {
                // The pull leaves mPulls on success, on -6, when stopped, or when the count
                // reaches five. A rescheduled pull with a lower count stays registered, so
                // existPull keeps blocking duplicates while it waits.
                if (mRetryCnt == 5 || (ret == 0)
                        || (ret == -6) || stop) {
                    removePull(this);
                }
            }
        }

        /**
         * Runs only while the condition holds. For data info and metadata it first writes the
         * "rec" record if it is missing, so the next startup's local load can verify the file by
         * SHA-1. It then hands the file to the metadata manager, to the cloud app manager (only
         * for CloudAppDataInfo results), or to the icon loader.
         */
        private void parser() {
            if (mCondition.meet()) {
                if (mFileType == DATAINFO || mFileType == METADATA) {
                    File recordFile = getRecordFile(mPkgInfo);
                    if (!recordFile.exists()) {
                        PkgInfo.write(mPkgInfo, recordFile);
                    }
                }

                switch (mFileType) {
                    case METADATA:
                        Metadata metadata = new Metadata();
                        if (metadata.read(mOutDataFile)) {
                            upDataMetadata(metadata);
                        }
                        break;
                    case DATAINFO:
                        CloudDataInfo dataInfo = CloudDataInfoFactory.createDataInfo(mOutDataFile);
                        if (dataInfo == null) {
                            Log.e(TAG, "[Pull:parser]  file[" + mOutDataFile + "] fail");
                        } else if (dataInfo instanceof CloudAppDataInfo) {
                            updateCloudApp(mPkgInfo.mDataSet,mPkgInfo.mPkg, 
                                    mPkgInfo.mPkgName, (CloudAppDataInfo)dataInfo);
                        }
                        break;
                    case ICON:
                        addIcon(mPkgInfo.mPkgName, mOutDataFile.getPath());
                        break;
                }
            }
        }
    }

    private boolean isIconCached(String pkgName) {
        return getDataCenter().getIconLoader().cached(pkgName);
    }

    private boolean addIcon(String pkgName, String path) {
        return getDataCenter().getIconLoader().add(pkgName, path);
    }

    private void upDataMetadata(Metadata metadata) {
        getDataCenter().getMetadataManager().updateMetadata(metadata);
    }

    private void updateCloudApp(DataSet dataSet, Package pkg, String pkgName, CloudAppDataInfo dataInfo){
        getDataCenter().getCloudAppManager().updateDataInfo(dataSet, pkg, pkgName, dataInfo);
    }

    private CloudDataCenter getDataCenter() {
        return CloudDataCenter.getInstance();
    }
    
    /**
     * Logs each time no transport service is available. Callers treat null as a reason to stop,
     * either by returning -1000 or by stopping the pull.
     */
    private IBackupRestoreTransport getTransportService() {
        IBackupRestoreTransport srv = getDataCenter().getTransportService();
        if (srv == null) {
            Log.e(TAG, "[getTransportService] fail");
        }
        return srv;
    }

    /**
     * Linear scan under the mPulls lock, matching the PkgInfo by reference.
     */
    private boolean existPull(PkgInfo pi, int dataType) {
        synchronized (mPulls) {
            for (Pull p : mPulls) {
                if (p.mPkgInfo == pi && p.mFileType == dataType) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Each added pull notifies listeners that syncing is in progress, even if another pull was
     * already running.
     */
    private void addPull(Pull p) {
        synchronized (mPulls) {
            mPulls.add(p);
            notifyListenersSyncing();
        }
    }

    /**
     * Sync-done is reported only when the last pull finishes and no SyncHandler request is being
     * processed. Otherwise handleMessage reports it after trySync returns.
     */
    private void removePull(Pull p) {
        synchronized (mPulls) {
            mPulls.remove(p);
            if (mPulls.isEmpty() && (!mSyncHandler.syncing)) {
                notifyListenersSyncDone();
            }
        }
    }

    private void notifyListenersSyncing() {
        getDataCenter().getListenHandler().onSyncing();
    }

    private void notifyListenersSyncDone() {
        getDataCenter().getListenHandler().onSyncDone();
    }

    boolean allDataFileSyncDone() {
        boolean ret = true;
        synchronized (mPkgInfos) {
            for (PkgInfo pi : mPkgInfos) {
                if (!pi.mLastestAndVaild) {
                    continue;
                }

                if ("@metadata".equals(pi.mPkgName)) {
                    if (!getDataCenter().getMetadataManager().exist(pi.mDataSet.deviceID)) {
                        ret = false;
                        break;
                    }
                } else if (!getDataCenter().getCloudAppManager().exist(pi.mDataSet, pi.mPkg, pi.mPkgName)) {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    private boolean deviceIsProvisioned() {
        return getDataCenter().deviceIsProvisioned();
    }

    private boolean needRestoreToLastestState() {
        return getDataCenter().needRestoreToLastestState();
    }
    
    void removeAllCloudAppGroup(){
        CloudAppManager.getInstance().removeAllCloudAppGroup();
    }

    private void tryRestoreToLastestState() {
        getDataCenter().getCloudTaskManager().tryRestoreToLastestState();
    }

    private void tryRestartUnfishedRestoreTask(String pkgName) {
        getDataCenter().getCloudTaskManager().tryRestartUnfishedRestoreTask(pkgName);
    }
    
    /**
     * True while any pull is registered. Requests that SyncHandler is still processing but that
     * have no pulls do not count.
     */
    boolean isSyncing() {
        synchronized (mPulls) {
            return !mPulls.isEmpty();
        }
    }

    void cancelAllSync() {
        Log.i(TAG, "cancel all sync");
        mSyncHandler.cancelAll();
    }

    /**
     * Entries with a null data set or package are ignored. For an existing entry, only validity,
     * file map and query time are copied into it. The entry object stays the same, which matters
     * because pulls and existPull compare it by reference. A new package is appended.
     */
    private void updatePkgInfo(PkgInfo info) {
        if (info == null || info.mDataSet == null || info.mPkg == null) {
            return;
        }

        boolean exist = false;
        synchronized (mPkgInfos) {
            for (PkgInfo pi : mPkgInfos) {
                if (DataSet.isSame(info.mDataSet, pi.mDataSet)
                        && Package.isSame(info.mPkg, pi.mPkg)) {
                    pi.mVaild = info.mVaild;
                    pi.mFileInfoMap = info.mFileInfoMap;
                    pi.mLastestQueryFileInfoTime = info.mLastestQueryFileInfoTime;
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                mPkgInfos.add(info);
            }
        }
    }

    /**
     * Index-based loop: after a removal the next element moves into index i, so i advances only
     * when nothing was removed.
     */
    private void removePkgInfoByDataSet(DataSet ds) {
        synchronized (mPkgInfos) {
            for (int i = 0; i < mPkgInfos.size();) {
                boolean remove = false;
                PkgInfo pi = mPkgInfos.get(i);
                if (DataSet.isSame(ds, pi.mDataSet)) {
                    remove = true;
                }

                if (remove) {
                    removePkgInfoLI(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Removes every entry whose data set is not in the given listing, together with its local
     * directory and cloud app entry. An empty listing therefore removes all entries.
     */
    private void removeNonexistentPkgInfo(List<DataSet> existentDataSets) {
        synchronized (mPkgInfos) {
            for (int i = 0; i < mPkgInfos.size();) {
                boolean exist = false;
                PkgInfo pi = mPkgInfos.get(i);
                for (DataSet ds : existentDataSets) {
                    if (DataSet.isSame(ds, pi.mDataSet)) {
                        exist = true;
                    }
                }

                if (!exist) {
                    removePkgInfoLI(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Scoped to one data set. Entries of other data sets are kept, and entries of ds whose package
     * is not in existentPkgs are removed.
     */
    private void removeNonexistentPkgInfo(DataSet ds, List<Package> existentPkgs) {
        synchronized (mPkgInfos) {
            for (int i = 0; i < mPkgInfos.size();) {
                PkgInfo pi = mPkgInfos.get(i);
                if (DataSet.isSame(ds, pi.mDataSet)) {
                    boolean exist = false;
                    for (Package pkg : existentPkgs) {
                        if (Package.isSame(pkg, pi.mPkg)) {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist) {
                        removePkgInfoLI(i);
                    } else {
                        i++;
                    }
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * The caller must hold the mPkgInfos lock. Removes the entry, its cloud app from the manager
     * and its local package directory. getPkgDir throws if no account is set.
     */
    private void removePkgInfoLI(int i) {
        PkgInfo pkgInfo = mPkgInfos.get(i);
        mPkgInfos.remove(i);
        getDataCenter().getCloudAppManager().removeCloudApp(pkgInfo.mDataSet,pkgInfo.mPkg,pkgInfo.mPkgName);
        removeDir(getPkgDir(pkgInfo));
    }

    private void removeDir(File d) {
        if (d != null && d.exists() && d.isDirectory()) {
            Log.i(TAG, "[removeDir]" + d.getPath());
            SysUtils.deleteDir(d);
        }
    }

    /**
     * True only for an entry whose files were listed less than an hour ago. Expired or missing
     * entries return false, and trySync lists them again.
     */
    private boolean existedAndUnexpired(DataSet dataSet, Package pkg) {
        boolean ret = false;
        synchronized (mPkgInfos) {
            for (PkgInfo pi : mPkgInfos) {
                if (DataSet.isSame(dataSet, pi.mDataSet) && Package.isSame(pkg, pi.mPkg)
                        && !pi.isExpired()) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * The forced variants expire matching entries before syncing, so every package is listed
     * again. The try variants skip entries listed within the last hour.
     */
    void forceSync(String deviceID, String pkgName) {
        Condition condition = new Condition(mContext, false, true, false, false);
        mSyncHandler.add(deviceID, pkgName, true, false, condition);
    }

    void forceSyncAll() {
        Condition condition = new Condition(mContext, false, true, false, false);
        mSyncHandler.add(null, null, true, false, condition);
    }

    void trySyncAll(boolean onlyViaWifi) {
        Condition condition = new Condition(mContext, false, onlyViaWifi, false, false);
        mSyncHandler.add(null, null, false, false, condition);
    }
    
    void trySync(String deviceID, String pkgName) {
        Condition condition = new Condition(mContext, false, true, false, false);
        mSyncHandler.add(deviceID, pkgName, false, false, condition);
    }

    /**
     * Requests with the restore flag also act after a fully successful pass. They restart the
     * named package's unfinished restore task, or, when no device and package are given, try
     * restoring to the latest state.
     */
    void trySyncForRestartRestoreTask(String deviceID, String pkgName) {
        Condition condition = new Condition(mContext, false, true, false, false);
        mSyncHandler.add(deviceID, pkgName, false, true, condition);
    }
    
    void trySyncAllForRestoreToLastestState() {
        Condition condition = new Condition(mContext, false, true, false, false);
        mSyncHandler.add(null, null, false, true, condition);
    }

    /**
     * Returns the base number a new backup of pkgName should use: one more than the highest base
     * number the current device has in the cloud. It returns -1 for an empty name or a failed
     * query. The method is synchronized, and after the first successful or not-found query every
     * later call is served from the cache. Example: listed bases 3 and 5 give 6; a name with no
     * package gives 1.
     */
    synchronized long getBackupBaseNum(String pkgName, Condition condition) {
        if (TextUtils.isEmpty(pkgName)) {
            return -1;
        }
        
        if(mQueryCurrentDevicePkgsSuccess){
            return getMaxCurrentDevicePkgBaseNumFromCache(pkgName) + 1;
        }

        long result = -1;
        DataSet ds = new DataSet(null, CloudUtils.Device.getUuid(), -1);
        List<Package> pkgList = new ArrayList<Package>();
        int ret = getPkgList(ds, pkgList, condition, RetryIntervalLevel.LEVEL1);
        // -6 means the device has no packages yet. The first backup then gets base 1, and the
        // cache counts as loaded even though it is empty.
        if (ret == -6) {
            result = 1;
            mQueryCurrentDevicePkgsSuccess = true;
        } else if (ret == 0) {
            mQueryCurrentDevicePkgsSuccess = true;
            for (Package pkg : pkgList) {
                long baseNum = getBaseNum(pkg);
                // A base number of -1 is stored as 0, so such a package makes the next base 1.
                if(baseNum == -1L){
                    baseNum = 0L;
                }
                String pn = getPkgName(pkg);
                if(pn != null){
                    updateMaxCurrentDevicePkgBaseNumCache(pn,baseNum);
                }
            }

            Long cachedBaseNum = mMaxCurrentDevicePkgBaseNumCache.get(pkgName);
            result = cachedBaseNum == null ? 1 : cachedBaseNum + 1;
        }
        
        return result;
    }

    /**
     * Returns 0 for an unknown name, which callers read as no backup yet.
     */
    private long getMaxCurrentDevicePkgBaseNumFromCache(String pkgName){
        synchronized (mMaxCurrentDevicePkgBaseNumCache) {
            Long cachedBaseNum = mMaxCurrentDevicePkgBaseNumCache.get(pkgName);
            if(cachedBaseNum != null){
                Log.i(TAG, "[getMaxCurrentDevicePkgBaseNumFromCache] use cached pkgName["+pkgName+"] baseNum["+cachedBaseNum+"]");
            }
            return cachedBaseNum == null ? 0L : cachedBaseNum;
        }
    }
    
    /**
     * Stops after the first match, because removing inside the for-each and then continuing would
     * throw ConcurrentModificationException.
     */
    void removeFromCurrentDevicePkgCache(Package pkg){
        synchronized (mCurrentDevicePkgCache) {
            for(Package p : mCurrentDevicePkgCache){
                if(Package.isSame(p, pkg)){
                    mCurrentDevicePkgCache.remove(p);
                    break;
                }
            }
        }
    }
    
    /**
     * Adds pkg unless an equal package (by Package.isSame) is already cached.
     */
    private void addToCurrentDevicePkgCache(Package pkg){
        synchronized (mCurrentDevicePkgCache) {
            boolean exist = false;
            for(Package p : mCurrentDevicePkgCache){
                if(Package.isSame(p, pkg)){
                    exist = true;
                    break;
                }
            }

            if(!exist){
                mCurrentDevicePkgCache.add(pkg);
            }
        }
    }
    
    /**
     * After a local backup, fills the sync cache from the files just written in dataDir, so the
     * new package does not need to be downloaded. It builds a file listing with each file's size
     * and SHA-1 and creates a valid but expired PkgInfo for the current device. It then copies the
     * metadata file, or the app info file (with a new record) and the icon, into the sync
     * directories. Only an info file that parses to CloudAppDataInfo registers the PkgInfo and
     * updates the cloud app manager. A null result from listFiles does nothing.
     */
    private void updateCurrentDeviceCloudInfoWithLocalFiles(Package pkg, File dataDir){
        Log.i(TAG,"[updateCurrentDeviceCloudInfoWithLocalFiles]  pkg["+pkg+"]");
        DataSet ds = new DataSet(null, Device.getUuid(), -1);
        String pkgName = BackupUtils.getPkgName(pkg);
        File[] files = dataDir.listFiles();
        List<IBackupRestoreTransport.CloudFileInfo> fis = new ArrayList<IBackupRestoreTransport.CloudFileInfo>();
        if(files != null){
            for(File f : files){
                IBackupRestoreTransport.CloudFileInfo fi = new IBackupRestoreTransport.CloudFileInfo();
                fi.isDir = f.isDirectory();
                fi.name = f.getName();
                fi.size = f.length();
                fi.sha1 = Coder.encodeSHA1(f);
                fis.add(fi);
            }
            
            PkgInfo pi = new PkgInfo(ds,pkg,true,fis);
            // Expired so that the next sync lists the package from the cloud and replaces this
            // locally built listing.
            pi.expire();
            File syncPkgDir = getPkgDir(pi);
            if(!syncPkgDir.exists()){
                syncPkgDir.mkdirs();
            }
            
            if("@metadata".equals(pkgName)){
                File metadataFile = new File(dataDir,BackupUtils.getApkFileName(pkgName));
                SysUtils.copy(metadataFile, getApkFile(pi));
            }else{
                File infoFile = new File(dataDir,BackupUtils.getDataInfoFileName(pkgName));
                if(infoFile.exists()){
                    CloudDataInfo dataInfo = CloudDataInfoFactory.createDataInfo(infoFile);
                    if(dataInfo instanceof CloudAppDataInfo){
                        updatePkgInfo(pi);
                        updateCloudApp(pi.mDataSet,pi.mPkg,pi.mPkgName,(CloudAppDataInfo) dataInfo);
                        
                        File syncInfoFile = getInfoDataFile(pi);
                        // Deleted first, so the copy and the record describe the same file.
                        if(syncInfoFile.exists()){
                            syncInfoFile.delete();
                        }
                        SysUtils.copy(infoFile, syncInfoFile);
                        
                        File recordFile = getRecordFile(pi);
                        if(recordFile.exists()){
                            recordFile.delete();
                        }
                        PkgInfo.write(pi, recordFile);
                    }
                }
                
                
                File iconFile = new File(dataDir,BackupUtils.getIconFileName(pkgName));
                if(iconFile.exists()){
                    File syncIconFile = getIconFile(pi);
                    // An existing icon is kept, since icons are shared by package name.
                    if(!syncIconFile.exists()){
                        SysUtils.copy(iconFile, syncIconFile);
                    }
                }
            }
        }
    }
    
    /**
     * Called after a local backup with base number baseNum. It updates the current-device caches,
     * mirrors the backup's files locally, and then queues for CloudGC every current-device package
     * of the same name with a different base number. Example: after backing up base 6 with bases
     * 4, 5 and 6 listed, 4 and 5 are queued, and incremental packages of base 6 are kept. A base
     * of -1 compares as 0.
     */
    void gcAndSaveState(String pkgName,long baseNum,Condition condition,File dataDir){
        DataSet ds = new DataSet(null, CloudUtils.Device.getUuid(), -1);
        Package pkg = BackupUtils.getRemotePkg(pkgName,baseNum,0);
        updateMaxCurrentDevicePkgBaseNumCache(pkgName,baseNum);
        addToCurrentDevicePkgCache(pkg);
        updateCurrentDeviceCloudInfoWithLocalFiles(pkg, dataDir);
        
        List<Package> pkgList = new ArrayList<Package>();
        int ret = getCurrentPkgList(pkgList, condition, RetryIntervalLevel.LEVEL1);
        if (ret == 0 || ret != -6) {
            for (Package p : pkgList) {
                long bn = getBaseNum(p);
                if (bn == -1) {
                    bn = 0;
                }
                String pn = getPkgName(p);
                if (pn != null && pn.equals(pkgName) && baseNum != bn) {
                    CloudGC.getInstance().addToClearQueue(ds, p);
                }
            }
        }
    }
    
    /**
     * Keeps the larger value. Example: with 5 cached, a baseNum of 3 leaves 5, and a baseNum of 7
     * replaces it.
     */
    private void updateMaxCurrentDevicePkgBaseNumCache(String pkgName,long baseNum){
        synchronized (mMaxCurrentDevicePkgBaseNumCache) {
            Long cachedBaseNum = mMaxCurrentDevicePkgBaseNumCache.get(pkgName);
            if (cachedBaseNum != null) {
                if (cachedBaseNum < baseNum) {
                    Log.i(TAG,"[tryUpdateMaxCurrentDevicePkgBaseNumCache] update cached pkgName["+pkgName+"] baseNum["+cachedBaseNum+"->"+baseNum+"]");
                    mMaxCurrentDevicePkgBaseNumCache.put(pkgName, baseNum);
                }
            } else {
                Log.i(TAG,"[tryUpdateMaxCurrentDevicePkgBaseNumCache] cache pkgName["+pkgName+"] baseNum["+baseNum+"]");
                mMaxCurrentDevicePkgBaseNumCache.put(pkgName, baseNum);
            }
        }
    }
    
    /**
     * Serializes sync requests on the handler thread. mSyncInfos holds requests that are queued or
     * running and is used to drop duplicates and to cancel them. syncing is true while
     * handleMessage runs trySync and is read by removePull on pull threads, hence volatile.
     */
    private class SyncHandler extends Handler {
        private final ArrayList<SyncInfo> mSyncInfos = new ArrayList<SyncHelper.SyncHandler.SyncInfo>();
        volatile boolean syncing;

        SyncHandler(Looper looper) {
            super(looper);
        }

        /**
         * Posts through the outer mSyncHandler field, which is this same handler instance once
         * construction has finished.
         */
        private void sendMessage(SyncInfo msgContent) {
            Message msg = mSyncHandler.obtainMessage();
            msg.obj = msgContent;
            mSyncHandler.sendMessage(msg);
        }

        /**
         * Duplicates match on device ID, package name and both flags. The Condition is not
         * compared, so a request that differs only in its condition is dropped while an equal one
         * is pending. The caller holds the mSyncInfos lock.
         */
        private boolean existsLI(SyncInfo info) {
            boolean exists = false;
            for (SyncInfo si : mSyncInfos) {
                if (TextUtils.equals(info.mDeviceID, si.mDeviceID)
                        && TextUtils.equals(info.mPkgName, si.mPkgName)
                        && info.mForce == si.mForce && info.mForRestartRestoreTask == si.mForRestartRestoreTask) {
                    exists = true;
                    break;
                }
            }

            return exists;
        }

        /**
         * Returns false and does nothing before the local load completes, when no account is set,
         * or for a duplicate. The message is sent and the request recorded under one lock, so a
         * concurrent duplicate check sees it.
         */
        boolean add(String deviceID, String pkgName, boolean force,boolean forRestartRestoreTask, Condition condition) {
            if (!mLoadLocalCompleted) {
                return false;
            }
            
            if (mAccount == null) {
                return false;
            }

            synchronized (mSyncInfos) {
                SyncInfo si = new SyncInfo(deviceID, pkgName, force,forRestartRestoreTask, condition);
                if (existsLI(si)) {
                    return false;
                } else {
                    sendMessage(si);
                    mSyncInfos.add(si);
                    return true;
                }
            }
        }

        /**
         * Removes the request by identity, not by the fields that existsLI compares.
         */
        private void remove(SyncInfo info) {
            synchronized (mSyncInfos) {
                for (int i = 0; i < mSyncInfos.size(); i++) {
                    SyncInfo si = mSyncInfos.get(i);
                    if (si == info) {
                        mSyncInfos.remove(i);
                        break;
                    }
                }
            }
        }

        /**
         * Calls cancel on each pending request's Condition. trySync passes that same Condition to
         * the pulls it creates, so whatever cancel changes in meet() reaches them too. Requests
         * added afterwards are unaffected.
         */
        void cancelAll() {
            synchronized (mSyncInfos) {
                Log.i(TAG, "cancel all file-info sync");
                for (SyncInfo si : mSyncInfos) {
                    si.mCondition.cancel();
                }
            }
        }

        class SyncInfo {
            String mDeviceID;
            String mPkgName;
            boolean mForce;
            boolean mForRestartRestoreTask;
            Condition mCondition;

            SyncInfo(String deviceID, String pkgName, boolean force, boolean forRestartRestoreTask, Condition condition) {
                mDeviceID = deviceID;
                mPkgName = pkgName;
                mForce = force;
                mForRestartRestoreTask = forRestartRestoreTask;
                mCondition = condition;
            }
        }

        /**
         * Runs one request, and forced requests expire matching entries first. syncing is set
         * around trySync so that pulls finishing meanwhile do not report sync done. The request is
         * removed afterwards, which lets an identical request be added again. Sync done is
         * reported here if no pulls remain.
         */
        @Override
        public void handleMessage(Message msg) {
            SyncInfo si = (SyncInfo) msg.obj;
            if (si != null) {
                String deviceID = si.mDeviceID;
                String pkgName = si.mPkgName;
                boolean force = si.mForce;
                boolean forRestartToLasetestState = si.mForRestartRestoreTask;
                Log.i(TAG, "[SyncHandler] sync device[" + deviceID + "] pkg[" + pkgName
                        + "] force[" + force + "] forRestartToLasetestState["
                        + forRestartToLasetestState + "] onlyViaWifi["
                        + si.mCondition.getOnlyViaWifi() + "]");

                if (force) {
                    expire(deviceID, pkgName);
                }

                syncing = true;
                notifyListenersSyncing();

                trySync(si);
                
                remove(si);
                syncing = false;

                synchronized (mPulls) {
                    if (mPulls.isEmpty()) {
                        notifyListenersSyncDone();
                    }
                }
            }
        }

        public void dump(PrintWriter pw) {
            pw.println();
            pw.println("SyncHandler:");
            
            synchronized (mSyncInfos) {
                pw.println("SyncInfos: size=" + mSyncInfos.size());
                for (SyncInfo info : mSyncInfos) {
                    pw.println("    SyncInfo:");
                    pw.println("        device: " + info.mDeviceID);
                    pw.println("        pkgName: " + info.mPkgName);
                    pw.println("        force: " + info.mForce);
                    pw.println("        forRestartRestoreTask: " + info.mForRestartRestoreTask);
                    pw.println("        condition:");
                    info.mCondition.dump(pw,"        ");
                }
            }
        }
    }

    /**
     * A null device ID or package name matches every entry on that field, so expire(null, null)
     * expires all entries.
     */
    private void expire(String deviceID, String pkgName) {
        synchronized (mPkgInfos) {
            for (PkgInfo pi : mPkgInfos) {
                if ((deviceID == null || deviceID.equals(pi.mDataSet.deviceID))
                        && (pkgName == null || pkgName.equals(pi.mPkgName))) {
                    pi.expire();
                }
            }
        }
    }

    /**
     * One sync pass, abandoned whenever the condition stops being met. It lists data sets and
     * drops entries of vanished ones. Per matching data set, it lists packages and drops entries
     * of vanished packages, then groups packages by name (filtered by pkgName when one is given).
     * Per group, it lists files for packages not listed within the hour, newest first, until one
     * is valid. It then downloads the newest valid package's files and, for this device, queues
     * old packages for collection. A -6 result counts as success at the data set and package list
     * steps.
     */
    private void trySync(SyncHandler.SyncInfo si) {
        String deviceID = si.mDeviceID;
        String pkgName = si.mPkgName;
        boolean forRestoreToLastestState = si.mForRestartRestoreTask;
        boolean allQuerySuccess = true;
        
        if (!si.mCondition.meet()) {
            return;
        }

        try {
            ArrayList<DataSet> dataSetList = new ArrayList<DataSet>();
            int ret = getDataSetList(dataSetList, si.mCondition, RetryIntervalLevel.LEVEL2);
            if (ret == 0 || ret == -6) {
                removeNonexistentPkgInfo(dataSetList);
                for (DataSet ds : dataSetList) {
                    // A null deviceID syncs every data set.
                    if (deviceID == null || deviceID.equals(ds.deviceID)) {

                        if (!si.mCondition.meet()) {
                            return;
                        }

                        List<Package> pkgList = new ArrayList<Package>();
                        ret = getPkgList(ds, pkgList, si.mCondition, RetryIntervalLevel.LEVEL2);
                        if (ret == 0 || ret == -6) {
                            removeNonexistentPkgInfo(ds, pkgList);

                            Map<String, List<Package>> pkgMap = new HashMap<String, List<Package>>();
                            for (Package pkg : pkgList) {
                                String pn = BackupUtils.getPkgName(pkg);
                                if (pkgName == null || pkgName.equals(pn)) {
                                    List<Package> pkgListForOnePkgName = pkgMap.get(pn);
                                    if (pkgListForOnePkgName == null) {
                                        pkgListForOnePkgName = new ArrayList<Package>();
                                        pkgMap.put(pn, pkgListForOnePkgName);
                                    }

                                    pkgListForOnePkgName.add(pkg);
                                }
                            }

                            for (Map.Entry<String, List<Package>> e : pkgMap.entrySet()) {

                                if (!si.mCondition.meet()) {
                                    return;
                                }

                                String pn = e.getKey();
                                List<Package> pkgListForOnePkgName = e.getValue();
                                // ComparatorPkg sorts newest first, by base number and then by
                                // increment number, so the first valid package found is the newest
                                // usable one.
                                Collections.sort(pkgListForOnePkgName, new ComparatorPkg());
                                boolean listAllFilesInfoSuccessForOnPkgName = true;
                                for (int i = 0; i < pkgListForOnePkgName.size(); i++) {
                                    if (!si.mCondition.meet()) {
                                        return;
                                    }

                                    Package pkg = pkgListForOnePkgName.get(i);
                                    // Each listing is preceded by a one-second pause; fresh
                                    // entries are skipped without a pause.
                                    if (!existedAndUnexpired(ds, pkg)) {
                                        Thread.sleep(1000);
                                        ArrayList<CloudFileInfo> fileInfoList = new ArrayList<CloudFileInfo>();
                                        int result = listFilesInfo(ds, pkg, fileInfoList,
                                                si.mCondition);
                                        // A package with no files in the cloud is recorded as
                                        // invalid with an empty file map.
                                        if (result == -6) {
                                            updatePkgInfo(new PkgInfo(ds, pkg, false, null));
                                        } else if (result == 0) {
                                            boolean vaild = checkVaild(pkg, fileInfoList);
                                            updatePkgInfo(new PkgInfo(ds, pkg, vaild, fileInfoList));
                                            // Once the newest valid package is found, every older
                                            // package in the group is recorded as invalid without
                                            // being listed, and the walk stops. Example: with
                                            // bases 7, 6 and 5, where 7 is incomplete and 6 is
                                            // valid, 7 and 6 are listed and 5 is recorded as
                                            // invalid.
                                            if (vaild) {
                                                for (int j = i + 1; j < pkgListForOnePkgName.size(); j++) {
                                                    updatePkgInfo(new PkgInfo(ds, pkgListForOnePkgName
                                                            .get(j), false, null));
                                                }
                                                break;
                                            }
                                        } else {
                                            // A failed listing pauses again and marks both the
                                            // group and the whole pass as incomplete. The group
                                            // flag protects newer valid packages from collection,
                                            // and the pass flag blocks the restore step at the
                                            // end.
                                            Thread.sleep(1000);
                                            listAllFilesInfoSuccessForOnPkgName = false;
                                            allQuerySuccess = false;
                                        }
                                    }
                                }
                                // 同步使用的Data、Meta信息，清除无效文件或过期文件
                                syncAndClearPkgFile(ds, pn,listAllFilesInfoSuccessForOnPkgName, si.mCondition);
                            }
                        }else{
                            allQuerySuccess = false;
                        }
                    }
                }
            } else {
                allQuerySuccess = false;
            }

            // Stamped even after failures; getDataSetList measures its ten-minute cache from this
            // time.
            mLastQueryDataSetTime = System.currentTimeMillis();

            // 同步完一次云端云应用数据，判断是否需要启动恢复任务
            if (forRestoreToLastestState && allQuerySuccess && allDataFileSyncDone()
                    && deviceIsProvisioned()) {
                // Without both a device and a package, a full restore runs only if the data center
                // reports that one is needed.
                if (deviceID != null && pkgName != null) {
                    // restart the restore task with given packageName
                    tryRestartUnfishedRestoreTask(pkgName);
                } else if (needRestoreToLastestState()) {
                    tryRestoreToLastestState();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the files of one package, retrying while the condition holds. 0 and -6 are returned at
     * once. Any other code ends the loop when its retry interval is negative, or after seven calls
     * in total, because retryTimes is tested against 5 before it is incremented. fileInfoList is
     * cleared before each call, so attempts never mix. -1000 means there is no transport service
     * or the condition failed.
     */
    private int listFilesInfo(DataSet ds, Package pkg, ArrayList<CloudFileInfo> fileInfoList,
            Condition condition) throws InterruptedException {
        IBackupRestoreTransport transportService = getTransportService();
        if (transportService == null) {
            return -1000;
        }
        
        int retryTimes = 0;
        while (condition.meet()) {
            fileInfoList.clear();
            int ret = transportService.listFilesInfo(ds, pkg, fileInfoList);
            if (ret == 0 || ret == -6) {
                return ret;
            }
            int retryInterval = CloudUtils.getRetryInterval(ret, RetryIntervalLevel.LEVEL2);
            if (retryInterval < 0 || retryTimes++ > 5) {
                Log.e(TAG, "[listFilesInfo] dataSet[" + ds.deviceID + "] pkg[" + pkg.path
                        + "] fail + ret[" + ret + "]");
                return ret;
            }
            Thread.sleep(retryInterval);
        }
        
        return -1000;
    }

    /**
     * Runs under the mPkgInfos lock. It collects this data set's entries for pkgName and picks the
     * newest valid one, which also sets the mLastestAndVaild flags, then queues that entry's
     * downloads. Only for the current device, and only while the task manager reports no task for
     * the package, it queues the old and invalid packages for collection.
     */
    private void syncAndClearPkgFile(DataSet ds,String pkgName,boolean listAllFilesInfoSuccessForOnPkgName,Condition condition) {
        List<PkgInfo> pkgInfoList = new ArrayList<PkgInfo>();
        synchronized (mPkgInfos) {
            for (PkgInfo pi : mPkgInfos) {
                if (DataSet.isSame(pi.mDataSet, ds) && pkgName.equals(pi.mPkgName)) {
                    pkgInfoList.add(pi);
                }
            }

            PkgInfo lastestVaildPkgInfo = getLastestVaildPkgInfoLI(pkgInfoList);
            if (lastestVaildPkgInfo != null) {
                if ("@metadata".equals(lastestVaildPkgInfo.mPkgName)) {
                    syncMetadata(lastestVaildPkgInfo, condition);
                } else {
                    syncDataInfoAndIcon(lastestVaildPkgInfo, condition);
                }
            }
            
            if(Device.getUuid().equals(ds.deviceID) && !getDataCenter().getCloudTaskManager().existTask(pkgName)){
                clearCloudOldAndInvaildPkgFileForOneDataSet(pkgInfoList, lastestVaildPkgInfo, listAllFilesInfoSuccessForOnPkgName);
            }
        }
    }

    /**
     * Decides which entries of one package name go to CloudGC. Example: if the newest valid is
     * base 5 increment 2, then (5,0) and (5,2) are kept, while (5,1) and (4,0) are collected
     * unless an exception below applies. With no newest valid package, the first rule keeps
     * nothing.
     */
    private void clearCloudOldAndInvaildPkgFileForOneDataSet(List<PkgInfo> pkgInfoList,
            PkgInfo lastestVaildPkgInfo,
            boolean listAllFilesInfoSuccessForOnPkgName){
        boolean isIncPkg = false;
        long baseNum = -1;
        long incNum = -1;
        if (lastestVaildPkgInfo != null) {
            if (lastestVaildPkgInfo.mIncNum > 0) {
                isIncPkg = true;
            } else {
                isIncPkg = false;
            }
            baseNum = lastestVaildPkgInfo.mBaseNum;
            incNum = lastestVaildPkgInfo.mIncNum;
        }

        for (PkgInfo pkgInfo : pkgInfoList) {
            boolean rem = false;
            boolean lastestCloudPkg = false;
            // 保留当前最新可用的备份包（增量包时还保留其基础包）
            if (lastestVaildPkgInfo != null
                    && (isIncPkg ? (pkgInfo.mBaseNum == baseNum
                            && (pkgInfo.mIncNum == 0 || pkgInfo.mIncNum == incNum)) : (pkgInfo.mBaseNum == baseNum && pkgInfo.mIncNum == 0))) {
                lastestCloudPkg = true;
            }
            
            // Example for the second exception: an installed app whose cached maximum base is 6
            // keeps its base-7 package. With no cached entry the maximum reads as 0, and this
            // exception never applies.
            if (!lastestCloudPkg) {
                // 保留查询包文件异常时比最新可用备份更新的有效包，以及本设备下一次备份的包，其余清理
                if (!((!listAllFilesInfoSuccessForOnPkgName
                        && pkgInfo.mVaild
                        && (lastestVaildPkgInfo == null || pkgInfo.mBaseNum > lastestVaildPkgInfo.mBaseNum))
                        || (BackupUtils.isPkgInstalled(mContext, pkgInfo.mPkgName)
                                 && getMaxCurrentDevicePkgBaseNumFromCache(pkgInfo.mPkgName) > 0 
                                 && getMaxCurrentDevicePkgBaseNumFromCache(pkgInfo.mPkgName) + 1 == pkgInfo.mBaseNum))) {
                    rem = true;
                }
            }

            if (rem) {
                clearCloudOldAndInvaildPkgFile(pkgInfo);
            }
        }
    }

    private void clearCloudOldAndInvaildPkgFile(PkgInfo info) {
        Log.i(TAG, "[clearCloudOldAndInvaildPkgFile] dataSet[" + info.mDataSet.deviceID + "] pkg["
                + info.mPkg + "] vaild[" + info.mVaild + "]");

        CloudGC.getInstance().addToClearQueue(info.mDataSet, info.mPkg);
    }

    /**
     * Returns the entry's own map, not a copy. Returns null for null arguments or an unknown
     * package.
     */
    Map<String, CloudFileInfo> getCloudFileInfoMap(IBackupRestoreTransport.DataSet ds,IBackupRestoreTransport.Package pkg) {
        Map<String, CloudFileInfo> map = null;
        if (ds != null && pkg != null) {
            synchronized (mPkgInfos) {
                for (PkgInfo pi : mPkgInfos) {
                    if (DataSet.isSame(ds, pi.mDataSet)
                            && Package.isSame(pkg, pi.mPkg)) {
                        map = pi.mFileInfoMap;
                        break;
                    }
                }
            }
        }

        return map;
    }

    /**
     * Deletes every package directory in the data set's cache directory whose name starts with
     * pkgName, so directories whose names extend it are removed too.
     */
    void removeLocalInfoFile(IBackupRestoreTransport.DataSet dataSet, String pkgName) {
        File dataSetDir = getTmpDir(dataSet);
        if (mTmpDir != null && mTmpDir.exists()) {
            File[] pkgDirs = dataSetDir.listFiles();
            if (pkgDirs != null) {
                for (File pkgDir : pkgDirs) {
                    String pn = pkgDir.getName();
                    if (pn.startsWith(pkgName)) {
                        removeDir(pkgDir);
                    }
                }
            }
        }
    }

    /**
     * The caller holds the mPkgInfos lock. The first pass clears every mLastestAndVaild flag and
     * picks the base: the first valid entry seeds it, and after that only a valid entry with
     * increment 0 and a larger non-negative base replaces it. If that base is above 0, the second
     * pass picks the valid increment with the highest number that checkBase ties to this base. The
     * chosen increment, or else the base, is flagged and returned; the result is null when no
     * entry is valid. Example in list order (3,0), (5,0), (5,1), (5,2), with only the two
     * increments tied: the base is (5,0) and (5,2) is returned.
     */
    private PkgInfo getLastestVaildPkgInfoLI(List<PkgInfo> pkgInfoList) {
        PkgInfo lastestVaildBasePkgInfo = null;
        PkgInfo lastestvaildIncPkgInfo = null;
        for (PkgInfo pi : pkgInfoList) {
            if (pi.mVaild
                    && (lastestVaildBasePkgInfo == null
                            || (pi.mIncNum == 0
                                    && pi.mBaseNum >= 0 && pi.mBaseNum >lastestVaildBasePkgInfo.mBaseNum))) {
                lastestVaildBasePkgInfo = pi;
            }
            pi.mLastestAndVaild = false;
        }
        
        if(lastestVaildBasePkgInfo != null && lastestVaildBasePkgInfo.mBaseNum > 0){
            for (PkgInfo pi : pkgInfoList) {
                if (pi.mVaild
                        && (lastestvaildIncPkgInfo == null
                                    || (pi.mVaild && pi.mBaseNum == lastestVaildBasePkgInfo.mBaseNum
                                    && pi.mIncNum > 0
                                    && (pi.mIncNum > lastestvaildIncPkgInfo.mIncNum)))) {
                    if (checkBase(lastestVaildBasePkgInfo, pi)) {
                        lastestvaildIncPkgInfo = pi;
                    }
                }
            }
        }
        
        if (lastestvaildIncPkgInfo != null) {
            lastestvaildIncPkgInfo.mLastestAndVaild = true;
        } else if (lastestVaildBasePkgInfo != null) {
            lastestVaildBasePkgInfo.mLastestAndVaild = true;
            lastestvaildIncPkgInfo = lastestVaildBasePkgInfo;
        }

        return lastestvaildIncPkgInfo;
    }

    /**
     * An increment belongs to a base when the base is valid and the increment's file map contains
     * the file whose name BackupUtils derives from the SHA-1 of the base's data zip. A base
     * without a data zip entry, or without its SHA-1, fails.
     */
    private boolean checkBase(PkgInfo base, PkgInfo inc) {
        boolean result = false;
        if (checkBase(base)) {
            // 检查当前增量包是否是基于最新的可用的基础包
            CloudFileInfo info = base.mFileInfoMap
                    .get(BackupUtils.getDataZipFileName(base.mPkgName));
            if (info != null && !TextUtils.isEmpty(info.sha1)
                    && fileExist(BackupUtils.getIncrementDataBaseSha1FileName(info.sha1),
                            inc.mFileInfoMap)) {
                result = true;
            }
        }
        return result;
    }

    private boolean fileExist(String fileName, Map<String, CloudFileInfo> fileMap) {
        return !(fileMap == null || fileMap.get(fileName) == null);
    }

    
    private boolean checkBase(PkgInfo base) {
        return base.mVaild;
    }
    
    /**
     * Orders packages newest first: a larger base number sorts earlier, and within one base a
     * larger increment number sorts earlier. Example: (4,1), (5,0), (5,2) sorts to (5,2), (5,0),
     * (4,1).
     */
    public class ComparatorPkg implements Comparator<Package> {
        @Override
        public int compare(Package lhs, Package rhs) {
            int result = -1;
            long baseNum1 = BackupUtils.getBaseNum(lhs);
            long incNum1 = BackupUtils.getIncNum(lhs);

            long baseNum2 = BackupUtils.getBaseNum(rhs);
            long incNum2 = BackupUtils.getIncNum(rhs);

            if (baseNum1 <= baseNum2) {
                if (baseNum1 == baseNum2) {
                    if (incNum1 <= incNum2) {
                        result = 1;
                    }
                } else {
                    result = 1;
                }
            }

            return result;
        }
    }

    boolean hasVaildData() {
        boolean hasVaildData = false;
        boolean hasVaildMetadata = false;
        boolean hasVaildPkgData = false;
        ArrayList<DataSet> dataSetList = new ArrayList<DataSet>();
        Condition condition = new Condition(mContext, true, false,false,false);
        int ret = getDataSetList(dataSetList, condition, RetryIntervalLevel.LEVEL2);
        if (ret == 0) {
            for (DataSet ds : dataSetList) {
                List<Package> pkgList = new ArrayList<Package>();
                ret = getPkgList(ds, pkgList, condition, RetryIntervalLevel.LEVEL2);
                if (ret == 0) {
                    for (Package pkg : pkgList) {
                        ArrayList<CloudFileInfo> fileInfoList = new ArrayList<CloudFileInfo>();
                        try {
                            ret = listFilesInfo(ds, pkg, fileInfoList, condition);
                            if (ret == 0 && checkVaild(pkg, fileInfoList)) {
                                if ("@metadata".equals(getPkgName(pkg))) {
                                    hasVaildMetadata = true;
                                } else {
                                    hasVaildPkgData = true;
                                }

                                if (hasVaildPkgData && hasVaildMetadata) {
                                    hasVaildData = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                if (hasVaildData) {
                    break;
                }
            }
        }

        return hasVaildData;
    }
    
    private String getPkgName(Package pkg) {
        return BackupUtils.getPkgName(pkg);
    }
    
    private long getBaseNum(Package pkg) {
        return BackupUtils.getBaseNum(pkg);
    }
    
    /**
     * Linear search of a file listing by exact file name.
     */
    private boolean fileExist(String fileName, List<CloudFileInfo> fileInfoList) {
        boolean found = false;
        for (CloudFileInfo info : fileInfoList) {
            if (info.name.equals(fileName)) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    private boolean checkVaild(Package pkg, List<CloudFileInfo> fileInfoList) {
        String pkgName = getPkgName(pkg);
        long baseNum = getBaseNum(pkg);

        boolean vaildPkg = true;
        if (baseNum >= 0) {
            if ("@metadata".equals(pkgName)) {
                vaildPkg = fileExist(getApkFileName(pkgName), fileInfoList);
            } else if (baseNum > 0) {
                vaildPkg = fileExist(getIntegrityFlagFileName(), fileInfoList)
                        && fileExist(getDataInfoFileName(pkgName), fileInfoList)
                        && fileExist(getDataZipFileName(pkgName), fileInfoList);
            } else {
                vaildPkg = fileExist(getDataInfoFileName(pkgName), fileInfoList)
                        && fileExist(getDataZipFileName(pkgName), fileInfoList);
            }
        } else {
            vaildPkg = false;
        }

        return vaildPkg;
    }

    /**
     * Lists the account's data sets, serving the cached copy when it is non-empty and under ten
     * minutes old. Otherwise it calls the transport while the condition holds. On 0 or -6 it drops
     * invalid or abandoned devices, refreshes the cache and returns. On other codes it retries
     * after the interval, up to seven calls, and stops at once for a negative interval. An empty
     * result is cached but never served, since an empty cache forces a new query.
     */
    int getDataSetList(ArrayList<DataSet> list, Condition condition, RetryIntervalLevel level) {
        int ret = 0;
        IBackupRestoreTransport transportService = getTransportService();
        if (transportService == null) {
            return -1000;
        }

        if (mDataSetListCache != null
                && !mDataSetListCache.isEmpty()
                && (System.currentTimeMillis() - mLastQueryDataSetTime < 600000L)) {
            list.addAll(mDataSetListCache);
            return ret;
        } else {
            mDataSetListCache = null;
        }

        int retryTimes = 0;
        while (condition.meet()) {
            ret = transportService.getDataSets(null, list);
            if (ret != 0 && ret != -6) {
                // 返回401时重置重试次数
                if (ret == 401) {
                    retryTimes = 0;
                }

                if (!condition.meet()) {
                    return -1000;
                }

                int retryInterval = CloudUtils.getRetryInterval(ret, level);
                if (retryInterval < 0 || retryTimes++ > 5) {
                    Log.e(TAG, "[getDataSetList] getDataSets fail ret[" + ret + "]");
                    return ret;
                }

                sleep(retryInterval);
            } else {
                removeInvaildUuids(list);
                mDataSetListCache = new ArrayList<DataSet>();
                mDataSetListCache.addAll(list);
                return ret;
            }
        }

        return -1000;
    }

    /**
     * Removes data sets of invalid or abandoned devices in place, along with their entries and
     * local directories, and marks each such device as abandoned in CloudGC. The loop is
     * index-based so that a removal does not skip the next element.
     */
    private void removeInvaildUuids(ArrayList<DataSet> result) {
        int pos = 0;
        while (pos < result.size()) {
            DataSet ds = result.get(pos);
            if (CloudUtils.Device.invaildUuidSet.contains(ds.deviceID)
                    || CloudGC.getInstance().isAbandoned(ds.deviceID)) {
                removePkgInfoByDataSet(ds);
                CloudGC.getInstance().abandon(ds.deviceID);// 更新待清理的UUID
                result.remove(pos);
            } else {
                pos++;
            }
        }
    }

    
    /**
     * Same retry rules as getDataSetList, including the 401 reset, but the result is not cached
     * here. The one exception is that a non-empty listing for the current device replaces
     * mCurrentDevicePkgCache. The list is cleared before each call.
     */
    int getPkgList(DataSet set, List<Package> list, Condition condition,
            RetryIntervalLevel level) {

        IBackupRestoreTransport transportService = getTransportService();
        if (transportService == null) {
            return -1000;
        }

        int retryTimes = 0;
        while (condition.meet()) {
            list.clear();
            int ret = transportService.getDataSetPacakges(set, list);
            if (ret == 0 || ret == -6) {
                if (Device.getUuid().equals(set.deviceID) && !list.isEmpty()) {
                    synchronized (mCurrentDevicePkgCache) {
                        Log.i(TAG, "[getPkgList] cache current device pkgs");
                        mCurrentDevicePkgCache.clear();
                        mCurrentDevicePkgCache.addAll(list);
                    }
                }
                return ret;
            }

            // 返回401时重置重试次数
            if (ret == 401) {
                retryTimes = 0;
            }

            if (!condition.meet()) {
                return -1000;
            }

            int retryInterval = CloudUtils.getRetryInterval(ret, level);
            if (retryInterval < 0 || retryTimes++ > 5) {
                Log.e(TAG, "[getPkgList] getDataSetPacakges fail dataSet[" + set.name + " ret["
                        + ret + "]");
                return ret;
            }
            sleep(retryInterval);
        }

        return -1000;
    }
    
    /**
     * Serves the cached current-device packages when any are cached, returning 0 without a query.
     * Otherwise it lists them from the cloud, which refills the cache when the result is
     * non-empty.
     */
    private int getCurrentPkgList(List<Package> list, Condition condition, RetryIntervalLevel level) {
        synchronized (mCurrentDevicePkgCache) {
            if(!mCurrentDevicePkgCache.isEmpty()){
                Log.i(TAG, "[getPkgList] use current device pkgs cache");
                list.addAll(mCurrentDevicePkgCache);
                return 0;
            } 
        }
        
        DataSet ds = new DataSet(null, CloudUtils.Device.getUuid(), -1);
        return getPkgList(ds, list, condition, level);
    }

    /**
     * Writes a diagnostic snapshot. Package entries, pulls and handler requests are each printed
     * under their own lock, so the three parts may reflect different moments.
     */
    public void dump(PrintWriter writer) {
        synchronized (mPkgInfos) {
            writer.println();
            writer.println("================================================");
            writer.println("SyncHelper state:");
            writer.println("================================================");
            writer.println("Instance: " + this.toString());
            writer.println();
            writer.println("lastQueryDataSetTime: "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(
                            mLastQueryDataSetTime)));
            writer.println();
            writer.println("Pkg Infos: size=" + mPkgInfos.size());
            for (PkgInfo info : mPkgInfos) {
                info.dump(writer,"    ");
            }
        }
        
        writer.println();
        writer.println("Sync Tasks:");
        synchronized (mPulls) {
            for(Pull pull : mPulls){
                writer.println("    pkg: "+pull.mPkgInfo.mPkg.path);
                writer.println("        type: "+pull.mFileType);
                writer.println("        retyCnt: "+pull.mRetryCnt);
                writer.println("        file: "+pull.mOutDataFile);
                writer.println("        condition:");
                pull.mCondition.dump(writer,"        ");
            }
        }
        
        mSyncHandler.dump(writer);
    }

    /**
     * One cloud package of one data set. mPkgName, mBaseNum and mIncNum are derived from the
     * package at construction. mVaild tells whether its file listing is complete per checkVaild.
     * mFileInfoMap is keyed by file name. mLastestAndVaild is set only by
     * getLastestVaildPkgInfoLI.
     */
    private static class PkgInfo {
        boolean mVaild;
        DataSet mDataSet;
        Package mPkg;
        String mPkgName;
        long mBaseNum;
        long mIncNum;
        long mLastestQueryFileInfoTime;
        Map<String, CloudFileInfo> mFileInfoMap = new HashMap<String, CloudFileInfo>();
        boolean mLastestAndVaild;// 当前可用最新的备份数据

        PkgInfo(DataSet dataSet, Package pkg, boolean vaild, List<CloudFileInfo> filesInfo) {
            mDataSet = dataSet;
            mPkg = pkg;
            mPkgName = BackupUtils.getPkgName(mPkg);
            mBaseNum = BackupUtils.getBaseNum(mPkg);
            mIncNum = BackupUtils.getIncNum(mPkg);
            mVaild = vaild;
            mLastestQueryFileInfoTime = System.currentTimeMillis();
            if (filesInfo != null) {
                for (CloudFileInfo i : filesInfo) {
                    mFileInfoMap.put(i.name, i);
                }
            }
        }

        /**
         * An entry is expired when it was listed more than 3600000 ms (one hour) ago. expire sets
         * the time to 0, so this check then returns true.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - mLastestQueryFileInfoTime > 3600000L;
        }

        void expire() {
            mLastestQueryFileInfoTime = 0;
        }

        /**
         * Writes the record as XML: an info element with a version attribute of 1, the device ID
         * and package path, and one fileInfo element per file. Nothing is written for an empty
         * file map. The document is built in memory first. On any failure a partly written file is
         * deleted and false is returned.
         */
        static boolean write(PkgInfo pi, File file) {
            boolean rst = false;
            if (pi.mFileInfoMap == null || pi.mFileInfoMap.isEmpty()) {
                return rst;
            }

            XmlSerializer serializer = Xml.newSerializer();
            FileWriter fileWriter = null;
            StringWriter writer = new StringWriter();
            try {
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);
                serializer.text("\n");
                serializer.startTag("", "info");
                serializer.attribute("", "servialVersion", "1");
                serializer.text("\n");
                writeContent(pi, serializer);
                serializer.endTag("", "info");
                serializer.endDocument();
                String content = writer.toString();
                fileWriter = new FileWriter(file);
                fileWriter.write(content);
                rst = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }

                if (!rst && file.exists()) {
                    file.delete();
                }
            }

            return rst;
        }

        private static void writeContent(PkgInfo pi, XmlSerializer serializer)
                throws IllegalArgumentException, IllegalStateException, IOException {
            addNode(serializer, "dataSet", pi.mDataSet.deviceID);
            addNode(serializer, "pkg", pi.mPkg.path);
            for (CloudFileInfo fi : pi.mFileInfoMap.values()) {
                serializer.startTag("", "fileInfo");
                serializer.text("\n");
                addNode(serializer, "name", fi.name);
                addNode(serializer, "isDir", String.valueOf(fi.isDir));
                addNode(serializer, "size", String.valueOf(fi.size));
                addNode(serializer, "sha1", fi.sha1);
                serializer.endTag("", "fileInfo");
                serializer.text("\n");
            }
        }

        /**
         * A null value is written as an empty element. Each element is followed by a newline text
         * node, which read skips.
         */
        private static void addNode(XmlSerializer serializer, String nodeName, String nodeValue)
                throws IllegalArgumentException, IllegalStateException, IOException {
            if (nodeValue == null) {
                nodeValue = "";
            }
            serializer.startTag("", nodeName);
            serializer.text(nodeValue);
            serializer.endTag("", nodeName);
            serializer.text("\n");
        }

        /**
         * Parses a record written by write. nodeName tracks the last start or end tag seen, and
         * text that begins with a newline is skipped as layout, so each remaining text node
         * belongs to the element just opened. It returns null for any version other than 1, for
         * any exception, or for a record that lacks a device ID, a package path, or at least one
         * fileInfo with both name and SHA-1. The result is marked valid, and its DataSet carries
         * only the device ID.
         */
        static PkgInfo read(File file) {
            InputStream inputStream = null;
            DataSet ds = null;
            Package pkg = null;

            List<CloudFileInfo> fis = new ArrayList<CloudFileInfo>();
            try {
                inputStream = new FileInputStream(file);
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                int eventType = -1;
                String nodeName = null;
                for (;;) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        if (ds != null && pkg != null && !fis.isEmpty()) {
                            return new PkgInfo(ds, pkg, true, fis);
                        }
                        return null;
                    }

                    if (eventType == XmlPullParser.START_TAG && "info".equals(parser.getName())) {
                        // The version is read as the first attribute of info. A missing or
                        // non-numeric value throws, and read then returns null.
                        int servialVersion = Integer.valueOf(parser.getAttributeValue(0));
                        if (servialVersion == 1) {
                            // do nothing
                        } else {
                            return null;
                        }
                    }

                    if (eventType == XmlPullParser.START_TAG
                            && "fileInfo".equals(parser.getName())) {
                        CloudFileInfo fi = new CloudFileInfo();
                        for (;;) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.END_TAG
                                    && "fileInfo".equals(parser.getName())) {
                                if (fi.name != null && fi.sha1 != null) {
                                    fis.add(fi);
                                }
                                break;
                            }

                            if (eventType == XmlPullParser.TEXT) {
                                String nodeValue = parser.getText();
                                if (nodeValue.startsWith("\n")) {
                                    continue;
                                }

                                if ("name".equals(nodeName)) {
                                    fi.name = nodeValue;
                                } else if ("isDir".equals(nodeName)) {
                                    fi.isDir = Boolean.valueOf(nodeValue);
                                } else if ("size".equals(nodeName)) {
                                    fi.size = Long.valueOf(nodeValue);
                                } else if ("sha1".equals(nodeName)) {
                                    fi.sha1 = nodeValue;
                                }
                            } else {
                                nodeName = parser.getName();
                            }
                        }
                    }

                    if (eventType == XmlPullParser.TEXT) {
                        String nodeValue = parser.getText();
                        if (nodeValue.startsWith("\n")) {
                            continue;
                        }

                        if ("dataSet".equals(nodeName)) {
                            ds = new DataSet(null, nodeValue, 0);
                        } else if ("pkg".equals(nodeName)) {
                            pkg = new Package(nodeValue);
                        }
                    } else {
                        nodeName = parser.getName();
                    }
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Prints one entry, using the given prefix for indentation.
         */
        void dump(PrintWriter pw,String prefix) {
            pw.println(prefix+"pkg: " + mPkg.path);
            pw.println(prefix+"    device: " + mDataSet.deviceID);
            pw.println(prefix+"    pkgName: " + mPkgName);
            pw.println(prefix+"    baseNum: " + mBaseNum);
            pw.println(prefix+"    incNum: " + mIncNum);
            pw.println(prefix+"    vaild: " + mVaild);
            pw.println(prefix+"    lastQueryTime: " + BackupUtils.getDateString(mLastestQueryFileInfoTime));
            pw.println(prefix+"    filesInfo: ");
            for (Map.Entry<String, CloudFileInfo> e : mFileInfoMap.entrySet()) {
                CloudFileInfo fileInfo = e.getValue();
                pw.println(prefix+"        file: " + e.getKey());
                pw.println(prefix+"            sha1: " + fileInfo.sha1);
                pw.println(prefix+"            size: " + fileInfo.size);
            }
        }
    }
}
