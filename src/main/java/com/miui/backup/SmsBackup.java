/*
 * Backs up SMS messages: the inherited controller exports into the data file, and progress is
 * reported as total and finished export sizes.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

final class SmsBackup extends SmsStrategy {

	public SmsBackup(File dstBackupDir, String dataName, Context c) {
		super(dstBackupDir, dataName, c);
	}

	@Override
	protected void execute_() {
		mSmsController.export(mDataFile);
	}

	@Override
	protected long getTotalSize() {
		return mSmsController.getTotalExportSize();
	}

	@Override
	protected long getFinishedSize() {
		return mSmsController.getExportedSize();
	}

}
