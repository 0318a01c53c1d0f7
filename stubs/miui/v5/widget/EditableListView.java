// Stand-in for the platform's older miui.v5.widget.EditableListView: a ListView whose multi-choice action mode can check or uncheck all rows.
package miui.v5.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

public class EditableListView extends ListView {
    private boolean mInActionMode;

    public EditableListView(Context context) {
        super(context);
    }

    public EditableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
        if (listener == null) {
            super.setMultiChoiceModeListener(null);
            return;
        }
        super.setMultiChoiceModeListener(new MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                listener.onItemCheckedStateChanged(mode, position, id, checked);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mInActionMode = listener.onCreateActionMode(mode, menu);
                return mInActionMode;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return listener.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return listener.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mInActionMode = false;
                listener.onDestroyActionMode(mode);
            }
        });
    }

    public boolean isInActionMode() {
        return mInActionMode;
    }

    public void checkAll() {
        setAllChecked(true);
    }

    public void uncheckAll() {
        setAllChecked(false);
    }

    /** Whether every row of the adapter is checked. */
    public boolean isAllChecked() {
        ListAdapter adapter = getAdapter();
        return adapter != null && getCheckedItemCount() == adapter.getCount();
    }

    private void setAllChecked(boolean checked) {
        ListAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            setItemChecked(i, checked);
        }
    }
}
