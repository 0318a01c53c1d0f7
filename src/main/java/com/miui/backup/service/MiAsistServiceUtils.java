/*
 * Keeps two flags, working and host, in a shared-preferences file opened with MODE_MULTI_PROCESS
 * so more than one process can read them. isServiceWorkingFromPreference does not trust the
 * working flag alone. It returns true only if a service with the expected class name in this
 * package is also in the running-services list.
 */
package com.miui.backup.service;

import android.app.ActivityManager;
import android.content.Context;

@Deprecated
public class MiAsistServiceUtils {
    public static final String PREFERENCE_NAME = "com.miui.backup.service.MiAsistService_preferences";
    private static String PREF_KEY_ISWORKING = "pref_key_isworking";
    private static String PREF_KEY_ISHOST = "pref_key_ishost";

    public static void setWorkingPreference(Context context, boolean isWorking, boolean isHost) {
        // commit() writes synchronously, so both flags are stored on disk by the time this method
        // returns.
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
                .edit()
                .putBoolean(PREF_KEY_ISWORKING, isWorking)
                .putBoolean(PREF_KEY_ISHOST, isHost)
                .commit();
    }

    public static boolean isServiceWorkingFromPreference(Context context) {
        // A null context yields false before any preferences or system service is touched.
        if (context == null) {
            return false;
        }
        boolean isWorking = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).
                getBoolean(PREF_KEY_ISWORKING, false);
        if (!isWorking) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans at most 500 running services; a match needs both this app's package name and the
        // exact service class name.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(500)) {
            if (info.service.getPackageName().equals(context.getPackageName()) &&
                    info.service.getClassName().equals("com.miui.backup.service.MiAsistService")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isHost(Context context) {
        boolean isHost = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).
                getBoolean(PREF_KEY_ISHOST, false);
        return isHost;
    }
}
