/*
 * Shared base for call log backup and restore. It creates the controller from the context alone,
 * and names the data file inside the given directory.
 */
package com.miui.backup;

import android.content.Context;

import com.miui.milk.control.local.CalllogController;

import java.io.File;

abstract class CalllogStrategy extends BackupRestoreStrategy {

	protected CalllogController mCallController = null;
	protected File mDataFile = null;
	protected Context mContext = null;

	public CalllogStrategy(File dstBackupDir, String dataName, Context c) {
		mContext = c;
		mCallController = new CalllogController(mContext);
		mDataFile = new File(dstBackupDir, dataName);
	}

	@Override
	public void cancel() {
		// The base strategy is cancelled first and the controller second, so both stop.
		super.cancel();
		mCallController.cancel();
	}

}
