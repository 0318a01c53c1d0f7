// Stand-in for the platform's miui.widget.CircleProgressView: a determinate progress bar with a drawable ring.
package miui.widget;

import android.content.Context;
import android.util.AttributeSet;

/** Extends the older miui.v5.widget.CircleProgressView, which callers of that version cast it to. */
public class CircleProgressView extends miui.v5.widget.CircleProgressView {
    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressResource(int resId) {
        setProgressDrawable(getContext().getDrawable(resId));
    }
}
