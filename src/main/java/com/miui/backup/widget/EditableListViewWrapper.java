/*
 * A thin wrapper that passes every call to the ListView's own choice state, so the checked rows
 * live in the ListView and follow its choice mode. It holds no state of its own.
 */
package com.miui.backup.widget;

import android.util.SparseBooleanArray;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Keeps the checked rows of a ListView in choice mode and lets the adapters read them.
 */
public class EditableListViewWrapper {
    private final ListView mListView;

    public EditableListViewWrapper(ListView listView) {
        mListView = listView;
    }

    public void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    public boolean isItemChecked(int position) {
        return mListView.isItemChecked(position);
    }

    public void setItemChecked(int position, boolean checked) {
        // The ListView ignores this when its choice mode is none.
        mListView.setItemChecked(position, checked);
    }

    /**
     * Checks or unchecks every row of the adapter.
     */
    public void setAllItemsChecked(boolean checked) {
        ListAdapter adapter = mListView.getAdapter();
        if (adapter == null) {
            return;
        }
        if (!checked) {
            // Clearing first also drops checks on positions beyond the current row count, which
            // the loop below would not reach.
            mListView.clearChoices();
        }
        // Touches every row by position, so a large adapter costs one call per row.
        for (int i = 0; i < adapter.getCount(); i++) {
            mListView.setItemChecked(i, checked);
        }
    }

    public int getCheckedItemCount() {
        return mListView.getCheckedItemCount();
    }

    /**
     * Meaningful only in single-choice mode; otherwise the ListView reports an invalid position.
     */
    public int getCheckedItemPosition() {
        return mListView.getCheckedItemPosition();
    }

    public SparseBooleanArray getCheckedItemPositions() {
        // The returned array is the ListView's own live state, and it can be null when the choice
        // mode is none.
        return mListView.getCheckedItemPositions();
    }
}
