/*
 * Restores SMS messages from a file named after the package in the base directory, with a count
 * shown in pieces.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

class RestoreSmsCmd extends RestoreCmd {

	public RestoreSmsCmd(AppInfo appInfo, File baseDir, Context c) {
		super(appInfo, baseDir, c);
	}

	protected void genStrategy() {
		mStrategy = new SmsRestore(mBaseDir, mAppInfo.packageName, mContext);
	}

	protected String formatFinishedSize(long size) {
		return BackupUtils.getCommaFormat(size);
	}

	protected String getUnit() {
		return mContext.getResources().getString(R.string.unit_piece);
	}

}
