/*
 * Restores settings: the inherited controller imports from the data file, and progress is reported
 * as total and finished import sizes.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

final class SettingRestore extends SettingStrategy {

	public SettingRestore(File dstBackupDir, String dataName, Context c) {
		super(dstBackupDir, dataName, c);
	}

	@Override
	protected void execute_() {
		mSettingController.importData(mDataFile);
	}

	@Override
	protected long getTotalSize() {
		return mSettingController.getTotalImportSize();
	}

	@Override
	protected long getFinishedSize() {
		return mSettingController.getImportedSize();
	}

}
