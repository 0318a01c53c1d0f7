/*
 * Shows local and router backups in one list and lets the user open one for restore or select
 * several for deletion. BackupLoader results reach the adapter through mOnBackupsLoadListener, and
 * both sources are reloaded on each resume. A tap packs the item's title, summary, descriptor and
 * type into a bundle for the subclass's switchToRestoreSelectPage. Deletion runs from action mode
 * to a confirm dialog, then to a background task that deletes files, rescans the backup folders
 * and removes the items from the adapter. A connectivity receiver, live from onCreate to
 * onDestroy, reloads router backups on every network change.
 */
package com.miui.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.backup.BackupLoader;
import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.backup.SmbMountManager;
import com.miui.backup.Utils;
import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.external.SDCardMonitor;
import com.miui.backup.service.BRService;
import com.miui.backup.ui.AllBackupListAdapter.AllBackupListItem;

import java.io.File;
import java.util.ArrayList;

import miui.app.ProgressDialog;
import miui.media.MiuiMediaScannerUtil;
import miui.widget.EditableListViewWrapper;

/**
 * Subclasses supply only how the restore-select page is opened; the list, deletion and network
 * tracking are all handled here.
 */
public abstract class LocalBackupFragmentBase extends ListFragment implements AdapterView.OnItemClickListener,SDCardMonitor.SDCardStatusListener{
    public static final String TAG = "Backup:LocalBackupFragment";
    
    private ListView mScrollListView;
    private TextView mSummaryText;
    
    private AllBackupListAdapter mAdapter;
    private ActionModeListener mActionModeListener;
    private SmbMountManager mSmbMountManager;
    private BackupLoader mAllBackupListLoader;
    private EditableListViewWrapper mEditableListViewWrapper;
    private Dialog mDeleteConfirmDialog;
    private NetworkStateReceiver mNetworkStateReceiver;
    /**
     * The adapter is only created in initUI, after onCreate has registered the receiver that can
     * start a router load, so results that arrive while mAdapter is null are dropped.
     */
    private BackupLoader.OnBackupsLoadListener mOnBackupsLoadListener = new BackupLoader.OnBackupsLoadListener() {
        @Override
        public void onLocalBackupsLoaded(ArrayList<BackupDescriptor> backups) {
            if (mAdapter != null)
                mAdapter.refreshLocalItems(backups);
        }

        @Override
        public void onRouterBackupsLoaded(ArrayList<BackupDescriptor> backups) {
            if (mAdapter != null)
                mAdapter.refreshRouterItems(backups);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSmbMountManager = SmbMountManager.getInstance(getActivity());
        mAllBackupListLoader = new BackupLoader(getActivity());
        // The listener is attached before onResume or the network receiver can start any load.
        mAllBackupListLoader.setBackupsLoadListener(mOnBackupsLoadListener);
        // This is registered in onCreate and unregistered in onDestroy through getActivity(), so
        // both calls need the fragment to be attached.
        registerNetworkStateReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.local_backup_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }
   
    @Override
    public void onResume() {
        super.onResume();
        // Both sources are reloaded on every resume, so coming back from the restore page or
        // another app shows the current files.
        mAllBackupListLoader.loadLocalBackups(true);
        mAllBackupListLoader.loadRouterBackups(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkStateReceiver();
        // Cancelling the confirm dialog here stops its OK button from starting a deletion after
        // the fragment is gone.
        if (mDeleteConfirmDialog != null) {
            mDeleteConfirmDialog.cancel();
            mDeleteConfirmDialog = null;
        }
    }

    /**
     * The adapter is given the wrapper and is set on both the ListView and the wrapper, so the
     * wrapper's multi-choice mode and the adapter's getCheckedItems refer to the same rows.
     */
    private void initUI(View view) {
        mSummaryText = (TextView) view.findViewById(R.id.summary);
        mScrollListView = (ListView) view.findViewById(android.R.id.list);
        // getListView() returns the same android.R.id.list view that is held in mScrollListView.
        mEditableListViewWrapper = new EditableListViewWrapper(getListView());
        getListView().setOnItemClickListener(this);
        ModeCallback modeCallBack = new ModeCallback();
        mEditableListViewWrapper.setMultiChoiceModeListener(modeCallBack);
        mAdapter = new AllBackupListAdapter(getActivity(),mEditableListViewWrapper);
        getListView().setAdapter(mAdapter);
        mEditableListViewWrapper.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AllBackupListItem item = mAdapter.getItem(position);
        // type 2: backup files stored on the router
        if (item.bakFilesType == 2) {
            // A router item opens only while the router is connected, and the current BSSID is
            // stored through BRService before the page switch.
            if (mSmbMountManager.isXiaoMiRouterConnected()) {
                BRService.setRouterBSSIDPreference(getActivity(), mSmbMountManager.getBSSID());
                Bundle data = new Bundle();
                data.putString("extra_backup_title", item.title);
                data.putString("extra_backup_summary", item.summary);
                data.putParcelable("extra_descriptor", item.descriptor);
                data.putInt("extra_bakfiles_type", item.bakFilesType);
                switchToRestoreSelectPage(data);
            } else {
                Toast.makeText(getActivity(), R.string.err_router_disconnected,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any other type opens with no connection check and carries the same four bundle keys
            // as the router branch.
            Bundle data = new Bundle();
            data.putString("extra_backup_title", item.title);
            data.putString("extra_backup_summary", item.summary);
            data.putParcelable("extra_descriptor", item.descriptor);
            data.putInt("extra_bakfiles_type", item.bakFilesType);
            switchToRestoreSelectPage(data);
        }
    }
    
    /**
     * The pad subclass passes this request code to startPreferencePanel.
     */
    protected static final int REQUEST_RESTORESELECT = 1;
    /**
     * Called from onItemClick with a bundle holding extra_backup_title, extra_backup_summary,
     * extra_descriptor and extra_bakfiles_type.
     */
    protected abstract void switchToRestoreSelectPage(Bundle data);
    
    /**
     * The listener gets true when action mode starts and false when it ends; with no listener set,
     * neither the notification nor the list padding change happens.
     */
    public void setActionModeListener(ActionModeListener l) {
        mActionModeListener = l;
    }

    public TextView getSummaryText() {
        return mSummaryText;
    }
    
    /**
     * A mount change only rebuilds the options menu; the backup list is not reloaded here.
     */
    @Override
    public void onStatusChanged(boolean mount) {
        getActivity().invalidateOptionsMenu();
    }
    
    /**
     * The dialog is kept in a field so onDestroy can cancel it; the cancel button has no listener
     * and just closes it.
     */
    private void showDeletingConfirmDialog(final ArrayList<AllBackupListItem> deletingItems) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_backup_title);
        builder.setMessage(R.string.batch_delete_backup_confirm);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                batchDeleteBackup(deletingItems);
            }
        });
        
        mDeleteConfirmDialog = builder.create();
        mDeleteConfirmDialog.show();
    }
    
    private void batchDeleteBackup(ArrayList<AllBackupListItem> items) {
        // A new task is created on each call because an AsyncTask instance can execute only once.
        new BatchDeleteBackupTask().execute(items);
    }
    
    /**
     * The dialog cannot be cancelled, so it stays up until onPostExecute finds it by FRAG_TAG and
     * dismisses it. A copy restored after recreation is removed at once, since no task can reach it.
     */
    public static class DeletingDialog extends DialogFragment {
        /**
         * The same tag is used to show the dialog and to find it in onPostExecute.
         */
        public static final String FRAG_TAG = DeletingDialog.class.getName();
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(false);
            if (savedInstanceState != null) {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.delete_backup_process));
            return progressDialog;
        }
    }
    
    /**
     * The input is the list of checked items, the progress value is one success flag for router
     * deletions, and the result is the same list handed back for removal from the adapter.
     */
    private class BatchDeleteBackupTask
    extends AsyncTask<ArrayList<AllBackupListItem>, Boolean, ArrayList<AllBackupListItem>>{
        private Context mContext;

        @Override
        protected void onPreExecute() {
            // The application context is taken on the main thread before doInBackground runs, and
            // the toast and media scans then use it instead of the activity.
            mContext = getActivity().getApplicationContext();
            DeletingDialog d = new DeletingDialog();
            // The dialog is shown in the child fragment manager, the same one onPostExecute
            // searches by tag.
            d.show(getChildFragmentManager(), DeletingDialog.FRAG_TAG);
        }

        @Override
        protected ArrayList<AllBackupListItem> doInBackground(ArrayList<AllBackupListItem>... params) {
            ArrayList<AllBackupListItem> items = params[0];
            // A single flag stays true unless at least one router item is skipped.
            boolean deleteRouterSuccess = true;
            for (AllBackupListItem item : items) {
                // router backups can only be deleted while the router is connected
                if (item.bakFilesType == 2 && !mSmbMountManager.isXiaoMiRouterConnected()) {
                    deleteRouterSuccess = false;
                    continue;
                }
                File f = new File(item.descriptor.path);
                Utils.deleteFile(f);
            }
            
            // The flag is published once, after all deletions and before the rescans, so the
            // failure toast can appear while scanning is still running.
            publishProgress(deleteRouterSuccess);
            
            // Every configured backup path is rescanned so the media store catches up with the
            // deleted files.
            ArrayList<String> pathList = Customization.getBackupPathList(mContext);
            for(String path:pathList){
                MiuiMediaScannerUtil.scanFolder(mContext, path);                
            }
            
            return items;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            // Only a failure shows a toast; success is silent.
            if (!values[0]) {
                Toast.makeText(mContext, R.string.err_router_files_delete,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<AllBackupListItem> items) {
            // The dialog is looked up by tag, not held in a reference; after recreation the
            // restored copy has already dismissed itself, so d can be null.
            DeletingDialog d = (DeletingDialog) getChildFragmentManager().findFragmentByTag(
                    DeletingDialog.FRAG_TAG);
            if (d != null) {
                d.dismissAllowingStateLoss();
            }
            // Every item passed to the task is removed from the adapter.
            mAdapter.deleteItems(items);
        }
    }
    
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    // A null or empty selection does nothing and leaves action mode open.
                    ArrayList<AllBackupListItem> deletingItems = mAdapter.getCheckedItems();
                    if (deletingItems != null && deletingItems.size() > 0) {
                        showDeletingConfirmDialog(deletingItems);
                        // Action mode ends as soon as the confirm dialog appears; the selected
                        // items are already captured in deletingItems.
                        mode.finish();
                    }
                    break;
                default:
            }
            // Every action item counts as handled, including IDs other than delete.
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (mActionModeListener != null) {
                mActionModeListener.onActionModeChanged(true);
                // Bottom padding is removed while editing and restored to movable_list_padding in
                // onDestroyActionMode.
                mScrollListView.setPaddingRelative(0, 0, 0, 0);
            }

            getActivity().getMenuInflater().inflate(R.menu.edit_mode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (mActionModeListener != null) {
                mActionModeListener.onActionModeChanged(false);
                // getDimension returns pixels as a float, and the int cast truncates them, so
                // 24.75 becomes 24.
                float padding = getActivity().getResources().getDimension(
                        R.dimen.movable_list_padding);
                mScrollListView.setPaddingRelative(0, 0, 0, (int) padding);
            }
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
        }

    }
    
    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the router is not connected, router rows are cleared at once; a router reload
            // is requested in both cases.
            if (!mSmbMountManager.isXiaoMiRouterConnected()) {
                if (mAdapter != null)
                    mAdapter.refreshRouterItems(new ArrayList<BackupDescriptor>());
            }
            mAllBackupListLoader.loadRouterBackups(true);
        }
    }
    
    private void registerNetworkStateReceiver() {
        mNetworkStateReceiver = new NetworkStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION fires on network changes, which is how router rows appear or vanish
        // as the phone joins or leaves the router's network.
        getActivity().registerReceiver(mNetworkStateReceiver, intentFilter);
    }

    private void unregisterNetworkStateReceiver() {
        getActivity().unregisterReceiver(mNetworkStateReceiver);
    }
    
    
    
    /**
     * Lets the host react when the list enters (true) or leaves (false) multi-select mode.
     */
    public interface ActionModeListener {
        void onActionModeChanged(boolean start);
    }
}
