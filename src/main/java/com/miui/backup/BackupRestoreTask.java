/*
 * Runs a backup or restore as a sequence of per-app commands, built once at construction by
 * passing each checked AppInfo to a command factory, and executed in list order on the caller's
 * thread. The current command index is shared with threads calling cancel, getProgress and
 * getCmdIndex, so its updates take the lock on this object. execute runs preAction, action and
 * postAction in that order and then reports success to an optional remote observer.
 */
package com.miui.backup;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.provider.Settings;

import com.miui.backup.proxy.IBackupProxyObserver;
import com.miui.backup.ui.ExceptionAlertActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import miui.provider.ExtraSettings;

public abstract class BackupRestoreTask {
    /**
     * String resource ids that double as notification ids; the service cancels each one to clear
     * any notification a task may have posted.
     */
    public static int[] ALL_NOTIFY_IDS = new int[] {
        R.string.backup_progress,
        R.string.backup_finished,
        R.string.restore_progress,
        R.string.restore_finished,
    };
    protected Context mContext;
    protected BackupRestoreCmdFactory mCmdFactory;
    protected File mBaseDir;

    protected int mApkCount;
    protected int mSysAppCount;

    private boolean mFailed;
    /**
     * Index of the command now running; it reaches or passes mCmdSize once the task is done or
     * aborted, and isFinished reads it without the lock, relying on volatile.
     */
    private volatile int mCurrAppIndex;
    private int mCmdSize;
    private boolean mIsProxyTask;

    private List<BackupRestoreCmd> mCmdList = new ArrayList<BackupRestoreCmd>();
    private List<CmdRunningInfo> mRunningInfo = new ArrayList<CmdRunningInfo>();

    private IBackupProxyObserver mObserver;

    BackupRestoreTask(Context context, ArrayList<AppInfo> checkedApps, File baseDir,
            BackupRestoreCmdFactory cmdFactory) {
        mContext = context;
        mBaseDir = baseDir;
        mCmdFactory = cmdFactory;
        createCmdList(checkedApps);
    }

    public void execute() {
        // When preAction fails, action and postAction are both skipped and the task counts as
        // failed and finished, so the service takes the next task.
        if (preAction()) {
            action();
            postAction();
        } else {
            mFailed = true;
            synchronized (this) {
                mCurrAppIndex = mCmdSize;
            }
        }
        if (mObserver != null) {
            try {
                mObserver.onFinish(!mFailed);
            } catch (RemoteException e) {
                // ignore
            }
        }
    }

    public void setObserver(IBackupProxyObserver observer) {
        mObserver = observer;
    }

    public void setProxyTask(boolean flag) {
        mIsProxyTask = flag;
    }

    public boolean isProxyTask() {
        return mIsProxyTask;
    }

    /**
     * Cancels the current command and each one after it with false, whereas an abort in action
     * uses true; commands already run are left alone.
     */
    public void cancel() {
        synchronized (this) {
            for (int i = mCurrAppIndex; i < mCmdSize; i++) {
                mCmdList.get(i).cancel(false);
            }
        }

    }

    public boolean isFailed() {
        return mFailed;
    }

    public boolean isFinished() {
        return mCurrAppIndex >= mCmdSize;
    }

    public List<CmdRunningInfo> getRunningInfo() {
        mRunningInfo.clear();
        for (int i = 0 ; i < mCmdSize; i++) {
            mRunningInfo.add(mCmdList.get(i).getRunningInfo());
        }
        return mRunningInfo;
    }

    /**
     * Each finished command counts as 100 and the current one adds its own progress, then the sum
     * is averaged over all commands: with 4 commands, index 2 and the current one at 50, the
     * result is (200 + 50) / 4 = 62. With no commands it returns 0.
     */
    public int getProgress() {
        synchronized (this) {
            int progress =  mCurrAppIndex * 100;
            if (mCurrAppIndex < mCmdSize) {
                try {
                    CmdRunningInfo info = mCmdList.get(mCurrAppIndex).getRunningInfo();
                    progress += info.progress;
                } catch (IndexOutOfBoundsException e) {

                }
            }
            int result = 0;
            if (mCmdSize != 0) {
                result = progress / mCmdSize;
            }
            return result;
        }
    }

    public int getCmdIndex() {
        synchronized (this) {
            return mCurrAppIndex;
        }
    }

    public File getBaseDir() {
        return mBaseDir;
    }

    abstract public int getProgressResId();

    abstract public int getFinishedResId();

    abstract public int getProgressHintResId();

    abstract public int getTaskCancelResId();

    abstract public int getTaskType();

    protected boolean preAction() {
        return true;
    }

    protected void postAction() {
        // Overwrites the app encryption password setting with an empty string once the commands
        // have run; only reached when preAction succeeded.
        Settings.Secure.putString(mContext.getContentResolver(),
                ExtraSettings.Secure.APP_ENCRYPT_PASSWORD, "");
    }

    protected boolean handleError() {
        return true;
    }

    protected void showErrorDialog(String message) {
        Intent intent = new Intent(mContext, ExceptionAlertActivity.class);
        intent.putExtra("exception_message", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Only checked apps get a command, and a null from the factory adds nothing, yet the app is
     * still counted: type 1 goes to mApkCount and every other type to mSysAppCount.
     */
    protected void createCmdList(ArrayList<AppInfo> checkedApps) {
        for (AppInfo app : checkedApps) {
            if (app.checked) {
                BackupRestoreCmd cmd = mCmdFactory.createCmd(app, mBaseDir, mContext);
                if (cmd != null) {
                    mCmdList.add(cmd);
                }
                if (app.type == 1) {
                    mApkCount++;
                } else {
                    mSysAppCount++;
                }
            }
        }
        mCmdSize = mCmdList.size();
    }

    /**
     * Returns null once the index reaches mCmdSize, which ends the loop in action.
     */
    private BackupRestoreCmd nextCmd() {
        synchronized (this) {
            BackupRestoreCmd cmdCurrent = null;
            if (mCurrAppIndex < mCmdSize) {
                cmdCurrent = mCmdList.get(mCurrAppIndex);
            }
            return cmdCurrent;
        }
    }

    protected void action() {
        for (BackupRestoreCmd cmd = nextCmd(); cmd != null; cmd = nextCmd()) {
            // A failed command marks the whole task failed; with the default handleError returning
            // true the loop simply moves on to the next command.
            if (!cmd.execute()) {
                mFailed = true;
                if (!handleError()) {
                    // Aborting cancels the remaining commands and sets the index to mCmdSize; the
                    // increment below then pushes it one past, which still counts as finished and
                    // makes nextCmd return null.
                    synchronized (this) {
                        for (int i = mCurrAppIndex; i < mCmdSize; i++) {
                            mCmdList.get(i).cancel(true);
                        }
                        mCurrAppIndex = mCmdSize;
                    }
                }
            }
            synchronized (this) {
                mCurrAppIndex++;
            }
        }
    }
}
