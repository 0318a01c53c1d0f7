/*
 * Base for single shell-command steps: each subclass returns one command line from genScript. The
 * empty execute_ and the zero sizes mean an item does nothing on its own and reports no progress
 * unless it overrides them.
 */
package com.miui.backup;

import android.text.TextUtils;

abstract class ScriptItem extends BackupRestoreStrategy {
    static String APP_ACCESSIBLE_SDCARD_PATH_PREFIX = "/storage/emulated/";
    static String SHELL_ACCESSIBLE_SDCARD_PATH_PREFIX = "/mnt/shell/emulated/";

    /**
     * Only a leading prefix is swapped; for example /storage/emulated/0/a becomes
     * /mnt/shell/emulated/0/a, while null, empty or other paths come back unchanged.
     */
    static String tryTransferSdardPathToShellAccessible(String old) {
        if (!TextUtils.isEmpty(old) && old.startsWith(APP_ACCESSIBLE_SDCARD_PATH_PREFIX)) {
            return old.replaceFirst(APP_ACCESSIBLE_SDCARD_PATH_PREFIX, SHELL_ACCESSIBLE_SDCARD_PATH_PREFIX);
        } else {
            return old;
        }
    }

    @Override
    protected void execute_() {

    }

    @Override
    protected long getTotalSize() {
        return 0;
    }

    @Override
    protected long getFinishedSize() {
        return 0;
    }

    public abstract String genScript();

}
