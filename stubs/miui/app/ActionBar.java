// Stand-in for the platform's miui.app.ActionBar: the framework action bar of the activity, plus the scroll listener of the maker's expanding bar.
package miui.app;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SpinnerAdapter;

public class ActionBar extends android.app.ActionBar {
    /** Told how the maker's expanding action bar scrolls with the content. */
    public interface OnScrollListener {
        void onStartScroll();

        void onStopScroll();

        void onScroll(int state, float relOffset);

        void onFling(float offset, int time);

        boolean onContentScrolled();
    }

    final android.app.ActionBar mBar;
    private OnScrollListener mOnScrollListener;

    /** Wraps BAR, the framework action bar of an activity. */
    public ActionBar(android.app.ActionBar bar) {
        // Only the methods overridden below reach BAR. Any other framework ActionBar method called
        // on this wrapper runs the base class's own code on the wrapper, not on the activity's
        // bar.
        mBar = bar;
    }

    /** Keeps LISTENER; the framework bar does not expand or collapse, so it is never called. */
    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override public void setCustomView(View view) { mBar.setCustomView(view); }
    @Override public void setCustomView(View view, LayoutParams layoutParams) { mBar.setCustomView(view, layoutParams); }
    @Override public void setCustomView(int resId) { mBar.setCustomView(resId); }
    @Override public void setIcon(int resId) { mBar.setIcon(resId); }
    @Override public void setIcon(Drawable icon) { mBar.setIcon(icon); }
    @Override public void setLogo(int resId) { mBar.setLogo(resId); }
    @Override public void setLogo(Drawable logo) { mBar.setLogo(logo); }
    @Override public void setListNavigationCallbacks(SpinnerAdapter adapter, OnNavigationListener callback) {
        mBar.setListNavigationCallbacks(adapter, callback);
    }
    @Override public void setSelectedNavigationItem(int position) { mBar.setSelectedNavigationItem(position); }
    @Override public int getSelectedNavigationIndex() { return mBar.getSelectedNavigationIndex(); }
    @Override public int getNavigationItemCount() { return mBar.getNavigationItemCount(); }
    @Override public void setTitle(CharSequence title) { mBar.setTitle(title); }
    @Override public void setTitle(int resId) { mBar.setTitle(resId); }
    @Override public void setSubtitle(CharSequence subtitle) { mBar.setSubtitle(subtitle); }
    @Override public void setSubtitle(int resId) { mBar.setSubtitle(resId); }
    @Override public void setDisplayOptions(int options) { mBar.setDisplayOptions(options); }
    @Override public void setDisplayOptions(int options, int mask) { mBar.setDisplayOptions(options, mask); }
    @Override public void setDisplayUseLogoEnabled(boolean useLogo) { mBar.setDisplayUseLogoEnabled(useLogo); }
    @Override public void setDisplayShowHomeEnabled(boolean showHome) { mBar.setDisplayShowHomeEnabled(showHome); }
    @Override public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) { mBar.setDisplayHomeAsUpEnabled(showHomeAsUp); }
    @Override public void setDisplayShowTitleEnabled(boolean showTitle) { mBar.setDisplayShowTitleEnabled(showTitle); }
    @Override public void setDisplayShowCustomEnabled(boolean showCustom) { mBar.setDisplayShowCustomEnabled(showCustom); }
    @Override public void setBackgroundDrawable(Drawable d) { mBar.setBackgroundDrawable(d); }
    @Override public View getCustomView() { return mBar.getCustomView(); }
    @Override public CharSequence getTitle() { return mBar.getTitle(); }
    @Override public CharSequence getSubtitle() { return mBar.getSubtitle(); }
    @Override public int getNavigationMode() { return mBar.getNavigationMode(); }
    @Override public void setNavigationMode(int mode) { mBar.setNavigationMode(mode); }
    @Override public int getDisplayOptions() { return mBar.getDisplayOptions(); }
    @Override public Tab newTab() { return mBar.newTab(); }
    @Override public void addTab(Tab tab) { mBar.addTab(tab); }
    @Override public void addTab(Tab tab, boolean setSelected) { mBar.addTab(tab, setSelected); }
    @Override public void addTab(Tab tab, int position) { mBar.addTab(tab, position); }
    @Override public void addTab(Tab tab, int position, boolean setSelected) { mBar.addTab(tab, position, setSelected); }
    @Override public void removeTab(Tab tab) { mBar.removeTab(tab); }
    @Override public void removeTabAt(int position) { mBar.removeTabAt(position); }
    @Override public void removeAllTabs() { mBar.removeAllTabs(); }
    @Override public void selectTab(Tab tab) { mBar.selectTab(tab); }
    @Override public Tab getSelectedTab() { return mBar.getSelectedTab(); }
    @Override public Tab getTabAt(int index) { return mBar.getTabAt(index); }
    @Override public int getTabCount() { return mBar.getTabCount(); }
    @Override public int getHeight() { return mBar.getHeight(); }
    @Override public void show() { mBar.show(); }
    @Override public void hide() { mBar.hide(); }
    @Override public boolean isShowing() { return mBar.isShowing(); }
    @Override public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
        mBar.addOnMenuVisibilityListener(listener);
    }
    @Override public void removeOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
        mBar.removeOnMenuVisibilityListener(listener);
    }
    @Override public void setHomeButtonEnabled(boolean enabled) { mBar.setHomeButtonEnabled(enabled); }
}
