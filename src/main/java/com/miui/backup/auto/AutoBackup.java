/*
 * Static helpers that keep the auto backup settings. The on/off flags live in Settings.System,
 * while the schedule (a day code, an hour and a minute), the chosen items and the NAS options live
 * in the default SharedPreferences. The chosen items are kept per category as a string set of
 * "package feature" entries, which getAutoBackupPackages parses back into BRItem objects.
 * updateBackupSettings reads the stored schedule back, so callers must write the schedule values
 * before calling it.
 */
package com.miui.backup.auto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.backup.AppInfo;
import com.miui.backup.BackupApp;
import com.miui.backup.SysUtils;
import com.miui.backup.Utils;
import com.miui.backup.service.BRItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AutoBackup {
    public static final String PREF_KEY_AUTO_BACKUP = "local_auto_backup";
    public static final String PREF_KEY_AUTO_BACKUP_TIME = "local_auto_backup_time";
    public static final String PREF_KEY_AUTO_BACKUP_TIME_HOUR = "local_auto_backup_time_hour";
    public static final String PREF_KEY_AUTO_BACKUP_TIME_MINUTE = "local_auto_backup_time_minute";
    public static final String PREF_KEY_AUTO_BACKUP_DATE = "local_auto_backup_date";
    public static final String PREF_KEY_AUTO_BACKUP_ALL_USER_APP = "local_auto_backup_all_user_app";
    public static final String PREF_KEY_AUTO_BACKUP_PACKAGE = "local_auto_backup_package";
    /**
     * Prefix for the per-category key; the category number is appended, so category 1 is kept
     * under "pref_auto_backup_pkgfeatures1".
     */
    public static final String PREF_AUTO_BACKUP_PKGFEATURES = "pref_auto_backup_pkgfeatures";

    /**
     * Hour and minute used whenever none has been stored, which gives 2:30.
     */
    public static final int AUTO_BACKUP_TIME_HOUR_DEFAULT = 2;
    public static final int AUTO_BACKUP_TIME_MINUTE_DEFAULT = 30;

    public static final String LOCAL_AUTO_BACKUP_ACTION = "com.miui.backup.LOCAL_AUTO_BACKUP";

    /**
     * Each item is encoded as its package name, one space and its feature number, e.g.
     * "com.example 3". Because they go into a Set, duplicate pairs collapse and the list order is
     * lost.
     */
    public static void setAutoBackupPackages(Context context, ArrayList<BRItem> items, int category) {
        String key = PREF_AUTO_BACKUP_PKGFEATURES + category;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        if (null != items && 0 != items.size()) {
            Set<String> pkgSet = new HashSet<String>();
            for (int i = 0; i < items.size(); i++) {
                BRItem item = items.get(i);
                pkgSet.add(item.packageName + " " + item.feature);
            }
            sharedPrefEditor.putStringSet(key, pkgSet);
        } else {
            sharedPrefEditor.remove(key);
        }
        // commit writes synchronously, so a read that follows right away sees the new value.
        sharedPrefEditor.commit();
    }

    /**
     * Returns null when nothing is stored for the category, not an empty list; callers check for
     * null. The items come back in the set's iteration order, not in the order they were saved.
     */
    public static ArrayList<BRItem> getAutoBackupPackages(Context context, int category) {
        String key = PREF_AUTO_BACKUP_PKGFEATURES + category;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<BRItem> items = null;
        Set<String> pkgSet =  sharedPref.getStringSet(key, null);
        if (null != pkgSet) {
            items = new ArrayList<BRItem>();
            Iterator<String> it = pkgSet.iterator();
            while (it.hasNext()) {
                String pkgFeature = it.next();
                // splits[0] is the package name and splits[1] is the feature. An entry with no
                // number after the space makes parseInt or the index throw.
                String[] splits = pkgFeature.split(" ");
                // The parsed feature is given to getBRItemType as well as stored on the item, so
                // the type matches the pair that was saved.
                BRItem item = new BRItem(
                        Utils.getBRItemType(splits[0], Integer.parseInt(splits[1])));
                item.packageName = splits[0];
                item.feature = Integer.parseInt(splits[1]);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Any pending alarm is cancelled first, so at most one stays scheduled. A new alarm is set
     * only while auto backup is enabled and the stored date code is non-zero; the auto backup job
     * is scheduled again by the same rule.
     */
    public static void updateBackupSettings(Context context) {
        SysUtils.cancelAlarm(context, LOCAL_AUTO_BACKUP_ACTION);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (getAutoBackupEnabled(context)) {
            int hour = prefs.getInt(PREF_KEY_AUTO_BACKUP_TIME_HOUR, AUTO_BACKUP_TIME_HOUR_DEFAULT);
            int minute = prefs.getInt(PREF_KEY_AUTO_BACKUP_TIME_MINUTE, AUTO_BACKUP_TIME_MINUTE_DEFAULT);
            int coded = prefs.getInt(PREF_KEY_AUTO_BACKUP_DATE, 0);
            if (0 != coded) {
                long triggerTime = SysUtils.calculateTriggerTime(coded, hour, minute);
                SysUtils.setAlarm(context, LOCAL_AUTO_BACKUP_ACTION, triggerTime);
            }
        }
        // Runs on every path, whether or not an alarm was set above.
        AutoBackupService.scheduleAutobackupJob(context);
    }

    /**
     * Stores the day code as given; a code of 0 makes updateBackupSettings set no alarm.
     */
    public static void setAutoBackupDate(Context context, int dateCode) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putInt(PREF_KEY_AUTO_BACKUP_DATE, dateCode);
        sharedPrefEditor.commit();
    }

    /**
     * No range check is made here; the settings screen passes the time picker's hourOfDay.
     */
    public static void setAutoBackupHour(Context context, int hour) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putInt(PREF_KEY_AUTO_BACKUP_TIME_HOUR, hour);
        sharedPrefEditor.commit();
    }

    public static void setAutoBackupAllUserApp(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean(PREF_KEY_AUTO_BACKUP_ALL_USER_APP, value);
        sharedPrefEditor.commit();
    }

    public static void setAutoBackupMinute(Context context, int minute) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putInt(PREF_KEY_AUTO_BACKUP_TIME_MINUTE, minute);
        sharedPrefEditor.commit();
    }

    /**
     * Returns 0 when no day code was ever stored.
     */
    public static int getAutoBackupDate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PREF_KEY_AUTO_BACKUP_DATE, 0);
    }

    public static int getAutoBackupHour(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PREF_KEY_AUTO_BACKUP_TIME_HOUR, AUTO_BACKUP_TIME_HOUR_DEFAULT);
    }

    public static int getAutoBackupMinute(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PREF_KEY_AUTO_BACKUP_TIME_MINUTE, AUTO_BACKUP_TIME_MINUTE_DEFAULT);
    }

    /**
     * Defaults to false, so the selected-apps mode applies until the user picks "all".
     */
    public static boolean isAutoBackupAllUserApp(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_AUTO_BACKUP_ALL_USER_APP, false);
    }

    /**
     * The package names of the checked items that setAppCheck stored, the user apps among them.
     */
    public static Set<String> getAppCheck(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored set is copied so that the adds below don't change the instance the
        // preferences returned.
        Set<String> packages = new HashSet<String>(
                prefs.getStringSet(PREF_KEY_AUTO_BACKUP_PACKAGE, new HashSet<String>()));
        // Category 1 is where setAppCheck stores the checked user apps, so their names are merged
        // into the result.
        ArrayList<BRItem> apps = getAutoBackupPackages(context, 1);
        // The null test covers a category that was never stored.
        for (int i = 0; apps != null && i < apps.size(); i++) {
            packages.add(apps.get(i).packageName);
        }
        return packages;
    }

    public static boolean getAutoBackupEnabled(Context context) {
        // Any stored value other than 1, and a missing value (default 0), reads as disabled.
        return (1 == Settings.System.getInt(context.getContentResolver(), PREF_KEY_AUTO_BACKUP, 0));
    }

    public static void setAutoBackupEnabled(Context context, boolean autoBackupOpen) {
        Settings.System.putInt(context.getContentResolver(), PREF_KEY_AUTO_BACKUP,
                autoBackupOpen ? 1 : 0);
    }

    /**
     * Moves an older true boolean kept under the same key in the preferences into Settings.System.
     * The preference is then reset to false, so later calls do nothing. This never turns the
     * setting off.
     */
    public static void migrateAutoBackupEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(PREF_KEY_AUTO_BACKUP, false)) {
            AutoBackup.setAutoBackupEnabled(context, true);
            SharedPreferences.Editor sharedPrefEditor = prefs.edit();
            sharedPrefEditor.putBoolean(PREF_KEY_AUTO_BACKUP, false);
            sharedPrefEditor.commit();
        }
    }

    public static final String PREF_KEY_LOCAL_BACKUP_DISABLED = "local_backup_disabled";
    public static final String PREF_KEY_NAS_AUTO_BACKUP = "nas_auto_backup";
    public static final String PREF_KEY_NAS_TASK_BACKUP = "nas_auto_backup_task";
    public static final String PREF_KEY_NAS_AUTO_BACKUP_DEVICE_ID = "nas_auto_backup_device_id";
    public static final String PREF_KEY_NAS_AUTO_BACKUP_DEVICE_NAME = "nas_auto_backup_device_name";
    public static final String PREF_KEY_NAS_AUTO_BACKUP_PACKAGES = "nas_auto_backup_packages";
    /**
     * The category under which setAutoBackupPackages keeps the chosen system items.
     */
    private static final int CATEGORY_SYSTEM_APP = 0;

    /**
     * Whether the user has turned the local backup off in the settings.
     */
    public static boolean getLocalBackupDisabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_KEY_LOCAL_BACKUP_DISABLED, false);
    }

    public static void setLocalBackupDisabled(Context context, boolean disabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_LOCAL_BACKUP_DISABLED, disabled).commit();
    }

    public static void clearAutoBackupSystemApp(Context context) {
        // A null list removes the category-0 key, so getAutoBackupPackages(context, 0) returns
        // null afterwards.
        setAutoBackupPackages(context, null, CATEGORY_SYSTEM_APP);
    }

    /**
     * Reads Settings.System like getAutoBackupEnabled; only the value 1 counts as enabled.
     */
    public static boolean getNASAutoBackupEnabled(Context context) {
        return (1 == Settings.System.getInt(context.getContentResolver(), PREF_KEY_NAS_AUTO_BACKUP, 0));
    }

    /**
     * Whether the scheduled auto backup goes to the NAS instead of the local storage.
     */
    public static boolean getNasBackupTask(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_KEY_NAS_TASK_BACKUP, false);
    }

    public static void setIsNasTaskBackup(Context context, boolean isNasTask) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_NAS_TASK_BACKUP, isNasTask).commit();
    }

    /**
     * null when no device has been stored.
     */
    public static String getNasAutoBackupDeviceId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_KEY_NAS_AUTO_BACKUP_DEVICE_ID, null);
    }

    public static void setNasAutoBackupDeviceId(Context context, String deviceId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY_NAS_AUTO_BACKUP_DEVICE_ID, deviceId).commit();
    }

    public static String getNasAutoBackupDeviceName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_KEY_NAS_AUTO_BACKUP_DEVICE_NAME, null);
    }

    public static void setNasAutoBackupDeviceName(Context context, String deviceName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY_NAS_AUTO_BACKUP_DEVICE_NAME, deviceName).commit();
    }

    /**
     * The packages chosen for the NAS auto backup, in the order they were saved.
     */
    public static List<String> getNASAutoBackupPackages(Context context) {
        // Stored as one comma-joined string, e.g. "a,b" gives [a, b].
        String joined = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_KEY_NAS_AUTO_BACKUP_PACKAGES, "");
        ArrayList<String> packages = new ArrayList<String>();
        // The guard is needed because "".split(",") yields one empty element, which would
        // otherwise become a blank package entry.
        if (!TextUtils.isEmpty(joined)) {
            packages.addAll(Arrays.asList(joined.split(",")));
        }
        return packages;
    }

    public static void setNASAutoBackupPackages(Context context, ArrayList<String> packages) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY_NAS_AUTO_BACKUP_PACKAGES,
                        packages == null ? "" : TextUtils.join(",", packages)).commit();
    }

    /**
     * Schedules the NAS auto backup job again from the stored day and time.
     */
    public static void updateNASBackupSettings(Context context) {
        AutoBackupService.scheduleNASAutoBackupJob(context);
    }

    /**
     * Called when a NAS task ends: the task is no longer an auto backup.
     */
    public static void setCleanUpService(Context service) {
        BackupApp.mIsAutoBackup = false;
    }

    /**
     * Stores the user apps checked for the auto backup as the user-app items that the receiver and
     * the job back up, and the package names of the other checked items; getAppCheck reads both.
     */
    public static void setAppCheck(Context context, ArrayList<AppInfo> appInfos) {
        // Checked apps of type 1 become category-1 items, and any other checked app goes into the
        // name set; unchecked apps are dropped. With a null list both stores end up empty.
        Set<String> packages = new HashSet<String>();
        ArrayList<BRItem> apps = new ArrayList<BRItem>();
        if (appInfos != null) {
            for (AppInfo appInfo : appInfos) {
                if (appInfo.checked && appInfo.type == 1) {
                    // The feature is always -1, and the same value is given to getBRItemType, so
                    // the stored "package -1" entry parses back into an equal item.
                    BRItem item = new BRItem(Utils.getBRItemType(appInfo.packageName, -1));
                    item.packageName = appInfo.packageName;
                    item.feature = -1;
                    apps.add(item);
                } else if (appInfo.checked) {
                    packages.add(appInfo.packageName);
                }
            }
        }
        // An empty apps list removes the category-1 key rather than storing an empty set.
        setAutoBackupPackages(context, apps, 1);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet(PREF_KEY_AUTO_BACKUP_PACKAGE, packages).commit();
    }
}
