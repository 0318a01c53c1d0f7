// Stand-in for the platform's miui.app.TimePickerDialog: a framework AlertDialog holding a TimePicker; OK reports the time.
package miui.app;

import android.content.Context;
import android.os.Bundle;

import miui.widget.TimePicker;

public class TimePickerDialog extends android.app.AlertDialog {
    private static final String HOUR = "miui:hour";
    private static final String MINUTE = "miui:minute";

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    private final TimePicker mTimePicker;

    public TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context);
        mTimePicker = new TimePicker(getContext());
        mTimePicker.setIs24HourView(is24HourView);
        mTimePicker.setHour(hourOfDay);
        mTimePicker.setMinute(minute);
        setView(mTimePicker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), (dialog, which) -> {
            if (listener != null) {
                mTimePicker.clearFocus();
                listener.onTimeSet(mTimePicker, mTimePicker.getHour(), mTimePicker.getMinute());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (dialog, which) -> cancel());
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(HOUR, mTimePicker.getHour());
        state.putInt(MINUTE, mTimePicker.getMinute());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mTimePicker.setHour(savedInstanceState.getInt(HOUR));
        mTimePicker.setMinute(savedInstanceState.getInt(MINUTE));
    }
}
