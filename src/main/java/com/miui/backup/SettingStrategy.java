/*
 * Shared base for settings backup and restore. It creates the controller from the context alone,
 * and names the data file inside the given directory.
 */
package com.miui.backup;

import android.content.Context;

import com.miui.milk.control.local.SettingController;

import java.io.File;

abstract class SettingStrategy extends BackupRestoreStrategy {

	protected SettingController mSettingController = null;
	protected File mDataFile = null;
	protected Context mContext = null;

	public SettingStrategy(File dstBackupDir, String dataName, Context c) {
		mContext = c;
		mSettingController = new SettingController(mContext);
		mDataFile = new File(dstBackupDir, dataName);
	}

	@Override
	public void cancel() {
		// The base strategy is cancelled first and the controller second, so both stop.
		super.cancel();
		mSettingController.cancel();
	}

}
