/*
 * Backs up the address book by giving the base command an export strategy that writes the data
 * name into the base directory.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

class BackupAddressBookCmd extends BackupAppDataCmd {

	BackupAddressBookCmd(AppInfo appInfo, File baseDir, Context c,
			String dataName, String dataPath) {
		super(appInfo, baseDir, c, dataName, dataPath);
	}

	protected void genStrategy() {
		mStrategy = new AddressBookBackup(mBaseDir, mDataName, mContext);
	}

	/**
	 * Progress is shown as a comma-grouped count measured in pieces, not bytes.
	 */
	protected String formatFinishedSize(long size) {
		return BackupUtils.getCommaFormat(size);
	}

	protected String getUnit() {
		return mContext.getResources().getString(R.string.unit_piece);
	}

}
