/*
 * Restores the address book: the inherited controller imports from the data file, and progress is
 * read back from the controller as total and finished import sizes.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

final class AddressBookRestore extends AddressBookStrategy {

	public AddressBookRestore(File dstDir, String dataName, Context c) {
		super(dstDir, dataName, c);
	}

	@Override
	protected void execute_() {
		mAbController.importData(mDataFile);
	}

	@Override
	protected long getTotalSize() {
		return mAbController.getTotalImportSize();
	}

	@Override
	protected long getFinishedSize() {
		return mAbController.getImportedSize();
	}

}
