/*
 * Restores SMS messages: the inherited controller imports from the data file, and progress is
 * reported as total and finished import sizes.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

final class SmsRestore extends SmsStrategy {

	public SmsRestore(File dstBackupDir, String dataName, Context c) {
		super(dstBackupDir, dataName, c);
	}

	@Override
	protected void execute_() {
		mSmsController.importData(mDataFile);
	}

	@Override
	protected long getTotalSize() {
		return mSmsController.getTotalImportSize();
	}

	@Override
	protected long getFinishedSize() {
		return mSmsController.getImportedSize();
	}

}
