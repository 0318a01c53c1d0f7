// Stand-in for the platform's miui.preference.PreferenceFragment: a framework PreferenceFragment whose view comes from onInflateView, themed by setThemeRes.
package miui.preference;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import miui.app.ActionBar;

public class PreferenceFragment extends android.preference.PreferenceFragment {
    private int mThemeRes;

    public void setThemeRes(int themeRes) {
        mThemeRes = themeRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mThemeRes != 0) {
            inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), mThemeRes));
        }
        return onInflateView(inflater, container, savedInstanceState);
    }

    /** The fragment's view; by default the framework preference list. */
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** The hosting activity's action bar as a miui ActionBar; null when it has none. */
    public ActionBar getActionBar() {
        android.app.Activity activity = getActivity();
        android.app.ActionBar bar = activity == null ? null : activity.getActionBar();
        if (bar == null || bar instanceof ActionBar) {
            return (ActionBar) bar;
        }
        return new ActionBar(bar);
    }
}
