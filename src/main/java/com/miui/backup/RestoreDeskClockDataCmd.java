/*
 * Restores the clock app's data in four steps. It checks the preconditions, wipes the data
 * directory, scripts the backed-up file into place, then fixes ownership, restores preferences and
 * stops the app.
 */
package com.miui.backup;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

class RestoreDeskClockDataCmd extends RestoreCmd {

	/**
	 * Set in preAction and used in postAction, so postAction depends on preAction having
	 * succeeded.
	 */
	private PackageInfo mPkgInfo = null;

	public RestoreDeskClockDataCmd(AppInfo appInfo, File baseDir, Context c) {
		super(appInfo, baseDir, c);
	}

	@Override
	protected boolean action() {
		// The base result is ignored, so this step always reports success.
		super.action();

		return true;
	}

	@Override
	protected boolean preAction() {

		mPkgInfo = BackupUtils.getPkgInfo(mContext, "com.android.deskclock");
		// Aborts if the clock app is not installed, or if no backup file exists under the package
		// name. Nothing is wiped in either case.
		if (mPkgInfo == null) {
			return false;
		}

		final File dbFile = new File(mBaseDir, mAppInfo.packageName);
		if (!dbFile.exists()) {
			return false;
		}

		// Wiping happens only after both checks pass.
		rmData(mAppInfo.dataDir, true);

		return true;
	}

	@Override
	protected void genStrategy() {
		mStrategy = new ScriptStrategy();
		// Item 0 pairs the backup file with the app's data directory.
		addItemToScript(0, new File(mBaseDir, mAppInfo.packageName).getPath(), mAppInfo.dataDir);
	}

	@Override
	protected boolean postAction() {
		ScriptStrategy strategy = new ScriptStrategy();
		// Uses mode 660 with the app's uid as both owner and group.
		changePermission(strategy, mAppInfo.dataDir, 660, mPkgInfo.applicationInfo.uid, mPkgInfo.applicationInfo.uid);
		prepareRestorePreferences(strategy, "com.android.deskclock", "com.android.deskclock_preferences.xml",
				"/data/data/com.android.deskclock/shared_prefs/com.android.deskclock_preferences.xml", mBaseDir);

		strategy.execute();

		// Stops the app last, after the script has run.
		forceStop(mPkgInfo.packageName);
		return true;
	}

}
