/*
 * Base for per-app steps that holds a package name plus a source and a destination file, and
 * reports progress as the destination's length against the source's.
 */
package com.miui.backup;

import java.io.File;

abstract class UserAppStrategy extends BackupRestoreStrategy {
    protected String mPackageName;
    protected File mSrcFile;
    protected File mDstFile;

    public UserAppStrategy(File src, File dst, String packageName) {
        mSrcFile = src;
        mDstFile = dst;
        mPackageName = packageName;
    }

    @Override
    protected long getFinishedSize() {
        // A null file reports 0, and File.length also returns 0 for a file that does not exist.
        return mDstFile != null ? mDstFile.length() : 0;
    }

    @Override
    protected long getTotalSize() {
        return mSrcFile != null ? mSrcFile.length() : 0;
    }
}
