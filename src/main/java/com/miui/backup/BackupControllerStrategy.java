/*
 * Backup strategy that picks a data controller from a type key and hands it the work. execute_
 * exports into the data file, and the finished and total sizes are the controller's exported and
 * total counts. The address book, MMS and note controllers also receive the destination directory.
 */
package com.miui.backup;

import android.content.Context;

import com.miui.milk.control.local.AddressBookController;
import com.miui.milk.control.local.AlarmController;
import com.miui.milk.control.local.AntiSpamController;
import com.miui.milk.control.local.CalllogController;
import com.miui.milk.control.local.MmsController;
import com.miui.milk.control.local.NoteController;
import com.miui.milk.control.local.SettingController;
import com.miui.milk.control.local.SmsController;

import java.io.File;

/**
 * The backup strategy for controller.
 * 
 */
class BackupControllerStrategy extends ControllerStrategy {
	public BackupControllerStrategy(Context context, File dstBackupDir,
			String packageName, String controllerType) {
		// BackupControllerCmd passes its data name as packageName and the app's package-name key
		// as controllerType.
		super(dstBackupDir, packageName);

		// Keys match the factory's controller list. SETTING also has a branch here, though the
		// factory sends SETTING keys to BackupSettingCmd.
		if ("ADDRESSBOOK".equals(controllerType)) {
			mBaseController = new AddressBookController(context, dstBackupDir);
		} else if ("CALLLOG".equals(controllerType)) {
			mBaseController = new CalllogController(context);
		} else if ("SMS".equals(controllerType)) {
			mBaseController = new SmsController(context);
		} else if ("MMS".equals(controllerType)) {
			mBaseController = new MmsController(context, dstBackupDir);
		} else if ("NOTE".equals(controllerType)) {
			mBaseController = new NoteController(context, dstBackupDir);
		}else if ("ANTISPAM".equals(controllerType)) {
		    mBaseController = new AntiSpamController(context);
        }else if("SETTING".equals(controllerType)){
            mBaseController = new SettingController(context);
        }else if("com.android.deskclock".equals(controllerType)){
            mBaseController = new AlarmController(context);
        }
	}

	@Override
	protected void execute_() {
		mBaseController.export(mDataFile);
	}
	
	@Override
    protected long getFinishedSize() {
        // These are counts reported by the controller, which BackupControllerCmd shows as pieces
        // rather than bytes.
        return mBaseController.getExportedSize();
    }

    @Override
    protected long getTotalSize() {
        return mBaseController.getTotalExportSize();
    }
}
