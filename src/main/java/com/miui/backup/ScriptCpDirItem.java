/*
 * Directory copy item using "busybox cp -Lr", which copies recursively and follows symbolic links.
 * The finished size counts the copy found in the destination under the source's name.
 */
package com.miui.backup;

import java.io.File;

class ScriptCpDirItem extends ScriptCpItem {
	public ScriptCpDirItem(String srcPath, String dstPath) {
        super(srcPath, dstPath);
    }
    
	@Override
    protected String getCmdStr() {
        return "busybox cp -Lr";
    }

	@Override
	protected long getFinishedSize() {
		File dstFile = new File(mDstFile, mSrcFile.getName());
		return SysUtils.countFileSize(dstFile);
	}
}
