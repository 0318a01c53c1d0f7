/*
 * Base for strategies that delegate to a BaseController: success also requires the controller to
 * report no exception, and cancelling stops both the strategy and the controller.
 */
package com.miui.backup;

import com.miui.milk.control.local.BaseController;

import java.io.File;

abstract class ControllerStrategy extends com.miui.backup.BackupRestoreStrategy {
        protected File mDataFile;
        /**
         * Must be non-null before isSucceeded() or cancel() is called.
         */
        protected BaseController mBaseController;

        public ControllerStrategy(File dstBackupDir, String dataName) {
            mDataFile = new File(dstBackupDir, dataName);
        }

        @Override
        public boolean isSucceeded() {
            boolean isSucceed = super.isSucceeded();
            if (mBaseController.isException()) {
                isSucceed = false;
            }

            return isSucceed;
        }

        @Override
        public void cancel() {
            super.cancel();
            mBaseController.cancel();
        }
    }
