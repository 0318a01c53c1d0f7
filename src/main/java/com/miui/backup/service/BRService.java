/*
 * Runs one backup or restore task at a time as an Android service, on a worker thread started by
 * startBackup or startRestore, for local storage, a router share (type 2), a device-to-device
 * transfer (type 3) or NAS (type 6). Tasks arrive as CMD_BACKUP or CMD_RESTORE intents built by
 * the static start*Command helpers, or through the binder made in onCreate. BRManager's per-item
 * callbacks land in mBackupRestoreListener and update the item at mRunningItemIndex. State and
 * progress go to IBRServiceListener clients through mRemoteCallbackList and to a multi-process
 * preference file. Transfers bind TransFileService, whose progress callback feeds item progress
 * and hands received files to the restore loop.
 */
package com.miui.backup.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.miui.backup.ArchiveHelper;
import com.miui.backup.BigDataTranser;
import com.miui.backup.Customization;
import com.miui.backup.MiStatHelper;
import com.miui.backup.R;
import com.miui.backup.SmbMountManager;
import com.miui.backup.SysUtils;
import com.miui.backup.TransVersion;
import com.miui.backup.Utils;
import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.data.ReceivedFileInfo;
import com.miui.backup.data.TransDeviceInfo;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.nas.NASBackupDataCenter;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.winzipaes.EncryptPassword;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import miui.app.backup.BackupManager;
import miui.app.backup.IBackupServiceStateObserver;
import miui.media.MiuiMediaScannerUtil;
import miui.net.ConnectivityHelper;
import miui.os.Build;
import miui.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * backupPackages and restoreFiles refuse to start unless mState is STATE_IDLE, and each finished
 * task ends in handleTaskFinish, which posts the result notification and calls stopSelf. The
 * fields below are shared between binder threads, the main thread (handler, receiver, service
 * connection) and the single task thread; only mState is read and written under a lock (mSyncer).
 */
public class BRService extends Service {
    private static final String TAG = "Backup:BRService";
    public static final String CMD_BACKUP = "com.miui.backup.service.BRService.CMD_BACKUP";
    public static final String EXTRA_NEED_ENCRYPT = "extra_need_encrypt";
    public static final String EXTRA_IS_AUTO_BACKUP = "extra_is_auto_backup";
    public static final String EXTRA_BRITEMS = "extra_britems";
    public static final String EXTRA_BAKFILES_TYPE = "extra_bakfiles_type";
    public static final String EXTRA_BASE_PATH = "extra_base_path";
    public static final String EXTRA_RECV_VERSION = "extra_recv_version";

    /**
     * Values of mState. checkState accepts a new task only in STATE_IDLE, which onDestroy
     * restores; the task threads keep STATE_BACKUP or STATE_RESTORE through their final stage.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_BACKUP = 3;
    public static final int STATE_RESTORE = 4;

    /**
     * Values of mWorkingStage, sent to listeners with every change. isWorkingStage counts only
     * STAGE_FINISHED, STAGE_ABORTED and STAGE_ERROR as ended, so STAGE_ABORTING and the transfer
     * stages still count as working, which keeps the service alive on unbind and the preference
     * flag set.
     */
    public static final int STAGE_SERVICE_STARTING = 0;
    public static final int STAGE_WAITING_BMS = 1;
    public static final int STAGE_RUNNING = 2;
    public static final int STAGE_FINISHED = 3;
    public static final int STAGE_ABORTED = 4;
    public static final int STAGE_ABORTING = 10;
    public static final int STAGE_ENCRYPTING = 5;
    public static final int STAGE_ERROR = 6;
    public static final int STAGE_FILESYSTEM_MOUNTING = 7;
    public static final int STAGE_STARTING_TRANS = 8;
    public static final int STAGE_WAITING_FOR_TRANSING_COMPLETE = 9;
    public static final int STAGE_SENDER_TRANSING_COMPLETED = 11;

    /**
     * Task-level error codes kept in mLastError. Once one is nonzero, setState and
     * abortBackupAndRestore leave it in place, so listeners see the first cause rather than a
     * later one. getErrStringRes turns them into notification text, and ERR_NONE and ERR_UNKNOWN
     * map to no text. Item-level codes in BRItem.error are a separate numbering.
     */
    public static final int ERR_NONE = 0;
    public static final int ERR_ENCRYPT = 1;
    public static final int ERR_LOW_STORAGE = 2;
    public static final int ERR_USER_ABORT = 3;
    public static final int ERR_ENCRYPT_NO_NETWORK = 4;
    public static final int ERR_FILESYSTEM_MOUNT = 5;
    public static final int ERR_UNKNOWN = 6;
    public static final int ERR_REMOTE_DISCONNECTED = 7;
    public static final int ERR_ROUTER_DISCONNECTED = 8;

    public static final String EXTRA_DESCRIPTOR = "extra_descriptor";

    /**
     * Storage roots as they appear in a sending device's paths; normalizeAbsolutePath strips one
     * of them plus the next path segment and re-roots the rest under this device's external
     * storage.
     */
    private static String[] PREFIX_ABSOLUTE_PATH = {"/storage/emulated/", "/storage/sdcard"};

    public static final String CMD_RESTORE = "com.miui.backup.service.BRService.CMD_RESTORE";

    /**
     * String resource ids reused as notification ids. The working notification goes through
     * startForeground and is removed by stopForeground; the finish notification is posted with
     * notify, so it stays after the service stops, and showWorkingNotification cancels a leftover
     * one when the next task starts.
     */
    public static final int NOTIFICATION_ID_FINISH = R.string.local_app_name;
    private static final int NOTIFICATION_ID_WORKING = R.string.app_name;

    /**
     * Preference file that other processes read (MODE_MULTI_PROCESS, written with commit): whether
     * a task is working, the last mState, the router BSSID the router checks compare against, and
     * the USB storage UUID of a task a USB screen started.
     */
    private static final String PREFERENCE_NAME = "com.miui.backup.service.BRService_preferences";
    private static final String PREF_KEY_ISWORKING = "pref_key_isworking";
    private static final String PREF_KEY_BRSERVICE_STATE = "pref_key_brservice_state";
    private static final String PREF_KEY_ROUTER_BSSID = "pref_key_router_bssid";
    private static final String PREF_KEY_USB_UUID = "pref_key_usb_uuid";

    /**
     * Read and written under mSyncer in getState and setState; checkState, the abort path and the
     * callbacks read it without the lock.
     */
    private int mState = STATE_IDLE;
    private int mWorkingStage = STAGE_SERVICE_STARTING;
    private int mLastError = ERR_NONE;
    /**
     * Set by abortBackupAndRestore or by a failed start-up check. Every loop and wait of the task
     * re-checks it, and the task's final stage becomes STAGE_ABORTED when it is set and no error
     * code was recorded.
     */
    private boolean mIsAborted = false;
    /**
     * Start time of the task in milliseconds. For a backup it also names the root folder
     * (generateBakRootFileName) and is the date written into descript.xml; the finish statistics
     * report the time elapsed since it.
     */
    private long mCurrentDate;
    /**
     * Largest predicted size of one item, taken from the sender's descriptor on restore or from
     * prepareTransDescriptor on backup; a transfer does not start when free storage is below it.
     */
    private long mTransSingleItemMaxSize;

    /**
     * Root folder of the running backup: the base path plus a name generated from mCurrentDate.
     * Transfer progress treats files directly in it as backup files (findTransingIndex) and
     * deletes them once sent; the end of a transfer backup, an abort or a backup with no
     * successful item deletes the folder.
     */
    private String mCurrentBackupRootPath;
    /**
     * Items of the current task, replaced by each new task; for a transfer restore
     * prepareRestoringItems fills it from the received descriptor.
     */
    private ArrayList<BRItem> mBRItems;
    /**
     * Index into mBRItems of the item the task loop is handling, -1 outside the loop. Every
     * callback of mBackupRestoreListener indexes mBRItems with it, so those callbacks are only
     * valid while the loop is inside backupPackage or restorePackage.
     */
    private int mRunningItemIndex = -1;
    /**
     * Receives BRManager's per-item callbacks for the item at mRunningItemIndex and forwards them
     * to the remote listeners; onError translates the backup service's error numbers into
     * BRItem.error values and onBackupDataTransaction writes the backup stream to the item's file.
     */
    private BackupManager.BackupRestoreListener mBackupRestoreListener = new BackupManager.BackupRestoreListener() {
        public void onBackupStart(String pkg, int feature) {
            mBRItems.get(mRunningItemIndex).state = 2;
            notifyItemTaskStart(pkg, feature);
        }

        // Copies the backup stream from the pipe into item.bakFilePath in 1 KB reads, after
        // creating the parent folders and the file through makeDirs and createFile, which on a
        // router share (type 2) run on a helper thread and fail when the router is gone.
        // item.error is cleared first, so an earlier error of this item is dropped.
        public void onBackupDataTransaction(String pkg, int feature, ParcelFileDescriptor data) {
            BRItem item = mBRItems.get(mRunningItemIndex);
            item.error = 0;
            FileOutputStream fos = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(data.getFileDescriptor());
                File bakFile = new File(item.bakFilePath);
                if (!bakFile.getParentFile().exists()) {
                    makeDirs(bakFile.getParentFile());
                }
                createFile(bakFile);
                fos = new FileOutputStream(bakFile);
                byte[] b = new byte[1024];
                int read;
                while ((read = fis.read(b)) > 0) {
                    // After an abort the reading goes on but nothing is written, so the other end
                    // of the pipe can finish writing instead of stalling on a full pipe.
                    if (!mIsAborted) {
                        fos.write(b, 0, read);
                    }
                }
                // mLastError becomes ERR_LOW_STORAGE when the storage monitor aborts the task; the
                // item is then marked with error 3, so the backup loop treats it as failed and
                // deletes its file, or sends an error file in a transfer.
                if (mLastError == ERR_LOW_STORAGE) {
                    item.error = 3;
                }
            } catch (IOException e) {
                Log.w(TAG, "Exception when onBackupDataTransaction try to release all the datas", e);
                // Drain the remaining data so the writing side is not left blocked
                if (fis != null) {
                    byte[] b = new byte[1024];
                    try {
                        while (fis.read(b) > 0) {
                        }
                    } catch (IOException e1) {
                        Log.w(TAG, "Exception when releasing datas", e1);
                    }
                }
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    // A failed close also counts as error 3, which sends the item down the failed
                    // path of the backup loop.
                    item.error = 3;
                    Log.e(TAG, "close Exception", e);
                }
            }
        }

        public void onBackupEnd(String pkg, int feature) {
            notifyItemTaskEnd(pkg, feature);
        }

        // Maps the backup service's error number to BRItem.error: 1 and 2 become 1, 3 becomes 2, 4
        // becomes 5, 5 becomes 6, 6 becomes 7, and anything else is kept. For example the restore
        // loop reports a missing backup file as 6, so item.error is 7 here; the loop then
        // overwrites it with 9 right after.
        public void onError(String pkg, int feature, int err) {
            Log.w(TAG, "onBackupError pkg = " + pkg + " feature = " + feature + " err = " + err);
            BRItem item = mBRItems.get(mRunningItemIndex);
            item.error = err;
            switch (err) {
                case 1:
                case 2:
                    item.error = 1;
                    break;
                case 3:
                    item.error = 2;
                    break;
                case 4:
                    item.error = 5;
                    break;
                case 5:
                    item.error = 6;
                    break;
                case 6:
                    item.error = 7;
                    break;
                default:
                    break;
            }
            notifyItemTaskError(pkg, feature, item.error);
        }

        public void onRestoreStart(String pkg, int feature) {
            mBRItems.get(mRunningItemIndex).state = 2;
            notifyItemTaskStart(pkg, feature);
        }

        public void onRestoreProgress(String pkg, int feature, long size) {
            notifyProgressChange(pkg, feature, size);
        }

        public void onRestoreEnd(String pkg, int feature) {
            notifyItemTaskEnd(pkg, feature);
        }

        // A total of -1 keeps the previous item.totalSize, while the completed size is always
        // replaced. FakeBackupListenerImp adds to the same completedSize.
        public void onCustomProgressChange(String pkg, int feature, int progType, long prog, long total) {
            BRItem item = mBRItems.get(mRunningItemIndex);
            item.progType = progType;
            if (total != -1) {
                item.totalSize = total;
            }
            item.completedSize = prog;
            notifyItemCustomProgressChange(pkg, feature, progType, prog, total);
        }
    };
    /**
     * Remote listeners of the binder. Each notify method holds this object's lock around
     * beginBroadcast and finishBroadcast, because a RemoteCallbackList allows only one broadcast
     * at a time and the task thread, the transfer callbacks and binder calls all notify.
     */
    private RemoteCallbackList<IBRServiceListener> mRemoteCallbackList;

    /**
     * Index of the item the file now in transfer belongs to, looked up once per file by
     * findTransingIndex and reset to -1 when that file finishes; -1 during a file means it is a
     * data file, attributed through findSdTransingIndex instead.
     */
    private int mTransingIndex = -1;
    private int mTransingFilesCount;
    /**
     * Byte totals used by computeRemainingTime: the base pair covers the items' backup files, the
     * sd pair their data files. updateItemTransingState and updateSdTransing add each change in an
     * item's completed size to the completed values.
     */
    private long mTransBaseTotalSize;
    private long mTransBaseCompletedSize;
    private long mTransSdTotalSize;
    private long mTransSdCompletedSize;
    /**
     * Wall-clock time the transfer started, 0 until then; computeRemainingTime waits for a nonzero
     * value and getTransingUsedTime measures from it.
     */
    private long mTransingStartTime;

    /**
     * Both the monitor and the result flag of the router file operations (copyFile, makeDirs,
     * deleteFile, createFile, writeBackupDescript): the caller waits on it, the helper thread sets
     * true on success, and NetworkStateReceiver sets false and wakes the caller when the router is
     * lost.
     */
    private AtomicBoolean mFileOpLatch = new AtomicBoolean(false);

    private Object mSyncer = new Object();
    private BRManager mBRManager;
    private Binder mBinder;
    /**
     * Plain password of the task: generated for an encrypted backup, or decrypted from the
     * descriptor's encryptedPwd on restore; passed to BRManager with every item.
     */
    private String mPasswd;
    /**
     * Target kind from EXTRA_BAKFILES_TYPE: in the checks below 2 is a router share, 3 a transfer
     * and 6 NAS; the router file helpers and NetworkStateReceiver branch on it.
     */
    private int mBakFilesType;
    /**
     * Descriptor of the restore, given with the intent or built by prepareRestoringItems for a
     * transfer; its encryptedPwd decides whether the restore needs a password.
     */
    private BackupDescriptor mBackupDescriptor;
    /**
     * True while the task is a device-to-device transfer (mBakFilesType 3); set at the start of
     * each task thread and read by the notifications, the abort path and the transfer callbacks.
     */
    private boolean mIsTransingTask;
    private String mEncryptedPasswd;
    /**
     * Binder of TransFileService, set in onServiceConnected and cleared in unbindTransFileService,
     * both under mTransSyncer.
     */
    private ITransFileService mTransFileService;
    private Object mTransSyncer = new Object();
    /**
     * Listener registered with TransFileService on connect; a new one is made on every bind and
     * unregistered on unbind.
     */
    private ITransFileServiceListener.Stub mTransListener;
    /**
     * 2 once the user has asked to abort the running task, else 0. Listeners get it with every
     * state change.
     */
    private int mUserInterruptAction = 0;
    /**
     * Items and options the NAS transfer service passes when it binds; nasItems falls back to
     * copies of NASBackupDataCenter's task items when no items were passed.
     */
    private ArrayList<BRItem> mNasItems;
    private boolean mNasIsAutoBackup;
    private String mNasDescriptorDir;
    /**
     * Set through the binder by setSuspendState; while true, waitForNasItemDownloaded keeps
     * polling without taking items.
     */
    private volatile boolean mIsSuspended;
    /**
     * Descriptor read by startNASRestore; startSingleTaskRestore restores with it, and its
     * encryptedPwd decides whether a password is needed.
     */
    private BackupDescriptor mNasRestoreDescriptor;
    /**
     * The items the backup loop has finished so far, as listed in descript.xml.
     */
    private volatile ArrayList<BRItem> mFinishedItems;
    /**
     * Paths of WeChat media files found by the size getter, and WeChat's own folders; media under
     * them travels with the WeChat item instead of as separate media.
     */
    public static ArrayList<String> imageFileWechatFilterList = new ArrayList<>();
    public static ArrayList<String> videoFileWechatFilterList = new ArrayList<>();
    public static ArrayList<String> mediaFileWechatFilterPath = new ArrayList<>();
    /**
     * True from onServiceConnected until TransFileService reports the remote device lost;
     * getTransRestoringItemFile stops waiting for files once it is false.
     */
    private boolean mIsRemoteDeviceConnected;
    /**
     * Files received during a transfer restore and not yet claimed, added by
     * onTransingFileReceived and taken by getTransRestoringItemFile, both under mReceivingSyncer,
     * which is also the monitor the restore thread waits on.
     */
    private ArrayList<ReceivedFileInfo> mReceivedRestoringItemFiles;
    /**
     * Folder of descript.xml on the sending device, set when the descriptor is claimed. Received
     * files in this folder are item backup files for the restore loop; files elsewhere are data
     * files moved into place on arrival.
     */
    private String mRemoteDescriptorDir;
    /**
     * Sum of the sizes of transferred files that completed (state 3); returned by
     * getTransingTotalSize and reported in the finish statistics.
     */
    private long mTransRealCompletedSize;
    private Object mReceivingSyncer = new Object();
    /**
     * Becomes true when prepareRestoringItems ends, with or without a descriptor;
     * findTransingIndex and findSdTransingIndex wait on it while mBRItems is still null.
     */
    private AtomicBoolean mBRItemSyncer = new AtomicBoolean(false);
    /**
     * The restore loop waits on this monitor after an app item with data files while the flag is
     * true.
     */
    private AtomicBoolean mArchiveSyncer = new AtomicBoolean(false);
    /**
     * Transfer protocol version of the receiving device, from EXTRA_RECV_VERSION (-1 when absent);
     * TransVersion.isUsingPakFile decides from it whether transSdDatas builds pak files or zip
     * files.
     */
    private int mTransingRecvVersion;
    private PowerManager.WakeLock mWakeLock;
    private NotificationManager mNotificationManager;
    /**
     * Package name to input method id, captured at the start of each task by getInputMethodPkgs;
     * isCurrentInputMethod and setCurrentInputMethod use it around each item.
     */
    private HashMap<String, String> mInputMethodPkgs;
    private SmbMountManager mSmbMountManager;
    private PackageManager mPackageManager;
    private NetworkStateReceiver mNetworkStateReceiver;

    /**
     * Remaining-time estimate: a step of 30000 ms for adjusting it, a predicted speed of 1000
     * bytes per millisecond for the first guess, and a delay of 5000 ms used for both the update
     * tick and the disconnect timer.
     */
    private static final long TRANS_RECTIFY_REMATNING_TIME = 30000;
    private static final long TRANS_SPEED_PMS_PREDICTED = 1000;
    private static final int MSG_UPDATE_REMAINING_TIME = 1;
    private static final int MSG_RESTORING_INTERRUPTED = 2;
    private static final int DELAY_UPDATE_REMIN_TIME = 5 * 1000;
    private long mRemainingTime;
    /**
     * Flag and monitor for the end of a transfer backup: waitingForAllTransingTaskEnd waits on it,
     * the progress callback sets it when a root-folder file finishes with an empty sending queue
     * during STAGE_WAITING_FOR_TRANSING_COMPLETE, and abortBackupAndRestore sets it to release the
     * wait.
     */
    private AtomicBoolean mIsLastSendingFileCompleted = new AtomicBoolean(false);

    /**
     * Main-thread handler. MSG_UPDATE_REMAINING_TIME re-posts itself every 5 s while the stage is
     * a working one and the task is not aborted; MSG_RESTORING_INTERRUPTED wakes threads waiting
     * on mReceivingSyncer so they re-check mIsRemoteDeviceConnected and mIsAborted.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_REMAINING_TIME:
                    computeRemainingTime();
                    if (isWorkingStage(mWorkingStage) && !mIsAborted) {
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_REMAINING_TIME, DELAY_UPDATE_REMIN_TIME);
                    }
                    break;
                case MSG_RESTORING_INTERRUPTED:
                    synchronized (mReceivingSyncer) {
                        mReceivingSyncer.notifyAll();
                    }
                    break;
            }
        }

        // Moves mRemainingTime toward the time projected from the speed so far, by at most +30 s
        // or -60 s per call, so the shown value does not jump. Example: 20 MB done in 100 s with
        // 60 MB left projects 60e6*100000/20e6 = 300000 ms; the first guess is 60e6/1000 = 60000
        // ms, raised to 90000 ms on this call and by 30000 ms on each later tick until it meets
        // the projection.
        private void computeRemainingTime() {
            long totalSize = mTransBaseTotalSize - mTransBaseCompletedSize;
            long completedSize = mTransBaseCompletedSize;
            // Data-file bytes are added only when the transfer has any; otherwise the estimate
            // rests on backup-file bytes alone.
            if (mTransSdTotalSize != 0) {
                totalSize += mTransSdTotalSize - mTransSdCompletedSize;
                completedSize += mTransSdCompletedSize;
            }
            // No estimate before the transfer has started and moved a byte, which also keeps the
            // division below from dividing by zero.
            if (mTransingStartTime == 0 || completedSize == 0) return;
            long atualTime = System.currentTimeMillis() - mTransingStartTime;
            if (mRemainingTime == 0) {
                mRemainingTime = totalSize / TRANS_SPEED_PMS_PREDICTED;
            }
            long newRemainingTime = totalSize * atualTime / completedSize;
            if (newRemainingTime > mRemainingTime) {
                mRemainingTime += TRANS_RECTIFY_REMATNING_TIME;
                if (mRemainingTime > newRemainingTime)
                    mRemainingTime = newRemainingTime;
            } else {
                mRemainingTime -= TRANS_RECTIFY_REMATNING_TIME * 2;
                if (mRemainingTime < newRemainingTime)
                    mRemainingTime = newRemainingTime;
            }
        }
    };

    /**
     * Extracts a received archive of data files under Customization.SD_ROOT_PATH on its own thread
     * and then deletes it, so getTransRestoringItemFile can keep scanning while it holds
     * mReceivingSyncer.
     */
    private class UnpackThread extends Thread {
        private String path;
        private String type;

        UnpackThread(String backupFilePath, String type) {
            this.path = backupFilePath;
            this.type = type;
        }

        public void run() {
            File f = new File(path);
            if (f.exists()) {
                try {
                    // Only .zip and .baksd_pak are extracted; the file is deleted afterwards even
                    // when extraction threw, and a file of any other type is just deleted.
                    if (type.equals(".zip"))
                        ArchiveHelper.unzipFiles(f, Customization.SD_ROOT_PATH);
                    else if (type.equals(".baksd_pak")) {
                        ArchiveHelper.unpackFiles(f, Customization.SD_ROOT_PATH);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
                f.delete();
            }
        }
    }

    private IBackupServiceStateObserver mBackupServiceStateObserver = new IBackupServiceStateObserver.Stub() {

        public void onServiceStateIdle() throws RemoteException {
        }
    };

    /**
     * Called by StorageMonitor once storage runs short: lists the files of the transfer temp
     * folder in the log and aborts the task with ERR_LOW_STORAGE.
     */
    private StorageMonitor.StorageStateListener mStorageStateListener = new StorageMonitor.StorageStateListener() {

        public void onError(int errorCode) {
            Log.w(TAG, "StorageMonitor onError errorCode = " + errorCode);
            dumpFilesInTransDir();
            abortBackupAndRestore(ERR_LOW_STORAGE);
        }
    };

    /**
     * Builds the binder and the service's long-lived helpers. Each binder call that can fail logs
     * the failure and rethrows it as RuntimeException. The wake lock is not reference-counted, so
     * the single release at the end of a task frees it however many times it was acquired.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new IBRService.Stub() {
            public int getState() throws RemoteException {
                try {
                    return BRService.this.getState();
                } catch (Exception e) {
                    Log.e(TAG, "Exception when getState", e);
                    throw new RuntimeException(e);
                }
            }

            public int getWorkingStage() throws RemoteException {
                try {
                    return BRService.this.getWorkingStage();
                } catch (Exception e) {
                    Log.e(TAG, "Exception getWorkingStage", e);
                    throw new RuntimeException(e);
                }
            }

            public int getLastErrCode() throws RemoteException {
                try {
                    return BRService.this.getLastErrCode();
                } catch (Exception e) {
                    Log.e(TAG, "Exception getLastErrCode", e);
                    throw new RuntimeException(e);
                }
            }

            public BRItem[] getBRItems() throws RemoteException {
                try {
                    return BRService.this.getBRItems();
                } catch (Exception e) {
                    Log.e(TAG, "Exception getBRItems", e);
                    throw new RuntimeException(e);
                }
            }

            public void abortBackupAndRestore() throws RemoteException {
                try {
                    // Set before aborting so the state change that abortBackupAndRestore publishes
                    // already carries it.
                    mUserInterruptAction = 2;
                    BRService.this.abortBackupAndRestore();
                } catch (Exception e) {
                    Log.e(TAG, "Exception abortBackupAndRestore", e);
                    throw new RuntimeException(e);
                }
            }

            public void registerBRListener(IBRServiceListener listener) throws RemoteException {
                try {
                    synchronized (mRemoteCallbackList) {
                        mRemoteCallbackList.register(listener);
                    }
                    // A new listener gets the current state right away instead of waiting for the
                    // next change.
                    listener.onServiceStateChange(mState, mWorkingStage, mUserInterruptAction, mLastError);
                } catch (Exception e) {
                    Log.e(TAG, "Exception registerBRListener", e);
                    throw new RuntimeException(e);
                }
            }

            public void unregisterBRListener(IBRServiceListener listener) throws RemoteException {
                try {
                    synchronized (mRemoteCallbackList) {
                        mRemoteCallbackList.unregister(listener);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception unregisterBRListener", e);
                    throw new RuntimeException(e);
                }
            }

            @Override
            public long getTransinRemainingTime() throws RemoteException {
                return mRemainingTime;
            }

            @Override
            public long getTransingUsedTime() throws RemoteException {
                return System.currentTimeMillis() - mTransingStartTime;
            }

            @Override
            public long getTransingTotalSize() throws RemoteException {
                return mTransRealCompletedSize;
            }

            public String getZipPath() throws RemoteException {
                return mCurrentBackupRootPath;
            }

            public String getCurrentBackupRootPath() throws RemoteException {
                return mCurrentBackupRootPath;
            }

            // Backs up the items the NAS transfer service bound with into the NAS temp folder of
            // the connected device; the transfer service uploads each finished item. Items already
            // backed up (state 1) are not backed up again (startBackup), so with none left it
            // does nothing.
            public void startNASBackup() throws RemoteException {
                ArrayList<BRItem> items = nasItems();
                int pending = 0;
                for (BRItem item : items) {
                    if (item.state != 1) pending++;
                }
                if (pending == 0) return;
                // NAS backups go under the NAS backup root in a folder named after this device's
                // id.
                String basePath = Utils.getBackupRootPath(BRService.this, 6) + File.separator
                        + DistFileClientService.getInstance().mDeviceId;
                backupPackages(items.toArray(new BRItem[0]),
                        EncryptPassword.isEnableEncrypt(BRService.this), mNasIsAutoBackup, 6, basePath);
            }

            // Reads the descriptor of the NAS restore from the folder the NAS transfer service
            // named.
            public void startNASRestore() throws RemoteException {
                mNasRestoreDescriptor = null;
                String dir = mNasDescriptorDir;
                ArrayList<BRItem> items = nasItems();
                // Without the folder the transfer service bound with, it is the one of the items' files.
                if (TextUtils.isEmpty(dir) && !items.isEmpty() && items.get(0).bakFilePath != null) {
                    dir = new File(items.get(0).bakFilePath).getParent();
                }
                if (TextUtils.isEmpty(dir)) return;
                try {
                    mNasRestoreDescriptor = BackupDescriptor.buildFromFile(new File(dir, "descript.xml"));
                } catch (Exception e) {
                    Log.e(TAG, "Exception when read nas descriptor", e);
                }
            }

            // Restores the NAS items one by one, each as soon as the NAS transfer service has
            // downloaded it.
            public void startSingleTaskRestore() throws RemoteException {
                ArrayList<BRItem> items = nasItems();
                if (items.isEmpty()) return;
                restoreFiles(items.toArray(new BRItem[0]), mNasRestoreDescriptor, 6);
            }

            public void setSuspendState(boolean suspend) throws RemoteException {
                Log.v(TAG, "setSuspendState " + suspend);
                mIsSuspended = suspend;
            }

            // Writes descript.xml again from the items the running (or last) backup has finished.
            public void reWriteDescriptorFile() throws RemoteException {
                if (mFinishedItems == null || mCurrentBackupRootPath == null) return;
                // Copied by index, since the backup loop may still be adding to the list.
                ArrayList<BRItem> doneItems = mFinishedItems;
                ArrayList<BRItem> finishedItems = new ArrayList<BRItem>();
                long totalSize = 0;
                for (int i = 0; i < doneItems.size(); i++) {
                    BRItem item = doneItems.get(i);
                    finishedItems.add(item);
                    totalSize += new File(item.bakFilePath).length();
                }
                try {
                    writeBackupDescript(new File(mCurrentBackupRootPath, "descript.xml"), mCurrentDate,
                            totalSize, finishedItems, mNasIsAutoBackup, mEncryptedPasswd);
                } catch (IOException e) {
                    Log.e(TAG, "reWriteDescriptorFile exception", e);
                }
            }

            public void cancelNotification() throws RemoteException {
                // Removes the working notification, with the foreground state, and the finish
                // notification.
                stopForeground(true);
                mNotificationManager.cancel(NOTIFICATION_ID_FINISH);
            }

            @Override
            public void forceClose() throws RemoteException {
                Log.e(TAG, "forceClose");
                setState(mState, STAGE_ERROR, ERR_UNKNOWN);
                System.exit(-1);
            }
        };
        // BRManager is what acquire, release, backupPackage and restorePackage are called on;
        // acquire must succeed before a task thread starts.
        mBRManager = new BRManager(this);
        mPackageManager = getPackageManager();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mRemoteCallbackList = new RemoteCallbackList<IBRServiceListener>();
        mSmbMountManager = SmbMountManager.getInstance(this);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Backup");
        mWakeLock.setReferenceCounted(false);
        // Registered for the service's whole life so that loss of the router can release a waiting
        // router file operation; unregistered in onDestroy.
        registerNetworkStateReceiver();
    }

    /**
     * Starts the task an intent asks for. A type 3 restore may come without items, since a
     * transfer restore builds its list from the descriptor it receives; other restores and all
     * backups without items are ignored. START_NOT_STICKY keeps the system from restarting the
     * service with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (CMD_BACKUP.equals(action)) {
                boolean needEncrypt = intent.getBooleanExtra(EXTRA_NEED_ENCRYPT, false);
                boolean isAutoBackup = intent.getBooleanExtra(EXTRA_IS_AUTO_BACKUP, false);
                int bakFilesType = intent.getIntExtra(EXTRA_BAKFILES_TYPE, 1);
                String basePath = intent.getStringExtra(EXTRA_BASE_PATH);
                // Stored before backupPackages checks the state, so it is replaced even when the
                // backup is then refused.
                mTransingRecvVersion = intent.getIntExtra(EXTRA_RECV_VERSION, -1);
                ArrayList<BRItem> items = intent.getParcelableArrayListExtra(EXTRA_BRITEMS);

                if (items != null && items.size() != 0) {
                    BRItem[] brArray = new BRItem[items.size()];
                    brArray = items.toArray(brArray);
                    backupPackages(brArray, needEncrypt, isAutoBackup, bakFilesType, basePath);
                }
            } else if (CMD_RESTORE.equals(action)) {
                ArrayList<BRItem> items = intent.getParcelableArrayListExtra(EXTRA_BRITEMS);
                BackupDescriptor bd = intent.getParcelableExtra(EXTRA_DESCRIPTOR);
                int bakFilesType = intent.getIntExtra(EXTRA_BAKFILES_TYPE, 1);
                if (items != null && items.size() != 0) {
                    BRItem[] brArray = new BRItem[items.size()];
                    brArray = items.toArray(brArray);
                    restoreFiles(brArray, bd, bakFilesType);
                } else if (bakFilesType == 3) {
                    restoreFiles(null, null, bakFilesType);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The items of the NAS task: those its transfer service bound with, else copies of the ones
     * the task holds (the service may have been bound before, without them).
     */
    private ArrayList<BRItem> nasItems() {
        if (mNasItems != null) {
            return mNasItems;
        }
        // Each call builds new copies, so changes made to them are not kept unless mNasItems was
        // set by onBind.
        ArrayList<BRItem> items = new ArrayList<BRItem>();
        for (BRItem item : NASBackupDataCenter.getInstance().TaskItemsSet) {
            items.add(new BRItem(item));
        }
        return items;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // The NAS transfer service binds with the items of its task and starts them later
        // through startNASBackup or startNASRestore.
        if (arg0 != null && arg0.getBooleanExtra("isNasBackup", false)) {
            mNasItems = arg0.getParcelableArrayListExtra("items");
            mNasIsAutoBackup = arg0.getBooleanExtra("isAutoBackup", false);
            mNasDescriptorDir = arg0.getStringExtra("extra_descriptor_dir");
        }
        return mBinder;
    }

    /**
     * A running task keeps the service alive after the last client leaves and later stops it
     * through handleTaskFinish; an idle service stops here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        boolean res = super.onUnbind(intent);
        Log.v(TAG, "BRService onUnbind mWorkingStage = " + mWorkingStage);

        if (!isWorkingStage(mWorkingStage)) {
            stopSelf();
        }

        return res;
    }

    /**
     * Clears the transfer temp folder and publishes STATE_IDLE with STAGE_FINISHED, which also
     * resets the preference flag so isServiceWorkingFromPreference reads false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "BRService onDestroy");
        unregisterNetworkStateReceiver();
        unbindTransFileService();
        Utils.deleteContents(new File(Customization.getTransTempBackupRootPath()));
        setState(STATE_IDLE, STAGE_FINISHED, ERR_NONE);
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Set of item types as text for statistics: items of types 1, 1 and 2 give "[1, 2]", null or
     * no items give "[]".
     */
    private static String getTypesFromBRItems(ArrayList<BRItem> items) {
        HashSet<Integer> types = new HashSet<Integer>();
        if (items != null) {
            for (BRItem item : items) {
                types.add(item.type);
            }
        }
        return types.toString();
    }

    /**
     * Starts a backup at the default root of bakFilesType; a start event is recorded for every
     * type but 3.
     */
    public static void startBackupCommand(Context context, ArrayList<BRItem> items,
                                          boolean needEncrypt, boolean isAutoBackup, int bakFilesType) {
        startBackupCommand(context, items, needEncrypt, isAutoBackup, bakFilesType, -1);
        if (bakFilesType != 3) {
            MiStatHelper.recordStartBackupCountEvent(getTypesFromBRItems(items),
                    needEncrypt, isAutoBackup, bakFilesType);
        }
    }

    /**
     * The base path here is always Utils.getBackupRootPath for the type, and this variant records
     * no statistics.
     */
    public static void startBackupCommand(Context context, ArrayList<BRItem> items,
                                          boolean needEncrypt, boolean isAutoBackup, int bakFilesType,
                                          int transingRecvVersion) {
        Intent intent = new Intent(context, BRService.class);
        intent.setAction(CMD_BACKUP);
        intent.putExtra(EXTRA_NEED_ENCRYPT, needEncrypt);
        intent.putExtra(EXTRA_IS_AUTO_BACKUP, isAutoBackup);
        intent.putParcelableArrayListExtra(EXTRA_BRITEMS, items);
        intent.putExtra(EXTRA_BAKFILES_TYPE, bakFilesType);
        intent.putExtra(EXTRA_BASE_PATH,
                Utils.getBackupRootPath(context, bakFilesType));
        intent.putExtra(EXTRA_RECV_VERSION, transingRecvVersion);
        context.startService(intent);
    }

    /**
     * basePath null means the default root of bakFilesType.
     */
    public static void startBackupCommand(Context context, ArrayList<BRItem> items, String basePath,
                                          boolean needEncrypt, boolean isAutoBackup, int bakFilesType,
                                          int transingRecvVersion, boolean usbFold, boolean hasLastSaveItems) {
        Intent intent = new Intent(context, BRService.class);
        intent.setAction(CMD_BACKUP);
        intent.putExtra(EXTRA_NEED_ENCRYPT, needEncrypt);
        intent.putExtra(EXTRA_IS_AUTO_BACKUP, isAutoBackup);
        intent.putParcelableArrayListExtra(EXTRA_BRITEMS, items);
        intent.putExtra(EXTRA_BAKFILES_TYPE, bakFilesType);
        intent.putExtra(EXTRA_BASE_PATH, basePath != null ? basePath
                : Utils.getBackupRootPath(context, bakFilesType));
        intent.putExtra(EXTRA_RECV_VERSION, transingRecvVersion);
        context.startService(intent);
        // No start event when the backup continues saved items (hasLastSaveItems) or is a
        // transfer.
        if (bakFilesType != 3 && !hasLastSaveItems) {
            MiStatHelper.recordStartBackupCountEvent(getTypesFromBRItems(items),
                    needEncrypt, isAutoBackup, bakFilesType);
        }
    }

    public static void startBackupCommand(Context context, ArrayList<BRItem> items,
                                          boolean needEncrypt, boolean isAutoBackup, int bakFilesType,
                                          boolean usbFold) {
        startBackupCommand(context, items, null, needEncrypt, isAutoBackup, bakFilesType, -1,
                usbFold, false);
    }

    /**
     * descriptorDir is the folder of the backup; the descriptor is read from it when bd is null.
     * zipPath is not needed here: each item carries the path of its own backup file.
     */
    public static void startRestoreCommand(Context context, ArrayList<BRItem> items,
                                           BackupDescriptor bd, String descriptorDir, String zipPath,
                                           int bakFilesType, boolean hasLastSaveItems) {
        // The descriptor is read on the caller's thread; a failed read is logged and leaves bd
        // null, and a non-transfer restore then runs without a descriptor and without a password
        // step.
        if (bd == null && descriptorDir != null) {
            try {
                bd = BackupDescriptor.buildFromFile(new File(descriptorDir, "descript.xml"));
            } catch (Exception e) {
                Log.e(TAG, "Exception when read descriptor", e);
            }
        }
        startRestoreCommand(context, items, bd, bakFilesType);
    }

    /**
     * Restore intent without a base path; each item must already carry the path of its own backup
     * file.
     */
    public static void startRestoreCommand(Context context, ArrayList<BRItem> items,
                                           BackupDescriptor bd, int bakFilesType) {
        Intent intent = new Intent(context, BRService.class);
        intent.setAction(CMD_RESTORE);
        intent.putExtra(EXTRA_DESCRIPTOR, bd);
        intent.putExtra(EXTRA_BRITEMS, items);
        intent.putExtra(EXTRA_BAKFILES_TYPE, bakFilesType);
        context.startService(intent);
    }

    /**
     * For example STAGE_ABORTING and STAGE_WAITING_BMS count as working, STAGE_ABORTED does not.
     */
    public static boolean isWorkingStage(int stage) {
        return stage != STAGE_FINISHED && stage != STAGE_ABORTED && stage != STAGE_ERROR;
    }

    /**
     * The preference flag alone could be left true by a killed process, so it is trusted only
     * while a BRService of this package is among the first 500 running services the system
     * reports.
     */
    public static boolean isServiceWorkingFromPreference(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> rsInfos = am.getRunningServices(500);
        boolean isServiceRunning = false;

        for (ActivityManager.RunningServiceInfo rsInfo : rsInfos) {
            if (rsInfo.service.getPackageName().equals(context.getPackageName())
                    && rsInfo.service.getClassName().equals(BRService.class.getName())) {
                isServiceRunning = true;
            }
        }

        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, MODE_MULTI_PROCESS);
        return isServiceRunning ? settings.getBoolean(PREF_KEY_ISWORKING, false) : false;
    }

    public static void clearBRServiceStateFromPreference(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, MODE_MULTI_PROCESS);
        settings.edit().remove(PREF_KEY_ISWORKING).remove(PREF_KEY_BRSERVICE_STATE)
                .remove(PREF_KEY_USB_UUID).commit();
    }

    /**
     * The USB screens record the UUID of the USB storage their task uses.
     */
    public static void setUsbUuidPreference(Context context, String uuid) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, MODE_MULTI_PROCESS);
        settings.edit().putString(PREF_KEY_USB_UUID, uuid).commit();
    }

    /**
     * True while a task runs that a USB screen started.
     */
    public static boolean isUsbBRWorkingFromPreference(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, MODE_MULTI_PROCESS);
        return isServiceWorkingFromPreference(context)
                && !TextUtils.isEmpty(settings.getString(PREF_KEY_USB_UUID, null));
    }

    public static int getBRServiceStateFromPreference(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, MODE_MULTI_PROCESS);
        return settings.getInt(PREF_KEY_BRSERVICE_STATE, STATE_IDLE);
    }

    /**
     * Written on every state change by setState, so other processes see the same working flag and
     * state as the listeners.
     */
    private void setWorkingPreference(Context context, int state, int workingStage) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit().putBoolean(PREF_KEY_ISWORKING, isWorkingStage(workingStage))
                .putInt(PREF_KEY_BRSERVICE_STATE, state);
        // A finished task no longer belongs to the USB storage it used.
        if (!isWorkingStage(workingStage)) editor.remove(PREF_KEY_USB_UUID);
        editor.commit();
    }

    public static void setRouterBSSIDPreference(Context context, String bssid) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, MODE_MULTI_PROCESS);
        settings.edit().putString(PREF_KEY_ROUTER_BSSID, bssid).commit();
    }

    /**
     * Empty string when never set, which makes isMiRouterAvaliable false.
     */
    private String getRouterBSSIDPreference(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, MODE_MULTI_PROCESS);
        return settings.getString(PREF_KEY_ROUTER_BSSID, "");
    }

    /**
     * The finish notification is posted before stopSelf; onDestroy then resets the state to idle.
     */
    private void handleTaskFinish(int state, int workingStage, int errCode, ArrayList<BRItem> items) {
        showFinishNotification(state, workingStage, errCode, items);
        stopSelf();
    }

    /**
     * Returns the items of the current task, or of the NAS task before any task ran. Items named
     * files_for_backup are returned as new BRItems holding only type, feature, package name,
     * transfer progress and state, without file lists or paths; the others are the live objects.
     */
    private BRItem[] getBRItems() {
        BRItem[] brItems = null;
        // Before its first task the service holds the items of the NAS task it serves.
        ArrayList<BRItem> mBRItems = this.mBRItems != null ? this.mBRItems
                : NASBackupDataCenter.getInstance().TaskItemsSet.isEmpty() ? null : nasItems();
        if (mBRItems != null) {
            brItems = new BRItem[mBRItems.size()];
            for (int i = 0; i < mBRItems.size(); i++) {
                BRItem tempBRItem = mBRItems.get(i);
                if ("files_for_backup".equals(tempBRItem.packageName)) {
                    BRItem fileItem = new BRItem(tempBRItem.type);
                    fileItem.feature = tempBRItem.feature;
                    fileItem.packageName = tempBRItem.packageName;
                    fileItem.transingCompletedSize = tempBRItem.transingCompletedSize;
                    fileItem.transingTotalSize = tempBRItem.transingTotalSize;
                    fileItem.state = tempBRItem.state;
                    brItems[i] = fileItem;
                } else {
                    brItems[i] = tempBRItem;
                }
            }
        }
        return brItems;
    }

    private int getState() {
        synchronized (mSyncer) {
            return mState;
        }
    }

    private int getWorkingStage() {
        return mWorkingStage;
    }

    private int getLastErrCode() {
        return mLastError;
    }

    /**
     * Prepares a backup and starts its thread. It returns without any state change when a task
     * already holds the service or basePath is empty; otherwise it publishes STATE_BACKUP with
     * STAGE_WAITING_BMS, fixes the root folder and gives every item its backup file path and file
     * list.
     */
    private void backupPackages(final BRItem[] brItems, final boolean needEncrypt,
                                final boolean isAutoBackup, final int bakFilesType, final String basePath) {
        if (!checkState()) {
            Log.w(TAG, "backupPakcages, but current state is " + mState);
            return;
        }

        if (TextUtils.isEmpty(basePath)) return;
        mUserInterruptAction = 0;
        setState(STATE_BACKUP, STAGE_WAITING_BMS, ERR_NONE);
        mBakFilesType = bakFilesType;
        // A NAS backup (type 6) is named after the NAS task's time, under which the NAS transfer
        // service looks for its files.
        mCurrentDate = bakFilesType == 6 ? NASBackupDataCenter.getInstance().getNasBackupTime()
                : System.currentTimeMillis();
        mCurrentBackupRootPath = basePath
                + File.separator
                + Utils.generateBakRootFileName(this, mCurrentDate);

        ArrayList<BRItem> itemList = new ArrayList<BRItem>();
        for (BRItem bp : brItems) {
            File bakFile = new File(Utils.generateBakFileName(this, mCurrentBackupRootPath,
                    bp.packageName, bp.feature));
            bp.bakFilePath = bakFile.getAbsolutePath();
            // An app item's list ends with its backup file; prepareTransDescriptor later puts the
            // app's folders before it, and the transfer code takes the last entry as the backup
            // file and the earlier ones as data folders.
            if (!"files_for_backup".equals(bp.packageName)) {
                bp.localFileList.add(bp.bakFilePath);
            } else {
                // A files_for_backup item gets its list from the JSON records stored under
                // files_for_backup_<feature>, one path field each; records that fail to parse are
                // skipped.
                ArrayList<String> fileList = BigDataTranser.getListFiles(this,
                        "files_for_backup_" + bp.feature);
                if (fileList != null) {
                    for (String s : fileList) {
                        try {
                            JSONObject obj = new JSONObject(s);
                            String path = obj.getString("path");
                            bp.localFileList.add(path);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            itemList.add(bp);
        }

        mBRItems = itemList;
        mIsAborted = false;

        mInputMethodPkgs = getInputMethodPkgs(this);

        // The BRManager has to be acquired with the observer first; when it is busy the task stays
        // at STAGE_WAITING_BMS and no thread is started here.
        if (mBRManager.acquire(mBackupServiceStateObserver)) {
            startBackup(needEncrypt, isAutoBackup);
        } else {
            Log.v(TAG, "Backup service is in use, wait for it's idle");
        }
    }

    /**
     * Restore counterpart of backupPackages. For a transfer (type 3) brItems may be null and
     * mBRItems is left for prepareRestoringItems to fill from the received descriptor.
     */
    private void restoreFiles(final BRItem[] brItems, final BackupDescriptor bd, final int bakFilesType) {
        if (!checkState()) {
            Log.w(TAG, "restoreFiles, but state error mState = " + mState);
            return;
        }

        mUserInterruptAction = 0;
        setState(STATE_RESTORE, STAGE_WAITING_BMS, ERR_NONE);
        mBakFilesType = bakFilesType;
        mCurrentDate = System.currentTimeMillis();
        if (mBakFilesType != 3) {
            ArrayList<BRItem> itemList = new ArrayList<BRItem>();
            for (BRItem bp : brItems) {
                itemList.add(bp);
            }
            mBRItems = itemList;
        }
        mBackupDescriptor = bd;
        mIsAborted = false;

        mInputMethodPkgs = getInputMethodPkgs(this);

        if (mBRManager.acquire(mBackupServiceStateObserver)) {
            startRestore();
        } else {
            Log.v(TAG, "Backup service is in use, wait for it's idle");
        }
    }

    /**
     * Restore thread: checks storage, for a transfer binds TransFileService and waits for the
     * sender's descriptor, decrypts the password of an encrypted backup, restores each item in
     * turn and publishes the final stage. A failed start-up check sets mIsAborted with an error
     * code, so the loop is skipped but cleanup and the finish notification still run.
     */
    private void startRestore() {
        new Thread() {
            public void run() {
                if (!mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }
                int errCode = ERR_NONE;
                boolean isOnRouter = mBakFilesType == 2;
                mIsTransingTask = mBakFilesType == 3;
                StorageMonitor monitor = new StorageMonitor(BRService.this);
                // A nonzero result from startMonitor means storage is already short, so the task
                // is marked aborted with ERR_LOW_STORAGE.
                if (monitor.startMonitor(mStorageStateListener) != 0) {
                    errCode = ERR_LOW_STORAGE;
                    mIsAborted = true;
                }
                if (mIsTransingTask) {
                    mReceivedRestoringItemFiles = new ArrayList<ReceivedFileInfo>();
                    setState(STATE_RESTORE, STAGE_STARTING_TRANS, ERR_NONE);
                    bindTransFileServiceLocked();
                    try {
                        // A remote that is not connected at start aborts the task with
                        // ERR_REMOTE_DISCONNECTED; prepareRestoringItems then returns quickly
                        // because getTransRestoringItemFile does not wait once mIsAborted is set.
                        if (!mTransFileService.isConnectedToRemote()) {
                            Log.v(TAG, " not connected to remote");
                            mIsAborted = true;
                            errCode = ERR_REMOTE_DISCONNECTED;
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException", e);
                    }
                    // Blocks until descript.xml arrives from the sender, or the wait ends, and
                    // replaces mBRItems with the items it lists.
                    prepareRestoringItems();
                    mTransingStartTime = System.currentTimeMillis();
                    mTransingFilesCount = 0;
                    MiStatHelper.recordStartTransferCountEvent(false, getTypesFromBRItems(mBRItems));
                    mHandler.sendEmptyMessage(MSG_UPDATE_REMAINING_TIME);
                    if (mBackupDescriptor == null) {
                        // Without a descriptor there is nothing to restore: the task ends with
                        // ERR_UNKNOWN, or ERR_LOW_STORAGE when an error was already recorded; with
                        // one, free storage must cover the largest single item.
                        errCode = errCode == ERR_NONE ? ERR_UNKNOWN : ERR_LOW_STORAGE;
                        mIsAborted = true;
                    } else {
                        if (!SysUtils.isStorageSpaceEnough(mTransSingleItemMaxSize)) {
                            errCode = ERR_LOW_STORAGE;
                            mIsAborted = true;
                        }
                    }
                }
                showWorkingNotification(false);
                // STAGE_RUNNING is published only without a start-up error; otherwise the stage
                // stays as it was until the final one.
                if (errCode == ERR_NONE) {
                    setState(STATE_RESTORE, STAGE_RUNNING, ERR_NONE);
                }

                // The encrypted password comes from the descriptor; with no descriptor it is null
                // and the password step is skipped.
                mEncryptedPasswd = mBackupDescriptor == null ? null : mBackupDescriptor.encryptedPwd;
                int encryptErr = ERR_NONE;
                // An encrypted backup needs a network connection to decrypt its password; without
                // one, or with an empty result, the BRManager is released and the task ends at
                // STAGE_ERROR before any item is restored.
                if (!TextUtils.isEmpty(mEncryptedPasswd)) {
                    if (!ConnectivityHelper.getInstance().isNetworkConnected()) {
                        encryptErr = ERR_ENCRYPT_NO_NETWORK;
                    } else {
                        setState(STATE_RESTORE, STAGE_ENCRYPTING, ERR_NONE);
                        mPasswd = EncryptPassword.decryptPasswdFromXiaomiAccount(BRService.this, mEncryptedPasswd);
                        if (TextUtils.isEmpty(mPasswd)) {
                            encryptErr = ERR_ENCRYPT;
                        }
                    }

                    if (encryptErr != ERR_NONE) {
                        mBRManager.release(mBackupServiceStateObserver);
                        setState(STATE_RESTORE, STAGE_ERROR, encryptErr);
                        handleTaskFinish(STATE_RESTORE, STAGE_ERROR, encryptErr, mBRItems);
                        return;
                    }
                }

                long totalSize = 0;
                int failedItemsCount = 0;
                for (int i = 0; !mIsAborted && i < mBRItems.size(); i++) {
                    // On a router share the router is checked again before every item, and a lost
                    // router ends the loop with ERR_ROUTER_DISCONNECTED.
                    if (isOnRouter && !isMiRouterAvaliable()) {
                        errCode = ERR_ROUTER_DISCONNECTED;
                        break;
                    }
                    mRunningItemIndex = i;
                    BRItem item = mBRItems.get(i);
                    // App items go to state 4 before their restore starts; files_for_backup items
                    // keep their state, which the transfer callbacks maintain.
                    item.state = "files_for_backup".equals(item.packageName) ? item.state : 4;
                    notifyItemTaskPreload(item.packageName, item.feature);
                    File bakFile = null;
                    if (mIsTransingTask) {
                        if (!"files_for_backup".equals(item.packageName)) {
                            // Waits among the received files for the one with the sender's name of
                            // this item's backup file; the item's path then points at its local
                            // copy.
                            String restoringFile = getTransRestoringItemFile(new File(item.bakFilePath).getName());
                            if (restoringFile != null) {
                                bakFile = new File(restoringFile);
                                item.bakFilePath = restoringFile;
                            }
                        }
                    } else if (mBakFilesType == 6) {
                        // A NAS item is restored only once waitForNasItemDownloaded reports its
                        // download done; otherwise it takes the missing-file branch below.
                        if (waitForNasItemDownloaded(item)) bakFile = new File(item.bakFilePath);
                    } else {
                        bakFile = new File(item.bakFilePath);
                    }
                    if (bakFile == null || !bakFile.exists()) {
                        // A files_for_backup item of a transfer has no backup file: its files are
                        // placed on arrival, so the loop waits for the end tag and then reports
                        // the item as state 6 with its full size.
                        if (mIsTransingTask && "files_for_backup".equals(item.packageName)) {
                            waitingForFilesTransingEnd();
                            if (item.state != 6) {
                                item.state = 6;
                                notifyTransItemChange(item.packageName, item.feature,
                                        item.state, item.error, item.transingTotalSize,
                                        item.transingTotalSize);
                            }
                        } else {
                            // A missing backup file is reported to listeners as an error followed
                            // by the end of the item, and the item is left with error 9.
                            mBackupRestoreListener.onError(item.packageName, item.feature, 6);
                            mBackupRestoreListener.onRestoreEnd(item.packageName, item.feature);
                            Log.e(TAG, "Restore failed, for : " + item.packageName + " bakFile = " + bakFile);
                            if (bakFile == null || !bakFile.exists()) item.error = 9;
                            else item.error = 1;
                        }
                    } else {
                        File tmpBakFile = null;
                        try {
                            // A backup on the router share is first copied to a local temp file
                            // through copyFile and restored from there. The temp file, or the
                            // received file of a transfer, is deleted in the finally block whether
                            // or not the restore succeeded.
                            if (isOnRouter) {
                                File cacheTempFile = tmpBakFile = new File(
                                        Customization.getTransTempBackupRootPath(), ".tmp_bak_file");
                                copyFile(bakFile, tmpBakFile);
                                bakFile = cacheTempFile;
                            } else if (mIsTransingTask) {
                                tmpBakFile = bakFile;
                            }

                            // If the item is the current default input method, its id is written
                            // back as the default after the restore.
                            boolean isCurrentInputMethod = isCurrentInputMethod(BRService.this, item.packageName);
                            mBRManager.restorePackage(item.packageName, item.feature, mPasswd,
                                    bakFile.getAbsolutePath(), mBackupRestoreListener);
                            if (isCurrentInputMethod) setCurrentInputMethod(BRService.this, item.packageName);
                            // failedItemsCount grows for each item that went through
                            // restorePackage and goes to the statistics together with totalSize.
                            failedItemsCount++;
                            totalSize += bakFile.length();
                            MiStatHelper.recordAppBRCountEvent(item.packageName, item.feature, mIsTransingTask, false);
                        } catch (IOException e) {
                            item.error = 1;
                            Log.e(TAG, "IOException", e);
                        } finally {
                            if (tmpBakFile != null) tmpBakFile.delete();
                        }
                    }

                    // Any error leaves the item at state 3; otherwise an app item goes to state 1.
                    if (item.error == 0) {
                        item.state = "files_for_backup".equals(item.packageName)
                                ? item.state : 1;
                        if (mIsTransingTask && !"files_for_backup".equals(item.packageName)
                                && item.localFileList.size() > 1) {
                            // After an app item with data files, the loop waits here while
                            // mArchiveSyncer is true.
                            synchronized (mArchiveSyncer) {
                                if (mArchiveSyncer.get()) {
                                    try {
                                        mArchiveSyncer.wait();
                                    } catch (InterruptedException e) {
                                        Log.e(TAG, "mArchiveSyncer wait error", e);
                                    }
                                }
                            }
                        }
                    } else {
                        item.state = 3;
                    }
                }
                mRunningItemIndex = -1;

                // A transfer restore without error waits 500 ms at
                // STAGE_WAITING_FOR_TRANSING_COMPLETE; every transfer restore then stops all
                // transfers on the current connection type and unbinds.
                if (mIsTransingTask) {
                    if (errCode == ERR_NONE) {
                        setState(STATE_RESTORE, STAGE_WAITING_FOR_TRANSING_COMPLETE, ERR_NONE);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "InterruptedException", e);
                        }
                    }
                    try {
                        mTransFileService.stopAll(mTransFileService.getTransDeviceInfo().connectionType);
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException", e);
                    }
                    unbindTransFileService();
                }

                mBRManager.release(mBackupServiceStateObserver);
                monitor.stopMonitor();
                // An error code wins over an abort, and an abort over success: a user abort with
                // no error gives STAGE_ABORTED with ERR_USER_ABORT, while a lost router gives
                // STAGE_ERROR with ERR_ROUTER_DISCONNECTED. setState still keeps an earlier
                // nonzero mLastError.
                int finalStage = errCode != ERR_NONE ? STAGE_ERROR
                        : (mIsAborted ? STAGE_ABORTED : STAGE_FINISHED);
                errCode = errCode != ERR_NONE ?
                        errCode : (mIsAborted ? ERR_USER_ABORT : ERR_NONE);
                setState(STATE_RESTORE, finalStage, errCode);
                // The transfer temp folder is cleared after every restore, whatever its outcome.
                Utils.deleteContents(new File(Customization.getTransTempBackupRootPath()));
                Log.v(TAG, "Restoring end");
                if (!mIsTransingTask) {
                    MiStatHelper.recordBRFinishCalculateEvent(false, mBRItems.size(),
                            failedItemsCount, totalSize, System.currentTimeMillis() - mCurrentDate,
                            errCode);
                } else {
                    MiStatHelper.recordTransferFinishCalculateEvent(false, mTransingFilesCount,
                            mTransRealCompletedSize, System.currentTimeMillis() - mTransingStartTime,
                            errCode);
                }
                handleTaskFinish(STATE_RESTORE, finalStage, errCode, mBRItems);

                if (mWakeLock.isHeld()) mWakeLock.release();
            }
        }.start();
    }

    /**
     * Backup thread: mounts the share for a router task, creates the root folder, checks storage,
     * prepares encryption, for a transfer binds TransFileService and sends the descriptor, then
     * backs up each item and publishes the final stage. Each early return before the loop releases
     * the BRManager and posts the finish notification.
     */
    private void startBackup(final boolean needEncrypt, final boolean isAutoBackup) {
        new Thread() {
            public void run() {
                if (!mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }
                boolean isOnRouter = mBakFilesType == 2;
                mIsTransingTask = mBakFilesType == 3;
                if (isOnRouter) {
                    setState(STATE_BACKUP, STAGE_FILESYSTEM_MOUNTING, ERR_NONE);
                    // A router backup needs the router whose BSSID was stored, a mounted SMB share
                    // and a root folder inside the share's backup root; otherwise it ends with
                    // ERR_FILESYSTEM_MOUNT.
                    if (!isMiRouterAvaliable() || !mSmbMountManager.mountSmb()
                            || !mCurrentBackupRootPath.startsWith(mSmbMountManager.getSmbBackupRootPath())) {
                        mBRManager.release(mBackupServiceStateObserver);
                        setState(STATE_BACKUP, STAGE_ERROR, ERR_FILESYSTEM_MOUNT);
                        handleTaskFinish(STATE_BACKUP, STAGE_ERROR, ERR_FILESYSTEM_MOUNT, mBRItems);
                        if (mWakeLock.isHeld()) mWakeLock.release();
                        return;
                    }
                }

                File rootPath = new File(mCurrentBackupRootPath);
                if (!rootPath.exists()) {
                    try {
                        makeDirs(rootPath);
                    } catch (IOException e) {
                        Log.w(TAG, "failed to mkdirs " + mCurrentBackupRootPath, e);
                        // A root folder that cannot be created counts as a lost router on a share
                        // and as low storage elsewhere.
                        int errCode = isOnRouter ? ERR_ROUTER_DISCONNECTED : ERR_LOW_STORAGE;
                        mBRManager.release(mBackupServiceStateObserver);
                        setState(STATE_BACKUP, STAGE_ERROR, errCode);
                        handleTaskFinish(STATE_BACKUP, STAGE_ERROR, errCode, mBRItems);
                        if (mWakeLock.isHeld()) mWakeLock.release();
                        return;
                    }
                }

                int errCode = ERR_NONE;
                StorageMonitor monitor = new StorageMonitor(BRService.this);
                if (monitor.startMonitor(mStorageStateListener) != 0) {
                    errCode = ERR_LOW_STORAGE;
                    mIsAborted = true;
                }

                showWorkingNotification(true);

                int encryptErr = ERR_NONE;
                // An encrypted backup needs a network connection: a new password is generated and
                // encrypted with EncryptPassword's account helper, and the encrypted form is what
                // goes into descript.xml.
                if (needEncrypt) {
                    if (!ConnectivityHelper.getInstance().isNetworkConnected()) {
                        encryptErr = ERR_ENCRYPT_NO_NETWORK;
                    } else {
                        setState(STATE_BACKUP, STAGE_ENCRYPTING, ERR_NONE);
                        mPasswd = EncryptPassword.generatePasswd();
                        mEncryptedPasswd = EncryptPassword.encryptPasswdFromXiaomiAccount(BRService.this, mPasswd);
                        if (TextUtils.isEmpty(mEncryptedPasswd)) {
                            encryptErr = ERR_ENCRYPT;
                        }
                    }

                    if (encryptErr != ERR_NONE) {
                        mBRManager.release(mBackupServiceStateObserver);
                        setState(STATE_BACKUP, STAGE_ERROR, encryptErr);
                        handleTaskFinish(STATE_BACKUP, STAGE_ERROR, encryptErr, mBRItems);
                        return;
                    }
                }

                if (mIsTransingTask) {
                    setState(STATE_BACKUP, STAGE_STARTING_TRANS, ERR_NONE);
                    bindTransFileServiceLocked();
                    try {
                        if (!mTransFileService.isConnectedToRemote()) {
                            mIsAborted = true;
                            errCode = ERR_REMOTE_DISCONNECTED;
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException", e);
                    }
                    if (!mIsAborted) {
                        // descript.xml is written and queued before any item, since the receiving
                        // side first waits for it in prepareRestoringItems to learn the item list,
                        // sizes and folder.
                        File descriptor = new File(mCurrentBackupRootPath, "descript.xml");
                        try {
                            prepareTransDescriptor(descriptor, mCurrentDate, mEncryptedPasswd);
                        } catch (IOException e) {
                            Log.e(TAG, "IOException", e);
                        }
                        if (!descriptor.exists()) {
                            Log.e(TAG, "could not create descriptor for trans");
                            // A missing descriptor ends the transfer before any item is sent.
                            errCode = errCode == ERR_NONE ? ERR_UNKNOWN : ERR_LOW_STORAGE;
                            mIsAborted = true;
                        } else if (!SysUtils.isStorageSpaceEnough(mTransSingleItemMaxSize)) {
                            errCode = ERR_LOW_STORAGE;
                            mIsAborted = true;
                        } else {
                            sendFile(descriptor.getAbsolutePath());
                            MiStatHelper.recordStartTransferCountEvent(true, getTypesFromBRItems(mBRItems));
                        }
                        mTransingStartTime = System.currentTimeMillis();
                        mTransingFilesCount = 0;
                        mHandler.sendEmptyMessage(MSG_UPDATE_REMAINING_TIME);
                    }
                }

                if (errCode == ERR_NONE) {
                    setState(STATE_BACKUP, STAGE_RUNNING, ERR_NONE);
                }

                long totalSize = 0;
                int failedItemsCount = 0;
                // Items backed up so far, published through mFinishedItems so
                // reWriteDescriptorFile can rebuild descript.xml from them while this loop runs.
                ArrayList<BRItem> finishedItems = new ArrayList<BRItem>();
                mFinishedItems = finishedItems;
                for (int i = 0; i < mBRItems.size() && !mIsAborted; i++) {
                    if (isOnRouter && !isMiRouterAvaliable()) {
                        errCode = ERR_ROUTER_DISCONNECTED;
                        break;
                    }
                    mRunningItemIndex = i;
                    BRItem item = mBRItems.get(i);
                    // An item of a resumed NAS task that is backed up already (state 1, no error)
                    // keeps its file, which may be uploading, and stays in the descriptor.
                    boolean backedUp = mBakFilesType == 6 && item.state == 1 && item.error == 0;
                    item.state = "files_for_backup".equals(item.packageName) ? item.state : 4;
                    notifyItemTaskPreload(item.packageName, item.feature);
                    boolean hasPackage = false;
                    // An item whose package is not installed gets error 4, except the
                    // files_for_backup item of a transfer, which is not a package.
                    try {
                        mPackageManager.getPackageInfo(item.packageName, 0);
                        hasPackage = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (hasPackage) {
                        if (mIsTransingTask) {
                            // Before each transfer item, free storage must cover its predicted
                            // size; otherwise the loop stops with ERR_LOW_STORAGE.
                            if (!SysUtils.isStorageSpaceEnough(item.transingTotalSize)) {
                                errCode = ERR_LOW_STORAGE;
                                break;
                            } else {
                                // Every list entry but the last, the backup file, is a data folder
                                // or file and goes out first through transSdDatas.
                                if (item.localFileList.size() > 1) {
                                    ArrayList<String> folderList = new ArrayList<String>();
                                    folderList.addAll(item.localFileList);
                                    folderList.remove(folderList.size() - 1);
                                    transSdDatas(folderList, item.bakFilePath);
                                }
                            }
                        }
                        boolean isCurrentInputMethod = isCurrentInputMethod(BRService.this, item.packageName);
                        // For such an item only the backup call is skipped; the package check,
                        // input method handling and statistics still run.
                        if (!backedUp) mBRManager.backupPackage(item.packageName, item.feature, mPasswd, mEncryptedPasswd, mBackupRestoreListener);
                        if (isCurrentInputMethod) setCurrentInputMethod(BRService.this, item.packageName);
                        MiStatHelper.recordAppBRCountEvent(item.packageName, item.feature, mIsTransingTask, true);
                    } else {
                        if (!mIsTransingTask || !"files_for_backup".equals(item.packageName))
                            item.error = 4;
                    }

                    if (item.error == 0) {
                        item.state = "files_for_backup".equals(item.packageName) ? item.state : 1;
                        // failedItemsCount grows once per item that ends with error 0; when it
                        // stays 0 the root folder is deleted after the loop.
                        failedItemsCount++;
                        if (mIsTransingTask) {
                            if (!"files_for_backup".equals(item.packageName)) {
                                sendFile(item.bakFilePath);
                            } else {
                                // Starting at sendingIndex skips files already queued by
                                // directSendFileWhenNetworkIdle; the end tag follows the last
                                // file.
                                for (int si = item.sendingIndex; si < item.localFileList.size() && !mIsAborted; si++) {
                                    sendFile(item.localFileList.get(si));
                                    item.sendingIndex = si + 1;
                                    if (item.sendingIndex == item.localFileList.size()) sendFilesEndTag();
                                }
                            }
                        } else {
                            // descript.xml is rewritten after every finished item, first to a temp
                            // file that is then renamed over the old one, so it lists the items
                            // finished so far with their total size. For example after items of 3
                            // MB and 5 MB it records 8 MB and both items.
                            item.bakFileSize = new File(item.bakFilePath).length();
                            totalSize += item.bakFileSize;
                            finishedItems.add(item);

                            File tmpFile = new File(mCurrentBackupRootPath, ".descript_tmp.xml");
                            try {
                                writeBackupDescript(tmpFile, mCurrentDate, totalSize, finishedItems, isAutoBackup, mEncryptedPasswd);
                                File descriptorFile = new File(mCurrentBackupRootPath, "descript.xml");
                                if (descriptorFile.exists()) deleteFile(descriptorFile);
                                tmpFile.renameTo(descriptorFile);
                            } catch (IOException e) {
                                Log.e(TAG, "writeBackupDescript exception", e);
                            }
                        }
                    } else {
                        // A failed item's file is deleted locally; in a transfer it is overwritten
                        // with the item's error number as text (prepareFiledItemFile) and sent, so
                        // the receiver still gets a file by that name.
                        item.state = 3;
                        if (mIsTransingTask) {
                            prepareFiledItemFile(item.bakFilePath, item.error);
                            sendFile(item.bakFilePath);
                        } else {
                            File f = new File(item.bakFilePath);
                            try {
                                deleteFile(f);
                            } catch (IOException e) {
                                Log.e(TAG, "delete file failed", e);
                            }
                        }
                    }
                }
                mRunningItemIndex = -1;

                // Without an error, the thread blocks until the last root-folder file has been
                // sent, publishes STAGE_SENDER_TRANSING_COMPLETED and waits 500 ms before stopping
                // the transfer and unbinding.
                if (mIsTransingTask) {
                    if (errCode == ERR_NONE) {
                        setState(STATE_BACKUP, STAGE_WAITING_FOR_TRANSING_COMPLETE, ERR_NONE);
                        waitingForAllTransingTaskEnd();
                        setState(STATE_BACKUP, STAGE_SENDER_TRANSING_COMPLETED, ERR_NONE);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "InterruptedException", e);
                        }
                    }
                    try {
                        mTransFileService.stopAll(mTransFileService.getTransDeviceInfo().connectionType);
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException", e);
                    }
                    unbindTransFileService();
                }

                // The root folder is removed after an abort, after a transfer, whose files were
                // sent and deleted, and when no item succeeded; a kept backup is media-scanned
                // instead.
                if (mIsAborted || mIsTransingTask || failedItemsCount <= 0) {
                    try {
                        deleteFile(new File(mCurrentBackupRootPath));
                    } catch (IOException e) {
                        Log.e(TAG, "delete file failed", e);
                    }
                } else {
                    MiuiMediaScannerUtil.scanFolder(getApplicationContext(),
                            Customization.getCurrentBackupPath(getApplicationContext()));
                }

                mBRManager.release(mBackupServiceStateObserver);
                monitor.stopMonitor();
                int finalStage = errCode != ERR_NONE ? STAGE_ERROR : (mIsAborted ? STAGE_ABORTED : STAGE_FINISHED);
                errCode = errCode != ERR_NONE ? errCode : (mIsAborted ? ERR_USER_ABORT : ERR_NONE);
                setState(STATE_BACKUP, finalStage, errCode);
                Log.v(TAG, "Backing up end");
                if (!mIsTransingTask) {
                    MiStatHelper.recordBRFinishCalculateEvent(true, mBRItems.size(),
                            failedItemsCount, totalSize, System.currentTimeMillis() - mCurrentDate,
                            errCode);
                } else {
                    MiStatHelper.recordTransferFinishCalculateEvent(true, mTransingFilesCount,
                            mTransRealCompletedSize, System.currentTimeMillis() - mTransingStartTime,
                            errCode);
                }
                handleTaskFinish(STATE_BACKUP, finalStage, errCode, mBRItems);

                if (mWakeLock.isHeld()) mWakeLock.release();
            }
        }.start();
    }

    /**
     * Sends an app's data files for a transfer. Files over 31457280 bytes (30 MiB) go alone;
     * smaller ones are grouped in order into archives below that size, numbered 0, 1, ... next to
     * the backup file, as pak files when the receiver's version allows, else zip. With 20, 15, 40
     * and 5 MiB: 15 overflows, so [20] becomes archive 0; 40 goes alone; [15, 5] becomes archive 1
     * at the end.
     */
    private void transSdDatas(ArrayList<String> dataPaths, String baseFilePath) {
        boolean useNewPackFile = TransVersion.isUsingPakFile(mTransingRecvVersion);
        ArrayList<File> folders = new ArrayList<File>();
        long archivePackageSize = 0;
        int archivePackCount = 0;
        for (String s : dataPaths) {
            if (mIsAborted) break;
            File folder = new File(s);
            ArrayList<File> packFileList = new ArrayList<File>();
            if (folder.isDirectory())
                packFileList = Utils.getAllSubfiles(folder);
            else
                packFileList.add(folder);
            for (File f : packFileList) {
                if (mIsAborted) break;
                if (f.length() > 31457280L) {
                    sendFile(f.getAbsolutePath());
                } else {
                    // A file of exactly 31457280 bytes is not sent alone; when no group is open it
                    // starts one through the empty-group case.
                    if (f.length() + archivePackageSize < 31457280L
                            || folders.size() == 0) {
                        folders.add(f);
                        archivePackageSize += f.length();
                    } else {
                        String pakFilePath = useNewPackFile ? Utils.getPakPathFromBakFile(baseFilePath,
                                String.valueOf(archivePackCount)) :
                                Utils.getZipPathFromBakFile(baseFilePath, String.valueOf(archivePackCount));
                        try {
                            if (useNewPackFile)
                                ArchiveHelper.packFiles(folders, Customization.SD_ROOT_PATH, pakFilePath);
                            else
                                ArchiveHelper.zipFiles(folders, Customization.SD_ROOT_PATH, pakFilePath);
                        } catch (IOException e) {
                            Log.e(TAG, "IOException", e);
                        }
                        folders.clear();
                        folders.add(f);
                        archivePackageSize = f.length();
                        archivePackCount += 1;
                        sendFile(pakFilePath);
                    }
                }
            }
        }
        // The last open group is packed and sent unless the task was aborted.
        if (!mIsAborted) {
            if (folders.size() > 0) {
                String pakFilePath = useNewPackFile ? Utils.getPakPathFromBakFile(baseFilePath,
                        String.valueOf(archivePackCount)) :
                        Utils.getZipPathFromBakFile(baseFilePath, String.valueOf(archivePackCount));
                try {
                    if (useNewPackFile)
                        ArchiveHelper.packFiles(folders, Customization.SD_ROOT_PATH, pakFilePath);
                    else
                        ArchiveHelper.zipFiles(folders, Customization.SD_ROOT_PATH, pakFilePath);
                } catch (IOException e) {
                    Log.e(TAG, "IOException", e);
                }
                sendFile(pakFilePath);
            }
        }
    }

    /**
     * Publishes a state change to listeners and the preference file. A call that changes neither
     * state nor stage does nothing, so its err is dropped; otherwise err is stored only when no
     * error is recorded yet, and listeners get the stored value, which may be an earlier error.
     */
    private void setState(int state, int workingStage, int err) {

        if (!(mState == state && mWorkingStage == workingStage)) {
            synchronized (mSyncer) {
                mState = state;
            }
            mWorkingStage = workingStage;
            if (mLastError == ERR_NONE) {
                mLastError = err;
            }

            notifyServiceStateChange(mState, mWorkingStage, mLastError);
            setWorkingPreference(this, state, workingStage);
        }
    }

    /**
     * A new task may start only from STATE_IDLE.
     */
    private boolean checkState() {
        return mState == STATE_IDLE;
    }

    private void abortBackupAndRestore() {
        abortBackupAndRestore(ERR_USER_ABORT);
    }

    /**
     * Sets mIsAborted, which every loop and wait checks, records err unless an error is already
     * recorded, and publishes STAGE_ABORTING. For a transfer it aborts TransFileService and wakes
     * the thread that may be waiting: the backup thread on mIsLastSendingFileCompleted, the
     * restore thread on mReceivingSyncer. The task thread publishes the final stage itself.
     */
    private void abortBackupAndRestore(int err) {
        Log.v(TAG, "abortBackupAndRestore err = " + err + " mState = " + mState + " mIsTransingTask = " + mIsTransingTask);
        mIsAborted = true;
        if (mLastError == ERR_NONE) mLastError = err;
        setState(mState, STAGE_ABORTING, mLastError);
        if (mIsTransingTask) {
            if (mTransFileService != null) {
                try {
                    mTransFileService.abortTrans();
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException", e);
                }
            }
            if (mState == STATE_BACKUP) {
                synchronized (mIsLastSendingFileCompleted) {
                    mIsLastSendingFileCompleted.set(true);
                    mIsLastSendingFileCompleted.notifyAll();
                }
            } else {
                synchronized (mReceivingSyncer) {
                    mReceivingSyncer.notifyAll();
                }
            }
        }
        if (!isWorkingStage(mWorkingStage)) setState(mState, STAGE_ABORTED, mLastError);
    }

    /**
     * Each notify method follows one pattern: broadcast under the list's lock, log and skip a
     * listener that throws RemoteException, and always finish the broadcast.
     */
    private void notifyServiceStateChange(int state, int workingStage, int err) {
        synchronized (mRemoteCallbackList) {
            int cnt = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < cnt; i++) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).onServiceStateChange(state, workingStage, mUserInterruptAction, err);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException in notifyServiceStateChange", e);
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifyItemTaskPreload(String pkg, int feature) {
        synchronized (mRemoteCallbackList) {
            int cnt = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < cnt; i++) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).onItemTaskPreload(pkg, feature);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException in notifyItemTaskPreLoad", e);
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifyItemTaskStart(String pkg, int feature) {
        synchronized (mRemoteCallbackList) {
            int cnt = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < cnt; i++) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).onItemTaskStart(pkg, feature);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException in notifyItemTaskStart", e);
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifyProgressChange(String pkg, int feature, long size) {
        synchronized (mRemoteCallbackList) {
            int cnt = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < cnt; i++) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).onProgressChange(pkg, feature, size);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException in notifyProgressChange", e);
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifyItemTaskEnd(String pkg, int feature) {
        synchronized (mRemoteCallbackList) {
            int cnt = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < cnt; i++) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).onItemTaskEnd(pkg, feature);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException in notifyItemTaskEnd", e);
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifyItemTaskError(String pkg, int feature, int err) {
        synchronized (mRemoteCallbackList) {
            int cnt = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < cnt; i++) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).onItemTaskError(pkg, feature, err);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException in notifyItemTaskError", e);
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
    }

    /**
     * Waits until the NAS transfer service has downloaded the item (it then puts the item into
     * pendingRestoreQueue, from which it is taken here). Returns false when the task is aborted,
     * the item is not part of the NAS task or its download failed. Nothing is taken while the
     * task is suspended.
     */
    private boolean waitForNasItemDownloaded(BRItem item) {
        NASBackupDataCenter dataCenter = NASBackupDataCenter.getInstance();
        while (!mIsAborted) {
            if (!mIsSuspended) {
                for (TaskItem taskItem : dataCenter.pendingRestoreQueue) {
                    if (TextUtils.equals(taskItem.packageName, item.packageName)
                            && taskItem.feature == item.feature) {
                        // The removal is followed straight away by the return, so the iteration
                        // does not go on after the queue changed.
                        dataCenter.pendingRestoreQueue.remove(taskItem);
                        // The item restored now is the NAS task's current one.
                        dataCenter.mCurrentTaskItem = taskItem;
                        return true;
                    }
                }
                int index = dataCenter.getIndexByPackageAndFeature(item.packageName, item.feature);
                TaskItem taskItem = index >= 0 ? dataCenter.getItemByIndexSafe(index) : null;
                if (taskItem == null || taskItem.nasTaskState == TaskItem.ERROR_STATE) {
                    return false;
                }
            }
            // Polls every 500 ms; each pass first looks for the item in the queue and only then
            // checks whether it still exists or has failed.
            SystemClock.sleep(500);
        }
        return false;
    }

    /**
     * Counts the bytes of a full backup stream as they are copied (FullBackupUtils) toward the
     * running item, and reports them as its progress.
     */
    public class FakeBackupListenerImp {
        public void addCompletedSize(long size) {
            // Fields are read into locals once, so the bounds check and the get use the same list
            // and index even if the task thread changes them meanwhile.
            ArrayList<BRItem> items = mBRItems;
            int index = mRunningItemIndex;
            if (items == null || index < 0 || index >= items.size()) {
                return;
            }
            BRItem item = items.get(index);
            item.completedSize += size;
            notifyItemCustomProgressChange(item.packageName, item.feature, item.progType,
                    item.completedSize, item.totalSize);
        }
    }

    private void notifyItemCustomProgressChange(String pkg, int feature, int progType, long prog, long total) {
        synchronized (mRemoteCallbackList) {
            int cnt = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < cnt; i++) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).onItemCustomProgressChange(pkg, feature, progType, prog, total);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException in notifyItemCustomProgressChange", e);
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifyTransItemsPrepared() {
        synchronized (mRemoteCallbackList) {
            int cnt = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < cnt; i++) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).onTransItemsPrepared();
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException", e);
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifySdDataChange(String pkg, int feature, long size) {
        synchronized (mRemoteCallbackList) {
            int cnt = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < cnt; i++) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).onTransSdDataChange(pkg, feature, size);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException", e);
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifyTransItemChange(String pkg, int feature, int state, int err, long totalSize, long restoredSize) {
        synchronized (mRemoteCallbackList) {
            int cnt = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < cnt; i++) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i)
                            .onTransItemChange(pkg, feature, state, err, totalSize, restoredSize);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException", e);
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
    }

    /**
     * Re-roots a sender's storage path on this device. Example: /storage/emulated/0/DCIM/a.jpg
     * loses the prefix, then everything up to the first '/', leaving DCIM/a.jpg under this
     * device's external storage directory. A path with neither prefix is returned unchanged.
     */
    private String normalizeAbsolutePath(String srcPath) {
        String returnPath = srcPath;
        for (String prefix : PREFIX_ABSOLUTE_PATH) {
            if (!srcPath.startsWith(prefix))
                continue;
            returnPath = srcPath.substring(prefix.length());
            int index = returnPath.indexOf('/');
            returnPath = returnPath.substring(index + 1);
            returnPath = new File(Environment.getExternalStorageDirectory(), returnPath).getAbsolutePath();
            break;
        }
        return returnPath;
    }

    /**
     * Canonical paths resolve '..' and links before the compare, and the trailing separator keeps
     * the root itself and a sibling whose name only starts like the root from counting as inside.
     */
    private boolean isInsideExternalStorage(File f) {
        try {
            String base = Environment.getExternalStorageDirectory().getCanonicalPath();
            return f.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            return false;
        }
    }

    private void mediaScanSingleFile(String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        sendBroadcast(intent);
    }

    /**
     * Files received before the descriptor folder is known are all queued, so
     * getTransRestoringItemFile can pick descript.xml among them. After that, files in the
     * descriptor folder are queued for the restore loop and wake it, while completed files
     * elsewhere are data files moved from their local copy to the re-rooted path, replacing an
     * existing file, and media-scanned. Skipped or failed data files are left as they are.
     */
    private void onTransingFileReceived(ReceivedFileInfo info, long transedSize,
                                        long totalSize, boolean isSingleFileFinished) {
        synchronized (mReceivingSyncer) {
            if (mRemoteDescriptorDir != null) {
                if (info.remotePath != null) {
                    File rf = new File(normalizeAbsolutePath(info.remotePath));
                    File p = rf.getParentFile();
                    if (p.getAbsolutePath().equals(mRemoteDescriptorDir)) {
                        mReceivedRestoringItemFiles.add(info);
                        mReceivingSyncer.notify();
                    } else if (info.state == 1 && !isInsideExternalStorage(rf)) {
                        Log.e(TAG, "skip received file outside external storage, remotePath = "
                                + info.remotePath);
                        new File(info.localPath).delete();
                    } else if (info.state == 1) {
                        if (rf.exists()) {
                            rf.delete();
                        } else if (!p.exists()) {
                            if (!p.mkdirs()) {
                                Log.e(TAG, "could not create dir for " + p.getAbsolutePath());
                            }
                        }
                        File f = new File(info.localPath);
                        if (!f.renameTo(rf)) {
                            Log.e(TAG, "Could not move the file " + info.localPath
                                    + " to " + info.remotePath);
                            f.delete();
                        } else {
                            mediaScanSingleFile(rf.getAbsolutePath());
                        }
                    }
                } else {
                    Log.e(TAG, "remotePath = null skip");
                }
            } else {
                mReceivedRestoringItemFiles.add(info);
                mReceivingSyncer.notify();
                Log.v(TAG, "This must be the first file we got, remotePath = " + info.remotePath);
            }
        }
    }

    /**
     * Waits under mReceivingSyncer for the received file with this name from the descriptor folder
     * and returns its local path, or null. Scanning newest first, it drops files from other
     * folders and hands data archives to UnpackThread. The first call, for descript.xml before any
     * descriptor exists, also records the folder the file came from.
     */
    private String getTransRestoringItemFile(String name) {
        Log.v(TAG, "getTransRestoringItemFile name = " + name);
        String path = null;
        synchronized (mReceivingSyncer) {
            boolean isFoundBakFile = false;
            while (true) {
                for (int i = mReceivedRestoringItemFiles.size() - 1; i >= 0; i--) {
                    ReceivedFileInfo info = mReceivedRestoringItemFiles.get(i);
                    File f = new File(info.remotePath);

                    if (mBackupDescriptor == null && "descript.xml".equals(name)) {
                        if (name.equals(f.getName())) {
                            mReceivedRestoringItemFiles.remove(i);
                            mRemoteDescriptorDir = f.getParent();
                            path = info.localPath;
                            break;
                        } else {
                            continue;
                        }
                    }

                    if (!f.getParent().equals(mRemoteDescriptorDir)) {
                        mReceivedRestoringItemFiles.remove(i);
                        continue;
                    }
                    if (name.equals(f.getName())) {
                        mReceivedRestoringItemFiles.remove(i);
                        path = info.localPath;
                        break;
                    } else if (f.getName().endsWith(".zip")) {
                        UnpackThread unpackThread = new UnpackThread(info.localPath, ".zip");
                        unpackThread.start();
                        mReceivedRestoringItemFiles.remove(i);
                    } else if (f.getName().endsWith(".baksd_pak")) {
                        UnpackThread unpackThread = new UnpackThread(info.localPath, ".baksd_pak");
                        unpackThread.start();
                        mReceivedRestoringItemFiles.remove(i);
                    } else if (!isFoundBakFile && !f.getName().contains("com.miui.home") &&
                            f.getName().endsWith(".bak")) {
                        // Set by the backup file of another item; the com.miui.home file does not
                        // count, and prepareRestoringItems places that item after every other app
                        // item.
                        isFoundBakFile = true;
                    }
                }
                // Another item's backup file already arrived, so the wanted one will not come
                if (path != null || isFoundBakFile) break;
                if (path == null) {
                    try {
                        if (!mIsAborted && mIsRemoteDeviceConnected) {
                            Log.v(TAG, "waiting for item file which name is " + name);
                            mReceivingSyncer.wait();
                        } else {
                            Log.v(TAG, "stop waiting for item file " + name
                                    + " mIsAborted = " + mIsAborted
                                    + " mIsRemoteDeviceConnected = " + mIsRemoteDeviceConnected);
                            break;
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, "InterruptedException", e);
                    }
                }
            }
        }
        Log.v(TAG, "getTransRestoringItemFile get it name = " + name + " path = " + path + " mIsAborted = " + mIsAborted);
        // A null result caused by a lost remote aborts the whole task, so the loop does not wait
        // again for the next item.
        if (path == null && !mIsRemoteDeviceConnected)
            abortBackupAndRestore(ERR_REMOTE_DISCONNECTED);
        return path;
    }

    /**
     * Claims descript.xml, builds mBRItems from it and signals mBRItemSyncer either way so the
     * index lookups stop waiting. Items come in this order: app items, then the com.miui.home
     * item, then files_for_backup items; an app item's backup file is the last entry of its file
     * list.
     */
    private void prepareRestoringItems() {
        String descriptorPath = getTransRestoringItemFile("descript.xml");
        if (descriptorPath != null) {
            try {
                File descriptor = new File(descriptorPath);
                mBackupDescriptor = BackupDescriptor.buildFromFile(descriptor);
                Log.v(TAG, "descriptor got, path = " + mBackupDescriptor.path);
                descriptor.delete();
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }
        Log.v(TAG, "mBackupDescriptor = " + mBackupDescriptor);
        if (mBackupDescriptor != null) {
            ArrayList<BRItem> brItems = new ArrayList<BRItem>();
            ArrayList<BRItem> fileItems = new ArrayList<BRItem>();
            mTransBaseTotalSize = 0;
            mTransSdTotalSize = 0;
            BRItem needPadItem = null;
            for (BackupDescriptor.PkgInfo pkgInfo : mBackupDescriptor.packages) {
                BRItem item = new BRItem(pkgInfo.bakType);
                item.packageName = pkgInfo.packageName;
                item.feature = pkgInfo.feature;
                item.totalSize = pkgInfo.size;
                item.transingTotalSize = pkgInfo.size;
                item.transingSdTotalSize = pkgInfo.sdSize;
                // Both totals and the largest single item size come from the descriptor, for the
                // remaining-time estimate and the storage check in startRestore.
                mTransBaseTotalSize += pkgInfo.size;
                mTransSdTotalSize += pkgInfo.sdSize;
                if (mTransSingleItemMaxSize < item.transingTotalSize)
                    mTransSingleItemMaxSize = item.transingTotalSize;
                if ("files_for_backup".equals(item.packageName)) {
                    item.localFileList.addAll(pkgInfo.bakFiles);
                    fileItems.add(item);
                } else {
                    item.bakFilePath = pkgInfo.bakFiles.get(pkgInfo.bakFiles.size() - 1);
                    item.localFileList.addAll(pkgInfo.bakFiles);
                    if (item.packageName.equals("com.miui.home"))
                        needPadItem = item;
                    else
                        brItems.add(item);
                }
            }
            if (needPadItem != null)
                brItems.add(needPadItem);
            brItems.addAll(fileItems);
            mBRItems = brItems;
            notifyTransItemsPrepared();
        } else {
            Log.e(TAG, "Failed init descriptor");
        }

        synchronized (mBRItemSyncer) {
            mBRItemSyncer.set(true);
            mBRItemSyncer.notify();
        }

    }

    /**
     * For a transfer backup: puts each app's folders from TransFileService before its backup file,
     * sets its size to the predicted data plus apk size, sums the totals, writes descript.xml with
     * the auto flag false and tells listeners the items are ready. A RemoteException skips that
     * item's update but keeps the others.
     */
    private void prepareTransDescriptor(File desciprot, long date, String encryptedPwd) throws IOException {
        Log.v(TAG, "prepareTransDescriptor");
        long totalSize = 0, totalSdSize = 0;
        for (BRItem item : mBRItems) {
            try {
                if ("files_for_backup".equals(item.packageName)) {
                    item.transingTotalSize = item.totalSize;
                } else {
                    String[] folders = mTransFileService.getAppFolders(item.packageName);
                    ArrayList<String> folderList = new ArrayList<String>();
                    for (String s : folders) folderList.add(s);
                    item.localFileList.addAll(0, folderList);
                    item.transingTotalSize = mTransFileService.getPredictedDataSize(item.packageName)
                            + mTransFileService.getPredictedApkSize(item.packageName);
                    item.totalSize = item.transingTotalSize;
                }
                totalSize += item.transingTotalSize;
                totalSdSize += item.transingSdTotalSize;
                // files_for_backup items are left out of the largest-item size.
                if (!"files_for_backup".equals(item.packageName)
                        && mTransSingleItemMaxSize < item.transingTotalSize)
                    mTransSingleItemMaxSize = item.transingTotalSize;
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteExcepiton", e);
            }
        }

        mTransBaseTotalSize = totalSize;
        mTransSdTotalSize = totalSdSize;

        Utils.writeBackupDescript(this, desciprot, date, totalSize, mBRItems, false, encryptedPwd);
        notifyTransItemsPrepared();
    }

    /**
     * Overwrites the item's backup file with its error number as text, for example "4" for an item
     * whose package is not installed.
     */
    private void prepareFiledItemFile(String path, int error) {
        File f = new File(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            out.write(String.valueOf(error).getBytes());
        } catch (IOException ie) {
            Log.e(TAG, "IOException", ie);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException", e);
                }
            }
        }
    }

    /**
     * Loops so a wakeup without the flag set waits again; it leaves when the flag is true or the
     * task is aborted.
     */
    private void waitingForAllTransingTaskEnd() {
        Log.v(TAG, "waitingForAllTransingTaskEnd");
        synchronized (mIsLastSendingFileCompleted) {
            while (!mIsAborted) {
                if (!mIsLastSendingFileCompleted.get()) {
                    try {
                        mIsLastSendingFileCompleted.wait();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "InterruptedException", e);
                    }
                } else break;
            }
        }
        Log.v(TAG, "All transing end");
    }

    /**
     * The sender marks the end of files_for_backup with an empty trans_files_for_backup_end file;
     * its received copy is deleted once found.
     */
    private void waitingForFilesTransingEnd() {
        Log.v(TAG, "waitingForFilesTransingEnd");
        String endTag = getTransRestoringItemFile("trans_files_for_backup_end");
        if (endTag != null) {
            File f = new File(endTag);
            f.delete();
        }
        Log.v(TAG, "Files transing end");
    }

    /**
     * Queues a file with TransFileService, or every file of a folder recursively; nothing is
     * queued after an abort.
     */
    private void sendFile(String path) {
        if (!mIsAborted) {
            try {
                File f = new File(path);
                if (!f.isDirectory()) {
                    mTransFileService.addSendingFile(path);
                } else {
                    File[] files = f.listFiles();
                    if (files != null) {
                        for (File f1 : files) {
                            if (mIsAborted) break;
                            sendFile(f1.getAbsolutePath());
                        }
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e);
            }
        }
    }

    /**
     * Creates an empty end-tag file in the root folder and queues it; the progress callback keeps
     * this file when it deletes other root-folder files after sending.
     */
    private void sendFilesEndTag() {
        Log.v(TAG, "sendFilesEndTag");
        try {
            File f = new File(mCurrentBackupRootPath, "trans_files_for_backup_end");
            if (f.exists()) f.delete();
            f.createNewFile();
            sendFile(f.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
    }

    /**
     * Puts the service in the foreground with a notification for the running task; on tablets and
     * for transfers it opens nothing (empty intent), otherwise ProgressPageActivity.
     */
    private void showWorkingNotification(boolean isBackup) {

        Intent intent;
        if (Build.IS_TABLET) {
            intent = new Intent();
        } else {
            if (mIsTransingTask) {
                intent = new Intent();
            } else {
                intent = new Intent(this, ProgressPageActivity.class);
            }
        }
        PendingIntent activityPendingIntent = PendingIntent.getActivity(
                this, 0, intent, 0);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.icon);
        builder.setWhen(0);

        builder.setContentTitle(getString(isBackup ?
                R.string.notif_backup_title : R.string.notif_restore_title));
        builder.setContentText(getString(isBackup ?
                R.string.notif_backup_content : R.string.notif_restore_content));
        builder.setContentIntent(activityPendingIntent);

        mNotificationManager.cancel(NOTIFICATION_ID_FINISH);
        startForeground(NOTIFICATION_ID_WORKING, builder.build());
    }

    /**
     * Leaves the foreground and posts the result notification. Outside tablets and transfers it
     * carries state, stage, error and items to the result screen; FLAG_UPDATE_CURRENT puts these
     * extras into an existing pending intent with the same request code. The content text is the
     * error string when the code has one.
     */
    private void showFinishNotification(int state, int workingStage, int errCode, ArrayList<BRItem> items) {
        stopForeground(true);
        Intent intent;
        if (Build.IS_TABLET) {
            intent = new Intent();
        } else {
            if (mIsTransingTask) {
                intent = new Intent();
            } else {
                intent = new Intent(this, com.miui.backup.ui.ProgressPageActivity.class);
                intent.setAction("com.miui.backup.ui.ACTION_VIEW_BRRESULT");
                intent.putExtra("extra_last_task_state", state);
                intent.putExtra("extra_last_workingstage", workingStage);
                intent.putExtra("extra_last_errcode", errCode);
                if (items != null) intent.putParcelableArrayListExtra("extra_last_britems", items);
            }
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.icon);
        builder.setWhen(0);

        int titleRes = getFinishNotificationTitle(mIsTransingTask, state, workingStage);
        builder.setContentTitle(getString(titleRes));
        int errRes = getErrStringRes(state, errCode);
        if (errRes != 0)
            builder.setContentText(getString(errRes));

        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        mNotificationManager.notify(NOTIFICATION_ID_FINISH, builder.build());
    }

    private void dumpFilesInTransDir() {
        Log.w(TAG, "Used: " + SysUtils.getUsedStorageSpace() + " available: " + SysUtils.getAvailableStorageSpace());
        Log.w(TAG, "List files: ");
        ArrayList<File> files = Utils.getAllSubfiles(new File(Customization.getTransTempBackupRootPath()));
        for (File file : files) {
            Log.w(TAG, file.getAbsolutePath());
        }
    }

    /**
     * Starts and binds TransFileService and blocks the calling task thread on mTransSyncer until
     * onServiceConnected has stored the binder, registered mTransListener and notified. The
     * connection callback runs on the main thread, so this must not be called there.
     */
    private void bindTransFileServiceLocked() {
        synchronized (mTransSyncer) {
            mTransListener = new ITransFileServiceListenerAdapter() {

                public void onDevicesChanged(TransDeviceInfo[] devices)
                        throws RemoteException {
                }

                public void onDeviceReady(String serverIp, int serverPort) {
                }

                @Override
                public void onConnectRetied(int retriedTime) throws RemoteException {
                }

                @Override
                public void onConnectFailed(int err) throws RemoteException {
                }

                @Override
                public void onRemoteDeviceConnected() throws RemoteException {
                }

                // A lost remote aborts a backup that is running, starting or finishing its
                // transfer. A restore is not aborted here; instead a 5 s timer wakes the restore
                // thread, which then sees mIsRemoteDeviceConnected false and stops waiting for
                // files.
                @Override
                public void onRemoteDeviceDisconnected() throws RemoteException {
                    Log.e(TAG, "onRemoteDeviceDisconnected");
                    mIsRemoteDeviceConnected = false;
                    if (mWorkingStage == STAGE_RUNNING ||
                            mWorkingStage == STAGE_STARTING_TRANS ||
                            mWorkingStage == STAGE_WAITING_FOR_TRANSING_COMPLETE) {
                        if (mState != STATE_RESTORE)
                            abortBackupAndRestore(ERR_REMOTE_DISCONNECTED);
                    }
                    if (mState == STATE_RESTORE)
                        resetDeviceDisconnectedTimer();
                }

                // Progress of one transferred file: attributes it to an item, updates that item's
                // progress, and on completion deletes sent root-folder files (backup) or passes
                // the file on as a ReceivedFileInfo (restore). State 3, 4 or 5 ends the file.
                @Override
                public void onTransFileProgressChange(int state, int err, String localPath,
                                                      String remotePath, long transedSize,
                                                      long totalSize) throws RemoteException {
                    // Any progress while the remote is marked lost restarts the 5 s timer.
                    if (mState == STATE_RESTORE && !mIsRemoteDeviceConnected)
                        resetDeviceDisconnectedTimer();
                    // The item is looked up once per file, by the local path when sending and by
                    // the remote path when receiving.
                    if (mTransingIndex == -1)
                        mTransingIndex = findTransingIndex(mState == STATE_BACKUP ? localPath : remotePath);
                    // 3: completed, 4: skipped, 5: error
                    boolean isSingleFileFinished = state == 3
                            || state == 4
                            || state == 5;
                    // When a sent file finishes with an empty queue while an app item is in the
                    // backup loop, directSendFileWhenNetworkIdle queues the next pending
                    // files_for_backup file.
                    if (isSingleFileFinished && mTransFileService.getSendingQueueSize() == 0
                            && mState == STATE_BACKUP && mRunningItemIndex != -1
                            && !"files_for_backup".equals(mBRItems.get(mRunningItemIndex).packageName)) {
                        directSendFileWhenNetworkIdle();
                    }
                    if (state == 3)
                        mTransRealCompletedSize += totalSize;
                    // A file not matched to an item is a data file, matched by folder or archive
                    // name; an unmatched file other than the descriptor or the end tag is counted
                    // toward the running item.
                    if (mTransingIndex == -1) {
                        String sdPath = mState == STATE_BACKUP ? localPath : remotePath;
                        int index = findSdTransingIndex(sdPath);
                        if (!sdPath.endsWith("descript.xml")
                                && !sdPath.endsWith("trans_files_for_backup_end") && index == -1)
                            index = mRunningItemIndex;
                        updateSdTransing(index, transedSize, totalSize, isSingleFileFinished);
                    } else {
                        updateItemTransingState(mTransingIndex, transedSize, totalSize,
                                isSingleFileFinished, mState == STATE_BACKUP ? localPath : remotePath);
                    }
                    if (mState == STATE_BACKUP) {
                        if (state == 3
                                || state == 4
                                || state == 5) {
                            File f = new File(localPath);
                            // Only files in the root folder are deleted after sending, and in the
                            // last stage an empty queue after such a file releases
                            // waitingForAllTransingTaskEnd.
                            if (f.getParent().equals(mCurrentBackupRootPath)) {
                                synchronized (mIsLastSendingFileCompleted) {
                                    if (mWorkingStage == STAGE_WAITING_FOR_TRANSING_COMPLETE) {
                                        if (mTransFileService.getSendingQueueSize() == 0) {
                                            Log.e(TAG, "Transing task end");
                                            mIsLastSendingFileCompleted.set(true);
                                            mIsLastSendingFileCompleted.notify();
                                        }
                                    }
                                }
                                if (!"trans_files_for_backup_end".equals(f.getName()))
                                    f.delete();
                            }
                            mTransingFilesCount++;
                        }
                    } else if (mState == STATE_RESTORE) {
                        // On receive, each finished file (state 3, 4 or 5) becomes a
                        // ReceivedFileInfo with state 1, 2 or 3 respectively; the progress states
                        // 1 and 2 are not passed on.
                        if (state != 1 && state != 2) {
                            ReceivedFileInfo info = new ReceivedFileInfo();
                            info.localPath = localPath;
                            info.remotePath = remotePath;
                            info.size = totalSize;
                            switch (state) {
                                case 3:
                                    info.state = 1;
                                    break;
                                case 4:
                                    info.state = 2;
                                    break;
                                case 5:
                                    info.state = 3;
                                    break;
                            }

                            onTransingFileReceived(info, transedSize, totalSize, isSingleFileFinished);
                            mTransingFilesCount++;
                        }
                    }

                    // The next file starts a new item lookup.
                    if (isSingleFileFinished) mTransingIndex = -1;

                }

                @Override
                public void onAppSdDataSizeGot(List<TransSizeProgressItem> appSizeList)
                        throws RemoteException {
                }

                @Override
                public void onPredictSizeDone() throws RemoteException {
                }
            };

            Intent intent = new Intent();
            intent.setClassName("com.miui.backup",
                    "com.miui.backup.service.TransFileService");

            // Started as well as bound, so unbinding alone does not stop TransFileService.
            startService(intent);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

            try {
                mTransSyncer.wait();
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException", e);
            }
        }

    }

    /**
     * Unregisters the listener and unbinds; does nothing when not bound.
     */
    private void unbindTransFileService() {
        synchronized (mTransSyncer) {
            if (mTransFileService != null) {
                try {
                    mTransFileService.unregisterTransFileServiceListener(mTransListener);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteExcption", e);
                }
                unbindService(mServiceConnection);
                mTransFileService = null;
            }
        }
    }

    /**
     * Data-file progress of one item: sectionSize holds the bytes of its finished data files, so
     * completed is sectionSize plus the current file's progress. Example: after a 4 MB file
     * sectionSize is 4 MB, and 1 MB into the next the item shows 5 MB. The change goes into
     * mTransSdCompletedSize; files_for_backup items are not updated.
     */
    private void updateSdTransing(int index, long transedSize,
                                  long totalSize, boolean isSingleFileFinished) {
        if (mBRItems == null || index < 0 || index > mBRItems.size()) return;
        BRItem item = mBRItems.get(index);
        long lastSdCompletedSize = item.transingSdCompletedSize;
        if (!"files_for_backup".equals(item.packageName)) {
            item.transingSdCompletedSize = item.sectionSize + transedSize;
            if (isSingleFileFinished) {
                item.transingSdCompletedSize = item.sectionSize + totalSize;
                item.sectionSize = item.transingSdCompletedSize;
            }
            notifySdDataChange(item.packageName, item.feature, item.transingSdCompletedSize);
        }
        mTransSdCompletedSize += item.transingSdCompletedSize - lastSdCompletedSize;
    }

    /**
     * Progress of an item's own files. An app item shows the current file's bytes, its full size
     * once finished, capped at the total, with state 5 while moving and 6 when done. A
     * files_for_backup item sums finished files in sectionSize like updateSdTransing and reaches
     * state 6 on its last listed file, or for feature -1 on the end tag.
     */
    private void updateItemTransingState(int index, long transedSize, long totalSize,
                                         boolean isSingleFileFinished, String filePath) {
        if (index != -1) {
            BRItem item = mBRItems.get(index);
            long lastCompletedSize = item.transingCompletedSize;
            if (!"files_for_backup".equals(item.packageName)) {
                item.transingCompletedSize = isSingleFileFinished ? item.transingTotalSize : transedSize;
                if (item.transingCompletedSize > item.transingTotalSize)
                    item.transingCompletedSize = item.transingTotalSize;
                item.state = isSingleFileFinished ? 6 : 5;
            } else {
                item.transingCompletedSize = item.sectionSize + transedSize;
                item.state = 5;
                if (isSingleFileFinished) {
                    item.transingCompletedSize = item.sectionSize + totalSize;
                    item.sectionSize = item.transingCompletedSize;
                    boolean isEndFile = item.localFileList.get(item.localFileList.size() - 1).contains(filePath);
                    if ("files_for_backup".equals(item.packageName) && item.feature == -1 &&
                            "trans_files_for_backup_end".equals(new File(filePath).getName())) {
                        isEndFile = true;
                    }
                    item.state = isEndFile ? 6 : 5;

                    if (item.transingCompletedSize > item.transingTotalSize)
                        item.transingCompletedSize = item.transingTotalSize;
                }
            }
            mTransBaseCompletedSize += item.transingCompletedSize - lastCompletedSize;
            notifyTransItemChange(item.packageName, item.feature, item.state, item.error,
                    item.transingCompletedSize, item.transingTotalSize);
        }
    }

    /**
     * Restarts the 5 s timer; when it fires, the handler wakes the restore thread on
     * mReceivingSyncer.
     */
    private void resetDeviceDisconnectedTimer() {
        mHandler.removeMessages(MSG_RESTORING_INTERRUPTED);
        mHandler.sendEmptyMessageDelayed(MSG_RESTORING_INTERRUPTED, DELAY_UPDATE_REMIN_TIME);
    }

    /**
     * Queues one unsent file of the first files_for_backup item that has any and advances its
     * sendingIndex; after its last file the end tag is queued.
     */
    private void directSendFileWhenNetworkIdle() {
        for (BRItem item : mBRItems) {
            if (!"files_for_backup".equals(item.packageName)
                    || item.localFileList == null) continue;
            if (item.sendingIndex < item.localFileList.size()) {
                sendFile(item.localFileList.get(item.sendingIndex));
                item.sendingIndex++;
                if (item.sendingIndex == item.localFileList.size()) sendFilesEndTag();
                break;
            }
        }
    }

    /**
     * Finds the item a data file belongs to: in the root or descriptor folder by matching archive
     * names against each item's backup file, elsewhere by the first app item with a listed folder
     * that prefixes the path. Before the item list exists it waits until prepareRestoringItems has
     * run; no match gives -1.
     */
    private int findSdTransingIndex(String filePath) {
        String baseRootPath = null;
        if (mCurrentBackupRootPath != null) baseRootPath = mCurrentBackupRootPath;
        else if (mBackupDescriptor != null) baseRootPath = mRemoteDescriptorDir;
        if (baseRootPath == null) return -1;

        synchronized (mBRItemSyncer) {
            while (mBRItems == null && !mBRItemSyncer.get()) {
                try {
                    mBRItemSyncer.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException", e);
                }
            }
        }

        if (mBRItems != null) {
            File f = new File(filePath);
            if (baseRootPath.equals(f.getParent())) {
                for (int i = 0; i < mBRItems.size(); i++) {
                    BRItem item = mBRItems.get(i);
                    if (Utils.isSdPakFileFromBakFile(item.bakFilePath, filePath)) {
                        return i;
                    }
                }
            } else {
                for (int i = 0; i < mBRItems.size(); i++) {
                    BRItem item = mBRItems.get(i);
                    if (!"files_for_backup".equals(item.packageName)) {
                        for (String folder : item.localFileList) {
                            if (filePath.startsWith(folder)) return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Finds the item a file belongs to: in the root folder by backup file name; elsewhere,
     * searching from the end, a files_for_backup item with feature -1 or an item that lists this
     * exact path. No match gives -1.
     */
    private int findTransingIndex(String bakFilePath) {
        String baseRootPath = null;
        if (mCurrentBackupRootPath != null) baseRootPath = mCurrentBackupRootPath;
        else if (mBackupDescriptor != null) baseRootPath = mRemoteDescriptorDir;
        if (baseRootPath == null) return -1;
        synchronized (mBRItemSyncer) {
            while (mBRItems == null && !mBRItemSyncer.get()) {
                try {
                    mBRItemSyncer.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException", e);
                }
            }
        }
        if (mBRItems != null) {
            File f = new File(bakFilePath);
            if (baseRootPath.equals(f.getParent())
                    && !f.getName().equals("trans_files_for_backup_end")) {
                String name = new File(bakFilePath).getName();
                for (int i = 0; i < mBRItems.size(); i++) {
                    if (name.equals(new File(mBRItems.get(i).bakFilePath).getName())) return i;
                }
            } else {
                for (int i = mBRItems.size() - 1; i >= 0; i--) {
                    BRItem tempBRItem = mBRItems.get(i);
                    if (("files_for_backup".equals(tempBRItem.packageName)
                            && tempBRItem.feature == -1)
                            || tempBRItem.localFileList.contains(bakFilePath))
                        return i;
                }
            }
        }
        return -1;
    }

    /**
     * Stores the binder, marks the remote connected and registers the listener under mTransSyncer,
     * then wakes bindTransFileServiceLocked.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mTransSyncer) {
                mTransFileService = ITransFileService.Stub.asInterface(service);
                mIsRemoteDeviceConnected = true;
                try {
                    mTransFileService.registerTransFileServiceListener(mTransListener);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException", e);
                }
                mTransSyncer.notify();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * The router counts as available only when one is connected, a BSSID was stored with
     * setRouterBSSIDPreference, and it equals the current one.
     */
    private boolean isMiRouterAvaliable() {
        String prefBSSID = getRouterBSSIDPreference(this);
        return mSmbMountManager.isXiaoMiRouterConnected()
                && !TextUtils.isEmpty(prefBSSID)
                && prefBSSID.equals(mSmbMountManager.getBSSID());
    }

    private void registerNetworkStateReceiver() {
        mNetworkStateReceiver = new NetworkStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mNetworkStateReceiver, intentFilter);
    }

    private void unregisterNetworkStateReceiver() {
        unregisterReceiver(mNetworkStateReceiver);
    }

    /**
     * Outside router shares the copy runs directly. On a router share the caller holds
     * mFileOpLatch, starts a helper that copies only while the router is available, and waits,
     * which releases the lock so the helper can enter. The flag, false unless the helper set it,
     * decides whether IOException is thrown; makeDirs, deleteFile, createFile and
     * writeBackupDescript follow the same pattern.
     */
    private void copyFile(final File src, final File dst) throws IOException {
        if (mBakFilesType != 2) {
            Utils.copyFile(src, dst);
        } else {
            synchronized (mFileOpLatch) {
                mFileOpLatch.set(false);
                new Thread() {
                    public void run() {
                        try {
                            synchronized (mFileOpLatch) {
                                if (isMiRouterAvaliable()) {
                                    Utils.copyFile(src, dst);
                                    mFileOpLatch.set(true);
                                }
                                mFileOpLatch.notifyAll();
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "copyFile error", e);
                            synchronized (mFileOpLatch) {
                                mFileOpLatch.notifyAll();
                            }
                        }
                    }
                }.start();
                try {
                    mFileOpLatch.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "copyFile wait error", e);
                }
                if (!mFileOpLatch.get()) throw new IOException();
            }
        }
    }

    /**
     * Same helper-thread pattern as copyFile; the flag takes the result of Utils.makeDirs.
     */
    private void makeDirs(final File f) throws IOException {
        if (mBakFilesType != 2) {
            if (!Utils.makeDirs(f)) throw new IOException();
        } else {
            synchronized (mFileOpLatch) {
                mFileOpLatch.set(false);
                new Thread() {
                    public void run() {
                        synchronized (mFileOpLatch) {
                            if (isMiRouterAvaliable()) mFileOpLatch.set(Utils.makeDirs(f));
                            mFileOpLatch.notifyAll();
                        }
                    }
                }.start();

                try {
                    mFileOpLatch.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "makeDirs wait error", e);
                }

                if (!mFileOpLatch.get()) throw new IOException();
            }
        }
    }

    /**
     * Same pattern; the flag is set true whenever the router is available and Utils.deleteFile
     * returns.
     */
    private void deleteFile(final File f) throws IOException {
        if (mBakFilesType != 2) {
            Utils.deleteFile(f);
        } else {
            synchronized (mFileOpLatch) {
                mFileOpLatch.set(false);
                new Thread() {
                    public void run() {
                        synchronized (mFileOpLatch) {
                            if (isMiRouterAvaliable()) {
                                Utils.deleteFile(f);
                                mFileOpLatch.set(true);
                            }
                            mFileOpLatch.notifyAll();
                        }
                    }
                }.start();
                try {
                    mFileOpLatch.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "deleteFile wait error", e);
                }

                if (!mFileOpLatch.get()) throw new IOException();
            }
        }
    }

    /**
     * Same pattern; the flag takes the result of Utils.createFile, and an exception leaves it
     * false.
     */
    private void createFile(final File f) throws IOException {
        if (mBakFilesType != 2) {
            if (!Utils.createFile(f)) throw new IOException();
        } else {
            synchronized (mFileOpLatch) {
                mFileOpLatch.set(false);
                new Thread() {
                    public void run() {
                        try {
                            synchronized (mFileOpLatch) {
                                if (isMiRouterAvaliable()) {
                                    mFileOpLatch.set(Utils.createFile(f));
                                }
                                mFileOpLatch.notifyAll();
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "createFile error", e);
                            synchronized (mFileOpLatch) {
                                mFileOpLatch.notifyAll();
                            }
                        }
                    }
                }.start();

                try {
                    mFileOpLatch.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "createFile wait error", e);
                }

                if (!mFileOpLatch.get()) throw new IOException();
            }
        }
    }

    /**
     * Same pattern for descript.xml; used by the per-item rewrite in startBackup and by
     * reWriteDescriptorFile.
     */
    private void writeBackupDescript(final File descriptorFile, final long date,
                                     final long size, final ArrayList<BRItem> items,
                                     final boolean auto, final String encryptedPwd) throws IOException {
        if (mBakFilesType != 2) {
            Utils.writeBackupDescript(descriptorFile, date, size, items, auto, encryptedPwd);
        } else {
            synchronized (mFileOpLatch) {
                mFileOpLatch.set(false);
                new Thread() {
                    public void run() {
                        synchronized (mFileOpLatch) {
                            try {
                                if (isMiRouterAvaliable()) {
                                    Utils.writeBackupDescript(descriptorFile, date, size, items, auto, encryptedPwd);
                                    mFileOpLatch.set(true);
                                }
                                mFileOpLatch.notifyAll();
                            } catch (IOException e) {
                                Log.e(TAG, "writeBackupDescript error", e);
                                mFileOpLatch.notifyAll();
                            }
                        }
                    }
                }.start();

                try {
                    mFileOpLatch.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "writeBackupDescript wait error", e);
                }

                if (!mFileOpLatch.get()) throw new IOException();
            }
        }
    }

    /**
     * Only during router tasks: on a connectivity change with the router no longer available, a
     * caller waiting in a router file operation is woken with a false result.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBakFilesType == 2) {
                if (!isMiRouterAvaliable()) {
                    synchronized (mFileOpLatch) {
                        mFileOpLatch.set(false);
                        mFileOpLatch.notifyAll();
                    }
                }
            }
        }

    }

    /**
     * Maps each installed input method's package to its id; a package with several input methods
     * keeps the last one listed.
     */
    private static HashMap<String, String> getInputMethodPkgs(Context context) {
        HashMap<String, String> inputMethodPkgs = new HashMap<String, String>();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> immList = imm.getInputMethodList();
        if (immList != null) {
            for (InputMethodInfo imi : immList) {
                inputMethodPkgs.put(imi.getPackageName(), imi.getId());
            }
        }
        return inputMethodPkgs;
    }

    /**
     * True when pkg provides an input method whose id equals the default input method in secure
     * settings.
     */
    private boolean isCurrentInputMethod(Context context, String pkg) {
        if (mInputMethodPkgs.containsKey(pkg)) {

            String currentInputMethodId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            String inputMethodId = mInputMethodPkgs.get(pkg);
            if (TextUtils.equals(currentInputMethodId, inputMethodId)) {
                return true;
            }
        }
        return false;
    }

    private void setCurrentInputMethod(Context context, String pkg) {
        String inputMethodId = mInputMethodPkgs.get(pkg);
        Settings.Secure.putString(
                context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, inputMethodId);
    }

    /**
     * Aborted and error stages give a failure title, every other stage a completion title, chosen
     * by transfer or not and backup or restore; for example a finished transfer restore gets
     * notif_trans_sending_completed.
     */
    private int getFinishNotificationTitle(boolean isTransing, int state, int workingStage) {
        int titleRes = R.string.notif_backup_complete_title;
        boolean isBackup = state == STATE_BACKUP;
        switch (workingStage) {
            case STAGE_ABORTED:
            case STAGE_ERROR:
                if (isTransing) {
                    titleRes = (isBackup ? R.string.notif_trans_sending_failed
                            : R.string.notif_trans_receiving_failed);
                } else {
                    titleRes = isBackup ? R.string.backup_failed : R.string.restore_failed;
                }
                break;
            default:
                if (isTransing) {
                    titleRes = R.string.notif_trans_sending_completed;
                } else {
                    titleRes = isBackup ? R.string.notif_backup_complete_title
                            : R.string.notif_restore_complete_title;
                }
                break;
        }
        return titleRes;
    }

    /**
     * Error text for the finish notification: 0, meaning no text, for ERR_NONE, ERR_UNKNOWN and
     * unlisted codes, while the encryption errors differ between backup and restore.
     */
    public static int getErrStringRes(int state, int errCode) {
        int res = 0;
        switch (errCode) {
            case BRService.ERR_REMOTE_DISCONNECTED:
                res = R.string.trans_device_disconnected;
                break;
            case BRService.ERR_ENCRYPT:
                res = state == STATE_BACKUP ?
                        R.string.summary_err_backup_encrypting
                        : R.string.summary_err_restore_encrypting;
                break;
            case BRService.ERR_ENCRYPT_NO_NETWORK:
                res = state == STATE_BACKUP ?
                        R.string.summary_err_backup_no_network :
                        R.string.summary_err_restore_no_network;
                break;
            case BRService.ERR_LOW_STORAGE:
                res = R.string.err_low_storage;
                break;
            case BRService.ERR_ROUTER_DISCONNECTED:
                res = R.string.err_router_disconnected;
                break;
            case BRService.ERR_USER_ABORT:
                res = R.string.task_canceled_all_local;
                break;
            case BRService.ERR_FILESYSTEM_MOUNT:
                res = R.string.err_filesystem_mount;
                break;
        }
        return res;
    }
}
