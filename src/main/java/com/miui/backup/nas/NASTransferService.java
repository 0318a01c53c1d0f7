package com.miui.backup.nas;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;

import com.miui.backup.AccountChangedReceiver;
import com.miui.backup.BackupApp;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.dfs.IDistFileClientServiceObserver;
import com.miui.backup.service.IBRService;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.MiStatUtils;
import com.xiaomi.dist.file.client.common.IFileOperationProgressListener;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class NASTransferService extends Service {
    public static final String CMD_PROVIDER_BACKUP = "com.miui.backup.provider.start_backup";
    public static final String CMD_PROVIDER_RESTORE= "com.miui.backup.provider.start_restore";
    public static final int NOTIFY_ITEM_TASK_START = 1;
    public static final int NOTIFY_ITEM_TASK_PROGRESS = 2;
    public static final int NOTIFY_ITEM_TASK_END = 3;
    public static final int NOTIFY_ITEM_TASK_ERROR = 4;
    public static final int NOTIFY_TASK_STATE_CHANGE = 5;
    public static final int NOTIFY_SERVICE_STATE_CHANGE = 6;

    public static final int NAS_DISCONNECTED_ERROR = 11;
    public static final int NAS_LOW_MEMORY_ERROR = 12;
    public static final int NAS_DEVICE_OFFLINE_ERROR = 13;
    public static final int NAS_ABORT_ERROR = 15;
    public static final int NAS_TRANSFER_FILE_ERROR = 16;
    public static final int NAS_TRANSFER_INTERNAL_ERROR = 17;
    public static final int NAS_LOCAL_LOW_MEMORY_ERROR = 18;
    public static final int NAS_ACCOUNT_UNBIND_ERROR = 19;

    public static final int TASK_INITIALIZE_STATE = 0;
    public static final int TASK_SUSPEND_FAIL_STATE = 1;
    public static final int TASK_RUNNING_STATE = 2;
    public static final int TASK_ABORT_STATE = 3;
    public static final int TASK_BACKUP_DIED_STATE = 4;
    public static final int TASK_FINISH_STATE = 5;
    public static final int TASK_CONNECTED_STATE = 6;
    public static final int TASK_ERROR_STATE = 7;
    public static final int TASK_SUSPEND_STATE = 8;

    public static final String PREF_KEY_ISWORKING = "pref_key_isworking";
    public static final String PREF_KEY_NASAPP_ISWORKING = "pref_key_nas_app_isworking";


    public static final int CONNECT_PIN = 0;
    public static final int CONNECT_FAIL = 1;
    /**
     * The delay before a queued reconnect attempt: 10000 ms, or ten seconds.
     */
    private static final long CONNECT_DURING = 10000;
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which is one day. The L suffix makes the product a long.
     */
    private static final long CONNECT_FAILED_TIMEOUT = 24 * 3600 * 1000L;
    /**
     * 600000 ms is ten minutes.
     */
    private static final long CONNECT_PIN_TIMEOUT = 600000;
    private static final int RETRY_COUNT = 1;

    private static final int SM_INITIALIZING = 0;
    private static final int SM_CONNECTED = 1;
    private static final int SM_SUSPEND_FAILED = 2;
    /**
     * The state-machine message codes are numbered separately from the TASK_*_STATE values.
     * SM_TASK_SUSPEND is 8, out of sequence, and each code must stay distinct.
     */
    private static final int SM_TASK_SUSPEND = 8;
    private static final int SM_ABORT = 3;
    private static final int SM_RUNNING = 4;
    private static final int SM_BACKUP_DIED = 5;

    private static final int SM_FINISH = 6;
    private static final int SM_ERROR = 7;


    private static boolean mIsBackupTask = true;
    private static final String TAG = "NASTransferService";
    private HandlerThread mNasStateMachineThread;


    private ConnectPinHandler mConnectPinHandler;
    private IBRService mBRService;
    private int bindCount = 0;

    private ExecutorService workExecutor;
    private NotificationManager mNotificationManager;
    private NASTransferStateMachine mNasTransferStateMachine;
    private NASTransferHandler mNasTransferHandler;
    private int mTaskState = -1;
    private int mBackupState = -1;
    private int mErrorCode = -1;
    private int mCurrentRetryCount = 0;
    private AccountChangedReceiver.AccountChangeCallBack mAccountChangeCallBack;

    private boolean mIsAutoBackup = false;
    private boolean mIsTaskResumed = false;

    private WifiReceiver mWifiReceiver;
    private boolean mIsWifiClosed = false;

    private DiedCallbackList<INASTransferServiceListener> mDiedCallbackList;


    private IBinder mRemoteBinder;

    /**
     * DEFAULT_TASK_ID is a compile-time constant. That makes it legal to use here, in an instance
     * initializer, above its declaration.
     */
    private TaskItem POISON_PILL = new TaskItem(DEFAULT_TASK_ID, 0);
    private static final String DEFAULT_TASK_ID = "0";
    private PowerManager.WakeLock mScreenOnWakeLock;
    private PowerManager.WakeLock mWakeLock;
    private PowerManager.WakeLock mScreenDimWakeLock;
    private String mDescriptorPath = "";
    private boolean mIsSaveInstance = false;
    private boolean isDestroy = false;
    /**
     * This is set when the service object is constructed.
     */
    private long mEnteringSuspendTime = System.currentTimeMillis();

    private IBinder mBinder = new NASTransferServiceStub(this);

    private final AtomicBoolean mPendingTransferLock = new AtomicBoolean(false);
    private final AtomicBoolean mIsConnectLock = new AtomicBoolean(false);
    private final AtomicBoolean mRestoreSingleTaskLock = new AtomicBoolean(false);
    private final AtomicBoolean mDownloadingTaskLock = new AtomicBoolean(false);

    /**
     * When a registered listener's process dies, the service stops itself, because nothing is left
     * to report to.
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
     * The service is held through a WeakReference, so queued delayed messages do not keep a
     * destroyed service alive. Once it has been collected, messages are dropped.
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
                    // A connect failure ends the task in SM_ERROR instead of suspending it.
                    service.mNasTransferStateMachine.sendMessage(SM_ERROR);
                    break;
                case CONNECT_PIN:
                    LogUtils.d(TAG, "nas device Reconnect");

                    if (BackupApp.mIsBackupTask) {
                        MiStatUtils.recordCountEvent("backup_automatic_retry");
                    } else {
                        MiStatUtils.recordCountEvent("restore_automatic_retry");
                    }
                    // A reconnect is requested only while the NAS is not already connected, so a
                    // late CONNECT_PIN after a successful connect does nothing.
                    if (!DistFileClientService.getInstance().mNASisConnected) {
                        DistFileClientService.getInstance().nasDeviceReconnect();
                    }
                    break;
            }
        }
    }


    private class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() == null) {
                return;
            }
            // Only network state changes are handled. Any other action, or an intent with no
            // action or no NetworkInfo, is ignored.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info == null ) {
                    return;
                }
                // A disconnect marks Wi-Fi closed and suspends the transfer. Later finish failures
                // read this flag.
                if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    LogUtils.d(TAG, "wifi has disconnected");
                    mIsWifiClosed = true;
                    mNasTransferStateMachine.sendMessage(SM_TASK_SUSPEND);
                } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    LogUtils.d(TAG, "wifi connected");
                    // A reconnect only clears the flag. It does not send anything to the state
                    // machine to resume.
                    mIsWifiClosed = false;

                }
            }
        }
    }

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

    private final IDistFileClientServiceObserver distFileClientServiceObserver = new IDistFileClientServiceObserver() {

        @Override
        public void notifyConnectSuccess() {
            LogUtils.d(TAG, "connect success, transfer to connected state");
            mConnectPinHandler.removeMessages(CONNECT_PIN);
            // The pending reconnect is dropped first. SM_CONNECTED then arrives 3000 ms later
            // rather than at once.
            mNasTransferStateMachine.sendMessageDelayed(SM_CONNECTED, 3000);

            HashMap<String, String> params = new HashMap<>();
            params.put("retry_result", "成功");
            params.put("success_reason", "连接断开");
            MiStatUtils.recordParamsEventList("retry_result", params);

        }
        @Override
        public void notifyConnectFailed() {
            // The current state is matched by its name, so renaming SuspendFailState on the state
            // machine breaks this branch.
            if (mNasTransferStateMachine.getCurrentState() != null
                    && mNasTransferStateMachine.getCurrentState().getName().equals("SuspendFailState")) {
                LogUtils.d(TAG, "SuspendFailState notifySuspendConnectFailed");
                notifySuspendConnectFailed();
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put("retry_result", "失败");
                params.put("success_reason", "连接断开");
                MiStatUtils.recordParamsEventList("retry_result", params);
                mErrorCode = NAS_DISCONNECTED_ERROR;
                NASBackupDataCenter.getInstance().mErrorCode = NAS_DISCONNECTED_ERROR;
                // SM_TASK_SUSPEND is queued before SM_SUSPEND_FAILED, and the machine handles them
                // in that order.
                mNasTransferStateMachine.sendMessage(SM_TASK_SUSPEND);
                // Any pending reconnect is removed before a new one is posted, so only one
                // CONNECT_PIN is ever queued. It fires CONNECT_DURING (10 s) later.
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

    private final IFileOperationProgressListener mDFSFileProgressListener = new IFileOperationProgressListener() {

        @Override
        public void onStart(String taskId) {
            // An unknown task id yields a null item, and that transfer is cancelled in whichever
            // direction is current.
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
            // The descript.xml and end items are transferred without any state, progress or
            // database update.
            if (!item.packageName.equals("descript.xml") && !item.packageName.equals("end")) {
                // Restore always converts message and contact counts to sizes. Backup does so only
                // for items with an md5.
                if (!mIsBackupTask || !item.md5.isEmpty()) {
                    NASTransferService.this.transferMmsContactCountToSize(item);
                }
                // The same transferring state values (3 and 5) are used as the floor in
                // onProgress.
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
            // Progress is only applied while neither low-memory error is set. While one is set,
            // even a known task falls through to the cancel below, just as an unknown task id
            // does.
            if (item != null && mErrorCode != NAS_LOW_MEMORY_ERROR && mErrorCode != NAS_LOCAL_LOW_MEMORY_ERROR) {
                if (!item.packageName.equals("descript.xml") && !item.packageName.equals("end")) {
                    if (BackupApp.mIsBackupTask) {
                        // The state is only raised to the transferring value (3 for backup, 5 for
                        // restore) and never lowered, so a later state set elsewhere is kept.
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
                // Backup transfer fills 30 to 100 percent and restore transfer fills 0 to 70. For
                // example, size 50 of totalSize 100 gives 65 for backup and 35 for restore.
                progress = (int) ((float) size / item.totalSize * 70.0F) + 30;
            } else {
                progress = (int) ((float) size / item.totalSize * 70.0F);
            }
            // Nothing is sent when the whole percent is unchanged. item.transferSize has already
            // been updated by getSize, though.
            if (item.getProgress() == progress) {
                return;
            }
            item.setProgress(progress);
            NASBackupDataCenter.getInstance().notifyProgressChange();
            // The overall task progress is not updated while the task is suspended, aborted,
            // failed, or in the backup-died or error state. The item's own progress is still sent.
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
                // For the sms and contacts database items (feature 1 or 2), the bytes sent are
                // scaled from the backup file size up to the item's total size. For example, 200
                // of a 400 byte file with totalSize 1000 reports 500. All other items add
                // resumeSize, so a resumed transfer continues from the bytes already sent.
                size = currentSize * item.totalSize / item.bakFileSize;
            } else {
                size = currentSize + item.resumeSize;
            }
            item.transferSize = size;
            return size;
        }

        private boolean onFinishPreCheck(TaskItem item, int code) {
            // A finish code of 204 is recorded as NAS_LOW_MEMORY_ERROR, both here and in the data
            // center.
            if (code == 204) {
                mErrorCode = NAS_LOW_MEMORY_ERROR;
                NASBackupDataCenter.getInstance().mErrorCode = NAS_LOW_MEMORY_ERROR;
                mNasTransferStateMachine.sendMessage(SM_SUSPEND_FAILED);
                return false;
            }
            // Code -10003 is not turned into a disconnect while an account-unbind error is
            // recorded, so the unbind error is kept.
            if (code == -10003 && NASBackupDataCenter.getInstance().mErrorCode != NAS_ACCOUNT_UNBIND_ERROR) {
                mErrorCode = NAS_DISCONNECTED_ERROR;
                NASBackupDataCenter.getInstance().mErrorCode = NAS_DISCONNECTED_ERROR;
                mNasTransferStateMachine.sendMessage(SM_SUSPEND_FAILED);
                return false;
            }
            // With no blocking code, the result depends only on whether the task id was known.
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
            // The pre-check runs before the null check so that codes 204 and -10003 still move the
            // machine to SM_SUSPEND_FAILED for an unknown task id. Only after that does a null
            // item stop here.
            if (!onFinishPreCheck(item, code)) {
                return;
            }
            // When onBackupSendEndFiles returns true, it has handled this finish completely.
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
                // The failure code is replaced by the recorded low-memory (25) or unbind (31)
                // cause, so the item reports that cause rather than the raw transfer code.
                if (NASBackupDataCenter.getInstance().mErrorCode == NAS_LOW_MEMORY_ERROR
                        || NASBackupDataCenter.getInstance().mErrorCode == NAS_LOCAL_LOW_MEMORY_ERROR) {
                    code = 25;
                } else if (NASBackupDataCenter.getInstance().mErrorCode == NAS_ACCOUNT_UNBIND_ERROR) {
                    code = 31;
                }
                // With Wi-Fi down or the NAS disconnected, the item error becomes 22 unless it is
                // the unbind code 31. The per-direction error handler is then skipped.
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
}
