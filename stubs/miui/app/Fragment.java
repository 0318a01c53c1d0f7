// Stand-in for the platform's miui.app.Fragment: a framework Fragment whose view comes from onInflateView, themed by setThemeRes.
package miui.app;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {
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

    /** The hosting activity's action bar as a miui ActionBar; null when it has none. */
    public ActionBar getActionBar() {
        android.app.Activity activity = getActivity();
        android.app.ActionBar bar = activity == null ? null : activity.getActionBar();
        if (bar == null || bar instanceof ActionBar) {
            return (ActionBar) bar;
        }
        return new ActionBar(bar);
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
