/*
 * Restore tab that lists the backups on the USB volume, newest first. When the volume is mounted,
 * whether seen in onResume or reported by the host through onUsbStatusChanged, it stores the USB
 * UUID preference and asks the BackupLoader for USB backups. The listener sorts the result, gives
 * it to the adapter, and refreshViewStatus then switches between the list and the empty tip. On
 * disconnect the adapter is cleared. Tapping an item puts its descriptor in LargeDataHolder under
 * its path and opens UsbRestoreSelectActivity with that path.
 */
package com.miui.backup.usb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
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
import com.miui.backup.service.BRService;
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

public class UsbRestoreListFragment extends ListFragment
        implements AdapterView.OnItemClickListener, IUsbStatusControl{
    private static final String TAG = "UsbRestoreListFragment";
    private BackupLoader mAllBackupListLoader;
    private EditableListViewWrapper mEditableListViewWrapper;
    private RestoreListAdapter mAdapter;
    private ListView mListView;
    private boolean mIsUsbConnected;
    private StorageHelper mStorageHelper;
    private Context mContext;
    private RelativeLayout mEmptyTipRl;
    private LinearLayout mEmptyTipLl;
    private int mScreenHeight;
    private ActionBar mActionBar;

    /**
     * The arguments are swapped to sort newest first. For example, dates 1000 and 2000 compare as
     * 2000 before 1000.
     */
    private Comparator<BackupDescriptor> mSortDescComparator =
            new Comparator<BackupDescriptor>() {

                @Override
                public int compare(BackupDescriptor object1, BackupDescriptor object2) {
                    Timestamp date1 = new Timestamp(object1.date);
                    Timestamp date2 = new Timestamp(object2.date);
                    return date2.compareTo(date1);
                }
            };

    private BackupLoader.OnUsbBackupLoadedListener mOnUsbBackupLoadedListener =
            new BackupLoader.OnUsbBackupLoadedListener() {
        @Override
        public void onUsbBackupLoaded(ArrayList<BackupDescriptor> descriptors) {
            LogUtils.d(TAG, "onUsbBackupsLoaded: size = " + descriptors.size());
            // The sort is done in place on the list handed to the listener, before the adapter
            // sees it.
            Collections.sort(descriptors, mSortDescComparator);
            // If the adapter does not exist yet because initUI has not run, loaded results are
            // dropped. The next onResume loads them again.
            if (mAdapter != null) {
                mAdapter.refreshLocalItems(descriptors);
                refreshViewStatus();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((UsbHomeActivity)getActivity()).setFragment(this);
        mAllBackupListLoader = BackupLoader.getInstance(getActivity());
        mStorageHelper = StorageHelper.getInstance();
        // The storage is refreshed here so the mount check in onResume reads current storage.
        mStorageHelper.updateCurrentUsbStorage();
        mScreenHeight = AppUtils.getScreenHeight(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(
                R.layout.new_show_restore_date_list, container, false);
        return root;
    }

    public void refreshViewStatus() {
        if (mAdapter != null) {
            int itemCount = mAdapter.getCount();
            // An empty adapter shows the empty tip and hides the list, and any items reverse that.
            boolean hide = itemCount <= 0;
            if (mEmptyTipRl != null && mEmptyTipLl != null) {
                mEmptyTipRl.setVisibility(hide ? View.VISIBLE : View.GONE);
                // center the empty tip vertically below the action bar
                mEmptyTipLl.post(() -> {
                    ViewGroup.MarginLayoutParams marginLayoutParams =
                            (ViewGroup.MarginLayoutParams)mEmptyTipLl.getLayoutParams();
                    if (marginLayoutParams != null && mActionBar != null) {
                        marginLayoutParams.topMargin =
                                (mScreenHeight - mEmptyTipLl.getHeight()) / 2 - mActionBar.getHeight();
                        mEmptyTipLl.setLayoutParams(marginLayoutParams);
                    }
                });
            }
            if (mListView != null) {
                mListView.setVisibility(hide ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsUsbConnected = mStorageHelper.isUsbVolumeMounted();
        LogUtils.d(TAG, "onResume:mIsUsbConnected = " + mIsUsbConnected);
        // When the volume is not mounted nothing is loaded, and the adapter keeps whatever it
        // already holds.
        if (mIsUsbConnected) {
            BRService.setUsbUuidPreference(mContext, mStorageHelper.getUsbUuid());
            mAllBackupListLoader.loadUsbBackups(true, mOnUsbBackupLoadedListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "onDestroy !");
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action bar is captured here for the margin calculation in refreshViewStatus.
        mActionBar = ((AppCompatActivity) getActivity()).getAppCompatActionBar();

    }

    private void initUI(View root) {
        mListView = getListView();
        // The bottom inset of the system bars and cutout, counted even while the bars are hidden,
        // becomes bottom padding. Together with clipToPadding false, this lets the last rows
        // scroll clear of the navigation bar. The insets are returned unchanged.
        mListView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(v);
                if (rootInsets == null) {
                    return insets;
                }
                Insets systemBarsAndDisplayCutOutInsets = rootInsets.getInsetsIgnoringVisibility(
                        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                if (mListView != null) {
                    mListView.setClipToPadding(false);
                    mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(),
                            mListView.getPaddingRight(), systemBarsAndDisplayCutOutInsets.bottom);
                }
                return insets;
            }
        });
        mEditableListViewWrapper = new EditableListViewWrapper(mListView);

        // Single choice lets onItemClick read the tapped row from the wrapper's checked position.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        mAdapter = new RestoreListAdapter(getActivity(), mEditableListViewWrapper, false);
        mEditableListViewWrapper.setAdapter(mAdapter);
        mEmptyTipRl = root.findViewById(R.id.rl_empty_tip);
        mEmptyTipLl = root.findViewById(R.id.ll_empty_tip);
        // This runs after the adapter is set, so the first call sees zero items and shows the
        // empty tip until a load arrives.
        refreshViewStatus();
    }

    private void switchToRestoreSelectPage(Bundle bundle) {
        Intent intent = new Intent(getActivity(), UsbRestoreSelectActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int checkedPos = mEditableListViewWrapper.getCheckedItemPosition();
        // Without a checked row there is nothing to open, so the click is ignored.
        if (checkedPos == ListView.INVALID_POSITION) {
            return;
        }
        RestoreListAdapter.AllBackupListItem item = mAdapter.getItem(checkedPos);
        Bundle bundle = new Bundle();
        bundle.putInt("extra_title", R.string.new_usb_tab_restore);
        bundle.putString("extra_descriptor_dir", item.descriptor.path);
        // The Bundle carries only the path string, which is also the key the descriptor object is
        // stored under.
        LargeDataHolder.getInstance().setData(item.descriptor.path, item.descriptor);
        switchToRestoreSelectPage(bundle);
    }

    @Override
    public void onUsbStatusChanged(boolean isUsbConnected) {
        LogUtils.d(TAG, "onUsbStatusChanged, isUsbConnected:" + isUsbConnected);
        mIsUsbConnected = isUsbConnected;
        if (isUsbConnected) {
            // This is the same load that onResume starts, so a newly mounted volume fills the list
            // without waiting for a resume.
            BRService.setUsbUuidPreference(mContext, mStorageHelper.getUsbUuid());
            mAllBackupListLoader.loadUsbBackups(true, mOnUsbBackupLoadedListener);
        } else {
            if (mAdapter != null) {
                mAdapter.clearItems();
            }
            refreshViewStatus();
        }
    }
}
