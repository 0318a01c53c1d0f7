/*
 * Backs up SMS messages by giving the base command an export strategy that writes the data name
 * into the base directory.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

class BackupSmsCmd extends BackupAppDataCmd {

	BackupSmsCmd(AppInfo appInfo, File baseDir, Context c, String dataName, String dataPath) {
		super(appInfo, baseDir, c, dataName, dataPath);
	}

	protected void genStrategy() {
		mStrategy = new SmsBackup(mBaseDir, mDataName, mContext);
	}

	/**
	 * Progress is a comma-grouped count in pieces, not bytes.
	 */
	protected String formatFinishedSize(long size) {
		return BackupUtils.getCommaFormat(size);
	}

	protected String getUnit() {
		return mContext.getResources().getString(R.string.unit_piece);
	}
}
