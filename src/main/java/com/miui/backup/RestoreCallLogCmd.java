/*
 * Restores the call log from a file named after the package in the base directory, with a count
 * shown in pieces.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

class RestoreCallLogCmd extends RestoreCmd {

	public RestoreCallLogCmd(AppInfo appInfo, File baseDir, Context c) {
		super(appInfo, baseDir, c);
	}

	@Override
	protected boolean preAction() {
		// The contacts provider package is stopped before the import. Returning true lets the
		// restore go on.
		forceStop("com.android.providers.contacts");
		return true;
	}

	protected void genStrategy() {
		mStrategy = new CalllogRestore(mBaseDir, mAppInfo.packageName, mContext);
	}

	protected String formatFinishedSize(long size) {
		return BackupUtils.getCommaFormat(size);
	}

	protected String getUnit() {
		return mContext.getResources().getString(R.string.unit_piece);
	}

}
