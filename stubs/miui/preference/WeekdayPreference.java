// Stand-in for the platform's miui.preference.WeekdayPreference: weekdays chosen in a multi-choice dialog, given to the change listener as a DaysOfWeek.
package miui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class WeekdayPreference extends ValuePreference {
    /** Monday first, the order of the DaysOfWeek bits. */
    private static final int[] DAY_MAP = new int[] {
            Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY,
    };

    private final DaysOfWeek mDaysOfWeek = new DaysOfWeek(0);

    public WeekdayPreference(Context context) {
        super(context);
    }

    public WeekdayPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeekdayPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDaysOfWeek(DaysOfWeek dow) {
        mDaysOfWeek.mDays = dow.mDays;
        setValue(dow.toString());
    }

    @Override
    protected void onClick() {
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        String[] items = new String[DAY_MAP.length];
        final boolean[] checked = new boolean[DAY_MAP.length];
        for (int i = 0; i < DAY_MAP.length; i++) {
            items[i] = weekdays[DAY_MAP[i]];
            checked[i] = mDaysOfWeek.isSet(i);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    int days = 0;
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            days |= 1 << i;
                        }
                    }
                    DaysOfWeek newDays = new DaysOfWeek(days);
                    if (callChangeListener(newDays)) {
                        setDaysOfWeek(newDays);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Days of week as one int: 0x01 Monday, 0x02 Tuesday, 0x04 Wednesday, 0x08 Thursday,
     * 0x10 Friday, 0x20 Saturday, 0x40 Sunday.
     */
    public static final class DaysOfWeek {
        private int mDays;

        public DaysOfWeek(int days) {
            mDays = days;
        }

        public int getCoded() {
            return mDays;
        }

        private boolean isSet(int day) {
            return (mDays & (1 << day)) != 0;
        }

        /** The chosen days' short names, Monday first, or "" when no day is chosen. */
        @Override
        public String toString() {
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

        /** As toString(), but "Never" for no day when showNever is set. */
        public String toString(Context context, boolean showNever) {
            return mDays == 0 && showNever ? "Never" : toString();
        }
    }
}
