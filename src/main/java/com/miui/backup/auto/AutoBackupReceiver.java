/*
 * Handles the auto-backup alarm broadcast and requests to reschedule it. onReceive first checks
 * the stored enabled flag. When it is on, a timer broadcast starts a backup of the items built by
 * getAutoBackupItems, and any other action cancels the scheduled job. After either case,
 * resetTimer arms the next one-shot alarm. getTimerIntent builds the same broadcast each time, so
 * every cancel and set call refers to one alarm.
 */
package com.miui.backup.auto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.miui.backup.SysUtils;
import com.miui.backup.Utils;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;
import com.miui.backup.winzipaes.EncryptPassword;

import java.util.ArrayList;
import java.util.List;

public class AutoBackupReceiver extends BroadcastReceiver {
    private static final String TAG = "Backup:AutoBackupReceiver";

    public static final String ACTION_AUTO_BACKUP_TIME_UP = "com.miui.backup.AutoBackupReceiver.ACTION_AUTO_BACKUP_TIME_UP";
    public static final String ACTION_AUTO_BACKUP_REQUEST = "com.miui.backup.AutoBackupReceiver.ACTION_AUTO_BACKUP_REQUEST";

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (!AutoBackup.getAutoBackupEnabled(context)) {
            Log.w(TAG, "auto backup is disable!");
            // When disabled, the pending alarm is cancelled and resetTimer is not called, so no
            // new alarm is armed here.
            am.cancel(getTimerIntent(context));
        } else {
            String action = intent.getAction();
            if (AutoBackupReceiver.ACTION_AUTO_BACKUP_TIME_UP.equals(action)) {
                BRService.startBackupCommand(context, getAutoBackupItems(context), EncryptPassword.isEnableEncrypt(context), true, 1);
            } else {
                // The older page's request: this alarm, not the job, backs up at the time.
                AutoBackupService.cancelAutobackupJob(context);
            }
            // AlarmManager.set is one-shot, so the alarm has to be re-armed after every fire or
            // request, or auto backup would stop after a single run.
            resetTimer(context, am);
        }
    }
    
    private void resetTimer(Context context, AlarmManager am) {
        // Cancelling first means that when date is 0 no earlier alarm stays armed.
        am.cancel(getTimerIntent(context));
        if (AutoBackup.getAutoBackupEnabled(context)) {
            int hour = AutoBackup.getAutoBackupHour(context);
            int minute = AutoBackup.getAutoBackupMinute(context);
            int date = AutoBackup.getAutoBackupDate(context);
            // A date of 0 leaves no alarm set; any other value goes to
            // SysUtils.calculateTriggerTime together with the stored hour and minute.
            if (date != 0) {
                long triggerTime = SysUtils.calculateTriggerTime(date, hour, minute);
                am.set(AlarmManager.RTC_WAKEUP, triggerTime, getTimerIntent(context));
            }
        }
    }

    private PendingIntent getTimerIntent(Context context) {
        Intent intent = new Intent(context, AutoBackupReceiver.class);
        intent.setAction(AutoBackupReceiver.ACTION_AUTO_BACKUP_TIME_UP);
        // Component, action and request code 0 are fixed, so every call yields an intent that
        // AlarmManager matches for cancel. FLAG_CANCEL_CURRENT drops any earlier PendingIntent
        // before making the new one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pi;
    }

    private ArrayList<BRItem> getAutoBackupItems(Context context) {
        ArrayList<BRItem> brItems = new ArrayList<BRItem>();
        // Collects two feature groups, 0 and 1. For feature 1 with the all-user-apps setting on,
        // the installed package list replaces the stored selection.
        for (int feature = 0; feature <= 1; feature++) {
            ArrayList<BRItem> items = null;
            if (feature == 1 && AutoBackup.isAutoBackupAllUserApp(context)) {
                items = new ArrayList<BRItem>();
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> pis = pm.getInstalledPackages(0);
                for (PackageInfo info : pis) {
                    // Skips system apps and this backup app itself; each added item gets feature
                    // -1 and a size predicted from the package manager.
                    if (info.applicationInfo != null && !Utils.isSystemApp(context, info.applicationInfo.packageName) && !info.applicationInfo.packageName.equals(context.getApplicationInfo().packageName)) {
                        BRItem item = new BRItem(Utils.getBRItemType(info.packageName, -1));
                        item.packageName = info.packageName;
                        item.feature = -1;
                        item.totalSize = Utils.predictTotalSize(pm, item.packageName);
                        items.add(item);
                    }
                }
            } else
                items = AutoBackup.getAutoBackupPackages(context, feature);
            // A null group is skipped, so the result is an empty list rather than null when
            // nothing is configured.
            if (items != null)
                brItems.addAll(items);
        }
        return brItems;
    }

}
