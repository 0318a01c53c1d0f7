/*
 * Builds a recursive copy shell command for one source and destination path, and reports progress
 * by comparing file sizes. genScript maps each absolute path from the app-visible storage prefix
 * to the shell-visible one before quoting it. getTotalSize measures the source once and keeps the
 * result, while getFinishedSize measures the destination again on every call.
 */
package com.miui.backup;

import java.io.File;

class ScriptCpItem extends ScriptItem {
    protected File mSrcFile;
    protected File mDstFile;
    protected long mBufferedSrcSize;

    public ScriptCpItem(String srcPath, String dstPath) {
        mSrcFile = new File(srcPath);
        mDstFile = new File(dstPath);
    }

    @Override
    public boolean isSucceeded() {
        return true;
    }

    @Override
    public String genScript() {
        return getCmdStr() + " " + shellQuote(tryTransferSdardPathToShellAccessible(mSrcFile.getAbsolutePath())) + " " +
                shellQuote(tryTransferSdardPathToShellAccessible(mDstFile.getAbsolutePath()));
    }

    private static String shellQuote(String s) {
        if (s == null) {
            return null;
        }
        // Wraps the text in single quotes and turns each inner quote into '\'' so the shell sees
        // one literal argument; for example it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    protected String getCmdStr() {
        return "busybox cp -r";
    }

    @Override
    protected long getTotalSize() {
        // Zero means not yet measured, so an empty source is measured again on every call.
        if (mBufferedSrcSize == 0) {
            mBufferedSrcSize = SysUtils.countFileSize(mSrcFile);
        }
        return mBufferedSrcSize;
    }

    @Override
    protected long getFinishedSize() {
        return SysUtils.countFileSize(mDstFile);
    }
}
