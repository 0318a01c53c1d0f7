/*
 * Uses the same one-path command as ScriptRmItem, but with rm -r so that a directory is removed
 * together with its contents.
 */
package com.miui.backup;

final class ScriptRmDirItem extends ScriptRmItem {
    public ScriptRmDirItem(String dirPath) {
        super(dirPath);
    }

    @Override
    protected String getCmdStr() {
        return "rm -r";
    }
}
