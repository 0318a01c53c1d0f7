/*
 * Builds a backup task for type 0 or a restore task for type 1, each given the app list, base
 * directory and matching command factory; any other type returns null.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public class BackupRestoreTaskFactory {

	public static BackupRestoreTask createTask(Context context,
			ArrayList<AppInfo> appList, File baseDir, int taskType) {
		BackupRestoreTask task = null;
		switch (taskType) {
		case 0:
			task = new BackupTask(context, appList, baseDir,
					BackupRestoreCmdFactory
							.getFactory(BackupRestoreCmdFactory.FACTORY_TYPE_BACKUP));
			break;
		case 1:
			task = new RestoreTask(context, appList, baseDir,
					BackupRestoreCmdFactory
							.getFactory(BackupRestoreCmdFactory.FACTORY_TYPE_RESTORE));
			break;
		}
		return task;
	}
}
