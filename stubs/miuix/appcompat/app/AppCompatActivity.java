// Stand-in for the platform's miuix AppCompatActivity: an androidx AppCompatActivity whose action bar is the platform's ActionBar.
package miuix.appcompat.app;

import android.os.Bundle;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    private ActionBar mActionBar;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The platform's action bar keeps the content below it, also in a window that is laid out
        // under a translucent status bar; the androidx bar hands that inset to the content.
        findViewById(android.R.id.content).setOnApplyWindowInsetsListener((content, insets) -> {
            content.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
    }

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
