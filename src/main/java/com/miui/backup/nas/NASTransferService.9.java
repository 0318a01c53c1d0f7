package com.miui.backup.nas;

import android.app.NotificationManager;
import android.app.Service;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import com.miui.backup.BackupApp;
import com.miui.backup.NotificationUtils;
import com.miui.backup.R;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.auto.AutoBackup;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.service.IBRService;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.MiStatUtils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import util.StateMachine;

public class NASTransferService extends Service {

    private IBinder mRemoteBinder;
    private IBRService mBRService;

    private static boolean mIsBackupTask = true;

    private DiedCallbackList<INASTransferServiceListener> mDiedCallbackList;
    private NASTransferStateMachine mNasTransferStateMachine;
    private NotificationManager mNotificationManager;

    /**
     * -1 marks state, backup state and error code as not yet set; the states overwrite them as the
     * task progresses.
     */
    private int mTaskState = -1;
    private int mBackupState = -1;
    private int mErrorCode = -1;
    private boolean mIsTaskResumed = false;
    private final RemoteCallbackList<INASTransferServiceListener> mRemoteCallbackList = new RemoteCallbackList<>();

    /**
     * Every state holds only weak references to the machine and the service, and swallows messages
     * (returns true) once the machine reference is cleared.
     */
    private static class NASTransferStateMachine extends StateMachine {
        private final InitializingState mInitializingState = new InitializingState(this);
        private final RunningState mRunningState = new RunningState(this);
        private final AbortState mAbortState = new AbortState(this);

        private final ErrorState mErrorState = new ErrorState(this);
        /**
         * This field is static, so all machines share it. States call get() and return early on
         * null instead of keeping the service alive.
         */
        private static WeakReference<NASTransferService> mNASTransferServiceWeakReference;

        private static class DefaultState extends util.State {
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

        private static class ConnectedState extends util.State {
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

                service.mIsTaskResumed = true;
                try {
                    // Both branches clear the suspend state. The flag read here is this class's
                    // static mIsBackupTask, while the other states read BackupApp.mIsBackupTask.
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

                // State 6 with error 0 is written to both the service and the data center before
                // listeners are told, so both report the same values.
                service.mTaskState = 6;
                NASBackupDataCenter.getInstance().mTaskState = 6;
                service.mErrorCode = 0;
                NASBackupDataCenter.getInstance().mErrorCode = 0;

                service.notifTaskStateChanged(service.mBackupState, service.mTaskState, service.mErrorCode);
                // Message 4 is handled by processMessage below and moves to RunningState. Messages
                // already queued ahead of it, such as 3 or 7, are handled first.
                transferStateMachine.sendMessage(4);
            }

            @Override
            public void exit() {
                super.exit();
            }

            @Override
            public boolean processMessage(Message msg) {
                NASTransferStateMachine transferStateMachine = mStateMachineWeakReference.get();
                // A cleared reference means the machine is being torn down, so the message is
                // consumed here rather than passed on.
                if (transferStateMachine == null) {
                    return true;
                }
                switch (msg.what) {
                    case 4:
                        transferStateMachine.transitionTo(transferStateMachine.mRunningState);
                        break;
                    case 3:
                        transferStateMachine.transitionTo(transferStateMachine.mAbortState);
                        break;
                    // Message 7 also comes from quitSuspendState() and from ConnectPinHandler's
                    // message 1.
                    case 7:
                        transferStateMachine.transitionTo(transferStateMachine.mErrorState);
                        break;
                    default:
                        break;
                }
                return false;
            }
        }


        private static class BackupDiedState extends util.State {
            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;

            private BackupDiedState(NASTransferStateMachine stateMachine){
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
            }
            @Override
            public void enter() {
                LogUtils.d("NASTransferService", "entering BackupDiedState");
                // Set before the null checks so the data center reflects state 4 even if the
                // service is gone.
                NASBackupDataCenter.getInstance().mTaskState = 4;
                NASTransferStateMachine transferStateMachine = mStateMachineWeakReference.get();
                NASTransferService service = mNASTransferServiceWeakReference.get();
                if (transferStateMachine == null || service == null) {
                    return;
                }
                service.mTaskState = 4;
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

        private static class AbortState extends util.State {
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

                service.mTaskState = 3;
                service.mErrorCode = 3;
                NASBackupDataCenter.getInstance().mTaskState = 3;
                NASBackupDataCenter.getInstance().mErrorCode = 3;
                NASBackupDataCenter.getInstance().notifyTaskStateChange();

                // Listeners are told about the abort before the NAS table is reset and the task is
                // torn down.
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

                // As in ErrorState, only connect type 1 sends the machine back to the initializing
                // state.
                if (DistFileClientService.getInstance().mConnectType == 1) {
                    transferStateMachine.transitionTo(transferStateMachine.mInitializingState);
                }

                MiStatUtils.recordParamsEvent("backup_failed", "fail_reason", "手动取消");
                // The working flag is cleared last, after stopSelf() and any transition.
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

        private static class ErrorState extends util.State {
            private final WeakReference<NASTransferStateMachine> mStateMachineWeakReference;

            private ErrorState(NASTransferStateMachine stateMachine){
                mStateMachineWeakReference = new WeakReference<>(stateMachine);
            }

            public void updateItemErrorStatus(NASTransferService service, int error) {
                for(int i = 0; i < NASBackupDataCenter.getInstance().TaskItemsSet.size(); i++) {
                    TaskItem item = NASBackupDataCenter.getInstance().TaskItemsSet.get(i);

                    // Items not yet in state 9, and items in state 9 still holding error 0, take
                    // the new error; an item already in state 9 with a nonzero error keeps it. For
                    // example, an item at state 9 with error 5 stays at 5, while an item at state
                    // 2 becomes state 9 with the given error.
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
                // The data center's state is written before the null checks, so it is recorded
                // even if the service or state machine has already been collected.
                NASBackupDataCenter.getInstance().mTaskState = 7;
                NASTransferStateMachine transferStateMachine = mStateMachineWeakReference.get();
                NASTransferService service = mNASTransferServiceWeakReference.get();
                if (transferStateMachine == null || service == null) {
                    return;
                }
                // Temp-file cleanup runs on its own thread so it does not block this enter(). It
                // can still be running after stopSelf() and the transition below.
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
                service.mTaskState = 7;
                // Error code 19 maps every open item to error 31; otherwise items get error 22
                // only when the NAS link is down. If neither holds, item states are left alone.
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
                // stopForeground(true) removes the progress notification. The failure notification
                // is posted under a different id, so the cancel on the previous line does not
                // remove it.
                service.stopForeground(true);
                service.mNotificationManager.cancel(R.string.auto_backup_all_user_apps);
                service.mNotificationManager.notify(R.string.apps_item_desc,
                        NotificationUtils.buildCancelNotification(service, ProgressPageActivity.class,
                                NASBackupDataCenter.getInstance().mBackupState, NASBackupDataCenter.getInstance().mTaskState,
                                NASBackupDataCenter.getInstance().mErrorCode));
                service.stopSelf();

                // The state machine returns to the initializing state only when the connect type
                // is 1; otherwise it stays in ErrorState, which handles no messages.
                if (DistFileClientService.getInstance().mConnectType == 1) {
                    transferStateMachine.transitionTo(transferStateMachine.mInitializingState);
                }

                // As in AbortState, the working flag is cleared after all other teardown.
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
    }

    /**
     * Message 0 retries the NAS connection, and message 1 pushes the state machine into its error
     * path with message 7. Other message codes are ignored.
     */
    private static class ConnectPinHandler extends Handler {
        private WeakReference<NASTransferService> weakReference;

        ConnectPinHandler(NASTransferService service, Looper looper) {
            super(looper);
            weakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            NASTransferService service = weakReference.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case 0: {
                    LogUtils.d("NASTransferService", "nas device Reconnect");
                    // The retry is counted even when the device turns out to be connected already
                    // and no reconnect is made.
                    if (BackupApp.mIsBackupTask) {
                        MiStatUtils.recordCountEvent("backup_automatic_retry");
                    }else {
                        MiStatUtils.recordCountEvent("restore_automatic_retry");
                    }
                    if (!DistFileClientService.getInstance().mNASisConnected) {
                        DistFileClientService.getInstance().nasDeviceReconnect();
                    }
                    break;
                }
                case 1:
                    service.mNasTransferStateMachine.sendMessage(7);
                    break;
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
            NASTransferService service = weakReference.get();
            if (service == null) {
                return;
            }
        }

    }

    /**
     * The binder stub holds the service weakly, because remote clients can keep the stub alive
     * after the service is destroyed. Each call becomes a no-op once the service is gone.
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

        @Override
        public void registerFakeListener(INASTransferServiceListener listener) throws RemoteException {
            LogUtils.d("NASTransferService", "registerFakeListener: " + listener);
            NASTransferService service = mServiceWeakReference.get();
            if (service != null) {
                // The listener goes into both lists, and only mDiedCallbackList stops the service
                // when the listener's process dies.
                service.mDiedCallbackList.register(listener);
                service.mRemoteCallbackList.register(listener);
                // Only the most recently registered listener's binder is kept; a later
                // registration replaces it.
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
                // Cleared regardless of whether other listeners remain registered.
                service.mRemoteBinder = null;
            }
        }

        @Override
        public List<TaskItem> getNASTaskItems() throws RemoteException {
            LogUtils.d("NASTransferService", "getNASTaskItem size: " + NASBackupDataCenter.getInstance().TaskItemsSet.size());
            // The copy is shallow: the caller gets its own list, but the TaskItem objects are the
            // same ones the data center holds.
            return new ArrayList<>(NASBackupDataCenter.getInstance().TaskItemsSet);
        }

        @Override
        public void abortNASTask() throws RemoteException{
            LogUtils.d("NASTransferService", "abortNASTask");
            NASTransferService service = mServiceWeakReference.get();
            if (service != null) {
                LogUtils.d("NASTransferService", "send SM_ABORT");
                service.mNasTransferStateMachine.sendMessage(3);
            }

        }

        @Override
        public void quitSuspendState() throws RemoteException {
            LogUtils.d("NASTransferService", "abortNASTask");
            NASTransferService service = mServiceWeakReference.get();
            if (service != null) {
                service.mNasTransferStateMachine.sendMessage(7);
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
            LogUtils.d("NASTransferService", "notifyLowMemoryTaskContinue");
            NASTransferService service = mServiceWeakReference.get();
            if (service == null) {
                return;
            }
            // Message 1 is sent to whichever state is current. States that do not handle it return
            // false.
            service.mNasTransferStateMachine.sendMessage(1);
        }

    }
    /**
     * Any registered listener dying stops the whole service, not just that listener's
     * registration.
     */
    private class DiedCallbackList<E extends IInterface> extends RemoteCallbackList {
        @Override
        public void onCallbackDied(IInterface callback) {
            // The unchecked cast is needed because the raw RemoteCallbackList passes a plain
            // IInterface.
            super.onCallbackDied((E) callback);
            LogUtils.i("NASTransferService", "onCallbackDied !!!!!!!!!!!! stopSelf !!!!");
            stopSelf();
        }
    }
}
