/*
 * Main auto backup settings screen, with an on/off switch, a weekday picker, a time picker and a
 * link to the item chooser. Each change is first written through AutoBackup, then
 * updateBackupSettings re-arms the alarm and job from storage, and then requestTimer broadcasts to
 * AutoBackupReceiver. This order matters because updateBackupSettings reads the stored values
 * rather than the UI. The time dialog is a DialogFragment that gets its listener from its target
 * fragment. Subclasses decide only how the chooser page opens.
 */
package com.miui.backup.auto;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;

import com.miui.backup.MiStatHelper;
import com.miui.backup.R;
import com.miui.backup.WeekdayPreference;

import java.util.Calendar;

import miui.app.ActionBar;
import miui.app.TimePickerDialog;
import miui.preference.PreferenceFragment;
import miui.widget.TimePicker;

public abstract class AutoBackupFragmentBase extends PreferenceFragment {
    private static final String PREF_KEY_AUTO_BACKUP_CHOOSE = "local_auto_backup_choose";
    private CheckBoxPreference mAutoBackup;
    private Preference mAutoBackupTime;
    private Preference mAutoBackupChoose;
    private WeekdayPreference mDatePref;

    /**
     * Both subclasses open the chooser with this code, so onActivityResult can recognise its
     * return.
     */
    public static final int REQUEST_AUTOBACKUP_CHOOSE = 1;

    private static final String M24 = "kk:mm";
    /**
     * The 12-hour pattern puts the am/pm marker before the time. updateTimeUI picks one of the two
     * patterns from the system's 24-hour setting.
     */
    private static final String M12 = " aa h:mm";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(miui.R.style.Theme_Light_NoTitle);
        this.addPreferencesFromResource(R.xml.local_auto_backup);
        mAutoBackup = (CheckBoxPreference) findPreference(AutoBackup.PREF_KEY_AUTO_BACKUP);
        mAutoBackupTime = findPreference(AutoBackup.PREF_KEY_AUTO_BACKUP_TIME);
        mAutoBackupChoose = findPreference(PREF_KEY_AUTO_BACKUP_CHOOSE);
        mDatePref = (WeekdayPreference) findPreference(AutoBackup.PREF_KEY_AUTO_BACKUP_DATE);
        // The weekday picker is seeded from the stored day code, 0 when none was saved.
        WeekdayPreference.DaysOfWeek daysOfWeek = new WeekdayPreference.DaysOfWeek(
                AutoBackup.getAutoBackupDate(getActivity()));
        mDatePref.setDaysOfWeek(daysOfWeek);
        mDatePref.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

        // The enabled flag lives in Settings.System, not in this screen's preferences, so the
        // checkbox is synced from there.
        boolean autoBackupEnabled = AutoBackup.getAutoBackupEnabled(getActivity());
        mAutoBackup.setChecked(autoBackupEnabled);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume so that the time summary shows the stored hour and minute.
        refreshUI();
        MiStatHelper.recordPageStart(getActivity(), "AutoBackupActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatHelper.recordPageEnd();
    }

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mAutoBackup) {
            // A CheckBoxPreference toggles itself before the tree click is reported, so isChecked
            // is already the new state. It is stored before updateBackupSettings because that
            // method reads the flag.
            AutoBackup.setAutoBackupEnabled(getActivity(), mAutoBackup.isChecked());
            AutoBackup.updateBackupSettings(getActivity());
            requestTimer();
            MiStatHelper.recordStringPropertyEvent("auto_backup_setting",
                    "start_auto_backup", Boolean.toString(mAutoBackup.isChecked()));
        } else if (preference == mAutoBackupTime) {
            showTimePicker();
        } else if (preference == mAutoBackupChoose) {
            startAutoBackupChoosePage();
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_AUTOBACKUP_CHOOSE:
                // Only re-sends the broadcast; the result code and data are ignored.
                requestTimer();
                break;

            default:
                break;
        }
    }

    private Preference.OnPreferenceChangeListener mOnPreferenceChangeListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only the day preference is handled; the broadcast below is sent for any
                    // change.
                    if (AutoBackup.PREF_KEY_AUTO_BACKUP_DATE.equals(preference.getKey())) {
                        WeekdayPreference.DaysOfWeek dayOfWeek =
                                (WeekdayPreference.DaysOfWeek) newValue;
                        Activity activity = getActivity();
                        // getActivity is null once the fragment is detached, and then nothing is
                        // stored.
                        if (null != activity) {
                            // The day code must be stored before updateBackupSettings, which reads
                            // it back to compute the trigger time.
                            AutoBackup.setAutoBackupDate(activity, dayOfWeek.getCoded());
                            AutoBackup.updateBackupSettings(activity);
                            MiStatHelper.recordStringPropertyEvent("auto_backup_setting",
                                    "auto_backup_date", dayOfWeek.toString(activity, true));
                        }
                    }
                    requestTimer();
                    // Returning true lets the preference keep its new value.
                    return true;
                }
            };

    private TimePickerDialog.OnTimeSetListener mOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Context context = getActivity();
            if (null != context) {
                // Hour and minute are committed separately, and both before updateBackupSettings
                // re-arms the alarm from them.
                AutoBackup.setAutoBackupHour(context, hourOfDay);
                AutoBackup.setAutoBackupMinute(context, minute);
                updateTimeUI(hourOfDay, minute);
                AutoBackup.updateBackupSettings(context);
                MiStatHelper.recordNumericPropertyEvent("auto_backup_setting", "auto_backup_time",
                        hourOfDay);
            }
            requestTimer();
        }
    };

    private void showTimePicker() {
        // The picker opens on the stored time, which is 2:30 when none was saved.
        int hour = AutoBackup.getAutoBackupHour(getActivity());
        int minute = AutoBackup.getAutoBackupMinute(getActivity());
        TimePickerDialogFragment dialog = new TimePickerDialogFragment();
        dialog.setParams(this, hour, minute);
        dialog.show(getFragmentManager(), TimePickerDialogFragment.FRAG_TAG);
    }

    /**
     * The dialog keeps only the initial time; the listener is looked up on the target fragment
     * when the dialog is built. If the target is not an AutoBackupFragmentBase, the listener is
     * null and a chosen time is not stored.
     */
    public static class TimePickerDialogFragment extends DialogFragment {
        public static final String FRAG_TAG = TimePickerDialogFragment.class.getName();
        private int mHour;
        private int mMinute;

        public void setParams(Fragment fragment, int hour, int minute) {
            setTargetFragment(fragment, 0);
            mHour = hour;
            mMinute = minute;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Fragment fragment = getTargetFragment();
            TimePickerDialog.OnTimeSetListener timeSetListener = null;
            if (fragment instanceof AutoBackupFragmentBase) {
                AutoBackupFragmentBase autoBackupFrag = (AutoBackupFragmentBase) fragment;
                timeSetListener = autoBackupFrag.mOnTimeSetListener;
            }
            return new TimePickerDialog(getActivity(), timeSetListener, mHour, mMinute, DateFormat
                    .is24HourFormat(getActivity()));
        }
    }

    private void refreshUI() {
        int hour = AutoBackup.getAutoBackupHour(getActivity());
        int minute = AutoBackup.getAutoBackupMinute(getActivity());
        updateTimeUI(hour, minute);
    }

    private void updateTimeUI(int hour, int minute) {
        // The Calendar only carries the hour and minute into the formatter, and its date part is
        // not shown. For example, 14 and 5 in 24-hour mode give the minute zero-padded as 05.
        String format = DateFormat.is24HourFormat(getActivity()) ? M24 : M12;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        mAutoBackupTime.setSummary(DateFormat.format(format, cal));
    }

    private void requestTimer() {
        // An explicit intent to AutoBackupReceiver, sent after each settings change and on return
        // from the chooser.
        Intent intent = new Intent(getActivity(), AutoBackupReceiver.class);
        intent.setAction("com.miui.backup.AutoBackupReceiver.ACTION_AUTO_BACKUP_REQUEST");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Implementations must use REQUEST_AUTOBACKUP_CHOOSE so that the return triggers requestTimer.
     */
    protected abstract void startAutoBackupChoosePage();
}
