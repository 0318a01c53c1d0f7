/*
 * Backs up the address book: the inherited controller exports into the data file, and progress is
 * read back from the controller as total and finished export sizes.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

final class AddressBookBackup extends AddressBookStrategy {

	public AddressBookBackup(File dstDir, String dataName, Context c) {
		super(dstDir, dataName, c);
	}

	@Override
	protected void execute_() {
		mAbController.export(mDataFile);
	}

	@Override
	protected long getTotalSize() {
		return mAbController.getTotalExportSize();
	}

	@Override
	protected long getFinishedSize() {
		return mAbController.getExportedSize();
	}

}
