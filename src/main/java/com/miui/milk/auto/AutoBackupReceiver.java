/*
 * Turns reboot, clock, scheduled-backup and connectivity broadcasts into a start of
 * AutoBackupService, using the break flag kept by AutoBackup to remember a scheduled backup that
 * could not run. Reboot and clock changes clear the flag, refresh settings and return early. The
 * scheduled action, or a connectivity change while the flag is set, requests a backup. That backup
 * starts only when an account token exists and the network is up.
 */
package com.miui.milk.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.miui.milk.util.AccountUtil;
import com.miui.milk.util.SysHelpers;

/**
 * <code>AutoBackupReceiver</code> is used to receive auto backup related
 * intent. If an proper intent is received, then <code>AutoBackupService</code> will be started.
 *
 */
public class AutoBackupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {        
        String action = intent.getAction();
        
        // These three actions only clear the flag and refresh settings with true; they never start
        // a backup themselves.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || 
                Intent.ACTION_TIME_CHANGED.equals(action) || 
                Intent.ACTION_TIMEZONE_CHANGED.equals(action)){
            AutoBackup.setAutoBackupBreak(context, false);
            AutoBackup.updateBackupSettings(context, true);
            
            // The extra service is started only when both packages are signed with matching
            // certificates.
            if (context.getPackageManager().
                    checkSignatures("com.miui.backup", "com.miui.autorestore") == PackageManager.SIGNATURE_MATCH) {
                Intent startIntent = new Intent("com.miui.autorestore.JustStart");
                startIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(startIntent);
            }
            return;
        }
         
        boolean startBackup = false;
        
        if ("com.miui.backup.AUTO_BACKUP".equals(action)) {
            AutoBackup.updateBackupSettings(context, false);
            // Without a network the backup can't run now, so the flag marks it as pending for the
            // connectivity branch below.
            if (!SysHelpers.isNetworkAvailable(context)) {
                AutoBackup.setAutoBackupBreak(context, true);
            }
            startBackup = true;
        }
        
        if ((ConnectivityManager.CONNECTIVITY_ACTION.equals(action) 
                && AutoBackup.getAutoBackupBreak(context))) {
            startBackup = true;
        }
 
        // The flag is cleared only when the service is actually started, so a connectivity change
        // without a token or network leaves it pending.
        if (AccountUtil.getAccountInfo(context).token != null 
                && SysHelpers.isNetworkAvailable(context) && startBackup) {
            AutoBackup.setAutoBackupBreak(context, false);
            context.startService(new Intent(context, AutoBackupService.class));
        }
    }
}
