/*
 * Backs up a launcher package when its package info is found. It tars the APK into apk.tar under
 * the base directory, runs a one-item script that copies the launcher widget file to
 * appwidgets.xml, and queues both files for zipping under those names.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

// backup launcher db
class BackupLauncherDbCmd extends BackupAppDataCmd {
	public BackupLauncherDbCmd(AppInfo info, File baseDir, Context context,
			String dataName, String dataPath) {
		super(info, baseDir, context, dataName, dataPath);

		// This is the apk to backup.
		mPkgInfo = BackupUtils.getPkgInfo(context, info.packageName);
	}

	@Override
	protected void genStrategy() {
		// If the package was not found, no strategy is set, and the base action() then returns
		// true with nothing archived.
		if (null != mPkgInfo) {
			File launcherFile = new File(mBaseDir, "apk.tar");
			File srcFile = new File(mPkgInfo.applicationInfo.sourceDir);
			mStrategy = new BackupUserAppStrategy(srcFile, launcherFile,
					mPkgInfo.packageName, false);

			ScriptStrategy strategy = new ScriptStrategy();
			File widgetFile = new File(mBaseDir, "appwidgets.xml");
			addItemToScript(strategy, 0,
					Customization.LAUNCHER_WIDGET_PATH,
					widgetFile.getAbsolutePath());
			// The widget script runs right away inside genStrategy, before the base class runs
			// mStrategy, so its work is not counted in progress and cancel() does not reach it.
			strategy.execute();

			mZipItemList.add(new BackupCmd.ZipItem(launcherFile, "apk.tar"));
			mZipItemList
					.add(new BackupCmd.ZipItem(widgetFile, "appwidgets.xml"));
		}
	}
}
