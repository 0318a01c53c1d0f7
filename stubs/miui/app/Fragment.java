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

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
