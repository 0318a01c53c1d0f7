/*
 * Lets the user pick which items of a NAS backup to restore, then hands the chosen items to the
 * progress page. onCreate fetches the backup descriptor from LargeDataHolder. initUI builds the
 * adapter while a background thread turns the descriptor's packages into grouped rows, which are
 * handed to the adapter on the UI thread with every group selected. A tap on the action button
 * checks the NAS connection and free storage, then onAction and doAction run a chain of checks
 * (backup password, chat-app tips dialog, permissions, busy services) before switchToProgressPage
 * starts the restore. Open dialogs, the required size and each group's children survive recreation
 * through onSaveInstanceState and are applied again in initUI.
 */
package com.miui.backup.nas;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.miui.backup.BackupApp;
import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.backup.StorageUtils;
import com.miui.backup.Utils;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.adapter.DataAdapter;
import com.miui.backup.adapter.RestoreDataAdapter;
import com.miui.backup.bean.BRServiceDataHolder;
import com.miui.backup.bean.ChildInfo;
import com.miui.backup.bean.GroupInfo;
import com.miui.backup.bean.LargeDataHolder;
import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.service.BRItem;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.DeviceUtils;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.MiStatUtils;
import com.miui.backup.utils.PermissionUtils;
import com.miui.backup.widget.OnMultiClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import miui.os.Build;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.ProgressDialog;
import miuix.recyclerview.widget.RecyclerView;

public class NASRestoreSelectActivity extends NASBaseActivity {
    /**
     * Bundle keys written by onSaveInstanceState and read back in initUI to reopen the tips dialog
     * and the low-storage dialog, the latter with its byte count.
     */
    private static final String KEY_IS_SHOW_TIPS_DIALOG = "isShowTipsDialog";
    private static final String KEY_IS_SHOW_LOW_MEMORY_DIALOG = "isShowLowMemDialog";
    private static final String KEY_LOW_MEMORY_SIZE = "isLowMemorySize";

    private static final String TAG = "NASRestoreSelectActivity";

    private Button mActionButton;
    private RestoreDataAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private CountDownTimer mCountDownTimer;
    private ProgressDialog mReadingDialog;
    private BackupDescriptor mDescriptor;
    private AlertDialog mTipsAlertDialog;
    /**
     * Free bytes when the activity is constructed; the action button's click handler refreshes it
     * before each comparison.
     */
    private long mSpaceLeft = StorageUtils.getAvailableStorageSpace();
    private Context mContext;
    private AlertDialog mLowStorageAlertDialog;
    /**
     * Bytes the last low-storage check required (selected data plus headroom), kept so the
     * dialog's message can be rebuilt after recreation.
     */
    private long mLowMemorySize = 0;

    private Comparator<BRItem> mSortDescComparator = new Comparator<BRItem>() {
        @Override
        public int compare(BRItem o1, BRItem o2) {
            return 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(TAG, "onCreate");
        // Kept so the low-storage dialog's click listener can check the cleanup intent against
        // this activity.
        mContext = NASRestoreSelectActivity.this;
        setContentView(R.layout.new_select_restore_list);
        String[] requestPermissions = PermissionUtils.getRestorePermissions(getApplicationContext());
        // Permissions are requested only when both helpers return true for the restore permission
        // set; request code 1008 is the same one doScheduled by doAction.
        if (PermissionUtils.canRequestPermission(getApplicationContext())
                && PermissionUtils.checkSelfPermission(this, requestPermissions)) {
            PermissionUtils.requestPermissions(this, requestPermissions, 1008);
        }
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            String dir = extras.getString("extra_descriptor_dir", null);
            // The intent carries only a directory string, which is used as the key to fetch the
            // full descriptor from LargeDataHolder. Without extras mDescriptor stays null and
            // generateInfoItems produces no groups.
            mDescriptor = (BackupDescriptor) LargeDataHolder.getInstance().getData(dir);
        }
        initUI(savedInstanceState);
    }

    private void setButtonMargin(Button actionButton) {
        // Picks the base spacing handed to AppUtils: one size for tablets in landscape, another
        // for tablets in portrait, a third for phones.
        if (Build.IS_TABLET) {
            if (DeviceUtils.isLandOrientation(this)) {
                AppUtils.getNavigationBarHeight(this, actionButton, getResources().getDimensionPixelSize(R.dimen.dp_16));
            } else {
                AppUtils.getNavigationBarHeight(this, actionButton, getResources().getDimensionPixelSize(R.dimen.dp_36));
            }
        } else {
            AppUtils.getNavigationBarHeight(this, actionButton, getResources().getDimensionPixelSize(R.dimen.dp_28));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both dialogs are dismissed here; the tips path also cancels its countdown so it cannot
        // touch the button after the activity is gone.
        showLowStorageDialog(false, 0);
        Glide.get(BackupApp.getAppContext()).clearMemory();
        // Glide's disk cache must be cleared off the main thread, so it runs on a new thread,
        // while the memory cache is cleared right away.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(BackupApp.getAppContext()).clearDiskCache();
            }
        }).start();
        showTipsDialog(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void initUI(Bundle savedInstanceState) {
        LogUtils.d(TAG, "initUI");
        mActionButton = findViewById(R.id.action_button);
        mRecyclerView = findViewById(R.id.recycler_list);
        setButtonMargin(mActionButton);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
        // The adapter is created synchronously before the worker starts, so setHasStableIds and
        // setAdapter below, and the worker's posted runnables, always find it non-null. Its list
        // starts empty and is filled by generateInfoItems.
        if (mAdapter == null) {
            initAdapterData(groupInfos);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    asyncInitData(groupInfos);
                    // Both runnables are posted from the worker in order: asyncInitData's runnable
                    // selects every group first, and only afterwards does this one replace
                    // children with the saved ones, so restored selections win.
                    if (savedInstanceState != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setSelectData(savedInstanceState, groupInfos);
                                mAdapter.notifyDataSetChanged();
                                updateActionButtonEnable();
                            }
                        });
                    }
                }
            }).start();
            // On recreation the reading dialog is skipped, since the list is rebuilt and saved
            // selections reapplied without the prompt.
            if (savedInstanceState == null) {
                showReadingDialog(true);
            }
        } else {
            // When an adapter already exists a new one is still made over the same group list,
            // everything is selected, then the saved children overwrite it.
            if (savedInstanceState != null) {
                initAdapterData(mAdapter.mGroupInfos);
                mAdapter.selectAllGroup();
                setSelectData(savedInstanceState, mAdapter.mGroupInfos);
            }
        }
        mAdapter.setHasStableIds(true);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mAdapter);
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the NAS link is down only the disconnect dialog appears; no size check or
                // restore starts.
                if (DistFileClientService.getInstance().mNASisConnected) {
                    // keep 1 GB of headroom on top of the selected data
                    long required = getNasRestoreNeedStorage() + 1000*1000*1000;
                    // The free space is read again on every tap, so space freed through the
                    // cleanup dialog is counted right away.
                    mSpaceLeft = StorageUtils.getAvailableStorageSpace();
                    // Example: 3 GB selected with a largest item of 2 GB needs 3+2+1 = 6 GB; with
                    // 5 GB free the low-storage dialog opens showing 6 GB. The 1000*1000*1000
                    // literal still fits in an int before being added to the long.
                    long left = mSpaceLeft;
                    if (left < required) {
                        mLowMemorySize = required;
                        // onClick already runs on the UI thread, so this post only defers the
                        // dialog until the handler returns.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLowStorageDialog(true, mLowMemorySize);
                            }
                        });
                    } else {
                        onAction();
                    }
                } else {
                    showDisconnectDialog(true);
                }
            }
        });
        updateActionButtonEnable();
        if (savedInstanceState != null) {
            boolean isShowingTipsDialog = savedInstanceState.getBoolean(KEY_IS_SHOW_TIPS_DIALOG, false);
            if (isShowingTipsDialog) {
                showTipsDialog(true);
            }
        }
        // The low-storage dialog is reopened with the saved size, which is the required amount and
        // not the free space.
        if (savedInstanceState != null) {
            boolean isShowingLowMemDialog = savedInstanceState.getBoolean(KEY_IS_SHOW_LOW_MEMORY_DIALOG, false);
            if (isShowingLowMemDialog) {
                mLowMemorySize = savedInstanceState.getLong(KEY_LOW_MEMORY_SIZE, 0);
                showLowStorageDialog(true, mLowMemorySize);
            }
        }
    }

    /**
     * Required bytes are the total of the selected items plus the single largest selected item, so
     * room for one more copy of the biggest item is counted on top of the data.
     */
    private long getNasRestoreNeedStorage() {
        long maxIntem = mAdapter.getSelectMaxBRItemSize();
        long size = mAdapter.getSelectBRItemsSize();
        size += maxIntem * 1l;
        return size;
    }

    /**
     * Runs on the worker thread: the rows are generated there, and adapter updates, initial full
     * selection, button state and closing the reading prompt are posted back to the UI thread.
     */
    private void asyncInitData(ArrayList<GroupInfo> groupInfos) {
        generateInfoItems(groupInfos);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.setGroupInfos(groupInfos);
                mAdapter.notifyDataSetChanged();
                mAdapter.selectAllGroup();
                updateActionButtonEnable();
                showReadingDialog(false);
            }
        });
    }

    /**
     * Each group looks up its saved key under its category number, then fetches that key's child
     * list from LargeDataHolder. Groups with no stored list keep their current children and
     * expansion state; groups with one take its children and expansion flag and are marked as
     * restored.
     */
    private void setSelectData(Bundle savedInstanceState, ArrayList<GroupInfo> infos) {
        for (int i = 0; i < infos.size(); i++) {
            GroupInfo info = infos.get(i);
            ArrayList<ChildInfo> childInfos = null;
            String key = savedInstanceState.getString(String.valueOf(info.category));
            childInfos = LargeDataHolder.getInstance().getChildInfo(key);
            // The expansion flag key is the category followed by "restore", for example
            // "13restore" for category 13, matching what onSaveInstanceState writes.
            boolean restore = savedInstanceState.getBoolean(String.valueOf(info.category + "restore"), false);
            if (childInfos != null) {
                info.setChildInfos(childInfos);
                info.isExpanded = restore;
                info.isSaveInstanceState = true;
            }
        }
    }

    private void initAdapterData(ArrayList<GroupInfo> groupInfos) {
        mAdapter = new RestoreDataAdapter(this, groupInfos);
        // Every selection change in the list re-evaluates whether the action button is enabled.
        mAdapter.setCallback(new DataAdapter.Callback() {

            @Override
            public void onSelectStateChange() {
                LogUtils.d(TAG, "onSelectStateChange");
                updateActionButtonEnable();
            }

            @Override
            public void onRequestUsageStatePermission() {
            }
        });
    }

    private void showReadingDialog(boolean show) {
        if (show) {
            if (mReadingDialog == null) {
                mReadingDialog = new ProgressDialog(this);
                mReadingDialog.setCancelable(false);
                mReadingDialog.setMessage(getString(R.string.prompt_reading));
            }
            // The prompt is also closed by asyncInitData when loading finishes; this one-second
            // timer closes it sooner or later, whichever comes first, and is not kept for
            // cancelling.
            mReadingDialog.show();
            // dismiss the reading dialog after 1 second at the latest
            new CountDownTimer(1 * 1000, 1000) {
                @Override
                public void onTick(long millis) {
                }

                @Override
                public void onFinish() {
                    if (mReadingDialog != null && mReadingDialog.isShowing()) {
                        mReadingDialog.dismiss();
                    }
                }
            }.start();
        } else {
            if (mReadingDialog != null) {
                mReadingDialog.cancel();
            }
        }
    }

    /**
     * Turns each descriptor package into a ChildInfo row and sorts rows into six lists, which
     * become groups appended to groupInfos in a fixed order. A null descriptor or package list
     * leaves groupInfos empty.
     */
    private void generateInfoItems(ArrayList<GroupInfo> groupInfos) {
        LogUtils.d(TAG, "generateInfoItems");
        ArrayList<ChildInfo> mmsContactsList = new ArrayList<ChildInfo>();
        ArrayList<ChildInfo> appList = new ArrayList<ChildInfo>();
        ArrayList<ChildInfo> otherAppList = new ArrayList<ChildInfo>();
        ArrayList<ChildInfo> chatAppList = new ArrayList<ChildInfo>();
        ArrayList<ChildInfo> filesList = new ArrayList<ChildInfo>();
        ArrayList<ChildInfo> systemFilesList = new ArrayList<ChildInfo>();
        PackageManager pm = getApplicationContext().getPackageManager();

        if (mDescriptor == null || mDescriptor.packages == null) {
            return;
        }

        for (BackupDescriptor.PkgInfo pi : mDescriptor.packages) {
            if (pi != null) {
                // Packages in the customization blacklist never reach the list.
                if (Customization.isInBlackList(pi.packageName, pi.feature)) {
                    continue;
                }
                ChildInfo cf = null;
                // Entries under the files_for_backup package take their row type from the feature
                // and point at a zip in the backup directory named by its suffix type; every other
                // package derives its type from package name and feature.
                if ("files_for_backup".equals(pi.packageName)) {
                    cf = new ChildInfo(pi.feature);

                    String type = Utils.getZipSuffixType("files_for_backup", cf.type);
                    cf.bakFilePath = mDescriptor.path + File.separator + "backup_" + type + ".zip";
                } else {
                    cf = new ChildInfo(Utils.getBRItemType(pi.packageName, pi.feature));
                }

                // Packages without backup files are dropped, so the later isEmpty checks in the
                // app branches always pass.
                if (pi.bakFiles.isEmpty()) {
                    LogUtils.i(TAG, "pi.bakFiles is empty." + pi.packageName);
                    continue;
                }
                // On tablets that cannot place calls, the contacts entry with feature 1 is
                // skipped, and the mms entry is skipped when that package is not installed.
                if (Build.IS_TABLET && !AppUtils.isVoiceCapable(getApplicationContext())
                        && "com.android.contacts".equals(pi.packageName) && 1 == pi.feature) {
                    continue;
                }
                if (Build.IS_TABLET && "com.android.mms".equals(pi.packageName)) {
                    if (!Utils.isPkgExist(getApplicationContext().getPackageManager(), "com.android.mms")) {
                        continue;
                    }
                }

                //br item
                cf.packageName = pi.packageName;
                cf.feature = pi.feature;
                // Packages the helper flags are restored under the security center package with
                // feature 2 instead of their own name.
                if (Utils.needChangePkgAndFeature(pm, cf.packageName)) {
                    cf.packageName = "com.miui.securitycenter";
                    cf.feature = 2;
                }
                cf.totalSize = pi.size;
                // The size of the file actually on disk is preferred, and the size recorded in the
                // descriptor is used when the file is absent (an app's path is only set below).
                File temp = cf.bakFilePath == null ? null : new File(cf.bakFilePath);
                if (temp != null && temp.exists()) {
                    cf.bakFileSize = temp.length();
                } else {
                    cf.bakFileSize = pi.bakFileSize;
                }
                cf.splitApkPath = pi.splitApkFile;
                cf.splitFileSize = pi.splitApkSize;

                //group info & item info
                if ("files_for_backup".equals(cf.packageName)) {
                    cf.localFileList.addAll(pi.bakFiles);
                    // Feature 5 goes to the files group and features 6, 7 and 8 to the
                    // system-files group; any other feature is built but never added to a list.
                    switch (cf.feature) {
                        case 5:
                            filesList.add(cf);
                            break;
                        case 6:
                        case 7:
                        case 8:
                            systemFilesList.add(cf);
                            break;
                        default:
                            break;
                    }
                } else {
                    if (cf.type == 1) {
                        if (!pi.bakFiles.isEmpty()) {
                            // An app's restore file is the last entry of its backup file list,
                            // resolved against the descriptor's directory.
                            cf.bakFilePath = mDescriptor.path + File.separator + pi.bakFiles.get(pi.bakFiles.size() - 1);
                            cf.localFileList.addAll(pi.bakFiles);
                        }
                        cf.appName = AppUtils.getBRItemAppName(getApplicationContext(), cf);
                        // Messaging and contacts entries get type 9 and their own group; other
                        // type-1 rows join the app group.
                        if (AppUtils.isMmsContactsApp(cf.packageName, cf.feature)) {
                            cf.type = 9;
                            mmsContactsList.add(cf);
                        } else {
                            appList.add(cf);
                        }
                    } else if (cf.type == 2) {
                        if (!pi.bakFiles.isEmpty()) {
                            cf.bakFilePath = mDescriptor.path + File.separator + pi.bakFiles.get(pi.bakFiles.size() - 1);
                            cf.localFileList.addAll(pi.bakFiles);
                        }
                        cf.appName = AppUtils.getBRItemAppName(getApplicationContext(), cf);
                        // On non-international builds WeChat and QQ rows form a separate chat
                        // group; type-2 rows otherwise go to the other-apps group, and rows of any
                        // other type are dropped.
                        if (!Build.IS_INTERNATIONAL_BUILD &&
                                (Customization.WECHAT_PKG_NAME.equals(cf.packageName) || Customization.QQ_PKG_NAME.equals(cf.packageName))) {
                            chatAppList.add(cf);
                        } else {
                            otherAppList.add(cf);
                        }
                    }
                }
            }// if pi != null
        }// for

        // Groups are appended in this order with categories 0, 13, 3, 1, 2, 6, skipping any that
        // ended up empty.
        if (!filesList.isEmpty()) {
            groupInfos.add(new GroupInfo(0, filesList));
        }
        if (!mmsContactsList.isEmpty()) {
            groupInfos.add(new GroupInfo(13, mmsContactsList));
        }
        if (!systemFilesList.isEmpty()) {
            groupInfos.add(new GroupInfo(3, systemFilesList));
        }
        if (!appList.isEmpty()) {
            groupInfos.add(new GroupInfo(1, appList));
        }
        if (!chatAppList.isEmpty()) {
            groupInfos.add(new GroupInfo(2, chatAppList));
        }
        if (!otherAppList.isEmpty()) {
            groupInfos.add(new GroupInfo(6, otherAppList));
        }
    }

    private void onAction() {
        // Only scans the selection to learn whether WeChat or QQ is included; those two flags
        // decide whether the tips dialog is required.
        ArrayList<BRItem> items = mAdapter.getSelectedBRItems();
        boolean qq = false;
        boolean wx = false;
        if (!items.isEmpty()) {
            for (BRItem i : items) {
                if (i.packageName.equals(Customization.WECHAT_PKG_NAME)) {
                    wx = true;
                } else if (i.packageName.equals(Customization.QQ_PKG_NAME)) {
                    qq = true;
                }
            }
        }

        // A set backup password blocks the restore with its own dialog; otherwise the tips dialog
        // is shown when the helper reports one of the flagged apps, and only otherwise does the
        // restore proceed at once. The tips dialog's continue button leads to doAction too.
        if (AppUtils.hasBackupPassword()) {
            AppUtils.showCancelBackupPasswordDialog(this, R.string.dialog_backup_password_restore_tips);
        } else if (AppUtils.wechatQQhasInstalledAndUsed(this, qq, wx)) {
            showTipsDialog(true);
        } else {
            doAction();
        }
    }

    private void showTipsDialog(Boolean isShow) {
        LogUtils.d(TAG, "showTipsDialog , isShow: " + isShow);
        // Any existing dialog is dismissed first, so repeated calls never stack two tips dialogs.
        if (mTipsAlertDialog != null) {
            mTipsAlertDialog.dismiss();
        }
        if (isShow) {
            // Requires a non-null descriptor, since the summary embeds its backup date.
            final String message = getString(R.string.restore_tips_dialog_summary, Utils.generateTipsSummaryDate(this, mDescriptor.date));
            mTipsAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.restore_tips_dialog_title)
                    .setMessage(message)
                    .setNegativeButton(R.string.nas_cancel_button, new OnMultiClickListener() {
                        @Override
                        public void onMultiClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton(R.string.continue_restore_button, new OnMultiClickListener() {
                        @Override
                        public void onMultiClick(DialogInterface dialog, int which) {
                            doAction();
                        }
                    }).create();
            mTipsAlertDialog.show();
            final Button positiveButton = mTipsAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            final int currentTextColor = positiveButton.getCurrentTextColor();
            final Drawable positiveBackground = positiveButton.getBackground();
            final Drawable negativeBackground = mTipsAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).getBackground();
            positiveButton.setText(R.string.continue_restore_button);
            // The continue button stays disabled for five seconds while it shows the remaining
            // seconds in the failure colour over the cancel button's background; the original
            // colour and background captured above are put back in onFinish.
            positiveButton.setEnabled(false);
            mCountDownTimer = new CountDownTimer(5 * 1000, 1000) {
                @Override
                public void onTick(long millis) {
                    // Adding one rounds up: millis 4999 gives 4+1 = 5 seconds, and about 1000
                    // gives 2, so the label never shows 0 before onFinish.
                    int seconds = Math.toIntExact(millis / 1000 + 1);
                    positiveButton.setText(getResources().getQuantityString(R.plurals.continue_restore_timer_button, seconds, seconds));
                    positiveButton.setBackground(negativeBackground);
                    positiveButton.setTextColor(getResources().getColor(R.color.number_progress_color_failure));
                }

                @Override
                public void onFinish() {
                    positiveButton.setText(R.string.continue_restore_button);
                    positiveButton.setTextColor(currentTextColor);
                    positiveButton.setBackground(positiveBackground);
                    positiveButton.setEnabled(true);
                }
            }.start();
        } else {
            if (mTipsAlertDialog != null) {
                mTipsAlertDialog.dismiss();
            }
            // Cancelling stops future ticks, and the explicit onFinish call restores the button's
            // look and enabled state.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer.onFinish();
                mCountDownTimer = null;
            }
        }
    }

    /**
     * Each gate returns without starting anything: the grant-permission dialog, the runtime
     * request for permissions the selected apps need (code 1008), a busy backup service, and a
     * running NAS transfer service. Only when all pass is the connect type reset to 0, the
     * progress page started and the task closed.
     */
    private void doAction() {
        List<String> permission = new ArrayList<String>();
        ArrayList<BRItem> items = mAdapter.getSelectedBRItems();
        permission.addAll(PermissionUtils.getAppRelatedPermission(items));
        if (PermissionUtils.showGrantPermissionDialogIfNeed(this, permission)) {
            return;
        }
        if (PermissionUtils.checkSelfPermission(this, permission.toArray(new String[permission.size()]))) {
            PermissionUtils.requestPermissions(this, permission.toArray(new String[permission.size()]), 1008);
            return;
        }
        if (AppUtils.serviceNotIdleDialog(this)) {
            return;
        }

        if (NASTransferService.isNASTransferServiceRunningByNASApp(this)) {
            showNasTransferServiceRunningDialog(this);
            return;
        }
        DistFileClientService.getInstance().mConnectType = 0;
        switchToProgressPage(items, mDescriptor);
        // finishAffinity closes this and every other activity of the task below it with the same
        // affinity, so back from the progress page does not return here.
        finishAllActivities();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.d(TAG, "onSaveInstanceState");
        // Dialog flags are written only while the dialog is showing, so initUI reopens only
        // dialogs that were visible.
        if (mTipsAlertDialog != null && mTipsAlertDialog.isShowing()) {
            outState.putBoolean(KEY_IS_SHOW_TIPS_DIALOG, true);
        }
        if (mLowStorageAlertDialog != null && mLowStorageAlertDialog.isShowing()) {
            outState.putBoolean(KEY_IS_SHOW_LOW_MEMORY_DIALOG, true);
            outState.putLong(KEY_LOW_MEMORY_SIZE, mLowMemorySize);
        }

        if (mAdapter != null) {
            // Each group's child list goes into LargeDataHolder under its category number, while
            // the bundle stores only that key and the expansion flag; setSelectData reads both
            // back.
            for (int i = 0; i < mAdapter.mGroupInfos.size(); i++) {
                GroupInfo info = mAdapter.mGroupInfos.get(i);
                ArrayList<ChildInfo> cb = info.getItems();
                outState.putString(String.valueOf(info.category), String.valueOf(info.category));
                LargeDataHolder.getInstance().putChildInfo(String.valueOf(info.category), cb);
                outState.putBoolean(String.valueOf(info.category + "restore"), info.isExpanded);
            }
        }
    }

    private void updateActionButtonEnable() {
        // The button is enabled exactly when the adapter reports a selection.
        boolean canAction = mAdapter.hasDataSelected();
        mActionButton.setEnabled(canAction);
    }

    private void finishAllActivities() {
        finishAffinity();
    }

    private void showNasTransferServiceRunningDialog(Context context) {
        LogUtils.d(TAG, "showNasTransferServiceRunningDialog");
        String backupAppDisplayName = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Looks up a fixed package's label to name it in the message; if that package is
            // missing or its label is empty, a generic summary is used instead.
            ApplicationInfo backupAppInfo = pm.getApplicationInfo("com.xiaomi.station",
                    PackageManager.GET_META_DATA);
            backupAppDisplayName = pm.getApplicationLabel(backupAppInfo).toString();
            if (!TextUtils.isEmpty(backupAppDisplayName)) {
                backupAppDisplayName = String.format(context.getString(R.string.cannot_use_backup_summary), backupAppDisplayName.toString());
            } else {
                backupAppDisplayName = null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.d(TAG, "Package is not found");
            backupAppDisplayName = null;
        }

        String summary = backupAppDisplayName;
        if (summary == null) {
            summary = context.getString(R.string.cannot_use_mi_backup_summary);
        }
        // Non-cancelable, so it closes only through its single acknowledge button.
        new AlertDialog.Builder(context, miuix.appcompat.R.style.AlertDialog_Theme_DayNight)
                .setCancelable(false)
                .setTitle(R.string.cannot_use_backup_title)
                .setMessage(summary)
                .setNeutralButton(R.string.user_know_button_text, null)
                .create().show();
    }

    private void switchToProgressPage(ArrayList<BRItem> items, BackupDescriptor descriptor) {
        LogUtils.d(TAG, "switchToProgressPage");
        BackupApp.mIsBackupTask = false;
        // The NAS data center receives the total task size and backup time before the progress
        // page starts.
        NASBackupDataCenter.getInstance().mTotalTaskSize = mAdapter.getNasSelectBRItemsSize();
        NASBackupDataCenter.getInstance().setNasBackupTime(descriptor.nasBackupTime);
        // LargeDataHolder items are cleared here, after the selected items have been read from the
        // adapter and before they travel in the intent.
        LargeDataHolder.getInstance().clearItems();
        Intent i = new Intent(this, ProgressPageActivity.class);
        // Setting the class loader lets the receiving page unparcel the BRItem list carried in
        // extra_items.
        i.setExtrasClassLoader(BRItem.class.getClassLoader());
        i.putExtra("extra_from_select_page", true);
        i.putExtra("extra_items", items);
        i.putExtra("extra_descriptor_dir", descriptor.path);
        i.putExtra("isNasBackup", true);

        // With an empty descriptor path, the descriptor object itself is also put into
        // BRServiceDataHolder.
        if (descriptor.path.isEmpty()) {
            LogUtils.d(TAG, "write descriptor object!");
            BRServiceDataHolder.getInstance().setDescriptor(descriptor);
        }
        i.putExtra("localBackup", false);
        i.putExtra("extra_type", 6);
        i.putExtra("extra_is_backup", false);
        i.putExtra("extra_title", R.string.nas_restore_progress_title);
        startActivity(i);
        // Tablets start the next page with no transition; phones use the system default enter
        // animation pair.
        if (Build.IS_TABLET) {
            overridePendingTransition(0, 0);
        } else {
            Pair<Integer, Integer> res = AppUtils.getSystemDefaultEnterAnim(this);
            overridePendingTransition(res.first, res.second);
        }
    }

    @Override
    public void initActionBarTab() {
        ActionBar actionbar = getAppCompatActionBar();
        if (actionbar != null) {
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
            if (mIsTablet) {
                actionbar.setExpandState(0);
                actionbar.setResizable(false);
            }
            if (getIntent() != null) {
                // The title resource id comes from the launching intent; -1 means none was given
                // and the action bar keeps its default title.
                int resId = getIntent().getIntExtra("extra_title", -1);
                if (resId != -1) {
                    actionbar.setTitle(resId);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showLowStorageDialog(boolean isShow, long lowMemory) {
        // Title and message are built on every call, including when only hiding; the message
        // embeds the required size formatted by NASBackupUtils.
        String title = Build.IS_TABLET ? getString(R.string.nas_low_storage_pad_title) :
                getString(R.string.nas_low_storage_phone_title);
        String lowMemoryformat = NASBackupUtils.formatSize(lowMemory);
        final String message = Build.IS_TABLET ? getString(R.string.nas_low_storage_pad_restore_summary, lowMemoryformat) :
                getString(R.string.nas_low_storage_phone_restore_summary, lowMemoryformat);
        if (isShow) {
            LogUtils.d(TAG, "showLowStorageDialog");
            mLowStorageAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.nas_low_storage_phone_positive_button, new OnMultiClickListener() {
                        @Override
                        public void onMultiClick(DialogInterface dialog, int which) {
                            MiStatUtils.recordParamsEvent("click", "button_type", "去清理");
                            // The positive button opens the system deep-clean screen only when an
                            // activity can handle the intent, then records the click; freed space
                            // counts on the next action tap.
                            Intent intent = new Intent("miui.intent.action.GARBAGE_DEEPCLEAN");
                            intent.putExtra("enter_homepage_way", "com.miui.backup");
                            if (AppUtils.isIntentActivityExist(mContext, intent))
                                startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.nas_cancel_button, new OnMultiClickListener() {
                        @Override
                        public void onMultiClick(DialogInterface dialog, int which) {
                            MiStatUtils.recordParamsEvent("click", "button_type", "取消");
                        }
                    }).create();
            mLowStorageAlertDialog.show();
            MiStatUtils.recordParamsEvent("expose", "dialog_type", "手机空间不足");
        } else {
            // The hide path only dismisses; the dialog object stays referenced and
            // onSaveInstanceState checks isShowing rather than null.
            if (mLowStorageAlertDialog != null) {
                mLowStorageAlertDialog.dismiss();
            }
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards the system low-memory signal to Glide so it can trim its caches.
        Glide.get(BackupApp.getAppContext()).onLowMemory();
    }
}
