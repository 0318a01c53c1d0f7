/*
 * Lets the user edit the checked flags of a list of entries. mDataChecked holds one flag per list
 * position, and mCheckedCount holds how many of those flags are true. Row taps, row checkboxes and
 * the select-all button all update both, and updateSelectAllUi switches the button label whenever
 * the count equals the list size. When the intent carries BRItem data, onCreate only attaches
 * DetailFragmentPhone and returns before any of this list state is set up.
 */
package com.miui.backup.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.backup.AppInfo;
import com.miui.backup.R;
import com.miui.backup.service.BRItem;

import java.util.ArrayList;

/**
 * Edits the checked state of the list passed in as "data_list". Changes stay in mDataChecked until
 * the action button copies them back, so cancel discards them. Callers that pass BRItem sets
 * ("extra_all_dataset", "extra_selected_indexes") get DetailFragmentPhone, which answers with
 * "extra_selected_indexes".
 */
public class DetailActivity extends Activity {

    /**
     * These are the AppInfo objects from the intent. The action button writes the final flags into
     * them and sends them back.
     */
    private ArrayList<com.miui.backup.AppInfo> mDataList;
    private BaseAdapter mAdapter;
    private Button mBtnSelAll;
    private ListView mList;
    /**
     * This must always equal the number of true flags in mDataChecked, because isSelectAll
     * compares it with the list size.
     */
    private int mCheckedCount;
    private boolean[] mDataChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(DetailFragmentBase.EXTRA_ALL_DATASET)) {
            // A recreated activity gets its fragment back from the fragment manager.
            if (savedInstanceState == null) {
                Bundle args = getIntent().getExtras();
                // Sets the extras' class loader so that the fragment can read the BRItem
                // parcelables from its arguments.
                args.setClassLoader(BRItem.class.getClassLoader());
                DetailFragmentPhone fragment = new DetailFragmentPhone();
                fragment.setArguments(args);
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, fragment).commit();
            }
            // In this mode the list UI below is never built, so the fields stay null.
            return;
        }
        getIntent().getIntExtra("data_type", 0);
        // The "data_list" extra must be present. For example, 3 entries with 2 checked start
        // mCheckedCount at 2.
        mDataList = getIntent().getParcelableArrayListExtra("data_list");
        int count = mDataList.size();
        mDataChecked = new boolean[count];
        for (int i = 0; i < count; i++) {
            mDataChecked[i] = mDataList.get(i).checked;
            if (mDataChecked[i]) {
                mCheckedCount ++;
            }
        }
        mAdapter = new DataAdapter();
        setContentView(R.layout.data_detail);

        ActionBar actionBar = getActionBar();
        // framework-provided action bar layout
        actionBar.setCustomView(100859949);
        View titleView = actionBar.getCustomView();
        Button btnCancel = (Button) titleView.findViewById(android.R.id.button1);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mBtnSelAll = (Button) titleView.findViewById(android.R.id.button2);
        mBtnSelAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap clears everything if every entry is checked, and otherwise checks them
                // all. For example, 2 of 3 checked becomes 3 of 3.
                boolean selectAll = !isSelectAll();
                setCheckedAll(selectAll);
                updateSelectAllUi();
                // A redraw is needed because setCheckedAll changes only the array, not the visible
                // checkboxes.
                mAdapter.notifyDataSetChanged();
            }
        });
        TextView title = (TextView) titleView.findViewById(android.R.id.title);
        title.setText(com.miui.backup.R.string.select_backup_item);
        mList = (ListView) findViewById(com.miui.backup.R.id.data_detail_list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                CheckBox cb = (CheckBox) view.findViewById(R.id.data_detail_item_cb);
                // Tapping a row flips its flag and keeps the row's checkbox in step. itemChecked
                // then moves the count by one.
                mDataChecked[position] = !mDataChecked[position];
                cb.setChecked(mDataChecked[position]);
                itemChecked(mDataChecked[position]);
            }
        });
        Button btnAction = (Button) findViewById(R.id.data_detail_action);
        btnAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Edits are copied into the AppInfo objects only here. Cancel finishes without
                // setting a result, so the caller gets the default RESULT_CANCELED and its objects
                // are left unchanged.
                int count = mDataList.size();
                for (int i = 0; i < count; i++) {
                    mDataList.get(i).checked = mDataChecked[i];
                }
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("data_list", mDataList);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        // Sets the starting label from the counts computed above.
        updateSelectAllUi();
    }

    private class DataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // Views are reused through the holder stored in the tag. Each bind resets text, check
            // state and listener, so a reused view shows none of its old row's state.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.data_detail_item, null);
                vh.mItemCheck = (CheckBox) convertView.findViewById(R.id.data_detail_item_cb);
                vh.mItemType = (TextView) convertView.findViewById(R.id.data_detail_type);
                vh.mItemName = (TextView) convertView.findViewById(R.id.data_detail_name);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }
            com.miui.backup.AppInfo appInfo = mDataList.get(position);
            vh.mItemName.setText(appInfo.name);
            vh.mItemType.setText(appInfo.summary);
            vh.mItemCheck.setChecked(mDataChecked[position]);
            // The listener is set again on every bind because it captures this position. By the
            // time it runs, the checkbox has already toggled itself, so its new state is read
            // back.
            vh.mItemCheck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    mDataChecked[position] = cb.isChecked();
                    itemChecked(mDataChecked[position]);
                }
            });
            return convertView;
        }
    }

    private void setCheckedAll(boolean isChecked) {
        int count = mDataList.size();
        for (int i = 0; i < count; i++) {
            mDataChecked[i] = isChecked ;
        }
        // Sets the count straight to the list size or to zero, keeping it in step with the bulk
        // change above.
        mCheckedCount = isChecked ? mDataList.size() : 0;
    }

    private void updateSelectAllUi () {
        // framework-provided "unselect all" / "select all" strings
        if (isSelectAll()) {
            mBtnSelAll.setText(101450234);
        } else {
            mBtnSelAll.setText(101450237);
        }
    }

    private boolean isSelectAll() {
        // An empty list gives 0 == 0, so it counts as all selected.
        return mCheckedCount == mDataList.size();
    }

    /**
     * The caller must pass a state that really changed. Passing the same state twice would drift
     * the count away from the array.
     */
    private void itemChecked (boolean checked) {
        if (checked) {
            mCheckedCount ++;
        } else {
            mCheckedCount --;
        }
        updateSelectAllUi();
    }

    protected static final class ViewHolder {
        public CheckBox mItemCheck;
        public TextView mItemName;
        public TextView mItemType;
    }
}
