/*
 * Restores the call log: the inherited controller imports from the data file, and progress is
 * reported as total and finished import sizes.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

final class CalllogRestore extends CalllogStrategy {

	public CalllogRestore(File dstBackupDir, String dataName, Context c) {
		super(dstBackupDir, dataName, c);
	}

	@Override
	protected void execute_() {
		mCallController.importData(mDataFile);
	}

	@Override
	protected long getTotalSize() {
		return mCallController.getTotalImportSize();
	}

	@Override
	protected long getFinishedSize() {
		return mCallController.getImportedSize();
	}

}
