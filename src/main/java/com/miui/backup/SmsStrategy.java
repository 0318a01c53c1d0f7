/*
 * Shared base for SMS backup and restore. It creates the controller from the context alone, and
 * names the data file inside the given directory.
 */
package com.miui.backup;

import android.content.Context;

import com.miui.milk.control.local.SmsController;

import java.io.File;

abstract class SmsStrategy extends BackupRestoreStrategy {

	protected SmsController mSmsController = null;
	protected File mDataFile = null;
	protected Context mContext = null;

	public SmsStrategy(File dstBackupDir, String dataName, Context c) {
		mContext = c;
		mSmsController = new SmsController(mContext);
		mDataFile = new File(dstBackupDir, dataName);
	}

	@Override
	public void cancel() {
		// The base strategy is cancelled first and the controller second.
		super.cancel();
		mSmsController.cancel();
	}

}
