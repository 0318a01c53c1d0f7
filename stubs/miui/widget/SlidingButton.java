// Stand-in for the platform's miui.widget.SlidingButton: an on/off switch telling a listener of each change.
package miui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SlidingButton extends Switch {
    public interface OnCheckedChangedListener {
        void onCheckedChanged(boolean isChecked);
    }

    public SlidingButton(Context context) {
        super(context);
    }

    public SlidingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        setOnCheckedChangeListener(listener == null ? null
                : (button, isChecked) -> listener.onCheckedChanged(isChecked));
    }
}
