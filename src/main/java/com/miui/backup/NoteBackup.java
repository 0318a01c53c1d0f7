/*
 * Backs up notes: the inherited controller exports into the data file, and progress is reported as
 * total and finished export sizes.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

final class NoteBackup extends NoteStrategy {

	public NoteBackup(File dstBackupDir, String dataName, Context c) {
		super(dstBackupDir, dataName, c);
	}

	@Override
	protected void execute_() {
		mNoteController.export(mDataFile);
	}

	@Override
	protected long getTotalSize() {
		return mNoteController.getTotalExportSize();
	}

	@Override
	protected long getFinishedSize() {
		return mNoteController.getExportedSize();
	}

}
