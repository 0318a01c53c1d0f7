/*
 * Shows the list of backups stored on the NAS device, newest first, and opens the restore
 * selection screen for the backup the user taps. Loading goes through the shared BackupLoader: it
 * starts in onCreate when the service already reports a connection, or later through
 * startBackupLoader, and results arrive in a listener that sorts them and fills the adapter.
 * refreshViewStatus switches between the list and an empty-state tip, which it centers on the
 * screen below the action bar. The fragment registers itself with its host, which must be a
 * NASHomeActivity.
 */
package com.miui.backup.nas;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.ListFragment;

import com.miui.backup.BackupLoader;
import com.miui.backup.R;
import com.miui.backup.adapter.RestoreListAdapter;
import com.miui.backup.bean.LargeDataHolder;
import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.storage.StorageHelper;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.widget.EditableListViewWrapper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;

public class NASRestoreFragment extends ListFragment implements AdapterView.OnItemClickListener{
    private static final String TAG = "NASRestoreFragment";
    private Context mContext;
    private ListView mListView;
    private EditableListViewWrapper mEditableListViewWrapper;
    private RelativeLayout mEmptyTipRl;
    private LinearLayout mEmptyTipLl;
    private RestoreListAdapter mAdapter;
    private BackupLoader mAllBackupListLoader;
    private ActionBar mActionBar;
    private int mIsNasConnected;
    private StorageHelper mStorageHelper;
    private int mScreenHeight;

    /**
     * Orders by date in descending order: for dates 1000 and 2000 it returns a positive value, so
     * the 2000 entry is placed first.
     */
    private Comparator<BackupDescriptor> mSortDescComparator = new Comparator<BackupDescriptor>() {
        @Override
        public int compare(BackupDescriptor o1, BackupDescriptor o2) {
            Timestamp stamp1 = new Timestamp(o1.date);
            Timestamp stamp2 = new Timestamp(o2.date);
            return stamp2.compareTo(stamp1);
        }
    };


    /**
     * Sorts the loaded descriptors newest first and hands them to the adapter, then updates the
     * list and empty-tip visibility.
     */
    private BackupLoader.onNasBackupLoadedListener mOnNasBackupLoadedListener = new BackupLoader.onNasBackupLoadedListener() {
        @Override
        public void onNasBackupLoaded(ArrayList<BackupDescriptor> descriptors) {
            // A null result is ignored, so the list keeps whatever it showed before.
            if (descriptors==null){
                return;
            }
            LogUtils.d(TAG, "onNasBackupLoaded: size = "+descriptors.size());
            Collections.sort(descriptors,mSortDescComparator);
            // The adapter exists only after initUI, so results that arrive before the view is
            // created are dropped.
            if (mAdapter != null) {
                mAdapter.refreshNasItems(descriptors);
                refreshViewStatus();
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(TAG, "onCreate!");
        ((NASHomeActivity) getActivity()).setFragment(this);
        mAllBackupListLoader = BackupLoader.getInstance(getActivity());
        mScreenHeight = AppUtils.getScreenHeight(getActivity());
        mActionBar = ((AppCompatActivity)getActivity()).getAppCompatActionBar();
        // Loading starts here only when the service already reports a connection; otherwise the
        // list stays empty until startBackupLoader is called.
        if(DistFileClientService.getInstance().mNASisConnected){
            startBackupLoader();
        }
    }
    public void stopBackupLoader(){
        if (mAllBackupListLoader == null)
            return;
        mAllBackupListLoader.cancelBackupLoaderTask();
    }

    @Override
    public void onStart() {
        super.onStart();
        mActionBar = ((AppCompatActivity)getActivity()).getAppCompatActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d(TAG, "onResume!");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.d(TAG, "onStop!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "onDestroy");
        stopBackupLoader();
        // Cancels any running load and clears the NAS loader state held by the shared BackupLoader
        // instance.
        BackupLoader.getInstance(mContext).clearNasBackupLoader();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_show_restore_date_list, container, false);
    }

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    private void initUI(View view){
        mListView = getListView();
        // Adds the bottom system-bar or cutout inset as bottom padding and turns off
        // clip-to-padding, so the last rows can scroll clear of the navigation bar.
        mListView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // 处理应用边衬区
                WindowInsetsCompat windowInsetsCompat = ViewCompat.getRootWindowInsets(v);
                if (windowInsetsCompat == null) {
                    return insets;
                }
                Insets systembars = windowInsetsCompat.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                if (mListView != null) {
                    mListView.setClipToPadding(false);
                    mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), systembars.bottom);
                }
                return insets;
            }
        });
        mEditableListViewWrapper = new EditableListViewWrapper(mListView);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        // The adapter is attached through the wrapper, which onItemClick also asks for the checked
        // row.
        mAdapter = new RestoreListAdapter(getActivity(), mEditableListViewWrapper, false);
        mEditableListViewWrapper.setAdapter(mAdapter);
        mEmptyTipRl = (RelativeLayout) view.findViewById(R.id.rl_empty_tip);
        mEmptyTipLl = (LinearLayout) view.findViewById(R.id.ll_empty_tip);
        refreshViewStatus();
    }
    /**
     * Shows the empty tip and hides the list when the adapter has no items, and does the reverse
     * otherwise.
     */
    public void refreshViewStatus() {
        if (mAdapter == null) {
            return;
        }
        // show empty tip
        boolean isEmpty = (mAdapter.getCount() <= 0);
        if (mEmptyTipRl != null && mEmptyTipLl != null) {
            mEmptyTipRl.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            // Posted so the tip's height is measured after layout. With a screen of 2400, a tip of
            // 400 and an action bar of 200, the top margin is 2000 / 2 - 200 = 800.
            mEmptyTipLl.post(() -> {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mEmptyTipLl.getLayoutParams();
                if (layoutParams == null || mActionBar == null) {
                    return;
                }
                int totalHeight = mScreenHeight - mEmptyTipLl.getHeight();
                layoutParams.topMargin = totalHeight / 2 - mActionBar.getHeight();
                mEmptyTipLl.setLayoutParams(layoutParams);
            });
        }
        // show listview
        if (mListView != null) {
            mListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }
    public void startBackupLoader() {
        LogUtils.d(TAG, "startBackupLoader");
        // Asks the shared loader for NAS backups, passing true, with results delivered to
        // mOnNasBackupLoadedListener.
        mAllBackupListLoader.loadNasBackups(true,mOnNasBackupLoadedListener);
    }
    private void switchToRestoreSelectPage(Bundle extras) {
        Intent intent = new Intent(getActivity(),NASRestoreSelectActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the wrapper's checked position rather than the clicked position; -1 means no row is
        // checked, and nothing happens.
        int selectItem = mEditableListViewWrapper.getCheckedItemPosition();
        if (selectItem ==-1) return;
        RestoreListAdapter.AllBackupListItem item = mAdapter.getItem(selectItem);
        Bundle extras = new Bundle();
        extras.putInt("extra_title",R.string.nas_restore_progress_title);
        extras.putString("extra_descriptor_dir",item.descriptor.path);
        // The descriptor is stored in LargeDataHolder under its path, and only the path travels in
        // the Intent extras.
        LargeDataHolder.getInstance().setData(item.descriptor.path,item.descriptor);
        switchToRestoreSelectPage(extras);
    }
}
