/*
 * Shared base for note backup and restore. It binds the controller to the backup directory, and
 * names the data file inside that same directory.
 */
package com.miui.backup;

import android.content.Context;

import com.miui.milk.control.local.NoteController;

import java.io.File;

abstract class NoteStrategy extends BackupRestoreStrategy {

	protected NoteController mNoteController = null;
	protected File mDataFile = null;
	protected Context mContext = null;

	public NoteStrategy(File dstBackupDir, String dataName, Context c) {
		mContext = c;
		mNoteController = new NoteController(mContext, dstBackupDir);
		mDataFile = new File(dstBackupDir, dataName);
	}

	@Override
	public void cancel() {
		// The base strategy is cancelled first and the controller second, so both stop.
		super.cancel();
		mNoteController.cancel();
	}

}
