/*
 * Restores notes: the inherited controller imports from the data file, and progress is reported as
 * total and finished import sizes.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

final class NoteRestore extends NoteStrategy {

	public NoteRestore(File dstBackupDir, String dataName, Context c) {
		super(dstBackupDir, dataName, c);
	}

	@Override
	protected void execute_() {
		mNoteController.importData(mDataFile);
	}

	@Override
	protected long getTotalSize() {
		return mNoteController.getTotalImportSize();
	}

	@Override
	protected long getFinishedSize() {
		return mNoteController.getImportedSize();
	}

}
