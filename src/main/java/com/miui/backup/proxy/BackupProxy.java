/*
 * Exposes the backup service to other processes through the IBackupProxy binder interface, so a
 * caller can start a restore from a directory and ask whether a task is running. getInstantce
 * keeps one shared instance per BackupService. restore builds a task over every app found in the
 * directory, marks it as a proxy task and attaches the caller's observer. It then queues the task
 * on the service.
 */
package com.miui.backup.proxy;

import android.os.RemoteException;

import com.miui.backup.AppInfo;
import com.miui.backup.BackupRestoreTask;
import com.miui.backup.BackupRestoreTaskFactory;
import com.miui.backup.BackupService;
import com.miui.backup.ui.RestoreSelectActivity;

import java.io.File;
import java.util.ArrayList;

public class BackupProxy extends IBackupProxy.Stub {
    private static final String TAG = BackupProxy.class.getSimpleName();

    private BackupService mService;
    private static BackupProxy sIntance;

    public BackupProxy(BackupService service) {
        mService = service;
    }

    /**
     * Synchronized so concurrent callers share one instance; passing a different service replaces
     * the cached proxy rather than reusing one bound to the old service.
     */
    public static synchronized BackupProxy getInstantce(BackupService service) {
        if (null == sIntance || sIntance.mService != service) {
            sIntance = new BackupProxy(service);
        }
        return sIntance;
    }

    @Override
    public boolean hasTask() throws RemoteException {
        // A task that exists but has finished counts as no task, so a new restore may start.
        return mService.hasTask() && !mService.isTaskFinished();
    }

    @Override
    public boolean restore(String dir, IBackupProxyObserver observer) throws RemoteException {
        // Stays false if a task is running, the directory is missing, no apps are found there, or
        // the service refuses to queue the task.
        boolean ret = false;
        if (!hasTask()) {
            File file = new File(dir);
            if (file.exists()) {
                ArrayList<AppInfo> appInfos = RestoreSelectActivity.getAllSortedAppInfos(
                        mService, file);
                if (!appInfos.isEmpty()) {
                    BackupRestoreTask task = BackupRestoreTaskFactory.createTask(
                            mService, appInfos, file,
                            1);
                    task.setProxyTask(true);
                    task.setObserver(observer);
                    // Execution starts only when the service accepts the task.
                    if (mService.pendingTask(task)) {
                        mService.startExecuteTask();
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

}
