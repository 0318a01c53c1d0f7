/*
 * Callback notified of a zip file size change for a BRItem and a path.
 */
package com.miui.backup;

import com.miui.backup.service.BRItem;

public interface IFileZipSizeChangedListener {
    void onZipFileSizeChanged(long bloatSize, BRItem item, String path);
}
