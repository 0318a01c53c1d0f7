// Stand-in for the platform's miuix Fragment: an androidx Fragment whose view comes from onInflateView.
package miuix.appcompat.app;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

public class Fragment extends androidx.fragment.app.Fragment {
    private int mThemeRes;

    /** Inflates this fragment's views with the given theme instead of the activity's. */
    public void setThemeRes(int resId) {
        mThemeRes = resId;
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return mThemeRes == 0 ? inflater
                : inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), mThemeRes));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onInflateView(inflater, container, savedInstanceState);
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The system bar insets the content has to keep clear of reach onContentInsetChanged.
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            onContentInsetChanged(new Rect(bars.left, bars.top, bars.right, bars.bottom));
            return v.onApplyWindowInsets(insets);
        });
    }

    public void onContentInsetChanged(Rect insets) {
    }
}
