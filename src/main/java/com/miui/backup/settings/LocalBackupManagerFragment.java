/*
 * Shows the device's local backups as a checkable card list and deletes the checked ones.
 * BackupLoader fills the adapter through mOnLocalBackupLoadedListener on the first resume. Row
 * taps flip per-row flags, and the delete action opens a confirmation dialog whose OK button
 * starts BatchDeleteBackupTask. That task removes the backup files off the main thread behind a
 * non-cancelable DeletingDialog, then drops the rows from the adapter. Checked rows survive
 * recreation through LargeDataHolder, written in onSaveInstanceState and read back in onCreate,
 * while an open confirmation dialog is remembered as a bundle flag.
 */
package com.miui.backup.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.miui.backup.BackupApp;
import com.miui.backup.BackupLoader;
import com.miui.backup.Customization;
import com.miui.backup.Utils;
import com.miui.backup.bean.LargeDataHolder;
import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.utils.AccessibilityUtil;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.DensityUtil;
import com.miui.backup.utils.DeviceUtils;
import com.miui.backup.utils.PaddingSizeAdapter;
import com.miui.backup.utils.ResourceFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import miui.media.MiuiMediaScannerUtil;
import miui.os.Build;

import miuix.appcompat.R;
import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.Fragment;
import miuix.appcompat.app.ProgressDialog;
import miuix.appcompat.internal.view.menu.action.ResponsiveActionMenuView;
import miuix.pickerwidget.date.DateUtils;
import miuix.recyclerview.card.CardGroupAdapter;
import miuix.recyclerview.card.CardItemDecoration;
import miuix.recyclerview.widget.RecyclerView;
import miuix.springback.view.SpringBackLayout;
import miuix.text.utilities.ExtraTextUtils;

/**
 * Lifecycle order matters here: onCreate restores state, onViewCreated builds the list,
 * onCreateOptionsMenu builds the delete button, onStart links the list to the action bar, and
 * onResume starts the first load.
 */
public class LocalBackupManagerFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String IS_SHOW_DELETE_DIALOG = "is_show_delete_dialog";
    private static final String TAG = "LocalBackupManagerFragment";

    private LocalBackupManagerAdapter mAdapter;
    /**
     * Map from position to checked flag, taken from LargeDataHolder in onCreate and applied by
     * index on the next load; it stays null on a fresh start, which leaves every row unchecked.
     */
    private HashMap<Integer, Boolean> isSelectedItem;
    /**
     * True when the confirmation dialog was showing at save time; onCreate reopens the dialog from
     * it, and either dialog button clears it.
     */
    private boolean isShowDeleteDialog;
    private BatchDeleteBackupTask mBatchDeleteBackupTask;
    private Dialog mDeleteConfirmDialog;
    private RecyclerView mRecyclerView;
    private MenuItem mDeleteButton;
    private BackupLoader mAllBackupListLoader;
    private Context mContext;

    private RelativeLayout mEmptyTipRl;
    private LinearLayout mEmptyTipLl;

    /**
     * Screen height read once in onCreate; refreshViewStatus uses it to center the empty tip
     * vertically.
     */
    private int mScreenHeight;
    private ActionBar mActionBar;
    private SpringBackLayout mSblContent;
    private boolean mDarkModeEnable = false;
    private ImageView mimageView;
    private View inflate;
    /**
     * Bottom padding the scroll listener adds in landscape while scrolling down; only tablets set
     * it, from the navigation bar height, so elsewhere it stays 0.
     */
    private int marginBottom;
    /**
     * Read in onCreateOptionsMenu, so it is false until the menu has been built.
     */
    private boolean landOrientation;
    /**
     * Set by the first load callback, so onResume loads only once per instance;
     * onSaveInstanceState also reads it to tell whether the stored selection has already been
     * applied.
     */
    private boolean mHasLoaded = false;

    /**
     * Runs when BackupLoader delivers local backups; if the adapter does not exist yet the result
     * is ignored and mHasLoaded stays false, so the next onResume loads again.
     */
    private BackupLoader.OnLocalBackupLoadedListener mOnLocalBackupLoadedListener =
            new BackupLoader.OnLocalBackupLoadedListener() {
        @Override
        public void onLocalBackupLoaded(ArrayList<BackupDescriptor> items) {
            if (mAdapter != null) {
                mAdapter.refreshLocalItems(items, isSelectedItem);
                // Drops the stored selection once it has been applied to the rows;
                // onSaveInstanceState writes it again from the adapter.
                LargeDataHolder.getInstance().clearSelectedItem();
                refreshViewStatus();
                updateDeleteButtonEnable();
                mHasLoaded = true;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for AllBackupListItem, which formats dates, sizes and plurals with it.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Returns before any view, loader or dialog setup when there is no activity.
        if (getActivity() == null) {
            return;
        }

        if (savedInstance != null) {
            isShowDeleteDialog = savedInstance.getBoolean(IS_SHOW_DELETE_DIALOG);
            isSelectedItem = LargeDataHolder.getInstance().getIsSelectedItem();
            // A DeletingDialog restored by the fragment manager has no task in this instance that
            // would dismiss it, so it is closed here; dismissAllowingStateLoss does not throw if
            // state is already saved.
            androidx.fragment.app.Fragment fragment = getChildFragmentManager().findFragmentByTag(
                    DeletingDialog.FRAG_TAG);
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
        // Placeholder so mRecyclerView is not null before onViewCreated; initUI replaces it with
        // the list from the layout.
        mRecyclerView = new RecyclerView(getActivity());
        setHasOptionsMenu(true);
        mAllBackupListLoader = BackupLoader.getInstance(getActivity());
        mDarkModeEnable = Utils.isNightMode();
        mScreenHeight = AppUtils.getScreenHeight(getActivity());
        setThemeRes(R.style.Theme_DayNight_NoTitle);
        // Passing null makes the OK button collect the checked rows only when pressed, by which
        // time the load has applied the restored selection.
        if (isShowDeleteDialog && (mDeleteConfirmDialog == null || !mDeleteConfirmDialog.isShowing())) {
            showDeletingConfirmDialog(null);
        }
    }

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        // Inflated without a parent; the root is kept so onContentInsetChanged can pad it.
        inflate = inflater.inflate(com.miui.backup.R.layout.local_backup_manager_data_list, null);
        return inflate;
    }

    @Override
    public void onContentInsetChanged(Rect insets) {
        super.onContentInsetChanged(insets);
        if (inflate != null) {
            // Pads the bottom by the system inset so the content stays above it; tablets get no
            // bottom padding.
            inflate.setPadding(0, 0, 0, Build.IS_TABLET ? 0 : insets.bottom);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(com.miui.backup.R.menu.edit_mode_menu, menu);
        mDeleteButton = menu.findItem(com.miui.backup.R.id.delete);
        // The delete item gets a custom action view holding an ImageView, and that image's click
        // listener below handles taps on it.
        View view = getLayoutInflater().inflate(com.miui.backup.R.layout.delete_button,null);
        mDeleteButton = mDeleteButton.setActionView(view);
        AccessibilityUtil.setNodeInfoContent(mimageView = view.findViewById(com.miui.backup.R.id.delete_button),getResources().getString(com.miui.backup.R.string.delete));
        // Picks the dark or light delete icon from the night-mode flag read in onCreate.
        mimageView.setImageDrawable(mDarkModeEnable ? ResourceFactory.getInstance().getResourceDrawable(mContext, miuix.theme.R.drawable.miuix_action_icon_delete_dark):ResourceFactory.getInstance().getResourceDrawable(mContext, miuix.theme.R.drawable.miuix_action_icon_delete_light));
        // Posted so the action view is attached and its parent can be checked for the responsive
        // action menu.
        mimageView.post(()->{
            ViewParent parent = view.getParent();
            if (parent instanceof ResponsiveActionMenuView) {
                View data = (View) parent;
                AccessibilityUtil.setNodeInfoImportance(data, false);
                // Posted again so the menu view has been laid out; only tablets compute
                // marginBottom, and outside tablet landscape the menu bar gets a solid background
                // chosen by dark mode.
                data.post(() -> {
                    if (Build.IS_TABLET){
                        marginBottom = AppUtils.getNavigationBarHeight(getActivity(), null, DensityUtil.dip2px(getActivity(), 28.0F));
                    }
                    if (!DeviceUtils.isTabletLand(getContext())){
                        ((View) parent).setBackgroundColor(getResources().getColor(mDarkModeEnable ? com.miui.backup.R.color.dark_black : com.miui.backup.R.color.broken_screen_rescue_service_card_color));
                    }
                });
            }
        });
        mimageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the confirmation only when at least one row is checked; with nothing
                // checked the tap does nothing.
                ArrayList<LocalBackupManagerAdapter.AllBackupListItem> items = mAdapter.getCheckedItems();
                if (items != null && items.size() > 0) {
                    showDeletingConfirmDialog(items);
                }
            }
        });
        // The menu can be built after the load has finished, so the enabled state is synced here
        // as well.
        updateDeleteButtonEnable();
        // Captured each time the menu is built; the scroll listener reads it on every scroll.
        landOrientation = DeviceUtils.isLandOrientation(getContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same path as the action view's click: confirm only when rows are checked, but return
        // true for the delete item either way so the event is consumed.
        if (item.getItemId() == com.miui.backup.R.id.delete) {
            ArrayList<LocalBackupManagerAdapter.AllBackupListItem> items = mAdapter.getCheckedItems();
            if (items != null && items.size() > 0) {
                showDeletingConfirmDialog(items);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // By onStart, onViewCreated has replaced the placeholder, so the list from the layout is
        // the one linked to the action bar's scrolling.
        mActionBar = ((AppCompatActivity) getActivity()).getAppCompatActionBar();
        if (mActionBar != null) {
            mActionBar.registerCoordinateScrollView(mRecyclerView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only until the first result arrives; coming back from another screen keeps the
        // current rows and their checks.
        if (!mHasLoaded) {
            mAllBackupListLoader.loadLocalBackups(true, mOnLocalBackupLoadedListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initUI(View root) {
        mRecyclerView = root.findViewById(com.miui.backup.R.id.local_backup_manager_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
                // In landscape, scrolling down (dy > 0) adds marginBottom below the last row and
                // scrolling up sets it back to 0; in portrait the padding is left alone.
                if (landOrientation) {
                    if (dy > 0){
                        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(), mRecyclerView.getPaddingRight(), marginBottom);
                    }else {
                        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(), mRecyclerView.getPaddingRight(), 0);
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }

        });
        mAdapter = new LocalBackupManagerAdapter(getActivity());
        mRecyclerView.setAdapter(mAdapter);
        // Card margins are zeroed; the horizontal spacing comes from the padding set on
        // mSblContent below.
        CardItemDecoration cardItemDecoration = new CardItemDecoration(getActivity());
        cardItemDecoration.setCardMarginStart(0);
        cardItemDecoration.setCardMarginEnd(0);
        mRecyclerView.addItemDecoration(cardItemDecoration);

        mSblContent = root.findViewById(com.miui.backup.R.id.sbl_list_content);
        if (getActivity() != null) {
            PaddingSizeAdapter.setPaddingLrNormal(getActivity(), mSblContent);
        }

        mEmptyTipRl = root.findViewById(com.miui.backup.R.id.rl_empty_tip);
        mEmptyTipLl = root.findViewById(com.miui.backup.R.id.ll_empty_tip);
        // Runs with an empty adapter, so the empty tip shows and the list hides until the first
        // load arrives.
        refreshViewStatus();
    }

    private void updateDeleteButtonEnable() {
        if (mimageView != null && mAdapter != null) {
            // Enabled only when at least one row is checked and the list is not empty; the null
            // checks cover the menu and the list being built in different callbacks.
            mimageView.setEnabled(mAdapter.getCheckedItemCount() != 0 && mAdapter.getItemCount() != 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Redraws every row, then checks the delete button's state again.
        mAdapter.notifyDataSetChanged();
        updateDeleteButtonEnable();
    }

    /**
     * selectedBkItems holds the rows checked at click time, or is null when the dialog is reopened
     * after recreation.
     */
    private void showDeletingConfirmDialog(ArrayList<LocalBackupManagerAdapter.AllBackupListItem> selectedBkItems) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(com.miui.backup.R.string.delete_backup_title);
        builder.setMessage(com.miui.backup.R.string.batch_delete_backup_confirm);
        builder.setNegativeButton(com.miui.backup.R.string.button_cancel, (dialog, which) -> {
            isShowDeleteDialog = false;
        });
        // A single-element array lets the OK lambda replace a null selection with the rows checked
        // at the moment of the click.
        ArrayList<LocalBackupManagerAdapter.AllBackupListItem>[] items = new ArrayList[]{selectedBkItems};
        builder.setPositiveButton(com.miui.backup.R.string.button_ok, (dialog, which) -> {
            if (items[0] == null) {
                items[0] = mAdapter.getCheckedItems();
            }
            isShowDeleteDialog = false;
            batchDeleteBackup(items[0]);
        });
        // Kept so onSaveInstanceState can see whether it is showing and onDestroy can cancel it.
        mDeleteConfirmDialog = builder.create();
        mDeleteConfirmDialog.show();
    }

    private void batchDeleteBackup(ArrayList<LocalBackupManagerAdapter.AllBackupListItem> selectedItems) {
        // Kept so onDestroy can cancel it; each confirmation starts a new task.
        mBatchDeleteBackupTask = new BatchDeleteBackupTask(this);
        mBatchDeleteBackupTask.execute(selectedItems);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the dialog and the task so neither outlives the fragment; a cancelled task stops
        // at its next isCancelled check, and AsyncTask then skips onPostExecute.
        if (mDeleteConfirmDialog != null) {
            mDeleteConfirmDialog.cancel();
            mDeleteConfirmDialog = null;
        }
        if (mBatchDeleteBackupTask != null) {
            mBatchDeleteBackupTask.cancel(true);
        }
    }

    private void refreshViewStatus() {
        if (mAdapter != null) {
            boolean isEmpty = false;
            isEmpty = mAdapter.getItemCount() <= 0;
            if (mEmptyTipRl != null && mEmptyTipLl != null) {
                mEmptyTipRl.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                // Posted so the tip's height has been measured, then sets a top margin that
                // centers it on the screen minus the action bar; for example, screen 2400, tip 400
                // and action bar 200 give (2400 - 400) / 2 - 200 = 800. Before onStart mActionBar
                // is null and the margin is left unchanged.
                mEmptyTipLl.post(() -> {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mEmptyTipLl.getLayoutParams();
                    if (params != null && mActionBar != null) {
                        params.topMargin = (mScreenHeight - mEmptyTipLl.getHeight()) / 2 - mActionBar.getHeight();
                        mEmptyTipLl.setLayoutParams(params);
                    }
                });
            }
            if (mRecyclerView != null) {
                mRecyclerView.setVisibility(isEmpty? View.GONE: View.VISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The key is written only while the dialog is showing; otherwise it is absent, and
        // getBoolean in onCreate returns false.
        if (mDeleteConfirmDialog != null) {
            if (mDeleteConfirmDialog.isShowing()) {
                bundle.putBoolean(IS_SHOW_DELETE_DIALOG, true);
            }
        }
        if (mAdapter != null) {
            // Writes once the list has loaded or when the holder is empty, so a map not yet
            // consumed by a load (cleared in onLocalBackupLoaded) is kept as is.
            if (mHasLoaded || LargeDataHolder.getInstance().getIsSelectedItem().isEmpty()) {
                HashMap<Integer, Boolean> itemsMap = new HashMap<>();
                SparseBooleanArray items = mAdapter.getCheckedItemPositions();
                // Keys are the positions 0 to n-1, because getCheckedItemPositions appends every
                // row in order, with unchecked rows as false.
                for (int i = 0; i < items.size(); i++) {
                    itemsMap.put(i, items.get(i));
                }
                LargeDataHolder.getInstance().setIsSelectedItem(itemsMap);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the horizontal padding again for the new configuration.
        if (getActivity() != null && mSblContent != null) {
            PaddingSizeAdapter.setPaddingLrNormal(getActivity(), mSblContent);
        }
    }

    /**
     * Holds the rows sorted newest first and keeps a checked count next to each row's isChecked
     * flag; the fragment reads the count to enable the delete button and reads the flags to
     * collect the rows to delete.
     */
    private class LocalBackupManagerAdapter extends CardGroupAdapter {

        private ArrayList<AllBackupListItem> mItems = new ArrayList<AllBackupListItem>();
        /**
         * Running count of checked rows; taps adjust it by one, and setAllItemsChecked and
         * refreshSpecifiedItems reset it or rebuild it.
         */
        private int mCheckedItemCount = 0;
        final Context mcontext;

        private Comparator<AllBackupListItem> mSortDescComparator = new Comparator<AllBackupListItem>() {
            @Override
            public int compare(AllBackupListItem object1, AllBackupListItem object2) {
                Timestamp ts1 = new Timestamp(object1.descriptor.date);
                Timestamp ts2 = new Timestamp(object2.descriptor.date);
                // The reversed comparison puts later dates first: dates 1000 and 2000 sort as
                // 2000, then 1000.
                return ts2.compareTo(ts1);
            }
        };

        private LocalBackupManagerAdapter(Context context) {
            mcontext = context;
        }

        @Override
        public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(
                    com.miui.backup.R.layout.new_backup_manager_item, parent, false);
            LocalBackupManagerViewHolder viewHolder = new LocalBackupManagerViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            if (holder instanceof LocalBackupManagerViewHolder) {
                LocalBackupManagerViewHolder viewHolder = (LocalBackupManagerViewHolder) holder;
                AllBackupListItem item = mItems.get(position);
                viewHolder.mItemTitle.setText(item.title);
                viewHolder.mItemSummary.setText(item.summary);
                viewHolder.mCheckBox.setChecked(item.isChecked);
                viewHolder.mCheckBox.setVisibility(View.VISIBLE);
                // The target view is shown only for backups with a non-empty encryptedPwd.
                viewHolder.target.setVisibility(TextUtils.isEmpty(item.descriptor.encryptedPwd)?View.GONE:View.VISIBLE);
                // The listener captures this bind's row and position; notifyItemChanged rebinds
                // the row so the checkbox shows the new flag.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        item.isChecked = !item.isChecked;
                        if (item.isChecked) {
                            mCheckedItemCount++;
                        } else {
                            mCheckedItemCount--;
                        }
                        notifyItemChanged(position);
                        updateDeleteButtonEnable();
                    }
                });
            }
        }

        public ArrayList<AllBackupListItem> getCheckedItems() {
            // Returns the rows whose flag is true, in list order; when nothing is checked it
            // returns an empty list, not null.
            SparseBooleanArray sba = getCheckedItemPositions();
            ArrayList<AllBackupListItem> items = new ArrayList<AllBackupListItem>();
            for (int i = 0; i < sba.size(); i++) {
                boolean checked = sba.valueAt(i);
                if (checked) {
                    items.add(mItems.get(sba.keyAt(i)));
                }
            }
            return items;
        }

        public SparseBooleanArray getCheckedItemPositions() {
            SparseBooleanArray sba = new SparseBooleanArray();
            for (int i = 0; i < mItems.size(); i++) {
                sba.append(i, mItems.get(i).isChecked);
            }
            return sba;
        }

        public void refreshLocalItems(ArrayList<BackupDescriptor> descriptors, HashMap<Integer, Boolean> selectedItems) {
            // Type 1 marks these rows, so only rows of that type are replaced on reload.
            refreshSpecifiedItems(descriptors, selectedItems, 1);
        }

        private void refreshSpecifiedItems(ArrayList<BackupDescriptor> descriptors,
                HashMap<Integer, Boolean> selectedItems, int bakFilesType) {
            // Clears all current checks first, so after the reload only the passed map decides
            // which rows are checked.
            setAllItemsChecked(false);
            // Goes backwards so that removing by index does not skip the row that moves into the
            // freed slot.
            for (int i = mItems.size() - 1; i >= 0; --i) {
                AllBackupListItem itemTemp = mItems.get(i);
                if (itemTemp.bakFilesType == bakFilesType) {
                    mItems.remove(i);
                }
            }
            for (BackupDescriptor descriptor : descriptors) {
                mItems.add(new AllBackupListItem(descriptor, bakFilesType));
            }
            ArrayList<AllBackupListItem> allItems = mItems;
            if (allItems.size() > 0) {
                Collections.sort(allItems, mSortDescComparator);
            }
            // Applies the saved map by position after sorting, so position j means the j-th newest
            // backup. For example, the map {0: true, 2: false} over three rows checks only the
            // newest row and raises the count by one.
            if (selectedItems != null) {
                for (int j = 0; j < allItems.size(); j++) {
                    AllBackupListItem itemTemp = allItems.get(j);
                    if (selectedItems.size() > j && Boolean.TRUE.equals(selectedItems.get(j))) {
                        itemTemp.isChecked = true;
                        mCheckedItemCount++;
                    }
                }
            }
            notifyDataSetChanged();
        }

        public void deleteItems(ArrayList<AllBackupListItem> items) {
            // Removes rows by object; the rows passed in come from getCheckedItems, so they are
            // the same instances held in mItems.
            for (AllBackupListItem item : items) {
                mItems.remove(item);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewGroup(int i) {
            // Every row reports group 0.
            return 0;
        }

        public int getCheckedItemCount() {
            return mCheckedItemCount;
        }

        /**
         * Sets every row's flag and sets the count to the list size when checking, or to 0 when
         * clearing.
         */
        public void setAllItemsChecked(boolean checked) {
            for (int i = 0; i < mItems.size(); ++i) {
                mItems.get(i).isChecked = checked;
                if (checked) {
                    mCheckedItemCount = mItems.size();
                } else {
                    mCheckedItemCount = 0;
                }
            }
        }

        @Override
        public void setHasStableIds() {
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        /**
         * Row model built from one BackupDescriptor: the title is the formatted backup date, and
         * the summary joins the total size, the counts of system-data and app entries, and an
         * auto-backup note.
         */
        public class AllBackupListItem {
            private AllBackupListItem(BackupDescriptor desc, int bakFilesType) {
                isChecked = false;
                descriptor = desc;
                this.bakFilesType = bakFilesType;
                // 396: date and time format flags
                title = DateUtils.formatDateTime(mContext, desc.date, 396);
                long size = 0;
                int mAppItems = 0;
                int mSystemDataItems = 0;
                // Without a package list the summary stays null and only the title is set.
                if (desc.packages != null) {
                    for (BackupDescriptor.PkgInfo pkg : desc.packages) {
                        boolean isSysItem = Utils.isSystemItem(pkg.packageName, pkg.feature);
                        // Entries for com.android.mms and com.android.contacts with feature 1 or 2
                        // have their size multiplied by 1000 before it is added; all other entries
                        // add their size as is. For example, an mms entry with feature 1 and size
                        // 5 adds 5000.
                        size += ("com.android.mms".equals(pkg.packageName) && (
                                pkg.feature == 1 || pkg.feature == 2))
                                || ("com.android.contacts".equals(pkg.packageName) && (
                                pkg.feature == 1
                                        || pkg.feature == 2)) ?
                                pkg.size * 1000L :
                                pkg.size;
                        // Blacklisted entries still add to the size, but to neither item count.
                        if (!Customization.isInBlackList(pkg.packageName, pkg.feature)) {
                            if (isSysItem) {
                                mSystemDataItems++;
                            } else {
                                mAppItems++;
                            }
                        }
                    }

                    final String mSummaryInnerSeparator = mContext.getString(
                            com.miui.backup.R.string.comma_seperator);
                    // With no size the summary starts empty, so the first count is appended
                    // without a leading separator; with a size, each count follows a separator.
                    // For example, size 0 with two system items and three apps gives the system
                    // text, a separator, then the app text.
                    summary = size > 0 ? ExtraTextUtils.formatFileSize(mContext, size) : "";
                    StringBuilder infoBuilder = new StringBuilder(summary);
                    if (TextUtils.isEmpty(summary)) {
                        if (mSystemDataItems > 0) {
                            infoBuilder.append(mContext.getResources().getQuantityString(
                                    com.miui.backup.R.plurals.backup_items_sysdata_tailer,
                                    mSystemDataItems, mSystemDataItems));
                        }
                        if (mAppItems > 0) {
                            if (mSystemDataItems > 0) {
                                infoBuilder.append(mSummaryInnerSeparator);
                            }
                            infoBuilder.append(mContext.getResources().getQuantityString(
                                    com.miui.backup.R.plurals.backup_items_app_tailer,
                                    mAppItems, mAppItems));
                        }
                    } else {
                        if (mSystemDataItems > 0) {
                            infoBuilder.append(mSummaryInnerSeparator);
                            infoBuilder.append(mContext.getResources().getQuantityString(
                                    com.miui.backup.R.plurals.backup_items_sysdata_tailer,
                                    mSystemDataItems, mSystemDataItems));
                        }
                        if (mAppItems > 0) {
                            infoBuilder.append(mSummaryInnerSeparator);
                            infoBuilder.append(mContext.getResources().getQuantityString(
                                    com.miui.backup.R.plurals.backup_items_app_tailer,
                                    mAppItems, mAppItems));
                        }
                    }
                    // Auto backups get the auto_backup text after a separator.
                    if (desc.autoBackup) {
                        infoBuilder.append(mSummaryInnerSeparator);
                        infoBuilder.append(mContext.getString(com.miui.backup.R.string.auto_backup));
                    }
                    summary = infoBuilder.toString();
                }
            }

            public boolean isChecked;
            public BackupDescriptor descriptor;
            public int bakFilesType;
            public String title;
            public String summary;
        }
    }

    /**
     * Caches the title, summary, checkbox and target views of one row layout so binding does not
     * look them up again.
     */
    private static final class LocalBackupManagerViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        public TextView mItemTitle;
        public TextView mItemSummary;
        public CheckBox mCheckBox;
        LinearLayout target;

        public LocalBackupManagerViewHolder(View itemView) {
            super(itemView);
            mItemTitle = itemView.findViewById(com.miui.backup.R.id.data_item_title);
            mItemSummary = itemView.findViewById(com.miui.backup.R.id.data_item_summary);
            mCheckBox = itemView.findViewById(com.miui.backup.R.id.data_item_cb);
            target = itemView.findViewById(com.miui.backup.R.id.targetImage);
        }
    }

    /**
     * Deletes the selected rows' files off the main thread, then scans each backup folder; it
     * reaches the fragment through a weak reference before showing or dismissing the progress
     * dialog.
     */
    private class BatchDeleteBackupTask
            extends
            AsyncTask<ArrayList<LocalBackupManagerAdapter.AllBackupListItem>, Boolean, ArrayList<LocalBackupManagerAdapter.AllBackupListItem>> {
        private final WeakReference<LocalBackupManagerFragment> mFragmentWeakRef;
        private DeletingDialog mDeletingDialog;

        public BatchDeleteBackupTask(LocalBackupManagerFragment activity) {
            mFragmentWeakRef = new WeakReference<LocalBackupManagerFragment>(activity);
        }

        @Override
        protected void onPreExecute() {
            // The dialog object is created even when the fragment is gone, so onPostExecute always
            // has one to dismiss; it is added as a child fragment under FRAG_TAG so onCreate can
            // find it after recreation.
            mDeletingDialog = new DeletingDialog();
            if (mFragmentWeakRef != null && mFragmentWeakRef.get() != null) {
                Utils.showChildFragmentCompat(mFragmentWeakRef.get(), mDeletingDialog,
                        DeletingDialog.FRAG_TAG);
            }
        }

        @Override
        protected ArrayList<LocalBackupManagerAdapter.AllBackupListItem> doInBackground(
                ArrayList<LocalBackupManagerAdapter.AllBackupListItem>... params) {
            ArrayList<LocalBackupManagerAdapter.AllBackupListItem> items = params[0];
            for (LocalBackupManagerAdapter.AllBackupListItem item : items) {
                // Checked before each file, so cancelling stops between deletions and returns
                // null.
                if (isCancelled()) {
                    return null;
                }
                // Deletes the descriptor's path, or its zipPath when path is empty.
                String path = item.descriptor.path.isEmpty() ? item.descriptor.zipPath
                        : item.descriptor.path;
                Utils.deleteFile(new File(path));
            }
            publishProgress(true);
            // After all deletions, each configured backup folder is scanned with
            // MiuiMediaScannerUtil, with another cancellation check before each folder.
            for (String path : Customization.getBackupPathList(BackupApp.getAppContext())) {
                if (isCancelled()) {
                    return null;
                }
                MiuiMediaScannerUtil.scanFolder(BackupApp.getAppContext(), path);
            }

            return items;
        }

        @Override
        protected void onProgressUpdate(Boolean... params) {
            if (isCancelled()) {
                return;
            }
            params[0].booleanValue();
        }

        @Override
        protected void onPostExecute(ArrayList<LocalBackupManagerAdapter.AllBackupListItem> items) {
            // A null result means the task was cancelled mid-run; the list is left as it was.
            if (items == null) {
                return;
            }
            LocalBackupManagerFragment activity = mFragmentWeakRef.get();
            // Touches the dialog and the list only while the fragment is still present and is
            // neither being removed nor detached.
            if (activity != null && !activity.isRemoving() && !activity.isDetached()) {
                mDeletingDialog.dismissAllowingStateLoss();
                // Unchecks every row first so the count is back to 0 before the deleted rows are
                // removed.
                mAdapter.setAllItemsChecked(false);
                mAdapter.deleteItems(items);
                refreshViewStatus();
                updateDeleteButtonEnable();
            }
        }
    }

    /**
     * Public and static so the fragment manager can recreate it; setCancelable(false) keeps back
     * presses and outside taps from closing it while files are being deleted.
     */
    public static class DeletingDialog extends DialogFragment {
        /**
         * Tag used to add the dialog in onPreExecute and to find and dismiss a restored copy in
         * onCreate.
         */
        public static final String FRAG_TAG = "com.miui.backup.settings.LocalBackupManagerFragment$DeletingDialog";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(com.miui.backup.R.string.delete_backup_process));

            return progressDialog;
        }
    }
}
