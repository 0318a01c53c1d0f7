/*
 * Backs up the call log: the inherited controller exports into the data file, and progress is
 * reported as total and finished export sizes.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

final class CalllogBackup extends CalllogStrategy {

	public CalllogBackup(File dstBackupDir, String dataName, Context c) {
		super(dstBackupDir, dataName, c);
	}

	@Override
	protected void execute_() {
		mCallController.export(mDataFile);
	}

	@Override
	protected long getTotalSize() {
		return mCallController.getTotalExportSize();
	}

	@Override
	protected long getFinishedSize() {
		return mCallController.getExportedSize();
	}

}
