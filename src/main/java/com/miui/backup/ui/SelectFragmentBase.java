/*
 * Hosts a selectable list of backup data groups and enables an action button only while something
 * is selected. Subclasses supply the adapter, the action and the detail page. The inner
 * DataAdapter keeps one SelectionSetItem per row, and row taps, checkbox clicks and detail-page
 * results all update it; after each update the list is redrawn and the button state is recomputed.
 * If the backup service is already working when the view is inflated, the fragment skips building
 * its UI and leaves the page on resume. Subclasses collect the chosen entries through
 * getSelectedBRItems.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.backup.MiStatHelper;
import com.miui.backup.R;
import com.miui.backup.data.SelectionSetItem;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;

import java.util.ArrayList;

import miui.preference.PreferenceFragment;

public abstract class SelectFragmentBase extends PreferenceFragment {

    private static final String TAG = "Backup:SelectFragmentBase";

    protected static final int REQUEST_SELECT = 101;
    protected static final int REQUEST_PROGRESS = 102;
    public static final String EXTRA_BAKFILES_TYPE = "extra_bakfiles_type";

    /**
     * Created the first time initUI runs, from the subclass's getAdapter. It is kept when the view
     * of the same fragment instance is rebuilt, so selections survive that rebuild.
     */
    public DataAdapter mAdapter;

    protected ListView mDataList;
    protected FrameLayout mInfoTitle;
    protected TextView mInfo;
    protected Button mAction;

    /**
     * Set in onInflateView when the service is busy. It makes onViewCreated skip initUI, which
     * leaves the views and adapter unset, and makes onResume leave the page.
     */
    private boolean mDoFinish = false;
    private Handler mHandler = new Handler();

    protected int mBakFilesType = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(miui.R.style.Theme_Light_Settings);
        Bundle data = getArguments();
        if (data != null) {
            // Stays 1 when there are no arguments or the key is absent.
            mBakFilesType = data.getInt(EXTRA_BAKFILES_TYPE, 1);
        }
    }

    @Override
    public final View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        //detect whether service is working, if so, finish this page
        if (BRService.isServiceWorkingFromPreference(getActivity())) {
            mDoFinish = true;
            root = super.onInflateView(inflater, container, savedInstanceState);
        } else {
            root = inflater.inflate(R.layout.data_select, null);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!mDoFinish) {
            initUI(view, savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDoFinish) {
            //leave the page once the current message has been handled
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (null != activity) {
                        activity.onBackPressed();
                    }
                }
            });
        }
        MiStatHelper.recordPageStart(getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatHelper.recordPageEnd();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The home (up) button is handled exactly like the back key.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is applied only for REQUEST_SELECT with RESULT_OK. The index array goes to the
        // row stored in the adapter's mCurrentItemPos, which is the row whose detail icon was
        // tapped last.
        if (REQUEST_SELECT == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                int[] selectedIndexes = data.getIntArrayExtra("extra_selected_indexes");
                mAdapter.setSelectedIndexes(selectedIndexes);
            }
        }
    }

    protected void initUI(View view, Bundle savedInstanceState) {
        mInfoTitle = (FrameLayout) view.findViewById(R.id.data_info_title);
        mInfo = (TextView) view.findViewById(R.id.data_info);
        mAction = (Button) view.findViewById(R.id.data_action);
        mDataList = (ListView) view.findViewById(android.R.id.list);

        // An existing adapter is reused so a rebuilt view keeps its selection state; getAdapter is
        // called only the first time.
        if (mAdapter == null) {
            mAdapter = getAdapter();
        }
        mDataList.setAdapter(mAdapter);
        mDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.toggleItemSelection(position);
            }
        });

        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
        // Sets the initial enabled state. Later changes go through the adapter's toggle and result
        // paths, which call updateButton again.
        updateButton();
    }

    /**
     * Returning false means the back press is not consumed here, so the caller's default back
     * handling runs.
     */
    protected boolean onBackPressed() {
        return false;
    }

    protected abstract void startDetailPage(Bundle data);
    protected abstract void onAction();
    protected abstract void switchToProgressPage();
    protected abstract DataAdapter getAdapter();

    /**
     * Packs the row's current selection and full data set under the same "extra_selected_indexes"
     * key that onActivityResult reads back. The class loader is set to BRItem's so the parcelable
     * list can be unparceled later.
     */
    protected void showDetail(SelectionSetItem item) {
        Bundle data = new Bundle();
        data.putIntArray("extra_selected_indexes", item.selectedIndexes);
        data.putParcelableArrayList("extra_all_dataset", item.allDataSet);
        data.setClassLoader(BRItem.class.getClassLoader());
        startDetailPage(data);
    }

    /**
     * Uses both mAction and mAdapter, so it only works after initUI has run.
     */
    private void updateButton() {
        mAction.setEnabled(mAdapter.hasDataSelected());
    }

    /**
     * Caches the child views of one row in the row view's tag, so a recycled row does not repeat
     * the findViewById lookups.
     */
    protected final static class ViewHolder {
        public CheckBox mItemCheck;
        public TextView mItemCount;
        public TextView mItemType;
        public TextView mItemDesp;
        public ImageView mItemDetail;
    }

    /**
     * Inner (non-static) class, so it calls the fragment's getActivity, showDetail and
     * updateButton directly. mCurrentItemPos stays -1 until a detail icon is tapped, and while it
     * is -1 setSelectedIndexes applies a result to no row.
     */
    public abstract class DataAdapter extends BaseAdapter {
        protected ArrayList<SelectionSetItem> mItems = new ArrayList<>();
        private int mCurrentItemPos = -1;

        protected abstract void initSelectionSet();

        /**
         * initSelectionSet runs from this base constructor, before any subclass field initializers
         * have run. mItems is already created at this point, but subclass fields are not yet set.
         */
        protected DataAdapter() {
            initSelectionSet();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public SelectionSetItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified by position only.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            // With no activity attached there is no inflater, so null is returned instead of a
            // row.
            if (null != getActivity()) {
                ViewHolder holder;
                if (null == convertView) {
                    holder = new ViewHolder();
                    LayoutInflater inflater =
                            (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.data_select_item, null);
                    holder.mItemCheck = (CheckBox) convertView.findViewById(R.id.data_item_cb);
                    holder.mItemCount = (TextView) convertView.findViewById(R.id.data_count);
                    holder.mItemType = (TextView) convertView.findViewById(R.id.data_type);
                    holder.mItemDesp = (TextView) convertView.findViewById(R.id.data_desp);
                    holder.mItemDetail = (ImageView) convertView.findViewById(R.id.data_detail);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final SelectionSetItem item = mItems.get(position);

                // The listeners are set again on every bind because a recycled row view may have
                // shown another position. Each listener captures this call's position and item.
                holder.mItemDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCurrentItemPos = position;
                        showDetail(item);
                    }
                });

                holder.mItemCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleItemSelection(position);
                    }
                });

                // Each handled type value selects a pair of title and description strings; any
                // other value leaves both at 0.
                int type = 0, desp = 0;
                switch (item.type) {
                    case 2:
                        type = R.string.local_select_userapp;
                        desp = R.string.software_backup_info;
                        break;
                    case 1:
                        type = R.string.local_select_sysdata;
                        desp = R.string.system_backup_info;
                        break;
                    case 4:
                        type = R.string.local_select_files;
                        desp = R.string.files_backup_info;
                        break;
                    case 3:
                        type = R.string.local_select_account_contact;
                        desp = R.string.account_contact_backup_info;
                        break;
                    default:
                        break;
                }
                // An unchecked row shows 0 selected whatever indexes it stores. For example, a
                // checked row with 3 of 10 selected shows "3/10", and the same row unchecked shows
                // "0/10".
                holder.mItemCount.setText(String.format("%d/%d",
                        item.checked ? item.getCheckedCount() : 0, item.getAllSetCount()));
                holder.mItemCheck.setChecked(item.checked);
                holder.mItemType.setText(type);
                holder.mItemDesp.setText(desp);
                view = convertView;
            }
            return view;
        }

        /**
         * Counts only checked rows and stops at the first one with a non-zero checked count.
         * Example: rows (checked, 0), (unchecked, 5), (checked, 2) are tested in turn, and the
         * result becomes true only at the third row. An empty list gives false.
         */
        private boolean hasDataSelected() {
            boolean hasSelected = false;
            int count = 0;
            for (SelectionSetItem item : mItems) {
                if (item.checked)
                    count += item.getCheckedCount();
                if (count != 0) {
                    hasSelected = true;
                    break;
                }
            }
            if (count == 0)
                hasSelected = false;
            return hasSelected;
        }

        /**
         * Checking a row selects every index in its set, and unchecking drops the index array
         * entirely. Row taps and checkbox clicks both come through here.
         */
        private void toggleItemSelection(int pos) {
            SelectionSetItem item = getItem(pos);
            item.checked = !item.checked;
            if (item.checked) {
                item.selectAllIndexes();
            } else {
                item.selectedIndexes = null;
            }
            notifyDataSetChanged();
            updateButton();
        }

        /**
         * The checked flag follows the result: an empty selection from the detail page unchecks
         * the row, and a non-empty one checks it.
         */
        private void setSelectedIndexes(int[] indexes) {
            if ((mCurrentItemPos >= 0) && (mCurrentItemPos < mItems.size())) {
                SelectionSetItem item = mItems.get(mCurrentItemPos);
                item.selectedIndexes = indexes;
                item.checked = (item.getCheckedCount() != 0);
                notifyDataSetChanged();
                updateButton();
            }
        }

        /**
         * For each checked row, reads the first getCheckedCount entries of selectedIndexes and
         * maps them into allDataSet, so the index array must hold at least that many valid
         * positions. All other entries keep row order, then index-array order.
         */
        protected ArrayList<BRItem> getSelectedBRItems() {
            ArrayList<BRItem> results = new ArrayList<>();
            BRItem miuiHome = null;
            for (SelectionSetItem item : mItems) {
                if (item.checked) {
                    int count = item.getCheckedCount();
                    for (int i = 0; i < count; i++) {
                        BRItem tempItem = item.allDataSet.get(item.selectedIndexes[i]);
                        if (tempItem.packageName.equals("com.miui.home")) {
                            miuiHome = tempItem;
                        } else {
                            results.add(tempItem);
                        }
                    }
                }
            }

            /*
            * Miui home is always added as the last one
            */
            if (miuiHome != null) {
                results.add(miuiHome);
            }
            return results;
        }
    }
}
