/*
 * Stores the auto backup settings in default shared preferences and schedules the alarm that
 * starts a backup. updateBackupSettings cancels the AUTO_BACKUP_ACTION alarm first. It then sets a
 * new alarm only when auto backup is on and a non-zero date is stored, using the stored hour and
 * minute, which default to 2:30. The other methods read or write single settings and per-item
 * choice flags keyed from item names, and build a comma-joined summary of the chosen items.
 */
package com.miui.milk.auto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.miui.backup.R;
import com.miui.backup.SysUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * Auto Backup Setting:
 * auto_backup (bool)
 * auto_backup_choose (multi set)
 * auto_backup_choose_addressbook
 * auto_backup_choose_calllog
 * auto_backup_choose_note
 * auto_backup_choose_sms
 * auto_backup_choose_wifi
 * auto_backup_only_wifi
 * auto_backup_break	default:false
 * add for Time
 * auto_backup_date default:0 0 - disable
 * auto_backup_time_hour default:2
 * auto_backup_time_minute default:30
 */

public class AutoBackup {
    /**
     * The same action name is passed to cancelAlarm and setAlarm, so each update replaces the
     * earlier alarm.
     */
    public final static String AUTO_BACKUP_ACTION = "com.miui.backup.AUTO_BACKUP";
	private static final String TAG = "AutoBackup";


	public static final String PREF_KEY_BACKUP_BREAK = "auto_backup_break";
    public static final String PREF_KEY_AUTO_BACKUP = "auto_backup";
    public static final String PREF_KEY_AUTO_BACKUP_ONLY_WIFI = "auto_backup_only_wifi";
    public static final String PREF_KEY_AUTO_BACKUP_CHOOSE = "auto_backup_choose";
    public static final String PREF_KEY_AUTO_BACKUP_CHOOSE_ADDRESSBOOK = "auto_backup_choose_addressbook";
    public static final String PREF_KEY_AUTO_BACKUP_CHOOSE_NOTE = "auto_backup_choose_note";
    public static final String PREF_KEY_AUTO_BACKUP_CHOOSE_SMS = "auto_backup_choose_sms";
    public static final String PREF_KEY_AUTO_BACKUP_CHOOSE_WIFI = "auto_backup_choose_wifi";
    public static final String PREF_KEY_AUTO_BACKUP_CHOOSE_CALLLOG = "auto_backup_choose_calllog";
    
    public static final String PREF_KEY_AUTO_BACKUP_TIME = "auto_backup_time";
    /**
     * 0 means no scheduled backup even when auto_backup is true; other values go to
     * SysUtils.calculateTriggerTime as they are.
     */
    public static final String PREF_KEY_AUTO_BACKUP_DATE = "auto_backup_date";
    public static final String PREF_KEY_AUTO_BACKUP_TIME_HOUR = "auto_backup_time_hour";
    public static final String PREF_KEY_AUTO_BACKUP_TIME_MINUTE = "auto_backup_time_minute";

    /**
     * Used when no hour or minute is stored, both when scheduling and in the getters, so the
     * scheduled time and the shown time agree.
     */
    public static final int AUTO_BACKUP_TIME_HOUR_DEFAULT = 2;
    public static final int AUTO_BACKUP_TIME_MINUTE_DEFAULT = 30;

    /**
     * update the backup alarm
     */
	public static void updateBackupSettings(Context context, boolean forceUpdateSetting) {
		// Cancelled before any check, so turning auto backup off or storing date 0 removes an
		// alarm set earlier.
		SysUtils.cancelAlarm(context, AUTO_BACKUP_ACTION);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		//skip if disable the auto backup option
		if(pref.getBoolean(AutoBackup.PREF_KEY_AUTO_BACKUP, false) == false)
			return;

		int hour = pref.getInt(PREF_KEY_AUTO_BACKUP_TIME_HOUR, AUTO_BACKUP_TIME_HOUR_DEFAULT);
		int minute= pref.getInt(PREF_KEY_AUTO_BACKUP_TIME_MINUTE, AUTO_BACKUP_TIME_MINUTE_DEFAULT);
		int date = pref.getInt(PREF_KEY_AUTO_BACKUP_DATE, 0);
		if(date == 0)
			return;
		
		// The stored hour and minute, or 2 and 30 when none are stored, go into the trigger time.
		long triggerTime = SysUtils.calculateTriggerTime(date, hour, minute);
		SysUtils.setAlarm(context, AUTO_BACKUP_ACTION, triggerTime);
	}

	public static void setAutoBackupDate(Context context, int date) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEdit = pref.edit();
        prefEdit.putInt(PREF_KEY_AUTO_BACKUP_DATE, date);
        prefEdit.commit();
	}
	
	public static void setAutoBackupBreak(Context context, boolean breakRunning) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEdit = pref.edit();
        prefEdit.putBoolean(PREF_KEY_BACKUP_BREAK, breakRunning); 
		prefEdit.commit();    
	}
	
	public static void setAutoBackupHour(Context context, int hour) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEdit = pref.edit();
        prefEdit.putInt(PREF_KEY_AUTO_BACKUP_TIME_HOUR, hour);
        prefEdit.commit();
	}
	
	public static void setAutoBackupMinute(Context context, int minute) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEdit = pref.edit();
        prefEdit.putInt(PREF_KEY_AUTO_BACKUP_TIME_MINUTE, minute);
        prefEdit.commit();
	}
	
	public static int getAutoBackupDate(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(PREF_KEY_AUTO_BACKUP_DATE, 0);
	}

	public static boolean getAutoBackupBreak(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(PREF_KEY_BACKUP_BREAK, false);
	}
	
	
	public static int getAutoBackupHour(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(PREF_KEY_AUTO_BACKUP_TIME_HOUR,  AUTO_BACKUP_TIME_HOUR_DEFAULT);
	}
	
	public static int getAutoBackupMinute(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getInt(PREF_KEY_AUTO_BACKUP_TIME_MINUTE,  AUTO_BACKUP_TIME_MINUTE_DEFAULT);
	}

	/**
	 * Whether the item named by a Constants.SYSTEM_DATA entry, e.g. "SMS", is chosen for auto
	 * backup; its flag is PREF_KEY_AUTO_BACKUP_CHOOSE + "_" + the lowercase name. Defaults to false.
	 */
	public static boolean isAppCheck(Context context, String packageName) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(PREF_KEY_AUTO_BACKUP_CHOOSE + "_" + packageName.toLowerCase(Locale.US), false);
	}

	public static void setAppCheck(Context context, String packageName, boolean check) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		// Same key rule as isAppCheck: "SMS" writes auto_backup_choose_sms, the flag
		// getAutoBackupApp reads. Locale.US keeps the key independent of the device language.
		prefEdit.putBoolean(PREF_KEY_AUTO_BACKUP_CHOOSE + "_" + packageName.toLowerCase(Locale.US), check);
		prefEdit.commit();
	}

	/**
	 * Builds the summary in a fixed order: contacts, call log, SMS, Wi-Fi, notes. For example,
	 * with SMS and notes chosen it returns those two titles joined by ", ". With none of the five
	 * chosen it returns the auto_backup_choose_empty string.
	 */
	public static String getAutoBackupApp(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        List<CharSequence> summaryList = new ArrayList<CharSequence>();
        if(pref.getBoolean(PREF_KEY_AUTO_BACKUP_CHOOSE_ADDRESSBOOK, false))
            summaryList.add(context.getString(R.string.contact_title));
        if(pref.getBoolean(PREF_KEY_AUTO_BACKUP_CHOOSE_CALLLOG, false))
                summaryList.add(context.getString(R.string.call_title));
        if(pref.getBoolean(PREF_KEY_AUTO_BACKUP_CHOOSE_SMS, false))
            summaryList.add(context.getString(R.string.sms_title));
        if(pref.getBoolean(PREF_KEY_AUTO_BACKUP_CHOOSE_WIFI, false))
            summaryList.add(context.getString(R.string.wifi_title));
        if(pref.getBoolean(PREF_KEY_AUTO_BACKUP_CHOOSE_NOTE, false))
            summaryList.add(context.getString(R.string.note_title));
        String ret;
        if(summaryList.size() > 0)
            ret = TextUtils.join(", ", summaryList).toString();
        else
            ret = context.getString(R.string.auto_backup_choose_empty);
        return ret;
	}
}
