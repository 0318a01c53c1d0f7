package com.miui.backup.nas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import com.miui.backup.BackupApp;
import com.miui.backup.NotificationUtils;
import com.miui.backup.R;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.dfs.NASVFileOperationUtils;
import com.miui.backup.service.IBRService;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.MiStatUtils;
import com.xiaomi.dist.file.client.kit.manager.VFile;
import com.xiaomi.dist.file.client.kit.utils.Result;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import util.StateMachine;

/**
 * Service that runs a NAS backup or restore through NASTransferStateMachine. The states read and
 * write this service's fields only through a weak reference, so a pending state callback never
 * keeps the service alive.
 */
public class NASTransferService extends Service {
    private NotificationManager mNotificationManager = null;
    /**
     * Static, so it is shared across service instances. SuspendState and SuspendFailState read it
     * to choose between cancelling uploads and cancelling downloads. recordOnePoint reads
     * BackupApp.mIsBackupTask instead, so the two flags drive different decisions.
     */
    private static boolean mIsBackupTask = true;

    private int mTaskState = -1;
    private int mBackupState = -1;
    private int mErrorCode = -1;

    private boolean mIsWifiClosed = false;

    private ConnectPinHandler mConnectPinHandler;

    private boolean isDestroy = false;

    /**
     * Starts at construction so the ten-minute check in SuspendState always has a base. Each entry
     * into a suspend state resets it.
     */
    private long mEnteringSuspendTime = System.currentTimeMillis();

    private NASTransferStateMachine mNasTransferStateMachine;

    private IBRService mBRService;


    private class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            // A disconnect sets mIsWifiClosed and sends message 8 to the state machine. The
            // SuspendState and SuspendFailState switches have no case for 8.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null && (info.getState().equals(NetworkInfo.State.DISCONNECTED))) {
                    LogUtils.d("NASTransferService", "wifi has disconnected");
                    mIsWifiClosed = true;
                    mNasTransferStateMachine.sendMessage(8);
                }
                else if (info != null && info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    LogUtils.d("NASTransferService", "wifi connected");
                    mIsWifiClosed = false;
                }
            }

        }
    }

    /**
     * Resumes one item's download from NAS on its own thread. It holds the service weakly so a
     * queued task never keeps a destroyed service alive. Each failure path sets item.error and
     * nasTaskState 9 before returning.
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
            // With the service gone, the error is recorded only on the item, because there is
            // nothing to notify through.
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
                // Only the immediate parent directory is created. A failure is logged and the
                // download still goes ahead.
                if (!(new File(dest).exists()) && !(new File(dest).mkdir())) {
                    LogUtils.e("NASTransferService", "mkdir parentFile error");
                }
                // Resume offset is the length of the partial local file. For example, a 4096-byte
                // leftover resumes at byte 4096; with no file the download starts at 0.
                long position = 0;
                if (targetFile.exists()) {
                    position = targetFile.length();
                }

                // Splits at the last separator, so "a/b/c.db" gives virtualPath "a/b" and fileName
                // "c.db". A path with no separator makes substring(0, -1) throw, and the catch
                // below turns that into error 1.
                String virtualPath = remoteFilePath.substring(0,
                        remoteFilePath.lastIndexOf(File.separator));
                String fileName = remoteFilePath.substring(
                        remoteFilePath.lastIndexOf(File.separator) + 1);

                VFile vFile = DistFileClientService.getInstance().mDistFileClient.getVFile(
                        DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath()
                                + File.separator + virtualPath);
                List<VFile> vFiles = NASVFileOperationUtils.list(vFile, 1);
                // An empty listing ends the item unless the service is already destroyed.
                // Otherwise the error depends on whether the data center's code is 19, and the
                // item is queued on pendingUploadQueue.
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
                // There is no break, so when several entries share the display name, the last one
                // wins.
                for (int i = 0; i < vFiles.size(); i++) {
                    if (vFiles.get(i).getDisplayName().equals(fileName)) {
                        vFile = vFiles.get(i);
                        isNameMatched = true;
                    }
                }

                // Same requeue as the empty listing, but with error 7 in place of 22 when the data
                // center's code is not 19.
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
                // Space is checked against the full remote size, not the bytes still missing after
                // the resume position.
                if (!service.checkMemory(vFile.getFileSize())) {
                    LogUtils.e("NASTransferService", "checkMemory fail return");
                    item.error = 25;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature,
                            item.error);
                    return;
                }

                item.resumeSize = position;

                // The old transfer id is dropped from the shared map before a new download starts,
                // so no stale id keeps pointing at this item's index.
                if (!item.transferTaskId.isEmpty()) {
                    NASBackupDataCenter.getInstance().SafeTaskIdMapRemove(item.transferTaskId);
                }

                // Abort is checked only here, just before the download starts. An abort that
                // arrives after this point is not seen by this thread.
                if (service.mTaskState == 3) {
                    LogUtils.e("NASTransferService", "service in abort state return");
                    item.error = 1;
                    item.nasTaskState = 9;
                    service.notifyItemTaskError(item.packageName, item.feature, item.error);
                    return;
                }

                LogUtils.d("NASTransferService", "redownload from nas");
                // await(5000L) bounds how long this thread blocks for the start result. On success
                // the result data is the new transfer task id.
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
                        // Maps the new transfer id to the item's index so later lookups by
                        // transfer id find this item.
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
     */
    private static class NASTransferStateMachine extends StateMachine {
        /**
         * Static, so every NASTransferStateMachine instance shares it. Each constructor replaces
         * it and onQuitting clears it. After that, every state finds null and returns early
         * without acting.
         */
        private static WeakReference<NASTransferService> mNASTransferServiceWeakReference;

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

        static private class DefaultState extends util.State {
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

        static private class SuspendFailState extends util.State {
            private static final int SM_WEAK_PINE = 0;
            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;
            private Handler handler;
            private Runnable runnable;

            private SuspendFailState(NASTransferStateMachine stateMachine) {
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
                // Runs on the main looper. An SM_WEAK_PINE message reposts itself every 60000 ms
                // until stopTimer clears the handler.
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
                    nasTransferService.mEnteringSuspendTime = System.currentTimeMillis();
                    try {
                        nasTransferService.mBRService.setSuspendState(true);
                    }
                    catch (RemoteException remoteException) {
                        LogUtils.e("NASTransferService", "RemoteException: ", remoteException);
                    }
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


                // Task state 1 is stored both here and in the data center before listeners are
                // told.
                nasTransferService.mTaskState = 1;
                NASBackupDataCenter.getInstance().mTaskState = nasTransferService.mTaskState;
                nasTransferService.notifTaskStateChanged(nasTransferService.mBackupState, nasTransferService.mTaskState,
                        nasTransferService.mErrorCode);

                // After 24 hours, message 7 moves the machine to ErrorState unless exit removes
                // the runnable first.
                startTimer();

                recordOnePoint(nasTransferService);

            }

            /**
             * Records a pause reason chosen by mErrorCode (18, 12, or anything else), then counts
             * one manual-retry event on every entry.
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

            @Override
            public void exit() {
                NASTransferStateMachine machine = mStateMachineWeakReference.get();
                NASTransferService nasTransferService = mNASTransferServiceWeakReference.get();
                if (machine == null || nasTransferService == null) {
                    return;
                }
                // Clears pending pings. stopTimer then clears both the repeating message and the
                // 24-hour give-up.
                if (nasTransferService.mConnectPinHandler != null) {
                    nasTransferService.mConnectPinHandler.removeCallbacksAndMessages(null);
                }
                stopTimer();
            }

            @Override
            public boolean processMessage(Message msg) {
                NASTransferStateMachine machine = mStateMachineWeakReference.get();
                NASTransferService nasTransferService = mNASTransferServiceWeakReference.get();
                if (machine == null || nasTransferService == null) {
                    return false;
                }
                switch (msg.what) {
                    case 1:
                        machine.transitionTo(machine.mConnectedState);
                        break;
                    case 3:
                        machine.transitionTo(machine.mAbortState);
                        break;
                    case 4:
                        machine.transitionTo(machine.mRunningState);
                        break;
                    case 7:
                        machine.transitionTo(machine.mErrorState);
                        break;
                    default:
                        break;
                }
                // Returns true for every message, so codes without a case are consumed here.
                return true;
            }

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
                        machine.sendMessage(7);
                    }
                };
                handler.postDelayed(runnable, 24 * 60 * 60 * 1000); // give up after 24 hours without a manual retry
            }

            private void stopTimer() {
                // removeCallbacksAndMessages(null) drops the repeating message and the give-up
                // runnable together. Nothing is removed if startTimer never ran.
                if (runnable != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        }

        static private class SuspendState extends util.State {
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
                // A finished task is not suspended: there is no remote flag, no cancel and no
                // notification change.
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
                // Resets the base for the ten-minute check in processMessage, so the window counts
                // from this entry.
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

                // Task state 8 is published to the data center and to listeners before the
                // notification is swapped.
                nasTransferService.mTaskState = 8;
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
                        Message message = Message.obtain();
                        message.what = 0;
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
                switch (msg.what) {
                    case 1:
                        machine.transitionTo(machine.mConnectedState);
                        break;
                    case 2:
                        // Message 2 moves to SuspendFailState only when more than 600000 ms have
                        // passed since entering. For example, a message 5 minutes after entry is
                        // ignored, and one 11 minutes after entry moves the machine.
                        long now = System.currentTimeMillis();
                        LogUtils.d("NASTransferService", "deal the SM_SUSPEND_FAILED");
                        if (now - nasTransferService.mEnteringSuspendTime > 10 * 60 * 1000) {
                            LogUtils.d("NASTransferService", "deal the SM_SUSPEND_FAILED\uff0c" +
                                    " and turn to mSuspendFailState");

                            machine.transitionTo(machine.mSuspendFailState);
                        }
                        break;
                    case 3:
                        MiStatUtils.recordParamsEvent("click", "button_type", "\u53d6\u6d88");
                        machine.transitionTo(machine.mAbortState);
                        break;
                    case 4:
                        machine.transitionTo(machine.mRunningState);
                        break;
                    case 5:
                        machine.transitionTo(machine.mBackupDiedState);
                        break;
                    case 7:
                        machine.transitionTo(machine.mErrorState);
                        break;
                    default:
                        break;
                }
                return false;
            }
        }

        /**
         * States are registered flat. The service reference is set after setup, and it replaces
         * the one shared by all instances.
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

        @Override
        protected void onQuitting() {
            // Clearing the shared reference makes every state's enter, exit and processMessage
            // return early from now on.
            LogUtils.d("NASTransferService", "NASTransferStateMachine onQuitting");
            mNASTransferServiceWeakReference.clear();
            super.onQuitting();
        }
    }
}
