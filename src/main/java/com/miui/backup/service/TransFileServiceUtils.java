/*
 * Keeps a cross-process record of whether the transfer service is working and whether this side is
 * the host, in SharedPreferences opened with MODE_MULTI_PROCESS so other processes read fresh
 * values. The working check needs both a running service of this package with class name
 * com.miui.backup.service.TransFileService and a stored true flag, so a flag left true after the
 * service stopped still reads as not working.
 */
package com.miui.backup.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public class TransFileServiceUtils {

    /**
     * Transfer state codes 1 through 5; ERR_TRANS_FILE_NONE is the no-error code.
     */
    public static final int STATE_TRANS_FILE_START = 1;
    public static final int STATE_TRANS_FILE_TRANSING = 2;
    public static final int STATE_TRANS_FILE_SUCCESS = 3;
    public static final int STATE_TRANS_FILE_FAILED = 4;
    public static final int STATE_TRANS_FILE_CANCELED = 5;

    public static final int ERR_TRANS_FILE_NONE = 0;

    private static String PREFERENCE_NAME = "com.miui.backup.service.TransFileService_preferences";
    private static String PREF_KEY_ISWORKING = "pref_key_isworking";
    private static String PREF_KEY_ISHOST = "pref_key_ishost";

    public static boolean isServiceWorkingFromPreference(Context context) {
        boolean isServiceRunning = false;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Scans up to 500 running services; a match needs both the package and the class name to
        // equal this app's transfer service.
        List<ActivityManager.RunningServiceInfo> rsInfos = am
                .getRunningServices(500);
        for (ActivityManager.RunningServiceInfo rsInfo : rsInfos) {
            if (rsInfo.service.getPackageName().equals(context.getPackageName())) {
                if (rsInfo.service.getClassName().equals(
                        "com.miui.backup.service.TransFileService")) {
                    isServiceRunning = true;
                }
            }
        }
        SharedPreferences settings = context
                .getSharedPreferences(PREFERENCE_NAME,
                        android.content.Context.MODE_MULTI_PROCESS);
        return isServiceRunning
                && settings.getBoolean(PREF_KEY_ISWORKING, false);
    }

    public static void setWorkingPreference(Context context, boolean isWorking,
            boolean isHost) {
        SharedPreferences settings = context
                .getSharedPreferences(PREFERENCE_NAME,
                        android.content.Context.MODE_MULTI_PROCESS);
        // Both keys go through one editor, and commit() returns only after the write, so a check
        // made right after sees the new values.
        settings.edit().putBoolean(PREF_KEY_ISWORKING, isWorking)
                .putBoolean(PREF_KEY_ISHOST, isHost).commit();
    }
}
