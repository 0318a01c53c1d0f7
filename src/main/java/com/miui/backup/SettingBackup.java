/*
 * Backs up settings: the inherited controller exports into the data file, and progress is reported
 * as total and finished export sizes.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

final class SettingBackup extends SettingStrategy {

	public SettingBackup(File dstBackupDir, String dataName, Context c) {
		super(dstBackupDir, dataName, c);
	}

	@Override
	protected void execute_() {
		mSettingController.export(mDataFile);
	}

	@Override
	protected long getTotalSize() {
		return mSettingController.getTotalExportSize();
	}

	@Override
	protected long getFinishedSize() {
		return mSettingController.getExportedSize();
	}

}
