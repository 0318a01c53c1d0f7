/*
 * Runs cloud backup, restore and contact-recovery tasks for a bound client one at a time on a
 * background HandlerThread, and records their progress in ProgressTrackerStore task and detail
 * rows. A public entry point (runBackup, runAutoBackup, runRestore, runFindlost) refuses work
 * while a task is running or queued, resets the per-task fields, inserts a task row and posts a
 * message. ServiceHandler then holds a Wi-Fi lock and calls the matching private runner. The
 * runner builds TaskItems with detail rows, sets the progress maximum, and calls each item's
 * controller under a wake lock with an AsyncTaskCallback that writes status, counts and progress
 * back to the store, then writes the task's end status. Cancellation is a flag read between items
 * and by each callback, and notifications appear only while the client has switched the service to
 * background.
 */
package com.miui.milk.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.miui.backup.R;
import com.miui.backup.SysUtils;
import com.miui.milk.common.AppInfo;
import com.miui.milk.control.callback.AsyncTaskCallback;
import com.miui.milk.control.cloud.AddressBookCloudController;
import com.miui.milk.control.cloud.BaseCloudController;
import com.miui.milk.control.cloud.CalllogCloudController;
import com.miui.milk.control.cloud.NoteCloudController;
import com.miui.milk.control.cloud.SmsCloudController;
import com.miui.milk.control.cloud.WifiCloudController;
import com.miui.milk.model.ContactProtos2;
import com.miui.milk.storage.BaseTrackerStore;
import com.miui.milk.storage.CalllogTrackerStore;
import com.miui.milk.storage.ContactTrackerStore;
import com.miui.milk.storage.GroupTrackerStore;
import com.miui.milk.storage.NoteFolderTrackerStore;
import com.miui.milk.storage.NoteTrackerStore;
import com.miui.milk.storage.ProgressTrackerStore;
import com.miui.milk.storage.SmsBookmarkTrackerStore;
import com.miui.milk.storage.SmsTrackerStore;
import com.miui.milk.ui.ProgressPageActivity;
import com.miui.milk.ui.ProgressResultActivity;

import java.util.ArrayList;
import java.util.Date;

/**
 * Per-task fields are written by the public entry points on the caller's thread and read by the
 * runners on the handler thread; the running and queued flags refuse a new task while one is
 * pending.
 */
public class CloudBackupService extends Service {
    /**
     * Returned from every onBind call, so all bound clients reach this same service instance
     * through getService.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Background-priority thread whose looper runs queued task messages in order; onDestroy quits
     * it.
     */
    private HandlerThread mThread;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    /**
     * One controller per data kind, picked by createNewTaskItem from an item's name; the address
     * book controller is also called directly for contact recovery.
     */
    private AddressBookCloudController mAbController;
    private CalllogCloudController mCcController;
    private SmsCloudController mScController;
    private NoteCloudController mNcController;
    private WifiCloudController mWcController;
    /**
     * Tracker stores built once in onCreate and handed to the controllers; the reset methods empty
     * them.
     */
    private GroupTrackerStore mGroupVersionStore;
    private ContactTrackerStore mContactVersionStore;
    private CalllogTrackerStore mCallsTrackerStore;
    private SmsTrackerStore mSmsTrackerStore;
    private SmsBookmarkTrackerStore mSmsBookmarkTrackerStore;
    private NoteFolderTrackerStore mNoteFolderTrackerStore;
    private NoteTrackerStore mNoteTrackerStore;
    /**
     * Holds the task rows and their detail rows, which the progress and result screens look up by
     * the TASK_ID extra.
     */
    private ProgressTrackerStore mProgressTrackerStore;

    /**
     * Preferences file passed to each controller call.
     */
    private SharedPreferences mSharedPref;

    private NotificationManager mNM;

    /**
     * True from the start of a runner until it finishes; runTask and runFindlost return 0 while it
     * or mTaskQueued is set.
     */
    private boolean mTaskRunning;
    /**
     * Set by runTask and runFindlost when they queue a task message and cleared once the handler has
     * started it.
     */
    private volatile boolean mTaskQueued;
    /**
     * Set by cancelService and cleared by initTaskVariables; runners skip remaining items and
     * callbacks return 0 once it is true.
     */
    private boolean mCanceled;
    /**
     * The what of the message being handled, one of TASK_BACKUP, TASK_RESTORE or TASK_FINDLOST;
     * switchToBackground uses it to choose the notification.
     */
    private int mTaskType;
    /**
     * Row id of the current task, 0 when no row was created.
     */
    private long mTaskId;
    /**
     * Inputs stored by the entry points for the runner that runs later on the handler thread.
     */
    private ArrayList<AppInfo> mAppInfos;
    private ArrayList<ContactProtos2.Contact> mContactList;
    /**
     * Items of the current task in run order, replaced with an empty list by initTaskVariables.
     */
    private ArrayList<TaskItem> mPendingList; 
    /**
     * Progress maximum: a step total for backup, but an item count for restore and recovery, where
     * it divides the task percentage.
     */
    private int mMaxCount;
    /**
     * Zero-based index of the item now running in a restore or recovery, used to offset the task
     * percentage.
     */
    private int mRestoreTaskItemIndex;
    /**
     * Cleared by any EXCEPTION callback or by cancelService; picks the end status and the finished
     * or failed notification text.
     */
    private boolean mTaskSucceed = true;
    /**
     * Selects the automatic-backup text for the backup progress notification.
     */
    private boolean mAutoBackup;
    /**
     * Set by switchToBackground and cleared by switchToForeground; notifications are shown only
     * while it is true.
     */
    private boolean mIsBackgroundRunning;
    
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Request codes for the notification PendingIntents, so the four intents stay distinct; the
     * notification ids themselves are string resource ids.
     */
    private final int NM_BACKUP_FINISHED = 1;
    private final int NM_RESTORE_FINISHED = 2;
    private final int NM_BACKUP_PROGRESS = 3;
    private final int NM_RESTORE_PROGRESS = 4;

    /**
     * Message what values, also stored in mTaskType.
     */
    private final int TASK_BACKUP = 1;
    private final int TASK_RESTORE = 2;
    private final int TASK_FINDLOST = 3;

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // A partial wake lock keeps the CPU running while a controller works with the screen off.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wm.createWifiLock(getClass().getName());
        // No ref-counting: a single release() balances multiple
        // acquire() calls.
        mWifiLock.setReferenceCounted(false);
        
        // Stores are built first because the controllers below take them as arguments.
        mGroupVersionStore = new GroupTrackerStore(this);
        mContactVersionStore = new ContactTrackerStore(this);
        mCallsTrackerStore = new CalllogTrackerStore(this);
        mSmsTrackerStore = new SmsTrackerStore(this);
        mSmsBookmarkTrackerStore = new SmsBookmarkTrackerStore(this);
        mNoteFolderTrackerStore = new NoteFolderTrackerStore(this);
        mNoteTrackerStore = new NoteTrackerStore(this);
        mAbController = new AddressBookCloudController(this, mGroupVersionStore, mContactVersionStore);
        mCcController = new CalllogCloudController(this, mCallsTrackerStore);
        mScController = new SmsCloudController(this, mSmsTrackerStore, mSmsBookmarkTrackerStore);
        mNcController = new NoteCloudController(this, mNoteFolderTrackerStore, mNoteTrackerStore);
        mWcController = new WifiCloudController(this);
        mProgressTrackerStore = new ProgressTrackerStore(this);
        mSharedPref = getSharedPreferences("SyncPref", 0);

        // Every task runs on this one thread, so two runners never overlap.
        mThread = new HandlerThread("CloudBackupService",
                Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        mServiceLooper = mThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("CloudBackupService", "Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Looper.quit drops messages still queued, so a task queued but not yet started does not run
     * after destroy.
     */
    public void onDestroy() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mServiceLooper.quit();

        // Tell the user we stopped.
        Toast.makeText(this, R.string.service_stoped, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only flags are set: the running controller sees 0 from its next callback, and the runner
     * marks each remaining item -1. Clearing mTaskSucceed makes stopTaskProgressStatus write -1
     * rather than 2.
     */
    public void cancelService() {
        mCanceled=true;
        mTaskSucceed = false;
    }

    /**
     * Ids match the last argument passed to showProgressNotification and showResultNotification.
     */
    private void clearAllNotifications() {
        mNM.cancel(R.string.backup_progress);
        mNM.cancel(R.string.restore_progress);
        mNM.cancel(R.string.backup_finished);
        mNM.cancel(R.string.restore_finished);
    }

    /**
     * Reads mTaskSucceed, so it is called only after every item has run.
     */
    private void showBackupFinishedNotification() {
        String text;
        if (mTaskSucceed) {
            text = getString(R.string.backup_finished);
        } else {
            text = getString(R.string.backup_failed);
        }
        showResultNotification(R.drawable.notification, text, NM_BACKUP_FINISHED,
                R.string.backup_finished);
    }

    private void showRestoreFinishedNotification() {
        String text;
        if (mTaskSucceed) {
            text = getString(R.string.restore_finished);
        } else {
            text = getString(R.string.restore_failed);
        }
        showResultNotification(R.drawable.notification, text, NM_RESTORE_FINISHED,
                R.string.restore_finished);
    }
    
    /**
     * mAutoBackup is true here only for a task started through runAutoBackup.
     */
    private void showBackupProgressNotification() {
        String text;
        if(mAutoBackup){
            text = getString(R.string.auto_backup_progress);
        }else{
            text = getString(R.string.backup_progress);
        }
        showProgressNotification(R.drawable.notification, text, NM_BACKUP_PROGRESS,
                R.string.backup_progress);
    }

    private void clearBackupProgressNotification() {
        mNM.cancel(R.string.backup_progress);
    }

    private void showRestoreProgressNotification() {
        showProgressNotification(R.drawable.notification, getString(R.string.restore_progress),
                NM_RESTORE_PROGRESS, R.string.restore_progress);
    }

    private void clearRestoreProgressNotification() {
        mNM.cancel(R.string.restore_progress);
    }
    
    /**
     * Returns at once while in foreground. The content intent opens the progress page for mTaskId;
     * FLAG_UPDATE_CURRENT replaces the TASK_ID extra of an earlier pending intent with the same
     * request code.
     */
    private void showProgressNotification(int icon, String tickerText, int requestCode,
            int notificationId) {
        if(mIsBackgroundRunning==false) return;

        Intent newIntent = new Intent(this, ProgressPageActivity.class);
        newIntent.putExtra("TASK_ID", mTaskId);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                requestCode,
                newIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        SysUtils.showNotification(this, icon,tickerText, getString(R.string.cloud_app_name),
                tickerText, contentIntent, true, notificationId);
    }
       
    /**
     * Same scheme as showProgressNotification, but opens the result page; the runners call it
     * after clearing the progress notification.
     */
    private void showResultNotification(int icon, String tickerText, int requestCode,
            int notificationId) {
        if(mIsBackgroundRunning==false) return;

        Intent newIntent = new Intent(this, ProgressResultActivity.class);
        newIntent.putExtra("TASK_ID", mTaskId);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                requestCode,
                newIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        SysUtils.showNotification(this, icon,tickerText, getString(R.string.cloud_app_name),
                tickerText, contentIntent, false, notificationId);
    }

    /**
     * One unit of work in a task: id is its detail row, taskId its task row, and name chooses the
     * controller.
     */
    private static class TaskItem {
        public long id;
        public long taskId;
        public String name;
        public String title;
        public BaseCloudController baseCloudController;
    }

    /**
     * Runs on the caller's thread rather than the handler thread and neither checks nor sets
     * mTaskRunning; the wake lock is held only around the controller call.
     */
    public com.miui.milk.model.ContactProtos2.AddressBook getFindlostAddressBook(
            AsyncTaskCallback callback) {
        mWakeLock.acquire();
        mAbController.clearPrepared();
        com.miui.milk.model.ContactProtos2.AddressBook res = mAbController
                .getFindlostAddressBook(callback, mSharedPref);
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        return res;
    }

    /**
     * The reset methods empty the tracker tables, so the next backup treats every local item as
     * new.
     */
    public void resetAddressBookTracker() {
        resetStore(mGroupVersionStore);
        resetStore(mContactVersionStore);
    }

    public void resetCalllogTracker() {
        resetStore(mCallsTrackerStore);
    }

    public void resetSmsTracker() {
        resetStore(mSmsTrackerStore);
        resetStore(mSmsBookmarkTrackerStore);
    }

    /**
     * Opens, resets and closes in that order, so callers need not open the store first.
     */
    private void resetStore(BaseTrackerStore store) {
        store.open();
        store.reset();
        store.close();
    }

    public void resetTaskDb() {
        mProgressTrackerStore.reset();
        mProgressTrackerStore.close();
    }

    public boolean taskIsRunning(){
        return this.mTaskRunning;
    }
    
    /**
     * Value every callback hands back to its controller: 1 normally, 0 after cancelService, in
     * which case the item's detail row is also marked -1.
     */
    private int callbackReturn(TaskItem taskItem){
        int ret = 1;
        if(mCanceled){
            ret = 0;
            updateTaskItemStatus(taskItem,-1);
        }
        return ret;
    }
    
    /**
     * Inserts the task row with status 1 and an empty title; callers treat a returned -1 as
     * failure.
     */
    private long createNewTask(int taskType){
        ContentValues cv = new ContentValues();
        cv.put("title", "");
        cv.put("type", taskType);
        cv.put("date", new Date().getTime());
        cv.put("status", 1);
        return mProgressTrackerStore.addTask(cv);
    }
    
    /**
     * Each name of Constants.SYSTEM_DATA gets its controller; other names leave it null. The backup
     * and restore loops call the controller without a check, so every checked type-2 entry must
     * use one of them.
     */
    private TaskItem createNewTaskItem(long taskItemId, AppInfo appInfo){
        TaskItem newTaskItem = new TaskItem();
        newTaskItem.id = taskItemId;
        newTaskItem.taskId = mTaskId;
        newTaskItem.name = appInfo.packageName;
        newTaskItem.title = appInfo.name;
        if("ADDRESSBOOK".equals(newTaskItem.name)){
            newTaskItem.baseCloudController = mAbController;
        }else if("CALLLOG".equals(newTaskItem.name)){
            newTaskItem.baseCloudController = mCcController;
        }else if("SMS".equals(newTaskItem.name)){
            newTaskItem.baseCloudController = mScController;
        }else if("NOTE".equals(newTaskItem.name)){
            newTaskItem.baseCloudController = mNcController;
        }else if("WIFI".equals(newTaskItem.name)){
            newTaskItem.baseCloudController = mWcController;
        }
        return newTaskItem;
    }
    
    /**
     * Runs before a task row is made: mTaskId 0 lets the caller create a new row, the fresh list
     * keeps the previous task's items out, and mCanceled is cleared so an earlier cancel does not
     * carry over.
     */
    private void initTaskVariables(){
        mTaskId = 0;
        mPendingList = new ArrayList<TaskItem>();
        mMaxCount = 0;
        mCanceled = false;
        mAutoBackup = false;
    }
    
    /**
     * type is 1 from runBackup and 2 from runRestore; status 0 marks the item as not started until
     * beginTaskItemRunning sets 1.
     */
    private long addTaskDetail(AppInfo appInfo, int type){
        ContentValues cv = new ContentValues();
        cv.put("name", appInfo.packageName);
        cv.put("title", appInfo.name);
        cv.put("type", type);
        cv.put("task_id", mTaskId);
        cv.put("date", new Date().getTime());
        cv.put("status", 0);
        return mProgressTrackerStore.addTaskDetail(cv);
    }
    
    /**
     * Stores the task's progress maximum: the backup step total, or 100 for restore and recovery.
     */
    private void initTaskMaxInfo(int max){
        ContentValues cv = new ContentValues();
        cv.put("max", max);
        cv.put("description", getString(R.string.task_progress));
        mProgressTrackerStore.updateTask(mTaskId, cv);
    }

    /**
     * Restamps the date and status when the handler actually starts the task, which can be later
     * than when createNewTask made the row.
     */
    private void startTaskProgressStatus(){
        ContentValues cv = new ContentValues();
        cv.put("date", new Date().getTime());
        cv.put("status", 1);
        mProgressTrackerStore.updateTask(mTaskId, cv);
    }
    
    /**
     * Status 2 when no item failed, -1 after cancelService, -2 when a callback reported EXCEPTION.
     * Backup passes mMaxCount and the others pass 100, so current ends equal to the maximum
     * written by initTaskMaxInfo.
     */
    private void stopTaskProgressStatus(int currentProgress){
        ContentValues cv = new ContentValues();
        cv.put("current", currentProgress);
        if(mTaskSucceed){
            cv.put("status",2);
        }else if(mCanceled){
            cv.put("status",-1);
        }else{
            cv.put("status",-2);
        }
        mProgressTrackerStore.updateTask(mTaskId, cv);
    }
    
    /**
     * Marks the item started, with status 1 and a fresh date, before its controller is called.
     */
    private void beginTaskItemRunning(TaskItem taskItem){
        ContentValues cv = new ContentValues();
        cv.put("date", new Date().getTime());
        cv.put("status",1);
        mProgressTrackerStore.updateTaskDetail(taskItem.id, cv);
    }
    
    private void updateTaskItemStatus(TaskItem taskItem, int status){
        ContentValues cv = new ContentValues();
        cv.put("status",-1);
        mProgressTrackerStore.updateTaskDetail(taskItem.id, cv);
    }
    
    /**
     * The flag is set after runBackup because initTaskVariables inside it resets mAutoBackup to
     * false.
     */
    public long runAutoBackup(ArrayList<AppInfo> appInfos) {
        long res = runBackup(appInfos);
        mAutoBackup = true;
        return res;
    }
    
    /**
     * Clears every progress and result notification the service may have shown.
     */
    public void switchToForeground(){
        mIsBackgroundRunning = false;
        clearAllNotifications();
    }
    
    /**
     * Shows a progress notification for a task already running; recovery shares the restore
     * notification.
     */
    public void switchToBackground(){
        mIsBackgroundRunning = true;
        if(this.taskIsRunning()){
            switch(mTaskType){
                case TASK_BACKUP:
                    showBackupProgressNotification();
                    break;
                case TASK_RESTORE:
                case TASK_FINDLOST:
                    showRestoreProgressNotification();
                    break;
            }
        }
    }

    /**
     * Returns 0 without queuing when a task is running or queued, or when the task row cannot be
     * created. With a null or empty list no row is made and mTaskId stays 0, yet the message is
     * still queued, so the runner runs with no items. taskType goes into the row, while
     * messageType selects the runner.
     */
    private long runTask(ArrayList<AppInfo> appInfos,int taskType,int messageType) {
        long result = 0;
        if (mTaskRunning || mTaskQueued) {
            return result;
        }

        mAppInfos = appInfos;
        initTaskVariables();

        // add task
        if (mAppInfos != null && mAppInfos.size() > 0 && mTaskId == 0) {
            mTaskId = createNewTask(taskType);
            if(mTaskId==-1){
                Log.e("CloudBackupService", "Error: runBackup ");
                return result;
            }
        }
        
        Message msg = mServiceHandler.obtainMessage(messageType);
        // Set before sendMessage, so a second call made before the handler starts is refused.
        mTaskQueued = true;
        mServiceHandler.sendMessage(msg);
        result = mTaskId;
        return result;
    }

    public long runBackup(ArrayList<AppInfo> appInfos) {
        long taskId = runTask(appInfos,TASK_BACKUP,TASK_BACKUP);
        if(taskId==-1){
            Log.e("CloudBackupService", "Error: runBackup ");
            taskId=0;
        }
        return taskId;
    }

    /**
     * Runs on the handler thread. It turns checked entries into items, adds up the progress
     * maximum, backs up each item in order, and then writes the end status and notification.
     */
    private void runBackup() {
        if (mTaskRunning) {
            return;
        }
        mTaskRunning = true;
        mTaskQueued = false;
        mTaskSucceed = true;
        clearAllNotifications();

        if (mAppInfos != null) {
            // add task detail
            for (int i = 0; i < mAppInfos.size(); i++) {
                AppInfo appInfo = mAppInfos.get(i);
                // Unchecked entries get no detail row, and entries of any type other than 2 are
                // skipped.
                if (appInfo.checked == false)
                    continue;
                long taskItemId = 0;
                switch (appInfo.type) {
                case 2:
                    taskItemId = addTaskDetail(appInfo, 1);
                    // A failed detail insert drops the item, and the task continues without it.
                    if(taskItemId != -1){
                        TaskItem newTaskItem = createNewTaskItem(taskItemId,appInfo);
                        mPendingList.add(newTaskItem);
                    }
                    break;
                }
            }

            // update task progress max and accumulate progress count
            for (TaskItem taskItem : mPendingList) {
                taskItem.baseCloudController.clearPrepared();
                int syncSize = taskItem.baseCloudController.calculateSyncSize();
                mMaxCount += syncSize;
                int batches = syncSize / 250;
                if (syncSize > batches * 250) {
                    batches++;
                }
                // extra progress steps per batch plus a fixed overhead per item
                mMaxCount += (10 * batches) + 2;
            }
            // Skipped when no task row exists, such as for an empty input list.
            if(mTaskId != 0){
                initTaskMaxInfo(mMaxCount);
            }
        }
        
        // set task row progress
        startTaskProgressStatus();

        // run task detail
        for (TaskItem taskItem : mPendingList) {
            // After a cancel, each remaining item is still visited so that its detail row is
            // marked -1.
            if(mCanceled){
                updateTaskItemStatus(taskItem,-1);
                continue;
            }
            backupTaskItem(taskItem);
            // One task step per finished item, in addition to the steps the callback adds for
            // progress reports.
            mProgressTrackerStore.increaseTaskProcessCount(mTaskId);
        }

        // set task row progress
        stopTaskProgressStatus(mMaxCount);

        // From here on, switchToBackground no longer shows a progress notification for this task.
        mTaskRunning = false;
        clearBackupProgressNotification();
        // A canceled task gets no result notification.
        if(!mCanceled) showBackupFinishedNotification();
    }

    /**
     * Backs up one item through its controller and translates the controller's callback arrays
     * into detail-row updates.
     */
    private void backupTaskItem(final TaskItem taskItem) {
        beginTaskItemRunning(taskItem);
        AsyncTaskCallback callback = new AsyncTaskCallback() {
            @Override
            public int run(String[] values) {
                 // EXCEPTION may carry a numeric status code in values[1]; the item gets -2 and
                 // the whole task will end as failed.
                 if ("EXCEPTION".equals(values[0])) {
                     ContentValues cv = new ContentValues();
                     cv.put("status",-2);
                     if(values.length > 1) {
                         cv.put("status_code", Long.parseLong((values[1])));
                     }
                     mProgressTrackerStore.updateTaskDetail(taskItem.id, cv);
                     mTaskSucceed = false;
                 }else if("SUCCESS".equals(values[0])){
                     ContentValues cv = new ContentValues();
                     cv.put("status",2);
                     cv.put("c_new", Long.parseLong((values[1])));
                     cv.put("c_update",Long.parseLong((values[2])));
                     cv.put("c_delete",Long.parseLong((values[3])));
                     mProgressTrackerStore.updateTaskDetail(taskItem.id, cv);
                 }else{
                     ContentValues cv = new ContentValues();
                     long currentProgress = Long.parseLong((values[1]));
                     cv.put("max",Long.parseLong((values[2])));
                     cv.put("current",currentProgress);
                     if (values[0].length() > 0) {
                         cv.put("description", values[0]);
                     }
                     mProgressTrackerStore.updateTaskDetail(taskItem.id, cv);
                     // Each report with current above 0 adds one step toward the mMaxCount
                     // computed in runBackup.
                     if (currentProgress > 0) {
                         mProgressTrackerStore.increaseTaskProcessCount(taskItem.taskId);
                     }
                 }
                 return callbackReturn(taskItem);
            }
        };

        mWakeLock.acquire();
        taskItem.baseCloudController.clearPrepared();
        taskItem.baseCloudController.saveInBatchMode(callback, mSharedPref);
        // isHeld guards release, since onDestroy may already have released the lock.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public long runRestore(ArrayList<AppInfo> appInfos) {
        long taskId = runTask(appInfos,TASK_RESTORE,TASK_RESTORE);
        if(taskId==-1){
            Log.e("CloudBackupService", "Error: runRestore ");
            taskId=0;
        }
        return taskId;
    }

    /**
     * Like runBackup, but each checked type-2 entry adds 1 to mMaxCount, so mMaxCount counts items
     * while the task maximum is fixed at 100 as a percentage.
     */
    private void runRestore() {
        if (mTaskRunning) {
            return;
        }
        mTaskRunning = true;
        mTaskQueued = false;
        mTaskSucceed = true;
        clearAllNotifications();

        if (mAppInfos != null) {
            // add pending list
            for (int i = 0; i < mAppInfos.size(); i++) {
                AppInfo appInfo = mAppInfos.get(i);
                if (appInfo.checked == false)
                    continue;
                long taskItemId = 0;
                switch (appInfo.type) {
                case 2:
                    taskItemId = addTaskDetail(appInfo, 2);
                    if(taskItemId != -1){
                        TaskItem newTaskItem = createNewTaskItem(taskItemId,appInfo);
                        mPendingList.add(newTaskItem);
                        mMaxCount += 1;
                    }
                    break;
                }
            }
            if(mTaskId != 0){
                initTaskMaxInfo(100);
            }
        }
        
        // set task row progress
        startTaskProgressStatus();

        // run task detail
        mRestoreTaskItemIndex = 0;
        for (TaskItem taskItem : mPendingList) {
            if(mCanceled){
                updateTaskItemStatus(taskItem,-1);
                continue;
            }
            restoreTaskItem(taskItem);
            // Incremented only after restoreTaskItem returns, so the callbacks of the item at
            // index n see n.
            mRestoreTaskItemIndex++;
        }

        // set task row progress
        stopTaskProgressStatus(100);

        mTaskRunning = false;
        clearRestoreProgressNotification();
        if(!mCanceled) showRestoreFinishedNotification();
    }

    /**
     * Restores one item through its controller's read. It uses the same callback protocol as
     * backup, but SUCCESS reports only the new count and progress also updates the task
     * percentage.
     */
    private void restoreTaskItem(final TaskItem taskItem) {
        beginTaskItemRunning(taskItem);
        AsyncTaskCallback callback = new AsyncTaskCallback() {
            @Override
            public int run(String[] values) {
                if ("EXCEPTION".equals(values[0])) {
                    ContentValues cv = new ContentValues();
                    cv.put("status",-2);
                    if(values.length > 1) {
                        cv.put("status_code", Long.parseLong((values[1])));
                    }
                    mProgressTrackerStore.updateTaskDetail(taskItem.id, cv);
                    mTaskSucceed = false;
                } else if("SUCCESS".equals(values[0])){
                    ContentValues cv = new ContentValues();
                    cv.put("status",2);
                    cv.put("c_new", Long.parseLong((values[1])));
                    mProgressTrackerStore.updateTaskDetail(taskItem.id,cv);
                } else{
                    ContentValues cv = new ContentValues();
                    cv.put("max",Long.parseLong((values[2])));
                    cv.put("current",Long.parseLong((values[1])));
                    if (values[0].length() > 0) {
                        cv.put("description", values[0]);
                    }
                    mProgressTrackerStore.updateTaskDetail(taskItem.id, cv);
                    
                    // Task percentage is the share of finished items plus this item's progress
                    // scaled by the item count. For example, with 4 items and the third (index 2)
                    // reporting 40, the value is 200/4 + 40/4 = 50 + 10 = 60. Both divisions
                    // truncate, and mMaxCount is at least 1 here because each listed item added 1.
                    ContentValues cv2 = new ContentValues();
                    cv2.put("current", 
                            (mRestoreTaskItemIndex*100)/mMaxCount
                            +Long.parseLong((values[1]))/mMaxCount);
                    mProgressTrackerStore.updateTask(mTaskId, cv2);
                }
                return callbackReturn(taskItem);
            }
        };

        mWakeLock.acquire();
        taskItem.baseCloudController.clearPrepared();

        taskItem.baseCloudController.read(callback, mSharedPref);
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Uses the same guard and reset as runTask, but always creates a type-2 task row and inserts
     * its single ADDRESSBOOK detail row here, on the caller's thread. That item has no controller,
     * and mMaxCount becomes 1.
     */
    public long runFindlost(ArrayList<ContactProtos2.Contact> contactList) {
        long result = 0;
        if (mTaskRunning || mTaskQueued) {
            return result;
        }

        mContactList = contactList;
        initTaskVariables();

        // add task
        if (mTaskId == 0) {
            mTaskId = createNewTask(2);
            if(mTaskId==-1){
                Log.e("CloudBackupService", "Error: runFindlost ");
                return result;
            }
        }
        
        // add pending list
        if (mTaskId != 0) {
            ContentValues cv = new ContentValues();
            cv.put("name", "ADDRESSBOOK");
            cv.put("title", getString(R.string.findlost_contact));
            cv.put("type", 2);
            cv.put("task_id", mTaskId);
            cv.put("date", new Date().getTime());
            cv.put("status", 0);
            long taskItemId = mProgressTrackerStore.addTaskDetail(cv);
            if (taskItemId != -1) {
                TaskItem newTaskItem = new TaskItem();
                newTaskItem.id = taskItemId;
                newTaskItem.taskId = mTaskId;
                newTaskItem.name = "ADDRESSBOOK";
                newTaskItem.title = getString(R.string.findlost_contact);
                mPendingList.add(newTaskItem);
                mMaxCount += 1;
            }
            // The maximum is 100 because the task current is a percentage.
            if (mTaskId != 0) {
                initTaskMaxInfo(100);
            }
        }

        // run task
        Message msg = mServiceHandler.obtainMessage(TASK_FINDLOST);
        mTaskQueued = true;
        mServiceHandler.sendMessage(msg);
        result = mTaskId;
        return result;
    }

    /**
     * Builds no items, since runFindlost already filled mPendingList and mMaxCount; after that it
     * follows the same start, loop and stop sequence as runRestore.
     */
    private void runFindlostContact() {
        if (mTaskRunning) {
            return;
        }
        mTaskRunning = true;
        mTaskQueued = false;
        mTaskSucceed = true;
        clearAllNotifications();

        // set task row progress
        startTaskProgressStatus();

        // run task detail
        mRestoreTaskItemIndex = 0;
        for (TaskItem taskItem : mPendingList) {
            if(mCanceled){
                updateTaskItemStatus(taskItem,-1);
                continue;
            }
            // Matched by name because this item's controller field is null; findlostContact calls
            // mAbController directly.
            if ("ADDRESSBOOK".equals(taskItem.name)) {
                findlostContact(taskItem);
            }
            mRestoreTaskItemIndex++;
        }

        // set task row progress
        stopTaskProgressStatus(100);

        mTaskRunning = false;
        clearRestoreProgressNotification();
        if(!mCanceled) showRestoreFinishedNotification();
    }

    /**
     * Uses the same callback protocol as restoreTaskItem. With mMaxCount 1 and index 0, the task
     * current works out to values[1].
     */
    private void findlostContact(final TaskItem taskItem) {
        beginTaskItemRunning(taskItem);
        AsyncTaskCallback callback = new AsyncTaskCallback() {
            @Override
            public int run(String[] values) {
                if ("EXCEPTION".equals(values[0])) {
                    ContentValues cv = new ContentValues();
                    cv.put("status",-2);
                    if(values.length > 1) {
                        cv.put("status_code", Long.parseLong((values[1])));
                    }
                    mProgressTrackerStore.updateTaskDetail(taskItem.id, cv);
                    mTaskSucceed = false;
                } else if("SUCCESS".equals(values[0])){
                    ContentValues cv = new ContentValues();
                    cv.put("status",2);
                    cv.put("c_new", Long.parseLong((values[1])));
                    mProgressTrackerStore.updateTaskDetail(taskItem.id,cv);
                } else{
                    ContentValues cv = new ContentValues();
                    cv.put("max",Long.parseLong((values[2])));
                    cv.put("current",Long.parseLong((values[1])));
                    if (values[0].length() > 0) {
                        cv.put("description", values[0]);
                    }
                    mProgressTrackerStore.updateTaskDetail(taskItem.id, cv);
                    
                    ContentValues cv2 = new ContentValues();
                    cv2.put("current", 
                            (mRestoreTaskItemIndex*100)/mMaxCount
                            +Long.parseLong((values[1]))/mMaxCount);
                    mProgressTrackerStore.updateTask(mTaskId, cv2);
                }
                return callbackReturn(taskItem);
            }
        };

        mWakeLock.acquire();
        mAbController.clearPrepared();
        // Imports the contacts stored by runFindlost.
        mAbController.importFindlostContacts(callback, mContactList);
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Clients cast the IBinder from onBind to this and call getService to use the instance
     * directly, which works within the service's own process.
     */
    public class CloudBinder extends Binder {
        public CloudBackupService getService() {
            return CloudBackupService.this;
        }
    }

    /**
     * The name some screens cast the binder to; it is the same CloudBinder.
     */
    public class LocalBinder extends CloudBinder {
    }

    /**
     * Handles each task message on mThread, holding the Wi-Fi lock for the whole runner; the
     * single release balances the acquire.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            mWifiLock.acquire();
            
            // Stored before the runner starts so that switchToBackground picks the notification
            // matching this task.
            mTaskType = msg.what;
            switch (msg.what) {
                case TASK_BACKUP:
                    runBackup();
                    break;
                case TASK_RESTORE:
                    runRestore();
                    break;
                case TASK_FINDLOST:
                    runFindlostContact();
                    break;
            }
            
            if (mWifiLock.isHeld()) {
                mWifiLock.release();
            }
        }
    }
}
