/*
 * Backs up a data item through a controller export instead of a file copy. It zips the exported
 * file and, when a .display_photo folder is found in the base directory, that folder as its own
 * zip. Progress is shown as a comma-formatted count of pieces.
 */
package com.miui.backup;

import android.content.Context;

import java.io.File;

/**
 * The backup command of modern controller.
 * 
 */
class BackupControllerCmd extends BackupAppDataCmd {
	BackupControllerCmd(AppInfo appInfo, File baseDir, Context cxt,
			String dataName, String dataPath) {
		super(appInfo, baseDir, cxt, dataName, dataPath);
	}

	@Override
	protected void genStrategy() {
		mStrategy = new BackupControllerStrategy(mContext, mBaseDir,
				mDataName, mAppInfo.packageName);
		// The export file is expected at the data name under the base directory, and it is packed
		// only if it exists when zipping runs.
		File dstFile = new File(mBaseDir, mDataName);
		mZipItemList.add(new ZipItem(dstFile, dstFile.getName()));
	}

	@Override
	protected boolean postAction() {
		File file = new File(mBaseDir, ".display_photo");
		if (null != file && file.exists()) {
			File zipFile = new File(mBaseDir, "display_photo.zip");
			boolean result = SysUtils.zip(zipFile, file);
			// On success the folder is queued as display_photo.zip and deleted. On failure the
			// partial zip is removed and the photos are left out.
			if (result) {
				mZipItemList.add(new ZipItem(zipFile, zipFile.getName()));
				SysUtils.deleteDir(file);
			} else {
				zipFile.delete();
			}
		}

		// Runs last, so the photo zip is already in the list when the base class packs it.
		super.postAction();
		return true;
	}
	
	@Override
	protected String formatFinishedSize(long size) {
		return BackupUtils.getCommaFormat(size);
	}
	
	@Override
	protected String getUnit() {
		return mContext.getResources().getString(R.string.unit_piece);
	}
}
