/*
 * Passes start requests on only for the FLASH_RESTORE action; any other or null intent stops the
 * service immediately.
 */
package com.miui.backup;

import android.content.Intent;

public class FlashRestoreService extends BackupService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "miui.intent.action.FLASH_RESTORE".equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        stopSelf();
        return START_STICKY;
    }
}
