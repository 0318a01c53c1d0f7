// Stand-in for the platform's miui.app.Activity: the framework Activity, whose action bar is a miui ActionBar.
package miui.app;

public class Activity extends android.app.Activity {
    private ActionBar mActionBar;

    /** The framework action bar wrapped as a miui ActionBar; null when the theme has none. */
    @Override
    public ActionBar getActionBar() {
        android.app.ActionBar bar = super.getActionBar();
        if (bar == null) {
            return null;
        }
        // A new wrapper is made whenever the framework bar changes. A scroll listener set on the
        // old wrapper is not carried over.
        if (mActionBar == null || mActionBar.mBar != bar) {
            mActionBar = new ActionBar(bar);
        }
        return mActionBar;
    }
}
