/*
 * Android service that runs one backup or restore task at a time on a background HandlerThread,
 * with a second HandlerThread for cancellation so a cancel request is handled while the first
 * thread is still inside the task. Clients bind for a local binder, or for the proxy binder with
 * the proxy action, hand over a task through pendingTask or executeTask, and poll progress through
 * getters that delegate to the current task. startExecuteTask takes a wake lock and posts to the
 * worker, which runs the task, does flash-restore cleanup, clears the running flag, refreshes the
 * notification and releases the lock. Notifications appear only while the UI reports itself in the
 * background.
 */
package com.miui.backup;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import com.miui.backup.proxy.BackupProxy;
import com.miui.backup.ui.ProgressPageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import miui.os.Shell;

public class BackupService extends Service {
    private final String TAG = BackupService.class.getSimpleName();
    private final int FOREGROUND_NOTIF_ID = 2000;

    public class LocalBinder extends Binder {
        public BackupService getService() {
            return BackupService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Volatile because the worker thread clears it while bound clients read it.
     */
    private volatile boolean mIsTaskRunning;
    private BackupRestoreTask mTask;
    private NotificationManager mNM;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Set through switchToBackground; only while it is true are progress and finished
     * notifications posted.
     */
    private boolean mIsRunningBackground;
    private boolean mIsTaskCancel;

    private ServiceHandler mServiceHandler = null;
    private Looper mServiceLooper = null;
    private Looper mCancelLooper = null;
    private CancelHandler mCancelHandler = null;


    private final int NM_FINISHED = 1;
    private final int NM_PROGRESS = 2;

    @Override
    public IBinder onBind(Intent intent) {
        IBinder result;
        // The proxy action gets the binder of the BackupProxy instance; every other bind gets the
        // in-process LocalBinder.
        if ("miui.intent.action.BACKUP_PROXY_SERVICE".equals(intent.getAction())) {
            Log.i(TAG, "request proxy");
            BackupProxy proxy = BackupProxy.getInstantce(BackupService.this);
            result = proxy.asBinder();
        } else {
            result = mBinder;
        }
        return result;
    }

    @Override
    public void onCreate() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        HandlerThread backupRestoreThread = new HandlerThread("BackupService_execute",
                Process.THREAD_PRIORITY_BACKGROUND);
        backupRestoreThread.start();
        mServiceLooper = backupRestoreThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // Cancellation gets its own thread because the execute thread is blocked in task.execute
        // until the task ends, so a cancel queued there would run too late.
        HandlerThread cancelThread = new HandlerThread("BackupService_cancel",
        Process.THREAD_PRIORITY_BACKGROUND);
        cancelThread.start();
        mCancelLooper = cancelThread.getLooper();
        mCancelHandler = new CancelHandler(mCancelLooper);
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a sticky restart can deliver, skips the flash restore and only
        // re-enters the foreground.
        if (intent!= null && "miui.intent.action.FLASH_RESTORE".equals(intent.getAction())) {
            startFlashRestoreTask(intent);
            intent.setAction("");
        }
        startForeground(FOREGROUND_NOTIF_ID,
                new Notification.Builder(BackupService.this).build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mServiceLooper.quit();
        mCancelLooper.quit();
    }

    public void switchToForeground() {
        mIsRunningBackground = false;
        if (mIsTaskRunning) {
            updateNotification();
        } else {
            // With no task running there is nothing to show, so any leftover progress or finished
            // notification is removed.
            clearAllNotifications();
        }
    }

    public void switchToBackground() {
        mIsRunningBackground = true;
        if (mIsTaskRunning) {
            updateNotification();
        }
    }

    private void startFlashRestoreTask(Intent intent) {
        // Ignored while another task runs; the flash restore is not queued behind it.
        if (!mIsTaskRunning) {
            BackupRestoreTask task = getTask(intent);
            if (task != null) {
                SysUtils.showNotification(this, R.drawable.notification,
                        getString(R.string.restore_progress), getString(R.string.local_app_name),
                        getString(R.string.restore_progress), null, true,
                        R.string.local_app_name);
                pendingTask(task);
                startExecuteTask();
            }
        }
    }

    private ArrayList<AppInfo> getAppInfo(HashSet<String> dataNames) {
        ArrayList<AppInfo> appInfos = null;
        // Returns null for a null or empty set; otherwise one checked entry of type 2 for each
        // SYSTEM_DATA entry whose file name is in the set, in SYSTEM_DATA order, so names not
        // listed there are dropped.
        if (dataNames != null && dataNames.size() != 0) {
            appInfos = new ArrayList<AppInfo>();
            for (int i = 0; i < Customization.SYSTEM_DATA.length; i++) {
                if (dataNames.contains(Customization.SYSTEM_DATA[i].mFileName)) {
                    AppInfo app = new AppInfo();
                    app.checked = true;
                    app.packageName = Customization.SYSTEM_DATA[i].mFileName;
                    app.dataDir = Customization.SYSTEM_DATA[i].mFilePath;
                    app.type = 2;
                    appInfos.add(app);
                }
            }
        }
        return appInfos;
    }

    private BackupRestoreTask getTask(Intent intent) {
        HashSet<String> dataNames = new HashSet<String>();
        dataNames.add("addressbook.store");
        dataNames.add("calllog.store");
        dataNames.add("sms.store");
        ArrayList<AppInfo> appInfos = getAppInfo(dataNames);
        // The work directory is /data/local/tmp/flash, the same directory restoreForMiFlash
        // removes after a task ends.
        BackupRestoreTask task = BackupRestoreTaskFactory
                        .createTask(this, appInfos, new File(getTmpDir(), "flash"), 1);
        return task;
    }

    /**
     * Accepts the task only when none is held or the held one is finished, resetting the
     * background and cancel flags for it; the short-circuit keeps isTaskFinished from reading a
     * null mTask. Returns whether it was accepted.
     */
    public synchronized boolean pendingTask(BackupRestoreTask task) {
        boolean running = false;
        if (!hasTask() || isTaskFinished()) {
            mIsRunningBackground = false;
            mIsTaskCancel = false;
            mTask = task;
            running = true;
        }
        return running;
    }

    /**
     * Queues the task and starts it; a task that is not accepted (another one still runs) is
     * dropped.
     */
    public void executeTask(BackupRestoreTask task) {
        if (pendingTask(task)) {
            startExecuteTask();
        }
    }

    public void startExecuteTask() {
        // The running flag is set before the message is posted, so a client polling right after
        // this call already sees the task as running; the wake lock keeps the CPU awake until
        // executeTask releases it.
        mWakeLock.acquire();
        mIsTaskRunning = true;
        Message msg = mServiceHandler.obtainMessage();
        mServiceHandler.sendMessage(msg);
    }

    /**
     * This and the getters below dereference mTask directly, so callers must check hasTask()
     * first.
     */
    public File getBackupRestoreDir() {
        return mTask.getBaseDir();
    }

    public void cancelTask() {
        // The flag is set at once, before the cancel thread gets to call the task's cancel.
        mIsTaskCancel = true;
        Message msg = mCancelHandler.obtainMessage();
        mCancelHandler.sendMessage(msg);
    }

    public boolean isTaskRunning() {
        return mIsTaskRunning;
    }

    public boolean isTaskFinished() {
        return mTask.isFinished();
    }

    public boolean isTaskCancel() {
        return mIsTaskCancel;
    }

    public boolean isTaskFailed() {
        return mTask.isFailed();
    }

    public int getProgressHintResIdOfTask() {
        return mTask.getProgressHintResId();
    }

    public int getTaskCancelResIdOfTask() {
        return mTask.getTaskCancelResId();
    }

    public int getProgressResIdOfTask() {
        return mTask.getProgressResId();
    }

    public int getFinishedResIdOfTask() {
        return mTask.getFinishedResId();
    }

    public List<CmdRunningInfo> getTaskRunningInfo() {
        return mTask.getRunningInfo();
    }

    public int getTaskProgress() {
        return mTask.getProgress();
    }

    public int getTaskType() {
        return mTask.getTaskType();
    }

    public int getTaskCmdIndex() {
        return mTask.getCmdIndex();
    }

    public boolean hasTask() {
        return mTask != null;
    }

    private File getTmpDir() {
        return new File("/data/local/tmp");
    }

    /**
     * Runs after every task, whatever its type, and acts only on directories that exist under
     * /data/local/tmp.
     */
    private void restoreForMiFlash() {
        File backupAppDir = new File("/data/local/tmp/app");
        if (backupAppDir.exists()) {
            // Each subdirectory is handed to ResotreUserAppStrategy and then deleted.
            for (File targetDir : backupAppDir.listFiles()) {
                ResotreUserAppStrategy restore = new ResotreUserAppStrategy(targetDir);
                restore.execute();
                targetDir.delete();
            }

            File backupLauncher = new File(getTmpDir(), "launcher");
            if (backupLauncher.exists()) {
                File backupDbFile = new File(backupLauncher, "launcher.db");
                String destDb = "/data/data/com.miui.home/databases/launcher.db";
                Shell.copy(backupDbFile.getAbsolutePath(), destDb);
                File backupWidgetFile = new File(backupLauncher, "appwidgets.xml");
                String destWidget = "/data/system/appwidgets.xml";
                Shell.copy(backupWidgetFile.getAbsolutePath(), destWidget);
                // After the launcher database and widget file are copied into place, the home
                // package is force-stopped and a RESTORE_FINISH broadcast is sent.
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                am.forceStopPackage("com.miui.home");
                Intent intent = new Intent("android.intent.action.RESTORE_FINISH");
                sendBroadcast(intent);
            }
            Shell.remove("/data/local/tmp/app");
            Shell.remove("/data/local/tmp/launcher");
            this.stopSelf();
        }
        // The flash directory is the work directory of the task built by getTask, so its presence
        // means a flash restore has just run and the finished notification is posted.
        if (new File("/data/local/tmp/flash").exists()) {
            SysUtils.showNotification(this, R.drawable.notification,
                    getString(R.string.restore_finished), getString(R.string.local_app_name),
                    getString(R.string.restore_finished), null, false,
                    R.string.local_app_name);
            Shell.remove("/data/local/tmp/flash");
            this.stopSelf();
        }

    }

    private void executeTask() {
        // Works on a local reference because pendingTask may install a new task once this one
        // reports finished, and the checks below must still refer to this run.
        BackupRestoreTask task = mTask;
        updateNotification();
        // A proxy task runs with the background flag cleared, so no progress notification is
        // posted during it; switching back to background afterwards lets the final update post the
        // finished notification.
        if (task.isProxyTask()) {
            switchToForeground();
        }
        task.execute();
        if (task.isProxyTask()) {
            switchToBackground();
        }

        restoreForMiFlash();

        // Cleared before the notification update, so the finished notification replaces the
        // progress one. A task accepted meanwhile is queued behind this one and keeps it set.
        synchronized (this) {
            if (mTask == task) {
                mIsTaskRunning = false;
            }
        }
        updateNotification();
        // Released only if held, so the call is skipped when the lock was already let go.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Always clears first, then posts the progress or finished notification for the current task
     * only in background mode; in foreground mode the notification area is left empty.
     */
    private void updateNotification() {
        clearAllNotifications();
        if (mIsRunningBackground) {
            if (mIsTaskRunning) {
                showNotification(NM_PROGRESS, mTask.getProgressResId());
            } else {
                showNotification(NM_FINISHED, mTask.getFinishedResId());
            }
        }
    }

    private void showNotification(int totify, int resId) {
        Intent notifyIntent = new Intent(BackupService.this, ProgressPageActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification kind is the request code, so the progress and finished PendingIntents
        // are kept apart and FLAG_UPDATE_CURRENT refreshes only the matching one.
        PendingIntent pendingNotifyIntent = PendingIntent.getActivity(BackupService.this,
                totify, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String content = getString(resId);
        SysUtils.showNotification(BackupService.this, R.drawable.notification, content,
                getString(R.string.local_app_name), content, pendingNotifyIntent,
                totify == NM_PROGRESS, resId);
    }

    public void clearAllNotifications() {
        for (int notificationId : BackupRestoreTask.ALL_NOTIFY_IDS) {
            mNM.cancel(notificationId);
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            executeTask();
        }
    }

    private final class CancelHandler extends Handler {
        public CancelHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the cancel thread while the execute thread may still be inside the same
            // task.
            mTask.cancel();
        }
    }
}
