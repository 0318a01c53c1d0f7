/*
 * Adapts a local data controller to ControllerStrategy: the constructor picks a controller from
 * the store type, execute_ imports the data file into it, and progress totals are read back from
 * that controller.
 */
package com.miui.backup;

import android.content.Context;

import com.miui.milk.control.local.AccountController;
import com.miui.milk.control.local.AddressBookController;
import com.miui.milk.control.local.AlarmController;
import com.miui.milk.control.local.AntiSpamController;
import com.miui.milk.control.local.CalllogController;
import com.miui.milk.control.local.MmsController;
import com.miui.milk.control.local.NoteController;
import com.miui.milk.control.local.SettingController;
import com.miui.milk.control.local.SmsController;

import java.io.File;

class RestoreControllerStrategy extends ControllerStrategy {
    /**
     * restoreBaseDir and fileName go to the parent, while the address book, MMS and note
     * controllers receive baseDir itself. A type not listed here assigns no controller in this
     * constructor.
     */
    public RestoreControllerStrategy(Context context, File baseDir, File restoreBaseDir, String fileName, String type) {
        super(restoreBaseDir, fileName);
        if ("addressbook.store".equals(type)) {
            mBaseController = new AddressBookController(context, baseDir);
        } else if ("calllog.store".equals(type)) {
            mBaseController = new CalllogController(context);
        } else if ("sms.store".equals(type)) {
            mBaseController = new SmsController(context);
        } else if ("mms.store".equals(type)) {
            mBaseController = new MmsController(context, baseDir);
        } else if ("note.store".equals(type)) {
            mBaseController = new NoteController(context, baseDir);
        } else if ("antispam.store".equals(type)) {
            mBaseController = new AntiSpamController(context);
        } else if ("setting.store".equals(type)) {
            mBaseController = new SettingController(context);
        } else if ("deskclock.store".equals(type)) {
            mBaseController = new AlarmController(context);
        } else if ("accounts.db".equals(type)) {
            mBaseController = new AccountController(context);
        }
    }

    @Override
    protected void execute_() {
        mBaseController.importData(mDataFile);
    }

    @Override
    protected long getTotalSize() {
        // Both progress values come straight from the controller, so they use whatever unit the
        // controller counts in.
        return mBaseController.getTotalImportSize();
    }

    @Override
    protected long getFinishedSize() {
        return mBaseController.getImportedSize();
    }
}
