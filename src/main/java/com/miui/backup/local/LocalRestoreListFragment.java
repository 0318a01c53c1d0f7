/*
 * Lists the local backups found on the device, newest first, and lets the user open one to choose
 * what to restore or switch to a multi-select delete mode. The shared BackupLoader delivers the
 * list through a weakly held listener that sorts it, fills the adapter, toggles the empty tip and
 * reapplies any selection restored from saved state. A long press enters or leaves delete mode;
 * the action bar's select-all button and the menu's delete button then act on the checked rows.
 * Confirmed deletions run in an AsyncTask that removes the files, rescans the backup folders and
 * then removes the rows and leaves delete mode.
 */
package com.miui.backup.local;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miui.backup.BackupLoader;
import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.adapter.RestoreListAdapter;
import com.miui.backup.adapter.RestoreListAdapter.AllBackupListItem;
import com.miui.backup.bean.LargeDataHolder;
import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.settings.LocalBackupManagerFragment;
import com.miui.backup.utils.AccessibilityUtil;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.ResourceFactory;
import com.miui.backup.widget.EditableListViewWrapper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import miui.media.MiuiMediaScannerUtil;
import miui.os.Build;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.ListFragment;
import miuix.appcompat.app.ProgressDialog;

public class LocalRestoreListFragment extends ListFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private static final String TAG = "LocalRestoreListFragment";
    public static final String EXTRA_BACKUP_TITLE = "extra_backup_title";
    public static final String EXTRA_BACKUP_SUMMARY = "extra_backup_summary";
    public static final String EXTRA_BAKFILES_TYPE = "extra_bakfiles_type";
    public static final String EXTRA_BACKUP_CHECK_ITEM = "check_item";
    public static final String EXTRA_BACKUP_DELETE_MODE = "delete_mode";
    private static final String IS_SHOW_DELETE_DIALOG = "is_show_delete_dialog";

    private RestoreListAdapter mAdapter;
    private boolean mIsDeleteMode = false;
    private WeakReference<ActionBar> mActionBarRef;
    private boolean mDarkModeEnable = false;
    private BatchDeleteBackupTask mBatchDeleteBackupTask;
    private Dialog mDeleteConfirmDialog;
    private EditableListViewWrapper mEditableListViewWrapper;

    private RelativeLayout mEmptyTipRl;
    private LinearLayout mEmptyTipLl;
    private Button mSelectAll;
    private MenuItem mDeleteButton;
    private ListView mListView;
    private View mCustomView;
    private BackupLoader mAllBackupListLoader;
    private BackupLoader.OnLocalBackupLoadedListener onLocalBackupLoadedListener;
    /**
     * Positions that were checked when state was saved; refreshListView re-checks them after the
     * list loads.
     */
    private ArrayList<Integer> checkItemPositionList;
    private boolean isLocalBackup;
    private Context mContext;
    private int mScreenHeight;
    /**
     * Set by the load listener so that onResume starts only one load over the fragment's life.
     */
    private boolean mHasLoaded = false; // 标记数据是否加载完成
    /**
     * True when the delete confirmation was showing at save time, so onCreate can show it again.
     */
    private boolean isShowDeleteDialog;

    /**
     * Orders backups by date with the newest first. For dates 1000 and 2000, compare(1000, 2000)
     * returns a positive value, so the 2000 backup comes first.
     */
    private Comparator<BackupDescriptor> mSortDescComparator = new Comparator<BackupDescriptor>() {
        @Override
        public int compare(BackupDescriptor backup1, BackupDescriptor backup2) {
            Timestamp timestamp1 = new Timestamp(backup1.date);
            Timestamp timestamp2 = new Timestamp(backup2.date);
            return timestamp2.compareTo(timestamp1);
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The loader is fetched with the application context, so the single shared instance does
        // not hold this fragment's activity.
        mAllBackupListLoader = BackupLoader.getInstance(mContext.getApplicationContext());

        // Registers a weak reference with the host activity; onDestroy clears it again.
        if (getActivity() instanceof LocalHomeActivity) {
            ((LocalHomeActivity) getActivity()).setFragment2(new WeakReference<>(this));
        }
        mDarkModeEnable = Utils.isNightMode();
        mScreenHeight = AppUtils.getScreenHeight(mContext);
        isLocalBackup = isLocalBackup();

        if (savedInstanceState != null) {
            isShowDeleteDialog = savedInstanceState.getBoolean(IS_SHOW_DELETE_DIALOG);
        }
        // The dialog is rebuilt with no item list, so on confirm it reads the checked rows that
        // exist at that moment.
        if (isShowDeleteDialog && (mDeleteConfirmDialog == null || !mDeleteConfirmDialog.isShowing())) {
            showDeletingConfirmDialog(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        LogUtils.d(TAG, "create restore options menu");
        inflater.inflate(R.menu.edit_mode_menu, menu);
        mDeleteButton = menu.findItem(R.id.delete);
        // The delete item gets a custom action view, so taps reach the ImageView listener below;
        // onOptionsItemSelected handles the same item through the menu path.
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.delete_button, null);
        mDeleteButton = mDeleteButton.setActionView(view);
        ImageView deleteBtn = (ImageView) view.findViewById(R.id.delete_button);
        // Does nothing when no row is checked, so the dialog never opens for an empty selection.
        deleteBtn.setOnClickListener(v1 -> {
            ArrayList<AllBackupListItem> items = mAdapter.getCheckedItems();
            if (items != null && !items.isEmpty()) {
                showDeletingConfirmDialog(items);
            }
        });
        AccessibilityUtil.setNodeInfoContent(deleteBtn, getResources().getString(R.string.delete));
        deleteBtn.setImageDrawable(mDarkModeEnable ? ResourceFactory.getInstance()
                .getResourceDrawable(mContext, miuix.theme.R.drawable.miuix_action_icon_delete_dark)
                : ResourceFactory.getInstance()
                        .getResourceDrawable(mContext, miuix.theme.R.drawable.miuix_action_icon_delete_light));
        // The menu can be created after the list is already in delete mode, so visibility and
        // enabled state are synced here.
        updateButtonEnable();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The action bar is fetched again on each start and its custom view rebuilt, because the
        // activity may have replaced or reset it.
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            mActionBarRef = new WeakReference<>(((AppCompatActivity) activity).getAppCompatActionBar());
            ActionBar actionBar = mActionBarRef.get();
            if (actionBar != null) {
                initCustomView();
                // Select-all is shown only while the host activity's current page position is 1,
                // the same check that updateButtonEnable uses.
                if (mSelectAll != null && mEditableListViewWrapper != null
                        && getActivity() instanceof LocalHomeActivity
                        && ((LocalHomeActivity) getActivity()).mCurrentPagePosition == 1) {
                    mSelectAll.setVisibility(mIsDeleteMode ? View.VISIBLE : View.GONE);
                }
            }
            // Picks the select-all or deselect-all icon from whether every row is checked, e.g. 3
            // checked of 3 shows deselect-all.
            if (mAdapter != null && mAdapter.getCount() > 0) {
                updateSelectAllUi(mAdapter.getCheckedItems().size() == mAdapter.getCount());
            }
        }
    }

    private void initCustomView() {
        LogUtils.d(TAG, "init custom view");
        ActionBar actionBar = null;
        if (mActionBarRef != null) {
            actionBar = mActionBarRef.get();
        }
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.action_bar_display_options_custom);
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP
                            | ActionBar.DISPLAY_SHOW_CUSTOM
            );
            mCustomView = actionBar.getCustomView();
            mSelectAll = mCustomView.findViewById(R.id.button_select_all);
            actionBar.setIcon(mDarkModeEnable ? miuix.theme.R.drawable.miuix_action_icon_back_dark :
                    miuix.theme.R.drawable.miuix_action_icon_back_light);
            mSelectAll.setBackground(mDarkModeEnable ? ResourceFactory.getInstance()
                            .getResourceDrawable(mContext, miuix.theme.R.drawable.miuix_action_icon_select_all_dark)
                    : ResourceFactory.getInstance()
                            .getResourceDrawable(mContext, miuix.theme.R.drawable.miuix_action_icon_select_all_light));
            // Starts hidden; updateButtonEnable and onStart show it only in delete mode.
            mSelectAll.setVisibility(View.GONE);
            // The listener holds the fragment weakly, so the action bar's custom view does not
            // keep a destroyed fragment alive.
            mSelectAll.setOnClickListener(new SelectAllClickListener(this));
        }
    }

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_show_restore_date_list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                ArrayList<AllBackupListItem> items = mAdapter.getCheckedItems();
                if (items != null && items.size() > 0) {
                    showDeletingConfirmDialog(items);
                }
                return true;
            case android.R.id.home:
                // The home button exits delete mode when it is active; otherwise it returns false
                // and falls through to default handling.
                return onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateButtonEnable() {
        if (mDeleteButton != null && mEditableListViewWrapper != null) {
            // The delete action appears only in delete mode and is enabled only with at least one
            // row and at least one checked row; an empty list always disables it.
            mDeleteButton.setVisible(mIsDeleteMode);
            mDeleteButton
                    .setEnabled((mAdapter.getCount() == 0 || mEditableListViewWrapper.getCheckedItemCount() == 0)
                            ? false : true);
        }
        if (mSelectAll != null && mEditableListViewWrapper != null
                && getActivity() instanceof LocalHomeActivity
                && ((LocalHomeActivity) getActivity()).mCurrentPagePosition == 1) {
            mSelectAll.setVisibility(mIsDeleteMode ? View.VISIBLE : View.GONE);
        }

    }

    public boolean onBackPressed() {
        if (mIsDeleteMode) {
            // Every row is unchecked before choice mode is turned off, so no stale checks survive
            // into the next delete session.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mEditableListViewWrapper.setItemChecked(i, false);
            }
            mAdapter.setChoiceMode(false);
            mAdapter.notifyDataSetInvalidated();
            mIsDeleteMode = false;
            ActionBar actionBar = mActionBarRef.get();
            if (actionBar != null) {
                actionBar.setIcon(miuix.theme.R.drawable.miuix_action_icon_back_light);
            }
            updateButtonEnable();
            return true;
        } else {
            // False tells the caller that nothing was consumed, so normal back handling can
            // proceed.
            return false;
        }
    }

    private void batchDeleteBackup(ArrayList<AllBackupListItem> items) {
        // A new task is created for each confirmed deletion, and the field keeps only the latest
        // so onDestroy can cancel it.
        mBatchDeleteBackupTask = new BatchDeleteBackupTask(new WeakReference<>(this));
        mBatchDeleteBackupTask.execute(items);
    }

    private void showDeletingConfirmDialog(ArrayList<AllBackupListItem> items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_backup_title);
        builder.setMessage(R.string.batch_delete_backup_confirm);
        builder.setNegativeButton(R.string.button_cancel, null);
        // A one-element array lets the anonymous listener replace a captured null list with the
        // checked items read when OK is pressed.
        final ArrayList<AllBackupListItem>[] finalDeletingItems = new ArrayList[] { items };
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (finalDeletingItems[0] == null) {
                    finalDeletingItems[0] = mAdapter.getCheckedItems();
                }

                batchDeleteBackup(finalDeletingItems[0]);
                if (mIsDeleteMode) {
                    ActionBar actionBar = mActionBarRef.get();
                    if (actionBar != null) {
                        actionBar.setIcon(miuix.theme.R.drawable.miuix_action_icon_back_light);
                    }
                }
            }
        });
        // The enter animation is turned off when the dialog is rebuilt from saved state (null
        // items), so it reappears without animating in.
        builder.setEnableEnterAnim(items != null);
        // The dialog is kept in a field so onSaveInstanceState can tell whether it is showing and
        // onDestroy can cancel it.
        mDeleteConfirmDialog = builder.create();
        mDeleteConfirmDialog.show();
    }

    public void refreshViewStatus() {
        if (mAdapter != null) {
            // A count of zero shows the empty tip and hides the list; any rows do the reverse.
            boolean empty = (mAdapter.getCount() <= 0);
            if (mEmptyTipRl != null && mEmptyTipLl != null) {
                mEmptyTipRl.setVisibility(empty ? View.VISIBLE : View.GONE);
                // Posted so the tip has been measured before its height is used.
                mEmptyTipLl.post(() -> {
                    ViewGroup.MarginLayoutParams layoutParams =
                            (ViewGroup.MarginLayoutParams) mEmptyTipLl.getLayoutParams();
                    ActionBar actionBar = mActionBarRef.get();
                    if (layoutParams != null && actionBar != null) {
                        // Centers the tip on the screen below the action bar: screen 2400, tip 400
                        // and bar 200 give (2400 - 400) / 2 - 200 = 800.
                        layoutParams.topMargin = (mScreenHeight - mEmptyTipLl.getHeight()) / 2
                                - actionBar.getHeight();
                        mEmptyTipLl.setLayoutParams(layoutParams);
                    }
                });
            }
            if (mListView != null) {
                mListView.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips reloading on later resumes once the listener has filled the list.
        if (!mHasLoaded) {
            mAllBackupListLoader.loadLocalBackups(true, onLocalBackupLoadedListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the dialog so its window does not outlive the fragment.
        if (mDeleteConfirmDialog != null) {
            mDeleteConfirmDialog.cancel();
            mDeleteConfirmDialog = null;
        }

        if (mBatchDeleteBackupTask != null) {
            // Cancelling with interrupt lets doInBackground stop at its next isCancelled check,
            // and AsyncTask then skips onPostExecute.
            mBatchDeleteBackupTask.cancel(true);
        }

        if (mListView != null) {
            // Detaching the adapter drops the list's reference to it before the fields are
            // cleared.
            mListView.setAdapter(null);
            mListView = null;
        }

        if (mSelectAll != null) {
            mSelectAll.setOnClickListener(null);
        }

        if (mAdapter != null) {
            mAdapter = null;
        }

        if (getActivity() != null && getActivity() instanceof LocalHomeActivity) {
            ((LocalHomeActivity) getActivity()).setFragment2(null);
        }
    }

    private void initUI(View view, Bundle savedInstanceState) {
        mListView = getListView();
        // Pads the list bottom by the system bar and cutout inset; with clipToPadding off, rows
        // still scroll behind the navigation bar and the last row can scroll clear of it.
        mListView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(v);
                if (windowInsets == null) {
                    return insets;
                }
                Insets systemInsets = windowInsets.getInsetsIgnoringVisibility
                        (WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                if (mListView != null) {
                    mListView.setClipToPadding(false);
                    mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(),
                            mListView.getPaddingRight(), systemInsets.bottom);
                }
                return insets;
            }
        });

        mEditableListViewWrapper = new EditableListViewWrapper(mListView);
        // Multiple-choice mode makes the ListView itself toggle a row's checked state on each
        // click, which onItemClick relies on in delete mode.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mAdapter = new RestoreListAdapter(getActivity(), mEditableListViewWrapper, false);
        mEditableListViewWrapper.setAdapter(mAdapter);
        // Delete mode and checked positions are only stored here; they are applied later in
        // refreshListView, once the adapter has rows.
        if (savedInstanceState != null) {
            checkItemPositionList = (ArrayList<Integer>) savedInstanceState.getSerializable(EXTRA_BACKUP_CHECK_ITEM);
            mIsDeleteMode = savedInstanceState.getBoolean(EXTRA_BACKUP_DELETE_MODE);
            isShowDeleteDialog = savedInstanceState.getBoolean(IS_SHOW_DELETE_DIALOG);
            // A deleting progress dialog restored by the child fragment manager has no task behind
            // it in this new instance, so it is dismissed.
            Fragment deletingDialog = getChildFragmentManager()
                    .findFragmentByTag(LocalBackupManagerFragment.DeletingDialog.FRAG_TAG);
            if (deletingDialog instanceof DialogFragment) {
                ((DialogFragment) deletingDialog).dismissAllowingStateLoss();
            }
        }

        mEmptyTipRl = view.findViewById(R.id.rl_empty_tip);
        mEmptyTipLl = view.findViewById(R.id.ll_empty_tip);
        // Called before any data arrives, so the adapter is empty at this point and the empty tip
        // shows until the first load.
        refreshViewStatus();
        // The listener is created here and first used by onResume, which runs after the view is
        // created.
        onLocalBackupLoadedListener = new OnLocalBackupLoadedListener(new WeakReference<>(this));
    }

    private void switchToRestoreSelectPage(Bundle extras) {
        Intent intent = new Intent(getActivity(), LocalRestoreSelectActivity.class);
        intent.putExtra("localBackup", isLocalBackup);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * True only when the launching intent has a "type" extra equal to "localBackup"; no extras at
     * all give false.
     */
    public boolean isLocalBackup() {
        Intent intent = getActivity().getIntent();
        if (intent.getExtras() != null) {
            return "localBackup".equals(intent.getExtras().getString("type"));
        }
        return false;
    }

    /**
     * isAll true shows the deselect-all icon and description, since a tap would then clear every
     * row.
     */
    private void updateSelectAllUi(boolean isAll) {
        // Skipped when the fragment is detached, because getResources would otherwise fail.
        if (mSelectAll != null && isAdded() && getActivity() != null) {
            if (isAll) {
                mSelectAll.setContentDescription(getResources().getString(R.string.deselect_all));
                mSelectAll.setBackgroundResource(mDarkModeEnable ? miuix.theme.R.drawable.miuix_action_icon_deselect_all_dark :
                        miuix.theme.R.drawable.miuix_action_icon_deselect_all_light);
            } else {
                mSelectAll.setContentDescription(getResources().getString(R.string.select_all));
                mSelectAll.setBackgroundResource(mDarkModeEnable ? miuix.theme.R.drawable.miuix_action_icon_select_all_dark :
                        miuix.theme.R.drawable.miuix_action_icon_select_all_light);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!mIsDeleteMode) {
            AllBackupListItem listItem = mAdapter.getItem(position);
            Bundle extras = new Bundle();
            extras.putString(EXTRA_BACKUP_TITLE, listItem.title);
            extras.putString(EXTRA_BACKUP_SUMMARY, listItem.summary);
            extras.putInt(EXTRA_BAKFILES_TYPE, listItem.bakFilesType);
            extras.putInt("extra_title",
                    (Build.IS_TABLET) ? R.string.new_local_tab_restore_pad : R.string.new_local_tab_restore);
            extras.putString("extra_descriptor_dir", listItem.descriptor.path);
            // The full descriptor is stored under its path, which is also passed as
            // "extra_descriptor_dir", so the restore page can look it up by that key.
            LargeDataHolder.getInstance().setData(listItem.descriptor.path, listItem.descriptor);
            switchToRestoreSelectPage(extras);
            // The click also checked the row under multiple-choice mode, so it is unchecked again
            // outside delete mode.
            mEditableListViewWrapper.setItemChecked(position, false);
        } else {
            // In delete mode the ListView has already toggled this row, so only the checkbox,
            // delete button and select-all icon need refreshing.
            mAdapter.notifyDataSetChanged();
            updateButtonEnable();
            updateSelectAllUi(mAdapter.getCheckedItems().size() == mAdapter.getCount());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Every long press starts from a clear selection, whether it is entering or leaving delete
        // mode.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mEditableListViewWrapper.setItemChecked(i, false);
        }
        ActionBar actionBar = mActionBarRef.get();
        // Without an action bar, delete mode is not toggled, though the checks have already been
        // cleared and the event is still consumed.
        if (actionBar != null) {
            if (!mIsDeleteMode) {
                // Entering delete mode pre-checks the long-pressed row, so the delete button is
                // enabled at once.
                mEditableListViewWrapper.setItemChecked(position, true);
                actionBar.setIcon(mDarkModeEnable ? miuix.theme.R.drawable.miuix_action_icon_cancel_dark :
                        miuix.theme.R.drawable.miuix_action_icon_cancel_light);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setIcon(miuix.theme.R.drawable.miuix_action_icon_back_light);
            }
            // Choice mode and the flag flip together; invalidating the data redraws every row with
            // or without its checkbox.
            mAdapter.setChoiceMode(!mIsDeleteMode);
            mIsDeleteMode = !mIsDeleteMode;
            mAdapter.notifyDataSetInvalidated();
            updateButtonEnable();
            updateSelectAllUi(mAdapter.getCheckedItems().size() == mAdapter.getCount());
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<Integer> saveItemPositionList = new ArrayList<>();
        // Saves only the keys whose value is true in the checked-position array. refreshListView
        // re-checks these positions once the sorted list has loaded.
        SparseBooleanArray checkedItemPositions = mEditableListViewWrapper.getCheckedItemPositions();
        // The array can hold false entries for rows that were unchecked, so only keys with a true
        // value are kept.
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            if (checkedItemPositions.valueAt(i)) {
                saveItemPositionList.add(checkedItemPositions.keyAt(i));
            }
        }

        outState.putSerializable(EXTRA_BACKUP_CHECK_ITEM, saveItemPositionList);
        // Stored as a Serializable Boolean; getBoolean in initUI still reads it because a Bundle
        // returns the same boxed value.
        outState.putSerializable(EXTRA_BACKUP_DELETE_MODE, mIsDeleteMode);
        // The flag is written only when the dialog is showing; a missing key reads back as false.
        if (mDeleteConfirmDialog != null && mDeleteConfirmDialog.isShowing()) {
            outState.putBoolean(IS_SHOW_DELETE_DIALOG, true);
        }
    }

    public static class DeletingDialog extends android.app.DialogFragment {
        public static final String FRAG_TAG = LocalBackupManagerFragment.DeletingDialog.class.getName();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The progress dialog cannot be dismissed by the user while deletion runs.
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.delete_backup_process));
            return dialog;
        }
    }

    private static class BatchDeleteBackupTask
            extends AsyncTask<ArrayList<AllBackupListItem>, Boolean, ArrayList<AllBackupListItem>> {
        private LocalBackupManagerFragment.DeletingDialog mDeletingDialog;

        private final WeakReference<LocalRestoreListFragment> fragmentWeakReference;

        private BatchDeleteBackupTask(WeakReference<LocalRestoreListFragment> listFragmentWeakReference) {
            fragmentWeakReference = listFragmentWeakReference;
        }

        @Override
        protected void onPreExecute() {
            if (fragmentWeakReference.get() != null) {
                mDeletingDialog = new LocalBackupManagerFragment.DeletingDialog();
                // Shown as a child fragment of the list fragment, which is where initUI looks for
                // a leftover one after recreation.
                Utils.showChildFragmentCompat(fragmentWeakReference.get(), mDeletingDialog,
                        LocalBackupManagerFragment.DeletingDialog.FRAG_TAG);
            }
        }

        @Override
        protected ArrayList<AllBackupListItem> doInBackground(ArrayList<AllBackupListItem>... params) {
            // Stops before touching any files if the fragment or its activity is already gone.
            if (fragmentWeakReference.get() == null) {
                return null;
            }
            if (fragmentWeakReference.get().getActivity() == null) {
                return null;
            }
            ArrayList<AllBackupListItem> selectItems = params[0];
            // Cancellation is checked before each file, so a cancelled task may leave some
            // selected backups deleted and others not.
            for (AllBackupListItem listItem : selectItems) {
                if (isCancelled()) {
                    return null;
                }
                // A backup whose folder path is an empty string is removed through its zip path
                // instead.
                String dir = listItem.descriptor.path.isEmpty() ? listItem.descriptor.zipPath :
                        listItem.descriptor.path;
                Utils.deleteFile(new File(dir));
            }
            Boolean isFinished = true;
            publishProgress(isFinished);
            // Each configured backup folder is rescanned after deletion so the media index drops
            // the removed files.
            for (String filePath : Customization.getBackupPathList(fragmentWeakReference.get().getActivity()
                    .getApplicationContext())) {
                if (isCancelled()) {
                    return null;
                }
                MiuiMediaScannerUtil.scanFolder(fragmentWeakReference.get().getActivity(), filePath);
            }
            // The returned list tells onPostExecute which rows to drop from the adapter.
            return selectItems;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            if (isCancelled()) {
                return;
            }
            Boolean isFinished = values[0];
            isFinished.booleanValue();
        }

        @Override
        protected void onPostExecute(final ArrayList<AllBackupListItem> deletedList) {
            // Any UI update is skipped when the fragment is gone, being removed or detached.
            if (fragmentWeakReference.get() == null || fragmentWeakReference.get().isRemoving()
                    || fragmentWeakReference.get().isDetached()) {
                return;
            }
            if (fragmentWeakReference.get().getActivity() == null) {
                return;
            }
            // A null result comes from the early returns in doInBackground, and then no rows are
            // removed.
            if (deletedList == null) {
                return;
            }

            mDeletingDialog.dismissAllowingStateLoss();
            // Checks are cleared before the rows are removed, so no checked position points at a
            // row that no longer exists.
            fragmentWeakReference.get().mEditableListViewWrapper.setAllItemsChecked(false);
            fragmentWeakReference.get().mAdapter.deleteItems(deletedList);
            fragmentWeakReference.get().refreshViewStatus();
            // Leaves delete mode and resets the action bar icon and buttons after the deletion.
            fragmentWeakReference.get().onBackPressed();
        }
    }

    private void refreshListView(ArrayList<BackupDescriptor> backupDescriptors) {
        // Stays null when there was no saved state, so a fresh start never enters delete mode
        // here.
        if (checkItemPositionList != null) {
            if (!checkItemPositionList.isEmpty()) {
                LogUtils.d(TAG, "integerBooleanHashMap:" + checkItemPositionList.size());
                for (int i = 0; i < checkItemPositionList.size(); i++) {
                    mEditableListViewWrapper.setItemChecked(checkItemPositionList.get(i), true);
                }
                // Restored checks force choice mode on, but delete mode is set only when the
                // loaded list has rows.
                mAdapter.setChoiceMode(true);
                if (!backupDescriptors.isEmpty()) {
                    mIsDeleteMode = true;
                }
                mAdapter.notifyDataSetInvalidated();
                updateButtonEnable();
                // The icon compares the restored count with the row count, e.g. [0, 2] with 3 rows
                // is not all and keeps the select-all icon.
                updateSelectAllUi(checkItemPositionList.size() == mAdapter.getCount());
            } else if (mIsDeleteMode) {
                mAdapter.setChoiceMode(true);
                mAdapter.notifyDataSetInvalidated();
                updateButtonEnable();
                updateSelectAllUi(mAdapter.getCheckedItems().size() == mAdapter.getCount());
            }
        }
    }

    private static class SelectAllClickListener implements View.OnClickListener {
        private final WeakReference<LocalRestoreListFragment> fragmentWeakReference;

        SelectAllClickListener(LocalRestoreListFragment localRestoreListFragment) {
            fragmentWeakReference = new WeakReference<>(localRestoreListFragment);
        }

        @Override
        public void onClick(View v) {
            LocalRestoreListFragment localRestoreListFragment = fragmentWeakReference.get();
            if (localRestoreListFragment == null) {
                return;
            }
            boolean selectAll;
            // If every row is already checked, the tap unchecks them all; otherwise it checks them
            // all, including rows that were unchecked.
            selectAll = localRestoreListFragment.mAdapter
                    .getCheckedItems().size() == localRestoreListFragment.mAdapter.getCount();
            for (int position = 0; position < localRestoreListFragment.mAdapter.getCount(); position++) {
                localRestoreListFragment.mEditableListViewWrapper.setItemChecked(position, !selectAll);
            }
            // Recomputed after toggling, so an empty list (0 of 0 checked) still counts as all
            // selected.
            selectAll = localRestoreListFragment.mAdapter
                    .getCheckedItems().size() == localRestoreListFragment.mAdapter.getCount();
            LogUtils.d(TAG, "isAllSelected:" + selectAll);
            localRestoreListFragment.mAdapter.notifyDataSetChanged();
            localRestoreListFragment.updateSelectAllUi(selectAll);
            localRestoreListFragment.updateButtonEnable();
        }
    }

    private static class OnLocalBackupLoadedListener implements BackupLoader.OnLocalBackupLoadedListener {
        private WeakReference<LocalRestoreListFragment> localRestoreListFragmentWeakReference;

        public OnLocalBackupLoadedListener(
                WeakReference<LocalRestoreListFragment> localRestoreListFragmentWeakReference) {
            this.localRestoreListFragmentWeakReference = localRestoreListFragmentWeakReference;
        }

        @Override
        public void onLocalBackupLoaded(ArrayList<BackupDescriptor> localBackupList) {
            LogUtils.d(TAG, "onLocalBackupLoaded: size = " + localBackupList.size());
            LocalRestoreListFragment fragment = localRestoreListFragmentWeakReference.get();
            // Results that arrive after the fragment has been detached are dropped.
            if (fragment == null || !fragment.isAdded() || fragment.getActivity() == null) {
                return;
            }
            if (localRestoreListFragmentWeakReference.get() == null) {
                return;
            }
            // Sorts the loader's list in place before it reaches the adapter, so row positions
            // follow newest-first order.
            Collections.sort(localBackupList, localRestoreListFragmentWeakReference.get().mSortDescComparator);
            if (localRestoreListFragmentWeakReference.get().mAdapter != null) {
                localRestoreListFragmentWeakReference.get().mAdapter.refreshLocalItems(localBackupList);
            }
            localRestoreListFragmentWeakReference.get().refreshViewStatus();
            // 标记为加载完成,onResume 时不再重复加载
            localRestoreListFragmentWeakReference.get().mHasLoaded = true;
            // Saved checked positions are applied only after the sorted rows are in the adapter,
            // so each position indexes the same sort order the rows were saved in.
            localRestoreListFragmentWeakReference.get().refreshListView(localBackupList);
        }
    }
}
