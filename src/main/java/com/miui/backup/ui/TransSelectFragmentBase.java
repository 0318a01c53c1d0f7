/*
 * Lets the user pick what to send to a receiving device: system app data, user apps, and image,
 * audio, video and document file sets. onCreate binds the transfer service and reads the
 * receiver's free space and version from the arguments. Creating the adapter starts a background
 * task that waits on mServiceSyncer until the connection callback sets mTransService, then fills
 * predicted sizes. Service listener callbacks are forwarded to mHandler, which updates per-app SD
 * sizes and calls updateTotalSelectedSize to recheck local and receiver space and enable the
 * action button. onAction starts BRService and opens TransActivity, and onDestroy unbinds,
 * aborting service work unless the state has become transing.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.backup.BackupUtils;
import com.miui.backup.BigDataTranser;
import com.miui.backup.Customization;
import com.miui.backup.MiStatHelper;
import com.miui.backup.R;
import com.miui.backup.SysUtils;
import com.miui.backup.Utils;
import com.miui.backup.data.SelectionSetItem;
import com.miui.backup.data.TransDeviceInfo;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;
import com.miui.backup.service.ITransFileService;
import com.miui.backup.service.ITransFileServiceListener;
import com.miui.backup.service.TransSizeProgressItem;

import java.util.ArrayList;
import java.util.List;

import miui.app.Fragment;
import miui.text.ExtraTextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TransSelectFragmentBase extends Fragment {
    private static final String TAG = "Backup:TransSelectFragmentBase";
    /**
     * Codes for messages posted to mHandler; the two SD-size codes carry a Pair of package and
     * size in obj, and arg1 is 1 only for a finished package.
     */
    private static final int MSG_UPDATE_SD_DATA_SIZE = 1;
    private static final int MSG_UPDATE_SD_DATA_SIZE_DONE = 2;
    private static final int MSG_PREDICT_SIZE_DONE = 3;
    private static final int MSG_REMOTE_DISCONNECTED = 4;
    private static final long UNIT = 1000;
    /**
     * The page starts connected, becomes disconnected after a back press or a remote disconnect,
     * and becomes transing once onAction starts the backup; only transing stops
     * unbindTransFileService from aborting the service's work.
     */
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCONNECTED = 3;
    private static final int STATE_TRANSING = 4;
    public static final String EXTRA_RECV_SPACE_LEFT = "extra_recv_space_left";
    public static final String EXTRA_RECV_VERSION = "extra_recv_version";

    private int mState;
    /**
     * Passed unchanged to BRService.startBackupCommand as the backup file type.
     */
    protected int mBakFilesType = 3;
    protected TransSelectDataAdapter mAdapter;
    protected ListView mDataList;
    protected Button mAction;
    private LinearLayout mLytSelectDataTitle;
    private TextView mTxtBackBtn;
    private TextView mFtvDataSize;
    private TextView mTxtDataUnit;
    private TextView mTxtDataTip;
    private Button mBtnCancel;

    /**
     * Receiver's free space in bytes and its version, read once from the arguments; the space is
     * compared with the selection plus margins in updateTotalSelectedSize.
     */
    private long mRecvSpaceLeft;
    private int mRecvVersion;
    /**
     * Largest and second-largest totalSize among selected app items, kept by the size task and by
     * updateTop2AppSize; their sum drives the local space check.
     */
    private long mMaxAppDataSize;
    private long mMaxAppDataSize1;
    private ITransFileService mTransService;
    /**
     * Monitor the size task waits on until onServiceConnected assigns mTransService and calls
     * notify.
     */
    private Object mServiceSyncer = new Object();
    /**
     * While either flag is set, rows and the action button are disabled and list clicks are
     * ignored.
     */
    private boolean mIsCalculatingSdDataSize;
    private boolean mIsCalculatingBaseSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(miui.R.style.Theme_Dark_NoTitle);

        mState = STATE_CONNECTED;

        // Binding starts before any view exists, so the service may connect before or after the
        // adapter's size task begins waiting; the wait loop handles both orders.
        bindTransFileService();

        // getArguments must not be null here; Bundle returns 0 for absent keys, so a missing space
        // value makes every selection fail the receiver check.
        Bundle args = getArguments();
        mRecvSpaceLeft = args.getLong(EXTRA_RECV_SPACE_LEFT);
        mRecvVersion = args.getInt(EXTRA_RECV_VERSION);
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.trans_select_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing is recorded from resume to pause; onPause closes the same page.
        MiStatHelper.recordPageStart(getActivity(), "TransSelectActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatHelper.recordPageEnd();
    }

    @Override
    public void onDestroy() {
        // Unbinding first, while mTransService is still set, lets the service abort its work when
        // no transfer was started.
        unbindTransFileService();
        // Pending SD-size messages are dropped so the handler does not update this page after it
        // is destroyed.
        mHandler.removeMessages(MSG_UPDATE_SD_DATA_SIZE);
        mHandler.removeMessages(MSG_UPDATE_SD_DATA_SIZE_DONE);
        super.onDestroy();
    }

    protected void onAction() {
        // Setting transing before leaving makes the onDestroy that follows finish keep the
        // service's transfer running; the same selected items go both to BRService and, as extras,
        // to TransActivity.
        mState = STATE_TRANSING;
        ArrayList<BRItem> brItems = mAdapter.getSelectedBRItems();
        BRService.startBackupCommand(getActivity(), brItems, false, false, mBakFilesType, mRecvVersion);
        Bundle res = new Bundle();
        res.putParcelableArrayList("extra_trans_items", brItems);
        res.putBoolean("extra_start_as_host", false);
        switchToTransSenderPage(res);
    }

    protected void initUI(View root) {
        mLytSelectDataTitle = (LinearLayout)root.findViewById(R.id.lyt_select_data_title);
        mTxtBackBtn = (TextView)root.findViewById(R.id.txt_select_data_back);
        mTxtBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mFtvDataSize = (TextView)root.findViewById(R.id.ftv_select_data_number);
        mTxtDataUnit = (TextView)root.findViewById(R.id.txt_select_data_unit);

        mTxtDataTip = (TextView)root.findViewById(R.id.txt_select_data_tips);
        mBtnCancel = (Button)root.findViewById(R.id.btn_cancel);

        mAction = (Button)root.findViewById(R.id.data_action);
        mDataList = (ListView)root.findViewById(R.id.lst_select_list);
        // The adapter is built only once, so its selections and its size task survive a recreated
        // view; building it also starts size prediction.
        if (mAdapter == null) {
            mAdapter = new TransSelectDataAdapter();
        }
        mAdapter.getSelectBRItemsSize();
        // updateButton reads mAdapter, so it must run after the adapter exists.
        updateButton(true);
        // During base-size prediction the header shows 0 instead of a partial total.
        updateTotalSelectedSize(mIsCalculatingBaseSize ? 0 : mAdapter.getSelectBRItemsSize());
        mDataList.setAdapter(mAdapter);
        mDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Matches the disabled row state: no toggling while sizes are being computed or
                // after a disconnect.
                if (mIsCalculatingBaseSize || mIsCalculatingSdDataSize || mState == STATE_DISCONNECTED) return;
                mAdapter.toggleItemSelection(position);
            }
        });
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });

        // This button is only made visible in the disconnected branch of updateTotalSelectedSize.
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * A connected page is marked disconnected so its rows and button go inactive, while a transing
     * state is left unchanged; TransMainActivity is then opened.
     */
    public boolean onBackPressed() {
        if (mState == STATE_CONNECTED) {
            mState = STATE_DISCONNECTED;
        }
        Intent i = new Intent(getActivity(), TransMainActivity.class);
        startActivity(i);
        return false;
    }

    /**
     * Finishing this activity after starting TransActivity destroys the page, and the state set in
     * onAction then decides whether unbinding aborts the transfer.
     */
    private void switchToTransSenderPage(Bundle data) {
        Intent intent = new Intent(getActivity(), TransActivity.class);
        intent.putExtras(data);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Views of one list row, stored in the row's tag; type records which selection set the row
     * shows.
     */
    protected static final class ViewHolder {
        public int type;
        public CheckBox mItemCheck;
        public TextView mItemType;
        public TextView mItemSize;
        public TextView mItemCount;
        public ImageView mItemDetail;
        public TextView mItemDivider;
    }

    protected static final int REQUEST_SELECT = 101;

    /**
     * Started for a result so onActivityResult can apply the chosen indexes to the set opened in
     * showDetail.
     */
    private void startDetailPage(Bundle data) {
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.putExtras(data);
        startActivityForResult(intent, REQUEST_SELECT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK data must carry the index array; any other request or result leaves the
        // selection unchanged.
        if (REQUEST_SELECT == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                int[] indexes = data.getIntArrayExtra("extra_selected_indexes");
                mAdapter.setSelectedIndexes(indexes);
            }
        }
    }

    /**
     * One row per SelectionSetItem, in order system data, user apps, image, audio, video,
     * document; file sets still empty after prediction are removed. Constructing it starts the
     * size prediction.
     */
    protected class TransSelectDataAdapter extends BaseAdapter {
        protected ArrayList<SelectionSetItem> mItems = new ArrayList<SelectionSetItem>();
        /**
         * Position whose detail page was last opened; -1 means none, and setSelectedIndexes
         * ignores any position outside the list.
         */
        private int mCurrentItemPos = -1;

        protected TransSelectDataAdapter() {
            initSelectionSet();
        }

        /**
         * Updates the first BRItem whose package matches, searching sets in order and stopping at
         * the first hit: a finished package gets transingSdTotalSize set and sectionSize cleared,
         * a partial one gets sectionSize with transingSdTotalSize reset to -1.
         */
        private void setSdDataSize(String pkg, long size, boolean done) {
            boolean find = false;
            for (SelectionSetItem item : mItems) {
                for (BRItem i : item.allDataSet) {
                    if (i.packageName.equals(pkg)) {
                        if (done) {
                            i.transingSdTotalSize = size;
                            i.sectionSize = 0;
                        } else {
                            i.sectionSize = size;
                            i.transingSdTotalSize = -1;
                        }
                        find = true;
                        for (int index = 0; index < mDataList.getChildCount(); index++) {
                            ViewHolder holder = (ViewHolder) mDataList.getChildAt(index).getTag();
                            if (holder.type != item.type) {
                                continue;
                            }
                        }
                        break;
                    }
                }
                if (find) break;
            }
        }

        /**
         * Sets both calculating flags before building the six sets with zero sizes, so the rows
         * show the calculating state until startSizeUpdatingTask fills real sizes.
         */
        protected void initSelectionSet() {
            mIsCalculatingBaseSize = true;
            mIsCalculatingSdDataSize = true;
            ArrayList<BRItem> sysapps = new ArrayList<BRItem>();
            ArrayList<BRItem> userapps = new ArrayList<BRItem>();

            PackageManager pm = getActivity().getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);

            //move miui home to the end of the list so it is transferred last
            BRItem miuiHomeBR = null;
            // Each pair is a package and a feature code; the settings entry with feature 3 and
            // every email entry are skipped, and only packages present on this device are kept.
            for (Pair<String, Integer> item : Customization.SYSAPP_BRITEMS) {
                if ((item.first.equals("com.android.settings") && item.second == 3)
                || (item.first.equals("com.android.email"))) {
                    continue;
                }
                BRItem br = new BRItem(SelectionSetItem.TYPE_SYSDATA);
                br.packageName = item.first;
                br.feature = item.second;

                br.bakFileSize = 0;
                br.totalSize = br.bakFileSize;
                // -1 marks an SD data size that is not known yet.
                br.transingSdTotalSize = -1;

                if (Utils.isPkgExist(pm, br.packageName)) {
                    if (br.packageName.equals("com.miui.home")){
                        miuiHomeBR = br;
                    } else {
                        sysapps.add(br);
                    }
                }
            }
            if (miuiHomeBR != null){
                sysapps.add(miuiHomeBR);
            }
            mItems.add(new SelectionSetItem(SelectionSetItem.TYPE_SYSDATA, true, sysapps));

            // User apps are installed packages that are not system apps, have a uid of at least
            // FIRST_APPLICATION_UID, and are not this app itself.
            for (PackageInfo info : packages) {
                if (info.applicationInfo == null) continue;
                if (Utils.isSystemApp(getActivity(), info.applicationInfo.packageName)) continue;
                if (info.applicationInfo.uid < android.os.Process.FIRST_APPLICATION_UID) continue;
                if (info.applicationInfo.packageName.equals(
                        getActivity().getApplicationInfo().packageName)) {
                    continue;
                }

                BRItem br = new BRItem(SelectionSetItem.TYPE_USERAPP);
                br.packageName = info.packageName;
                br.feature = -1;

                br.bakFileSize = 0;
                br.totalSize = br.bakFileSize;
                userapps.add(br);
            }

            mItems.add(new SelectionSetItem(SelectionSetItem.TYPE_USERAPP, true, userapps));
            // File sets start empty; the size task fills them from the service's file lists.
            mItems.add(new SelectionSetItem(SelectionSetItem.TYPE_IMAGE, true, new ArrayList<BRItem>()));
            mItems.add(new SelectionSetItem(SelectionSetItem.TYPE_AUDIO, true, new ArrayList<BRItem>()));
            mItems.add(new SelectionSetItem(SelectionSetItem.TYPE_VIDEO, true, new ArrayList<BRItem>()));
            mItems.add(new SelectionSetItem(SelectionSetItem.TYPE_DOC, true, new ArrayList<BRItem>()));
            startSizeUpdatingTask();
        }

        /**
         * The background part waits for the service and fills app sizes and file lists;
         * onPostExecute then runs on the UI thread to drop empty file sets, read initial SD sizes
         * and refresh the header.
         */
        private void startSizeUpdatingTask() {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Context context = getActivity();
                    // Nothing is computed if the fragment has already been detached.
                    if (context == null) return null;

                    // Blocks this worker thread until onServiceConnected sets mTransService; the
                    // loop rechecks after every wakeup, including one caused by an interrupt.
                    synchronized (mServiceSyncer) {
                        while (mTransService == null) {
                            try {
                                mServiceSyncer.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    mMaxAppDataSize1 = 0;
                    mMaxAppDataSize = 0;

                    for (SelectionSetItem item : mItems) {
                        if (item.type == SelectionSetItem.TYPE_USERAPP || item.type == SelectionSetItem.TYPE_SYSDATA) {
                            for (BRItem r : item.allDataSet) {
                                ITransFileService service = mTransService;
                                if (service != null) {
                                    try {
                                        // An app's size is its predicted APK size plus data size;
                                        // a running top two is kept, so sizes 50, 80, 30 in that
                                        // order end with mMaxAppDataSize 80 and mMaxAppDataSize1
                                        // 50.
                                        r.bakFileSize = service.getPredictedApkSize(r.packageName)
                                                + service.getPredictedDataSize(r.packageName);
                                        r.totalSize = r.bakFileSize;
                                        if (r.totalSize > mMaxAppDataSize) {
                                            mMaxAppDataSize1 = mMaxAppDataSize;
                                            mMaxAppDataSize = r.totalSize;
                                        } else if (r.totalSize > mMaxAppDataSize1) {
                                            mMaxAppDataSize1 = r.totalSize;
                                        }
                                    } catch (RemoteException e) {
                                        Log.e(TAG, "RemoteException", e);
                                    }
                                } else {
                                    // If the service disconnected mid-loop, the rest of this set
                                    // keeps its zero sizes.
                                    break;
                                }
                            }
                        } else {
                            // File sets are keyed by "files_for_backup_" plus the set type; the
                            // service prediction for that key runs before BigDataTranser reads the
                            // matching file list.
                            String modeFlag = "files_for_backup_" + item.type;
                            if (mTransService == null) return null;

                            try {
                                mTransService.getPredictedMediaSize(modeFlag);
                            } catch (RemoteException e) {
                                Log.e(TAG, "RemoteException", e);
                            }

                            ArrayList<String> files = BigDataTranser.getListFiles(context, modeFlag);
                            if (files != null) {
                                for (String f : files) {
                                    try {
                                        // Each entry is a JSON string with path and size and
                                        // becomes one BRItem; a malformed entry is logged and
                                        // skipped.
                                        JSONObject jo = new JSONObject(f);
                                        String path = jo.getString("path");
                                        long size = jo.getLong("size");
                                        BRItem r = new BRItem(item.type);
                                        r.packageName = "files_for_backup";
                                        r.bakFilePath = path;
                                        r.totalSize = size;
                                        item.allDataSet.add(r);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Every file in the set is selected once loaded.
                            item.selectAllIndexes();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    mIsCalculatingBaseSize = false;
                    super.onPostExecute(aVoid);

                    //remove empty file datasets
                    for (int i = mItems.size() - 1; i >= 0; i--) {
                        SelectionSetItem item = mItems.get(i);
                        if ((item.type == SelectionSetItem.TYPE_IMAGE
                                || item.type == SelectionSetItem.TYPE_AUDIO
                                || item.type == SelectionSetItem.TYPE_VIDEO
                                || item.type == SelectionSetItem.TYPE_DOC)
                                && item.allDataSet.size() == 0) {
                            mItems.remove(i);
                        }
                    }
                    notifyDataSetChanged();

                    // Initial SD data size per app is queried synchronously here; without a
                    // service it is 0, and a RemoteException leaves -1.
                    for (SelectionSetItem item : mItems) {
                        if (item.type == SelectionSetItem.TYPE_SYSDATA
                                || item.type == SelectionSetItem.TYPE_USERAPP) {
                            for (BRItem r : item.allDataSet) {
                                long size = -1;
                                try {
                                    if (mTransService == null) {
                                        size = 0;
                                    } else {
                                        size = mTransService.getAppSdDataSize(r.packageName);
                                    }
                                } catch (RemoteException e) {
                                    Log.e(TAG, "RemoteException", e);
                                }
                                r.transingSdTotalSize = size;
                            }
                        }
                    }

                    try {
                        // SD calculation stays on only while the service reports it unfinished; a
                        // RemoteException leaves the flag as it was.
                        mIsCalculatingSdDataSize = mTransService != null
                                && !mTransService.isAppSdDataSizeDone();
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException", e);
                    }

                    // Runs after the flags change so the header leaves the base-calculating state.
                    updateTotalSelectedSize(getSelectBRItemsSize());
                }
            }.execute();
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
            return 0;
        }

        /**
         * Binds one row: label, a detail icon only for the two app sets, check state, then either
         * the calculating label or selected size and count; while disconnected the views are only
         * disabled.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (getActivity() == null) return null;

            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater)getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.trans_select_item, null);
                holder.mItemCheck = (CheckBox)convertView.findViewById(R.id.data_item_cb);
                holder.mItemCount = (TextView)convertView.findViewById(R.id.data_count);
                holder.mItemType = (TextView)convertView.findViewById(R.id.data_type);
                holder.mItemSize = (TextView)convertView.findViewById(R.id.data_size);
                holder.mItemDetail = (ImageView)convertView.findViewById(R.id.data_detail);
                holder.mItemDivider = (TextView)convertView.findViewById(R.id.txv_divider);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            final SelectionSetItem item = mItems.get(position);
            // Listeners are set again on every bind because recycled rows move between positions.
            holder.mItemDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remembers the set so that the detail page's result is applied to it in
                    // setSelectedIndexes.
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

            int typeTextId = 0;
            switch (item.type) {
                case SelectionSetItem.TYPE_SYSDATA:
                    typeTextId = R.string.local_select_sysdata;
                    holder.mItemDetail.setVisibility(View.VISIBLE);
                    break;
                case SelectionSetItem.TYPE_USERAPP:
                    typeTextId = R.string.local_select_userapp;
                    holder.mItemDetail.setVisibility(View.VISIBLE);
                    break;
                case SelectionSetItem.TYPE_IMAGE:
                    typeTextId = R.string.local_select_image;
                    holder.mItemDetail.setVisibility(View.GONE);
                    break;
                case SelectionSetItem.TYPE_AUDIO:
                    typeTextId = R.string.local_select_audio;
                    holder.mItemDetail.setVisibility(View.GONE);
                    break;
                case SelectionSetItem.TYPE_VIDEO:
                    typeTextId = R.string.local_select_video;
                    holder.mItemDetail.setVisibility(View.GONE);
                    break;
                case SelectionSetItem.TYPE_DOC:
                    typeTextId = R.string.local_select_doc;
                    holder.mItemDetail.setVisibility(View.GONE);
                    break;
            }

            holder.mItemType.setText(typeTextId);
            holder.mItemCheck.setChecked(item.checked);

            int count = item.getCheckedCount();

            holder.type = item.type;

            if (mState == STATE_DISCONNECTED) {
                holder.mItemCheck.setEnabled(false);
                holder.mItemType.setEnabled(false);
                holder.mItemSize.setEnabled(false);
                holder.mItemDetail.setEnabled(false);
                holder.mItemCount.setEnabled(false);
            } else if (mIsCalculatingBaseSize || mIsCalculatingSdDataSize) {
                holder.mItemCheck.setEnabled(false);
                holder.mItemType.setEnabled(false);
                holder.mItemSize.setEnabled(false);
                holder.mItemDetail.setEnabled(false);
                holder.mItemDivider.setVisibility(View.GONE);
                holder.mItemCount.setVisibility(View.GONE);
                holder.mItemSize.setText(R.string.trans_calculating);
            } else {
                holder.mItemCheck.setEnabled(true);
                holder.mItemType.setEnabled(true);
                holder.mItemSize.setEnabled(true);
                holder.mItemDetail.setEnabled(true);
                holder.mItemCount.setVisibility(View.VISIBLE);
                holder.mItemDivider.setVisibility(View.VISIBLE);
                holder.mItemSize.setText(ExtraTextUtils.formatFileSize(getActivity(),
                        item.getSelectedSize()));
                holder.mItemCount.setText(getResources().getQuantityString(
                        R.plurals.data_item_count, count, count));
            }

            return convertView;
        }

        /**
         * Counts checked items only within checked sets and returns on the first nonzero total;
         * with every set unchecked or empty it returns false.
         */
        private boolean hasDataSelected() {
            int count = 0;
            for (SelectionSetItem set : mItems) {
                count += set.checked ? set.getCheckedCount() : 0;
                if (count != 0) return true;
            }

            return count != 0;
        }

        /**
         * Checking a set selects all its items and unchecking clears its indexes; the top two app
         * sizes are recomputed before the header so the local space check uses the new selection.
         */
        private void toggleItemSelection(int pos) {
            SelectionSetItem item = (SelectionSetItem)getItem(pos);
            item.checked = !item.checked;
            if (item.checked) {
                item.selectAllIndexes();
            } else {
                item.selectedIndexes = null;
            }

            notifyDataSetChanged();
            updateButton(true);
            updateTop2AppSize();
            updateTotalSelectedSize(mIsCalculatingBaseSize ? 0 : getSelectBRItemsSize());
        }

        private void setSelectedIndexes(int[] indexes) {
            if (mCurrentItemPos >= 0 && mCurrentItemPos < mItems.size()) {
                SelectionSetItem item = mItems.get(mCurrentItemPos);
                item.selectedIndexes = indexes;
                // The set ends up checked exactly when getCheckedCount is nonzero, so an empty
                // array from the detail page unchecks it.
                item.checked = item.getCheckedCount() == 0 ? false : true;
                notifyDataSetChanged();
                updateButton(true);
                updateTop2AppSize();
                updateTotalSelectedSize(mIsCalculatingBaseSize ? 0 : getSelectBRItemsSize());
            }
        }

        /**
         * Same running top two as the size task, but only over selected items of checked app sets;
         * the first count entries of selectedIndexes index into allDataSet.
         */
        private void updateTop2AppSize() {
            mMaxAppDataSize1 = 0;
            mMaxAppDataSize = 0;
            for (SelectionSetItem item : mItems) {
                if (item.checked && (item.type == SelectionSetItem.TYPE_USERAPP
                        || item.type == SelectionSetItem.TYPE_SYSDATA)) {
                    int count = item.getCheckedCount();
                    for (int i = 0; i < count; i++) {
                        BRItem r = (BRItem)(item.allDataSet.get(item.selectedIndexes[i]));
                        if (r.totalSize > mMaxAppDataSize) {
                            mMaxAppDataSize1 = mMaxAppDataSize;
                            mMaxAppDataSize = r.totalSize;
                        } else if (r.totalSize > mMaxAppDataSize1) {
                            mMaxAppDataSize1 = r.totalSize;
                        }
                    }
                }
            }
        }

        /**
         * App sets add one BRItem per selected index; a file set with any selection becomes a
         * single "files_for_backup" BRItem whose feature is the set type and whose totalSize is
         * the set's selected size.
         */
        protected ArrayList<BRItem> getSelectedBRItems() {
            ArrayList<BRItem> list = new ArrayList<BRItem>();
            for (SelectionSetItem item : mItems) {
                if (item.checked) {
                    if (item.type == SelectionSetItem.TYPE_SYSDATA
                            || item.type == SelectionSetItem.TYPE_USERAPP) {
                        int count = item.getCheckedCount();
                        for (int i = 0; i < count; i++) {
                            list.add((BRItem)(item.allDataSet.get(item.selectedIndexes[i])));
                        }
                    } else {
                        SelectionSetItem fileSet = item;
                        int fileCount = fileSet.getCheckedCount();
                        if (fileCount > 0) {
                            BRItem fileBr = new BRItem(fileSet.type);
                            fileBr.packageName = "files_for_backup";
                            fileBr.feature = fileSet.type;
                            fileBr.totalSize = item.getSelectedSize();
                            list.add(fileBr);
                        }
                    }
                }
            }
            return list;
        }

        /**
         * Sum of getSelectedSize over every set, apps and files alike; this is the total shown in
         * the header.
         */
        private long getSelectBRItemsSize() {
            long size = 0;
            for (SelectionSetItem item : mItems) {
                size += item.getSelectedSize();
            }

            return size;
        }

        /**
         * Total over all items, shown in the tip while SD sizes are still being calculated.
         */
        private long getAllItemCalculatingSize() {
            long size = 0;
            for (SelectionSetItem item : mItems) {
                size += item.getAllCalculatingSize();
            }

            return size;
        }

        /**
         * Total over selected items, shown in the header during partial SD updates.
         */
        private long getSelectCalculatingSize() {
            long size = 0;
            for (SelectionSetItem item : mItems) {
                size += item.getSelectedCalculatingSize();
            }

            return size;
        }

        /**
         * True once SD calculation is over; before that, true only if each app set reports its
         * selected SD sizes accurate, stopping at the first that does not.
         */
        private boolean isSelectedItemAccurate() {
            if (!mIsCalculatingSdDataSize) {
                return true;
            } else {
                boolean accurate = true;
                for (SelectionSetItem item : mItems) {
                    if (item.type == SelectionSetItem.TYPE_SYSDATA
                            || item.type == SelectionSetItem.TYPE_USERAPP) {
                        accurate = item.isSelectedSdSizeAccurate();
                        if (!accurate) return accurate;
                    }
                }
                return accurate;
            }
        }

        /**
         * Returns true once SD calculation ends; before that it calls isSelectedSdSizeAccurate on
         * each app set and stops at the first false.
         */
        private boolean isUnSelectedItemAccurate() {
            if (!mIsCalculatingSdDataSize) {
                return true;
            } else {
                boolean accurate = true;
                for (SelectionSetItem item : mItems) {
                    if (item.type == SelectionSetItem.TYPE_SYSDATA
                            || item.type == SelectionSetItem.TYPE_USERAPP) {
                        accurate = item.isSelectedSdSizeAccurate();
                        if (!accurate) return accurate;
                    }
                }
                return accurate;
            }
        }

        /**
         * Sums getUnSelectedSize over the two app sets only.
         */
        private long getUnSelectedSdSize() {
            long size = 0;
            for (SelectionSetItem item : mItems) {
                if (item.type == SelectionSetItem.TYPE_SYSDATA
                        || item.type == SelectionSetItem.TYPE_USERAPP) {
                    size += item.getUnSelectedSize();
                }
            }

            return size;
        }
    }

    /**
     * Created with the thread the fragment is built on, so listener callbacks from binder threads
     * reach the views only through this handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_SD_DATA_SIZE_DONE:
                case MSG_UPDATE_SD_DATA_SIZE:
                    // Partial SD updates are ignored until base sizes are ready, since
                    // onPostExecute then reads every SD size itself.
                    if (mAdapter == null || mIsCalculatingBaseSize) return;
                    boolean finished = msg.arg1 == 1 ? true : false;
                    Pair<String, Long> res = (Pair<String, Long>)msg.obj;
                    mAdapter.setSdDataSize(res.first, res.second, finished);
                    // A finished package rechecks whether all SD sizes are done and, once they
                    // are, redraws the rows to re-enable them; the header shows the selected
                    // total, while partial updates show the calculating size.
                    if (finished) {
                        try {
                            mIsCalculatingSdDataSize = !mTransService.isAppSdDataSizeDone();
                            if (!mIsCalculatingSdDataSize) {
                                mAdapter.notifyDataSetChanged();
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException", e);
                        }
                        updateTotalSelectedSize(mAdapter.getSelectBRItemsSize());
                    } else {
                        updateTotalSelectedSize(mAdapter.getSelectCalculatingSize());
                    }
                    break;
                case MSG_PREDICT_SIZE_DONE:
                    // Prediction done on the service side clears both flags at once and redraws
                    // the rows enabled.
                    mIsCalculatingBaseSize = false;
                    mIsCalculatingSdDataSize = false;
                    mAdapter.notifyDataSetChanged();
                    updateTotalSelectedSize(mAdapter.getSelectBRItemsSize());
                    break;
                case MSG_REMOTE_DISCONNECTED:
                    // mState is already disconnected here, so this call only restyles the tip and
                    // swaps the action button for cancel.
                    updateTotalSelectedSize(0);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private ServiceConnection mTransServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assignment, listener registration and notify happen under mServiceSyncer so the size
            // task blocked in wait sees the service once it wakes.
            synchronized (mServiceSyncer) {
                mTransService = ITransFileService.Stub.asInterface(service);
                try {
                    mTransService.registerTransFileServiceListener(mTransListener);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException", e);
                }
                mServiceSyncer.notify();
            }
            Log.v(TAG, "mTransServiceConnection onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(TAG, "TransService onServiceDisconnected");
            // Later steps that check mTransService for null then skip the service.
            mTransService = null;
        }
    };

    /**
     * Only three callbacks act: remote disconnection, SD size progress and prediction completion;
     * every other callback does nothing.
     */
    private ITransFileServiceListener.Stub mTransListener = new ITransFileServiceListener.Stub() {
        @Override
        public void onDeviceReady(String name, int port) throws RemoteException {
        }

        @Override
        public void onDevicesChanged(TransDeviceInfo[] devices) throws RemoteException {
        }

        @Override
        public void onConnectRetied(int time) throws RemoteException {
        }

        @Override
        public void onConnectFailed(int err) throws RemoteException {
        }

        @Override
        public void onRemoteDeviceConnected() throws RemoteException {
        }

        @Override
        public void onRemoteDeviceDisconnected() throws RemoteException {
            Log.v(TAG, "onRemoteDeviceDisconnected");
            // mState is written on the binder thread, and the message then refreshes the page in
            // the disconnected style.
            mState = STATE_DISCONNECTED;
            mHandler.sendEmptyMessage(MSG_REMOTE_DISCONNECTED);
        }

        @Override
        public void onTransFileProgressChange(int idx, int total, String path,
                String name, long progress, long max) throws RemoteException {
        }

        @Override
        public void onAppSdDataSizeGot(List<TransSizeProgressItem> appSizeList) throws RemoteException {
            // Each entry becomes its own message; all pending partial messages are removed first,
            // so at most the latest partial update waits in the queue while finished ones are
            // never dropped here.
            for (TransSizeProgressItem item : appSizeList) {
                String pkg = item.mCurPkg;
                long size = item.mCurSize1;
                boolean finished = item.mCurPkgDone;
                mHandler.removeMessages(MSG_UPDATE_SD_DATA_SIZE);
                int msgId = finished ? MSG_UPDATE_SD_DATA_SIZE_DONE : MSG_UPDATE_SD_DATA_SIZE;
                // arg1 carries the finished flag read back in handleMessage.
                mHandler.obtainMessage(msgId,
                        finished ? 1 : 0, 0, new Pair(pkg, size)).sendToTarget();
            }
        }

        @Override
        public void onPredictSizeDone() throws RemoteException {
            Log.e(TAG, "onPredictSizeDone");
            mHandler.sendEmptyMessage(MSG_PREDICT_SIZE_DONE);
        }

        @Override
        public void onAppSizeGot(List<TransSizeProgressItem> appSizeList) throws RemoteException {
        }

        @Override
        public void onMediaSizeGot(List<TransSizeProgressItem> mediaList) throws RemoteException {
        }

        @Override
        public void onSwitchingWifi5G() throws RemoteException {
        }

        @Override
        public void onSwitchedWifi5G() throws RemoteException {
        }

        @Override
        public void onApStartError() throws RemoteException {
        }

        @Override
        public void onHostApCreated(String ssid) throws RemoteException {
        }
    };

    /**
     * Starting the service before binding keeps it running beyond this binding; mTransService
     * arrives later through the connection callback.
     */
    private void bindTransFileService() {
        Log.v(TAG, "bindTransFileService");
        Context context = getActivity();
        Intent i = new Intent();
        i.setClassName("com.miui.backup",
                "com.miui.backup.service.TransFileService");
        context.startService(i);
        context.bindService(i, mTransServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Acts only while a service is held: unless the page is transing it aborts and stops the
     * service's work, then unregisters the listener and unbinds; getActivity must still return the
     * activity here.
     */
    private void unbindTransFileService() {
        Log.v(TAG, "unbindTransFileService mState = " + mState);
        if (mTransService != null) {
            try {
                if (mState != STATE_TRANSING) {
                    Log.v(TAG, "unbindTransFileService" + "abortTrans and stopAll");
                    mTransService.abortTrans();
                    mTransService.stopAll(0);
                }
                mTransService.unregisterTransFileServiceListener(mTransListener);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e);
            }
            getActivity().unbindService(mTransServiceConnection);
            mTransService = null;
        }
    }

    /**
     * Sends the set's selected indexes and full dataset with bakfiles type 3; the class loader
     * lets the BRItem parcelables be read back.
     */
    private void showDetail(SelectionSetItem item) {
        Bundle args = new Bundle();
        args.putInt("extra_bakfiles_type", 3);
        args.putIntArray("extra_selected_indexes", item.selectedIndexes);
        args.putParcelableArrayList("extra_all_dataset", item.allDataSet);
        args.setClassLoader(BRItem.class.getClassLoader());
        startDetailPage(args);
    }

    /**
     * enable can only veto; the button is on only when nothing is being calculated, something is
     * selected and the page is not disconnected.
     */
    private void updateButton(boolean enable) {
        mAction.setEnabled(enable && !mIsCalculatingBaseSize
                && mAdapter.hasDataSelected()
                && mState != STATE_DISCONNECTED
                && !mIsCalculatingSdDataSize);
    }

    /**
     * size is a byte count chosen by the caller (0, the selected total or the calculating total);
     * the tip, its color and the button come from state and space checks, not from size.
     */
    public void updateTotalSelectedSize(float size) {
        Activity a = getActivity();

        if (a != null) {
            long spaceLeft = SysUtils.getAvailableStorageSpace();

            // local space needed to cache the two largest selected apps
            long sdSpaceNeeded = mMaxAppDataSize + mMaxAppDataSize1;
            // Local need is the top two app sizes, at least the second plus 31457280 and at least
            // 62914560, plus 2097152; e.g. one app of 20,000,000 gives 62,914,560 + 2,097,152 =
            // 65,011,712 bytes.
            if (mMaxAppDataSize1 + 31457280L > sdSpaceNeeded) {
                sdSpaceNeeded = mMaxAppDataSize1 + 31457280L;
            }

            if (62914560L > sdSpaceNeeded) {
                sdSpaceNeeded = 62914560L;
            }

            // With no app size known only the 2097152-byte margin is required.
            if (mMaxAppDataSize == 0 && mMaxAppDataSize1 == 0) sdSpaceNeeded = 0;
            sdSpaceNeeded += 2097152L;
            // While disconnected only the tip and buttons change; the size figure keeps its last
            // value.
            if (mState == STATE_DISCONNECTED) {
                mLytSelectDataTitle.setBackgroundColor(0xffe85444);
                mTxtDataTip.setText(R.string.trans_connection_failed);
                updateButton(false);
                mAction.setVisibility(View.GONE);
                mBtnCancel.setVisibility(View.VISIBLE);
            } else {
                // Checks run in order: base calculation, SD calculation, local space, missing
                // adapter, then receiver space; the first match sets the tip.
                if (mIsCalculatingBaseSize) {
                    mLytSelectDataTitle.setBackgroundColor(0xff4cbfa0);
                    mTxtDataTip.setText(R.string.trans_calculating_base_size);
                    updateButton(false);
                } else if (mIsCalculatingSdDataSize) {
                    mLytSelectDataTitle.setBackgroundColor(0xff4cbfa0);
                    String text = getString(R.string.trans_calculating_app_sd_size,
                            BackupUtils.getKMFormat(mAdapter.getAllItemCalculatingSize()));
                    mTxtDataTip.setText(text);
                    updateButton(false);
                } else if (sdSpaceNeeded > spaceLeft) {
                    mLytSelectDataTitle.setBackgroundColor(0xffe85444);
                    String text = getString(R.string.trans_native_no_space,
                            ExtraTextUtils.formatFileSize(getActivity(),
                                    sdSpaceNeeded - spaceLeft));
                    mTxtDataTip.setText(text);
                    updateButton(false);
                } else if (mAdapter == null) {
                    String text = getString(R.string.trans_please_waiting);
                    mTxtDataTip.setText(text);
                    updateButton(false);
                } else {
                    // The receiver needs the selected total plus the largest app again plus
                    // 31457280 and 2097152 bytes; e.g. 500,000,000 selected with a 100,000,000
                    // largest app needs 633,554,432.
                    long needed = mAdapter.getSelectBRItemsSize()
                            + mMaxAppDataSize
                            + 31457280L
                            + 2097152L;
                    if (mRecvSpaceLeft < needed) {
                        mLytSelectDataTitle.setBackgroundColor(0xffe85444);
                        String text = getString(
                                R.string.trans_select_data_no_space,
                                ExtraTextUtils.formatFileSize(getActivity(),
                                        needed - mRecvSpaceLeft));
                        mTxtDataTip.setText(text);
                        updateButton(false);
                    } else {
                        String text = getString(R.string.trans_select_data_tips);
                        mLytSelectDataTitle.setBackgroundColor(0xff4cbfa0);
                        mTxtDataTip.setText(text);
                        updateButton(true);
                    }
                }


                int unit = R.string.size_byte;

                // Each step divides by 1000 once the value exceeds 900, so 1,500,000 bytes becomes
                // 1.5 and shows "1.50" megabytes, and 950 bytes shows "0.95" kilobytes.
                if (size > 900) {
                    unit = R.string.size_kilo_byte;
                    size /= 1000;
                }

                if (size > 900) {
                    unit = R.string.size_mega_byte;
                    size /= 1000;
                }

                if (size > 900) {
                    unit = R.string.size_giga_byte;
                    size /= 1000;
                }

                String sizeStr = "";
                // Fewer decimals as the value grows: two below 10, one below 100, none from 100
                // up.
                if (size == 0) {
                    sizeStr = "0";
                } else if (size < 10) {
                    sizeStr = String.format("%.2f", size);
                } else if (size < 100) {
                    sizeStr = String.format("%.1f", size);
                } else {
                    sizeStr = String.format("%.0f", size);
                }

                mFtvDataSize.setText(sizeStr);
                mTxtDataUnit.setText(unit);
            }
        }
    }
}
