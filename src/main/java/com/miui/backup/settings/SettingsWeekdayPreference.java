/*
 * Edits a set of weekdays kept as a seven-bit mask in DaysOfWeek, bit 0 being Monday. Two masks
 * are held: mDaysOfWeek is the confirmed choice shown as the value, and mNewDaysOfWeek collects
 * ticks while the dialog is open and is copied back only after OK and a change listener that
 * accepts it. The host keeps an open dialog across recreation by calling saveInstance and later
 * onRestoreInstance.
 */
package com.miui.backup.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import com.miui.backup.widget.ValuePreference;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * The weekdays of the automatic backup. A tap opens a dialog to tick the days; the ticked days
 * go to the change listener as a DaysOfWeek, and the chosen days are shown as the value.
 */
public class SettingsWeekdayPreference extends ValuePreference {
    private static final String KEY_IS_SHOW_DAY_DIALOG = "is_show_day_dialog";
    private static final String KEY_CHECK_DAY = "check_day";

    /** Monday first, the order of the DaysOfWeek bits. */
    private static final int[] DAY_MAP = new int[]{
            Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY,
    };

    /**
     * The confirmed days; setDaysOfWeek copies into it rather than keeping the caller's object.
     */
    private DaysOfWeek mDaysOfWeek = new DaysOfWeek(0);
    /** The days ticked in the open dialog and not yet confirmed. */
    private DaysOfWeek mNewDaysOfWeek = new DaysOfWeek(0);
    public AlertDialog alertDialog;

    public SettingsWeekdayPreference(Context context) {
        super(context);
    }

    public SettingsWeekdayPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsWeekdayPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDaysOfWeek(DaysOfWeek dow) {
        // Both masks are reset so a dialog opened later starts from the stored days.
        mDaysOfWeek.set(dow);
        mNewDaysOfWeek.set(dow);
        setValue(dow.toString(getContext()));
    }

    /**
     * Sets the stored days, and the days ticked in a dialog that is shown again after
     * recreation.
     */
    public void setDaysOfWeek(DaysOfWeek dow, DaysOfWeek checkedDow) {
        mDaysOfWeek.set(dow);
        mNewDaysOfWeek.set(checkedDow);
        setValue(dow.toString(getContext()));
    }

    @Override
    protected void onClick() {
        // A fresh tap drops unconfirmed ticks left from an earlier, cancelled dialog.
        mNewDaysOfWeek.set(mDaysOfWeek);
        showDialog();
    }

    /**
     * Keeps the open dialog and its ticked days in the host's saved state.
     */
    public void saveInstance(Bundle outState) {
        // The ticked days are saved as a seven-element array in bit order, which onRestoreInstance
        // writes back bit by bit.
        outState.putBoolean(KEY_IS_SHOW_DAY_DIALOG, true);
        outState.putBooleanArray(KEY_CHECK_DAY, mNewDaysOfWeek.getBooleanArray());
    }

    /**
     * Shows the dialog again with the days ticked before the host was recreated.
     */
    public void onRestoreInstance(Bundle savedInstanceState) {
        boolean[] checked = savedInstanceState.getBooleanArray(KEY_CHECK_DAY);
        // Without a saved array the current ticks are kept and the dialog is still shown.
        if (checked != null) {
            for (int i = 0; i < checked.length; i++) {
                mNewDaysOfWeek.set(i, checked[i]);
            }
        }
        showDialog();
    }

    private void showDialog() {
        // getWeekdays is indexed by the Calendar constants with an empty slot 0, so DAY_MAP picks
        // the names Monday first in the current locale.
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        String[] items = new String[DAY_MAP.length];
        for (int i = 0; i < DAY_MAP.length; i++) {
            items[i] = weekdays[DAY_MAP[i]];
        }
        if (alertDialog != null) {
            // Closes a dialog shown earlier so only one is open at a time.
            alertDialog.dismiss();
        }
        alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setMultiChoiceItems(items, mNewDaysOfWeek.getBooleanArray(),
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                mNewDaysOfWeek.set(which, isChecked);
                            }
                        })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A separate copy goes to the listener, so ticks in a reopened dialog
                        // don't change the object it received.
                        DaysOfWeek newDays = new DaysOfWeek(mNewDaysOfWeek.getCoded());
                        if (callChangeListener(newDays)) {
                            // If the listener rejects the value, the stored days and the shown
                            // value stay as they were.
                            setDaysOfWeek(newDays);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        alertDialog.show();
    }

    /**
     * Days of week code as a single int. 0x00: no day, 0x01: Monday, 0x02: Tuesday, 0x04:
     * Wednesday, 0x08: Thursday, 0x10: Friday, 0x20: Saturday, 0x40: Sunday.
     */
    public static final class DaysOfWeek {
        private int mDays;

        public DaysOfWeek(int days) {
            mDays = days;
        }

        /**
         * The chosen days' names, Monday first, or "" when no day is chosen.
         */
        public String toString(Context context) {
            String[] shortWeekdays = new DateFormatSymbols().getShortWeekdays();
            StringBuilder ret = new StringBuilder();
            for (int i = 0; i < DAY_MAP.length; i++) {
                if (isSet(i)) {
                    if (ret.length() > 0) {
                        ret.append(", ");
                    }
                    ret.append(shortWeekdays[DAY_MAP[i]]);
                }
            }
            return ret.toString();
        }

        private boolean isSet(int day) {
            // Tests bit day of the mask; for mask 0x05, days 0 and 2, Monday and Wednesday, are
            // set.
            return ((mDays & (1 << day)) > 0);
        }

        public void set(int day, boolean set) {
            if (set) {
                // For day 2 the bit 0x04 is set or cleared; other bits are kept.
                mDays |= (1 << day);
            } else {
                mDays &= ~(1 << day);
            }
        }

        public void set(DaysOfWeek dow) {
            // Copies only the mask, so the two objects stay independent.
            mDays = dow.mDays;
        }

        public int getCoded() {
            return mDays;
        }

        public boolean[] getBooleanArray() {
            // Index i is bit i, Monday first, matching the dialog's item order.
            boolean[] ret = new boolean[7];
            for (int i = 0; i < 7; i++) {
                ret[i] = isSet(i);
            }
            return ret;
        }

        /**
         * Days from the day of c to the next chosen day (0 when that day is chosen), or -1 when
         * no day is chosen.
         */
        public int getNextAlarm(Calendar c) {
            if (mDays == 0) {
                return -1;
            }
            // Calendar.MONDAY (2) becomes 0, ..., Calendar.SUNDAY (1) becomes 6.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // Counts forward from today with wrap-around; with today Wednesday (index 2) and only
            // Monday chosen, days 2, 3, 4, 5 and 6 are unset and day 0 is found at dayCount 5.
            int dayCount = 0;
            for (; dayCount < 7; dayCount++) {
                int day = (today + dayCount) % 7;
                if (isSet(day)) {
                    break;
                }
            }
            return dayCount;
        }
    }
}
