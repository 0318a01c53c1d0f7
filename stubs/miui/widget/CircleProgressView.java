// Stand-in for the platform's miui.widget.CircleProgressView: a determinate progress bar with a drawable ring.
package miui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircleProgressView extends ProgressBar {
    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(false);
        setMax(100);
    }

    public void setProgressResource(int resId) {
        setProgressDrawable(getContext().getDrawable(resId));
    }
}
