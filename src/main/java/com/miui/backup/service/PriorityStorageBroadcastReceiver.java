/*
 * Stores one boolean in the default shared preferences: a broadcast with ACTION_PRIORITY_STORAGE
 * writes its extra, and isPriorityStorage reads it back.
 */
package com.miui.backup.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Keeps the user's choice of the secondary (removable) storage as the priority storage, which
 * Customization.getCurrentBackupPath reads to put new backups there.
 */
public class PriorityStorageBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_PRIORITY_STORAGE = "miui.intent.action.PRIORITY_STORAGE";
    public static final String EXTRA_PRIORITY_STORAGE = "priority_storage";
    private static final String PREF_KEY_PRIORITY_STORAGE = "pref_key_priority_storage";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_PRIORITY_STORAGE.equals(intent.getAction())) {
            // A broadcast without the extra stores false.
            setPriorityStorage(context, intent.getBooleanExtra(EXTRA_PRIORITY_STORAGE, false));
        }
    }

    public static boolean isPriorityStorage(Context context) {
        // Defaults to false until a value has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_KEY_PRIORITY_STORAGE, false);
    }

    public static void setPriorityStorage(Context context, boolean secondary) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_PRIORITY_STORAGE, secondary).apply();
    }
}
