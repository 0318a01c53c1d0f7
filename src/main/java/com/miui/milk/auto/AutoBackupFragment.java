/*
 * Shows the auto-backup settings screen from the cloud_auto_backup preference XML and writes each
 * change through to AutoBackup's stored settings. The preferences are looked up once the activity
 * exists, and the stored weekday set is loaded into the day picker. Every resume reloads the
 * stored time and the chosen-app summary. Clicks on the switch, time and app entries are routed in
 * onPreferenceTreeClick, while day changes arrive through onPreferenceChange. Changes to the
 * switch, time or days end with AutoBackup.updateBackupSettings, so the schedule follows the new
 * values.
 */
package com.miui.milk.auto;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.miui.backup.R;

import java.util.Calendar;

import miui.preference.WeekdayPreference;

public class AutoBackupFragment extends PreferenceFragment implements
        TimePickerDialog.OnTimeSetListener, Preference.OnPreferenceChangeListener {
    /**
     * These are looked up by key in onActivityCreated, which runs before onResume, so refreshUI
     * can use them. The casts require the XML to give these keys the matching preference types.
     */
    private CheckBoxPreference mAutoBackup;
    private Preference mAutoBackupTime;
    private Preference mAutoBackupChoose;
    private WeekdayPreference mDatePref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.cloud_auto_backup);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mAutoBackup = (CheckBoxPreference) findPreference("auto_backup");
        this.mAutoBackupTime = findPreference("auto_backup_time");
        this.mAutoBackupChoose = findPreference("auto_backup_choose");
        this.mDatePref = (WeekdayPreference) findPreference("auto_backup_date");
        // The stored day set is a coded int, wrapped here so the picker shows the saved days. Only
        // this preference gets a change listener; the others are handled as clicks.
        WeekdayPreference.DaysOfWeek localDaysOfWeek = new WeekdayPreference.DaysOfWeek(
                AutoBackup.getAutoBackupDate(getActivity()));
        this.mDatePref.setDaysOfWeek(localDaysOfWeek);
        this.mDatePref.setOnPreferenceChangeListener(this);
    }

    public void onResume() {
        super.onResume();
        refreshUI();
    }

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        boolean bool;
        // Returning true marks the click as consumed, and unmatched preferences fall back to the
        // default handling.
        if (preference == this.mAutoBackup) {
            AutoBackup.updateBackupSettings(getActivity(), true);
            bool = true;
        } else if (preference == this.mAutoBackupTime) {
            showTimePicker();
            bool = true;
        } else if (preference == this.mAutoBackupChoose) {
            // The chosen apps are edited in a separate activity, and onResume refreshes this
            // summary on return.
            Intent intent = new Intent(getActivity(),
                    AutoBackupChooseActivity.class);
            startActivity(intent);
            bool = true;
        } else {
            bool = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return bool;
    }

    private void refreshUI() {
        int hour = AutoBackup.getAutoBackupHour(getActivity());
        int minute = AutoBackup.getAutoBackupMinute(getActivity());
        updateTimeUI(hour, minute);
        String summary = AutoBackup.getAutoBackupApp(getActivity());
        this.mAutoBackupChoose.setSummary(summary);
    }

    private void showTimePicker() {
        int hour = AutoBackup.getAutoBackupHour(getActivity());
        int minute = AutoBackup.getAutoBackupMinute(getActivity());
        // The dialog opens at the stored time and follows the device's 12/24-hour setting;
        // onTimeSet receives the result.
        TimePickerDialog localTimePickerDialog = new TimePickerDialog(
                getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
        localTimePickerDialog.show();
    }

    public void onTimeSet(TimePicker view, int hour, int minute) {
        // The time is stored before the summary and schedule are updated, so updateBackupSettings
        // sees the new hour and minute.
        AutoBackup.setAutoBackupHour(getActivity(), hour);
        AutoBackup.setAutoBackupMinute(getActivity(), minute);
        updateTimeUI(hour, minute);
        AutoBackup.updateBackupSettings(getActivity(), true);
    }

    private void updateTimeUI(int hour, int minute) {
        // Only the summary text is built here. Today's date carries the stored hour and minute,
        // with fields 11 and 12 being Calendar.HOUR_OF_DAY and Calendar.MINUTE. For 21 and 5, the
        // 12-hour pattern gives a leading space, an AM/PM marker, then 9:05.
        String format = DateFormat.is24HourFormat(getActivity()) ? "kk:mm"
                : " aa h:mm";
        Calendar localCalendar = Calendar.getInstance();
        long refTime = System.currentTimeMillis();
        localCalendar.setTimeInMillis(refTime);
        localCalendar.set(11, hour);
        localCalendar.set(12, minute);
        CharSequence absTimeStr = DateFormat
                .format(format, localCalendar);
        this.mAutoBackupTime.setSummary(absTimeStr);
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the day picker is registered, but every key returns true, so the new value is
        // always accepted. The days are saved as their coded int.
        boolean isCheck = "auto_backup_date".equals(preference.getKey());
        if (isCheck) {
            WeekdayPreference.DaysOfWeek dayOfWeek = (WeekdayPreference.DaysOfWeek) newValue;
            AutoBackup.setAutoBackupDate(getActivity(), dayOfWeek.getCoded());
            AutoBackup.updateBackupSettings(getActivity(), true);
        }
        return true;
    }

}
