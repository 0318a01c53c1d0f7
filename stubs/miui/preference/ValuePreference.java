// Stand-in for the platform's miui.preference.ValuePreference: a framework Preference showing a value text at its end.
package miui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ValuePreference extends Preference {
    private static final String RIGHT_ARROW = " \u203A";

    private CharSequence mValue;
    private boolean mShowRightArrow;

    public ValuePreference(Context context) {
        super(context);
    }

    public ValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValuePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setValue(String value) {
        mValue = value;
        notifyChanged();
    }

    /** Whether an arrow after the value tells the row opens another page. */
    public void setShowRightArrow(boolean show) {
        if (mShowRightArrow != show) {
            mShowRightArrow = show;
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View frame = view.findViewById(android.R.id.widget_frame);
        if (!(frame instanceof ViewGroup)) {
            return;
        }
        ViewGroup widgetFrame = (ViewGroup) frame;
        TextView valueView = widgetFrame.findViewWithTag(ValuePreference.class);
        if (valueView == null) {
            valueView = new TextView(getContext());
            valueView.setTag(ValuePreference.class);
            widgetFrame.addView(valueView);
        }
        StringBuilder text = new StringBuilder();
        if (mValue != null) {
            text.append(mValue);
        }
        if (mShowRightArrow) {
            text.append(RIGHT_ARROW);
        }
        valueView.setText(text);
        widgetFrame.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
