/*
 * Reuses the one-path command of ScriptRmItem to emit mkdir -p, and reports success once the raw,
 * unconverted path exists on disk.
 */
package com.miui.backup;

import java.io.File;

final class ScriptMkdirsItem extends ScriptRmItem {
    public ScriptMkdirsItem(String dirPath) {
        super(dirPath);
    }

    @Override
    public boolean isSucceeded() {
        return new File(mFileName).exists();
    }

    @Override
    protected String getCmdStr() {
        return "mkdir -p";
    }
}
