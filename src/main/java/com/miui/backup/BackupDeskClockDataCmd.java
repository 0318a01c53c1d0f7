/*
 * Backs up the clock app's data through the base command. Its own post step also pairs the app's
 * preferences file with a same-named file in the backup directory.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

class BackupDeskClockDataCmd extends BackupAppDataCmd {

	public BackupDeskClockDataCmd(AppInfo appInfo, File baseDir, Context c,
			String dataName, String dataPath) {
		super(appInfo, baseDir, c, dataName, dataPath);
	}

	@Override
	protected boolean postAction() {
		ScriptStrategy strategy = new ScriptStrategy();
		addItemToScript(strategy, 0, "/data/data/com.android.deskclock/shared_prefs/com.android.deskclock_preferences.xml",
				new File(mBaseDir, "com.android.deskclock_preferences.xml").getAbsolutePath());
		// The script runs before the database row is written, and this step always reports
		// success.
		strategy.execute();
		mDbAdapter.insertData(getLabel(), mDataName, mDataPath, mAppInfo.type);
		return true;
	}
}
