// Stand-in for the platform's miuix TimePickerDialog: an AlertDialog holding a TimePicker; OK reports the time.
package miuix.appcompat.app;

import android.content.Context;
import android.os.Bundle;

import miuix.pickerwidget.widget.TimePicker;

public class TimePickerDialog extends AlertDialog {
    private static final String HOUR = "miuix:hour";
    private static final String MINUTE = "miuix:minute";

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    private final TimePicker mTimePicker;

    public TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, 0);
        mTimePicker = new TimePicker(getContext());
        mTimePicker.setIs24HourView(is24HourView);
        mTimePicker.setHour(hourOfDay);
        mTimePicker.setMinute(minute);
        setView(mTimePicker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), (dialog, which) -> {
            if (listener != null) {
                listener.onTimeSet(mTimePicker, mTimePicker.getHour(), mTimePicker.getMinute());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (dialog, which) -> cancel());
    }

    /**
     * Unlike the platform dialog, which reads the hour and minute back in onRestoreInstanceState,
     * this stub stores them but never restores them.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(HOUR, mTimePicker.getHour());
        state.putInt(MINUTE, mTimePicker.getMinute());
        return state;
    }
}
