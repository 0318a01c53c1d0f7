// Stand-in for the platform's miuix ResponsiveActionMenuView: the androidx ActionMenuView under the platform's name.
package miuix.appcompat.internal.view.menu.action;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.ActionMenuView;

public class ResponsiveActionMenuView extends ActionMenuView {
    public ResponsiveActionMenuView(Context context) {
        super(context);
    }

    public ResponsiveActionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
