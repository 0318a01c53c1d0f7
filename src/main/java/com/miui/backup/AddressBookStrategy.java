/*
 * Shared base for address book backup and restore. It builds one controller bound to the target
 * directory, and names the data file inside that same directory.
 */
package com.miui.backup;

import android.content.Context;

import com.miui.milk.control.local.AddressBookController;

import java.io.File;

abstract class AddressBookStrategy extends BackupRestoreStrategy {

	protected AddressBookController mAbController = null;
	protected File mDataFile = null;
	protected Context mContext = null;

	public AddressBookStrategy(File dstDir, String dataName, Context c) {
		mContext = c;
		mAbController = new AddressBookController(mContext, dstDir);
		mDataFile = new File(dstDir, dataName);
	}

	@Override
	public void cancel() {
		super.cancel();
		mAbController.cancel();
	}

	@Override
	public boolean isSucceeded() {
		boolean b = super.isSucceeded();

		// A controller exception turns a base success into failure; it can never turn a failure
		// into success.
		if (mAbController.isException()) {
			b = false;
		}

		return b;
	}
}
