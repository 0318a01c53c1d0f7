/*
 * Coordinates one backup or restore between the local backup engine, BRService, and a share on a
 * network storage device. onStartCommand loads the task items into the NASBackupDataCenter
 * singleton and binds BRService; once connected, mBRServiceListener is registered and SM_RUNNING
 * moves the state machine on. For a backup, each item BRService finishes locally is queued in
 * pendingUploadQueue and uploaded by a pool of eight worker threads. For a restore, items are
 * downloaded first and each finished one is queued in pendingRestoreQueue. Transfer progress
 * returns through mDFSFileProgressListener, which finds the item by the task id stored in the data
 * center's task-id map, and the results reach remote clients through mRemoteCallbackList.
 */
package com.miui.backup.nas;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import com.miui.backup.AccountChangedReceiver;
import com.miui.backup.BackupApp;
import com.miui.backup.Customization;
import com.miui.backup.NotificationUtils;
import com.miui.backup.R;
import com.miui.backup.StorageUtils;
import com.miui.backup.Utils;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.auto.AutoBackup;
import com.miui.backup.bean.BRServiceDataHolder;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.dfs.IDistFileClientServiceObserver;
import com.miui.backup.dfs.NASVFileOperationUtils;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;
import com.miui.backup.service.IBRService;
import com.miui.backup.service.IBRServiceListener;
import com.miui.backup.utils.FileUtils;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.MiStatUtils;
import com.xiaomi.dist.file.client.common.IFileOperationProgressListener;
import com.xiaomi.dist.file.client.kit.manager.VFile;
import com.xiaomi.dist.file.client.kit.utils.Result;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service that runs a NAS backup or restore through NASTransferStateMachine. The states read and
 * write this service's fields only through a weak reference, so a pending state callback never
 * keeps the service alive.
 *
 * Runs NAS uploads and downloads on worker threads. Each started transfer's task id is mapped to
 * the item's index in NASBackupDataCenter.TaskItemsSet, so progress and results can be traced back
 * to the item.
 *
 * Runs one NAS backup or restore as an Android service, driven by NASTransferStateMachine.
 * mTaskState is mirrored into NASBackupDataCenter.mTaskState and reported after each change.
 * Values set here: 0 initializing, 2 running, 5 finished.
 */
public class NASTransferService extends Service {
    public static final String CMD_PROVIDER_BACKUP = "com.miui.backup.provider.start_backup";
    public static final String CMD_PROVIDER_RESTORE= "com.miui.backup.provider.start_restore";
    public static final int NOTIFY_ITEM_TASK_START = 1;
    public static final int NOTIFY_ITEM_TASK_PROGRESS = 2;
    public static final int NOTIFY_ITEM_TASK_END = 3;
    public static final int NOTIFY_ITEM_TASK_ERROR = 4;
    public static final int NOTIFY_TASK_STATE_CHANGE = 5;
    public static final int NOTIFY_SERVICE_STATE_CHANGE = 6;

    /**
     * Error codes kept in mErrorCode and mirrored into NASBackupDataCenter.mErrorCode.
     * getErrorStringRes maps 11, 12, 15, 18 and 19 to message resources, and
     * getFailedReasonByErrorCode maps them to statistics reasons. Most checks in this file compare
     * against the raw numbers (11, 12, 18, 19) rather than these names, so a changed value must
     * also be changed at those literal sites.
     */
    public static final int NAS_DISCONNECTED_ERROR = 11;
    public static final int NAS_LOW_MEMORY_ERROR = 12;
    public static final int NAS_DEVICE_OFFLINE_ERROR = 13;
    public static final int NAS_ABORT_ERROR = 15;
    public static final int NAS_TRANSFER_FILE_ERROR = 16;
    public static final int NAS_TRANSFER_INTERNAL_ERROR = 17;
    public static final int NAS_LOCAL_LOW_MEMORY_ERROR = 18;
    public static final int NAS_ACCOUNT_UNBIND_ERROR = 19;

    /**
     * Task states written to mTaskState and mirrored into NASBackupDataCenter.mTaskState, then
     * sent to listeners through notifTaskStateChanged. InitializingState.switchToState turns a
     * recorded value back into a state-machine message, so this numbering and the SM_ numbering
     * below must stay matched pair by pair in that switch.
     */
    public static final int TASK_INITIALIZE_STATE = 0;
    public static final int TASK_SUSPEND_FAIL_STATE = 1;
    public static final int TASK_RUNNING_STATE = 2;
    public static final int TASK_ABORT_STATE = 3;
    public static final int TASK_BACKUP_DIED_STATE = 4;
    public static final int TASK_FINISH_STATE = 5;
    public static final int TASK_CONNECTED_STATE = 6;
    public static final int TASK_ERROR_STATE = 7;
    public static final int TASK_SUSPEND_STATE = 8;

    /**
     * Keys in the shared-preferences file named after this class. The static helpers further down
     * read and write the same keys by their literal strings rather than through these constants.
     */
    public static final String PREF_KEY_ISWORKING = "pref_key_isworking";
    public static final String PREF_KEY_NASAPP_ISWORKING = "pref_key_nas_app_isworking";


    /**
     * The two message codes ConnectPinHandler handles: CONNECT_PIN asks the file client to
     * reconnect, and CONNECT_FAIL sends SM_ERROR to the state machine.
     */
    public static final int CONNECT_PIN = 0;
    public static final int CONNECT_FAIL = 1;
    /**
     * CONNECT_DURING is the 10,000 ms delay before a reconnect attempt after a connect failure or
     * release. CONNECT_FAILED_TIMEOUT works out to 24 * 3600 * 1000 = 86,400,000 ms, and
     * CONNECT_PIN_TIMEOUT to 600,000 ms, ten minutes.
     */
    private static final long CONNECT_DURING = 10000;
    private static final long CONNECT_FAILED_TIMEOUT = 24 * 3600 * 1000L;
    private static final long CONNECT_PIN_TIMEOUT = 600000;
    private static final int RETRY_COUNT = 1;

    /**
     * Messages for NASTransferStateMachine. Their numbers do not line up with the TASK_ states of
     * the same meaning: abort is 3 in both, but running is SM_RUNNING 4 against TASK_RUNNING_STATE
     * 2, and finish is 6 against 5. SuspendFailState's own timer message uses 0 on a separate
     * handler, so it never reaches the machine.
     */
    private static final int SM_INITIALIZING = 0;
    private static final int SM_CONNECTED = 1;
    private static final int SM_SUSPEND_FAILED = 2;
    private static final int SM_TASK_SUSPEND = 8;
    private static final int SM_ABORT = 3;
    private static final int SM_RUNNING = 4;
    private static final int SM_BACKUP_DIED = 5;

    private static final int SM_FINISH = 6;
    private static final int SM_ERROR = 7;


    /**
     * Static, so getErrorStringRes, the error-resource helpers and the static state classes all
     * read the mode set by the most recent onStartCommand. It starts out as backup.
     */
    private static boolean mIsBackupTask = true;
    private static final String TAG = "NASTransferService";
    private HandlerThread mNasStateMachineThread;


    private ConnectPinHandler mConnectPinHandler;
    private IBRService mBRService;
    /**
     * Counts onBind calls minus onUnbind calls. onUnbind stops the service when the count drops to
     * zero or below and the working preference does not report a live transfer.
     */
    private int bindCount = 0;

    /**
     * Fixed pool of eight threads built in onCreate. Every upload, re-upload, download and
     * re-download runs here. Eight is also the limit on concurrent transfers in the restore start,
     * resume and end-of-item paths.
     */
    private ExecutorService workExecutor;
    private NotificationManager mNotificationManager;
    private NASTransferStateMachine mNasTransferStateMachine;
    private NASTransferHandler mNasTransferHandler;
    /**
     * mTaskState holds one of the TASK_ values, and -1 until the first state sets it. mBackupState
     * holds the last workingStage reported by BRService. mErrorCode holds the last error code and
     * starts at -1.
     */
    private int mTaskState = -1;
    private int mBackupState = -1;
    private int mErrorCode = -1;
    private int mCurrentRetryCount = 0;
    private AccountChangedReceiver.AccountChangeCallBack mAccountChangeCallBack;

    /**
     * Both flags come from the start intent. After a reconnect, ConnectedState sets
     * mIsTaskResumed, so RunningState continues the mapped transfers through
     * resumeTaskRunningState instead of starting BRService from the beginning.
     */
    private boolean mIsAutoBackup = false;
    private boolean mIsTaskResumed = false;

    private WifiReceiver mWifiReceiver;
    /**
     * Set by WifiReceiver. While it is true, onFinish reports a failed transfer as error 22 (or
     * keeps 31 after an account unbind) and returns before the retry logic runs.
     */
    private boolean mIsWifiClosed = false;

    /**
     * Holds the same listeners as mRemoteCallbackList. When the process behind any of them dies,
     * its onCallbackDied override calls stopSelf; broadcasting itself goes through
     * mRemoteCallbackList.
     */
    private DiedCallbackList<INASTransferServiceListener> mDiedCallbackList;


    /**
     * Binder of the most recently registered listener; unregisterFakeListener sets it back to
     * null.
     */
    private IBinder mRemoteBinder;

    /**
     * Marker item that ends a worker's wait on pendingUploadQueue. It is compared by identity, so
     * only the instance held in this field counts; onDestroy adds it eight times.
     */
    private TaskItem POISON_PILL = new TaskItem(DEFAULT_TASK_ID, 0);
    private static final String DEFAULT_TASK_ID = "0";
    /**
     * Three wake locks created in onCreate: one with level 1, one bright-screen and one
     * dim-screen. Reference counting is turned off for each, so a single release frees a lock
     * however many times it was acquired.
     */
    private PowerManager.WakeLock mScreenOnWakeLock;
    private PowerManager.WakeLock mWakeLock;
    private PowerManager.WakeLock mScreenDimWakeLock;
    /**
     * Folder of the backup descriptor for a restore. It is passed to BRService as
     * extra_descriptor_dir and stored in the nas_task row, and resumeTask reads it back from
     * there.
     */
    private String mDescriptorPath = "";
    /**
     * True when the start intent says the data center still holds the earlier instance's items. In
     * that case onStartCommand keeps the item list and onServiceConnected does not reset the
     * database tables.
     */
    private boolean mIsSaveInstance = false;
    /**
     * Set near the end of onDestroy. Worker threads check it to return quietly after a failed
     * listing or transfer instead of reporting an item error once teardown has begun.
     */
    private boolean isDestroy = false;
    /**
     * Time the task last entered a suspend. SuspendState compares it with the current time to
     * decide whether SM_SUSPEND_FAILED may move the machine to SuspendFailState.
     */
    private long mEnteringSuspendTime = System.currentTimeMillis();

    /**
     * Binder handed to clients from onBind. The stub keeps only a weak reference to this service,
     * so a client holding the binder does not keep the service object reachable.
     */
    private IBinder mBinder = new NASTransferServiceStub(this);

    /**
     * mPendingTransferLock guards the check-then-add on nasTransferPathList in addToSendingPaths,
     * so two end callbacks for the same local file cannot both queue it for upload.
     */
    private final AtomicBoolean mPendingTransferLock = new AtomicBoolean(false);
    private final AtomicBoolean mIsConnectLock = new AtomicBoolean(false);
    private final AtomicBoolean mRestoreSingleTaskLock = new AtomicBoolean(false);
    private final AtomicBoolean mDownloadingTaskLock = new AtomicBoolean(false);

    /**
     * Extends RemoteCallbackList only to react to a listener's death. The base class removes the
     * dead callback first; stopSelf is then called, so the service is asked to stop once the
     * process that registered a listener has gone.
     */
    private class DiedCallbackList<E extends IInterface> extends RemoteCallbackList {
        @Override
        public void onCallbackDied(IInterface callback) {
            super.onCallbackDied(callback);
            LogUtils.i(TAG, "onCallbackDied !!!!!!!!!!!! stopSelf !!!!");
            stopSelf();
        }
    }


    /**
     * Handler on the main looper that holds the service weakly, so messages still queued after the
     * service object is collected do nothing. CONNECT_PIN is posted after a connect failure or
     * release and from SuspendState; its result arrives later as a connect success or failure
     * callback on distFileClientServiceObserver.
     */
    private static class ConnectPinHandler extends Handler {
        ConnectPinHandler(NASTransferService service, Looper looper) {
            super(looper);
            weakReference = new WeakReference<NASTransferService>(service);
        }

        private WeakReference<NASTransferService> weakReference;

        @Override
        public void handleMessage(Message msg) {
            NASTransferService service = weakReference.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case CONNECT_FAIL:
                    // Gives up on reconnecting. The machine moves to ErrorState only from a state
                    // whose processMessage handles SM_ERROR.
                    service.mNasTransferStateMachine.sendMessage(SM_ERROR);
                    break;
                case CONNECT_PIN:
                    LogUtils.d(TAG, "nas device Reconnect");

                    // Records an automatic-retry count event, using the backup or the restore
                    // event name according to the app-wide backup flag.
                    if (BackupApp.mIsBackupTask) {
                        MiStatUtils.recordCountEvent("backup_automatic_retry");
                    } else {
                        MiStatUtils.recordCountEvent("restore_automatic_retry");
                    }
                    // Skips the reconnect when the client already reports a connection, for
                    // example when the link came back during the 10-second delay.
                    if (!DistFileClientService.getInstance().mNASisConnected) {
                        DistFileClientService.getInstance().nasDeviceReconnect();
                    }
                    break;
            }
        }
    }


    /**
     * Receives the broadcasts registered in registerWifiReceiver. Only
     * NETWORK_STATE_CHANGED_ACTION is acted on: a disconnect suspends the task, while a reconnect
     * only clears mIsWifiClosed; resuming waits for notifyConnectSuccess on the file-client
     * observer.
     */
    private class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info == null ) {
                    return;
                }
                // The flag is set before SM_TASK_SUSPEND is sent, so any transfer failure reported
                // during the suspend skips the retry logic in onFinish and is marked with error
                // 22.
                if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    LogUtils.d(TAG, "wifi has disconnected");
                    mIsWifiClosed = true;
                    mNasTransferStateMachine.sendMessage(SM_TASK_SUSPEND);
                } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    LogUtils.d(TAG, "wifi connected");
                    mIsWifiClosed = false;

                }
            }
        }
    }

    /**
     * Main-looper handler whose only role in this class is to run posted progress notifications
     * for listeners. Its switch has no cases, so any message sent to it does nothing.
     */
    private static class NASTransferHandler extends Handler {

        private WeakReference<NASTransferService> weakReference;

        NASTransferHandler(NASTransferService service, Looper looper) {
            super(looper);
            weakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final NASTransferService nasTransferService = weakReference.get();
            if (nasTransferService == null) {
                return;
            }
            switch (msg.what) {
            }
        }

    }

    /**
     * Connection events from the file-client singleton. It is registered in onCreate and removed
     * in onDestroy; each callback reads the state machine and ConnectPinHandler, so both must
     * exist while it is registered.
     */
    private final IDistFileClientServiceObserver distFileClientServiceObserver = new IDistFileClientServiceObserver() {

        @Override
        public void notifyConnectSuccess() {
            LogUtils.d(TAG, "connect success, transfer to connected state");
            // Cancels a reconnect that may still be queued, then sends SM_CONNECTED after 3000 ms.
            // SuspendFailState, SuspendState and, after a requested reconnect, InitializingState
            // move on from that message; RunningState ignores it.
            mConnectPinHandler.removeMessages(CONNECT_PIN);
            mNasTransferStateMachine.sendMessageDelayed(SM_CONNECTED, 3000);

            // Records a retry-result statistics event; the parameter values are fixed text.
            HashMap<String, String> params = new HashMap<>();
            params.put("retry_result", "成功");
            params.put("success_reason", "连接断开");
            MiStatUtils.recordParamsEventList("retry_result", params);

        }
        @Override
        public void notifyConnectFailed() {
            // Already in SuspendFailState, a further failure only tells the listeners. No new
            // reconnect is scheduled, so the state's 24-hour timer, a manual action or a later
            // connect success ends the wait.
            if (mNasTransferStateMachine.getCurrentState() != null
                    && mNasTransferStateMachine.getCurrentState().getName().equals("SuspendFailState")) {
                LogUtils.d(TAG, "SuspendFailState notifySuspendConnectFailed");
                notifySuspendConnectFailed();
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put("retry_result", "失败");
                params.put("success_reason", "连接断开");
                MiStatUtils.recordParamsEventList("retry_result", params);
                // The disconnect error is stored on the service and in the data center before the
                // machine is messaged, so every state entered from these messages reads code 11.
                mErrorCode = NAS_DISCONNECTED_ERROR;
                NASBackupDataCenter.getInstance().mErrorCode = NAS_DISCONNECTED_ERROR;
                // SM_TASK_SUSPEND goes first, then SM_SUSPEND_FAILED. From RunningState the first
                // moves to SuspendState, which has just stamped mEnteringSuspendTime, so the
                // second is ignored there until ten minutes have passed. The task therefore waits
                // in SuspendState for the reconnect scheduled 10 seconds ahead.
                mNasTransferStateMachine.sendMessage(SM_TASK_SUSPEND);
                // Removes any reconnect already queued, so only one CONNECT_PIN is pending at a
                // time.
                mConnectPinHandler.removeMessages(CONNECT_PIN);
                Message msg = Message.obtain();
                msg.what = CONNECT_PIN;
                mConnectPinHandler.sendMessageDelayed(msg, CONNECT_DURING);
                mNasTransferStateMachine.sendMessage(SM_SUSPEND_FAILED);
            }
        }

        @Override
        public void notifyConnectRelease() {
            if (mNasTransferStateMachine.getCurrentState() != null
                    && mNasTransferStateMachine.getCurrentState().getName().equals("SuspendFailState")) {
                notifySuspendConnectFailed();
            } else {
                // Same suspend-and-reconnect sequence as a connect failure, except that the error
                // code keeps its current value and no statistics event is recorded.
                mNasTransferStateMachine.sendMessage(SM_TASK_SUSPEND);
                mConnectPinHandler.removeMessages(CONNECT_PIN);
                Message msg = Message.obtain();
                msg.what = CONNECT_PIN;
                mConnectPinHandler.sendMessageDelayed(msg, CONNECT_DURING);
                mNasTransferStateMachine.sendMessage(SM_SUSPEND_FAILED);
            }

        }

        @Override
        public void notifyDeviceOnline() {

        }

        @Override
        public void notifyDeviceOffline() {
        }

        @Override
        public void notifyDeviceChanged() {

        }
    };

    /**
     * Receives the file client's callbacks for every upload and download, each carrying the task
     * id returned when the transfer began. The id is resolved through SafeTaskIdMapGet and
     * getItemByIndexSafe; in onStart and onProgress an id that yields no item has its transfer
     * cancelled.
     */
    private final IFileOperationProgressListener mDFSFileProgressListener = new IFileOperationProgressListener() {

        @Override
        public void onStart(String taskId) {
            Integer index = NASBackupDataCenter.getInstance().SafeTaskIdMapGet(taskId);
            TaskItem item = NASBackupDataCenter.getInstance().getItemByIndexSafe(index);
            if (item == null) {
                LogUtils.d(TAG, "taskItem is null,return " + taskId);
                if (BackupApp.mIsBackupTask) {
                    DistFileClientService.getInstance().mDistFileClient.cancelUpload(taskId);
                } else {
                    DistFileClientService.getInstance().mDistFileClient.cancelDownload(taskId);
                }
                return;
            }
            LogUtils.d(TAG, "transfer onStarttaskID: " + taskId + "packageName: " + item.packageName);
            // The descriptor and end files are internal items, so they get no state change,
            // listener call or database update here.
            if (!item.packageName.equals("descript.xml") && !item.packageName.equals("end")) {
                // The size of the sms or contacts backup file on the NAS is read before any
                // progress is scaled with it: always on restore, and on backup only for items that
                // carry an md5.
                if (!mIsBackupTask || !item.md5.isEmpty()) {
                    NASTransferService.this.transferMmsContactCountToSize(item);
                }
                // Item state 3 marks an upload on the NAS and 5 a download from it. onProgress
                // raises any lower state to the same values, so a missed onStart is made up for.
                int state = mIsBackupTask ? 3 : 5;
                item.nasTaskState = state;
                LogUtils.d(TAG, "taskItem.state: " + item.nasTaskState + "hashCode: " + item.hashCode());
                NASBackupDataCenter.getInstance().notifyStateChange();
                NASBackupDataCenter.getInstance().updateTaskProgress();
                NASTransferService.this.notifyProgressChange(item.packageName, item.feature, item.transferSize);
                NASTransferService.this.notifyItemTaskStateChanged(item.packageName, item.feature, state);
                NASTransferService.this.updateTaskItemToDB(item);
            }
        }

        @Override
        public void onProgress(String taskId, long currentSize, long totalSize) {
            Integer index = NASBackupDataCenter.getInstance().SafeTaskIdMapGet(taskId);
            TaskItem item = NASBackupDataCenter.getInstance().getItemByIndexSafe(index);
            // While low space (12 or 18) is recorded, progress is handled like an unknown task id:
            // it is logged as a missing item and the transfer is cancelled.
            if (item != null && mErrorCode != NAS_LOW_MEMORY_ERROR && mErrorCode != NAS_LOCAL_LOW_MEMORY_ERROR) {
                if (!item.packageName.equals("descript.xml") && !item.packageName.equals("end")) {
                    if (BackupApp.mIsBackupTask) {
                        if (item.nasTaskState < 3) {
                            item.nasTaskState = 3;
                        }
                        NASTransferService.this.notifyTaskItemStateChange(item.nasTaskState);
                    } else {
                        if (item.nasTaskState < 5) {
                            item.nasTaskState = 5;
                        }
                        NASTransferService.this.notifyTaskItemStateChange(item.nasTaskState);
                    }
                    notifyProgress(currentSize, item);
                }
                return;
            }
            LogUtils.d(TAG, "taskItem is null,return " + taskId);
            if (BackupApp.mIsBackupTask) {
                DistFileClientService.getInstance().mDistFileClient.cancelUpload(taskId);
            } else {
                DistFileClientService.getInstance().mDistFileClient.cancelDownload(taskId);
            }
        }

        private void notifyProgress(long currentSize, TaskItem item) {
            long size = getSize(currentSize, item);
            int progress;
            // backup transfer covers the last 70 percent, restore transfer the first 70 percent
            if (mIsBackupTask) {
                // For example, a backup with 50 of 200 bytes sent gives 50 / 200 * 70 = 17.5,
                // truncated to 17, plus 30 = 47. A restore with the same numbers stops at 17,
                // leaving 70 to 100 for the local restore stage.
                progress = (int) ((float) size / item.totalSize * 70.0F) + 30;
            } else {
                progress = (int) ((float) size / item.totalSize * 70.0F);
            }
            // Nothing is sent while the truncated percentage stays the same, so many small
            // callbacks produce roughly one update per percent step.
            if (item.getProgress() == progress) {
                return;
            }
            item.setProgress(progress);
            NASBackupDataCenter.getInstance().notifyProgressChange();
            // The overall task progress is recomputed only while the task is not suspended,
            // aborted, failed or marked as a dead backup; the item's own progress above is still
            // stored.
            if (mTaskState != TASK_SUSPEND_FAIL_STATE && mTaskState != TASK_BACKUP_DIED_STATE
                    && mTaskState != TASK_ERROR_STATE && mTaskState != TASK_SUSPEND_STATE
                    && mTaskState != TASK_ABORT_STATE) {
                NASBackupDataCenter.getInstance().updateTaskProgress();
            }
            NASTransferService.this.notifyProgressChange(item.packageName, item.feature, size);
        }

        // sms and contacts databases are scaled from the backup file size to their total size
        private long getSize(long currentSize, TaskItem item) {
            long size;
            if ("com.android.mms".equals(item.packageName) && (item.feature == 1 || item.feature == 2)
                    || "com.android.contacts".equals(item.packageName) && (item.feature == 1 || item.feature == 2)) {
                // For example, 2,000 of a 4,000-byte backup file sent with a totalSize of 10,000
                // gives 2,000 * 10,000 / 4,000 = 5,000. The multiplication comes first, so integer
                // truncation happens only once. bakFileSize must be nonzero here.
                size = currentSize * item.totalSize / item.bakFileSize;
            } else {
                // Other files add the bytes already transferred before this file began. For
                // example, resumeSize 3,000 plus 500 current bytes reports 3,500, so progress
                // continues instead of starting over for each file of an item.
                size = currentSize + item.resumeSize;
            }
            item.transferSize = size;
            return size;
        }

        // Returns false when the finish must not be handled as an item result. Code 204 is mapped
        // to low NAS space (12) and -10003 to a disconnect (11), the latter unless an account
        // unbind (19) is already recorded; both send SM_SUSPEND_FAILED. Otherwise the result goes
        // on only if the task id resolved to an item.
        private boolean onFinishPreCheck(TaskItem item, int code) {
            if (code == 204) {
                mErrorCode = NAS_LOW_MEMORY_ERROR;
                NASBackupDataCenter.getInstance().mErrorCode = NAS_LOW_MEMORY_ERROR;
                mNasTransferStateMachine.sendMessage(SM_SUSPEND_FAILED);
                return false;
            }
            if (code == -10003 && NASBackupDataCenter.getInstance().mErrorCode != NAS_ACCOUNT_UNBIND_ERROR) {
                mErrorCode = NAS_DISCONNECTED_ERROR;
                NASBackupDataCenter.getInstance().mErrorCode = NAS_DISCONNECTED_ERROR;
                mNasTransferStateMachine.sendMessage(SM_SUSPEND_FAILED);
                return false;
            }
            return item != null;
        }

        @Override
        public void onFinish(String taskId, int code, String msg) {
            Integer index = NASBackupDataCenter.getInstance().SafeTaskIdMapGet(taskId);
            TaskItem item = NASBackupDataCenter.getInstance().getItemByIndexSafe(index);
            if (item != null) {
                LogUtils.d(TAG, "transfer finish :code: " + code + "msg: " + msg + "taskID: " + taskId
                        + "item.PackageName" + item.packageName);
            }
            if (!onFinishPreCheck(item, code)) {
                return;
            }
            // Descriptor and end-file results are consumed here, before the generic success and
            // failure paths below can count them as items.
            if (NASTransferService.this.onBackupSendEndFiles(item, code)) {
                return;
            }
            if (code == 0) {
                if (mIsBackupTask) {
                    NASTransferService.this.onBackupTransferToNasFinish(item);
                } else {
                    NASTransferService.this.onRestoreTransferToNasFinish(item);
                }
            } else {
                // A failure while low space is recorded becomes code 25, and during an account
                // unbind code 31; any other code passes through unchanged.
                if (NASBackupDataCenter.getInstance().mErrorCode == NAS_LOW_MEMORY_ERROR
                        || NASBackupDataCenter.getInstance().mErrorCode == NAS_LOCAL_LOW_MEMORY_ERROR) {
                    code = 25;
                } else if (NASBackupDataCenter.getInstance().mErrorCode == NAS_ACCOUNT_UNBIND_ERROR) {
                    code = 31;
                }
                // With Wi-Fi down or the NAS disconnected, no retry is made: the item takes error
                // 22, or keeps 31 for an unbind, and listeners are told directly.
                if (mIsWifiClosed || !DistFileClientService.getInstance().mNASisConnected) {
                    item.error = code != 31 ? 22 : code;
                    NASTransferService.this.notifyItemTaskError(item.packageName, item.feature, item.error);
                    return;
                }
                if (mIsBackupTask) {
                    NASTransferService.this.onBackupTransferToNasError(item, code);
                } else {
                    NASTransferService.this.onRestoreTransferToNasError(item, code);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    private final RemoteCallbackList<INASTransferServiceListener> mRemoteCallbackList = new RemoteCallbackList<>();

    private IBRServiceListener mBRServiceListener = new IBRServiceListener.Stub() {

        @Override
        public void onServiceStateChange(
                int serviceState, int workingStage, int subState, int errCode)
                throws RemoteException {
            // Callbacks carrying errCode 3, or arriving while mTaskState is 1 or a low-space error
            // (12, 18) is on its way there, are dropped whole. Neither this service nor the data
            // center records them, and nothing is notified. Since code 3 returns here, the check
            // below sends SM_ERROR for any other nonzero code that BRService reports.
            if (errCode == 3 || mTaskState == TASK_SUSPEND_FAIL_STATE || mErrorCode == NAS_LOW_MEMORY_ERROR
                    || mErrorCode == NAS_LOCAL_LOW_MEMORY_ERROR) {
                return;
            }
            // The stage and the error code are stored on the service and in the data center, so
            // the finish, cancel and abort notifications, which read the data center, show the
            // same values.
            mBackupState = workingStage;
            NASBackupDataCenter.getInstance().mBackupState = workingStage;
            mErrorCode = errCode;
            NASBackupDataCenter.getInstance().mErrorCode = errCode;
            LogUtils.d("NASTransferService", "BRService send state to TransferService: workingStage"
                    + workingStage + "err: " + errCode);
            if (errCode != 0 && errCode != 3) {
                mNasTransferStateMachine.sendMessage(SM_ERROR);
            }
            // Listeners get the new stage together with the current task state whether or not an
            // error was raised, and any state change caused by SM_ERROR is sent separately later.
            notifTaskStateChanged(workingStage, mTaskState, errCode);
        }

        @Override
        public void onItemTaskStart(String packageName, int feature) throws RemoteException {
            LogUtils.d("NASTransferService", "onItemTaskStart"
                    + "pkgName: " + packageName
                    + "feature: " + feature);
            // Finds the item by package and feature. An item that BRService reports but this task
            // does not list is only logged.
            int index = NASBackupDataCenter.getInstance().
                    getIndexByPackageAndFeature(packageName, feature);
            if (index == -1) {
                LogUtils.e("NASTransferService", "index error, add item."
                        + "packageName: " + packageName
                        + "feature: " + feature);
                return;
            }
            // While low space (12 or 18) is recorded, starts are ignored, so no item state,
            // progress or database row changes.
            if (NASBackupDataCenter.getInstance().mErrorCode == 12
                    || NASBackupDataCenter.getInstance().mErrorCode == 18) {
                return;
            }
            // On backup the started item becomes mCurrentTaskItem. On restore the existing
            // mCurrentTaskItem is used as it is and only its completedSize is reset to 0.
            if (BackupApp.mIsBackupTask) {
                TaskItem taskItem = NASBackupDataCenter.getInstance().TaskItemsSet.get(index);
                if (taskItem == null) {
                    LogUtils.e("NASTransferService", "taskItem is null, "
                            + "index: " + index
                            + "TaskItemSet.size: "
                            + NASBackupDataCenter.getInstance().TaskItemsSet.size());
                }
                NASBackupDataCenter.getInstance().mCurrentTaskItem = taskItem;
            } else {
                NASBackupDataCenter.getInstance().mCurrentTaskItem.completedSize = 0;
            }
            // Checks local free space against this item's size. A shortfall records error 18 and
            // sends SM_SUSPEND_FAILED, but the start below is still processed.
            checkBackupMemory(NASBackupDataCenter.getInstance().mCurrentTaskItem.totalSize);
            // Item state 1 marks the local backup stage of an item and 7 its local restore stage.
            int itemState = mIsBackupTask ? 1 : 7;

            NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState
                    = itemState;
            NASBackupDataCenter.getInstance().notifyStateChange();
            NASBackupDataCenter.getInstance().updateTaskProgress();
            notifyItemTaskStateChanged(packageName, feature, itemState);
            notifyItemTaskStart(packageName, feature);

            updateTaskItemToDB(NASBackupDataCenter.getInstance().mCurrentTaskItem);
        }

        @Override
        public void onItemTaskPreload(String packageName, int feature) throws RemoteException {

        }

        @Override
        public void onTransItemsPrepared() throws RemoteException {

        }

        @Override
        public void onItemTaskEnd(String packageName, int feature) throws RemoteException {
            LogUtils.d("NASTransferService", "onDataBackup End" + " pkg: " + packageName + "feature: " + feature);
            // State 2 ends the local backup stage, after which the file is queued for upload; 8
            // ends the local restore of an item.
            int state = mIsBackupTask ? 2 : 8;
            // During an abort, an item whose progress is below 100 and whose completed size is
            // below its total is recorded as failed (9) with error 24 instead.
            if (mTaskState == TASK_ABORT_STATE
                    && NASBackupDataCenter.getInstance().mCurrentTaskItem.getProgress() < 100
                    && NASBackupDataCenter.getInstance().mCurrentTaskItem.completedSize
                    < NASBackupDataCenter.getInstance().mCurrentTaskItem.totalSize) {
                state = 9;
                NASBackupDataCenter.getInstance().mCurrentTaskItem.error = 24;
            }
            if (mIsBackupTask) {
                int index = NASBackupDataCenter.getInstance().
                        getIndexByPackageAndFeature(packageName, feature);
                if (index == -1) {

                    LogUtils.e("NASTransferService", "index error, add item."
                            + "packageName: " + packageName
                            + "feature: " + feature);
                    return;
                }
                // When no start was seen for the current item, the ended item is taken from the
                // list; if that slot is empty, the end is dropped.
                if (NASBackupDataCenter.getInstance().mCurrentTaskItem == null) {
                    if (NASBackupDataCenter.getInstance().TaskItemsSet.get(index) != null) {
                        NASBackupDataCenter.getInstance().mCurrentTaskItem =
                                NASBackupDataCenter.getInstance().TaskItemsSet.get(index);
                    } else {
                        return;
                    }
                }
                onItemTaskEndFroBackup(packageName, feature, state);
            } else {
                onItemTaskEndForRestore(packageName, feature, state);
            }
        }

        // True when there is no current item or low space (12 or 18) is recorded. The restore path
        // returns early on true, while the backup path only sends one extra state notification.
        private boolean performErrorState() {
            if (NASBackupDataCenter.getInstance().mCurrentTaskItem == null) {
                LogUtils.e("NASTransferService", "mCurrentTaskItem is null");
                return true;
            }
            return NASBackupDataCenter.getInstance().mErrorCode == 12
                    || NASBackupDataCenter.getInstance().mErrorCode == 18;
        }

        private void onItemTaskEndForRestore(String packageName, int feature, int state) {
            NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState = state;
            if (mTaskState != TASK_FINISH_STATE
                    && mTaskState != TASK_SUSPEND_FAIL_STATE
                    && mTaskState != TASK_BACKUP_DIED_STATE
                    && mTaskState != TASK_ERROR_STATE
                    && mTaskState != TASK_SUSPEND_STATE
                    && mTaskState != TASK_ABORT_STATE) {
                NASBackupDataCenter.getInstance().updateTaskProgress();
            }
            // A running or finished task marks the item's local restore as complete by copying
            // totalSize into completedSize.
            if (mTaskState == TASK_FINISH_STATE
                    || mTaskState == TASK_RUNNING_STATE) {
                NASBackupDataCenter.getInstance().mCurrentTaskItem.completedSize =
                        NASBackupDataCenter.getInstance().mCurrentTaskItem.totalSize;
            }
            NASBackupDataCenter.getInstance().notifyStateChange();

            // The database row is updated even when the early return below skips the listener
            // notifications.
            updateTaskItemToDB(NASBackupDataCenter.getInstance().mCurrentTaskItem);

            if (performErrorState()) {
                return;
            }

            notifyItemTaskStateChanged(packageName, feature, state);
            notifyItemTaskEnd(packageName, feature);

            // SM_FINISH is sent once every item is done.
            if (NASBackupDataCenter.getInstance().isTaskFinished()) {
                LogUtils.d("NASTransferService", "send SM_FINISH message");
                mNasTransferStateMachine.sendMessage(SM_FINISH);
            }
        }

        private void onItemTaskEndFroBackup(String packageName, int feature, int state) {
            // Queues the finished local file for upload first. changeMmsContactTotalSize then
            // reads the written file's length, which getSize later uses to scale progress.
            addToSendingPaths(packageName, feature);

            changeMmsContactTotalSize();

            NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState = state;
            NASBackupDataCenter.getInstance().notifyStateChange();
            if (mTaskState != TASK_FINISH_STATE
                    && mTaskState != TASK_SUSPEND_FAIL_STATE
                    && mTaskState != TASK_BACKUP_DIED_STATE
                    && mTaskState != TASK_ERROR_STATE
                    && mTaskState != TASK_SUSPEND_STATE
                    && mTaskState != TASK_ABORT_STATE) {
                NASBackupDataCenter.getInstance().updateTaskProgress();
            }

            //save db, send notify
            updateTaskItemToDB(NASBackupDataCenter.getInstance().mCurrentTaskItem);
            if (performErrorState()) {
                notifyItemTaskStateChanged(packageName, feature, state);
            }

            // Starts one queued item here only if fewer than eight transfers are mapped. Otherwise
            // the item waits until a running upload ends and uploadTask polls the queue.
            if (NASBackupDataCenter.getInstance().nasTransferTaskIdMap.size() < 8
                    && !NASBackupDataCenter.getInstance().pendingUploadQueue.isEmpty()) {
                TaskItem pendingTaskItem = NASBackupDataCenter.getInstance()
                        .pendingUploadQueue.poll();
                LogUtils.d("NASTransferService", "pendingUploadQueue.poll： " + pendingTaskItem.packageName);
                workExecutor.submit(new uploadTask(NASTransferService.this, pendingTaskItem, true));
            }
        }

        @Override
        public void onItemTaskError(String packageName,
                                    int feature, int errCode) throws RemoteException {
            LogUtils.d("NASTransferService", "onDataBackup Error"
                    + " pkg: " + packageName
                    + "feature: " + feature
                    + "errCode: " + errCode);
            if (NASBackupDataCenter.getInstance().mCurrentTaskItem == null) {
                return;
            }
            // BRService may report an error for an item other than the current one. On backup that
            // item becomes current so the failure lands on it; on restore mCurrentTaskItem is left
            // unchanged.
            if (!NASBackupDataCenter.getInstance().mCurrentTaskItem.packageName.equals(packageName)) {
                int index = NASBackupDataCenter.getInstance().
                        getIndexByPackageAndFeature(packageName, feature);
                if (index == -1) {
                    LogUtils.e("NASTransferService", "index error, add item."
                            + "packageName: " + packageName
                            + "feature: " + feature);
                    return;
                }
                if (BackupApp.mIsBackupTask) {
                    TaskItem taskItem = NASBackupDataCenter.getInstance().TaskItemsSet.get(index);
                    if (taskItem == null) {
                        LogUtils.e("NASTransferService", "taskItem is null, "
                                + "index: " + index
                                + "TaskItemSet.size: "
                                + NASBackupDataCenter.getInstance().TaskItemsSet.size());
                        return;
                    }
                    NASBackupDataCenter.getInstance().mCurrentTaskItem = taskItem;
                }
            }
            NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState
                    = 9;
            NASBackupDataCenter.getInstance().mCurrentTaskItem.error = errCode;
            // Adds one to the finished-and-failed count held by the data center.
            NASBackupDataCenter.getInstance().setFinishedAndFailedCount(
                    NASBackupDataCenter.getInstance().getFinishedAndFailedCount() + 1);
            NASBackupDataCenter.getInstance().notifyErrCodeChange();
            notifyItemTaskError(packageName, feature, errCode);

            // Only a restore can finish from here; a backup finishes through the descriptor and
            // end-file uploads.
            if (NASBackupDataCenter.getInstance().isTaskFinished() && !BackupApp.mIsBackupTask) {
                LogUtils.d("NASTransferService", "send SM_FINISH message");
                mNasTransferStateMachine.sendMessage(SM_FINISH);

            }
            updateTaskItemToDB(NASBackupDataCenter.getInstance().mCurrentTaskItem);
            notifyItemTaskStateChanged(packageName, feature,
                    9);

        }

        @Override
        public void onTransItemChange(String pkgName, int feature, int state, int errCode,
                                      long size, long totalSize) throws RemoteException {
            LogUtils.d("NASTransferService", "onTransItemChange"
                    + " pkg: " + pkgName
                    + "feature: " + feature
                    + "state: " + state
                    + "err: " + errCode
                    + "size: " + size
                    + "totalSize: " + totalSize);
            if (NASBackupDataCenter.getInstance().mErrorCode == 12
                    || NASBackupDataCenter.getInstance().mErrorCode == 18) {
                return;
            }
            // getProgress returns null when neither the percentage nor the byte count changed, so
            // repeated identical callbacks send nothing.
            Integer progress = getProgress(size, totalSize);
            if (progress == null) {
                return;
            }
            notifyItemChangeProgress(pkgName, feature, size, progress);
        }

        @Override
        public void onItemCustomProgressChange(String pkgName, int feature, int timesRemaining, long size,
                                               long totalSize) throws RemoteException {
            if (NASBackupDataCenter.getInstance().mErrorCode == 12
                    || NASBackupDataCenter.getInstance().mErrorCode == 18) {
                return;
            }

            if (NASBackupDataCenter.getInstance().mCurrentTaskItem == null) {
                return;
            }
            Integer progress = getCustomProgress(size, totalSize);
            if (progress == null) {
                return;
            }
            notifyProgress(pkgName, feature, size, progress);
        }

        private void notifyProgress(String pkgName, int feature,
                                    long size, Integer progress) {
            int state = mIsBackupTask ? 1 : 7;
            // A failed item (state 9) ignores late progress, so it cannot be moved back to the
            // running state by this path.
            if (NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState
                    == 9) {
                return;
            }
            // The running state is set and announced only when it changes, so listeners get one
            // state change and then progress only.
            if (NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState != state) {
                NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState = state;
                notifyItemTaskStateChanged(pkgName, feature, state);
            }
            NASBackupDataCenter.getInstance().mCurrentTaskItem.setProgress(progress);
            NASBackupDataCenter.getInstance().mCurrentTaskItem.completedSize = size;
            NASBackupDataCenter.getInstance().notifyProgressChange();
            if (mTaskState != TASK_FINISH_STATE
                    && mTaskState != TASK_SUSPEND_FAIL_STATE
                    && mTaskState != TASK_BACKUP_DIED_STATE
                    && mTaskState != TASK_ERROR_STATE
                    && mTaskState != TASK_SUSPEND_STATE
                    && mTaskState != TASK_ABORT_STATE) {
                NASBackupDataCenter.getInstance().updateTaskProgress();
            }
            // The listener call is posted to the main-looper handler instead of being made from
            // this callback's thread.
            mNasTransferHandler.post(() -> notifyProgressChange(pkgName, feature, size));
        }

        private Integer getCustomProgress(float size, long customTotalSize) {
            // a custom total equal to the resume size is replaced by the item's total size
            if (customTotalSize == NASBackupDataCenter.getInstance()
                    .mCurrentTaskItem.resumeSize) {
                customTotalSize = NASBackupDataCenter.getInstance().mCurrentTaskItem.totalSize;
            }
            return getProgress(size, customTotalSize);
        }

        private Integer getProgress(float size, long totalSize) {
            // backup maps to 0..30, restore to 70..100
            float progress = mIsBackupTask
                    ? (size / totalSize) * 30.0F
                    : (size / totalSize) * 30.0F
                            + 70.0F;

            // For example, a restore with 300 of 1,000 bytes gives 300 / 1,000 * 30 + 70 = 79. The
            // value is returned, truncated to an int, when it differs from the stored progress or
            // the byte count has changed.
            if (NASBackupDataCenter.getInstance().mCurrentTaskItem != null
                    && (NASBackupDataCenter.getInstance().mCurrentTaskItem.getProgress() != progress
                    || NASBackupDataCenter.getInstance().mCurrentTaskItem.completedSize != size)) {
                return (int) progress;
            }
            return null;
        }

        // Same update as notifyProgress above, but without the state-9 check, so any item state
        // other than the running one is replaced and announced.
        private void notifyItemChangeProgress(String pkg, int feature,
                                              long size, Integer progress) {
            int state = mIsBackupTask
                    ? 1
                    : 7;
            if (NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState != state) {
                NASBackupDataCenter.getInstance().mCurrentTaskItem.nasTaskState = state;
                notifyItemTaskStateChanged(pkg, feature, state);
            }
            NASBackupDataCenter.getInstance().mCurrentTaskItem.setProgress(progress);
            NASBackupDataCenter.getInstance().mCurrentTaskItem.completedSize = size;
            NASBackupDataCenter.getInstance().notifyProgressChange();
            if (mTaskState != TASK_FINISH_STATE
                    && mTaskState != TASK_SUSPEND_FAIL_STATE
                    && mTaskState != TASK_BACKUP_DIED_STATE
                    && mTaskState != TASK_ERROR_STATE
                    && mTaskState != TASK_SUSPEND_STATE
                    && mTaskState != TASK_ABORT_STATE) {
                NASBackupDataCenter.getInstance().updateTaskProgress();
            }
            mNasTransferHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyProgressChange(pkg, feature, size);
                }
            });
        }

        @Override
        public void onProgressChange(String pkgName, int timesRemaining, long size)
                throws RemoteException {
        }

        @Override
        public void onTransSdDataChange(String pkgName, int timesRemaining, long size)
                throws RemoteException {
        }

        @Override
        public boolean canHandcanHandleleRemoteDisconnected() throws RemoteException {
            return false;
        }

        @Override
        public int getCategoryImageOrVideoSelectedStatus(int type) throws RemoteException {
            return 0;
        }
    };
    /**
     * Connection to the BR service.
     */
    private final ServiceConnection mBRServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtils.d("NASTransferService", "BRService onServiceConnected: "
                    + mNasTransferStateMachine.getCurrentState());
            mBRService = IBRService.Stub.asInterface(service);
            // Returning here skips SM_RUNNING, so the state machine does not advance without a
            // service.
            if (mBRService == null) {
                return;
            }
            try {
                // A failed registration is only logged; SM_RUNNING is still sent below, and the
                // task proceeds without BRService callbacks.
                mBRService.registerBRListener(mBRServiceListener);
            } catch (RemoteException e) {
                LogUtils.e("NASTransferService", "registerBRListener error", e);
            }

            // The nas_items and nas_task tables are reset and refilled only for a fresh task; a
            // resumed task or a saved instance keeps the rows already written.
            if (!mIsTaskResumed && !mIsSaveInstance) {
                LogUtils.d("NASTransferService", "initNASTransferDataBase");
                initNASTransferDataBase();
            }

            // SM_RUNNING is sent after the listener is registered, so callbacks caused by the next
            // state are received.
            mNasTransferStateMachine.sendMessage(SM_RUNNING);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // No state-machine message is sent here. mBRService becomes null, so later calls in
            // this class skip BRService or fall back where they check for null.
            LogUtils.d("NASTransferService", "BRService onServiceDisconnected");
            try {
                mBRService.unregisterBRListener(mBRServiceListener);
            } catch (RemoteException e) {
                LogUtils.e("NASTransferService", "remoteException", e);
            }
            mBRService = null;
        }
    };

    /**
     * Logs every nas_items row with its columns numbered 1 to 14 in the order requested, reading
     * through the same database helper that updateTaskItemToDB writes through.
     */
    public void testTransferDateBaseNormal(){
        LogUtils.d("NASTransferService"," ====== start read FromDB ======");
        NASBackupDataBase dbReader = NASBackupDataBase.getInstance(this);
        SQLiteDatabase db = dbReader.getReadableDatabase();
        Cursor cursor = db.query(
                "nas_items",
                new String[]{"p_n",
                        "b_f_p",
                        "s_f_p",
                        "r_f_p",
                        "f",
                        "b_s",
                        "b_e",
                        "t",
                        "tr_i",
                        "t_s",
                        "tr_s",
                        "p",
                        "c_t_i",
                        "tr_t_i"},
                null, null, null, null, null);
        while(cursor.moveToNext()){
            LogUtils.d("NASTransferService", "taskItems info: "
                    +" 1: " + cursor.getString(0)
                    +" 2: " + cursor.getString(1)
                    +" 3:  " + cursor.getString(2)
                    +" 4: "  + cursor.getString(3)
                    +" 5: "  + cursor.getInt(4)
                    +" 6: "  + cursor.getInt(5)
                    +" 7: " + cursor.getInt(6)
                    +" 8: " + cursor.getInt(7)
                    +" 9: " + cursor.getString(8)
                    +" 10: " + cursor.getLong(9)
                    +" 11: " + cursor.getLong(10)
                    +" 12:" + cursor.getInt(11)
                    +" 13: " +  cursor.getInt(12)
                    + "14: " +  cursor.getString(13) + "\n");
        }
        cursor.close();
        LogUtils.d("NASTransferService"," ====== finish read FromDB ======");
    }

    private void transferMmsContactCountToSize(TaskItem taskItem){
        // for SMS/MMS and contacts the backup file size is read from the remote file list
        if(("com.android.mms".equals(taskItem.packageName)
                && (taskItem.feature == 1 || taskItem.feature == 2))
        || ("com.android.contacts".equals(taskItem.packageName)
                && (taskItem.feature == 1 || taskItem.feature == 2))){
            String remoteFilePath = taskItem.remoteFilePath;
            // Splits remoteFilePath at its last separator into the folder to list and the name to
            // match. For example, "a/b/sms.bak" gives folder "a/b" and name "sms.bak".
            int index = remoteFilePath.lastIndexOf(File.separator);
            String backupPath = remoteFilePath.substring(0, index);
            String fileName = remoteFilePath.substring(remoteFilePath.lastIndexOf(File.separator) + 1);
            VFile vFolder = DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + backupPath);
            List<VFile> vFiles = NASVFileOperationUtils.list(vFolder, 1);
            // If no listed file has the name, bakFileSize is set to 0.
            long fileSize = 0;
            for (int i = 0; i < vFiles.size(); i++){
                VFile vFile = vFiles.get(i);
                if (vFile.getDisplayName().equals(fileName)){
                    fileSize = vFile.getFileSize();
                    break;
                }
            }

            taskItem.bakFileSize = fileSize;
            LogUtils.d("NASTransferService", "mms bakFileSize: " + fileSize);

        }
    }

    /**
     * Deletes the entries inside this run's local temp folder, built as temp root / device id /
     * run name from the start time, but leaves the folder itself. FinishState, AbortState and
     * ErrorState each run it on a new thread.
     */
    private void clearTempFile() {
        String bakRootName = Utils.generateBakRootFileName(this, NASBackupDataCenter.getInstance().getNasBackupTime());
        String tempPath = NASBackupUtils.NAS_BACKUP_LOCAL_TEMP_PATH + File.separator
                + DistFileClientService.getInstance().mDeviceId + File.separator + bakRootName;
        if (!tempPath.isEmpty()) {
            File[] files = new File(tempPath).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                FileUtils.deleteFile(files[i]);
            }
        }
    }

    /**
     * Handles the result of the descriptor and end files; returns true when the item was one of them.
     * A failed transfer is retried once before the task is put into the error state.
     */
    private boolean onBackupSendEndFiles(TaskItem taskItem, int result) {
        // Called only after onFinishPreCheck has returned true, so taskItem is non-null here.
        if (taskItem.getTitle().equals("descript.xml")) {
            if (result == 0) {
                // On success the internal item is removed from the item list and its id from the
                // map, so neither stays behind once the next file starts.
                NASBackupDataCenter.getInstance().TaskItemsSet.remove(taskItem);
                NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(taskItem.transferTaskId);
                LogUtils.d("NASTransferService", "finish xml file ,transfer to send end file");
                sendEndFileToNAS();
            } else if (NASBackupDataCenter.getInstance().mCurrentTaskItem.getTransferRetryCount() < 1) {
                NASBackupDataCenter.getInstance().mCurrentTaskItem
                        .setTransferRetryCount(NASBackupDataCenter.getInstance().mCurrentTaskItem
                        .getTransferRetryCount() + 1);
                sendDescriptorXMLToNas();
            } else {
                mErrorCode = 11;
                NASBackupDataCenter.getInstance().mErrorCode = 11;
                mNasTransferStateMachine.sendMessage(SM_ERROR);
            }
            return true;
        }
        // The end file follows the descriptor. Its success sends SM_FINISH, which finishes the
        // task.
        if (taskItem.getTitle().equals("end")) {
            if (result == 0) {
                NASBackupDataCenter.getInstance().TaskItemsSet.remove(taskItem);
                NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(taskItem.transferTaskId);
                LogUtils.d("NASTransferService", "finish end file ,transfer to finish state");
                mNasTransferStateMachine.sendMessage(SM_FINISH);
            } else if (NASBackupDataCenter.getInstance().mCurrentTaskItem.getTransferRetryCount() < 1) {
                NASBackupDataCenter.getInstance().mCurrentTaskItem
                        .setTransferRetryCount(NASBackupDataCenter.getInstance().mCurrentTaskItem
                        .getTransferRetryCount() + 1);
                sendEndFileToNAS();
            } else {
                mErrorCode = 11;
                NASBackupDataCenter.getInstance().mErrorCode = 11;
                mNasTransferStateMachine.sendMessage(SM_ERROR);
            }
            return true;
        }
        return false;
    }


    /**
     * Handles a successful upload. An item with more files goes on to its next file; otherwise it
     * is marked uploaded (4), counted, announced, saved, and this thread goes on to the next
     * queued item or to the descriptor upload.
     */
    private void onBackupTransferToNasFinish(final TaskItem taskItem) {
        if (secondUpload(taskItem)) {
            return;
        }
        // isIsSystemApp inside getTransferState also stores state 4 on the item, but only when the
        // package is not files_for_backup.
        int nasState = getTransferState(taskItem);
        NASBackupDataCenter.getInstance()
                .setFinishedAndFailedCount(NASBackupDataCenter.getInstance().getFinishedAndFailedCount() + 1);
        notifyItemTaskStateChanged(taskItem.packageName, taskItem.feature, nasState);
        notifyItemTaskEnd(taskItem.packageName, taskItem.feature);
        taskItem.nasTaskState = nasState;
        NASBackupDataCenter.getInstance().notifyStateChange();
        if(mTaskState != TASK_FINISH_STATE
                && mTaskState != TASK_SUSPEND_FAIL_STATE
                && mTaskState != TASK_BACKUP_DIED_STATE
                && mTaskState != TASK_ERROR_STATE
                && mTaskState != TASK_SUSPEND_STATE
                && mTaskState != TASK_ABORT_STATE){
            NASBackupDataCenter.getInstance().updateTaskProgress();
        }
        updateTaskItemToDB(taskItem);
        // Runs on whatever thread delivered onFinish; uploadTask may block this thread for up to
        // 20 minutes while it waits for the next queued item.
        uploadTask(taskItem);
    }

    /**
     * For system apps other than files_for_backup, and for the sms and contacts items,
     * transferSize takes the current completedSize; other items get totalSize in both fields.
     * Progress becomes 100 and 4 is returned in every case.
     */
    private int getTransferState(TaskItem taskItem) {
        if (!(taskItem.packageName.equals("files_for_backup")) && isIsSystemApp(taskItem, 4)
                || "com.android.mms".equals(taskItem.packageName) && (taskItem.feature == 1 || taskItem.feature == 2)
                || "com.android.contacts".equals(taskItem.packageName) && (taskItem.feature == 1 || taskItem.feature == 2)) {
            taskItem.transferSize = taskItem.completedSize;
        } else {
            taskItem.transferSize = taskItem.totalSize;
            taskItem.completedSize = taskItem.totalSize;
        }
        taskItem.setProgress(100);
        return 4;
    }

    /**
     * Moves to the item's next file in sendingList. resumeSize takes the bytes sent so far, so
     * getSize keeps counting across files: after a 4,000-byte first file, byte 1,000 of the second
     * reports 5,000. The old id is unmapped before the new upload maps its own.
     */
    private boolean secondUpload(TaskItem taskItem) {
        if (!taskItem.isItemTransferFinished()) {
            // the item still has further files to transfer
            taskItem.mCurrentTransferIndex++;
            taskItem.resumeSize = taskItem.transferSize;
            NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(taskItem.transferTaskId);
            LogUtils.d("NASTransferService", "send extraFiles: " + taskItem.getCurrentTransferPath());
            workExecutor.submit(new uploadTask(this, taskItem, true));
            return true;
        }
        return false;
    }

    /**
     * Called after an upload ends. Once all items are finished it waits 300 ms and uploads the
     * descriptor. Otherwise it blocks for up to 20 minutes on pendingUploadQueue and submits
     * whatever it takes.
     */
    private void uploadTask(TaskItem finishedTask) {
        LogUtils.d("NASTransferService", "enter isTaskFinished nasState: " + finishedTask.nasTaskState + "packageName: " + finishedTask.packageName);
        NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(finishedTask.transferTaskId);
        if (NASBackupDataCenter.getInstance().isTaskFinished()) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                LogUtils.e("NASTransferService", "interrupt exception", e);
            }
            sendDescriptorXMLToNas();
            return;
        }

        // Check if there are pending tasks to be added
        if (!NASBackupDataCenter.getInstance().mHasPendingTask && NASBackupDataCenter.getInstance().pendingUploadQueue.isEmpty()) {
            return;
        }

        // if waiting is interrupted, the finished task is submitted again
        TaskItem nextTask = finishedTask;
        try {
            // A timeout returns null, and the submitted uploadTask then logs a null item and
            // returns.
            nextTask = NASBackupDataCenter.getInstance().pendingUploadQueue.poll(20, TimeUnit.MINUTES);
            // onDestroy adds eight of these, one for each pool thread that may be waiting here.
            if (nextTask == POISON_PILL) {
                LogUtils.d("NASTransferService", "poison pill, return");
                return;
            }
        } catch (InterruptedException e) {
            LogUtils.e("NASTransferService", "InterruptedException", e);
        }
        // A shut-down pool would reject the task, so the item is put back on the queue instead.
        if (workExecutor.isShutdown() && nextTask != null) {
            NASBackupDataCenter.getInstance().pendingUploadQueue.add(nextTask);
            return;
        }
        workExecutor.submit(new uploadTask(this, nextTask, true));
    }

    /**
     * Handles a finished download. Further files of the item are fetched first; then the item is
     * marked downloaded (6), counted, announced and passed to onRestoreTransferToNasFinish2.
     */
    private void onRestoreTransferToNasFinish(final TaskItem taskItem) {
        if (restoreSecondDownload(taskItem)) {
            return;
        }
        int nasState = getState(taskItem);
        NASBackupDataCenter.getInstance()
                .setFinishedAndFailedCount(NASBackupDataCenter.getInstance().getFinishedAndFailedCount() + 1);
        notifyItemTaskStateChanged(taskItem.packageName, taskItem.feature, nasState);
        onRestoreTransferToNasFinish2(taskItem);
    }

    /**
     * Both branches set transferSize to totalSize, and only the second also sets completedSize.
     * isIsSystemApp, when it is reached, stores state 6 on the item.
     */
    private int getState(TaskItem taskItem) {
        if (!(taskItem.packageName.equals("files_for_backup")) && isIsSystemApp(taskItem, 6)
                || "com.android.mms".equals(taskItem.packageName) && (taskItem.feature == 1 || taskItem.feature == 2)
                || "com.android.contacts".equals(taskItem.packageName) && (taskItem.feature == 1 || taskItem.feature == 2)) {
            taskItem.transferSize = taskItem.totalSize;
        } else {
            taskItem.transferSize = taskItem.totalSize;
            taskItem.completedSize = taskItem.totalSize;
        }
        return 6;
    }

    /**
     * Same step as secondUpload for a restore. The new downloadFromNasTask runs with retry set, so
     * any local copy of the next file is deleted before it downloads from offset 0.
     */
    private boolean restoreSecondDownload(final TaskItem taskItem) {
        if (!taskItem.isItemTransferFinished()) {
            // the item still has further files to transfer
            taskItem.mCurrentTransferIndex++;
            taskItem.resumeSize = taskItem.transferSize;
            LogUtils.d("NASTransferService", "send extraFiles: " + taskItem.getCurrentTransferPath());
            NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(taskItem.transferTaskId);
            workExecutor.submit(new downloadFromNasTask(this, taskItem, true));
            return true;
        }
        return false;
    }

    /**
     * Deletes the restoring marker that RunningState uploads at the start of a restore, in the
     * .AllBackup or .AppBackup folder according to the connect type. The existence check runs on
     * the calling thread and the delete on a new one.
     */
    private void removeRestoringFile() {//restore完成之后使用
        String backupFolder = Utils.generateBakRootFileName(this, NASBackupDataCenter.getInstance().getNasBackupTime());
        String dirPath;
        if (DistFileClientService.getInstance().mConnectType == 0) {
            dirPath = ".AllBackup" + File.separator + backupFolder;
        } else {
            dirPath = ".AppBackup" + File.separator + backupFolder;
        }
        VFile remoteFile = DistFileClientService.getInstance().mDistFileClient.getVFile(
                DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() +
                        File.separator + dirPath +
                        File.separator + "restoring"
        );
        if(NASVFileOperationUtils.exist(remoteFile, 1)) {
            LogUtils.d("NASTransferService", "removeRestoringFile");
            new Thread(() -> {
                NASVFileOperationUtils.rmdir(remoteFile, 1);
            }).start();
        }
    }

    private void onRestoreTransferToNasFinish2(TaskItem taskItem) {
        LogUtils.d("NASTransferService", "pendingRestoreQueue.add " + taskItem.packageName);
        // The downloaded item joins pendingRestoreQueue; this class only adds to that queue.
        NASBackupDataCenter.getInstance().pendingRestoreQueue.add(taskItem);
        NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(taskItem.transferTaskId);
        updateTaskItemToDB(taskItem);

        // During a restore, pendingUploadQueue holds the items still waiting for download. One is
        // started for each item that finishes, so the number of running downloads stays level.
        TaskItem nextTask = NASBackupDataCenter.getInstance().pendingUploadQueue.poll();
        if (nextTask != null) {
            workExecutor.submit(new downloadFromNasTask(this, nextTask, true));
        }
        NASBackupDataCenter.getInstance().notifyStateChange();
        if(mTaskState != TASK_FINISH_STATE
                && mTaskState != TASK_SUSPEND_FAIL_STATE
                && mTaskState != TASK_BACKUP_DIED_STATE
                && mTaskState != TASK_ERROR_STATE
                && mTaskState != TASK_SUSPEND_STATE
                && mTaskState != TASK_ABORT_STATE){
            NASBackupDataCenter.getInstance().updateTaskProgress();
        }
    }
    /**
     * Stores nasStatus on the item before the check, so the caller's final state is set whatever
     * the answer. Returns true when the package manager flags the app as a system app or
     * Utils.isSystemItem says so; an uninstalled package falls back to that second test.
     */
    private boolean isIsSystemApp(final TaskItem taskItem, int nasStatus){
        taskItem.nasTaskState = nasStatus;
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(taskItem.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.i("NASTransferService", "fail to getPackageInfo", e);
        }
        return (pInfo != null && pInfo.applicationInfo != null && (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                || Utils.isSystemItem(taskItem.packageName, taskItem.feature);
    }

    /**
     * Marks each item not in state 8, 4 or 9 as failed (9), gives it error 22 if it has none, and
     * tells listeners. Called from ErrorState after its own pass over the items.
     */
    private void updateTaskFailed(){
        for (int i = 0; i < NASBackupDataCenter.getInstance().TaskItemsSet.size(); i++) {
            TaskItem taskItem = NASBackupDataCenter.getInstance().TaskItemsSet.get(i);
            if (taskItem.nasTaskState != 8 && taskItem.nasTaskState != 4 && taskItem.nasTaskState != 9) {
                taskItem.nasTaskState = 9;
                if(taskItem.error == 0){
                    taskItem.error = 22;
                }
                notifyItemTaskStateChanged(taskItem.packageName, taskItem.feature, 9);
            }
        }
    }

    /**
     * Once the precheck allows it, the item is failed (9), counted, announced, its remote file
     * removed and its row saved. Then the descriptor upload starts if everything has finished, or
     * this thread waits up to 20 minutes for the next queued item.
     */
    private void onBackupTransferToNasError(final TaskItem taskItem, int errorCode) {
        LogUtils.e("NASTransferService", "onBackupTransferToNasError errorCode: " + errorCode);
        if (!onBackupTransferToNasErrorPreCheck(taskItem)) {
            return;
        }

        // Code 400 is stored as item error 22; other codes leave item.error as set earlier.
        // Listeners receive item.error, not errorCode.
        if (errorCode == 400) {
            taskItem.error = 22;
        }

        NASBackupDataCenter.getInstance()
                .setFinishedAndFailedCount(NASBackupDataCenter.getInstance().getFinishedAndFailedCount() + 1);
        notifyItemTaskStateChanged(taskItem.packageName, taskItem.feature, 9);
        notifyItemTaskError(taskItem.packageName, taskItem.feature, taskItem.error);

        removeUploadFailVFile(taskItem);

        taskItem.nasTaskState = 9;
        NASBackupDataCenter.getInstance().notifyStateChange();
        updateTaskItemToDB(taskItem);

        // Check if all tasks are finished
        if (NASBackupDataCenter.getInstance().isTaskFinished()) {
            sendDescriptorWithDelay();
            return;
        }

        // Check if there are pending tasks to be added
        if (!NASBackupDataCenter.getInstance().mHasPendingTask && NASBackupDataCenter.getInstance().pendingUploadQueue.isEmpty()) {
            return;
        }

        TaskItem nextTask = fetchNextTaskItem();

        if (nextTask == null) {
            LogUtils.d("NASTransferService", "poison pill, return");
            return;
        }
        workExecutor.submit(new uploadTask(this, nextTask, true));
    }

    /**
     * Returns false to stop the error handling. In SuspendFailState the failure is left to the
     * suspend logic. A first failure outside an abort is retried once by reUploadToNasTask, which
     * resumes from the size already on the NAS.
     */
    private boolean onBackupTransferToNasErrorPreCheck(final TaskItem taskItem) {
        if (mNasTransferStateMachine.getCurrentState() != null && mNasTransferStateMachine.getCurrentState().getName().equals("SuspendFailState")) {
            LogUtils.d("NASTransferService", "transfer error: currentState: " + mNasTransferStateMachine.getCurrentState().getName());
            return false;
        }
        if (taskItem.getTransferRetryCount() < 1 && (mTaskState != TASK_ABORT_STATE)) {
            LogUtils.d("NASTransferService", "onBackupTransferToNasError retryItem: " + taskItem.packageName);
            workExecutor.submit(new reUploadToNasTask(this, taskItem));
            taskItem.setTransferRetryCount(taskItem.getTransferRetryCount() + 1);
            return false;
        }
        return true;
    }

    /**
     * Runs on the calling thread, so the callback that reported the failure waits for the remote
     * delete.
     */
    private void removeUploadFailVFile(TaskItem taskItem) {
        String path = taskItem.remoteFilePath;
        VFile remoteFile = DistFileClientService.getInstance().mDistFileClient.getVFile(
                DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + path);
        LogUtils.d("NASTransferService", "removeUploadFailVFile : " + path);
        NASVFileOperationUtils.rmdir(remoteFile, 1);
    }

    /**
     * The same 300 ms pause that uploadTask makes before the descriptor upload, except that an
     * interrupt is re-asserted here.
     */
    private void sendDescriptorWithDelay() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            LogUtils.e("NASTransferService", "Interrupt exception during delay", e);
            Thread.currentThread().interrupt(); // Restore the interrupted status
        }
        sendDescriptorXMLToNas();
    }

    /**
     * Returns null for POISON_PILL, for a 20-minute timeout and for an interrupt, so the caller
     * treats all three as no more work.
     */
    private TaskItem fetchNextTaskItem() {
        TaskItem taskItem = null;
        try {
            taskItem = NASBackupDataCenter.getInstance().pendingUploadQueue.poll(20, TimeUnit.MINUTES);
            if (taskItem == POISON_PILL) {
                return null;
            }
        } catch (InterruptedException e) {
            LogUtils.e("NASTransferService", "Interrupted while waiting for next task", e);
            Thread.currentThread().interrupt(); // Restore the interrupted status
        }
        return taskItem;
    }

    /**
     * When mTaskState is 3, the error is dropped: no retry and no count. Otherwise there is one
     * retry from offset 0. On the final failure, listeners get the raw errorCode while the stored
     * error becomes 22 for 400. SM_FINISH is sent only when no item is queued and all tasks are
     * finished.
     */
    private void onRestoreTransferToNasError(final TaskItem taskItem, int errorCode) {
        LogUtils.e("NASTransferService", "onRestoreTransferToNasError errorCode: " + errorCode);
        if (mTaskState == TASK_ABORT_STATE) {
            return;
        }
        if (taskItem.getTransferRetryCount() < 1) {
            // The retry is submitted with offset 0, but ReDownloadTask works out its own offset
            // from the length of the local file.
            workExecutor.submit(new ReDownloadTask(this, taskItem, 0L));
            taskItem.setTransferRetryCount(taskItem.getTransferRetryCount() + 1);
        } else {
            taskItem.nasTaskState = 9;
            if (errorCode == 400) {
                taskItem.error = 22;
            }
            NASBackupDataCenter.getInstance()
                    .setFinishedAndFailedCount(NASBackupDataCenter.getInstance().getFinishedAndFailedCount() + 1);
            notifyItemTaskStateChanged(taskItem.packageName, taskItem.feature, taskItem.nasTaskState);
            notifyItemTaskError(taskItem.packageName, taskItem.feature, errorCode);
            NASBackupDataCenter.getInstance().notifyStateChange();
            updateTaskItemToDB(taskItem);
            // On the final failure one queued download is started, so the number of running
            // downloads does not shrink; with nothing queued, the task can finish.
            TaskItem nextTask = NASBackupDataCenter.getInstance().pendingUploadQueue.poll();
            if (nextTask != null) {
                workExecutor.submit(new downloadFromNasTask(this, nextTask, true));
            } else if (NASBackupDataCenter.getInstance().isTaskFinished()) {
                mNasTransferStateMachine.sendMessage(SM_FINISH);
            }
        }
    }

    /**
     * Creates the local end file, adds an internal end item, deletes any end file already on the
     * NAS and uploads the new one. It waits up to 5 seconds for the task id, then maps that id to
     * the item's index so onFinish can find it.
     */
    private void sendEndFileToNAS() {
        String backupFolder = Utils.generateBakRootFileName(this, NASBackupDataCenter.getInstance().getNasBackupTime());
        String localTempPath = NASBackupUtils.NAS_BACKUP_LOCAL_TEMP_PATH + File.separator +
                DistFileClientService.getInstance().mDeviceId + File.separator +
                backupFolder + File.separator + "end";
        try {
            Utils.createFile(new File(localTempPath));
        } catch (IOException e) {
            LogUtils.e("NASTransferService", "create end file IOEXception", e);
        }
        // If the local file could not be created, no end file is sent and the task stays in its
        // current state.
        if (!new File(localTempPath).exists()) {
            LogUtils.e("NASTransferService", "send endFile error");
            return;
        }

        String dirPath;
        if (DistFileClientService.getInstance().mConnectType == 0) {
            dirPath = ".AllBackup" + File.separator + backupFolder;
        } else {
            dirPath = ".AppBackup" + File.separator + backupFolder;
        }
        VFile remoteDir = DistFileClientService.getInstance().mDistFileClient.getVFile(
                DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + dirPath);
        //task init
        TaskItem endTask = new TaskItem("0", 0);
        endTask.bakFilePath = localTempPath;
        endTask.packageName = "end";
        endTask.feature = -1;
        endTask.setTitle("end");
        endTask.remoteFilePath = dirPath + File.separator + "end";
        // The item has to be in TaskItemsSet before the index lookup below, because that lookup is
        // how its task id gets mapped.
        NASBackupDataCenter.getInstance().TaskItemsSet.add(endTask);
        LogUtils.d("NASTransferService", "sendEndFileToNAS： descriptor file: " + localTempPath + " VFile Path: " + dirPath);

        VFile item = DistFileClientService.getInstance().mDistFileClient.getVFile(
                DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator
                        + dirPath + File.separator + "end");
        if (NASVFileOperationUtils.exist(item, 1)) {
            NASVFileOperationUtils.rmdir(item, 1);
        }
        // await waits up to 5 seconds for the call's result, whose data is the task id; progress
        // and the final result arrive later through mDFSFileProgressListener.
        String fileTaskId = (String) DistFileClientService.getInstance().mDistFileClient.upload
                (localTempPath, remoteDir, "end", 0, mDFSFileProgressListener).await(5 * 1000).getData();
        int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(endTask.packageName, endTask.feature);
        NASBackupDataCenter.getInstance().SafeTaskIdMapPut(fileTaskId, index);
    }

    /**
     * If the local descriptor is missing, BRService is asked to rewrite it. If it is still absent,
     * SM_ERROR is sent and nothing is uploaded.
     */
    private void sendDescriptorXMLToNas() {
        String backupFolder = Utils.generateBakRootFileName(this, NASBackupDataCenter.getInstance().getNasBackupTime());
        String localTempPath = NASBackupUtils.NAS_BACKUP_LOCAL_TEMP_PATH + File.separator +
                DistFileClientService.getInstance().mDeviceId + File.separator +
                backupFolder + File.separator + "descript.xml";
        LogUtils.d("NASTransferService", "sendDescriptorXMLToNas path: " + localTempPath);
        File descriptorFile = new File(localTempPath);
        if (!descriptorFile.exists()) {
            //重新生成descriptor.xml,若descriptor.xml因故已被删除
            if (mBRService != null) {
                try {
                    mBRService.reWriteDescriptorFile();
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "sendDescriptorXMLToNas RemoteException", e);
                    mNasTransferStateMachine.sendMessage(SM_ERROR);
                }
            }
            if (!descriptorFile.exists()) {
                LogUtils.e("NASTransferService", "descriptor is not exist");
                mNasTransferStateMachine.sendMessage(SM_ERROR);
                return;
            }
        }
        String dirPath;
        if (DistFileClientService.getInstance().mConnectType == 0) {
            dirPath = ".AllBackup" + File.separator + backupFolder;
        } else {
            dirPath = ".AppBackup" + File.separator + backupFolder;
        }
        VFile remoteDir = DistFileClientService.getInstance().mDistFileClient.getVFile(
                DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + dirPath);
        //task init
        TaskItem xmlTask = new TaskItem("0", 0);
        xmlTask.bakFilePath = localTempPath;
        xmlTask.packageName = "descript.xml";
        xmlTask.feature = -1;
        xmlTask.setTitle("descript.xml");
        xmlTask.remoteFilePath = dirPath + File.separator + "descript.xml";
        // Added to TaskItemsSet so getIndexByPackageAndFeature can find it and onFinish can route
        // its result through onBackupSendEndFiles.
        NASBackupDataCenter.getInstance().TaskItemsSet.add(xmlTask);
        LogUtils.d("NASTransferService", "sendDescriptorXMLToNas： descriptor file: " + localTempPath + " VFile Path: " + dirPath);

        VFile item = DistFileClientService.getInstance().mDistFileClient.getVFile(
                DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator
                        + dirPath + File.separator + "descript.xml");
        if (NASVFileOperationUtils.exist(item, 1)) {
            NASVFileOperationUtils.rmdir(item, 1);
        }
        String fileTaskId = (String) DistFileClientService.getInstance().mDistFileClient.upload
                (localTempPath, remoteDir, "descript.xml", 0, mDFSFileProgressListener).await(5 * 1000).getData();

        int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(xmlTask.packageName, xmlTask.feature);
        NASBackupDataCenter.getInstance().SafeTaskIdMapPut(fileTaskId, index);
    }

    /**
     * Cancels BRService and every mapped transfer, shows the cancel notification, then stops the
     * service directly. The state machine gets no message.
     */
    private void stopNasTransferTask() {
        abortNASTransferTask();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.d("NASTransferService", "onBind NasTransferService");
        bindCount++;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.d("NASTransferService", "onUnbind NasTransferService");
        bindCount--;
        // The service stays when the working preference is set and this class also appears among
        // the running services.
        if (bindCount <= 0 && !isNASServiceWorkingFromPreference(this)) {
            LogUtils.d("NASTransferService", "onUnbind NasTransferService, stop Service");
            stopSelf();
            mBinder = null;
        }
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.d("NASTransferService", "onStartCommand");
        // A null intent skips loading and binding and only refreshes the foreground notification.
        if (intent != null) {
            Bundle savedInstance = intent.getExtras();
            // Extras are required; without them nothing is started, and START_NOT_STICKY means the
            // system does not restart the service.
            if (savedInstance == null) {
                LogUtils.e("NASTransferService", "bind NASTransferService error");
                return Service.START_NOT_STICKY;
            }

            mIsSaveInstance = savedInstance.getBoolean("extra_save_instance");
            NASBackupDataCenter.getInstance().isSaveInstance = mIsSaveInstance;
            mIsBackupTask = savedInstance.getBoolean("extra_is_backup");
            mDescriptorPath = savedInstance.getString("extra_descriptor_dir", "");

            mIsTaskResumed = savedInstance.getBoolean("resumeNasTask");
            // The auto-backup flag is written to the app-wide field as well as to this service's
            // field.
            BackupApp.mIsAutoBackup = mIsAutoBackup = savedInstance.getBoolean("isAutoBackup", false);
            // A new start replaces the item list with the items from the intent; a saved instance
            // keeps the list already in the data center.
            if(!mIsSaveInstance) {
                if (!NASBackupDataCenter.getInstance().TaskItemsSet.isEmpty()) {
                    NASBackupDataCenter.getInstance().TaskItemsSet.clear();
                }
                ArrayList<TaskItem> backupTaskItems = savedInstance.getParcelableArrayList("extra_items");
                LogUtils.d("NASTransferService", "backup " + "mIsSaveInstance： " + mIsSaveInstance + "backupTaskItems : " + backupTaskItems);
                NASBackupDataCenter.getInstance().TaskItemsSet.addAll(backupTaskItems);
            }
            // resumeTask reads the saved run time and descriptor path and resets item states
            // before BRService is bound, so putParamerToBRService passes the reset items.
            if(mIsTaskResumed) {
                resumeTask();
            }
            LogUtils.d("NASTransferService", "transferMap size: " + NASBackupDataCenter.getInstance().nasTransferTaskIdMap.size());
            // A task that is already finished neither binds BRService nor posts the foreground
            // notification.
            if (NASBackupDataCenter.getInstance().isTaskFinished()) {
                return Service.START_NOT_STICKY;
            }
            LogUtils.d("NASTransferService", "bindService");
            Intent bindBRService = new Intent(this, BRService.class);
            putParamerToBRService(bindBRService, mIsSaveInstance);
            // BIND_ABOVE_CLIENT ranks BRService's importance above this service's. The start
            // continues in mBRServiceConnection.onServiceConnected.
            bindService(bindBRService, mBRServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        }
        //设置前台通知
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.apps_item_desc);
        Intent contentIntent = new Intent(this, ProgressPageActivity.class);
        contentIntent.putExtra("extra_save_instance", true);
        contentIntent.putExtra("extra_is_backup", BackupApp.mIsBackupTask);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Below API level Q no foreground call is made here, so the service runs without a
        // foreground notification from this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // foreground service type 1024 (system exempted)
            startForeground(R.string.apps_and_data_item_desc, NotificationUtils.createNotification(this, "备份正在运行", "正在备份中", pendingIntent, false), 1024);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * commit writes the flag before returning, and the log line shows whether the write succeeded.
     */
    public static void setNASTransferServiceWorkingPreference(Context context, boolean isWorking) {
        SharedPreferences pref = context.getSharedPreferences("com.miui.backup.service.NASTransferService_preferences", Context.MODE_PRIVATE);
        LogUtils.d("NASTransferService", "set NasTransferService working" + isWorking + "operator: "
                + pref.edit().putBoolean("pref_key_isworking", isWorking).commit());
    }


    /**
     * POISON_PILL is put into the pending upload queue on destroy so that worker threads blocked on it can finish.
     */
    public NASTransferService() {
        POISON_PILL = new TaskItem("0", 0);
        mErrorCode = -1;
        bindCount = 0;
        isDestroy = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        LogUtils.d("NASTransferService", "onCreate");
        super.onCreate();
        // The working flag is cleared at creation; RunningState sets it again once transfers
        // actually start.
        setNASTransferServiceWorkingPreference(this, false);
        // Registered here and removed in onDestroy.
        DistFileClientService.getInstance().registerObserver(distFileClientServiceObserver);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNasStateMachineThread = new HandlerThread("TransferStateMachine");
        mNasStateMachineThread.start();
        // The state machine runs on its own HandlerThread, so state enter actions, including
        // FinishState's 500 ms sleep, do not block the main thread.
        mNasTransferStateMachine = new NASTransferStateMachine(this, mNasStateMachineThread.getLooper());
        mNasTransferStateMachine.start();
        mDiedCallbackList = new DiedCallbackList<>();
        mWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(1, "NASBackup");
        mScreenOnWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "NASBackupScreenOn");
        mScreenDimWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "NASBackupScreenDim");
        mWakeLock.setReferenceCounted(false);
        mScreenOnWakeLock.setReferenceCounted(false);
        mScreenDimWakeLock.setReferenceCounted(false);
        // Both handlers use the main looper, so ConnectPinHandler's reconnect request runs on the
        // main thread.
        mNasTransferHandler = new NASTransferHandler(this, Looper.getMainLooper());
        mConnectPinHandler = new ConnectPinHandler(this, Looper.getMainLooper());
        mWifiReceiver = new WifiReceiver();
        registerWifiReceiver();
        // Eight core and eight maximum threads with an unbounded queue: work beyond eight waits in
        // the queue, and a submission is rejected only after shutdown, when the handler just logs
        // the reason.
        workExecutor = new ThreadPoolExecutor(8, 8, 0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                Executors.defaultThreadFactory(),
                (r, executor) -> {
                    String reason = analyzeRejectionReason(r, executor);
                    LogUtils.e("NASTransferService", "Task rejected" + r.toString() + " reason: " + reason + "execute: " + executor);
                });
        // The error code is stored locally and in NASBackupDataCenter before SM_ERROR is sent, so
        // the state machine can read it when it handles the message.
        mAccountChangeCallBack = () -> {
            LogUtils.d("NASTransferService", "onAccountChanged");
            if (mBRService != null) {
                try {
                    // BRService is aborted first, then the account-unbind error 19 is recorded and
                    // SM_ERROR is sent.
                    mBRService.abortBackupAndRestore();
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "abort BRService error", e);
                }
            }
            mErrorCode = 19;
            NASBackupDataCenter.getInstance().mErrorCode = mErrorCode;
            mNasTransferStateMachine.sendMessage(SM_ERROR);
        };
        AccountChangedReceiver.setAccountChangeCallBackup(mAccountChangeCallBack);
        // Each queue is created only if the data center has none yet.
        if (NASBackupDataCenter.getInstance().pendingUploadQueue == null) NASBackupDataCenter.getInstance().pendingUploadQueue = new LinkedBlockingQueue<>();
        if (NASBackupDataCenter.getInstance().pendingRestoreQueue == null) NASBackupDataCenter.getInstance().pendingRestoreQueue = new LinkedBlockingQueue<>();
    }

    /**
     * Builds a log text for a rejected task from the first matching condition, checked in order:
     * shut down, terminating, terminated, full queue, all threads busy.
     */
    private String analyzeRejectionReason(Runnable r, ThreadPoolExecutor executor) {
        StringBuilder reason = new StringBuilder();

        if (executor.isShutdown()) {
            reason.append("线程池已关闭(shutdown)");
        } else if (executor.isTerminating()) {
            reason.append("线程池正在终止(terminating)");
        } else if (executor.isTerminated()) {
            reason.append("线程池已终止(terminated)");
        } else if (executor.getQueue().remainingCapacity() == 0) {
            // Capacity is computed as the current size plus the remaining capacity.
            reason.append("工作队列已满(容量: ")
                    .append(executor.getQueue().size() + executor.getQueue().remainingCapacity())
                    .append("，当前大小: ")
                    .append(executor.getQueue().size())
                    .append(")");
        } else if (executor.getActiveCount() >= executor.getMaximumPoolSize()) {
            reason.append("线程数已达上限(活跃线程: ")
                    .append(executor.getActiveCount())
                    .append("，最大线程: ")
                    .append(executor.getMaximumPoolSize())
                    .append(")");
        } else {
            reason.append("未知拒绝原因");
        }

        return reason.toString();
    }

    /**
     * Registered for three actions, though WifiReceiver acts only on NETWORK_STATE_CHANGED_ACTION;
     * onDestroy unregisters it.
     */
    private void registerWifiReceiver() {
        if (mWifiReceiver == null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(mWifiReceiver, intentFilter);
    }

    /**
     * Both branches pass a copy of the item list, the auto-backup and backup flags, the restart
     * flag and isNasBackup. They differ only in extra_descriptor_dir, which is empty for a backup
     * and mDescriptorPath for a restore.
     */
    private void putParamerToBRService(Intent intent, boolean isReStartCommand) {
        if (mIsBackupTask) {
            intent.putExtra("items", new ArrayList<>(NASBackupDataCenter.getInstance().TaskItemsSet));
            intent.putExtra("isAutoBackup", mIsAutoBackup);
            intent.putExtra("extra_descriptor_dir", "");
            intent.putExtra("isBackup", mIsBackupTask);
            intent.putExtra("isReStartCommand", isReStartCommand);
            intent.putExtra("isNasBackup", true);
        } else {
            intent.putExtra("items", new ArrayList<>(NASBackupDataCenter.getInstance().TaskItemsSet));
            intent.putExtra("isAutoBackup", mIsAutoBackup);
            intent.putExtra("isBackup", mIsBackupTask);
            intent.putExtra("isReStartCommand", isReStartCommand);
            intent.putExtra("extra_descriptor_dir", mDescriptorPath);
            intent.putExtra("isNasBackup", true);
        }
    }

    /**
     * The stored flag is not enough on its own: it counts only if this service class also appears
     * among this package's running services, from a list of at most 500. A flag left set after the
     * process died therefore reads false.
     */
    public static boolean isNASServiceWorkingFromPreference(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.miui.backup.service.NASTransferService_preferences", MODE_PRIVATE);
        boolean working = sharedPreferences.getBoolean("pref_key_isworking", false);
        if (!working) {
            LogUtils.d("NASTransferService", "isNASServiceWorkingFromPreference false");
            return false;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(500);
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            if (serviceInfo.service.getPackageName().equals(context.getPackageName())
                    && serviceInfo.service.getClassName().equals(NASTransferService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the flag written by setNASTransferServiceRunningByNASApp; unlike the method above, it
     * does not check the running services.
     */
    public static boolean isNASTransferServiceRunningByNASApp(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.miui.backup.service.NASTransferService_preferences", MODE_PRIVATE);
        boolean working =  sharedPreferences.getBoolean("pref_key_nas_app_isworking", false);
        if (!working) {
            return false;
        }
        LogUtils.d("NASTransferService", "is NasTransferService working: "+true);
        return true;
    }

    /**
     * Only connect type 1 writes the flag; for other types the stored value stays as it is.
     */
    public static void setNASTransferServiceRunningByNASApp(Context context, boolean isWorking) {
        LogUtils.d("NASTransferService", "set NasTransferService working: " + isWorking);
        if (DistFileClientService.getInstance().mConnectType != 1) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.miui.backup.service.NASTransferService_preferences", MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("pref_key_nas_app_isworking", isWorking).apply();
    }

    /**
     * Lists the remote folder of the item and compares the NAS-computed md5 of the file with the
     * same name against item.md5. Returns false when no file has that name or the digests differ.
     * The comparison is exact, so both digests must use the same letter case.
     */
    private boolean checkMd5(TaskItem item) {
        String md5 = item.md5;
        String remoteFilePath = item.remoteFilePath;
        String remoteDirPath = remoteFilePath.substring(0, remoteFilePath.lastIndexOf(File.separator));
        VFile vRemoteDir = DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + remoteDirPath);
        String remoteFileName = remoteFilePath.substring(remoteFilePath.lastIndexOf(File.separator) + 1);
        List<VFile> vRemoteFileList = NASVFileOperationUtils.list(vRemoteDir, 1);
        for (int i = 0; i < vRemoteFileList.size(); i++) {
            VFile vFile = vRemoteFileList.get(i);
            if (vFile.getDisplayName().equals(remoteFileName)) {
                String remoteMd5 = NASVFileOperationUtils.getMd5(vFile, 1);
                LogUtils.d("NASTransferService", "localMd5: "+md5 + ";   remote md5: " + remoteMd5);
                if (remoteMd5.equals(md5)) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Reads the file in 32,000-byte blocks and returns 32 lowercase hex digits; each byte is
     * masked with 0xFF and padded to two digits, so byte 0x0A gives "0a". Returns null for a
     * missing path or a directory, and an empty string when reading fails.
     */
    private String calculateMD5(String filePath) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            File file = new File(filePath);
            if (!file.exists() || !file.isFile()) {
                return null;
            }

            InputStream fis = new FileInputStream(file);
            byte[] buf = new byte[32000];
            int len;
            while ((len = fis.read(buf)) != -1) {
                md.update(buf, 0, len);
            }
            fis.close();

            byte[] bytes = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String hex = Integer.toHexString(b & 0XFF);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            LogUtils.d("NASTransferService", "caculate md5: "+sb);
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            LogUtils.e("NASTransferService", "NoSuchAlgorithmException or IOException", e);
            return "";
        }
    }

    /**
     * Maps an error code to a message resource, choosing backup or restore wording from the static
     * mIsBackupTask. Codes other than 11, 12, 15, 18 and 19 return 0.
     */
    public static int getErrorStringRes(int errorCode) {
        if (errorCode == 11) {
            return getDisconnectErrorRes();
        } else if (errorCode == 12) {
            if (mIsBackupTask) {
                return R.string.nas_task_progress_low_memory_summary_backup;
            } else {
                return R.string.nas_task_progress_low_memory_summary_restore;
            }
        } else if (errorCode == 15) {
            return R.string.task_canceled_all_local;
        } else if (errorCode == 18) {
            return getLowMemoryErrorRes();
        } else if (errorCode == 19) {
            if (mIsBackupTask) {
                return R.string.nas_unbind_account_summary_backup;
            } else {
                return R.string.nas_unbind_account_summary_restore;
            }
        }
        return 0;
    }

    /**
     * The tablet flag selects the tablet or phone wording of the disconnect message.
     */
    private static int getDisconnectErrorRes() {
        if (miui.os.Build.IS_TABLET) {
            if (mIsBackupTask) {
                return R.string.nas_backup_task_progress_failed_summary_pad;
            } else {
                return R.string.nas_restore_task_progress_failed_summary_pad;
            }
        } else {
            if (mIsBackupTask) {
                return R.string.nas_backup_task_progress_failed_summary_phone;
            } else {
                return R.string.nas_restore_task_progress_failed_summary_phone;
            }
        }
    }

    /**
     * The tablet flag selects the tablet or phone wording of the low-local-space message.
     */
    private static int getLowMemoryErrorRes() {
        if (miui.os.Build.IS_TABLET) {
            if (mIsBackupTask) {
                return R.string.nas_task_lowmemory_summary_pad_backup;
            } else {
                return R.string.nas_task_lowmemory_summary_pad_restore;
            }
        } else {
            if (mIsBackupTask) {
                return R.string.nas_task_lowmemory_summary_phone_backup;
            } else {
                return R.string.nas_task_lowmemory_summary_phone_restore;
            }
        }
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d("NASTransferService", "NasTransferService onDestroy: bind count"+bindCount);
        // The machine is quit before anything else. Its onQuitting clears the states' service
        // reference, so states reached afterwards return early.
        mNasTransferStateMachine.quit();
        mNasStateMachineThread.quit();
        mNasTransferStateMachine = null;
        mNasStateMachineThread = null;
        unbindBRService();
        AccountChangedReceiver.removeAccountChangeCallBack(mAccountChangeCallBack);
        if (DistFileClientService.getInstance().mConnectType == 1) {
            setNASTransferServiceRunningByNASApp(BackupApp.getAppContext(), false);
        }
        // Eight POISON_PILLs, one per pool thread, release the workers blocked on
        // pendingUploadQueue in uploadTask or fetchNextTaskItem.
        for (int i = 0; i < 8; i++) {
            NASBackupDataCenter.getInstance().pendingUploadQueue.add(POISON_PILL);
        }
        // Every mapped transfer is cancelled as an upload or as a download according to the
        // app-wide backup flag.
        for (String taskId : NASBackupDataCenter.getInstance().nasTransferTaskIdMap.keySet()) {
            LogUtils.d("NASTransferService", "cancel Task id: " + taskId);
            if (BackupApp.mIsBackupTask) {
                DistFileClientService.getInstance().nasCancelUpload(taskId);
            } else {
                DistFileClientService.getInstance().nasCancelDownLoad(taskId);
            }
        }
        if (mNasTransferHandler != null) {
            mNasTransferHandler.removeCallbacksAndMessages(null);
            mNasTransferHandler = null;
        }
        if (mConnectPinHandler != null) {
            mConnectPinHandler.removeCallbacksAndMessages(null);
            mConnectPinHandler = null;
        }
        if (mWifiReceiver != null) {
            unregisterReceiver(mWifiReceiver);
        }
        // shutdown lets running and queued work finish but makes later submissions fail;
        // uploadTask checks isShutdown and puts its item back instead.
        workExecutor.shutdown();
        DistFileClientService.getInstance().unregisterObserver(distFileClientServiceObserver);
        checkServiceStatusImmediately();

        // A second check runs 3 seconds later on the main looper; like the first, it only logs.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            checkServiceStatusDelayed();
        }, 3000);
        // Resets the app-wide flag to its backup default for the next task.
        BackupApp.mIsBackupTask = true;
        isDestroy = true;
        // The items are copied into BRServiceDataHolder before dataCenterClear, so they stay
        // available after the data center is emptied.
        if (!NASBackupDataCenter.getInstance().TaskItemsSet.isEmpty()) {
            ArrayList<TaskItem> list = new ArrayList<>(NASBackupDataCenter.getInstance().TaskItemsSet);
            BRServiceDataHolder.getInstance().setTaskItems(list);
        }
        NASBackupDataCenter.getInstance().dataCenterClear();


    }


    /**
     * Logs whether this class still appears among the running services; nothing is changed.
     */
    private void checkServiceStatusImmediately() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean found = false;
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(this.getClass().getName())) {
                Log.w("NASTransferService", "服务仍在运行列表中: " + service.service.getClassName());
                found = true;
                break;
            }
        }
        if (!found) {
            Log.d("NASTransferService", "服务已从运行列表中移除");
        }
    }

    private void checkServiceStatusDelayed() {
        Log.d("NASTransferService", "延迟检查 - 服务实例可能仍在内存中，但已不活跃");
    }

    // This method unbinds the service
    private void unbindBRService() {
        // Does nothing when BRService is not connected; otherwise mBRService is set to null after
        // the calls, whether or not they succeed.
        if (mBRService != null) {
            try {
                mBRService.unregisterBRListener(this.mBRServiceListener);
                unbindService(mBRServiceConnection);
            } catch (RemoteException e) {
                LogUtils.e("NASTransferService", "unregisterBRListener error");
            }
            mBRService = null;
        }
    }

    /**
     * Aborts BRService's work, then cancels every NAS transfer in the task-id map and removes each
     * id as it goes, and finally swaps the foreground notification for a cancel notification.
     */
    private void abortNASTransferTask() {
        if (mBRService != null) {
            try {
                mBRService.abortBackupAndRestore();
            } catch (RemoteException e) {
                LogUtils.e("NASTransferService", "abort BRService error", e);
            }
        }
        for (String taskId : NASBackupDataCenter.getInstance().nasTransferTaskIdMap.keySet()) {
            if (BackupApp.mIsBackupTask) {
                LogUtils.d("NASTransferService", "cancel upload file taskid: " + taskId);
                DistFileClientService.getInstance().nasCancelUpload(taskId);
                NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(taskId);
            } else {
                DistFileClientService.getInstance().nasCancelDownLoad(taskId);
                NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(taskId);
            }
        }
        notifyAbortNotification();
    }

    /**
     * Connect types 1 and 2 open a VIEW intent on a custom URI. Other types open
     * ProgressPageActivity on its result view, with the last stage, task state and error code
     * taken from the data center. The numeric flags are passed as written.
     */
    private void notifyAbortNotification() {
        stopForeground(true);
        this.mNotificationManager.cancelAll();
        int tickerId = mIsBackupTask ? R.string.backup_failed : R.string.restore_failed;
        int titleId = mIsBackupTask ? R.string.nas_backup_progress_title : R.string.nas_restore_progress_title;
        PendingIntent pendingIntent = null;
        if (DistFileClientService.getInstance().mConnectType == 1 || DistFileClientService.getInstance().mConnectType == 2) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("xiaomi_station://detail?page=XMApplicationBackupPage"));
            intent.setFlags(536870912);
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 67108864);
        } else {
            Intent intent = NotificationUtils.getIntent(this, ProgressPageActivity.class);
            intent.putExtra("action", "com.miui.backup.activity.ACTION_VIEW_BRRESULT");
            intent.putExtra("extra_title", titleId);
            intent.putExtra("extra_is_backup", mIsBackupTask);
            intent.putExtra("extra_type", 6);
            intent.putExtra("extra_last_task_state", NASBackupDataCenter.getInstance().mBackupState);
            intent.putExtra("extra_last_workingstage", NASBackupDataCenter.getInstance().mTaskState);
            intent.putExtra("extra_last_errcode", NASBackupDataCenter.getInstance().mErrorCode);
            intent.putExtra("isNasBackup", true);
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 201326592);
        }
        this.mNotificationManager.notify(R.string.apps_item_desc, NotificationUtils.createNotification(this, tickerId, R.string.task_canceled_all_local, pendingIntent, true));
    }

    /**
     * Clears both tables, then in one transaction writes a nas_items row per item and one nas_task
     * row. Progress, transferred size and error start at 0 whatever the item holds.
     */
    private void initNASTransferDataBase() {
        long startTime = System.currentTimeMillis();
        NASBackupDataBase.getInstance(this).resetNASTable();
        SQLiteDatabase db = NASBackupDataBase.getInstance(this).getWritableDatabase();
        ContentValues value = new ContentValues();
        Utils.sleepQuietly(500L);
        db.beginTransaction();
        try {
            for (int i = 0; i < NASBackupDataCenter.getInstance().TaskItemsSet.size(); i++) {
                TaskItem item = NASBackupDataCenter.getInstance().TaskItemsSet.get(i);
                LogUtils.d("NASTransferService", "item: " + item);
                value.put("p_n", item.packageName);
                value.put("b_f_p", item.bakFilePath);
                value.put("s_f_p", item.splitApkPath);
                value.put("r_f_p", item.remoteFilePath);
                value.put("f", Integer.valueOf(item.feature));
                value.put("b_s", Integer.valueOf(item.nasTaskState));
                value.put("b_e", 0);
                value.put("t", Integer.valueOf(item.type));
                value.put("c_t_i", Integer.valueOf(item.mCurrentTransferIndex));
                value.put("tr_i", item.getTaskId());
                value.put("t_s", Long.valueOf(item.totalSize));
                value.put("tr_s", 0);
                value.put("p", 0);
                value.put("tr_t_i", item.transferTaskId);
                value.put("tr_c_s", Long.valueOf(item.completedSize));
                db.insert("nas_items", null, value);
                value.clear();
            }
            // The backup start time is set inside the transaction but before the nas_task row, so
            // t_b_t matches the folder name used for the uploads, and resumeTask later reads that
            // same value.
            if (BackupApp.mIsBackupTask) {
                NASBackupDataCenter.getInstance().setNasBackupTime(System.currentTimeMillis());
            }
            value.put("t_d_i", DistFileClientService.getInstance().mDeviceId);
            value.put("t_d_n", DistFileClientService.getInstance().mDeviceName);
            value.put("t_d_p", this.mDescriptorPath);
            value.put("t_i_b", Integer.valueOf(mIsBackupTask ? 1 : 0));
            value.put("t_b_t", Long.valueOf(NASBackupDataCenter.getInstance().getNasBackupTime()));
            value.put("t_ts", Long.valueOf(NASBackupDataCenter.getInstance().mTotalTaskSize));
            db.insert("nas_task", null, value);
            db.setTransactionSuccessful();
            value.clear();
        } finally {
            db.endTransaction();
        }
        LogUtils.d("NASTransferService", "write db time:" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Updates the row whose tr_i equals the item's task id; if no row matches, nothing changes.
     * Called after most item state changes, from whichever thread reported them.
     */
    private void updateTaskItemToDB(TaskItem item) {
        LogUtils.d("NASTransferService", "updateTaskItemToDB" + item);
        if (item != null) {
            SQLiteDatabase db = NASBackupDataBase.getInstance(this).getWritableDatabase();
            ContentValues value = new ContentValues();
            value.put("b_s", Integer.valueOf(item.nasTaskState));
            value.put("b_e", Integer.valueOf(item.error));
            value.put("tr_t_i", item.transferTaskId);
            value.put("s_f_p", item.splitApkPath);
            value.put("b_f_p", item.bakFilePath);
            value.put("r_f_p", item.remoteFilePath);
            value.put("c_t_i", Integer.valueOf(item.mCurrentTransferIndex));
            value.put("tr_s", Long.valueOf(item.transferSize));
            value.put("p", Integer.valueOf(item.getProgress()));
            value.put("tr_c_s", Long.valueOf(item.completedSize));
            db.beginTransaction();
            try {
                db.update("nas_items", value, "tr_i = ?", new String[]{item.getTaskId()});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns a fixed reason text for codes 19, 18, 15, 12 and 11 and an empty string for any
     * other code; ErrorState sends it with the failure event.
     */
    private String getFailedReasonByErrorCode() {
        int errorCode = this.mErrorCode;
        if (errorCode == 19) {
            return "账号解绑";
        }
        if (errorCode == 18) {
            return "手机空间不足";
        }
        if (errorCode == 15) {
            return "手动取消";
        }
        if (errorCode == 12) {
            return "智能存储设备空间不足";
        }
        if (errorCode != 11) {
            return "";
        }
        return "连接断开";
    }

    /**
     * Builds the expected local backup file path for an item. The root comes from BRService; if
     * that call fails, the first entry listed under this device's local backup root is used, or an
     * empty string is returned when there is none. files_for_backup gets a zip name from its
     * suffix type.
     */
    private String getBackupFinishFilePath(String packName, int feature) {
        String backupDirPath;
        String finishFilePath = null;
        try {
            backupDirPath = this.mBRService.getCurrentBackupRootPath();
        } catch (RemoteException e) {
            LogUtils.e("NASTransferService", "getCurrentBackupRootPath error" + e.getMessage());
            backupDirPath = Utils.getBackupRootPath(this, 6) + File.separator + DistFileClientService.getInstance().mDeviceId;
            String[] files = new File(backupDirPath).list();
            if (files == null || files.length == 0 || files[0] == null) {
                return "";
            }
            backupDirPath = backupDirPath + files[0];
        }
        if (!"files_for_backup".equals(packName)) {
            finishFilePath = Utils.generateBakFileName(this, backupDirPath, packName, feature);
        } else {
            finishFilePath = backupDirPath + File.separator + "backup_" + Utils.getZipSuffixType(packName, feature) + ".zip";
        }
        return finishFilePath;
    }

    /**
     * Requires more than 1,000,000,000 bytes free beyond the item's size. With 3,000,000,000 free,
     * a 2,500,000,000-byte item fails (3.0e9 is not above 3.5e9) and a 1,500,000,000-byte item
     * passes.
     */
    private boolean checkBackupMemory(long size) {
        long lestSize = StorageUtils.getAvailableStorageSpace();
        if (lestSize > 1000000000L + size) {
            return true;
        }
        LogUtils.d("NASTransferService", "lowMemory");
        // The error code is written both here and in the shared data center before
        // SM_SUSPEND_FAILED is sent, so readers of either copy see the same code.
        this.mErrorCode = 18;
        NASBackupDataCenter.getInstance().mErrorCode = 18;
        this.mNasTransferStateMachine.sendMessage(SM_SUSPEND_FAILED);
        return false;
    }

    /**
     * A backup compares the NAS free space against this file, the bytes still in flight and a
     * 1,000,000,000-byte margin, and treats a reported size of 0 or less as enough. A restore
     * compares local free space against the same sum plus 1.2 times the current item's total: a
     * 500 MB file with 200 MB in flight and a 1,000 MB item needs more than 2,900 MB.
     */
    private boolean checkMemory(long size) {
        long lestSize = StorageUtils.getAvailableStorageSpace();
        long currentTransferSize = NASBackupDataCenter.getInstance().getCurrentTransferSize();
        if (BackupApp.mIsBackupTask) {
            // getSharePathInfo(1) is called first, before the available size is read from
            // mDeviceInfo.
            DistFileClientService.getInstance().getSharePathInfo(1);
            long deviceAvailableSize = DistFileClientService.getInstance().mDeviceInfo.getAvailableSize();
            if (deviceAvailableSize <= 0 || deviceAvailableSize > size + currentTransferSize + 1000000000L) {
                return true;
            }
            LogUtils.d("NASTransferService", "lowMemory");
            this.mErrorCode = 12;
            NASBackupDataCenter.getInstance().mErrorCode = 12;
            // Low NAS space records 12 and low local space 18. Both send SM_SUSPEND_FAILED, and
            // the callers then mark the item with error 25.
            this.mNasTransferStateMachine.sendMessage(SM_SUSPEND_FAILED);
            return false;
        }
        long restoreSize = 0;
        if (NASBackupDataCenter.getInstance().mCurrentTaskItem != null) {
            restoreSize = (long) (((double) NASBackupDataCenter.getInstance().mCurrentTaskItem.totalSize) * 1.2d);
        }
        if (lestSize > 1000000000L + size + currentTransferSize + restoreSize) {
            LogUtils.d("NASTransferService", "lestSize: " + lestSize + "currentTransferSize" + currentTransferSize);
            return true;
        }
        LogUtils.d("NASTransferService", "lowMemorylestSize: " + lestSize + "currentTransferSize" + currentTransferSize + "size: " + size + "restoreSIze: " + restoreSize);
        this.mErrorCode = 18;
        NASBackupDataCenter.getInstance().mErrorCode = 18;
        this.mNasTransferStateMachine.sendMessage(SM_SUSPEND_FAILED);
        return false;
    }

    private boolean checkIsAbortState() {
        return this.mTaskState == TASK_ABORT_STATE;
    }

    /**
     * Used by RunningState to restart transfers that were mapped when a run was suspended or the
     * service was restarted.
     */
    public void executeReUploadTask(TaskItem item) {
        this.workExecutor.submit(new reUploadToNasTask(this, item));
    }

    public void executeDownloadTask(TaskItem downloadFileName) {
        this.workExecutor.submit(new downloadFromNasTask(this, downloadFileName, true));
    }

    public void executeReDownloadTask(TaskItem downloadFileName, long offset) {
        this.workExecutor.submit(new ReDownloadTask(this, downloadFileName, offset));
    }

    /**
     * Resets items that are neither in state 8 nor 4 and whose error is above 20 or at most 1 to
     * state 0 with no error, so the resumed task runs them again; errors 2 to 20 keep their state.
     * Called when ConnectedState is entered.
     */
    private void restoreItemsState() {
        for (int i = 0; i < NASBackupDataCenter.getInstance().TaskItemsSet.size(); i++) {
            TaskItem item = NASBackupDataCenter.getInstance().TaskItemsSet.get(i);
            if (!(item.nasTaskState == 8 || item.nasTaskState == 4)) {
                if (item.error > 20 || item.error <= 1) {
                    item.nasTaskState = 0;
                    item.error = 0;
                    notifyItemTaskStateChanged(item.packageName, item.feature, item.nasTaskState);
                }
            }
        }
    }

    /**
     * Backup only. Takes the bakFilePath that BRService reports for the same package and feature,
     * falls back to getBackupFinishFilePath, and queues each path once. With no BRService the path
     * stays empty, and addSendingPath ignores it. A remote failure is rethrown as a
     * RuntimeException.
     */
    private void addToSendingPaths(String packName, int feature) {
        if (mIsBackupTask) {
            String backupFinishFilePath = "";
            try {
                if (this.mBRService != null) {
                    BRItem[] items = this.mBRService.getBRItems();
                    if (items != null) {
                        // If BRService lists the item more than once, the last match wins.
                        for (BRItem brItem : items) {
                            if (TextUtils.equals(brItem.packageName, packName) && brItem.feature == feature) {
                                backupFinishFilePath = brItem.bakFilePath;
                            }
                        }
                    }
                    if (TextUtils.isEmpty(backupFinishFilePath)) {
                        backupFinishFilePath = getBackupFinishFilePath(packName, feature);
                    }
                }
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
            synchronized (this.mPendingTransferLock) {
                if (NASBackupDataCenter.getInstance().nasTransferPathList.contains(backupFinishFilePath)) {
                    return;
                }
                NASBackupDataCenter.getInstance().nasTransferPathList.add(backupFinishFilePath);
            }
            LogUtils.d("NASTransferService", "backupFinishFilePath" + backupFinishFilePath);
            addSendingPath(packName, feature, backupFinishFilePath);
        }
    }

    /**
     * Sets the item's file path and state 1, fills mCurrentTaskItem's sendingList with the main
     * file, the extra archive of the two chat-app packages and any split apk, and queues the item
     * for upload. The item and mCurrentTaskItem are the same object when the current item is the
     * one that ended.
     */
    private static void addSendingPath(String packName, int feature, String finishFilePath) {
        if (!TextUtils.isEmpty(finishFilePath) && NASBackupDataCenter.getInstance().mCurrentTaskItem != null) {
            int itemIndex = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(packName, feature);
            if (itemIndex == -1) {
                LogUtils.e("NASTransferService", "index error, add item.packageName: " + packName + "feature: " + feature);
                return;
            }
            TaskItem item = NASBackupDataCenter.getInstance().TaskItemsSet.get(itemIndex);
            item.bakFilePath = finishFilePath;
            // Backed up: a resumed task's BRService.startNASBackup leaves it alone.
            item.state = 1;
            NASBackupDataCenter.getInstance().mCurrentTaskItem.sendingList.add(item.bakFilePath);
            if (packName.equals(Customization.WECHAT_PKG_NAME) || packName.equals(Customization.QQ_PKG_NAME)) {
                // The extra archive sits in the same folder as the current item's backup file,
                // with a fixed name per app.
                String baseDir = NASBackupDataCenter.getInstance().mCurrentTaskItem.bakFilePath;
                String fileDirPath = baseDir.substring(0, baseDir.lastIndexOf(File.separator));
                if (packName.equals(Customization.WECHAT_PKG_NAME)) {
                    String extraSendFiles = fileDirPath + File.separator + "backup_wechat.zip";
                    LogUtils.d("NASTransferService", "extraSendFiles,add: " + extraSendFiles);
                    NASBackupDataCenter.getInstance().mCurrentTaskItem.sendingList.add(extraSendFiles);
                } else {
                    String extraSendFiles = fileDirPath + File.separator + "backup_qq.zip";
                    NASBackupDataCenter.getInstance().mCurrentTaskItem.sendingList.add(extraSendFiles);
                }
            }
            // The split apk path is added as stored, whereas taskItemAddExtraPathForDownload joins
            // it to the backup file's folder.
            if (item.splitApkPath != null && !item.splitApkPath.isEmpty()) {
                NASBackupDataCenter.getInstance().mCurrentTaskItem.sendingList.add(item.splitApkPath);
            }
            LogUtils.d("NASTransferService", "pendingUploadQueue.add： " + item.packageName);
            NASBackupDataCenter.getInstance().pendingUploadQueue.add(item);
        }
    }

    /**
     * For the sms and contacts items, stores the length of the local backup file in bakFileSize,
     * the divisor getSize uses to scale upload progress to totalSize. If the file is missing, the
     * old value stays.
     */
    private void changeMmsContactTotalSize() {
        if (("com.android.mms".equals(NASBackupDataCenter.getInstance().mCurrentTaskItem.packageName) && (NASBackupDataCenter.getInstance().mCurrentTaskItem.feature == 1 || NASBackupDataCenter.getInstance().mCurrentTaskItem.feature == 2)) || ("com.android.contacts".equals(NASBackupDataCenter.getInstance().mCurrentTaskItem.packageName) && (NASBackupDataCenter.getInstance().mCurrentTaskItem.feature == 1 || NASBackupDataCenter.getInstance().mCurrentTaskItem.feature == 2))) {
            File bakFile = new File(NASBackupDataCenter.getInstance().mCurrentTaskItem.bakFilePath);
            if (bakFile.exists()) {
                NASBackupDataCenter.getInstance().mCurrentTaskItem.bakFileSize = bakFile.length();
                LogUtils.d("NASTransferService", "reset totalSize" + bakFile.length());
            }
        }
    }

    /**
     * Each notify method broadcasts while holding the lock on mRemoteCallbackList, because
     * beginBroadcast cannot be nested and these are called from several threads. A RemoteException
     * from one listener is logged and the others are still called; any other throwable ends the
     * broadcast and is rethrown.
     */
    private void notifyItemTaskStart(String packageName, int feature) {
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onItemTaskStart(packageName, feature);
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifyItemTaskStart", e);
                } catch (Throwable t) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw t;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    /**
     * Sends the BRService working stage, the TASK_ state and the error code together in one call.
     */
    private void notifTaskStateChanged(int backupState, int taskState, int errorCode) {
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onTaskStateChanged(backupState, taskState, errorCode);
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifTaskStateChanged", e);
                } catch (Throwable t) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw t;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    /**
     * Called for every item state change, from BRService callbacks, worker threads and
     * state-machine states alike.
     */
    private void notifyItemTaskStateChanged(String packageName, int feature, int state) {
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onItemTaskItemStateChanged(packageName, feature, state);
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifyItemTaskStateChanged", e);
                } catch (Throwable t) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw t;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    /**
     * completedSize is a byte count, not a percentage.
     */
    private void notifyProgressChange(String packageName, int feature, long completedSize) {
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onProgressChange(packageName, feature, completedSize);
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifyProgressChange", e);
                } catch (Throwable t) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw t;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    private void notifyItemTaskEnd(String packageName, int feature) {
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onItemTaskEnd(packageName, feature);
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifyItemTaskEnd", e);
                } catch (Throwable t) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw t;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    /**
     * Starts one queued download if there is one. The task runs with retry set, so any existing
     * local file is deleted before the download begins.
     */
    private void fetchNextRestoreTaskForError() {
        TaskItem nextItem = NASBackupDataCenter.getInstance().pendingUploadQueue.poll();
        if (nextItem != null) {
            this.workExecutor.submit(new downloadFromNasTask(this, nextItem, true));
        }
    }

    private void notifyItemTaskError(String packageName, int feature, int errorCode) {
        // Once all tasks are finished, SM_FINISH is sent before listeners hear of the error.
        // During a restore, an error otherwise starts the next queued item so the run keeps going.
        if (NASBackupDataCenter.getInstance().isTaskFinished()) {
            LogUtils.d("NASTransferService", "send SM_FINISH message");
            this.mNasTransferStateMachine.sendMessage(SM_FINISH);
        } else if (!BackupApp.mIsBackupTask) {
            fetchNextRestoreTaskForError();
        }
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onItemTaskError(packageName, feature, errorCode);
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifyItemTaskError", e);
                } catch (Throwable t) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw t;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    /**
     * Sends -1 for all four values.
     */
    private void notifyServiceStateChange() {
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onServiceStateChange(-1, -1, -1, -1);
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifyServiceStateChange", e);
                } catch (Throwable t) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw t;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    /**
     * Used when a connection fails or is released again while the machine is already in
     * SuspendFailState.
     */
    private void notifySuspendConnectFailed() {
        synchronized (this.mRemoteCallbackList) {
            int n = this.mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mRemoteCallbackList.getBroadcastItem(i).onSuspendConnectFailed();
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException in notifyServiceStateChange", e);
                } catch (Throwable t) {
                    this.mRemoteCallbackList.finishBroadcast();
                    throw t;
                }
            }
            this.mRemoteCallbackList.finishBroadcast();
        }
    }

    // Restores the persisted task info and puts the task items back into a resumable state.
    private void resumeTask() {
        LogUtils.d("NASTransferService", "resumeTask");
        Cursor cursor = NASBackupDataBase.getInstance(getApplicationContext()).getReadableDatabase()
                .query("nas_task", new String[]{"t_b_t", "t_d_p"}, null, null, null, null, null);
        // Only the first nas_task row is read. With no row, the backup time and descriptor path
        // keep their current values.
        if (cursor.moveToNext()) {
            cursor.moveToFirst();
            NASBackupDataCenter.getInstance().setNasBackupTime(cursor.getLong(0));
            mDescriptorPath = cursor.getString(1);
        }
        cursor.close();
        CopyOnWriteArrayList<TaskItem> taskItems = NASBackupDataCenter.getInstance().TaskItemsSet;
        // Backup: uploads in progress (3) get their file list rebuilt and their old id mapped, so
        // RunningState re-uploads them; finished uploads (4) are announced as ended; items in
        // state 1, 2 or 9 are reset to start over. Any other state is left alone.
        if (mIsBackupTask) {
            for (int i = 0; i < taskItems.size(); i++) {
                TaskItem item = taskItems.get(i);
                LogUtils.d("NASTransferService", "item.packageName: " + item.packageName + "item.nasTaskState: " + item.nasTaskState
                        + "item.state: " + item.state + "taskId" + item.transferTaskId);
                int nasTaskState = item.nasTaskState;
                if (nasTaskState == 3) {
                    item.nasTaskState = 3;
                    item.state = 1;
                    item.error = 0;
                    item.sendingList.add(item.bakFilePath);
                    taskItemAddExtraPathForDownload(item);
                    // Maps the saved id to position i, which resumeTaskBackup later uses to find
                    // the item.
                    NASBackupDataCenter.getInstance().SafeTaskIdMapPut(item.transferTaskId, i);
                    LogUtils.d("NASTransferService", "uploading add map.size: " + NASBackupDataCenter.getInstance().nasTransferTaskIdMap.size());
                } else if (nasTaskState == 4) {
                    item.state = 1;
                    notifyItemTaskEnd(item.packageName, item.feature);
                } else if (nasTaskState == 1 || nasTaskState == 2 || nasTaskState == 9) {
                    item.nasTaskState = 0;
                    item.state = 0;
                    item.error = 0;
                    item.progress = 0;
                    item.setTransferRetryCount(0);
                    item.transferSize = 0L;
                }
            }
        } else {
            // Restore: items in state 8 are announced as ended; items in states 0, 5, 6, 7 and 9
            // are reset and queued. While fewer than eight ids are mapped, the head of the queue
            // is mapped by its saved id, or moved to the tail when it has none.
            for (int i = 0; i < taskItems.size(); i++) {
                TaskItem item = taskItems.get(i);
                int nasTaskState = item.nasTaskState;
                if (nasTaskState == 8) {
                    item.state = 1;
                    item.nasTaskState = 8;
                    notifyItemTaskEnd(item.packageName, item.feature);
                    continue;
                }
                if (nasTaskState != 0 && nasTaskState != 5 && nasTaskState != 6
                        && nasTaskState != 7 && nasTaskState != 9) {
                    continue;
                }
                item.nasTaskState = 0;
                item.state = 0;
                item.error = 0;
                item.sendingList.add(item.bakFilePath);
                item.setTransferRetryCount(0);
                taskItemAddExtraPathForDownload(item);
                LogUtils.d("NASTransferService", "resume pendingUploadQueue item.packageName: " + item.packageName);
                NASBackupDataCenter.getInstance().pendingUploadQueue.add(item);
                if (NASBackupDataCenter.getInstance().nasTransferTaskIdMap.size() < 8) {
                    TaskItem nextItem = NASBackupDataCenter.getInstance().pendingUploadQueue.poll();
                    if (nextItem != null) {
                        // The text "null" counts as no id, matching the check in uploadTask.run.
                        if (nextItem.transferTaskId != null && !nextItem.transferTaskId.equals("null")) {
                            int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(nextItem.packageName, nextItem.feature);
                            LogUtils.d("NASTransferService", "download3: " + item.packageName + "transferTaskId: " + item.transferTaskId
                                    + "indexByPackageAndFeature: " + index);
                            NASBackupDataCenter.getInstance().SafeTaskIdMapPut(nextItem.transferTaskId, index);
                        } else {
                            LogUtils.d("NASTransferService", "resume pendingUploadQueue item.packageName: " + item.packageName
                                    + "transferTaskId: " + item.transferTaskId);
                            NASBackupDataCenter.getInstance().pendingUploadQueue.add(nextItem);
                        }
                    }
                }
            }
        }
    }

    // Adds the extra files that belong to the item (app data archives, split apks) to its sending list.
    private void taskItemAddExtraPathForDownload(TaskItem item) {
        if (item.packageName.equals(Customization.WECHAT_PKG_NAME)) {
            // For example, bakFilePath /d/r/app.bak gives /d/r/ followed by the app's fixed
            // archive name.
            String extraPath = item.bakFilePath.substring(0, item.bakFilePath.lastIndexOf(File.separator)) + File.separator + "backup_wechat.zip";
            item.sendingList.add(extraPath);
        }
        if (item.packageName.equals(Customization.QQ_PKG_NAME)) {
            String extraPath = item.bakFilePath.substring(0, item.bakFilePath.lastIndexOf(File.separator)) + File.separator + "backup_qq.zip";
            item.sendingList.add(extraPath);
        }
        if (item.splitApkPath != null && !item.splitApkPath.isEmpty()) {
            String splitPath = item.bakFilePath.substring(0, item.bakFilePath.lastIndexOf(File.separator)) + File.separator + item.splitApkPath;
            LogUtils.d("NASTransferService", "add splitPath for download " + splitPath);
            item.sendingList.add(splitPath);
        }
    }

    public static void clearNASTransferServiceStateFromPreference(Context context) {
    }

    private void notifyTaskItemStateChange(int i) {
    }

    /**
     * Uploads the item's current file from sendingList to the run folder on the NAS. On success
     * the new task id is mapped to the item's index, and mDFSFileProgressListener tracks it from
     * then on. A failure is reported as an item error and an id is mapped anyway. With retry set,
     * a file already at the destination is deleted first.
     */
    private static class uploadTask extends Thread {
        TaskItem mItem;
        boolean retry;
        private WeakReference<NASTransferService> nasTransferServiceWeakReference;

        public uploadTask(NASTransferService service, TaskItem item, boolean retry) {
            this.mItem = item;
            this.retry = retry;
            nasTransferServiceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void run () {
            if (mItem == null) {
                LogUtils.e("NASTransferService", "upload item is null");
                return;
            }
            NASTransferService service = nasTransferServiceWeakReference.get();
            if (service == null) {
                LogUtils.e("NASTransferService", "upload item service == null， return");
                // With the service gone, the item only gets error 1, since no listener can be
                // told.
                mItem.error = 1;
                return;
            }
            // A missing local file fails the item with error 20 and state 9; listeners get a state
            // change but no error callback.
            if (!checkFileExists(service)){
                return;
            }
            try {
                LogUtils.d("NASTransferService", "upload item," + mItem.packageName + "feature: " + mItem.feature);
                String currentPath = mItem.getCurrentTransferPath();
                String remoteParentPath = prepareRemoteParentPath();
                String currentFileName = currentPath.substring(currentPath.lastIndexOf(File.separator) + 1);
                VFile remoteFile = DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + remoteParentPath);
                createRemoteDirectoryIfNeeded(service, remoteParentPath);
                // Set only when the item has no remote path yet; later files of the same item keep
                // the first path.
                if (mItem.remoteFilePath == null) {
                    mItem.remoteFilePath = remoteParentPath + File.separator + currentFileName;
                }
                VFile destFile = DistFileClientService.getInstance().mDistFileClient.getVFile(remoteFile.getPath() + File.separator + currentFileName);
                if (retry) {
                    NASVFileOperationUtils.rmdir(destFile, 1);
                }
                // An abort that arrives before the upload starts fails the item with error 1.
                if (service.checkIsAbortState()) {
                    LogUtils.e("NASTransferService", "uploadTask, service is in abort state, return");
                    mItem.error = 1;
                    service.notifyItemTaskError(mItem.packageName, mItem.feature, 1);
                    return;
                }
                // Failure codes: 25 when low space is recorded, 31 after an account unbind, 1
                // otherwise. After onDestroy the failure is dropped without a report.
                if (!onUploadFile(service, currentPath, remoteFile, currentFileName)) {
                    if (service.isDestroy) {
                        return;
                    } else if (NASBackupDataCenter.getInstance().mErrorCode == 12
                            || NASBackupDataCenter.getInstance().mErrorCode == 18) {
                        mItem.error = 25;
                    } else if (NASBackupDataCenter.getInstance().mErrorCode == 19) {
                        mItem.error = 31;
                    } else {
                        mItem.error = 1;
                    }
                    service.notifyItemTaskError(mItem.packageName, mItem.feature, mItem.error);
                    int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(mItem.packageName, mItem.feature);
                    // The item is mapped even after a failure, so a retry uploads it again. One
                    // whose upload never started has no task id yet, and its remote path keys it.
                    if ("null".equals(mItem.transferTaskId)) mItem.transferTaskId = mItem.remoteFilePath;
                    NASBackupDataCenter.getInstance().SafeTaskIdMapPut(mItem.transferTaskId, index);
                    return;
                }
                int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(mItem.packageName, mItem.feature);
                NASBackupDataCenter.getInstance().SafeTaskIdMapPut(mItem.transferTaskId, index);
            } catch (Exception e) {
                LogUtils.e("NASTransferService", "uploadTask error", e);
                int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(mItem.packageName, mItem.feature);
                NASBackupDataCenter.getInstance().SafeTaskIdMapPut(mItem.transferTaskId, index);
            }
        }

        private boolean checkFileExists(NASTransferService service) {
            String currentPath = mItem.getCurrentTransferPath();
            File currentFile = new File(currentPath);
            if (!currentFile.exists()) {
                LogUtils.e("NASTransferService", "UploadFile not exist");
                mItem.error = 20;
                mItem.nasTaskState = 9;
                service.notifyItemTaskStateChanged(mItem.packageName, mItem.feature, mItem.nasTaskState);
                return false;
            }
            return true;
        }

        /**
         * Connect type 0 gives ".AllBackup/<run>", any other type ".AppBackup/<run>", where <run>
         * is named from the start time of the run.
         */
        private String prepareRemoteParentPath() {
            long currentBackupTime = NASBackupDataCenter.getInstance().getNasBackupTime();
            String bakRootParentPath = Utils.generateBakRootFileName(BackupApp.getAppContext(), currentBackupTime);
            String remoteParentPath = "";
            if (DistFileClientService.getInstance().mConnectType == 0) {
                remoteParentPath = ".AllBackup" + File.separator + bakRootParentPath;
            } else {
                remoteParentPath = ".AppBackup" + File.separator + bakRootParentPath;
            }
            return remoteParentPath;
        }

        /**
         * The path argument is used only for the existence check. mkdir creates the folder named
         * from the backup time under the root that matches the connect type.
         */
        private void createRemoteDirectoryIfNeeded(NASTransferService service, String bakRootParentPath) {
            VFile remoteDest = DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + bakRootParentPath);
            long currentBackupTime = NASBackupDataCenter.getInstance().getNasBackupTime();
            String bakRootFileName = Utils.generateBakRootFileName(BackupApp.getAppContext(), currentBackupTime);
            if (!NASVFileOperationUtils.exist(remoteDest, 1)) {
                String parent = "";
                if (DistFileClientService.getInstance().mConnectType == 0) {
                    parent = ".AllBackup";
                } else {
                    parent = ".AppBackup";
                }
                int createParentRet = NASVFileOperationUtils.mkdir(DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + parent), bakRootFileName, 1);
                // Low storage on the NAS sets error code 12 on both the service and the data
                // center, then sends SM_SUSPEND_FAILED to the state machine. The upload itself
                // still goes ahead afterwards.
                if (createParentRet == NASVFileOperationUtils.OPERATOR_LOW_MEMORY_ERROR) {
                    LogUtils.d("NASTransferService", "lowMemory");
                    service.mErrorCode = 12;
                    NASBackupDataCenter.getInstance().mErrorCode = 12;
                    service.mNasTransferStateMachine.sendMessage(SM_SUSPEND_FAILED);
                }
            }
        }

        /**
         * Checks NAS space for this file first, then uploads from offset 0 and waits up to 5
         * seconds for the result. Result data becomes the new transferTaskId; when the data is
         * null the old id stays.
         */
        private boolean onUploadFile(NASTransferService service, String filePath, VFile remoteFile, String remoteFilePathWithName) {
            File uploadFile = new File(filePath);
            long fileSize = uploadFile.length();
            if (!service.checkMemory(fileSize)) {
                LogUtils.d("NASTransferService", "checkMemory false");
                return false;
            }
            Result uploadResult = DistFileClientService.getInstance().mDistFileClient.upload(filePath, remoteFile, remoteFilePathWithName, 0L, service.mDFSFileProgressListener).await(5000L);
            if (!uploadResult.isSuccess()) {
                LogUtils.e("NASTransferService", "onUploadFile error, code: " + uploadResult.getErrorCode());
                return false;
            }
            if (uploadResult.getData() != null) {
                mItem.transferTaskId = (String) uploadResult.getData();
            }
            LogUtils.d("NASTransferService", "mDistFileClient.upload: transferTaskId: " + mItem.transferTaskId + "packageName: " + mItem.packageName);
            return true;
        }
    }

    /**
     * Resumes a failed upload from the size of the remote file with the same name, so only the
     * rest is sent. For example, a 10 MB file with 4 MB already on the NAS restarts at 4 MB, and
     * getSize then reports 4 MB plus the new bytes.
     */
    public static class reUploadToNasTask extends Thread {
        TaskItem item;
        private WeakReference<NASTransferService> nasTransferServiceWeakReference;
        public reUploadToNasTask(NASTransferService service, TaskItem item) {
            this.item = item;
            nasTransferServiceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void run() {
            NASTransferService service = nasTransferServiceWeakReference.get();
            if (service == null) {
                LogUtils.e("NASTransferService", "reuploadTask, service is null, return");
                item.error = 1;
                return;
            }
            try {
                // Needs the remoteFilePath that uploadTask sets on the first attempt; without it
                // the item fails with error 1.
                String currentPath = item.remoteFilePath;
                if (currentPath == null) {
                    LogUtils.e("NASTransferService", "reuploadTask, remoteFilePath is null, return");
                    item.error = 1;
                    service.notifyItemTaskError(item.packageName, item.feature, 1);
                    return;
                }
                LogUtils.d("NASTransferService","reUploadreUpload taskItem: " + item.packageName + "remoteFilePath:" + item.remoteFilePath);
                String currentFileName = currentPath.substring(currentPath.lastIndexOf(File.separator) + 1);
                String firstParentPath = currentPath.substring(0, currentPath.lastIndexOf(File.separator));
                VFile remoteFile = DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + firstParentPath);
                List<VFile> existList = NASVFileOperationUtils.list(remoteFile, 1);
                // If no remote file has this name, the offset stays at 0 and the whole file is sent.
                long remoteSize = 0;
                for (int i = 0; i < existList.size(); i++) {
                    VFile file = existList.get(i);
                    if (file.getDisplayName().equals(currentFileName)) {
                        remoteSize = file.getFileSize();
                        break;
                    }
                }
                item.resumeSize = remoteSize;
                // The old id is unmapped before the new upload, so late progress for it finds no
                // item and is cancelled by the listener.
                if (item.transferTaskId != null && !item.transferTaskId.isEmpty()) {
                    NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(item.transferTaskId);
                }
                if (service.mTaskState == TASK_ABORT_STATE) {
                    LogUtils.e("NASTransferService", "retransfer abort false");
                    item.error = 1;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, 1);
                    return;
                }
                // Reads the local file from bakFilePath and checks NAS space for its full length.
                File uploadFile = new File(item.bakFilePath);
                long fileSize = uploadFile.length();
                if (!service.checkMemory(fileSize)) {
                    LogUtils.e("NASTransferService", "retransfer checkMemory false");
                    // error for full memory
                    item.error = 25;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, 25);
                    return;
                }
                // State 3 is set before the call, so progress callbacks already find the item
                // uploading.
                item.nasTaskState = 3;
                Result result = DistFileClientService.getInstance().mDistFileClient.upload(item.bakFilePath, remoteFile, currentFileName, remoteSize, service.mDFSFileProgressListener).await(5000L);
                String transferTaskId = (String) result.getData();
                if (!result.isSuccess()) {
                    LogUtils.e("NASTransferService", "reUpload error, code: " + result.getErrorCode());
                    item.error = 1;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, 1);
                    return;
                }
                if (transferTaskId != null) {
                    item.transferTaskId = transferTaskId;
                }
                if (transferTaskId != null ) {
                    int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(item.packageName, item.feature);
                    NASBackupDataCenter.getInstance().SafeTaskIdMapPut(transferTaskId, index);
                    LogUtils.d("NASTransferService", "mDistFileClient.reupload: nasTransferTaskIdMap。put: " + NASBackupDataCenter.getInstance().nasTransferTaskIdMap.size());
                }
            } catch (Exception e) {
                LogUtils.e("NASTransferService", "reUpload exception ", e);
                item.error = 1;
                item.nasTaskState = 9;
                service.notifyItemTaskError(item.packageName, item.feature, 1);
            }

        }
    }
    /**
     * Downloads the item's current file to its local path. The remote folder name is the local
     * parent folder's name under the root that matches the connect type. An empty listing fails
     * the item with 22 (31 after an unbind) and queues it again; a missing file gives 7 (or 31).
     */
    static class downloadFromNasTask extends Thread {
        private TaskItem item;
        private boolean retry;
        private WeakReference<NASTransferService> nasTransferServiceWeakReference;

        public downloadFromNasTask(NASTransferService service, TaskItem item, boolean retry) {
            this.item = item;
            this.retry = retry;
            nasTransferServiceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void run() {
            LogUtils.d("NASTransferService", "download from nas; packageName" + item.packageName);
            NASTransferService service = nasTransferServiceWeakReference.get();
            if (service == null) {
                LogUtils.e("NASTransferService", "download from nas; service is null, return");
                item.error = 1;
                item.nasTaskState = 9;
                return;
            }
            try {
                String currentFilePath = item.getCurrentTransferPath();
                File fileFile = new File(currentFilePath);
                String firstParentPath = fileFile.getParent();
                if (firstParentPath == null) {
                    LogUtils.e("NASTransferService", "download from nas; parentPath is null, return");
                    item.error = 1;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, 1);
                    return;
                }
                File firstParentFile = new File(firstParentPath);
                if (!firstParentFile.exists() && !firstParentFile.mkdirs()) {
                    LogUtils.e("NASTransferService", "downloadFromNas mkdirs error");
                }
                // For example, local /t/dev/Run1/app.bak with connect type 0 gives remote
                // .AllBackup/Run1/app.bak.
                String bakRootParentPath = firstParentPath.substring(firstParentPath.lastIndexOf(File.separator) + 1);
                String currentFileName = currentFilePath.substring(currentFilePath.lastIndexOf(File.separator) + 1);
                String remoteParentPath = "";
                if (DistFileClientService.getInstance().mConnectType == 0) {
                    remoteParentPath = ".AllBackup" + File.separator + bakRootParentPath;
                } else {
                    remoteParentPath = ".AppBackup" + File.separator + bakRootParentPath;
                }

                item.remoteFilePath = remoteParentPath + File.separator + currentFileName;

                //做判断，判断nas上的备份信息存在
                VFile remoteFile = DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + remoteParentPath);
                List<VFile> fileList = NASVFileOperationUtils.list(remoteFile, 1);
                // The failed item goes back on pendingUploadQueue, from which a later free
                // download slot can take it.
                if (fileList.isEmpty()) {
                    if (service.isDestroy) {
                        return;
                    } else {
                        item.nasTaskState = 9;
                    }
                    item.error = NASBackupDataCenter.getInstance().mErrorCode == 19 ? 31 : 22;
                    service.notifyItemTaskError(item.packageName, item.feature, item.error);
                    NASBackupDataCenter.getInstance().pendingUploadQueue.add(item);
                    return;
                }

                boolean filesFound = false;
                // If several entries match, the last one is used.
                VFile vFile = remoteFile;
                for(int i = 0; i < fileList.size(); i++) {
                    VFile tmp = fileList.get(i);
                    if (tmp.getDisplayName().equals(currentFileName)) {
                        filesFound = true;
                        vFile = fileList.get(i);
                    }
                }
                if (!filesFound) {
                    LogUtils.e("NASTransferService", "vFile name not matched");
                    item.error = NASBackupDataCenter.getInstance().mErrorCode == 19 ? 31 : 7;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, item.error);
                    return;
                }
                long fileSize = vFile.getFileSize();
                // The space check covers the remote file's size, the bytes in flight and 1.2 times
                // the current item's total size.
                if (!service.checkMemory(fileSize)) {
                    LogUtils.e("NASTransferService", "download from nas; checkMemory fail, return");
                    item.error = 25;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, 25);
                    NASBackupDataCenter.getInstance().pendingUploadQueue.add(item);
                    return;
                }

                // A download always starts at offset 0, so with retry set the partial local file
                // is deleted first; if the delete fails, the item fails.
                if (retry) {
                    File localFile = new File(currentFilePath);
                    if (localFile.exists() && !localFile.delete()) {
                        item.error = 1;
                        item.nasTaskState = 9;
                        service.notifyItemTaskError(item.packageName, item.feature, 1);
                        return;
                    }
                }
                if (service.mTaskState == TASK_ABORT_STATE) {
                    LogUtils.d("NASTransferService", "service in abort state, return");
                    item.error = 1;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, 1);
                    return;
                }
                LogUtils.d("NASTransferService", "ready download item: " + item.remoteFilePath + ",  bakFile: " + currentFilePath + item.packageName);
                Result downloadResult = DistFileClientService.getInstance().mDistFileClient.download(currentFilePath, vFile, 0L, service.mDFSFileProgressListener).await(5000L);
                if (!downloadResult.isSuccess()) {
                    LogUtils.e("NASTransferService", "download error, code: " + downloadResult.getErrorCode());
                    if (service.isDestroy) {
                        return;
                    } else if (NASBackupDataCenter.getInstance().mErrorCode == 12
                            || NASBackupDataCenter.getInstance().mErrorCode == 18) {
                        item.error = 25;
                    } else if (NASBackupDataCenter.getInstance().mErrorCode == 19){
                        item.error = 31;
                    } else {
                        item.error = 1;
                    }
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, item.error);
                    return;
                }
                if (downloadResult.getData() != null) {
                    item.transferTaskId = (String) downloadResult.getData();
                }
                LogUtils.d("NASTransferService", "download1: " + item.packageName + "transferTaskId: " + item.transferTaskId);
                int index = NASBackupDataCenter.getInstance().getIndexByPackageAndFeature(item.packageName, item.feature);
                NASBackupDataCenter.getInstance().SafeTaskIdMapPut(item.transferTaskId, index);
            } catch (Exception e) {
                LogUtils.e("NASTransferService","download from nas; exception ", e);
            }
        }
    }

    /**
     * Continues a download from the current length of the local file. For example, 3 MB already on
     * disk resumes an 8 MB remote file at 3 MB, and resumeSize becomes 3 MB so that progress
     * starts there.
     */
    static class ReDownloadTask extends Thread {
        private TaskItem item;
        private long positon;
        private WeakReference<NASTransferService> nasTransferServiceWeakReference;
        public ReDownloadTask(NASTransferService service, TaskItem item, long position) {
            this.item = item;
            this.positon = position;
            nasTransferServiceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void run() {
            LogUtils.d("NASTransferService", "reDownloadFrom nas item.packageName: " + item.packageName +
                    "sendingList: " + item.sendingList + "currentTransferIndex: " +
                    item.mCurrentTransferIndex + "item.currentTransferPath: " +
                    item.getCurrentTransferPath());
            NASTransferService service = nasTransferServiceWeakReference.get();
            if (service == null) {
                LogUtils.e("NASTransferService", "service is null return");
                item.error = 1;
                item.nasTaskState = 9;
                return;
            }

            String remoteFilePath = item.remoteFilePath;
            if (remoteFilePath == null) {
                LogUtils.e("NASTransferService", "remoteFilePath is null return");
                item.error = 1;
                item.nasTaskState = 9;
                service.notifyItemTaskError(item.packageName, item.feature,
                        item.error);
                return;
            }
            try {
                String targetFilePath = item.getCurrentTransferPath();
                File targetFile = new File(targetFilePath);
                String dest = targetFile.getParent();
                // Creates only the direct parent folder; a failure is logged and the download
                // still goes ahead.
                if (!(new File(dest).exists()) && !(new File(dest).mkdir())) {
                    LogUtils.e("NASTransferService", "mkdir parentFile error");
                }
                long position = 0;
                if (targetFile.exists()) {
                    position = targetFile.length();
                }

                String virtualPath = remoteFilePath.substring(0,
                        remoteFilePath.lastIndexOf(File.separator));
                String fileName = remoteFilePath.substring(
                        remoteFilePath.lastIndexOf(File.separator) + 1);

                VFile vFile = DistFileClientService.getInstance().mDistFileClient.getVFile(
                        DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath()
                                + File.separator + virtualPath);
                List<VFile> vFiles = NASVFileOperationUtils.list(vFile, 1);
                if (vFiles.isEmpty()) {
                    if (service.isDestroy) {
                        return;
                    }
                    item.nasTaskState = 9;
                    if (NASBackupDataCenter.getInstance().mErrorCode != 19) {
                        item.error = 22;
                    }
                    else {
                        item.error = 31;
                    }

                    service.notifyItemTaskError(item.packageName, item.feature,
                            item.error);
                    NASBackupDataCenter.getInstance().pendingUploadQueue.add(item);
                    return;
                }

                boolean isNameMatched = false;
                for (int i = 0; i < vFiles.size(); i++) {
                    if (vFiles.get(i).getDisplayName().equals(fileName)) {
                        vFile = vFiles.get(i);
                        isNameMatched = true;
                    }
                }

                // A missing file here fails the item and, as with an empty listing, queues it
                // again.
                if (!isNameMatched) {
                    LogUtils.e("NASTransferService", "vFile name not matched");
                    if (NASBackupDataCenter.getInstance().mErrorCode != 19) {
                        item.error = 7;
                    }
                    else {
                        item.error = 31;
                    }
                    item.nasTaskState = 9;

                    service.notifyItemTaskError(item.packageName, item.feature,
                            item.error);
                    NASBackupDataCenter.getInstance().pendingUploadQueue.add(item);
                    return;
                }
                if (!service.checkMemory(vFile.getFileSize())) {
                    LogUtils.e("NASTransferService", "checkMemory fail return");
                    item.error = 25;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature,
                            item.error);
                    return;
                }

                item.resumeSize = position;

                // A non-empty old id is unmapped before the new download registers its own.
                if (!item.transferTaskId.isEmpty()) {
                    NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(item.transferTaskId);
                }

                if (service.mTaskState == TASK_ABORT_STATE) {
                    LogUtils.e("NASTransferService", "service in abort state return");
                    item.error = 1;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, item.error);
                    return;
                }

                LogUtils.d("NASTransferService", "redownload from nas");
                Result result = DistFileClientService.getInstance().mDistFileClient
                        .download(targetFilePath, vFile, position, service.mDFSFileProgressListener)
                        .await(5000L);

                if (!result.isSuccess()) {
                    LogUtils.e("NASTransferService", "download error, code: " + result.getErrorCode());
                    item.error = 1;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature,
                            item.error);
                }
                else {
                    String transferTaskId = (String) result.getData();
                    if (transferTaskId != null) {
                        item.transferTaskId = transferTaskId;
                    }
                    if (transferTaskId != null) {
                        int index = NASBackupDataCenter.getInstance()
                                .getIndexByPackageAndFeature(item.packageName, item.feature);
                        LogUtils.d("NASTransferService", "download2: " + item.packageName + "transferTaskId: "
                                + item.transferTaskId);
                        NASBackupDataCenter.getInstance()
                                .SafeTaskIdMapPut(transferTaskId, index);
                    }

                }
            }
            catch (Exception e) {
                LogUtils.e("NASTransferService", "reDownloadFromNas exception ", e);
                item.error = 1;
                item.nasTaskState = 9;
                service.notifyItemTaskError(item.packageName, item.feature,
                        item.error);
            }
        }
    }

    /**
     * All states are added with no parent, so none inherits another's handling. The machine starts
     * in mInitializingState.
     *
     * Message codes used by the states: 2 suspend-fail, 3 abort, 4 run, 5 backup-died, 6 finish, 7
     * error, 8 suspend. The states keep only weak references, and every callback returns early
     * once the machine or the service has been collected.
     *
     * Every state holds only weak references to the machine and the service, and swallows messages
     * (returns true) once the machine reference is cleared.
     */
    private static class NASTransferStateMachine extends StateMachine {
        /**
         * Static, so every state class shares it. Each new machine overwrites it, and onQuitting
         * clears it.
         */
        private static WeakReference<NASTransferService> mNASTransferServiceWeakReference;

        /**
         * One instance of each state; the constructor adds all of them at the top level.
         */
        private final DefaultState mDefaultState = new DefaultState(this);
        private final InitializingState mInitializingState = new InitializingState(this);
        private final SuspendFailState mSuspendFailState = new SuspendFailState(this);
        private final SuspendState mSuspendState = new SuspendState(this);
        private final RunningState mRunningState = new RunningState(this);
        private final AbortState mAbortState = new AbortState(this);
        private final BackupDiedState mBackupDiedState = new BackupDiedState(this);
        private final FinishState mFinishState = new FinishState(this);
        private final ConnectedState mConnectedState = new ConnectedState(this);
        private final ErrorState mErrorState = new ErrorState(this);

        static private class DefaultState extends State {
            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;
            private DefaultState(NASTransferStateMachine stateMachine) {
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
            }
            @Override
            public void enter() {
                LogUtils.d("NASTransferService", "entering DefaultState");
            }

            @Override
            public void exit() {
                super.exit();
            }

            @Override
            public boolean processMessage(Message msg) {
                return super.processMessage(msg);
            }
        }

        /**
         * Entered on low NAS space (12), low local space (18) or a disconnect (11). For low space
         * it suspends BRService, cancels the mapped transfers and shows a suspend notification.
         * Every entry publishes TASK_SUSPEND_FAIL_STATE and arms a 24-hour fallback to ErrorState.
         */
        static private class SuspendFailState extends State {
            /**
             * Message for this state's own main-looper handler. Each one reposts itself a minute
             * later while the state is active, and stopTimer ends the chain.
             */
            private static final int SM_WEAK_PINE = 0;
            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;
            private Handler handler;
            private Runnable runnable;

            private SuspendFailState(NASTransferStateMachine stateMachine) {
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
                handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (msg.what == SM_WEAK_PINE) {
                            Message message = Message.obtain();
                            message.what = SM_WEAK_PINE;
                            handler.sendMessageDelayed(message, 60000); // repeat every minute
                        }
                    }
                };
            }

            @Override
            public void enter() {
                LogUtils.d("NASTransferService", "entering SuspendFailState");
                NASTransferStateMachine machine = mStateMachineWeakReference.get();
                NASTransferService nasTransferService = mNASTransferServiceWeakReference.get();
                if (machine == null || nasTransferService == null) {
                    return;
                }
                // cancel notification and upload task
                if (nasTransferService.mErrorCode == 18
                    || nasTransferService.mErrorCode == 12) {
                    // The suspend time is restamped only for low space; for a disconnect it keeps
                    // the value that SuspendState set.
                    nasTransferService.mEnteringSuspendTime = System.currentTimeMillis();
                    try {
                        nasTransferService.mBRService.setSuspendState(true);
                    }
                    catch (RemoteException remoteException) {
                        LogUtils.e("NASTransferService", "RemoteException: ", remoteException);
                    }
                    // Backup cancels the uploads; restore first cancels BRService's notification
                    // and then the downloads. The ids stay in the map, so a later resume can
                    // re-submit those transfers.
                    if (mIsBackupTask) {
                        Map<String, Integer> nasTransferTaskIdMap =
                                NASBackupDataCenter.getInstance().nasTransferTaskIdMap;
                        for (String trasnferId : nasTransferTaskIdMap.keySet()) {
                            LogUtils.d("NASTransferService", "cancel Upload transferTaskId : " + trasnferId);
                            DistFileClientService.getInstance().nasCancelUpload(trasnferId);
                        }
                    }
                    else {
                        if (nasTransferService.mBRService != null) {
                            try {
                                nasTransferService.mBRService.cancelNotification();
                            } catch (RemoteException e) {
                                LogUtils.e("NASTransferService", "cancel notification remoteError", e);
                            }
                        }
                        Map<String, Integer> nasTransferTaskIdMap =
                                NASBackupDataCenter.getInstance().nasTransferTaskIdMap;
                        for (String trasnferId : nasTransferTaskIdMap.keySet()) {
                            DistFileClientService.getInstance().nasCancelDownLoad(trasnferId);
                        }
                    }

                    // rebuild notification
                    nasTransferService.stopForeground(true);

                    nasTransferService.mNotificationManager.cancel(R.string.apps_and_data_item_desc);
                    Notification suspendNotification = NotificationUtils.buildSuspendNotification(
                            nasTransferService, ProgressPageActivity.class,
                            nasTransferService.mErrorCode);

                    nasTransferService.mNotificationManager.notify(R.string.auto_backup_all_user_apps,
                            suspendNotification);

                }


                // Published for every entry reason, so listeners see this state even for a
                // disconnect, for which the notification is not changed here.
                nasTransferService.mTaskState = TASK_SUSPEND_FAIL_STATE;
                NASBackupDataCenter.getInstance().mTaskState = nasTransferService.mTaskState;
                nasTransferService.notifTaskStateChanged(nasTransferService.mBackupState, nasTransferService.mTaskState,
                        nasTransferService.mErrorCode);

                // After 24 hours, SM_ERROR moves the machine to ErrorState unless exit removes
                // the runnable first.
                startTimer();

                recordOnePoint(nasTransferService);

            }

            /**
             * Records a pause event whose fixed reason depends on the code (18, 12, or anything
             * else), then a manual-retry count event, each under the backup or restore name.
             */
            private void recordOnePoint(NASTransferService nasTransferService) {
                if (nasTransferService.mErrorCode == 18) {
                    if (BackupApp.mIsBackupTask) {
                        MiStatUtils.recordParamsEvent("backup_paused",
                                "pause_reason", "\u624B\u673A\u7A7A\u95F4\u4E0D\u8DB3");
                    }
                    else {
                        MiStatUtils.recordParamsEvent("restore_paused",
                                "pause_reason", "\u624B\u673A\u7A7A\u95F4\u4E0D\u8DB3");
                    }
                }
                else if (nasTransferService.mErrorCode == 12) {
                    if (BackupApp.mIsBackupTask) {
                        MiStatUtils.recordParamsEvent("backup_paused",
                                "pause_reason", "\u667a\u80fd\u5b58\u50a8\u8bbe\u5907\u7a7a\u95f4\u4e0d\u8db3");
                    }
                    else {
                        MiStatUtils.recordParamsEvent("restore_paused",
                                "pause_reason", "\u667a\u80fd\u5b58\u50a8\u8bbe\u5907\u7a7a\u95f4\u4e0d\u8db3");
                    }
                }
                else {
                    if (BackupApp.mIsBackupTask) {
                        MiStatUtils.recordParamsEvent("backup_paused",
                                "pause_reason", "\u8fde\u63a5\u65ad\u5f00");
                    }
                    else {
                        MiStatUtils.recordParamsEvent("restore_paused",
                                "pause_reason", "\u8fde\u63a5\u65ad\u5f00");
                    }
                }
                if (BackupApp.mIsBackupTask) {
                    MiStatUtils.recordCountEvent("backup_manual_retry");
                }
                else {
                    MiStatUtils.recordCountEvent("restore_manual_retry");
                }
            }

            /**
             * Leaving the state removes queued reconnects and both timers, so the 24-hour SM_ERROR
             * cannot fire once another state has taken over.
             */
            @Override
            public void exit() {
                NASTransferStateMachine machine = mStateMachineWeakReference.get();
                NASTransferService nasTransferService = mNASTransferServiceWeakReference.get();
                if (machine == null || nasTransferService == null) {
                    return;
                }
                if (nasTransferService.mConnectPinHandler != null) {
                    nasTransferService.mConnectPinHandler.removeCallbacksAndMessages(null);
                }
                stopTimer();
            }

            /**
             * Handles connect, abort, run and error; anything else, including a repeated
             * SM_SUSPEND_FAILED, is swallowed by returning true.
             */
            @Override
            public boolean processMessage(Message msg) {
                NASTransferStateMachine machine = mStateMachineWeakReference.get();
                NASTransferService nasTransferService = mNASTransferServiceWeakReference.get();
                if (machine == null || nasTransferService == null) {
                    return false;
                }
                switch (msg.what) {
                    case SM_CONNECTED:
                        machine.transitionTo(machine.mConnectedState);
                        break;
                    case SM_ABORT:
                        machine.transitionTo(machine.mAbortState);
                        break;
                    case SM_RUNNING:
                        machine.transitionTo(machine.mRunningState);
                        break;
                    case SM_ERROR:
                        machine.transitionTo(machine.mErrorState);
                        break;
                    default:
                        break;
                }
                return true;
            }

            /**
             * Starts the minute chain at once and posts the 24-hour SM_ERROR runnable on the same
             * handler, so the removeCallbacksAndMessages in stopTimer clears both.
             */
            private void startTimer() {
                Message message = Message.obtain();
                message.what = SM_WEAK_PINE;
                handler.sendMessage(message);

                runnable = new Runnable() {
                    @Override
                    public void run() {
                        NASTransferStateMachine machine = mStateMachineWeakReference.get();
                        if (machine == null) {
                            return;
                        }
                        machine.sendMessage(SM_ERROR);
                    }
                };
                handler.postDelayed(runnable, 24 * 60 * 60 * 1000); // give up after 24 hours without a manual retry
            }

            /**
             * Nothing is removed unless startTimer has run at least once.
             */
            private void stopTimer() {
                if (runnable != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        }

        /**
         * Entered on a connection loss. Suspends BRService, cancels every mapped transfer without
         * unmapping it, shows a suspend notification with code 11 and schedules a reconnect in 10
         * seconds. If every item has already finished, entry does nothing and the state only waits
         * for messages.
         */
        static private class SuspendState extends State {
            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;

            private SuspendState(NASTransferStateMachine stateMachine) {
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
            }
            @Override
            public void enter() {
                LogUtils.d("NASTransferService", "entering SuspendState");
                NASTransferStateMachine machine = mStateMachineWeakReference.get();
                NASTransferService nasTransferService = mNASTransferServiceWeakReference.get();
                if (machine == null || nasTransferService == null) {
                    return;
                }
                if (NASBackupDataCenter.getInstance().isTaskFinished()) {
                    return;
                }
                try {
                    if (nasTransferService.mBRService != null) {
                        nasTransferService.mBRService.setSuspendState(true);
                    }
                }
                catch (RemoteException remoteException) {
                    LogUtils.e("NASTransferService", "set task suspend remoteError", remoteException);
                }
                nasTransferService.mEnteringSuspendTime = System.currentTimeMillis();
                // cancel notification and upload task
                if (mIsBackupTask) {
                    Map<String, Integer> nasTransferTaskIdMap =
                            NASBackupDataCenter.getInstance().nasTransferTaskIdMap;
                    for (String trasnferId : nasTransferTaskIdMap.keySet()) {
                        LogUtils.d("NASTransferService", "cancel Upload transferTaskId : " + trasnferId);
                        DistFileClientService.getInstance().nasCancelUpload(trasnferId);
                    }
                }
                else {
                    if (nasTransferService.mBRService != null) {
                        try {
                            nasTransferService.mBRService.cancelNotification();
                        } catch (RemoteException e) {
                            LogUtils.e("NASTransferService", "cancel notification remoteError", e);
                        }
                    }
                    Map<String, Integer> nasTransferTaskIdMap =
                            NASBackupDataCenter.getInstance().nasTransferTaskIdMap;
                    for (String trasnferId : nasTransferTaskIdMap.keySet()) {
                        DistFileClientService.getInstance().nasCancelDownLoad(trasnferId);
                    }
                }

                nasTransferService.mTaskState = TASK_SUSPEND_STATE;
                NASBackupDataCenter.getInstance().mTaskState = nasTransferService.mTaskState;

                nasTransferService.notifTaskStateChanged(nasTransferService.mBackupState, nasTransferService.mTaskState,
                        nasTransferService.mErrorCode);
                nasTransferService.stopForeground(true);
                nasTransferService.mNotificationManager.cancel(R.string.apps_and_data_item_desc);
                Notification suspendNotification = NotificationUtils.buildSuspendNotification(
                        nasTransferService, ProgressPageActivity.class, 11);
                nasTransferService.mNotificationManager.notify(R.string.auto_backup_all_user_apps,
                        suspendNotification);
                if (BackupApp.mIsBackupTask) {
                    MiStatUtils.recordParamsEvent("backup_paused",
                            "pause_reason", "\u8FDE\u63A5\u65AD\u5F00");
                }
                else {
                    MiStatUtils.recordParamsEvent("restore_paused",
                            "pause_reason", "\u8FDE\u63A5\u65AD\u5F00");
                }

                // ping the device after ten seconds
                nasTransferService.mConnectPinHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Posts CONNECT_PIN to the same handler; its handling asks for a reconnect
                        // only if the client still reports no connection.
                        Message message = Message.obtain();
                        message.what = CONNECT_PIN;
                        nasTransferService.mConnectPinHandler.sendMessage(message);
                    }
                }, 10 * 1000);
            }

            @Override
            public void exit() {
                NASTransferService nasTransferService = mNASTransferServiceWeakReference.get();
                if (nasTransferService == null) {
                    return;
                }
                if (nasTransferService.mConnectPinHandler != null) {
                    nasTransferService.mConnectPinHandler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public boolean processMessage(Message msg) {
                NASTransferStateMachine machine = mStateMachineWeakReference.get();
                NASTransferService nasTransferService = mNASTransferServiceWeakReference.get();
                if (machine == null || nasTransferService == null) {
                    return true;
                }
                // SM_TASK_SUSPEND while already suspended falls through to default and changes
                // nothing.
                switch (msg.what) {
                    case SM_CONNECTED:
                        machine.transitionTo(machine.mConnectedState);
                        break;
                    case SM_SUSPEND_FAILED:
                        // SM_SUSPEND_FAILED moves to SuspendFailState only when more than 600000 ms
                        // have passed since entering. For example, a message 5 minutes after entry
                        // is ignored, and one 11 minutes after entry moves the machine.
                        long now = System.currentTimeMillis();
                        LogUtils.d("NASTransferService", "deal the SM_SUSPEND_FAILED");
                        if (now - nasTransferService.mEnteringSuspendTime > 10 * 60 * 1000) {
                            LogUtils.d("NASTransferService", "deal the SM_SUSPEND_FAILED\uff0c" +
                                    " and turn to mSuspendFailState");

                            machine.transitionTo(machine.mSuspendFailState);
                        }
                        break;
                    case SM_ABORT:
                        MiStatUtils.recordParamsEvent("click", "button_type", "\u53d6\u6d88");
                        machine.transitionTo(machine.mAbortState);
                        break;
                    case SM_RUNNING:
                        machine.transitionTo(machine.mRunningState);
                        break;
                    case SM_BACKUP_DIED:
                        machine.transitionTo(machine.mBackupDiedState);
                        break;
                    case SM_ERROR:
                        machine.transitionTo(machine.mErrorState);
                        break;
                    default:
                        break;
                }
                return false;
            }
        }

        /**
         * Starting state. On entry, unless the connect type is 1, a state recorded in the data
         * center is replayed as a message; type 1 sets the run-by-NAS-app preference instead. A
         * new thread creates the backup root on the NAS for a backup.
         */
        private static class InitializingState extends State{

            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;
            private boolean mReconnectAsked;

            private InitializingState(NASTransferStateMachine stateMachine){
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
            }
            public void enter() {
                LogUtils.d("NASTransferService","entering InitializingState");
                mReconnectAsked = false;
                NASTransferStateMachine nasTransferStateMachine = mStateMachineWeakReference.get();
                NASTransferService service = mNASTransferServiceWeakReference.get();
                if (nasTransferStateMachine == null || service == null){
                    return;
                }
                if (DistFileClientService.getInstance().mConnectType != 1){
                    switchToState();
                } else {
                    setNASTransferServiceRunningByNASApp(BackupApp.getAppContext(), true);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // for a backup, create the backup root on the NAS if it does not exist yet
                        if(mIsBackupTask) {
                            // The thread returns when the file client or device info is not ready;
                            // RunningState checks for the run folder again later.
                            if (DistFileClientService.getInstance().mDistFileClient == null || DistFileClientService.getInstance().mDeviceInfo == null) {
                                return;
                            }
                            if(!NASVFileOperationUtils.exist(DistFileClientService.getInstance().mDistFileClient.getVFile(
                                    DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + (DistFileClientService.getInstance().mConnectType == 0 ? ".AllBackup" : ".AppBackup")), 1)) {
                                NASVFileOperationUtils.mkdir(DistFileClientService.getInstance().mDistFileClient.getVFile(
                                        DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath()), DistFileClientService.getInstance().mConnectType == 0 ? ".AllBackup" : ".AppBackup", 1);
                            }
                        }
                    }
                }).start();
                // The initializing state is published after any replay message has been queued;
                // that message is handled only after enter returns.
                service.mTaskState = TASK_INITIALIZE_STATE;
                NASBackupDataCenter.getInstance().mTaskState = service.mTaskState;
                NASBackupDataCenter.getInstance().notifyTaskStateChange();
                service.notifTaskStateChanged(service.mBackupState, service.mTaskState, service.mErrorCode);
            }

            /**
             * Turns a recorded task state into the message that re-enters the matching state. For
             * example, recorded 4 sends 5, which leads to BackupDiedState. Recorded 0, 2 and any
             * other unlisted value send nothing, so the machine waits here for SM_RUNNING.
             */
            private void switchToState(){
                NASTransferStateMachine nasTransferStateMachine = mStateMachineWeakReference.get();
                NASTransferService service = mNASTransferServiceWeakReference.get();
                if (nasTransferStateMachine == null || service == null){
                    return;
                }
                switch (NASBackupDataCenter.getInstance().mTaskState){
                    case TASK_SUSPEND_FAIL_STATE:
                        nasTransferStateMachine.sendMessage(SM_SUSPEND_FAILED);
                        break;
                    case TASK_ABORT_STATE:
                        nasTransferStateMachine.sendMessage(SM_ABORT);
                        break;
                    case TASK_BACKUP_DIED_STATE:
                        nasTransferStateMachine.sendMessage(SM_BACKUP_DIED);
                        break;
                    case TASK_FINISH_STATE:
                        nasTransferStateMachine.sendMessage(SM_FINISH);
                        break;
                    case TASK_ERROR_STATE:
                        nasTransferStateMachine.sendMessage(SM_ERROR);
                        break;
                    case TASK_SUSPEND_STATE:
                        nasTransferStateMachine.sendMessage(SM_TASK_SUSPEND);
                        break;
                }
            }
            public boolean processMessage(Message message) {
                NASTransferStateMachine nasTransferStateMachine = mStateMachineWeakReference.get();
                NASTransferService service = mNASTransferServiceWeakReference.get();
                if (nasTransferStateMachine == null || service == null){
                    return true;
                }
                switch (message.what){
                    case SM_CONNECTED:
                        // Only the reconnect that SM_RUNNING asked for below carries the task on;
                        // any other connect leaves this state waiting.
                        if (!mReconnectAsked) {
                            break;
                        }
                    case SM_RUNNING:
                        // While the NAS is disconnected, this only requests a reconnect and stays
                        // in this state. SM_RUNNING, or SM_CONNECTED after that reconnect succeeds,
                        // has to arrive before the task runs.
                        if (!DistFileClientService.getInstance().mNASisConnected){
                            mReconnectAsked = true;
                            DistFileClientService.getInstance().nasDeviceReconnect();
                        } else {
                            mReconnectAsked = false;
                            nasTransferStateMachine.transitionTo(nasTransferStateMachine.mRunningState);
                        }
                        break;
                    case SM_SUSPEND_FAILED:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mSuspendFailState);
                        break;
                    case SM_TASK_SUSPEND:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mSuspendState);
                        break;
                    case SM_BACKUP_DIED:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mBackupDiedState);
                        break;
                    case SM_FINISH:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mFinishState);
                        break;
                    case SM_ERROR:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mErrorState);
                        break;
                    // Every item gets error 24, and listeners are notified with that value, before
                    // the transition to AbortState.
                    case SM_ABORT:
                        for (int i = 0; i < NASBackupDataCenter.getInstance().TaskItemsSet.size(); i++){
                            TaskItem taskItem = NASBackupDataCenter.getInstance().TaskItemsSet.get(i);
                            taskItem.error = 24;
                            service.notifyItemTaskStateChanged(taskItem.packageName, taskItem.feature, taskItem.error);
                        }

                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mAbortState);
                        break;
                }
                return false;
            }

            public void exit() {
                super.exit();
            }
        }
        /**
         * Final state of a completed task: clears the saved tables and temp files, removes the
         * restore marker, shows the finish notification, records the time since the run started
         * and stops the service. For connect type 1 the machine then moves back to
         * InitializingState.
         */
        private static class FinishState extends State{

            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;

            private FinishState(NASTransferStateMachine stateMachine){
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
            }
            public void enter() {
                LogUtils.d("NASTransferService","entering FinishState");
                NASTransferStateMachine nasTransferStateMachine = mStateMachineWeakReference.get();
                NASTransferService service = mNASTransferServiceWeakReference.get();
                if (nasTransferStateMachine == null || service == null){
                    return;
                }
                AutoBackup.setCleanUpService(service);
                LogUtils.d("NASTransferService", "service.mTaskState" + service.mTaskState);
                service.mTaskState = TASK_FINISH_STATE;
                NASBackupDataCenter.getInstance().mTaskState = service.mTaskState;
                NASBackupDataBase.getInstance(BackupApp.getAppContext()).resetNASTable();
                service.mNotificationManager.cancel(R.string.apps_and_data_item_desc);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                service.clearTempFile();
                            }
                        }).start();
                if(!BackupApp.mIsBackupTask) {
                    service.removeRestoringFile();
                }
                service.mNotificationManager.notify(R.string.apps_item_desc, NotificationUtils.buildFinishNotification(service, ProgressPageActivity.class, service.mBackupState, service.mTaskState, service.mErrorCode));
                long duration = System.currentTimeMillis() - NASBackupDataCenter.getInstance().getNasBackupTime();
                if(BackupApp.mIsBackupTask)
                    MiStatUtils.recordParamsEventLong("backup_successful", "duration", duration);
                else
                    MiStatUtils.recordParamsEventLong("restore_successful", "duration", duration);
                // The 500 ms sleep runs on the state-machine thread before stopForeground and
                // stopSelf.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LogUtils.d("NASTransferService", "InterruptedException", e);
                }
                service.stopForeground(true);
                service.stopSelf();

                NASBackupDataCenter.getInstance().notifyTaskStateChange();
                LogUtils.d("NASTransferService","service.stopSelf");
                if(DistFileClientService.getInstance().mConnectType == 1) {
                    nasTransferStateMachine.transitionTo(nasTransferStateMachine.mInitializingState);
                }

                // Listeners hear TASK_FINISH_STATE after stopSelf has been called; a transition
                // requested above takes effect only after enter returns.
                service.notifTaskStateChanged(service.mBackupState, service.mTaskState, service.mErrorCode);
                setNASTransferServiceWorkingPreference(service, false);
            }

            public boolean processMessage(Message message) {
                NASTransferStateMachine nasTransferStateMachine = mStateMachineWeakReference.get();
                if (nasTransferStateMachine == null){
                    return true;
                }
                return false;
            }

            public void exit() {
                super.exit();
            }
        }
        /**
         * Starts or resumes transfers. Entry goes to FinishState when nothing is left and to
         * SuspendState without a connection or device info. Otherwise it sets the working flag,
         * publishes TASK_RUNNING_STATE, ensures the run folder for a backup, then either starts
         * the work or resumes it through resumeTaskRunningState.
         */
        private static class RunningState extends State{

            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;

            private RunningState(NASTransferStateMachine stateMachine){
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
            }
            public void enter() {
                NASTransferService service = mNASTransferServiceWeakReference.get();
                NASTransferStateMachine nasTransferStateMachine = mStateMachineWeakReference.get();
                if (service == null || nasTransferStateMachine == null){
                    return;
                }
                if(NASBackupDataCenter.getInstance().isTaskFinished()){
                    LogUtils.d("NASTransferService","isTaskFinished");
                    nasTransferStateMachine.transitionTo(nasTransferStateMachine.mFinishState);
                    return;
                }

                if (!DistFileClientService.getInstance().mNASisConnected || DistFileClientService.getInstance().mDeviceInfo == null) {
                    LogUtils.d("NASTransferService", "nas not connect");
                    nasTransferStateMachine.transitionTo(nasTransferStateMachine.mSuspendState);
                    return;
                }
                setNASTransferServiceWorkingPreference(BackupApp.getAppContext(), true);
                LogUtils.d("NASTransferService", "entering RunningState: mIsBackupTask: " + mIsBackupTask + "state: " + service.mTaskState);
                service.mTaskState = TASK_RUNNING_STATE;
                NASBackupDataCenter.getInstance().mTaskState = service.mTaskState;
                NASBackupDataCenter.getInstance().notifyTaskStateChange();
                service.notifTaskStateChanged(service.mBackupState, service.mTaskState, service.mErrorCode);
                // Creates the per-run folder, named from the task start time, under the backup
                // root. A low-memory mkdir result records error 12 and sends SM_SUSPEND_FAILED,
                // which leads to SuspendFailState.
                if(mIsBackupTask){
                    String bakRootFileName = Utils.generateBakRootFileName(service, NASBackupDataCenter.getInstance().getNasBackupTime());
                    if(!NASVFileOperationUtils.exist(DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + (DistFileClientService.getInstance().mConnectType == 0 ? ".AllBackup" : ".AppBackup") + File.separator + bakRootFileName), 1)){
                        int resultMkdir = NASVFileOperationUtils.mkdir(DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + (DistFileClientService.getInstance().mConnectType == 0 ? ".AllBackup" : ".AppBackup")), bakRootFileName, 1);
                        if(resultMkdir == NASVFileOperationUtils.OPERATOR_LOW_MEMORY_ERROR){
                            LogUtils.d("NASTransferService", "lowMemory");
                            service.mErrorCode = 12;
                            NASBackupDataCenter.getInstance().mErrorCode = 12;
                            service.mNasTransferStateMachine.sendMessage(SM_SUSPEND_FAILED);
                            return;
                        }
                    }
                }

                // A fresh start or a saved instance takes this branch. After ConnectedState has
                // set mIsTaskResumed, a task that is not a saved instance resumes instead of
                // restarting.
                if(!service.mIsTaskResumed || service.mIsSaveInstance) {
                    try {
                        if (mIsBackupTask) {
                            LogUtils.d("NASTransferService", "startNasBackup");
                            // A saved instance re-uploads every item still mapped, from the size
                            // already on the NAS.
                            if (service.mIsSaveInstance && !NASBackupDataCenter.getInstance().nasTransferTaskIdMap.isEmpty()) {
                                for (String key : NASBackupDataCenter.getInstance().nasTransferTaskIdMap.keySet()) {
                                    Integer taskId = NASBackupDataCenter.getInstance().SafeTaskIdMapGet(key);
                                    TaskItem taskItem = NASBackupDataCenter.getInstance().getItemByIndexSafe(taskId);
                                    if (taskItem == null)
                                        continue;
                                    taskItem.setTransferRetryCount(0);
                                    service.executeReUploadTask(taskItem);
                                }
                            }

                            LogUtils.d("NASTransferService", "service.mBRService != null: " + (service.mBRService != null));
                            // BRService starts only if it has items and is not already marked
                            // working, so entering this state again does not begin a second local
                            // backup.
                            if (service.mBRService != null && service.mBRService.getBRItems() != null  && !BRService.isServiceWorkingFromPreference(service)) {
                                LogUtils.d("NASTransferService", "mBRService.startNASBackup");
                                service.mBRService.startNASBackup();
                            }
                        } else {
                            if(!service.mIsSaveInstance) {
                                sendRunningFlagFileToNas(service);

                                for (TaskItem item : NASBackupDataCenter.getInstance().TaskItemsSet) {
                                    LogUtils.d("NASTransferService", "taskItem.sendingList.add download file: " + item.bakFilePath + "saveInstance: " + service.mIsSaveInstance);
                                    // Each item's download list is its main file plus any chat
                                    // archive and split apk.
                                    item.sendingList.add(item.bakFilePath);
                                    service.taskItemAddExtraPathForDownload(item);
                                    NASBackupDataCenter.getInstance().pendingUploadQueue.add(item);
                                }
                                try {
                                    service.mBRService.startNASRestore();
                                    service.mBRService.startSingleTaskRestore();
                                } catch (RemoteException e) {
                                    LogUtils.e("NASTransferService", "RemoteException", e);
                                }
                                // The map is cleared after BRService starts and before the
                                // downloads, so ids left over from an earlier task are dropped.
                                NASBackupDataCenter.getInstance().SafeTaskIdMapClear();
                                // start at most 8 downloads at once
                                for (int i = 0; i < 8; i++){
                                    TaskItem taskItem = NASBackupDataCenter.getInstance().pendingUploadQueue.poll();
                                    if (taskItem != null){
                                        service.executeDownloadTask(taskItem);
                                    } else {
                                        break;
                                    }
                                }
                            }
                             else if (!NASBackupDataCenter.getInstance().nasTransferTaskIdMap.isEmpty()){
                                // A saved instance re-downloads each mapped item; ReDownloadTask
                                // continues from the length of the local file.
                                for (String key : NASBackupDataCenter.getInstance().nasTransferTaskIdMap.keySet()) {
                                    Integer taskId = NASBackupDataCenter.getInstance().SafeTaskIdMapGet(key);
                                    TaskItem taskItem = NASBackupDataCenter.getInstance().getItemByIndexSafe(taskId);
                                    if (taskItem == null)
                                        continue;
                                    LogUtils.d("NASTransferService", "transfer taskItem: "+ taskItem.bakFilePath + "mIsSaveInstance" + "pendingQueue: " + NASBackupDataCenter.getInstance().pendingUploadQueue.size());
                                    taskItem.setTransferRetryCount(0);
                                    service.executeReDownloadTask(taskItem, 0);
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        LogUtils.e("NASTransferService", "startNASBackupError", e);
                    }
                } else {
                    resumeTaskRunningState(service);
                    return;
                }
                // Connect types 1 and 2 also get a working notification.
                if(DistFileClientService.getInstance().mConnectType == 2 || DistFileClientService.getInstance().mConnectType == 1) {
                    service.mNotificationManager.notify(R.string.apps_and_data_item_desc, NotificationUtils.buildNasAppWorkingNotification(service));
                }
                LogUtils.d("NASTransferService", "entering running state finish");


            }


            /**
             * Uploads a local file named restoring into the run folder; removeRestoringFile
             * deletes it when the restore finishes, aborts or fails. The upload result is not
             * awaited.
             */
            private void sendRunningFlagFileToNas(NASTransferService service) {
                LogUtils.d("NASTransferService", "sendRunningFlagFileToNas");
                try {
                    String bakRootFileName = Utils.generateBakRootFileName(service, NASBackupDataCenter.getInstance().getNasBackupTime());
                    String localRunningPath = NASBackupUtils.NAS_BACKUP_LOCAL_TEMP_PATH + File.separator + DistFileClientService.getInstance().mDeviceId + File.separator + bakRootFileName + File.separator + "restoring";
                    Utils.createFile(new File(localRunningPath));
                    String remoteRunningPath = DistFileClientService.getInstance().mConnectType == 0 ? (".AllBackup" + File.separator + bakRootFileName) : (".AppBackup" + File.separator + bakRootFileName);
                    String NasRunningPath = DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + remoteRunningPath;
                    VFile vFileRemoteRunning = DistFileClientService.getInstance().mDistFileClient.getVFile(NasRunningPath);
                    DistFileClientService.getInstance().mDistFileClient.upload(localRunningPath, vFileRemoteRunning, "restoring", 0, service.mDFSFileProgressListener);
                } catch (IOException e) {
                    LogUtils.e("NASTransferService", "create restoring file ioException", e);
                }

            }

            /**
             * Re-submits the mapped transfers and restarts BRService, then publishes
             * TASK_RUNNING_STATE. The progress notification is refreshed only when task progress
             * is above 0.
             */
            private void resumeTaskRunningState(NASTransferService service) {
                LogUtils.d("NASTransferService", "resume nas task, continue task nasTransferTaskIdMap size: " + NASBackupDataCenter.getInstance().nasTransferTaskIdMap.size());
                if(mIsBackupTask) {
                    resumeTaskBackup(service);
                } else {
                    resumeTaskRestore(service);
                }
                service.mTaskState = TASK_RUNNING_STATE;
                NASBackupDataCenter.getInstance().mTaskState = service.mTaskState;
                service.notifTaskStateChanged(service.mBackupState, service.mTaskState, service.mErrorCode);
                if(NASBackupDataCenter.getInstance().getTaskProgress() > 0) {
                    if (BackupApp.mIsAutoBackup || DistFileClientService.getInstance().mConnectType == 1) {
                        NotificationUtils.updateAutoBackupNotificationProgress(BackupApp.getAppContext());
                    } else if (service.mTaskState != TASK_FINISH_STATE && service.mTaskState != TASK_SUSPEND_FAIL_STATE && service.mTaskState != TASK_BACKUP_DIED_STATE && service.mTaskState != TASK_ERROR_STATE && service.mTaskState != TASK_SUSPEND_STATE && service.mTaskState != TASK_ABORT_STATE) {
                        NotificationUtils.updateTaskNotificationProgress(BackupApp.getAppContext());
                    }
                }
                if(DistFileClientService.getInstance().mConnectType == 2 || DistFileClientService.getInstance().mConnectType == 1) {
                    service.mNotificationManager.notify(R.string.apps_and_data_item_desc, NotificationUtils.buildNasAppWorkingNotification(service));
                }
            }

            private void resumeTaskRestore(NASTransferService service) {
                for (String key : NASBackupDataCenter.getInstance().nasTransferTaskIdMap.keySet()) {
                    Integer taskId = NASBackupDataCenter.getInstance().SafeTaskIdMapGet(key);
                    TaskItem taskItem = NASBackupDataCenter.getInstance().getItemByIndexSafe(taskId);
                    if (taskItem == null)
                        continue;
                    service.executeReDownloadTask(taskItem, 0);
                }

                try {
                    service.mBRService.startNASRestore();
                    service.mBRService.startSingleTaskRestore();
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException", e);
                }

                if(!NASBackupDataCenter.getInstance().pendingUploadQueue.isEmpty()){
                    // fill the free download slots, at most 8 running at once
                    for (int i = NASBackupDataCenter.getInstance().nasTransferTaskIdMap.size(); i < 8; i++){
                        TaskItem taskItem = NASBackupDataCenter.getInstance().pendingUploadQueue.poll();
                        if (taskItem != null){
                            LogUtils.d("NASTransferService", "resume download: " + taskItem.packageName);
                            if (taskItem.remoteFilePath != null){
                                service.executeReDownloadTask(taskItem,0);
                            } else {
                                service.executeDownloadTask(taskItem);
                            }

                        } else {
                            break;
                        }
                    }
                }
            }

            private void resumeTaskBackup(NASTransferService service) {
                for (String key : NASBackupDataCenter.getInstance().nasTransferTaskIdMap.keySet()) {
                    Integer taskId = NASBackupDataCenter.getInstance().SafeTaskIdMapGet(key);
                    TaskItem taskItem = NASBackupDataCenter.getInstance().getItemByIndexSafe(taskId);
                    if (taskItem == null)
                        continue;
                    service.executeReUploadTask(taskItem);
                }

                try {
                    if (service.mBRService != null && service.mBRService.getBRItems() != null  && !BRService.isServiceWorkingFromPreference(service)) {
                        LogUtils.d("NASTransferService", "mBRService.startNASBackup");
                        service.mBRService.startNASBackup();
                    }
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "RemoteException", e);
                }
            }


            /**
             * SM_RUNNING is ignored here because the task is already running. Returns true whenever
             * the machine is still alive.
             */
            public boolean processMessage(Message message) {
                NASTransferStateMachine nasTransferStateMachine = mStateMachineWeakReference.get();
                if (nasTransferStateMachine == null){
                    return false;
                }
                switch (message.what){
                    case SM_SUSPEND_FAILED:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mSuspendFailState);
                        break;
                    case SM_TASK_SUSPEND:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mSuspendState);
                        break;
                    case SM_BACKUP_DIED:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mBackupDiedState);
                        break;
                    case SM_FINISH:
                        LogUtils.d("NASTransferService", "receive SM_Finish and deal");
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mFinishState);
                        break;
                    case SM_ERROR:
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mErrorState);
                        break;
                    case SM_ABORT:
                        LogUtils.d("NASTransferService", "receive SM_ABORT and deal");
                        nasTransferStateMachine.transitionTo(nasTransferStateMachine.mAbortState);
                        break;
                }
                return true;
            }

            public void exit() {
                super.exit();
            }
        }

        private static class ConnectedState extends State {
            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;

            private ConnectedState(NASTransferStateMachine stateMachine) {
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
            }

            @Override
            public void enter() {
                LogUtils.d("NASTransferService", "entering ConnectedState");
                NASTransferService service = mNASTransferServiceWeakReference.get();
                NASTransferStateMachine transferStateMachine = mStateMachineWeakReference.get();
                if (transferStateMachine == null || service == null) {
                    LogUtils.d("NASTransferService", "ConnectedState transferStateMachine == null || service == null return");
                    return;
                }
                DistFileClientService.getInstance().getSharePathInfo(1);
                service.restoreItemsState();

                // Makes RunningState continue the mapped transfers instead of starting a new run.
                service.mIsTaskResumed = true;
                try {
                    if (mIsBackupTask) {
                        LogUtils.d("NASTransferService", "resume backup task");
                        if (service.mBRService != null) {
                            service.mBRService.setSuspendState(false);
                        }
                    }else {
                        LogUtils.d("NASTransferService", "resume restore task");
                        if (service.mBRService != null) {
                            service.mBRService.setSuspendState(false);
                        }
                    }
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "BRService setSuspendState false");
                }

                service.stopForeground(true);
                service.mNotificationManager.cancel(R.string.auto_backup_all_user_apps);

                service.mTaskState = TASK_CONNECTED_STATE;
                NASBackupDataCenter.getInstance().mTaskState = TASK_CONNECTED_STATE;
                // Clearing the error code lets progress and BRService callbacks through again,
                // since several of them are dropped while 12 or 18 is recorded.
                service.mErrorCode = 0;
                NASBackupDataCenter.getInstance().mErrorCode = 0;

                service.notifTaskStateChanged(service.mBackupState, service.mTaskState, service.mErrorCode);
                // SM_RUNNING is handled by processMessage below and moves to RunningState. Messages
                // already queued ahead of it, such as SM_ABORT or SM_ERROR, are handled first.
                transferStateMachine.sendMessage(SM_RUNNING);
            }

            @Override
            public void exit() {
                super.exit();
            }

            @Override
            public boolean processMessage(Message msg) {
                NASTransferStateMachine transferStateMachine = mStateMachineWeakReference.get();
                if (transferStateMachine == null) {
                    return true;
                }
                switch (msg.what) {
                    case SM_RUNNING:
                        transferStateMachine.transitionTo(transferStateMachine.mRunningState);
                        break;
                    case SM_ABORT:
                        transferStateMachine.transitionTo(transferStateMachine.mAbortState);
                        break;
                    // SM_ERROR also comes from quitSuspendState() and from ConnectPinHandler's
                    // CONNECT_FAIL.
                    case SM_ERROR:
                        transferStateMachine.transitionTo(transferStateMachine.mErrorState);
                        break;
                    default:
                        break;
                }
                return false;
            }
        }


        /**
         * Publishes TASK_BACKUP_DIED_STATE and stops the service. The data-center state is set
         * before the reference checks, so it is recorded even when the service is gone.
         */
        private static class BackupDiedState extends State {
            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;

            private BackupDiedState(NASTransferStateMachine stateMachine){
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
            }
            @Override
            public void enter() {
                LogUtils.d("NASTransferService", "entering BackupDiedState");
                NASBackupDataCenter.getInstance().mTaskState = TASK_BACKUP_DIED_STATE;
                NASTransferStateMachine transferStateMachine = mStateMachineWeakReference.get();
                NASTransferService service = mNASTransferServiceWeakReference.get();
                if (transferStateMachine == null || service == null) {
                    return;
                }
                service.mTaskState = TASK_BACKUP_DIED_STATE;
                service.notifTaskStateChanged(service.mBackupState, service.mTaskState, service.mErrorCode);
                service.stopSelf();
            }

            @Override
            public void exit() {
                super.exit();
            }

            @Override
            public boolean processMessage(android.os.Message msg) {
                NASTransferStateMachine transferStateMachine = mStateMachineWeakReference.get();
                if (transferStateMachine == null) {
                    return true;
                }
                return false;
            }
        }

        /**
         * User cancel: removes the restore marker, records task state 3 with error 3, clears the
         * saved tables, the temp files and the task-id map, calls abortNASTransferTask and stops
         * the service.
         */
        private static class AbortState extends State {
            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;

            private AbortState(NASTransferStateMachine stateMachine){
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
            }

            @Override
            public void enter() {
                LogUtils.d("NASTransferService", "entering AbortState");
                NASTransferService service = mNASTransferServiceWeakReference.get();
                NASTransferStateMachine transferStateMachine = mStateMachineWeakReference.get();
                if (service == null || transferStateMachine == null) {
                    return;
                }
                if (!BackupApp.mIsBackupTask) {
                    service.removeRestoringFile();
                }

                service.mTaskState = TASK_ABORT_STATE;
                // A BRService state callback carrying 3 is dropped by onServiceStateChange, so it
                // neither replaces these values nor sends SM_ERROR.
                service.mErrorCode = 3;
                NASBackupDataCenter.getInstance().mTaskState = TASK_ABORT_STATE;
                NASBackupDataCenter.getInstance().mErrorCode = 3;
                NASBackupDataCenter.getInstance().notifyTaskStateChange();

                service.notifTaskStateChanged(service.mBackupState, service.mTaskState, service.mErrorCode);
                NASBackupDataBase.getInstance(service).resetNASTable();
                AutoBackup.setCleanUpService(service);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        service.clearTempFile();
                    }
                }).start();
                NASBackupDataCenter.getInstance().SafeTaskIdMapClear();
                LogUtils.d("NASTransferService", "entering AbortState setTaskState");
                service.abortNASTransferTask();
                service.stopSelf();

                if (DistFileClientService.getInstance().mConnectType == 1) {
                    transferStateMachine.transitionTo(transferStateMachine.mInitializingState);
                }

                MiStatUtils.recordParamsEvent("backup_failed", "fail_reason", "手动取消");
                setNASTransferServiceWorkingPreference(service, false);
            }

            @Override
            public void exit() {
                super.exit();
            }

            @Override
            public boolean processMessage(android.os.Message msg) {
                NASTransferStateMachine transferStateMachine = mStateMachineWeakReference.get();
                if (transferStateMachine == null) {
                    return true;
                }
                return false;
            }
        }

        /**
         * Ends a failed task: starts the temp cleanup, removes the restore marker, fails the items
         * with 31 after an unbind or 22 when disconnected, then fails any other unfinished items.
         * Afterwards it clears the tables, tells listeners, records the reason, replaces the
         * notification and stops the service.
         */
        private static class ErrorState extends State {
            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;

            private ErrorState(NASTransferStateMachine stateMachine){
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
            }

            /**
             * Applies the error to every item that has not failed yet and to failed items without
             * an error. Each one goes through notifyItemTaskError, which can also send SM_FINISH
             * or start a queued restore download.
             */
            public void updateItemErrorStatus(NASTransferService service, int error) {
                for(int i = 0; i < NASBackupDataCenter.getInstance().TaskItemsSet.size(); i++) {
                    TaskItem item = NASBackupDataCenter.getInstance().TaskItemsSet.get(i);

                    if (item.nasTaskState != 9
                            || (item.nasTaskState == 9 && item.error == 0)) {
                        item.nasTaskState = 9;
                        item.error = error;
                        service.notifyItemTaskError(item.packageName, item.feature, item.error);
                    }
                }
            }

            @Override
            public void enter() {
                LogUtils.d("NASTransferService", "entering ErrorState");
                NASBackupDataCenter.getInstance().mTaskState = TASK_ERROR_STATE;
                NASTransferStateMachine transferStateMachine = mStateMachineWeakReference.get();
                NASTransferService service = mNASTransferServiceWeakReference.get();
                if (transferStateMachine == null || service == null) {
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        service.clearTempFile();
                    }
                }).start();

                AutoBackup.setCleanUpService(service);
                if (!BackupApp.mIsBackupTask) {
                    service.removeRestoringFile();
                }
                service.mTaskState = TASK_ERROR_STATE;
                if (service.mErrorCode == 19) {
                    updateItemErrorStatus(service, 31);
                } else if (!DistFileClientService.getInstance().mNASisConnected) {
                    updateItemErrorStatus(service, 22);
                }
                service.updateTaskFailed();
                NASBackupDataBase.getInstance(service).resetNASTable();

                service.notifTaskStateChanged(service.mBackupState, service.mTaskState, service.mErrorCode);
                NASBackupDataCenter.getInstance().notifyTaskStateChange();
                String failedReason = service.getFailedReasonByErrorCode();
                if (BackupApp.mIsBackupTask) {
                    MiStatUtils.recordParamsEvent("backup_failed", "fail_reason", failedReason);
                }else {
                    MiStatUtils.recordParamsEvent("restore_failed", "fail_reason", failedReason);
                }
                service.stopForeground(true);
                service.mNotificationManager.cancel(R.string.auto_backup_all_user_apps);
                service.mNotificationManager.notify(R.string.apps_item_desc,
                        NotificationUtils.buildCancelNotification(service, ProgressPageActivity.class,
                                NASBackupDataCenter.getInstance().mBackupState, NASBackupDataCenter.getInstance().mTaskState,
                                NASBackupDataCenter.getInstance().mErrorCode));
                service.stopSelf();

                if (DistFileClientService.getInstance().mConnectType == 1) {
                    transferStateMachine.transitionTo(transferStateMachine.mInitializingState);
                }

                setNASTransferServiceWorkingPreference(service, false);
                return;
            }

            @Override
            public void exit() {
                super.exit();
            }

            @Override
            public boolean processMessage(Message msg) {
                NASTransferStateMachine transferStateMachine = mStateMachineWeakReference.get();
                if (transferStateMachine == null) {
                    return true;
                }
                return false;
            }
        }

        /**
         * The service reference is stored after every state is added. No state runs before
         * onCreate calls start.
         */
        protected NASTransferStateMachine(NASTransferService nasTransferService, Looper looper) {
            super("nasTransferService", looper);
            addState(mDefaultState);
            addState(mInitializingState);
            addState(mSuspendFailState);
            addState(mRunningState);
            addState(mAbortState);
            addState(mBackupDiedState);
            addState(mFinishState);
            addState(mConnectedState);
            addState(mErrorState);
            addState(mSuspendState);

            setInitialState(mInitializingState);
            mNASTransferServiceWeakReference = new WeakReference<>(nasTransferService);
        }

        /**
         * Clearing the static reference makes every state's checks return early once the quit is
         * processed.
         */
        @Override
        protected void onQuitting() {
            LogUtils.d("NASTransferService", "NASTransferStateMachine onQuitting");
            mNASTransferServiceWeakReference.clear();
            super.onQuitting();
        }
    }

    /**
     * Binder interface for clients. Each method holds the service weakly and does nothing if it is
     * gone, except getNASTaskItems, which reads the data center directly.
     */
    public static class NASTransferServiceStub extends INASTransferService.Stub {

        private WeakReference<NASTransferService> mServiceWeakReference;

        private NASTransferServiceStub(NASTransferService service) {
            mServiceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void unbindBRService() throws RemoteException {
            LogUtils.d("NASTransferService", "unbindBRService");
            NASTransferService service = mServiceWeakReference.get();
            if (service == null) {
                return;
            }
            service.unbindBRService();
        }

        /**
         * Registers the listener in both lists: mRemoteCallbackList for broadcasts and
         * mDiedCallbackList for death handling. Only the last listener's binder is kept.
         */
        @Override
        public void registerFakeListener(INASTransferServiceListener listener) throws RemoteException {
            LogUtils.d("NASTransferService", "registerFakeListener: " + listener);
            NASTransferService service = mServiceWeakReference.get();
            if (service != null) {
                service.mDiedCallbackList.register(listener);
                service.mRemoteCallbackList.register(listener);
                service.mRemoteBinder = listener.asBinder();
            }
        }

        @Override
        public void unregisterFakeListener(INASTransferServiceListener listener)
                throws RemoteException {
            LogUtils.i("NASTransferService", "unregisterFakeListener: " + listener);
            NASTransferService service = mServiceWeakReference.get();
            if (service != null) {
                service.mDiedCallbackList.unregister(listener);
                service.mRemoteCallbackList.unregister(listener);
                service.mRemoteBinder = null;
            }
        }

        @Override
        public List<TaskItem> getNASTaskItems() throws RemoteException {
            LogUtils.d("NASTransferService", "getNASTaskItem size: " + NASBackupDataCenter.getInstance().TaskItemsSet.size());
            // Returns a snapshot copy of the item list.
            return new ArrayList<>(NASBackupDataCenter.getInstance().TaskItemsSet);
        }

        @Override
        public void abortNASTask() throws RemoteException{
            LogUtils.d("NASTransferService", "abortNASTask");
            NASTransferService service = mServiceWeakReference.get();
            if (service != null) {
                LogUtils.d("NASTransferService", "send SM_ABORT");
                // SuspendFailState, SuspendState, InitializingState, RunningState and
                // ConnectedState each move to AbortState on this message.
                service.mNasTransferStateMachine.sendMessage(SM_ABORT);
            }

        }

        @Override
        public void quitSuspendState() throws RemoteException {
            LogUtils.d("NASTransferService", "abortNASTask");
            NASTransferService service = mServiceWeakReference.get();
            if (service != null) {
                service.mNasTransferStateMachine.sendMessage(SM_ERROR);
            }
        }

        @Override
        public void stopNasTransferTask() throws RemoteException {
            LogUtils.d("NASTransferService", "abortNASTask");
            NASTransferService service = mServiceWeakReference.get();
            if (service != null) {
                service.stopNasTransferTask();
            }
        }

        @Override
        public void notifyLowMemoryTaskContinue() throws RemoteException {
            // From SuspendFailState or SuspendState this leads to ConnectedState, which clears the
            // recorded error and resumes the task.
            LogUtils.d("NASTransferService", "notifyLowMemoryTaskContinue");
            NASTransferService service = mServiceWeakReference.get();
            if (service == null) {
                return;
            }
            // SM_CONNECTED is sent to whichever state is current. States that do not handle it
            // return false.
            service.mNasTransferStateMachine.sendMessage(SM_CONNECTED);
        }

    }
}
