/*
 * Builds a mv command for a source and destination path, mapping each through the storage-prefix
 * conversion before quoting. Success means the destination exists, and progress is the
 * destination's size, while the total size stays at the base-class zero.
 */
package com.miui.backup;

import java.io.File;

final class ScriptMvItem extends ScriptItem {
    private File mSrcPath = null;
    private File mDstFile = null;

    public ScriptMvItem(String srcPath, String dstPath) {
        mSrcPath = new File(srcPath);
        mDstFile = new File(dstPath);
    }

    @Override
    public boolean isSucceeded() {
        return mDstFile.exists();
    }

    @Override
    public String genScript() {
        return getCmdStr() + " " + shellQuote(tryTransferSdardPathToShellAccessible(mSrcPath.getAbsolutePath())) + " " + shellQuote(tryTransferSdardPathToShellAccessible(mDstFile.getAbsolutePath()));
    }

    private static String shellQuote(String s) {
        if (s == null) {
            return null;
        }
        return "'" + s.replace("'", "'\\''") + "'";
    }

    protected String getCmdStr() {
        // This trailing space plus the one added in genScript gives a double space, which the
        // shell ignores.
        return "mv ";
    }

    @Override
    protected long getFinishedSize() {
        return SysUtils.countFileSize(mDstFile);
    }

}
