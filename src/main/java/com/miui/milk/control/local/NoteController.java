/*
 * Backs up notes and note folders with their attachments and restores them. export writes the
 * folders (type 1) and then the notes (type 0) from NoteManager into a Notes message, wraps it in
 * a SyncRoot of version "1" and writes the file, with attachments going through a "note_attach"
 * folder under the root directory. importData reads any SyncRoot without checking its version and
 * runs the notes through NoteUtils.upgrade. It then adds folders whose subject is not already
 * present, then the notes the manager accepts, and finally refreshes note alarms.
 */
package com.miui.milk.control.local;

import android.content.Context;
import android.util.Log;

import com.miui.milk.model.NoteProtos;
import com.miui.milk.model.SyncRootProtos;
import com.miui.milk.source.note.NoteManager;
import com.miui.milk.source.note.NoteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import miui.provider.Notes;

public class NoteController extends BaseController {
	private static final String TAG_LOG = "NoteController";

	private NoteManager mNoteManager;
	private File mNoteAttachDir;

	public NoteController(Context context, File rootDir) {
		super(context);

		mNoteManager = new NoteManager(context);
		mNoteAttachDir = new File(rootDir, "note_attach");
	}

	@Override
	public void export(File outFile) {
		if (outFile.exists()) {
			outFile.delete();
		}

		if (!mNoteAttachDir.exists()) {
			mNoteAttachDir.mkdir();
		}

		NoteProtos.Notes.Builder notes = NoteProtos.Notes.newBuilder();
		// Version 13 labels the Notes message itself, apart from the SyncRoot version "1" set
		// below.
		notes.setVersion(13);

		// type 1: folders, type 0: notes
		Vector<String> noteFolderIds = mNoteManager.prepareIdsByType(1);
		Vector<String> noteEntityIds = mNoteManager.prepareIdsByType(0);

		mNoteManager.setNoteAttachDir(mNoteAttachDir);

		int folderCount = 0;
		for (String noteFolderId : noteFolderIds) {
			if (mCanceled) {
				return;
			}

			try {
				NoteProtos.NoteFolder folder = mNoteManager.loadNoteFolder(Long.parseLong(noteFolderId));
				if (folder != null) {
					notes.addFolder(folder);
					folderCount ++;

					Log.i(TAG_LOG, "Export Folder Counts : " + folderCount);
				}
			} catch (Exception e) {
				Log.e(TAG_LOG, "Cannot load note folder ", e);
			}
		}

		// Progress covers notes only; folders are exported before the counters are reset and never
		// advance them.
		mCurrExportIndex = 0;
		mTotalExportSize = noteEntityIds.size();

		for (String noteEntityId : noteEntityIds) {
			if (mCanceled) {
				return;
			}

			try {
				NoteProtos.NoteEntity note = mNoteManager.loadNoteEntity(Long.parseLong(noteEntityId));
				if (note != null) {
					notes.addNote(note);
					mCurrExportIndex ++;
				}
			} catch (Exception e) {
				Log.e(TAG_LOG, "Cannot load note entity ", e);
			}
		}

		SyncRootProtos.SyncRoot.Builder syncroot = SyncRootProtos.SyncRoot.newBuilder();
		syncroot.setNote(notes.build());
		syncroot.setVersion("1");

		if (mCanceled) {
			return;
		}

		try {
			outFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(outFile);
			syncroot.build().writeTo(fos);
			fos.close();

			Log.i(TAG_LOG, "Export Note Counts : " + mCurrExportIndex);
		} catch (FileNotFoundException e) {
			Log.e(TAG_LOG, "Cannot export note ", e);
		} catch (IOException e) {
			Log.e(TAG_LOG, "Cannot export note ", e);
		}
	}

	@Override
	public void importData(File inFile) {
		try {
			FileInputStream fis = new FileInputStream(inFile);

			SyncRootProtos.SyncRoot syncroot = SyncRootProtos.SyncRoot.parseFrom(fis);
			fis.close();

			NoteProtos.Notes notes = null;
			// No SyncRoot version is checked here.
			if (syncroot != null) {
				notes = syncroot.getNote();
			}

			if (mCanceled) {
				return;
			}

			if (notes != null) {
				// Upgrade runs before anything is written, and the returned message replaces the
				// parsed one for both loops.
				notes = NoteUtils.upgrade(notes, mNoteAttachDir);
				mNoteManager.setNoteAttachDir(mNoteAttachDir);
				// The total counts every note in the file, but the index counts only notes that
				// shouldRestore accepts, so progress can stop short of the total.
				mTotalImportSize = notes.getNoteList().size();
				mCurrImportIndex = 0;

				int folderCount = 0;
				for (NoteProtos.NoteFolder folder : notes.getFolderList()) {
					if (mCanceled) {
						return;
					}

					try {
						String title = folder.getSubject();
						if (title != null) {
							// Folders are matched by subject: a folder is added only when no
							// folder with that title is found, so a second import of the same file
							// adds no folder twice.
							NoteProtos.NoteFolder resultFolder = mNoteManager.loadNoteFolderByTitle(title);
							if (resultFolder == null) {
								mNoteManager.addNoteFolder(folder);
								folderCount ++;
							}

							Log.i(TAG_LOG, "Import Folder Counts : " + folderCount);
						}
					} catch (Exception e) {
						Log.e(TAG_LOG, "Cannot add note folder ", e);
					}
				}

				for (NoteProtos.NoteEntity note : notes.getNoteList()) {
					if (mCanceled) {
						return;
					}

					try {
						if (mNoteManager.shouldRestore(note)) {
							mNoteManager.addNoteEntity(note);
							mCurrImportIndex ++;
						}
					} catch (Exception e) {
						Log.e(TAG_LOG, "Cannot add note entity ", e);
					}
				}

				// Alarms are refreshed below only when both loops ran to the end; a cancel returns
				// before reaching them.
				Log.i(TAG_LOG, "Import Note Counts : " + mCurrImportIndex);

				/**
				 * Update the alarms of the restored notes
				 */
				Notes.Utils.updateAllAlarms(mContext);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG_LOG, "Cannot import notes ", e);
		} catch (IOException e) {
			Log.e(TAG_LOG, "Cannot import notes ", e);
		}
	}
}
