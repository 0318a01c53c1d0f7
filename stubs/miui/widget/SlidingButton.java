// Stand-in for the platform's miui.widget.SlidingButton: an on/off switch telling a listener of each change that the user makes.
package miui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SlidingButton extends Switch {
    public interface OnCheckedChangedListener {
        void onCheckedChanged(boolean isChecked);
    }

    private boolean mToggling;

    public SlidingButton(Context context) {
        super(context);
    }

    public SlidingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** setChecked from the code tells the listener nothing; a tap or slide does. */
    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        setOnCheckedChangeListener(listener == null ? null : (button, isChecked) -> {
            if (mToggling) {
                listener.onCheckedChanged(isChecked);
            }
        });
    }

    @Override
    public void toggle() {
        mToggling = true;
        try {
            super.toggle();
        } finally {
            mToggling = false;
        }
    }
}
