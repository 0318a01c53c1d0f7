/*
 * Shows a checklist of backup items so the user can pick a subset, then returns the picked
 * positions as indexes. The arguments carry the full BRItem list and the preselected indexes. The
 * inner adapter builds one row model per item and owns the checked flags. After every toggle or
 * select-all it redraws the list and refreshes the title bar through updateSelectAllUi. Cancel and
 * the action button both end in onResult, which each subclass implements to hand the result to its
 * host.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.backup.MiStatHelper;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.service.BRItem;

import java.io.File;
import java.util.ArrayList;

import miui.app.ActionBar;
import miui.app.Fragment;

public abstract class DetailFragmentBase extends Fragment {
    public static final String EXTRA_SELECTED_INDEXES = "extra_selected_indexes";
    public static final String EXTRA_ALL_DATASET = "extra_all_dataset";

    /**
     * Read from the arguments with a default of 1; when it is 3, rows that are not files load and
     * show an application icon instead of the description text.
     */
    private int mBakFilesType;

    private DetailDataAdapter mAdapter;

    private Button mBtnSelAll;
    private TextView mTitleText;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setThemeRes(R.style.EditorActivityTheme);

        // getArguments() must return a bundle, and the dataset list must be present, because the
        // adapter iterates it with no null check.
        Bundle args = getArguments();
        mBakFilesType = args.getInt("extra_bakfiles_type", 1);
        int[] selectedIndexes = args.getIntArray(EXTRA_SELECTED_INDEXES);
        ArrayList<BRItem> allDataSet = args.getParcelableArrayList(EXTRA_ALL_DATASET);
        // The adapter is built before any view exists, so it keeps the selection across view
        // recreation while this fragment instance lives.
        mAdapter = new DetailDataAdapter(allDataSet, selectedIndexes);
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.data_detail, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initUI(view);
    }

    private void initUI(View view) {
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.edit_mode_title_bar_with_default);
        View titleView = actionBar.getCustomView();
        // button1 of the custom title bar cancels and button2 toggles select-all; both are looked
        // up in the action bar's custom view, not in the fragment layout.
        Button btnCancel = ((Button) titleView.findViewById(android.R.id.button1));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onResult(Activity.RESULT_CANCELED, null);
            }
        });
        mBtnSelAll = ((Button) titleView.findViewById(android.R.id.button2));
        mBtnSelAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // select all, or cancel all, is there any items unselected?
                mAdapter.checkAll(!mAdapter.isAllChecked());
            }
        });
        mTitleText = ((TextView) titleView.findViewById(android.R.id.title));
        mTitleText.setText(R.string.select_backup_item);

        mList = (ListView) view.findViewById(R.id.data_detail_list);
        mList.setAdapter(mAdapter);
        // Tapping anywhere on a row toggles the same flag as tapping its checkbox.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.toggleItem(position);
            }
        });
        Button btnAction = ((Button) view.findViewById(R.id.data_detail_action));
        btnAction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent data = new Intent();
                // getCheckedIndexes returns null when nothing is checked, so this extra may be
                // null; the constructor reads a null array as no selection, so the round trip
                // stays consistent.
                data.putExtra(EXTRA_SELECTED_INDEXES, mAdapter.getCheckedIndexes());
                onResult(Activity.RESULT_OK, data);
            }
        });

        // Sets the initial title and button label from the preselected items; this must run after
        // mTitleText and mBtnSelAll are assigned above.
        updateSelectAllUi();
    }

    private void updateSelectAllUi() {
        // Example: 2 of 5 checked formats the plural string with 2 and the button reads select
        // all; 5 of 5 switches it to deselect all. An empty list counts as all checked, so the
        // button then shows deselect all.
        int checkCount = mAdapter.getCheckedCount();
        if (checkCount == 0) {
            mTitleText.setText(getActivity().getString(miui.R.string.select_item));
        } else {
            String format = getActivity().getResources().getQuantityString(miui.R.plurals.items_selected, checkCount);
            mTitleText.setText(String.format(format, checkCount));
        }
        if (mAdapter.isAllChecked()) {
            mBtnSelAll.setText(R.string.deselect_all);
        } else {
            mBtnSelAll.setText(R.string.select_all);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MiStatHelper.recordPageStart(getActivity(), "DetailActivity");
    }

    @Override
    public void onPause() {
        super.onPause();

        MiStatHelper.recordPageEnd();
    }

    /**
     * Called with RESULT_CANCELED and a null intent from the cancel button, or with RESULT_OK and
     * the checked indexes from the action button.
     */
    protected abstract void onResult(int resultCode, Intent resultIntent);

    /**
     * Cached child views of one recycled row, kept in the row's tag.
     */
    private static final class ViewHolder {
        public CheckBox mItemCheck;
        public TextView mItemType;
        public ImageView mItemIcon;
        public TextView mItemName;
    }

    /**
     * Row model; checked is its only state that changes, and it is the sole record of the
     * selection.
     */
    private static class DetailItem {
        private String title;
        private String summary;
        private Drawable appIcon;
        private boolean checked;
    }

    /**
     * Model for items whose package name is "files_for_backup"; each stands for a path on disk
     * rather than an app feature.
     */
    private static class BakFileDetailItem extends DetailItem {
        private boolean isDirectory;
        private boolean isHidden;
    }

    private class DetailDataAdapter extends BaseAdapter {

        private ArrayList<DetailItem> mItems = new ArrayList<DetailItem>();

        /**
         * @param selectedIndexes selected indexes in the allDataSet, e.g. {1} means the 2nd item of allDataSet is selected
         */
        private DetailDataAdapter(ArrayList<BRItem> allDataSet, int[] selectedIndexes) {

            // One row per BRItem, in the same order, so a row position equals its index in the
            // dataset.
            for (BRItem item : allDataSet) {
                String appName;
                DetailItem di;
                if ("files_for_backup".equals(item.packageName)) {
                    // The disk is checked once, here; isDirectory is false when the path does not
                    // exist.
                    File f = new File(item.bakFilePath);
                    appName = f.getName();
                    di = new BakFileDetailItem();
                    ((BakFileDetailItem) di).isDirectory = f.isDirectory();
                    ((BakFileDetailItem) di).isHidden = f.isHidden();
                } else {
                    di = new DetailItem();
                    appName = Utils.getFeatureName(getActivity(), item.packageName, item.feature);
                    if (mBakFilesType == 3) {
                        di.appIcon = Utils.getIconByPackageName(getActivity(), item.packageName);
                    }
                }
                // When the feature name lookup gives null, the title is taken from the backup file
                // name instead.
                if (appName == null) {
                    appName = Utils.getFeatureNameFromBakFileName(item.bakFilePath);
                }
                di.title = appName;
                di.summary = Utils.getFeatureDesc(getActivity(), item.packageName, item.feature);
                // Every row starts unchecked, then the preselected indexes are applied; each index
                // must be a valid position or get() throws.
                di.checked = false;
                mItems.add(di);
            }
            if (selectedIndexes != null) {
                for (int i : selectedIndexes) {
                    mItems.get(i).checked = true;
                }
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public DetailItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Child views are inflated and cached only when no recycled row is supplied.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.data_detail_item, null);
                holder.mItemCheck = (CheckBox) convertView.findViewById(R.id.data_detail_item_cb);
                holder.mItemType = ((TextView) convertView.findViewById(R.id.data_detail_type));
                holder.mItemName = ((TextView) convertView.findViewById(R.id.data_detail_name));
                holder.mItemIcon = ((ImageView) convertView.findViewById(R.id.data_detail_icon));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DetailItem item = mItems.get(position);
            holder.mItemName.setText(item.title);
            holder.mItemType.setText(item.summary);
            holder.mItemCheck.setChecked(item.checked);
            // The listener is set again on every bind, because a recycled checkbox would otherwise
            // toggle the position of the row it showed before.
            holder.mItemCheck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    toggleItem(position);
                }
            });
            // Each branch sets the visibility of both the icon and the description, so a recycled
            // row never keeps the previous row's state.
            if (item instanceof BakFileDetailItem) {
                holder.mItemType.setVisibility(View.GONE);
                holder.mItemIcon.setVisibility(View.VISIBLE);
                if (((BakFileDetailItem) item).isDirectory) {
                    holder.mItemIcon.setBackgroundResource(R.drawable.file_icon_folder);
                } else {
                    holder.mItemIcon.setBackgroundResource(R.drawable.file_icon_file);
                }
            } else if (mBakFilesType == 3) {
                holder.mItemIcon.setVisibility(View.VISIBLE);
                holder.mItemIcon.setBackground(item.appIcon);
                holder.mItemType.setVisibility(View.GONE);
            } else {
                holder.mItemIcon.setVisibility(View.GONE);
                holder.mItemType.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Stops at the first unchecked item and returns true for an empty list.
         */
        private boolean isAllChecked() {
            boolean checkedAll = true;
            for (DetailItem item : mItems) {
                if (!item.checked) {
                    checkedAll = false;
                    break;
                }
            }
            return checkedAll;
        }

        private void toggleItem(int pos) {
            DetailItem item = mItems.get(pos);
            item.checked = !item.checked;
            // notifyDataSetChanged redraws the checkboxes, and then the title and select-all label
            // are recounted.
            notifyDataSetChanged();
            updateSelectAllUi();
        }

        private int getCheckedCount() {
            int count = 0;
            for (DetailItem item : mItems) {
                if (item.checked) {
                    count++;
                }
            }
            return count;
        }

        /**
         * The select-all button passes !isAllChecked(), so a full selection clears everything and
         * any other state checks everything.
         */
        private void checkAll(boolean check) {
            for (DetailItem item : mItems) {
                item.checked = check;
            }
            notifyDataSetChanged();

            updateSelectAllUi();
        }

        private int[] getCheckedIndexes() {
            ArrayList<Integer> indexes = new ArrayList<Integer>();
            int i;
            for (i = 0; i < mItems.size(); i++) {
                DetailItem item = mItems.get(i);
                if (item.checked) {
                    indexes.add(i);
                }
            }

            // Example: with items 0 and 3 of 4 checked the result is {0, 3}; with none checked it
            // is null, not an empty array.
            int[] selectedIndexes = indexes.size() == 0 ? null : new int[indexes.size()];
            for (i = 0; i < indexes.size(); i++) {
                selectedIndexes[i] = indexes.get(i);
            }

            return selectedIndexes;
        }
    }
}
