// Stand-in for the platform's miui.widget.EditableListViewWrapper: gives a plain list a multi-choice action mode that can check or uncheck all rows.
package miui.widget;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListAdapter;

public class EditableListViewWrapper {
    private final AbsListView mListView;
    private ListAdapter mAdapter;
    private boolean mInActionMode;

    public EditableListViewWrapper(AbsListView listView) {
        mListView = listView;
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    }

    /** The adapter whose rows are checked; the list gets it from its owner. */
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
    }

    public void setMultiChoiceModeListener(AbsListView.MultiChoiceModeListener listener) {
        if (listener == null) {
            mListView.setMultiChoiceModeListener(null);
            return;
        }
        mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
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

    public void setAllItemsChecked(boolean checked) {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            mListView.setItemChecked(i, checked);
        }
    }

    public SparseBooleanArray getCheckedItemPositions() {
        return mListView.getCheckedItemPositions();
    }
}
