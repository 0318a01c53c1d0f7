package com.miui.backup.nas;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.miui.backup.AccountChangedReceiver;
import com.miui.backup.BackupApp;
import com.miui.backup.R;
import com.miui.backup.bean.BRServiceDataHolder;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.dfs.NASVFileOperationUtils;
import com.miui.backup.service.IBRService;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.MiStatUtils;
import com.xiaomi.dist.file.client.kit.manager.VFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NASTransferService extends Service {

    private IBRService mBRService;
    private DiedCallbackList<INASTransferServiceListener> mDiedCallbackList;
    private PowerManager.WakeLock mWakeLock;
    private PowerManager.WakeLock mScreenOnWakeLock;
    private PowerManager.WakeLock mScreenDimWakeLock;
    private String mDescriptorPath = "";

    private NotificationManager mNotificationManager;
    private NASTransferHandler mNasTransferHandler;
    private ConnectPinHandler mConnectPinHandler;

    private WifiReceiver mWifiReceiver;
    private HandlerThread mNasStateMachineThread;
    private NASTransferStateMachine mNasTransferStateMachine;
    private AccountChangedReceiver.AccountChangeCallBack mAccountChangeCallBack;

    private ExecutorService workExecutor;
    private TaskItem POISON_PILL;
    private int mErrorCode;
    private boolean isDestroy;


    /**
     * POISON_PILL is put into the pending upload queue on destroy so that worker threads blocked on it can finish.
     */
    public NASTransferService() {
        POISON_PILL = new TaskItem("0", 0);
        mErrorCode = -1;
        bindCount = 0;
        isDestroy = false;
    }

    private class WifiReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = (NetworkInfo) intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A null NetworkInfo, and states other than CONNECTED or DISCONNECTED, leave
                // mIsWifiClosed unchanged. WIFI_STATE_CHANGED and CONNECTIVITY_ACTION broadcasts
                // are also received but not handled.
                if (info != null && info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    LogUtils.d("NASTransferService", "wifi has disconnected");
                    mIsWifiClosed = true;
                    mNasTransferStateMachine.sendMessage(8);
                } else if (info != null && info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    LogUtils.d("NASTransferService", "wifi connected");
                    mIsWifiClosed = false;
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        LogUtils.d("NASTransferService", "onCreate");
        super.onCreate();
        // The working flag starts as false for every new instance.
        // isNASServiceWorkingFromPreference also requires the service to appear in the running
        // list.
        setNASTransferServiceWorkingPreference(this, false);
        DistFileClientService.getInstance().registerObserver(distFileClientServiceObserver);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNasStateMachineThread = new HandlerThread("TransferStateMachine");
        mNasStateMachineThread.start();
        mNasTransferStateMachine = new NASTransferStateMachine(this, mNasStateMachineThread.getLooper());
        mNasTransferStateMachine.start();
        mDiedCallbackList = new DiedCallbackList<>();
        // Flag 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU on and lets the screen
        // turn off.
        mWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(1, "NASBackup");
        mScreenOnWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "NASBackupScreenOn");
        mScreenDimWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "NASBackupScreenDim");
        // Not reference counted, so one release() frees the lock no matter how many acquire()
        // calls came before.
        mWakeLock.setReferenceCounted(false);
        mScreenOnWakeLock.setReferenceCounted(false);
        mScreenDimWakeLock.setReferenceCounted(false);
        mNasTransferHandler = new NASTransferHandler(this, Looper.getMainLooper());
        mConnectPinHandler = new ConnectPinHandler(this, Looper.getMainLooper());
        mWifiReceiver = new WifiReceiver();
        registerWifiReceiver();
        // Core and maximum size are both 8, and the LinkedBlockingQueue is unbounded. Extra tasks
        // wait in the queue instead of being rejected, so in practice rejection happens only after
        // shutdown(). A rejected task is only logged and never runs.
        workExecutor = new ThreadPoolExecutor(8, 8, 0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                Executors.defaultThreadFactory(),
                (r, executor) -> {
                    String reason = analyzeRejectionReason(r, executor);
                    LogUtils.e("NASTransferService", "Task rejected" + r.toString() + " reason: " + reason + "execute: " + executor);
                });
        // The error code is stored locally and in NASBackupDataCenter before message 7 is sent, so
        // the state machine can read it when it handles the message.
        mAccountChangeCallBack = () -> {
            LogUtils.d("NASTransferService", "onAccountChanged");
            if (mBRService != null) {
                try {
                    mBRService.abortBackupAndRestore();
                } catch (RemoteException e) {
                    LogUtils.e("NASTransferService", "abort BRService error", e);
                }
            }
            mErrorCode = 19;
            NASBackupDataCenter.getInstance().mErrorCode = mErrorCode;
            mNasTransferStateMachine.sendMessage(7);
        };
        AccountChangedReceiver.setAccountChangeCallBackup(mAccountChangeCallBack);
        // The queues are created only if missing. Queues held by the singleton across service
        // instances are reused, not replaced.
        if (NASBackupDataCenter.getInstance().pendingUploadQueue == null) NASBackupDataCenter.getInstance().pendingUploadQueue = new LinkedBlockingQueue<>();
        if (NASBackupDataCenter.getInstance().pendingRestoreQueue == null) NASBackupDataCenter.getInstance().pendingRestoreQueue = new LinkedBlockingQueue<>();
    }

    /**
     * The checks run in order and the first match wins. Capacity is reported as size plus
     * remainingCapacity, e.g. 3 queued + 0 remaining = 3. With the unbounded queue used here,
     * remainingCapacity is never 0.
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
     * Items are copied into a new ArrayList, so the intent carries a snapshot of TaskItemsSet.
     * Backup always sends an empty descriptor dir; restore sends mDescriptorPath.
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
     * Static, so the backup/restore choice outlives each service instance. It selects both the
     * extras sent to the BR service and the error strings.
     */
    private static boolean mIsBackupTask = true;

    public static boolean isNASServiceWorkingFromPreference(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.miui.backup.service.NASTransferService_preferences", MODE_PRIVATE);
        boolean working = sharedPreferences.getBoolean("pref_key_isworking", false);
        if (!working) {
            LogUtils.d("NASTransferService", "isNASServiceWorkingFromPreference false");
            return false;
        }

        // Requires both the stored flag and a live NASTransferService entry in this package. A
        // stale true left behind by a killed process returns false here.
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
     * Writes only when mConnectType is 1. For any other connect type, the stored flag keeps
     * whatever value it had before.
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
     * Holds the service weakly so messages still queued on the main looper do not keep a destroyed
     * service alive. If the service was collected, the message is dropped.
     */
    private static class NASTransferHandler extends Handler {
        private WeakReference<NASTransferService> weakReference;

        NASTransferHandler(NASTransferService service, Looper looper) {
            super(looper);
            weakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            NASTransferService nasTransferService = weakReference.get();
            if (nasTransferService == null) return;

            int what = msg.what;
        }
    }

    /**
     * When any registered listener's process dies, the whole service stops, not just that
     * callback.
     */
    private class DiedCallbackList<E extends IInterface> extends RemoteCallbackList {

        @Override
        public void onCallbackDied(IInterface callback) {
            super.onCallbackDied(callback);
            LogUtils.i("NASTransferService", "onCallbackDied !!!!!!!!!!!! stopSelf !!!!");
            stopSelf();
        }
    }

    private static class ConnectPinHandler extends Handler {
        private WeakReference<NASTransferService> weakReference;

        ConnectPinHandler(NASTransferService service, Looper looper) {
            super(looper);
            weakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            NASTransferService nasTransferService = weakReference.get();
            if (nasTransferService == null) {
                return;
            }
            switch(msg.what) {
                case 0:
                    LogUtils.d("NASTransferService", "nas device Reconnect");
                    if (BackupApp.mIsBackupTask) {
                        MiStatUtils.recordCountEvent("backup_automatic_retry");
                    } else {
                        MiStatUtils.recordCountEvent("restore_automatic_retry");
                    }
                    // Reconnects only if the device is not already connected, so repeated retry
                    // messages do not start a second reconnect. The retry event is still counted
                    // each time.
                    if (!DistFileClientService.getInstance().mNASisConnected) {
                        DistFileClientService.getInstance().nasDeviceReconnect();
                    }
                    break;

                case 1:
                    nasTransferService.mNasTransferStateMachine.sendMessage(7);
                    break;
            }
        }

    }

    /**
     * remoteFilePath must contain File.separator; otherwise lastIndexOf returns -1 and
     * substring(0, -1) throws. Example: "a/b/c.bin" lists directory "<device root>/a/b" and looks
     * for "c.bin".
     */
    private boolean checkMd5(TaskItem item) {
        String md5 = item.md5;
        String remoteFilePath = item.remoteFilePath;
        String remoteDirPath = remoteFilePath.substring(0, remoteFilePath.lastIndexOf(File.separator));
        VFile vRemoteDir = DistFileClientService.getInstance().mDistFileClient.getVFile(DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + remoteDirPath);
        String remoteFileName = remoteFilePath.substring(remoteFilePath.lastIndexOf(File.separator) + 1);
        List<VFile> vRemoteFileList = NASVFileOperationUtils.list(vRemoteDir, 1);
        // The first entry whose display name matches decides the result. If the file is absent
        // from the listing, the result is false, the same as a hash mismatch.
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
     * There are three outcomes: null if the path is missing or not a regular file, "" on an I/O or
     * algorithm error, and otherwise a 32-character lowercase hex digest. Callers must treat null
     * and "" as different failures.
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
                // Masking with 0xFF keeps negative bytes from sign-extending: -1 gives "ff", not
                // "ffffffff". A single digit is left-padded, e.g. 0x0A becomes "0a".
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
     * Codes not listed here return 0, which is not a valid string resource. Wording for backup or
     * restore follows the static mIsBackupTask.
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

    /**
     * Called when the system's foreground-service time limit for this start is reached. The
     * service stops instead of continuing past the limit.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d("NASTransferService", "NasTransferService onDestroy: bind count"+bindCount);
        // The state machine is quit and nulled before later steps run. Any callback that still
        // sends to mNasTransferStateMachine after this point would hit null.
        mNasTransferStateMachine.quit();
        mNasStateMachineThread.quit();
        mNasTransferStateMachine = null;
        mNasStateMachineThread = null;
        unbindBRService();
        AccountChangedReceiver.removeAccountChangeCallBack(mAccountChangeCallBack);
        if (DistFileClientService.getInstance().mConnectType == 1) {
            setNASTransferServiceRunningByNASApp(BackupApp.getAppContext(), false);
        }
        // One poison pill per worker thread: the pool at onCreate has exactly 8 threads, and each
        // worker blocked on pendingUploadQueue takes one pill and exits. If the pool size changes,
        // this count must change with it, or some workers stay blocked.
        for (int i = 0; i < 8; i++) {
            NASBackupDataCenter.getInstance().pendingUploadQueue.add(POISON_PILL);
        }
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
        // This runs after the pills are queued. shutdown() still runs work already submitted, so
        // workers can drain the queue up to their pill. Anything submitted after this reaches the
        // rejection handler.
        workExecutor.shutdown();
        DistFileClientService.getInstance().unregisterObserver(distFileClientServiceObserver);
        checkServiceStatusImmediately();

        // Posted on the main looper, so the log runs 3000 ms later even though this instance is
        // already destroyed.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            checkServiceStatusDelayed();
        }, 3000);
        // Resets the app-wide direction flag to backup. It is separate from this class's static
        // mIsBackupTask, which is left unchanged.
        BackupApp.mIsBackupTask = true;
        isDestroy = true;
        // Leftover task items are copied into BRServiceDataHolder before dataCenterClear below.
        // Moving this after the clear would hand over an empty set.
        if (!NASBackupDataCenter.getInstance().TaskItemsSet.isEmpty()) {
            ArrayList<TaskItem> list = new ArrayList<>(NASBackupDataCenter.getInstance().TaskItemsSet);
            BRServiceDataHolder.getInstance().setTaskItems(list);
        }
        NASBackupDataCenter.getInstance().dataCenterClear();


    }


    private void checkServiceStatusImmediately() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean found = false;
        // Integer.MAX_VALUE asks for the whole list. This only logs whether the class name is
        // still present right after teardown.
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
        // The reference is cleared even if unregistering throws, so a second call does nothing.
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

    private boolean mIsAutoBackup = false;
    private int bindCount = 0;

    private void abortNASTransferTask() {
        if (mBRService != null) {
            try {
                mBRService.abortBackupAndRestore();
            } catch (RemoteException e) {
                LogUtils.e("NASTransferService", "abort BRService error", e);
            }
        }
        // Cancels and removes every tracked transfer id. The upload or download direction comes
        // from BackupApp.mIsBackupTask, not this class's flag.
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

}
