/*
 * Reuses the local restore picker in full; its one change is that isUsbRestore answers true, so
 * the restore is started as a USB task.
 */
package com.miui.backup.usb;

import com.miui.backup.local.LocalRestoreSelectFragment;

/**
 * The restore picker of a backup on a USB drive. It works like the local one; the restore runs
 * as a USB task. UsbRestoreSelectActivity closes the page if the drive goes away.
 */
public class UsbRestoreSelectFragment extends LocalRestoreSelectFragment {

    @Override
    protected boolean isUsbRestore() {
        return true;
    }
}
