/*
 * Restores account data through an account controller in two calls. execute_ hands the data file
 * to prepareImport, and importAccount later passes the same file to importData.
 */
package com.miui.backup;

import android.content.Context;

import com.miui.milk.control.local.AccountController;

import java.io.File;

final class AccountRestore extends RestoreControllerStrategy {
	
	public AccountRestore(Context context, File backupDir, File dstBackupDir,
			String packageName, String controllerType) {
		super(context, backupDir, dstBackupDir, packageName, controllerType);
	}

	@Override
	protected void execute_() {
		AccountController controller = (AccountController) mBaseController;
		controller.prepareImport(mDataFile);
	}
	
	/**
	 * True only when the inherited total size is above zero.
	 */
	public boolean canRestore() {
		return getTotalSize() > 0;
	}

	public void importAccount() {
		AccountController controller = (AccountController) mBaseController;
		controller.importData(mDataFile);
	}
}
