/*
 * Base for cloud jobs that a task manager runs on an executor: subclasses supply the work in
 * execute and the state code that marks cancellation. run skips the work if the shared Condition
 * is already cancelled, then always marks the task done, unregisters it from the task manager and,
 * for app or metadata backups, asks the manager to start the next automatic backup. cancel
 * coordinates with run through mLock and the running/done flags. Progress, size and other details
 * are pushed to the data center's state holder through the shared StateInfo; setFuture must be
 * called before cancel.
 */
package com.miui.backup.cloud;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miui.backup.IBackupRestoreTransport;
import com.miui.backup.R;
import com.miui.backup.SysUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.concurrent.Future;

abstract class CloudTask implements Runnable {

    protected abstract void execute();

    protected abstract int getCancelState();

    CloudTask(Context context,
              String pkgName,
              boolean manual,
              Condition condition,
              String logTag) {
        mContext = context;
        mPkgName = pkgName;
        mManual = manual;
        mCondition = condition;
        mLogTag = logTag;
        // Default retry limit for subclasses.
        mMaxRetryCnt = 5;
        // Starts from an idle state entry for this package; the update methods below mutate this
        // same object.
        mStateInfo = getDataCenter().getStateHolder().createIdleStateInfo(mPkgName);
    }

    protected final Context mContext;
    protected final String mPkgName;
    protected final boolean mManual;
    protected Condition mCondition;
    protected int mMaxRetryCnt;

    private boolean mDone;
    private Future<?> mFuture;
    private boolean mRunning;
    private boolean mTaskRemoved;
    protected boolean mSupportCancelWhenRunning = true;

    private Object mLock = new Object();
    protected StateInfo mStateInfo;
    protected final String mLogTag;

    protected File mTmpDir;

    /**
     * The cancel check and setting mRunning happen under mLock, so cancel sees either a task that
     * never starts or one that is running.
     */
    public void run() {
        try {
            synchronized (mLock) {
                if (mCondition.getCancel()) {
                    return;
                }

                mRunning = true;
            }
            execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            synchronized(mLock) {
                mDone = true;
                // A task cancelled while running clears its state entry once execute returns.
                if (mCondition.getCancel()) {
                    resetState();
                }
            }
            removeTask();
            tryStartNextBackupTask();
        }
    }

    private void tryStartNextBackupTask() {
        if (this instanceof CloudAppBackupTask
                    || this instanceof CloudMetadataBackupTask) {
            getDataCenter().getCloudTaskManager().tryAutoBackup();
        }
    }

    /**
     * Synchronized on the task and guarded by mTaskRemoved so that run and cancel together
     * unregister the package only once.
     */
    private synchronized void removeTask() {
        if (!mTaskRemoved) {
            getDataCenter().getCloudTaskManager().removeTask(mPkgName);
            mTaskRemoved = true;
        }
    }

    private final void updateStateInfo(StateInfo si) {
        (getDataCenter().getStateHolder()).updateStateInfo(mStateInfo);
    }

    /**
     * After cancellation only the cancel state is accepted, so a late update from execute cannot
     * overwrite it.
     */
    final void updateState(int state) {
        if (mCondition.getCancel() && state != getCancelState()) {
            return;
        }

        mStateInfo.mState = state;
        updateStateInfo(mStateInfo);
    }

    final void updateProgress(int progress) {
        if (mCondition.getCancel()) {
            return;
        }

        mStateInfo.mProgress = progress;
        updateStateInfo(mStateInfo);
        if (mManual) {
        }
    }

    final void updateSize(long size) {
        mStateInfo.mSize = size;
        updateStateInfo(mStateInfo);
    }

    final void updateVersionName(String version) {
        mStateInfo.mVersionName = version;
        updateStateInfo(mStateInfo);
    }

    final void updateDeviceID(String deviceID) {
        mStateInfo.mDeviceID = deviceID;
        updateStateInfo(mStateInfo);
    }

    private void resetState() {
        (getDataCenter().getStateHolder()).resetState(mPkgName);
    }

    /**
     * Before run starts, the task is cancelled, its state reset and it is unregistered at once.
     * While running, it is cancelled and interrupted only if subclasses allow it, and the state
     * shows cancellation until run finishes. After completion nothing happens. mFuture must
     * already be set.
     */
    void cancel() {
        synchronized (mLock) {
            logW("[cancel] pkg[" + mPkgName + "]");
            if (!mRunning) {
                mCondition.cancel();
                mFuture.cancel(true);
                resetState();
                removeTask();
            } else if (!mDone && mSupportCancelWhenRunning) {
                mCondition.cancel();
                mFuture.cancel(true);
                updateState(getCancelState());
            }
        }
    }

    /**
     * An interrupt, for example from cancel, just ends the sleep early; the interrupted flag is
     * not restored.
     */
    void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    private String getStateStr() {
        return State.codeStr(mStateInfo.mState);
    }

    protected IBackupRestoreTransport getTransportService() {
        IBackupRestoreTransport ts = CloudDataCenter.getInstance().getTransportService();
        if (ts == null) {
            Log.e(mLogTag, "[getTransportService] pkg[" + mPkgName + "] can't get transport service");
        }
        return ts;
    }

    protected void logW(String msg) {
        Log.w(mLogTag, msg);
    }

    protected void logE(String msg) {
        Log.e(mLogTag, msg);
    }

    protected void moreLogI(String msg) {
        Log.i(mLogTag, msg);
    }

    protected void moreLogE(String msg) {
        Log.e(mLogTag, msg);
    }

    /**
     * Blocks until the event handler reports a connection, Wi-Fi only if the condition requires
     * it; an interrupt ends the wait and is only printed.
     */
    protected void waitForConnectIfNeed() {
        try {
            getDataCenter().getEventHandler().waitForConnectIfNeed(
                    mCondition.getOnlyViaWifi());
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    private CloudDataCenter getDataCenter() {
        return CloudDataCenter.getInstance();
    }

    void setFuture(Future<?> future) {
        mFuture = future;
    }

    public void dump(PrintWriter pw, String prefix) {
        pw.println(prefix + "CloudTask[" + getClass().getSimpleName() + "] @ " + mPkgName);
        pw.println(prefix + "    mannul: " + mManual);
        pw.println(prefix + "    state: " + getStateStr());
        pw.println(prefix + "    condition:");
        mCondition.dump(pw, prefix + "    ");
    }

    /**
     * id is used both as the string resource for the title and as the notification id, so each id
     * replaces its own earlier notification. Tapping it opens the backup settings screen.
     */
    void showNotification(String text, int id) {
        Intent intent = new Intent(mContext, CloudAppBackupSettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = mContext.getString(id);
        SysUtils.showNotification(mContext,
                R.drawable.cloud_app,
                R.drawable.notification,
                title,
                text,
                title,
                pendingIntent,
                false,
                id);
    }
}
