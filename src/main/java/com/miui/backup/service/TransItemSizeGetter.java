/*
 * Estimates how many bytes a backup transfer will carry by running five size tasks side by side on
 * one thread pool and passing their progress to a listener. A folder-discovery task asks a
 * directory-parse service which shared-storage folders belong to which app. It streams each folder
 * it finds to the media scan and to the per-app storage scan, while package sizes are measured on
 * their own. A fifth task waits on a latch until the other four report done, then signals that
 * prediction finished. Progress from the tasks is merged by key and throttled before it reaches
 * the outer listener. The blocking getters return only once the matching task has stored a value
 * or prediction is cancelled.
 */
package com.miui.backup.service;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.MutableBoolean;
import android.util.Pair;

import com.android.fileexplorer.service.IDirParse;
import com.android.fileexplorer.service.IQueryCallBack;
import com.miui.backup.BackupApp;
import com.miui.backup.BigDataTranser;
import com.miui.backup.Customization;
import com.miui.backup.PackageSizeUtil;
import com.miui.backup.R;
import com.miui.backup.StorageFileLoader;
import com.miui.backup.Utils;
import com.miui.backup.utils.FileInfoConcurrentStatistics;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.StorageManagerCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rensafen.typedef.xmpp.MediaFile;

import miuix.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the listener of every task it creates, so each task's progress and its final
 * done signal pass through the throttling methods here before reaching mOnSizePredictedListener.
 */
class TransItemSizeGetter implements OnSizePredictedListener {
    private static final String OUTER_TAG = "TransItemSizeGetter";

    /**
     * Pending progress keyed by mCurPkg, so a newer item for the same key replaces an older one
     * within one throttle window. Each map is also the lock that guards it.
     */
    private final Map<String, TransSizeProgressItem> mMediaSizeProgressItems = new HashMap<>();
    private final Map<String, TransSizeProgressItem> mAppSdSizeProgressItems = new HashMap<>();
    /**
     * Integer division gives 16 ms, so a batch is forwarded only when more than 16 ms have passed
     * since the previous one, which is at most about sixty batches per second.
     */
    private static final long UPDATE_PROGRESS_INTERVAL = 1000 / 60;

    /**
     * Volatile because pool threads write these. Setting one to 0 makes the next call pass the
     * interval test, since elapsed time since boot is far above 16 ms.
     */
    private volatile long mLastUpdateMediaSizeProgressTime;
    private volatile long mLastUpdateAppSdSizeProgressTime;

    private static final int NUMBER_OF_GETTERS = 5;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 2 CPUs this gives max(3, 5) = 5 and with 8 CPUs max(9, 5) = 9, so all five tasks can
     * run at once. Extra Workers submitted by the per-app storage task wait in the unbounded queue
     * until a thread frees up.
     */
    private static final int MAX_POOL_SIZE = Math.max(CPU_COUNT + 1, NUMBER_OF_GETTERS);
    /**
     * Core and maximum size are equal and the queue is unbounded, so the pool never grows past
     * MAX_POOL_SIZE threads. Idle threads exit after 10 seconds once core timeout is enabled in
     * the constructor.
     */
    private ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(MAX_POOL_SIZE, MAX_POOL_SIZE,
            10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * The fixed order used by cancel, the reset in start, the total and task submission.
     */
    private SizeGetter[] mSizeGetters;

    private AppFoldersGetter mAppFoldersGetter;
    private MediaSizeGetter mMediaSizeGetter;
    private AppSizeGetter mAppSizeGetter;
    private AppSdDataSizeGetter mAppSdDataSizeGetter;
    private WaitForAllGetter mWaitForAllGetter;

    private Context mContext;
    private OnSizePredictedListener mOnSizePredictedListener;
    /**
     * Set by cancel and cleared by start. It keeps a run ended by cancel from counting as
     * finished.
     */
    private boolean mIsCancelPredict;
    /**
     * Guards start against submitting the tasks twice. It stays true after cancel until
     * resetEverStartToCalculate clears it.
     */
    private boolean mEverStartToCalculate;
    private boolean mIsFromMiAsist;

    TransItemSizeGetter(Context context, OnSizePredictedListener onSizePredictedListener) {
        mContext = context;
        mOnSizePredictedListener = onSizePredictedListener;

        // The count of 4 matches the four predecessors wired below. Each of them counts the latch
        // down once, when its run sends the final done signal. The override flushes throttled
        // progress each time one of them finishes, so items held back by the throttle are not left
        // pending.
        mWaitForAllGetter = new WaitForAllGetter(mContext, mIsFromMiAsist, 4, this) {
            @Override
            public void onPredecessorResultGot(Object result, boolean done) {
                super.onPredecessorResultGot(result, done);
                if (done) {
                    forcePublicProgressWhenSomeGetterDone();
                }
            }
        };
        mAppFoldersGetter = new AppFoldersGetter(mContext, mIsFromMiAsist, this);
        mMediaSizeGetter = new MediaSizeGetter(mContext, mIsFromMiAsist,this);
        mAppSizeGetter = new AppSizeGetter(mContext, mIsFromMiAsist, this);
        mAppSdDataSizeGetter = new AppSdDataSizeGetter(mContext, mIsFromMiAsist, this, mExecutor);

        mSizeGetters = new SizeGetter[]{
                mAppFoldersGetter, mMediaSizeGetter, mAppSizeGetter, mAppSdDataSizeGetter, mWaitForAllGetter
        };

        // The successor list expects the predecessor's Result type, while this task accepts
        // Object. The cast through the raw SizeGetter type lets one waiter take results of every
        // type.
        mAppFoldersGetter.addSuccessor((SizeGetter<Pair<String, String>, ?>) (SizeGetter) mWaitForAllGetter);
        mMediaSizeGetter.addSuccessor((SizeGetter<Void, ?>) (SizeGetter) mWaitForAllGetter);
        mAppSizeGetter.addSuccessor((SizeGetter<Void, ?>) (SizeGetter) mWaitForAllGetter);
        mAppSdDataSizeGetter.addSuccessor((SizeGetter<Void, ?>) (SizeGetter) mWaitForAllGetter);

        // Discovery feeds both scans. The media scan waits on its latch for the discovery done
        // signal, and the per-app storage scan waits for mAllAppFoldersGot.
        mAppFoldersGetter.addSuccessor(mMediaSizeGetter);
        mAppFoldersGetter.addSuccessor(mAppSdDataSizeGetter);

        mExecutor.allowCoreThreadTimeOut(true);
    }

    public void setIsFromMiAsist(boolean mIsFromMiAsist) {
        this.mIsFromMiAsist = mIsFromMiAsist;
    }

    /**
     * Each task's cancel wakes any thread blocked on that task: waiters on its monitor, its
     * latches or the discovery monitor. Blocked getters then return 0 and the tasks run on to
     * their done signals.
     */
    public void cancel() {
        LogUtils.i(OUTER_TAG, "cancel");
        mIsCancelPredict = true;
        for (SizeGetter getter : mSizeGetters) {
            getter.cancel();
        }
    }

    public void resetEverStartToCalculate() {
        this.mEverStartToCalculate = false;
    }

    /**
     * True once discovery, media and package sizes are finished. The per-app storage scan and the
     * waiter are left out.
     */
    public boolean isBaseDataDone() {
        return mAppFoldersGetter.isDone()
                && mMediaSizeGetter.isDone()
                && mAppSizeGetter.isDone();
    }

    public boolean isAppSdDataDone() {
        return mAppSdDataSizeGetter.isDone();
    }

    public boolean isAllCalculationDone() {
        // Cancel drains the waiter's latch, so the waiter still finishes and marks itself done.
        // The flag keeps that cancelled run from being reported as complete.
        return !mIsCancelPredict && mWaitForAllGetter.isDone();
    }

    /**
     * Copies the discovered list into an array and returns an empty array when the package has no
     * folders.
     */
    public String[] getAppFolders(String pkgName) {
        ArrayList<String> folders = mAppFoldersGetter.getAppFolders(pkgName);
        if (folders != null) {
            return folders.toArray(new String[0]);
        } else {
            return new String[0];
        }
    }

    public long getPredictedDataSize(String pkgName) {
        return mAppSizeGetter.getPredictedDataSize(pkgName);
    }

    public long getPredictedApkSize(String pkgName) {
        return mAppSizeGetter.getPredictedApkSize(pkgName);
    }

    public long getPredictedMediaSize(String pkgName) {
        return mMediaSizeGetter.getPredictedMediaSize(pkgName);
    }

    public long getAppSdDataSize(String pkgName) {
        return mAppSdDataSizeGetter.getAppSdDataSize(pkgName);
    }

    private long getTotalSize() {
        long totalSize  = 0;
        // The waiter never adds to its own total, so this is the sum of the four measuring tasks.
        for (SizeGetter getter: mSizeGetters) {
            totalSize += getter.getTotalSize();
        }
        return totalSize;
    }

    /**
     * Three outcomes: a finished run fires onPredictSizeDone at once; a run already started
     * returns with no effect; otherwise the tasks are reset if needed and all five are submitted.
     * Restarting after cancel needs resetEverStartToCalculate first, or the guard below returns
     * early.
     */
    public synchronized void start() {

        if (isAllCalculationDone()) {
            LogUtils.i(OUTER_TAG, "data calculation has done");
            mOnSizePredictedListener.onPredictSizeDone();
            return;
        }

        if (mEverStartToCalculate) return;

        mEverStartToCalculate = true;
        if (mIsCancelPredict) {
            // A cancelled run opened the latches and left partial results, so they start over.
            for (SizeGetter sizeGetter : mSizeGetters) {
                sizeGetter.mDone = false;
                sizeGetter.mTotalSize = 0;
            }
            mAppFoldersGetter.mTransAppFolders.clear();
            // A CountDownLatch cannot be reset, so the media latch and the waiter's latch are
            // replaced with fresh ones at their original counts of 1 and mPredecessorCount.
            mMediaSizeGetter.mLatch = new CountDownLatch(1);
            mMediaSizeGetter.mTransAppFolders.clear();
            mMediaSizeGetter.mPredictedMediaSize.clear();
            // Cancel set this flag true, and it is cleared under its own lock before it is handed
            // to PackageSizeUtil again.
            synchronized (mAppSizeGetter.mSyncer) {
                mAppSizeGetter.mSyncer.value = false;
            }
            mAppSizeGetter.mPredictedDataSize.clear();
            mAppSizeGetter.mPredictedApkSize.clear();
            mAppSdDataSizeGetter.mVisitedFolders.clear();
            mAppSdDataSizeGetter.mTransAppFolders.clear();
            mAppSdDataSizeGetter.mAppSdDataSize.clear();
            mAppSdDataSizeGetter.mAllAppFoldersGot = false;
            mWaitForAllGetter.mLatch = new CountDownLatch(mWaitForAllGetter.mPredecessorCount);
        }
        mIsCancelPredict = false;
        LogUtils.v(OUTER_TAG, "TransItemSizeGetter start");

        // One list instance is fetched here and shared by all five tasks.
        ArrayList<String> packageNameList = Utils.getPkgNameList(mContext);
        for (SizeGetter sizeGetter : mSizeGetters) {
            sizeGetter.setPackageList(packageNameList);
        }
        // Each task's cancel flag is cleared just before it is queued, so a task does not stop on
        // a flag left from the previous cancel.
        for (SizeGetter sizeGetter : mSizeGetters) {
            sizeGetter.setIsCancelPredict(false);
            mExecutor.execute(sizeGetter);
        }
    }

    /**
     * Runs on the thread of whichever predecessor just finished. Zeroing both timestamps lets the
     * empty calls flush everything pending. Then each unfinished task that supplies a description
     * gets a placeholder item whose title is that description. The timestamp is zeroed again
     * before each placeholder so every one is sent at once.
     */
    private void forcePublicProgressWhenSomeGetterDone() {
        mLastUpdateMediaSizeProgressTime = 0;
        mLastUpdateAppSdSizeProgressTime = 0;
        onSdDataSizeGot(new ArrayList<TransSizeProgressItem>());
        onMediaSizeGot(new ArrayList<TransSizeProgressItem>());

        for (SizeGetter sizeGetter : mSizeGetters) {
            if (!sizeGetter.isDone() && !TextUtils.isEmpty(sizeGetter.getDescription())) {
                TransSizeProgressItem progressItem = new TransSizeProgressItem();
                // Every placeholder uses this same key, so within a batch a later placeholder
                // replaces an earlier one.
                progressItem.mCurPkg = "fake_pkg_name";
                progressItem.mCurFileTitle = sizeGetter.getDescription();
                List<TransSizeProgressItem> progressItems = new ArrayList<>();
                progressItems.add(progressItem);
                mLastUpdateMediaSizeProgressTime = 0;
                onMediaSizeGot(progressItems);
            }
        }
    }

    @Override
    public void onAppSizeGot(List<TransSizeProgressItem> progressItems) {
        this.mOnSizePredictedListener.onAppSizeGot(progressItems);
    }

    @Override
    public void onSdDataSizeGot(List<TransSizeProgressItem> progressItems) {
        synchronized (mAppSdSizeProgressItems) {
            for (TransSizeProgressItem item: progressItems) {
                mAppSdSizeProgressItems.put(item.mCurPkg, item);
            }

            if (SystemClock.elapsedRealtime() - mLastUpdateAppSdSizeProgressTime >
                    UPDATE_PROGRESS_INTERVAL) {

                List<TransSizeProgressItem> itemProgressList = new ArrayList<>();
                itemProgressList.addAll(mAppSdSizeProgressItems.values());
                mOnSizePredictedListener.onSdDataSizeGot(itemProgressList);
                mLastUpdateAppSdSizeProgressTime = SystemClock.elapsedRealtime();
                mAppSdSizeProgressItems.clear();
            }
        }
    }

    @Override
    public void onMediaSizeGot(List<TransSizeProgressItem> progressItems) {
        synchronized (mMediaSizeProgressItems) {
            for (TransSizeProgressItem item: progressItems) {
                mMediaSizeProgressItems.put(item.mCurPkg, item);
            }

            if (SystemClock.elapsedRealtime() - mLastUpdateMediaSizeProgressTime >
                    UPDATE_PROGRESS_INTERVAL) {

                List<TransSizeProgressItem> itemProgressList = new ArrayList<>();
                itemProgressList.addAll(mMediaSizeProgressItems.values());
                mOnSizePredictedListener.onMediaSizeGot(itemProgressList);
                mLastUpdateMediaSizeProgressTime = SystemClock.elapsedRealtime();
                mMediaSizeProgressItems.clear();
            }
        }
    }

    @Override
    public void onPredictSizeDone() {
        LogUtils.v(OUTER_TAG, "TransItemSizeGetter all done");
        mOnSizePredictedListener.onPredictSizeDone();
        mAppFoldersGetter.getTimeCost();
        mMediaSizeGetter.getTimeCost();
        mAppSizeGetter.getTimeCost();
        mAppSdDataSizeGetter.getTimeCost();
    }

    /**
     * Takes no input and emits (package name, absolute folder path) pairs to its successors, one
     * per folder found.
     */
    private static class AppFoldersGetter extends SizeGetter<Void, Pair<String, String>> {
        /**
         * Written on the service callback thread and read by getAppFolders and the duplicate
         * checks in the callback.
         */
        private HashMap<String, ArrayList<String>> mTransAppFolders =
                new HashMap<>();
        /**
         * Maps the label returned by the service back to a package. If two packages share a label,
         * the one put later wins.
         */
        private HashMap<String, String> mAppLabelMap = new HashMap<>();
        /**
         * onCalculate waits on this monitor. onQueryFinish and cancel notify it.
         */
        private Object mSyncer = new Object();
        private IQueryCallBack.Stub mCallBack = new IQueryCallBack.Stub() {
            @Override
            public void onStartQuery(int count) throws RemoteException {

            }

            @Override
            public boolean onQueryItem(String path, int position) throws RemoteException {
                return false;
            }

            @Override
            public void onQueryItemEnd(String path, String label) throws RemoteException {

                if (!TextUtils.isEmpty(label)) {
                    String pkgName = mAppLabelMap.get(label);
                    // 检查是否是微信或QQ的特定目录
                    if (Customization.WECHAT_PKG_NAME.equals(pkgName)
                            && !mTransAppFolders.containsKey(pkgName)
                            && new File(StorageManagerCompat.EXTERNAL_ANDROID_DATA_WECHAT).exists()) {

                        LogUtils.d(TAG, "add wechat dir");
                        ArrayList<String> folderList = new ArrayList<>();
                        folderList.add(StorageManagerCompat.EXTERNAL_ANDROID_DATA_WECHAT);
                        mTransAppFolders.put(pkgName, folderList);
                        notifySuccessors(new Pair<>(pkgName, StorageManagerCompat.EXTERNAL_ANDROID_DATA_WECHAT));
                    }

                    if (Customization.QQ_PKG_NAME.equals(pkgName)
                            && !mTransAppFolders.containsKey(pkgName)
                            && new File(StorageManagerCompat.EXTERNAL_ANDROID_DATA_QQ).exists()) {

                        LogUtils.d(TAG, "add qq dir");
                        ArrayList<String> folderList = new ArrayList<>();
                        folderList.add(StorageManagerCompat.EXTERNAL_ANDROID_DATA_QQ);
                        mTransAppFolders.put(pkgName, folderList);
                        notifySuccessors(new Pair<>(pkgName, StorageManagerCompat.EXTERNAL_ANDROID_DATA_QQ));
                    }

                    File file = new File(path);
                    // subDir maybe not start with "/"
                    if (!file.exists()) {
                        file = new File(Environment.getExternalStorageDirectory(), path);
                    }
                    // An unknown label gives a null package, and its folder is dropped.
                    if (file.exists() && pkgName != null) {
                        ArrayList<String> folderList = mTransAppFolders.get(pkgName);
                        if (folderList == null) {
                            folderList = new ArrayList<>();
                            folderList.add(file.getAbsolutePath());
                            mTransAppFolders.put(pkgName, folderList);
                            LogUtils.d(TAG, "pkg=" + pkgName + ",folderList=" + folderList);
                            notifySuccessors(new Pair<>(pkgName, file.getAbsolutePath()));
                        } else {
                            // filter sub folder
                            // 滤掉重复的目录和子目录
                            if ((path.indexOf(File.separator) == -1 || !folderList.contains(file.getParent()))
                                    && !folderList.contains(file.getAbsolutePath())) {
                                folderList.add(file.getAbsolutePath());
                                notifySuccessors(new Pair<>(pkgName, file.getAbsolutePath()));
                            }
                        }
                    }
                }
            }

            @Override
            public void onQueryFinish() throws RemoteException {
                synchronized (mSyncer) {
                    // Wakes onCalculate, which is waiting on mSyncer while the query runs.
                    mSyncer.notify();
                }
            }
        };

        public AppFoldersGetter(Context context, boolean mIsFromMiAsist, OnSizePredictedListener onPredictListener){
            super(context, mIsFromMiAsist, onPredictListener);
        }

        /**
         * Also wakes a waiting onCalculate, so run can go on to send the done signal to its
         * successors.
         */
        public synchronized void cancel() {
            super.cancel();
            synchronized (mSyncer) {
                mSyncer.notify();
            }
        }

        /**
         * Builds the label map for every package except the two gallery package names skipped
         * here, then queries the service and waits for onQueryFinish. The lock is taken before
         * queryDirInfo, so a finish callback from another thread cannot notify before wait begins.
         * An empty folder list or a missing service skips the wait, and any exception is logged;
         * either way run then signals done.
         */
        public void onCalculate() {
            if (mIsCancelPredict) return;

            ArrayList<String> appFolderOnSdcard;
            for (String pkgName : mPkgList) {
                if (pkgName.equals("com.miui.gallery") || pkgName.equals("com.google.android.apps.photos")) {
                    continue;
                }
                String appLabel = Utils.getChinaLocalAppLabel(mContext, pkgName);
                mAppLabelMap.put(appLabel, pkgName);
            }

            if (mIsCancelPredict) return;

            appFolderOnSdcard = Utils.getAppFolderOnSdcard();

            synchronized (mSyncer) {
                try {
                    IDirParse dirParse = DirParseSDK.getInstance(mContext).getService();
                    LogUtils.d(TAG, "dirParse = " + dirParse);
                    if (!appFolderOnSdcard.isEmpty() && dirParse != null) {
                        dirParse.queryDirInfo(appFolderOnSdcard, mCallBack);
                        LogUtils.v(TAG, "doDirParseQuery WAIT");
                        mSyncer.wait();
                        LogUtils.v(TAG, "doDirParseQuery DONE");
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "doDirParseQuery exception", e);
                }
            }
        }

        public ArrayList<String> getAppFolders(String pkgName) {
            return mTransAppFolders.get(pkgName);
        }
    }

    /**
     * Receives discovered (package, folder) pairs and emits nothing itself. It uses the folders to
     * leave app-owned files out of the media totals.
     */
    private static class MediaSizeGetter extends SizeGetter<Pair<String, String>, Void> {
        /**
         * The four category keys name both the stored file lists and the media progress items.
         */
        private static final String IMAGE_KEY = "files_for_backup_5";
        private static final String AUDIO_KEY = "files_for_backup_6";
        private static final String VIDEO_KEY = "files_for_backup_7";
        private static final String DOC_KEY = "files_for_backup_8";

        /**
         * 40960 bytes, which is 40 KiB. Images smaller than this whose path contains a blacklisted
         * substring are dropped.
         */
        private static final int CACHE_IMAGE_SIZE_FILETER = 40960;

        /**
         * Released once by the discovery done signal or by cancel. start replaces it after a
         * cancelled run.
         */
        private CountDownLatch mLatch = new CountDownLatch(1);
        private HashMap<String, ArrayList<String>> mTransAppFolders = new HashMap<>();
        private HashMap<String, Long> mPredictedMediaSize = new HashMap<>();

        private static HashSet<String> sImgNameBlackList = new HashSet<>();
        static {
            sImgNameBlackList.add("cache");
            sImgNameBlackList.add("thumbnail");
        }

        public MediaSizeGetter(Context context, boolean mIsFromMiAsist, OnSizePredictedListener onSizePredictedListener) {
            super(context, mIsFromMiAsist, onSizePredictedListener);
        }

        /**
         * Collects folders per package under this monitor. isSdFileUseless reads the same map
         * under the same monitor. The done signal releases onCalculate.
         */
        public synchronized void onPredecessorResultGot(Pair<String, String> result, boolean all) {
            if (result != null) {
                ArrayList<String> folderList = mTransAppFolders.get(result.first);
                if (folderList == null) {
                    folderList = new ArrayList<>();
                    mTransAppFolders.put(result.first, folderList);
                }
                folderList.add(result.second);
            }

            if (all) {
                mLatch.countDown();
            }
        }

        /**
         * Used as the title of the placeholder progress item while this task is unfinished.
         */
        public String getDescription() {
            return BackupApp.getAppContext().getString(R.string.trans_calculating_media_description);
        }

        public synchronized void cancel() {
            super.cancel();
            mLatch.countDown();
        }

        /**
         * Scans images, audio, video and documents one after another, skipping any step once
         * cancelled. It then waits for folder discovery, because filtering needs the complete
         * folder map. Finally it filters and stores each list, publishes the four totals and sends
         * them as progress.
         */
        public void onCalculate() {
            // The listener below can only capture an effectively final local, so the key is
            // changed in place. Progress then reports under the category being scanned.
            final StringBuilder currentKey = new StringBuilder();

            StorageFileLoader.OnProgressListener progressListener = new StorageFileLoader.OnProgressListener() {
                @Override
                public void onProgress(String title) {
                    onMediaSizeGot(currentKey.toString(), title, 0);
                }
            };

            ArrayList<Pair<String, Long>> imageItems = new ArrayList<>();
            ArrayList<Pair<String, Long>> audioItems = new ArrayList<>();
            ArrayList<Pair<String, Long>> videoItems = new ArrayList<>();
            ArrayList<Pair<String, Long>> docItems = new ArrayList<>();

            Utils.clearFileLastModifySendMap();
            // These shared lists are filled by isSdFileUseless during filtering, so they are reset
            // before any filtering starts.
            BRService.videoFileWechatFilterList = new ArrayList<>();
            BRService.imageFileWechatFilterList = new ArrayList<>();
            BRService.mediaFileWechatFilterPath = new ArrayList<>();

            long tsImage = 0;
            long tsAudio = 0;
            long tsVideo = 0;
            long tsDoc = 0;

            if (!mIsCancelPredict) {
                long begin = SystemClock.elapsedRealtime();
                currentKey.setLength(0);
                currentKey.append(IMAGE_KEY);
                imageItems = StorageFileLoader.getImageItems(mContext, progressListener);
                tsImage = SystemClock.elapsedRealtime() - begin;
                LogUtils.d(TAG, "get image list");
            }

            if (!mIsCancelPredict) {
                long begin = SystemClock.elapsedRealtime();
                currentKey.setLength(0);
                currentKey.append(AUDIO_KEY);
                audioItems = StorageFileLoader.getAudioItems(mContext, progressListener);

                // The set removes duplicates between the two recorder sources before they are
                // appended to the audio list.
                HashSet<Pair<String, Long>> audioFileSet = new HashSet<>();
                audioFileSet.addAll(StorageFileLoader.getRecorderFiles(mContext, progressListener));
                audioFileSet.addAll(StorageFileLoader.getOldRecorderFiles(progressListener));
                audioItems.addAll(audioFileSet);

                tsAudio = SystemClock.elapsedRealtime() - begin;
                LogUtils.v(TAG, "get audio list");
            }

            if (!mIsCancelPredict) {
                long begin = SystemClock.elapsedRealtime();
                currentKey.setLength(0);
                currentKey.append(VIDEO_KEY);
                videoItems = StorageFileLoader.getVideoItems(mContext, progressListener);
                tsVideo = SystemClock.elapsedRealtime() - begin;
                LogUtils.v(TAG, "get video list");
            }

            if (!mIsCancelPredict) {
                long begin = SystemClock.elapsedRealtime();
                currentKey.setLength(0);
                currentKey.append(DOC_KEY);
                docItems = StorageFileLoader.getDocItems(mContext, progressListener);
                LogUtils.v(TAG, "get doc list");
                tsDoc = SystemClock.elapsedRealtime() - begin;
            }
            try {
                mLatch.await();
            } catch (InterruptedException e) {
                LogUtils.w(TAG, "interrupted while awaiting");
            }

            // Publishes the folders found for Customization.WECHAT_PKG_NAME. The value is null
            // when none were found.
            BRService.mediaFileWechatFilterPath = mTransAppFolders.get(Customization.WECHAT_PKG_NAME);
            // Only images get the small-cache-file filter.
            long tsImageSize = filterAndSave(imageItems, IMAGE_KEY, true);
            long tsAudioSize = filterAndSave(audioItems, AUDIO_KEY, false);
            long tsVideoSize = filterAndSave(videoItems, VIDEO_KEY, false);
            long tsDocSize = filterAndSave(docItems, DOC_KEY, false);
            LogUtils.v(TAG, String.format("image=(%d, %d), audio=(%d, %d), video=(%d, %d), doc=(%d, %d)",
                    tsImageSize, tsImage, tsAudioSize, tsAudio, tsVideoSize, tsVideo, tsDocSize, tsDoc));
            // Stores all four totals under this monitor and calls notifyAll, so
            // getPredictedMediaSize either sees none of the keys or all of them.
            synchronized(MediaSizeGetter.this) {
                mPredictedMediaSize.put(IMAGE_KEY, tsImageSize);
                mPredictedMediaSize.put(AUDIO_KEY, tsAudioSize);
                mPredictedMediaSize.put(VIDEO_KEY, tsVideoSize);
                mPredictedMediaSize.put(DOC_KEY, tsDocSize);
                notifyAll();
                mTotalSize = tsImageSize + tsAudioSize + tsVideoSize + tsDocSize;
            }

            // Final totals are sent with a null title and go through the outer throttle.
            onMediaSizeGot(IMAGE_KEY, null, tsImageSize);
            onMediaSizeGot(AUDIO_KEY, null, tsAudioSize);
            onMediaSizeGot(VIDEO_KEY, null, tsVideoSize);
            onMediaSizeGot(DOC_KEY, null, tsDocSize);
        }

        private void onMediaSizeGot(String exportKey, String fileTitle, long size) {
            ArrayList<TransSizeProgressItem> sizeProgressList = new ArrayList<>();
            TransSizeProgressItem item = new TransSizeProgressItem(exportKey, fileTitle, size);
            sizeProgressList.add(item);
            mOnSizePredictedListener.onMediaSizeGot(sizeProgressList);
        }

        /**
         * Keeps an item only if isSdFileUseless returns false and Utils.isInvalidName rejects
         * nothing. With the image flag set, small files with blacklisted names are also skipped.
         * Each kept item is added to the total and stored as a JSON object with path and size, and
         * the list is saved under the key. For example, (root/x/cache/a.jpg, 1000) is dropped as
         * an image but kept at 50000 bytes.
         */
        private long filterAndSave(ArrayList<Pair<String, Long>> items, String key, boolean correctCacheImage) {
            ArrayList<String> jsonResult = new ArrayList<>();
            long result = 0;
            for (Pair<String, Long> item : items) {
                if (!isSdFileUseless(item.first, item.second) && !Utils.isInvalidName(item.first)){
                    if (correctCacheImage && filtereddCacheImage(item.first, item.second)) {
                        continue;
                    }
                    result += item.second;
                    JSONObject json = new JSONObject();
                    try {
                        json.put("path", item.first);
                        json.put("size", item.second.longValue());
                        jsonResult.add(json.toString());
                    } catch (JSONException ignore) {
                    }
                }
            }

            BigDataTranser.setListFiles(mContext, key, jsonResult);
            return result;
        }

        /**
         * True only when both hold: the size is below 40960 and the path contains "cache" or
         * "thumbnail".
         */
        private boolean filtereddCacheImage(String filePath, long fileSize) {
            if (fileSize < CACHE_IMAGE_SIZE_FILETER) {
                for (String name : sImgNameBlackList) {
                    if (filePath.contains(name)) {
                        return true;
                    }
                }
            }
            return  false;
        }

        /**
         * Returns true to drop a file. Zero size, a null path or a path outside
         * Customization.SD_ROOT_PATH is dropped, and recorder files are kept. A file under the
         * Customization.WECHAT_PKG_NAME folders is kept and recorded as image or video if
         * MediaFile knows its type, and dropped otherwise. A file under any other package's folder
         * is dropped. Any other file is kept. The list check uses equals, so another package with
         * identical folders is treated the same way.
         */
        private synchronized boolean isSdFileUseless(String filePath, long fileSize) {
            if (fileSize==0 || filePath == null || !filePath.startsWith(Customization.SD_ROOT_PATH)) {
                return true;
            }
            //判断是否是录音文件
            if (filePath.startsWith(StorageManagerCompat.MIUI_RECORDER_FILE_PATH)){
                return false;
            }

            Collection<ArrayList<String>> folderList = mTransAppFolders.values();
            for (ArrayList<String> folders : folderList) {
                if (folders.equals(mTransAppFolders.get(Customization.WECHAT_PKG_NAME))) {
                    for (String folder : folders) {
                        if (filePath.startsWith(folder)) {
                            if (MediaFile.getFileType(filePath) != null){
                                if (MediaFile.isImageFileType(MediaFile.getFileType(filePath).fileType)){
                                    BRService.imageFileWechatFilterList.add(filePath);
                                    LogUtils.d("testImage","imageFileWechatFilterList add:"+filePath+",size="+BRService.imageFileWechatFilterList.size());
                                } else if (MediaFile.isVideoFileType(MediaFile.getFileType(filePath).fileType)){
                                    BRService.videoFileWechatFilterList.add(filePath);
                                    LogUtils.d("testImage","videoFileWechatFilterList add:"+filePath+",size="+BRService.videoFileWechatFilterList.size());
                                }
                                return false;
                            }
                            return true;
                        }
                    }
                }

                for (String folder : folders) {
                    if (filePath.startsWith(folder)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Blocks until the key has been stored or prediction is cancelled, and returns 0 after a
         * cancel. The key must be one of the four category keys, because any other key keeps
         * waiting until cancel.
         */
        public synchronized long getPredictedMediaSize(String key) {
            Long result = mPredictedMediaSize.get(key);
            while (result == null && !mIsCancelPredict) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    LogUtils.w(TAG, "interrupted while waiting for media size");
                }
                result = mPredictedMediaSize.get(key);
            }
            return result == null ? 0 : result;
        }
    }

    private static class AppSizeGetter extends SizeGetter<Void, Void> {
        private HashMap<String, Long> mPredictedDataSize = new HashMap<>();
        private HashMap<String, Long> mPredictedApkSize = new HashMap<>();
        /**
         * Handed to PackageSizeUtil.calculatePredictedSize. Cancel sets its value true and
         * notifies any thread waiting on this object.
         */
        private MutableBoolean mSyncer = new MutableBoolean(false);

        public AppSizeGetter(Context context, boolean mIsFromMiAsist, OnSizePredictedListener onPredictListener) {
            super(context, mIsFromMiAsist, onPredictListener);
        }

        public synchronized void cancel() {
            super.cancel();
            synchronized (mSyncer) {
                mSyncer.value = true;
                mSyncer.notify();
            }
        }

        /**
         * Sizes each package in list order and stops early on cancel. Each result is stored and
         * the totals updated under this monitor, and notifyAll wakes blocked getters. For example,
         * 10 MB of data plus a 5 MB apk adds 15 MB to mTotalSize. Progress is then sent for that
         * package.
         */
        public void onCalculate() {
            LogUtils.v(TAG, "AppSizeGetter");
            for (int i = 0; i < mPkgList.size() && !mIsCancelPredict; ++i) {
                String pkgName = mPkgList.get(i);
                long t = SystemClock.elapsedRealtime();
                Pair<Long, Long> sizeResult = PackageSizeUtil.calculatePredictedSize(mContext, pkgName, mSyncer);
                long dataSize = sizeResult.first;
                long apkSize = sizeResult.second;

                synchronized (AppSizeGetter.this) {
                    mPredictedDataSize.put(pkgName, dataSize);
                    mPredictedApkSize.put(pkgName, apkSize);
                    notifyAll();
                    mTotalSize += dataSize + apkSize;
                }

                ArrayList<TransSizeProgressItem> progressItems = new ArrayList<>();
                TransSizeProgressItem progressItem = new TransSizeProgressItem(pkgName, apkSize, dataSize);
                progressItems.add(progressItem);
                mOnSizePredictedListener.onAppSizeGot(progressItems);
            }
            LogUtils.v(TAG, "appSize sum=" + mTotalSize);
        }

        /**
         * Waits only while the value is missing and the task is unfinished, and ends the wait once
         * the value appears or prediction is cancelled. When no value arrives it logs and returns
         * 0. A package outside the started list therefore gets an answer only if the task is
         * already done or after a cancel.
         */
        public synchronized long getPredictedDataSize(String pkgName) {
            Long predictedSize = mPredictedDataSize.get(pkgName);
            if (predictedSize == null && !isDone()) {
                while (predictedSize == null && !mIsCancelPredict) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        LogUtils.e(TAG, "InterruptedException", e);
                    }
                    predictedSize = mPredictedDataSize.get(pkgName);
                }
            }
            if (predictedSize == null) {
                LogUtils.e(TAG, "has not got size for " + pkgName);
                predictedSize = new Long(0);
            }
            return predictedSize;
        }

        /**
         * Same waiting and fallback rules as getPredictedDataSize, over the apk sizes.
         */
        public synchronized long getPredictedApkSize(String pkgName) {
            Long predictedSize = mPredictedApkSize.get(pkgName);
            if (predictedSize == null && !isDone()) {
                while (predictedSize == null && !mIsCancelPredict) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        LogUtils.e(TAG, "InterruptedException", e);
                    }
                    predictedSize = mPredictedApkSize.get(pkgName);
                }
            }
            if (predictedSize == null) {
                LogUtils.e(TAG, "has not got size for " + pkgName);
                predictedSize = new Long(0);
            }
            return predictedSize;
        }
    }

    /**
     * Receives discovered (package, folder) pairs and sums the bytes of each package's folders
     * into mAppSdDataSize, first by a fast scan and otherwise by a breadth-first walk.
     */
    private static class AppSdDataSizeGetter extends SizeGetter<Pair<String, String>, Void> {
        /**
         * Two Workers go to the pool and the calling thread runs the third.
         */
        private static final int WORKER_CNT = 3;
        /**
         * fastVisit starts a new du command once the argument string reaches this many characters.
         */
        private static final int MAX_ARG_LENGTH = 20000;

        /**
         * Lowercased paths already queued. They stop the same folder, in any letter case, from
         * being counted twice.
         */
        private Set<String> mVisitedFolders = new HashSet<>();
        /**
         * Pending (package, folder) pairs. Workers take from the front and put subfolders at the
         * back.
         */
        private LinkedList<Pair<String, String>> mTransAppFolders = new LinkedList<>();
        private HashMap<String, Long> mAppSdDataSize = new HashMap<>();

        /**
         * Set by the discovery done signal. It ends the waits in onCalculate and in the Workers.
         */
        private boolean mAllAppFoldersGot;
        private ThreadPoolExecutor mExecutor;

        public AppSdDataSizeGetter(Context context, boolean mIsFromMiAsist, OnSizePredictedListener onSizePredictedListener, ThreadPoolExecutor executor) {
            super(context, mIsFromMiAsist, onSizePredictedListener);
            mExecutor = executor;
        }

        /**
         * Lowercases the folder and queues it only the first time it is seen, waking any waiter.
         * For example, "/Storage/A" after "/storage/a" is ignored.
         */
        public synchronized void onPredecessorResultGot(Pair<String, String> result, boolean all) {
            if (result != null) {
                String pkgName = result.first;
                String folder = result.second.toLowerCase();
                if (mVisitedFolders.add(folder)) {

                    mTransAppFolders.add(new Pair<>(pkgName, folder));
                    notifyAll();
                }
            }
            if (all) {
                mAllAppFoldersGot = true;
                notifyAll();
            }
        }

        public String getDescription() {
            return BackupApp.getAppContext().getString(R.string.trans_calculating_app_sd_description);
        }

        /**
         * Scans the folders found so far, then waits for discovery to finish and scans the rest.
         * If either fast scan fails, Workers walk the remaining queue instead. Afterwards every
         * listed package has an entry, 0 if nothing was found, and each one gets a final progress
         * item with finished set.
         */
        public void onCalculate() {

            long ts = SystemClock.elapsedRealtime();
            boolean fashVisitSuccess = tryFastVisit();
            if (fashVisitSuccess) {
                synchronized (this) {
                    while (!mAllAppFoldersGot && !mIsCancelPredict) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!mIsCancelPredict) {
                    fashVisitSuccess = tryFastVisit();
                }
            }

            // mTotalSize is cleared before the walk. Each Worker then adds the bytes it finds.
            if (!fashVisitSuccess && !mIsCancelPredict) {
                mTotalSize = 0;
                Future[] futures = new Future[WORKER_CNT - 1];
                for (int i = 0; i < futures.length; ++i) {
                    futures[i] = mExecutor.submit(new Worker());
                }
                // The current thread acts as the third worker and returns only when the queue is
                // empty and discovery is done, or on cancel. The futures are then awaited.
                new Worker().run();

                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException e) {
                        LogUtils.w(TAG, "exception while waiting for sddata future", e);
                    } catch (ExecutionException e) {
                        LogUtils.w(TAG, "exception while waiting for sddata future", e);
                    }
                }
            }

            // Covers every package in the list, so each one later has an entry and a final
            // progress item.
            for (String wechatPackage : mPkgList) {
                if (!mAppSdDataSize.containsKey(wechatPackage)) {
                    mAppSdDataSize.put(wechatPackage, 0L);
                }
            }

            long sizeSum = 0;
            for (Map.Entry<String, Long> item : mAppSdDataSize.entrySet()) {
                sizeSum += item.getValue();
                onSdDataSizeGot(item.getKey(), item.getValue(), true);
            }

            long costTime = SystemClock.elapsedRealtime() - ts;
            LogUtils.i(TAG, "AppSdDataSizeGetter sizeSum=" + sizeSum + ", costTime=" + costTime);
        }

        /**
         * Does not block: it returns whatever has been summed so far, or 0 for an unknown package.
         */
        public synchronized long getAppSdDataSize(String pkgName) {
            Long size = mAppSdDataSize.get(pkgName);
            if (size == null) size = new Long(0);
            return size;
        }

        private void onSdDataSizeGot(String exportKey, long size, boolean finished) {
            ArrayList<TransSizeProgressItem> sizeProgressList = new ArrayList<>();
            TransSizeProgressItem item = new TransSizeProgressItem(exportKey, size, finished);
            sizeProgressList.add(item);
            mOnSizePredictedListener.onSdDataSizeGot(sizeProgressList);
        }

        /**
         * Swaps the pending queue out under the lock, so folders that arrive during the scan go
         * into a fresh queue. A failed batch is put back for the Workers. With nothing pending it
         * returns true.
         */
        private boolean tryFastVisit() {
            LinkedList<Pair<String, String>> transAppFolders;
            synchronized (AppSdDataSizeGetter.this) {
                if (!mTransAppFolders.isEmpty()) {
                    transAppFolders = mTransAppFolders;
                    mTransAppFolders = new LinkedList<>();
                } else {
                    transAppFolders = null;
                }
            }

            boolean success = true;
            if (transAppFolders != null && !transAppFolders.isEmpty()) {
                success = newFashVisit(transAppFolders);

                if (!success) {
                    synchronized (AppSdDataSizeGetter.this) {
                        mTransAppFolders.addAll(transAppFolders);
                    }
                }
                LogUtils.i(TAG, "fastVisit succ=" + success);
            }
            return success;
        }

        /**
         * Appends paths into "du -s" commands, flushing when the string reaches MAX_ARG_LENGTH or
         * the last folder is added. For each output line the leading digits are taken as
         * kibibytes, and the rest is matched case-insensitively to a queued folder, adding to that
         * package. It returns false on an IOException and true once any command's output has been
         * read.
         */
        private boolean fastVisit(LinkedList<Pair<String, String>> transAppFolders) {
            StringBuilder cmd = new StringBuilder();
            boolean hasValidResult = false;

            for (int i = 0; i < transAppFolders.size(); i++) {
                cmd.append(" ").append(transAppFolders.get(i).second);
                if (cmd.length() >= MAX_ARG_LENGTH || i + 1 >= transAppFolders.size()) {
                    BufferedReader in = null;
                    try {
                        String duCmd = "du -s " + cmd.toString();
                        cmd.setLength(0);
                        Process process = Runtime.getRuntime().exec(duCmd);
                        in = new BufferedReader(new InputStreamReader(process.getInputStream()));

                        String line;
                        while ((line = in.readLine()) != null) {
                            line = line.trim();

                            long size = 0;
                            int p = 0;
                            for (; p < line.length(); ++p) {
                                char ch = line.charAt(p);
                                if ('0' <= ch && ch <= '9') {
                                    size = size * 10 + ch - '0';
                                } else {
                                    break;
                                }
                            }
                            // For example, "2048 /sdcard/a" gives 2048 * 1024 = 2097152 bytes. A
                            // line with no path after the digits is skipped.
                            size *= 1024;

                            if (p < line.length()) {
                                String absolutePath = line.substring(p).trim();
                                for (int j = 0; j < transAppFolders.size(); ++j) {
                                    if (absolutePath.equalsIgnoreCase(transAppFolders.get(j).second)) {
                                        synchronized (AppSdDataSizeGetter.this) {
                                            Long oldSize = mAppSdDataSize.get(transAppFolders.get(j).first);
                                            if (oldSize == null) oldSize = 0L;
                                            mAppSdDataSize.put(transAppFolders.get(j).first, size + oldSize);
                                        }
                                        mTotalSize += size;

                                        LogUtils.i(TAG, "got size, pkg=" + transAppFolders.get(j).first + ", path=" + transAppFolders.get(j).second + ", size=" + size);
                                        break;
                                    }
                                }
                            }
                        }

                        hasValidResult = true;

                    } catch (IOException e) {
                        LogUtils.w(TAG, "IOException while du", e);
                        return false;
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                            LogUtils.w(TAG, "IOException while close", e);
                        }
                    }
                }
            }
            return hasValidResult;
        }

        /**
         * Sums each folder in turn with FileInfoConcurrentStatistics, adding the byte count (the
         * first of the pair) to the package total and to mTotalSize. The file count is not used.
         * It returns true after the last folder.
         */
        private boolean newFashVisit(LinkedList<Pair<String, String>> transAppFolders) {
            for (int i = 0; i < transAppFolders.size(); i++) {
                String absolutePath = transAppFolders.get(i).second;
                LogUtils.i(TAG, "current visit dir : " + absolutePath);
                Pair<Long, Long> result = FileInfoConcurrentStatistics.getFileSizeAndCount(absolutePath);

                Long oldSize = mAppSdDataSize.get(transAppFolders.get(i).first);
                if (oldSize == null) {
                    oldSize = 0L;
                }
                mAppSdDataSize.put(transAppFolders.get(i).first, result.first + oldSize);
                mTotalSize += result.first;
            }
            return true;
        }

        /**
         * Each pass takes one folder from the shared queue, sums only its direct files and puts
         * its subfolders back in the queue under the same package. The Workers together therefore
         * walk every tree breadth first.
         */
        private class Worker implements Runnable {

            public void run() {
                LogUtils.i(TAG, "AppSdDataSizeGetter Worker starts");
                while (true) {
                    Pair<String, String> transFolderItem;
                    synchronized (AppSdDataSizeGetter.this) {
                        // Stops on cancel, or when the queue is empty and discovery is done. An
                        // empty queue before then means waiting for new folders.
                        if (mIsCancelPredict) {
                            // 如果取消
                            return;
                        }
                        if (mTransAppFolders.isEmpty()) {
                            if (mAllAppFoldersGot) {
                                // 发现找完全部目录了
                                return;
                            } else {
                                try {
                                    // 休眠（备份流程还没产生新目录）
                                    AppSdDataSizeGetter.this.wait();
                                } catch (InterruptedException e) {
                                    LogUtils.w(TAG, "interrupted while waiting for app folders", e);
                                }
                                // After waking there is nothing to process yet, so the loop runs
                                // again and checks the queue under the lock.
                                transFolderItem = null;
                            }
                        } else {
                            // 取出来第一个备份目录
                            transFolderItem = mTransAppFolders.removeFirst();
                        }
                    }

                    if (transFolderItem != null) {
                        ArrayList<String> transAppSubFolders = new ArrayList<>();
                        long size = visit(transFolderItem.first, transFolderItem.second, transAppSubFolders);

                        synchronized (AppSdDataSizeGetter.this) {
                            Long oldSize = mAppSdDataSize.get(transFolderItem.first);
                            if (oldSize == null) oldSize = 0L;
                            long fixedSize = size + oldSize;

                            mAppSdDataSize.put(transFolderItem.first, fixedSize);
                            for (String appSubFolder : transAppSubFolders) {
                                Pair<String, String> pair = new Pair<>(transFolderItem.first, appSubFolder);
                                mTransAppFolders.add(pair);
                            }
                            AppSdDataSizeGetter.this.notifyAll();

                            // 更新总体大小
                            mTotalSize += fixedSize - (oldSize == null ? 0 : oldSize);
                            size = fixedSize;
                        }

                        // Sends the package's running total as an unfinished item through the
                        // outer throttle.
                        onSdDataSizeGot(transFolderItem.first, size, false);
                    }
                }
            }

            /**
             * A regular file counts its own length and a missing path counts 0. For a directory,
             * the direct file lengths are summed and each subdirectory is added to subDirs. A null
             * listing counts 0.
             */
            private long visit(String exportKey, String dirName, ArrayList<String> subDirs) {
                long size = 0;
                ArrayList<File> leafFiles = new ArrayList<>();

                File dir = new File(dirName);
                if (dir.exists()) {
                    if (dir.isDirectory()) {
                        File[] files = dir.listFiles();
                        if (null != files) {
                            for (File subFile : files) {
                                if (subFile.isDirectory()) {
                                    subDirs.add(subFile.getAbsolutePath());
                                } else {
                                    leafFiles.add(subFile);
                                }
                            }
                        }

                        for (File subFile : leafFiles) {
                            size += subFile.length();
                        }
                    } else {
                        size += dir.length();
                    }
                }
                return size;
            }
        }
    }

    /**
     * Consumes the done signals of its predecessors and produces no size of its own. When it
     * finishes, the whole prediction is over.
     */
    private static class WaitForAllGetter extends SizeGetter<Object, Void> {
        private CountDownLatch mLatch;
        private int mPredecessorCount;

        public WaitForAllGetter(Context context, boolean mIsFromMiAsist, int predecessorCount, OnSizePredictedListener onPredictListener) {
            super(context, mIsFromMiAsist, onPredictListener);
            this.mLatch = new CountDownLatch(predecessorCount);
            this.mPredecessorCount = predecessorCount;
        }

        /**
         * Only done signals count. The intermediate folder pairs from discovery are ignored.
         */
        public void onPredecessorResultGot(Object result, boolean all) {
            if (all)
                mLatch.countDown();
        }

        /**
         * Counting down mPredecessorCount times empties the latch whatever remains. Countdowns on
         * an empty latch have no effect, and onCalculate is released.
         */
        public synchronized void cancel() {
            super.cancel();
            for (int i = 0; i < mPredecessorCount; ++i) {
                mLatch.countDown();
            }
        }

        /**
         * The finally block sends the done callback after normal completion, an interrupt or a
         * cancel alike.
         */
        public void onCalculate() {
            try {
                mLatch.await();
            } catch (InterruptedException e) {
                LogUtils.i(TAG, "interrupted while waiting for getters");
            } finally {
                mOnSizePredictedListener.onPredictSizeDone();
            }
        }
    }

    /**
     * run calls onCalculate, records the time taken, sends the done signal to the successors, then
     * marks the task done and wakes threads waiting on its monitor.
     */
    private static abstract class SizeGetter<Params, Result> implements Runnable {
        /**
         * Built from the outer tag and the subclass's simple name. For the anonymous waiter
         * subclass the simple name is empty, so its tag ends with the colon.
         */
        protected String TAG;

        protected Context mContext;
        protected ArrayList<String> mPkgList;
        private ArrayList<SizeGetter<Result, ?>> mSuccessors = new ArrayList<>();

        /**
         * Read by isDone without a lock. run sets it under the monitor, and start clears it
         * directly after a cancelled run.
         */
        private volatile boolean mDone;
        protected volatile boolean mIsCancelPredict;
        protected OnSizePredictedListener mOnSizePredictedListener;
        protected long mTotalSize;
        private long mTimeCost;

        protected boolean mIsFromMiAsist;

        public SizeGetter(Context context, boolean isFromMiAsist, OnSizePredictedListener onSizePredictedListener){
            this.mContext = context;
            this.mIsFromMiAsist = isFromMiAsist;
            this.mOnSizePredictedListener = onSizePredictedListener;
            this.TAG = OUTER_TAG + ":" + getClass().getSimpleName();
        }

        public void setPackageList(ArrayList<String> pkgList) {
            mPkgList = pkgList;
        }

        public boolean isDone() {
            return mDone;
        }

        public long getTotalSize() {
            return mTotalSize;
        }

        public long getTimeCost() {
            return mTimeCost;
        }

        public void setIsCancelPredict(boolean mIsCancelPredict) {
            this.mIsCancelPredict = mIsCancelPredict;
        }

        /**
         * notifyAll wakes every thread waiting on this task's monitor, including the media and
         * package size getters and the per-app storage waits, so they can check the flag.
         */
        public synchronized void cancel() {
            mIsCancelPredict = true;
            notifyAll();
        }

        /**
         * Null means no placeholder progress while this task runs.
         */
        public String getDescription() {
            return null;
        }

        public synchronized void addSuccessor(SizeGetter<Result, ?> successor) {
            mSuccessors.add(successor);
        }

        /**
         * The default ignores results. Only tasks that are successors override it.
         */
        public void onPredecessorResultGot(Params result, boolean all) {}

        /**
         * Runs each successor's handler on the calling thread while holding this task's monitor.
         * The successors' own synchronized handlers also take their own monitors.
         */
        private synchronized void notifySuccessors(Result result, boolean done) {
            for (SizeGetter<Result, ?> successor : mSuccessors) {
                successor.onPredecessorResultGot(result, done);
            }
        }

        /**
         * Intermediate results always carry done=false. Only run sends the final done signal, with
         * a null result.
         */
        protected synchronized void notifySuccessors(Result result) {
            notifySuccessors(result, false);
        }

        /**
         * The done signal reaches the successors before mDone is set. Only then are this task's
         * waiters woken.
         */
        public void run() {
            LogUtils.v(TAG, "SizeGetter starts");
            long ts = SystemClock.elapsedRealtime();
            onCalculate();
            mTimeCost = SystemClock.elapsedRealtime() - ts;
            notifySuccessors(null, true);
            synchronized(this) {
                mDone = true;
                notifyAll();
            }
            LogUtils.v(TAG, "SizeGetter timecost=" + mTimeCost + ", totalSize=" + getTotalSize());
        }

        protected abstract void onCalculate();
    }
}
