// Stand-in for the platform's miui.util.ActionBarUtils: helpers on an activity's miui action bar.
package miui.util;

import android.app.Activity;

import miui.app.ActionBar;

public class ActionBarUtils {
    /** Gives LISTENER to the activity's action bar, when it has a miui one. */
    public static void setOnScrollListener(Activity activity, ActionBar.OnScrollListener listener) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar instanceof ActionBar) {
            ((ActionBar) bar).setOnScrollListener(listener);
        }
    }
}
