/*
 * Chooses the backup command for an app entry by its type. Types 0 and 1 are installed apps
 * handled by BackupAppCmd.createCmd. Type 2 is a data item, routed by its package-name key to a
 * controller, settings, launcher database, account or generic file command. Other types and the
 * theme key get null.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

class BackupCmdFactory extends BackupRestoreCmdFactory {
	/**
	 * Keys whose data is exported by a controller instead of copied as a file. contains matches
	 * exact, case-sensitive strings.
	 */
	private static ArrayList<String> sControllerTypeList = new ArrayList<String>();

	// Data types that are exported through controllers.
	static {
		sControllerTypeList.add("ADDRESSBOOK");
		sControllerTypeList.add("CALLLOG");
		sControllerTypeList.add("SMS");
		sControllerTypeList.add("MMS");
		sControllerTypeList.add("NOTE");
		sControllerTypeList.add("ANTISPAM");
		sControllerTypeList.add("com.android.deskclock");
	}

	@Override
	public BackupRestoreCmd createCmd(AppInfo appInfo, File baseDir, Context cxt) {
		BackupCmd cmd = null;

		switch (appInfo.type) {
		case 0:
		case 1:
			// Null when the package info cannot be found or the type has no app command.
			cmd = BackupAppCmd.createCmd(appInfo, baseDir, cxt);
			break;
		case 2:
			// App's data
			if (sControllerTypeList.contains(appInfo.packageName)) {
				cmd = new BackupControllerCmd(appInfo, baseDir, cxt,
						appInfo.packagePath, appInfo.dataDir);
			} else if ("SETTING"
					.equals(appInfo.packageName)) {
				cmd = new BackupSettingCmd(appInfo, baseDir, cxt,
						appInfo.packagePath, appInfo.dataDir);
			} else if ("com.miui.home"
					.equals(appInfo.packageName)) {
				cmd = new BackupLauncherDbCmd(appInfo, baseDir, cxt,
						appInfo.packagePath, appInfo.dataDir);
			} else if ("theme"
					.equals(appInfo.packageName)) {
				cmd = null;
			} else if ("ACCOUNT".equals(appInfo.packageName)) {
				cmd = new BackupAccountCmd(appInfo, baseDir, cxt,
                        appInfo.packagePath, appInfo.dataDir);
			} else {
				cmd = new BackupAppDataCmd(appInfo, baseDir, cxt,
						appInfo.packagePath, appInfo.dataDir);
			}
			break;
		default:
			cmd = null;
			break;
		}
		return cmd;
	}
}
