// Stand-in for the platform's miuix AppCompatActivity: an androidx AppCompatActivity whose action bar is the platform's ActionBar.
package miuix.appcompat.app;

import android.os.Bundle;
import android.view.View;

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

    /**
     * The platform's action bar keeps the content below itself, also under a translucent status
     * bar (where the androidx one lets the content run under it).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        View content = findViewById(android.R.id.content);
        View bar = findViewById(androidx.appcompat.R.id.action_bar_container);
        if (content != null && bar != null) {
            bar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int below = v.getVisibility() == View.VISIBLE ? bottom : 0;
                if (content.getPaddingTop() != below) {
                    content.setPadding(content.getPaddingLeft(), below, content.getPaddingRight(),
                            content.getPaddingBottom());
                }
            });
        }
    }
}
