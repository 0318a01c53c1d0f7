/*
 * Maps a type code to the backup or restore command factory and returns null for any other value.
 * Each concrete factory builds per-app BackupRestoreCmd objects through createCmd.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

public abstract class BackupRestoreCmdFactory {
	public static int FACTORY_TYPE_BACKUP = 0;
	public static int FACTORY_TYPE_RESTORE = 1;

	static public BackupRestoreCmdFactory getFactory(int factoryType) {
		BackupRestoreCmdFactory factory = null;
		if (factoryType == FACTORY_TYPE_BACKUP) {
			factory = new BackupCmdFactory();
		} else if (factoryType == FACTORY_TYPE_RESTORE) {
			factory = new RestoreCmdFactory();
		}
		return factory;
	}

	abstract public BackupRestoreCmd createCmd(AppInfo info, File baseDir,
			Context context);
}
