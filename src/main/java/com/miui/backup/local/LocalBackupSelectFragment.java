/*
 * Shows the local backup selection screen: a loading view, then items grouped as
 * messaging/contacts, system apps and user apps, with an action button that starts the backup.
 * initUI creates the adapter over mGroupInfos and starts ScanItemsTask. On a background thread the
 * task refills that same list through updateGroupInfos and fills in names, icons and sizes.
 * onPostExecute then shows the list and refreshes the adapter. The action button checks free
 * storage, then a backup password and the security tips, before doAction opens the progress page
 * and closes this task's activities.
 */
package com.miui.backup.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.miui.backup.BackupLog;
import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.backup.SysUtils;
import com.miui.backup.Utils;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.adapter.BackupDataAdapter;
import com.miui.backup.adapter.DataAdapter;
import com.miui.backup.bean.ChildInfo;
import com.miui.backup.bean.GroupInfo;
import com.miui.backup.service.BRItem;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.MiStatUtils;
import com.miui.backup.widget.SafeToast;

import java.util.ArrayList;
import java.util.List;

import miui.os.Build;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.Fragment;
import miuix.recyclerview.widget.RecyclerView;

public class LocalBackupSelectFragment extends Fragment {
    private static final String TAG = "LocalBackupSelectFragment";

    private Button mActionButton;
    private RelativeLayout mLoadingViewRl;
    private LinearLayout mLoadingViewLl;
    private LinearLayout mBackupList;
    /**
     * Set on the first press while security tips are pending, so the next press goes on to
     * doAction.
     */
    private boolean mHasShowTips = false;
    private Context mContext;

    /**
     * Read once in onViewCreated and compared with the selected items' total size on each button
     * press; it is not refreshed later.
     */
    private long mLocalAvailableStorage;

    /**
     * The adapter holds this same list; updateGroupInfos clears and rebuilds it in place rather
     * than creating a new one.
     */
    private ArrayList<GroupInfo> mGroupInfos = new ArrayList<>();
    private BackupDataAdapter mAdapter;
    /**
     * Kept so onDestroy can cancel a scan that is still running.
     */
    private AsyncTask<Void, Void, Boolean> mScanItemsTask;

    private int mScreenHeight;
    private ActionBar mActionBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onInflateView(final LayoutInflater inflater, final ViewGroup container,
                                    final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_select_backup_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
        // Read after initUI has started the scan; the button cannot be enabled before the scan
        // selects items, so the value is ready by the first press.
        mLocalAvailableStorage = SysUtils.getAvailableStorageSpace();
        mScreenHeight = AppUtils.getScreenHeight(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mScanItemsTask != null) {
            // cancel(false) does not interrupt the thread; doInBackground only stops because it
            // checks isCancelled before each item.
            mScanItemsTask.cancel(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onViewCreated, so the posted layout code in initUI may see mActionBar still
        // null and then leaves the margin unchanged.
        mActionBar = ((AppCompatActivity) getActivity()).getAppCompatActionBar();
    }

    private void initUI(View view) {
        mBackupList = view.findViewById(R.id.ll_backup_list);
        mLoadingViewLl = view.findViewById(R.id.ll_backup_loading);
        mLoadingViewRl = view.findViewById(R.id.rl_backup_loading);

        // The list stays hidden until ScanItemsTask.onPostExecute swaps it with the loading view.
        mBackupList.setVisibility(View.GONE);
        mLoadingViewRl.setVisibility(View.VISIBLE);

        // Center the loading view vertically below the action bar
        mLoadingViewLl.post(() -> {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mLoadingViewLl.getLayoutParams();
            if (params != null && mActionBar != null) {
                // Example: screen 2400, loading view 400 and action bar 200 give a top margin of
                // (2400 - 400) / 2 - 200 = 800.
                params.topMargin = ((mScreenHeight - mLoadingViewLl.getHeight()) / 2 - mActionBar.getHeight());
                mLoadingViewLl.setLayoutParams(params);
            }
        });


        TextView remindDescription = view.findViewById(R.id.remind_description);
        remindDescription.setText(LocalBackupSelectFragment.getRemindDescription(mContext));
        // Without LinkMovementMethod the ClickableSpan from getRemindDescription would not respond
        // to taps.
        remindDescription.setMovementMethod(LinkMovementMethod.getInstance());
        RecyclerView recyclerView = view.findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter is created only once per fragment instance, so a recreated view reuses the
        // existing adapter and its selection state.
        if (mAdapter == null) {
            mAdapter = new BackupDataAdapter(mContext, mGroupInfos);
            mAdapter.setCallback(new DataAdapter.Callback() {
                @Override
                public void onSelectStateChange() {
                    updateActionButtonEnable();
                }

                @Override
                public void onRequestUsageStatePermission() {
                }
            });
            // The list is still empty here, so the real selection happens again in onPostExecute
            // once the groups are filled.
            mAdapter.selectAllGroup();
        }
        mAdapter.setHasStableIds(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(mAdapter);

        mActionButton = view.findViewById(R.id.action_button);
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the backup with a toast when the selected size is larger than the free
                // space read in onViewCreated.
                if (mAdapter.getSelectBRItemsSize() > mLocalAvailableStorage) {
                    SafeToast.makeText(getActivity(), R.string.not_enough_storage_tips, Toast.LENGTH_SHORT).show();
                    return;
                }
                onAction();
            }
        });
        updateActionButtonEnable();
        mScanItemsTask = new ScanItemsTask();
        mScanItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onAction() {
        // An existing backup password blocks the backup and shows a dialog about it instead.
        if (AppUtils.hasBackupPassword()) {
            AppUtils.showCancelBackupPasswordDialog(mContext, R.string.dialog_backup_password_backup_tips);
        } else {
            // On the first backup attempt with security tips pending, only mark the tips as shown.
            if (Utils.needToShowSecurityTips() && !mHasShowTips) {
                mHasShowTips = true;
            } else {
                // Reached when no security tips are needed, or on any later press after
                // mHasShowTips was set.
                doAction();
            }
        }
    }

    private void doAction() {
        MiStatUtils.recordCountEvent("backup_local_backup_button");
        MiStatUtils.recordBackupSelectType("backup_local_backup_select", mGroupInfos);
        switchToProgressPage(mAdapter.getSelectedBRItems());
        // Called after startActivity, so the progress page is already launched when every activity
        // in this task finishes.
        finishAllActivities();
    }

    private void switchToProgressPage(ArrayList<BRItem> items) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ProgressPageActivity.class);
        // Lets the receiving side unparcel the BRItem list in extra_items with the class loader
        // that defines BRItem.
        intent.setExtrasClassLoader(BRItem.class.getClassLoader());
        intent.putExtra("extra_from_select_page", true);
        intent.putExtra("extra_items", items);
        intent.putExtra("extra_type", 1);
        intent.putExtra("extra_is_backup", true);
        // The title is passed as a string resource id, and the tablet gets its own wording.
        intent.putExtra("extra_title", Build.IS_TABLET ? R.string.new_local_tab_backup_pad : R.string.new_local_tab_backup);
        startActivity(intent);
        if (Build.IS_TABLET) {
            // On tablets the switch to the progress page runs with no transition animation.
            activity.overridePendingTransition(0, 0);
        }
    }

    private void finishAllActivities() {
        if (getActivity() != null) {
            getActivity().finishAffinity();
        }
    }


    private void updateGroupInfos() {
        // Runs on the scan thread and rebuilds the three groups from scratch on each call.
        mGroupInfos.clear();
        ArrayList<ChildInfo> mmsContactsItems = new ArrayList<>();
        ArrayList<ChildInfo> sysAppItems = new ArrayList<>();
        ArrayList<ChildInfo> userAppItems = new ArrayList<>();

        final PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> pkgInfoList = pm.getInstalledPackages(0);
        for (Pair<String, Integer> item : Customization.SYSAPP_BRITEMS) {
            // A null pair means the item is not usable on this device, so it gets no entry.
            Pair<String, Integer> pair = Utils.compatitePkgAndFeature(pm, item);
            if (pair == null)
                continue;

            ChildInfo tmpItem = new ChildInfo(1);
            tmpItem.packageName = pair.first;
            tmpItem.feature = pair.second;

            // Skip not supported apps on Pad.
            if (AppUtils.isPadDisableApps(tmpItem.packageName))
                continue;

            // Messaging and contacts items get no size here; ScanItemsTask fills it in later
            // through AppUtils.updateItemTotalSize.
            if (AppUtils.isMmsContactsApp(tmpItem.packageName, tmpItem.feature)) {
                mmsContactsItems.add(tmpItem);
            } else {
                tmpItem.totalSize = Utils.predictTotalSize(pm, tmpItem.packageName);
                tmpItem.bakFileSize = tmpItem.totalSize;
                // A negative predicted size is taken to mean the package is missing, so the item
                // is logged and dropped.
                if (tmpItem.totalSize >= 0) {
                    sysAppItems.add(tmpItem);
                } else {
                    BackupLog.w(TAG, "app " + tmpItem.packageName + " may not exist");
                }
            }
        }


        for (PackageInfo p : pkgInfoList) {
            if (Utils.isBRUserApp(mContext, p)) {
                ChildInfo tmpItem = new ChildInfo(2);
                tmpItem.packageName = p.packageName;

                // Skip not supported apps on Pad.
                if (AppUtils.isPadDisableApps(tmpItem.packageName)) {
                    continue;
                }

                // Apps that Customization marks as skip-data get feature 100, and all other user
                // apps get 102.
                if (Customization.isSkipDataApp(p.packageName)) {
                    tmpItem.feature = 100;
                } else {
                    tmpItem.feature = 102;
                }
                Pair<Long, Long> sizes = Utils.getPackageSize(mContext, pm, tmpItem.packageName, false);
                // The two package sizes are summed only when both are known; otherwise the
                // predicted size is used, and the app is kept even if that prediction is negative.
                if (sizes.first >= 0 && sizes.second >= 0) {
                    tmpItem.totalSize = sizes.first + sizes.second;
                } else {
                    tmpItem.totalSize = Utils.predictTotalSize(pm, tmpItem.packageName);
                }
                userAppItems.add(tmpItem);
            }
        }

        // Groups are added in a fixed order (13 messaging/contacts, 1 system apps, 6 user apps),
        // and the adapter shows them in that order.
        mGroupInfos.add(new GroupInfo(13, mmsContactsItems));
        mGroupInfos.add(new GroupInfo(1, sysAppItems));
        mGroupInfos.add(new GroupInfo(6, userAppItems));
        for (GroupInfo groupInfo : mGroupInfos) {
            // Groups stay marked as scanning until onPostExecute clears the flag after names and
            // icons are loaded.
            groupInfo.isScanning = true;
        }
    }

    private void updateActionButtonEnable() {
        // Called at setup, on every selection change and after the scan, so the button is enabled
        // only while at least one item is selected.
        boolean dataSelected = mAdapter.hasDataSelected();
        mActionButton.setEnabled(dataSelected);
    }

    private static CharSequence getRemindDescription(final Context context) {
        String linkHint = context.getString(R.string.new_local_click_to_jump);
        // The detail string is formatted with 1, the link text and 2 as its three arguments.
        String hint = String.format(context.getResources()
                .getString(R.string.new_local_detail_description), 1, linkHint, 2);
        // The clickable span covers the first place where the link text occurs in the formatted
        // hint.
        int linkStart = hint.indexOf(linkHint);
        int linkEnd = linkStart + linkHint.length();
        SpannableStringBuilder builder = new SpannableStringBuilder(hint);
        builder.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                MiStatUtils.recordCountEvent("backup_local_link");
                // Tapping the link starts the activity for this action through the context passed
                // in.
                Intent intent = new Intent("miui.intent.backup.PC_HOME_ACTIVITY");
                context.startActivity(intent);
            }
        }, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }


    private class ScanItemsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns false when the fragment is not attached, which skips all scanning.
            if (mContext == null) {
                return false;
            }
            BackupLog.i(TAG, "ScanItemsTask, doInBackground.");
            updateGroupInfos();
            for (GroupInfo groupInfo : mGroupInfos) {
                for (ChildInfo item : groupInfo.getItems()) {
                    // Only the inner loop breaks, so after a cancel each remaining group is still
                    // visited but no further items are loaded.
                    if (isCancelled())
                        break;

                    // Sizes for messaging and contacts items are computed here because
                    // updateGroupInfos skips them, and bakFileSize is set to the same value.
                    if (AppUtils.isMmsContactsApp(item.packageName, item.feature)) {
                        AppUtils.updateItemTotalSize(mContext, item);
                        item.bakFileSize = item.totalSize;
                    }
                    // Names and icons load off the main thread because each item needs package
                    // lookups.
                    item.appName = AppUtils.getBRItemAppName(mContext, item);
                    item.appIcon = Utils.getIconByPackageName(mContext, item.packageName);
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            BackupLog.i(TAG, "ScanItemsTask, onPostExecute.");
            // Runs on the main thread, whether or not doInBackground scanned anything.
            mBackupList.setVisibility(View.VISIBLE);
            mLoadingViewRl.setVisibility(View.GONE);
            for (GroupInfo groupInfo : mGroupInfos) {
                groupInfo.isScanning = false;
                // The messaging/contacts group is selected on its own before selectAllGroup
                // selects every group.
                if (groupInfo.isMmsContacts()) {
                    mAdapter.selectGroup(groupInfo);
                }
            }
            if (mAdapter != null) {
                // Hands the adapter the refilled group list, selects every group, and redraws the
                // whole list.
                mAdapter.setGroupInfos(mGroupInfos);
                mAdapter.selectAllGroup();
                mAdapter.notifyDataSetChanged();
            }
            updateActionButtonEnable();
        }

    }
}
