// Stand-in for the platform's miui.widget.DropDownPopupWindow: a focusable popup dropping down from its anchor, the content over a cover drawable.
package miui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class DropDownPopupWindow extends PopupWindow {
    private final View mCover;

    public DropDownPopupWindow(Context context, View content) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mCover = new View(context);
        mCover.setVisibility(View.GONE);
        mCover.setOnClickListener(v -> dismiss());
        layout.addView(mCover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /** Shows DRAWABLE below the content; a tap on it closes the popup. */
    public void setDropCover(Drawable drawable) {
        mCover.setBackground(drawable);
        mCover.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
    }
}
