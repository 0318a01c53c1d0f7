// Stand-in for the platform's miuix AppCompatActivity: an androidx AppCompatActivity whose action bar is the platform's ActionBar.
package miuix.appcompat.app;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    private ActionBar mActionBar;

    /** The action bar of the window, or null when the theme gives the window none. */
    public ActionBar getAppCompatActionBar() {
        if (mActionBar == null) {
            androidx.appcompat.app.ActionBar bar = getSupportActionBar();
            if (bar != null) {
                mActionBar = new ActionBar(bar);
            }
        }
        return mActionBar;
    }

    public void setBottomMenuMode(int mode) {
        // The androidx action bar keeps its menu at the top; it has no bottom menu to place.
    }
}
