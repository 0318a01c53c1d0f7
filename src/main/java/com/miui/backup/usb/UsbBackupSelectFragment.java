/*
 * Lets the user choose data groups and apps to back up to USB storage, to local storage or to a
 * NAS device, then hands the selection to ProgressPageActivity. When the view is created, the
 * group list is built (on a background thread on a fresh start), the adapter is attached, and
 * TransFileService is started and bound. When the service reports that size prediction is done,
 * TransHandler starts ScanItemsTask, which fills in names and sizes. The USB callbacks, the
 * handler and the action button share mState, mIsCalculatingAllDataSize and mRecvSpaceLeft. The
 * action button passes storage checks and dialogs before doAction opens the progress page and
 * finishes the task's activities.
 */
package com.miui.backup.usb;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.miui.backup.BackupApp;
import com.miui.backup.BigDataTranser;
import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.backup.StorageUtils;
import com.miui.backup.Utils;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.adapter.BackupDataAdapter;
import com.miui.backup.adapter.DataAdapter;
import com.miui.backup.bean.BRServiceDataHolder;
import com.miui.backup.bean.ChildInfo;
import com.miui.backup.bean.GroupInfo;
import com.miui.backup.bean.LargeDataHolder;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.local.LocalHomeActivity;
import com.miui.backup.nas.NASBackupDataCenter;
import com.miui.backup.nas.NASBackupUtils;
import com.miui.backup.nas.NASHomeActivity;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;
import com.miui.backup.service.ITransFileService;
import com.miui.backup.service.ITransFileServiceListener;
import com.miui.backup.service.ITransFileServiceListenerAdapter;
import com.miui.backup.service.TransSizeProgressItem;
import com.miui.backup.storage.StorageHelper;
import com.miui.backup.utils.AccessibilityUtil;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.DensityUtil;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.MiStatUtils;
import com.miui.backup.utils.PaddingSizeAdapter;
import com.miui.backup.utils.PermissionUtils;
import com.miui.backup.widget.OnMultiClickListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import miui.os.Build;
import miui.settings.splitlib.SplitUtils;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.Fragment;
import miuix.recyclerview.widget.RecyclerView;
import miuix.text.utilities.ExtraTextUtils;
import miuix.viewpager.widget.ViewPager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted by LocalHomeActivity, UsbHomeActivity or NASHomeActivity. Each receives a reference to
 * the fragment in onCreate and has it cleared in onDestroy. onUsbStatusChanged is the
 * IUsbStatusControl entry point.
 */
public class UsbBackupSelectFragment extends Fragment implements IUsbStatusControl {

    private static final String LOCAL_BACKUP = "localBackup";

    private static final String TAG = "UsbBackupSelectFragment";

    /**
     * Monitor shared by the service connection, unbindTransFileService and ScanItemsTask. The task
     * waits on it until mTransService is set or the task is cancelled, and the code that changes
     * either condition calls notify so the waiter checks again.
     */
    private final Object mServiceSyncer = new Object();

    private Context mContext;

    private TransHandler mHandler;

    /**
     * Holds STATE_CONNECTED, STATE_DISCONNECTED or STATE_TRANSING. It is written on the main
     * thread and also from the binder listener, and read by the button, the dialogs and the unbind
     * logic.
     */
    private int mState;

    private boolean mConfigurationChanged;
    private static final String KEY_IS_SHOW_SECURE_NOTICE_DIALOG = "isShowSecureNoticeDialog";
    private static final String KEY_IS_SHOW_TIPS_DIALOG = "isShowTipsDialog";
    /**
     * True only when bindService returned true. unbindTransFileService unbinds only in that case,
     * because unbinding a connection that never bound throws IllegalArgumentException.
     */
    private boolean bindSuccess;
    /**
     * Upper bound in dp for the width of the bottom button area, applied by the layout listener in
     * initUI.
     */
    private static final int BUTTON_MAX_WIDTH = 336;
    /**
     * 4294967296 bytes, that is 4 GiB. A selection larger than this makes switchToProgressPage add
     * extra_usb_fold. For example, 5 GiB selected sets the flag, while exactly 4 GiB does not,
     * because the test is strictly greater than.
     */
    private static final long mUsbFoldSize = 4294967296L;
    /**
     * Display groups rebuilt by updateGroupInfos. The adapter shares this list by reference,
     * ScanItemsTask fills in the sizes, and onSaveInstanceState saves it per category.
     */
    private ArrayList<GroupInfo> mGroupInfos = new ArrayList<>();
    private BackupDataAdapter mAdapter;
    private StorageHelper mStorageHelper;
    private boolean mIsNasBackup = false;
    private LinearLayout bottomLayout;
    /**
     * Shared by the USB and NAS low-storage dialogs. Each new show replaces the reference, and the
     * dismiss paths act on whichever dialog was created last.
     */
    private AlertDialog mLowStorageAlertDialog;
    private AlertDialog mUnwritableStorageAlertDialog;
    /**
     * Secure notice dialog. onSaveInstanceState records whether it is showing, so that initData
     * can set isShowSecureNoticeDialog and initUI can show the dialog again.
     */
    private AlertDialog dialog;
    /**
     * Set when initData restored child lists from LargeDataHolder. ScanItemsTask passes it to the
     * adapter as isForFragmentInit for the initGroupCheckStatus call only.
     */
    private boolean isSaveInstanceState;
    private boolean isShowSecureNoticeDialog;
    private AlertDialog mBackupTipsAlertDialog;
    /**
     * Copied from UsbHomeActivity in initUI. While it is true, the unwritable-storage dialog is
     * not offered after a restore or after a scan.
     */
    private boolean isShowUsbConnectedDialog = false;
    /**
     * Time of the last accepted action-button click, used by the 200 ms double-click guard.
     */
    private long onActionClickTime = 0;
    private Button mActionButton;

    /**
     * Connection to TransFileService. On connect it stores the binder proxy, asks the service to
     * prepare item sizes and registers mTransListener, all under mServiceSyncer, so a waiting
     * ScanItemsTask cannot resume before these calls are made.
     */
    private ServiceConnection mTransServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (mServiceSyncer) {
                mTransService = ITransFileService.Stub.asInterface(service);
                try {
                    mTransService.prepareTransItemsSize();
                    mTransService.registerTransFileServiceListener(mTransListener);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
                // Wakes a ScanItemsTask blocked in wait. A RemoteException above is only logged,
                // so the waiter still resumes with mTransService set.
                mServiceSyncer.notify();
            }
            LogUtils.v(TAG, "mTransServiceConnection onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            LogUtils.d(TAG, "TransService onServiceDisconnected");
            // mTransService keeps its value here. The pending scan is cancelled instead, and
            // notify lets a waiting task leave its loop through isCancelled.
            synchronized (mServiceSyncer) {
                if (mScanItemsTask != null) {
                    mScanItemsTask.cancel(false);
                }
                mServiceSyncer.notify();
            }
        }
    };
    /**
     * The same stub is kept for the fragment's whole life so that it can be unregistered later. It
     * reaches the fragment only through a weak reference.
     */
    private ITransFileServiceListener.Stub mTransListener =
            new MyTransFileServiceListenerAdapter(this);
    /**
     * Free bytes at the destination, used by the low-storage check. It holds the usable space of
     * the USB root, or internal free space in NAS mode without USB, or 0 after a disconnect.
     */
    private long mRecvSpaceLeft;
    private ITransFileService mTransService;
    /**
     * True from updateGroupInfos until MSG_PREDICT_SIZE_DONE. While it is true the action button
     * stays disabled, and cancelSG is allowed to stop the service's size getter.
     */
    private boolean mIsCalculatingAllDataSize;
    /**
     * Read from the launch intent in initUI. The button, the dialogs and the progress-page extras
     * use it.
     */
    private boolean mIsLocalBackup;
    private AsyncTask<Void, Void, Void> mScanItemsTask;
    /**
     * Becomes true when a scan reaches onPostExecute. Only after that does onSaveInstanceState
     * save child lists.
     */
    private boolean isScanItems;
    private static final String KEY_TYPE = "type";
    private RecyclerView recyclerView;
    /**
     * Background thread that builds the group list on a fresh start. onDestroy interrupts it and
     * drops the reference.
     */
    private InitDataThread initDataThread;
    private static final String NAS_BACKUP = "nasBackup";
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCONNECTED = 3;
    private static final int STATE_TRANSING = 4;

    /**
     * Message codes for TransHandler. The size-update codes carry the service's
     * TransSizeProgressItem list in obj.
     */
    private static final int MSG_UPDATE_SD_DATA_SIZE = 1;
    private static final int MSG_UPDATE_APP_SIZE = 3;
    private static final int MSG_UPDATE_MEDIA_SIZE = 4;
    private static final int MSG_PREDICT_SIZE_DONE = 5;
    private static final int MSG_REMOTE_DISCONNECTED = 6;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is set here and set to null in onDestroy. The dialog and service methods read
        // it, so they must run while the fragment is attached.
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new TransHandler(this);
        mStorageHelper = StorageHelper.getInstance();
        // Refreshes which USB volume is current before isUsbVolumeMounted decides the starting
        // state below.
        mStorageHelper.updateCurrentUsbStorage();
        // Registers the fragment with whichever host activity it runs in. Only the NAS host sets
        // mIsNasBackup; the rest of the fragment uses that flag instead of the intent extra.
        if (getActivity() instanceof LocalHomeActivity) {
            ((LocalHomeActivity) getActivity()).setFragment(
                    new WeakReference<UsbBackupSelectFragment>(this));
        } else if (getActivity() instanceof UsbHomeActivity) {
            ((UsbHomeActivity) getActivity()).setFragment(this);
        } else if (getActivity() instanceof NASHomeActivity) {
            mIsNasBackup = true;
            ((NASHomeActivity) getActivity()).setFragment(this);
        }
        // mState starts as STATE_CONNECTED only when a USB volume is mounted. This also happens in
        // local and NAS modes, where the button does not depend on mState.
        if (mStorageHelper.isUsbVolumeMounted()) {
            mState = STATE_CONNECTED;
        } else {
            mState = STATE_DISCONNECTED;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes free space on each resume, because storage can change while the fragment is
        // paused. Without a mounted USB volume, NAS mode uses internal free space. Other modes set
        // STATE_DISCONNECTED and post MSG_REMOTE_DISCONNECTED, which the handler ignores in local
        // mode.
        if (!mStorageHelper.isUsbVolumeMounted()) {
            if (mIsNasBackup) {
                mRecvSpaceLeft = StorageUtils.getAvailableStorageSpace();
                LogUtils.i(TAG, "AVAILABLE:" + mRecvSpaceLeft);
            } else {
                mState = STATE_DISCONNECTED;
                mHandler.sendEmptyMessage(MSG_REMOTE_DISCONNECTED);
            }
        } else {
            // With a mounted volume, the usable space of the USB backup root is used, in NAS mode
            // as well.
            File recvPath = new File(mStorageHelper.getUsbBackupRootPath());
            mRecvSpaceLeft = recvPath.getUsableSpace();
            LogUtils.i(TAG, "AVAILABLE:" + mRecvSpaceLeft + " total:" + recvPath.getTotalSpace());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mConfigurationChanged = true;
        // Only flags go into the Bundle. The dialogs themselves are recreated from these flags on
        // restore.
        if (dialog != null && dialog.isShowing()) outState.putBoolean(KEY_IS_SHOW_SECURE_NOTICE_DIALOG, true);
        if (mBackupTipsAlertDialog != null && mBackupTipsAlertDialog.isShowing()) {
            outState.putBoolean(KEY_IS_SHOW_TIPS_DIALOG, true);
        }
        // Child lists are saved only after a finished scan. Each list is stored in LargeDataHolder
        // under its category as a string, and the Bundle maps that string to itself so initData
        // can find the key. For category 13 that is "13" mapped to "13", plus a boolean under
        // "13backup" for the expansion state.
        if (mAdapter != null && isScanItems) {
            for (int i = 0; i < mGroupInfos.size(); i++) {
                final GroupInfo groupInfo = mGroupInfos.get(i);
                ArrayList<ChildInfo> items = groupInfo.getItems();

                if (items != null) {
                    outState.putString(String.valueOf(groupInfo.category),
                            String.valueOf(groupInfo.category));
                    LargeDataHolder.getInstance()
                            .putChildInfo(String.valueOf(groupInfo.category), items);
                }
                outState.putBoolean(groupInfo.category + "backup", groupInfo.isExpanded);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter releases its hold on the destroyed views. The field is cleared so
        // that later code cannot reach the old list.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // InitDataThread does not poll its interrupt flag; it stops early only through its
        // weak-reference checks. cancel(false) ends the scan loops at their next isCancelled
        // check, and a cancelled AsyncTask calls onCancelled rather than onPostExecute.
        if (initDataThread != null) {
            initDataThread.interrupt();
            initDataThread = null;
        }
        if (mScanItemsTask != null) {
            mScanItemsTask.cancel(false);
        }
        // Clears the reference that was handed to the host activity in onCreate.
        if (getActivity() instanceof LocalHomeActivity) {
            ((LocalHomeActivity) getActivity()).setFragment(null);
        } else if (getActivity() instanceof UsbHomeActivity) {
            ((UsbHomeActivity) getActivity()).setFragment(
                    (UsbBackupSelectFragment) null);
        } else if (getActivity() instanceof NASHomeActivity) {
            ((NASHomeActivity) getActivity()).setFragment(
                    (UsbBackupSelectFragment) null);
        }
        // Dismisses any open dialogs before the window goes away. Calling each show method with
        // false only dismisses.
        if (mIsNasBackup) {
            showNASLowStorageDialog(false, false);
        } else if (!mIsLocalBackup) {
            showLowStorageDialog(false);
        }
        showUnwritableStorageAlertDialog(false);
        showBackupTipsDialog(false, false);
        // Unbinds from the service. Unless a backup was started, it also cancels the pending scan
        // and the service's size getter.
        unbindTransFileService();
        mConfigurationChanged = false;
        // Drops queued messages so that a late MSG_PREDICT_SIZE_DONE cannot start a scan after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        // Glide requires clearMemory to run on the main thread and clearDiskCache to run off it,
        // which is why the work is split across two threads.
        Glide.get(BackupApp.getAppContext()).clearMemory();
        // Clear Glide disk cache in a background thread
        new Thread(new CacheCleaner(BackupApp.getAppContext())).start();
        // Set to null after all of the uses above. updateGroupInfos returns early when it finds
        // mContext null.
        mContext = null;
        Utils.clearAppIconCache();
        if (mAdapter != null) {
            mAdapter.setCallback(null);
            mAdapter = null;
        }
    }

    @Override
    public final View onInflateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        return inflater.inflate(R.layout.new_select_backup_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view, savedInstanceState);

        ViewParent viewPager = view.getParent();
        if (viewPager instanceof ViewPager) {
            AccessibilityUtil.setNodeInfoImportance((ViewPager) viewPager, false);
        }
    }

    /**
     * Reads the "type" extra of the host's launch intent on each call, and returns false when the
     * intent has no extras. getActivity() must be non-null, so call this only while the fragment
     * is attached.
     */
    public boolean isLocalBackup() {
        Intent intent = getActivity().getIntent();
        if (intent.getExtras() != null) {
            return LOCAL_BACKUP.equals(intent.getExtras().getString(KEY_TYPE));
        }
        return false;
    }

    /**
     * Same extra test for NAS_BACKUP. The fragment decides NAS mode from the host activity type in
     * onCreate.
     */
    private boolean isNasBackup() {
        Intent intent = getActivity().getIntent();
        if (intent.getExtras() != null) {
            return NAS_BACKUP.equals(intent.getExtras().getString(KEY_TYPE));
        }
        return false;
    }

    private void setRemindTextView(View view) {
        TextView remind_description = view.findViewById(R.id.remind_description);
        // Local mode gets the clickable description, NAS mode shows empty text, and USB mode
        // formats its string with the arguments 1 and 2.
        CharSequence remindDescription = mIsLocalBackup ?
                getRemindDescription(mContext.getApplicationContext()) :
                (mIsNasBackup ? "" :
                        String.format(getResources().getString(R.string.new_usb_detail_description),
                                1, 2));
        remind_description.setText(remindDescription);
        // LinkMovementMethod is what delivers taps to the ClickableSpan in the local-mode text.
        remind_description.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initUI(View view, Bundle savedInstanceState) {
        // mIsLocalBackup must be set before setRemindTextView and the button logic read it.
        mIsLocalBackup = isLocalBackup();
        View includeTip = view.findViewById(R.id.include_tip);
        if (mContext instanceof Activity) {
            PaddingSizeAdapter.setPaddingLrAdd((Activity) mContext, includeTip);
        }
        setRemindTextView(view);
        recyclerView = view.findViewById(R.id.recycler_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);

        // On a fresh start, the group list is built on InitDataThread, and the adapter and service
        // binding follow on the UI thread. After a restore the work runs inline, so saved child
        // lists and expansion flags are applied before the adapter first binds.
        if (getActivity() != null && savedInstanceState == null) {
            initDataThread = new InitDataThread(new WeakReference<>(UsbBackupSelectFragment.this), new WeakReference<>(recyclerView));
            initDataThread.start();
        } else {
            initData(savedInstanceState);
            initView(recyclerView);
            bindService();
        }

        mActionButton = view.findViewById(R.id.action_button);
        // The checks run in this order: the double-click guard, a transfer run by the NAS app, the
        // storage checks, then onAction.
        mActionButton.setOnClickListener(v -> {
            long currentTimeMillis = System.currentTimeMillis();
            // Clicks within 200 ms of the last accepted click are dropped without moving the
            // timestamp. After an accepted click at 1000 ms, a click at 1150 is ignored and a
            // click at 1250 is accepted.
            if (currentTimeMillis - onActionClickTime < 200) {
                return;
            } else {
                onActionClickTime = currentTimeMillis;
            }
            // Avoid click action while the NAS app is transferring
            if (NASTransferService.isNASTransferServiceRunningByNASApp(getContext())) {
                if (getContext()==null) {
                    return;
                }
                showNasTransferServiceRunningDialog(getContext());
                return;
            }
            // Keeps a margin of 1,000,000,000 bytes. With 3,000,000,000 bytes selected,
            // 3,500,000,000 free counts as low because 4,000,000,000 exceeds it, while
            // 4,500,000,000 free passes.
            boolean isLowStorage = mAdapter.getSelectBRItemsSize() + 1000_000_000L > mRecvSpaceLeft;
            LogUtils.d(TAG, "mAdapter.getSelectBRItemsSize()" + mAdapter.getSelectBRItemsSize() + "mRecvSpaceLeft" + mRecvSpaceLeft);
            if (mIsNasBackup){
                //检测NAS是否够
                long nasAvailableSize;
                // Without device info the NAS size is -1, and the NAS-side check below is skipped.
                if (DistFileClientService.getInstance().mDeviceInfo != null){
                    nasAvailableSize = DistFileClientService.getInstance().mDeviceInfo.getAvailableSize();
                } else {
                    nasAvailableSize = -1;
                }
                boolean isNasLowStorage = (nasAvailableSize != -1 && mAdapter.getSelectBRItemsSize() + 1000_000_000L > nasAvailableSize);
                // A phone-side shortage is reported first, then a NAS shortage, then a busy NAS
                // service. onAction runs only when none of these applies.
                if (isLowStorage){
                    showNASLowStorageDialog(true,false);
                }else if (isNasLowStorage){
                    showNASLowStorageDialog(true,true);
                }else if (NASTransferService.isNASServiceWorkingFromPreference(mContext)){
                    // Show busy tips dialog when nas backup restore busy
                    showBackUpRestoreBusyTips();
                }else {
                    onAction();
                }
            }else if (isLowStorage && !mIsLocalBackup) {
                // Outside NAS mode, the shortage check applies to USB only. Local backups go
                // straight to onAction.
                showLowStorageDialog(true);
            } else {
                onAction();
            }
        });
        // The button starts disabled while nothing is selected or sizes are still being computed.
        // WeakCallback, ScanItemsTask and the USB handlers call this again as those conditions
        // change.
        updateActionButtonEnable();
        if (getActivity() instanceof UsbHomeActivity) {
            isShowUsbConnectedDialog =
                    ((UsbHomeActivity) getActivity()).isShowUsbConnectedDialog;
        }
        // The dialog is offered on a fresh start, and after a restore only when
        // isShowUsbConnectedDialog is false. The method itself still requires USB mode,
        // STATE_DISCONNECTED and an unwritable volume.
        if (savedInstanceState == null || !isShowUsbConnectedDialog) {
            showUnwritableStorageAlertDialog(true);
        }
        bottomLayout = view.findViewById(R.id.ll_bottom);

        AppUtils.getNavigationBarHeight(getActivity(), mActionButton, getResources().getDimensionPixelSize(R.dimen.dp_28));

        // Runs on every layout pass and caps the bottom area at BUTTON_MAX_WIDTH dp. A layout 400
        // dp wide is set to 336 dp, and narrower layouts are left as they are.
        bottomLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottomLayout.getWidth() > DensityUtil.dip2px(mContext, BUTTON_MAX_WIDTH)) {
                ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
                layoutParams.width = DensityUtil.dip2px(mContext, BUTTON_MAX_WIDTH);
                bottomLayout.setLayoutParams(layoutParams);
            }
        });
        // Only initData sets isShowSecureNoticeDialog, and only from a saved Bundle, so this line
        // can reopen the dialog only after a restore.
        if (isShowSecureNoticeDialog) showSecureNoticeDialog();
        // The tips dialog is reopened with its enter animation turned off.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(KEY_IS_SHOW_TIPS_DIALOG, false)) {
            showBackupTipsDialog(true, true);
        }
    }

    /**
     * Builds the message from another installed app's label when that package is found. If the
     * package is missing or the label is empty, the generic summary is used instead.
     */
    private void showNasTransferServiceRunningDialog(Context context) {
        String extraMessage = null;

        try {
            PackageManager pkgManager = context.getPackageManager();
            String station = "com.xiaomi.station";

            ApplicationInfo info = pkgManager.getApplicationInfo(station, PackageManager.GET_META_DATA);
            String xiaoMiStationAppName = pkgManager.getApplicationLabel(info).toString();

            if (!TextUtils.isEmpty(xiaoMiStationAppName)) {
                extraMessage = String.format(context.getResources().getString(R.string.cannot_use_backup_summary), xiaoMiStationAppName);
            }
        } catch (PackageManager.NameNotFoundException exception) {
            LogUtils.d(TAG, "Package is not found");
        }

        String tipSummary = extraMessage != null ? extraMessage : context.getResources().getString(R.string.cannot_use_mi_backup_summary);

        // The dialog is not cancelable; the neutral button only closes it.
        AlertDialog busyTipsDialog = new AlertDialog.Builder(context, miuix.appcompat.R.style.AlertDialog_Theme_DayNight)
                .setCancelable(false)
                .setTitle(R.string.cannot_use_backup_title)
                .setMessage(tipSummary)
                .setNeutralButton(R.string.user_know_button_text, null)
                .create();
        busyTipsDialog.show();
    }

    /**
     * Shown when the NAS service preference reports work in progress. It uses mContext, so it must
     * run while the fragment is attached.
     */
    private void showBackUpRestoreBusyTips() {
        String tipSummary = mContext.getResources().getString(R.string.cannot_use_mi_backup_summary);
        AlertDialog busyTipsDialog = new AlertDialog.Builder(mContext, miuix.appcompat.R.style.AlertDialog_Theme_DayNight)
                .setCancelable(false)
                .setTitle(R.string.cannot_use_backup_title)
                .setMessage(tipSummary)
                .setNeutralButton(R.string.user_know_button_text, null)
                .create();
        busyTipsDialog.show();
    }

    /**
     * Rebuilds the groups, then reattaches saved child lists when restoring. Only groups for which
     * LargeDataHolder returns a list take the saved children and the expansion flag; the others
     * keep their freshly built children.
     */
    private void initData(Bundle savedInstanceState) {
        updateGroupInfos();
        if (savedInstanceState != null) {
            isShowSecureNoticeDialog = savedInstanceState.getBoolean(KEY_IS_SHOW_SECURE_NOTICE_DIALOG, false);
            for (int i = 0; i < mGroupInfos.size(); i++) {
                GroupInfo groupInfo = mGroupInfos.get(i);
                String childInfoKey = savedInstanceState.getString(String.valueOf(groupInfo.category));
                ArrayList<ChildInfo> childInfo =
                        LargeDataHolder.getInstance().getChildInfo(childInfoKey);
                boolean isExpanded = savedInstanceState.getBoolean(groupInfo.category + "backup", false);
                if (childInfo != null) {
                    groupInfo.setChildInfos(childInfo);
                    groupInfo.isExpanded = isExpanded;
                    groupInfo.isSaveInstanceState = true;
                    // A single restored group is enough to mark the whole fragment as restored for
                    // ScanItemsTask.
                    isSaveInstanceState = true;
                }
            }
        }
    }

    private void initView(RecyclerView recyclerView) {
        LogUtils.i(TAG, "initView()");
        // The adapter shares mGroupInfos by reference, so later changes to group children appear
        // after a notifyDataSetChanged.
        mAdapter = new BackupDataAdapter(mContext, mGroupInfos);
        // WeakCallback keeps the adapter from holding the fragment strongly, and onDestroy also
        // clears the callback.
        mAdapter.setCallback(new WeakCallback(this));
        // Stable ids let RecyclerView match rows across the frequent notifyDataSetChanged calls
        // made while sizes are filled in.
        mAdapter.setHasStableIds(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Formats the local-mode description with the link text as one of its arguments, then attaches
     * TextClickSpan to that text. International builds use a global string that takes one more
     * argument.
     */
    private CharSequence getRemindDescription(Context context) {
        String localLink = context.getString(R.string.new_local_click_to_jump);
        String detailDescription =
                String.format(context.getResources().getString(R.string.new_local_detail_description),
                        1, localLink,2);
        if (Build.IS_INTERNATIONAL_BUILD) {
            detailDescription =
                    String.format(
                            context.getResources()
                                    .getString(R.string.new_local_detail_description_global),
                            1, localLink, 2, 3);
        }
        // The link text must appear exactly as written in the formatted result. If indexOf
        // returned -1, the span range would be invalid and setSpan would throw.
        int textStartIndex = detailDescription.indexOf(localLink);
        int textEndIndex = textStartIndex + localLink.length();
        SpannableStringBuilder spannableStringBuilder =
                new SpannableStringBuilder(detailDescription);
        // Uses a weak reference so that the span held by the TextView does not keep the fragment
        // alive.
        ClickableSpan clickableSpan = new TextClickSpan(new WeakReference<>(this));
        spannableStringBuilder.setSpan(
                clickableSpan,
                textStartIndex,
                textEndIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * An existing backup password blocks the backup with a dialog, and a disconnected NAS shows
     * the host's disconnect dialog. Otherwise the tips dialog leads on to doAction.
     */
    private void onAction() {
        if (AppUtils.hasBackupPassword()) {
            AppUtils.showCancelBackupPasswordDialog(mContext,
                    R.string.dialog_backup_password_backup_tips);
        } else if (mIsNasBackup && !DistFileClientService.getInstance().mNASisConnected) {
            NASHomeActivity nasHomeActivity = (NASHomeActivity) getActivity();
            if (nasHomeActivity != null){
                nasHomeActivity.showDisconnectDialog(true);
            }
        } else {
            showBackupTipsDialog(true, false);
        }
    }

    private boolean selectUserApp() {
        ArrayList<BRItem> mArray = mAdapter.getSelectedBRItems();

        for (int i = 0; i < mArray.size(); i++) {
            BRItem item = mArray.get(i);
            if (item.type == 2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Always dismisses the previous instance first, so only one tips dialog is tracked at a time,
     * and returns early when the fragment is detached. isExitingMimoji only turns off the enter
     * animation, as initUI does when it reopens the dialog after a restore.
     */
    private void showBackupTipsDialog(boolean isShow, boolean isExitingMimoji) {
        Context context = getContext();
        if (context == null) return;
        if (mBackupTipsAlertDialog != null) {
            mBackupTipsAlertDialog.dismiss();
        }
        if (isShow) {
            mBackupTipsAlertDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.backup_tips_dialog_title)
                    .setMessage(R.string.backup_tips_dialog_summary)
                    .setNegativeButton(R.string.nas_cancel_button,new OnMultiClickListener(){
                        // The negative button does nothing beyond the dialog closing.
                        @Override
                        public void onMultiClick(DialogInterface view, int i) {

                        }
                    })
                    .setPositiveButton(R.string.nas_backup_resume_button,
                            new OnMultiClickListener() {
                                @Override
                                public void onMultiClick(DialogInterface dialog, int which) {

                                    // A NAS backup loader running in the host is stopped before
                                    // the backup decision.
                                    FragmentActivity fragmentActivity = getActivity();
                                    if (fragmentActivity instanceof NASHomeActivity){
                                        ((NASHomeActivity) fragmentActivity).stopNasBackupLoader();
                                    }
                                    // If another transfer is active, the dialog is only dismissed
                                    // and no backup starts.
                                    if (NASTransferService.isNASTransferServiceRunningByNASApp(mContext) ||
                                            BRService.isServiceWorkingFromPreference(getContext())) {
                                        mBackupTipsAlertDialog.dismiss();
                                    } else {
                                        doAction();
                                    }
                                }
                            })
                    .create();
            if (isExitingMimoji) {
                mBackupTipsAlertDialog.setEnableEnterAnim(false);
            }

            mBackupTipsAlertDialog.show();
        } else {
            if (mBackupTipsAlertDialog != null) {
                mBackupTipsAlertDialog.dismiss();
            }
        }
    }

    /**
     * Runs the final checks and, if all of them pass, opens the progress page and finishes the
     * activities in the task. Any check that returns early leaves the selection screen in place.
     */
    private void doAction() {
        LogUtils.d(TAG, "start backup action" + mIsNasBackup);
        // In USB mode, the current volume's UUID is recorded with BRService before the transfer
        // starts.
        if (!isLocalBackup() && !mIsNasBackup) {
            BRService.setUsbUuidPreference(BackupApp.getAppContext(), mStorageHelper.getUsbUuid());
        }
        if (mIsNasBackup) {
            DistFileClientService.getInstance().mConnectType = 0;
        }
        mState = STATE_TRANSING;
        MiStatUtils.recordCountEvent(mIsLocalBackup ? "backup_local_backup_button" : "backup_usb_backup_button");
        MiStatUtils.recordBackupSelectType(mIsLocalBackup ? "backup_local_backup_select" : "backup_usb_backup_select", mGroupInfos);
        ArrayList<BRItem> mArray = mAdapter.getSelectedBRItems();

        // With nothing selected, the tips dialog is closed and nothing starts.
        if (mArray.isEmpty()) {
            if (mBackupTipsAlertDialog != null && mBackupTipsAlertDialog.isShowing()) {
                mBackupTipsAlertDialog.dismiss();
            }
            return;
        }
        // On API levels above R, when PermissionUtils reports that it can request permissions and
        // its helper shows the all-files-access page dialog, the backup waits. Request code 1006
        // identifies that request.
        if (PermissionUtils.canRequestPermission(BackupApp.getAppContext()) && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R &&
                PermissionUtils.showGotoPermissionPageDialogIfNeed(getActivity(),
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                        mContext.getResources().getString(R.string.permission_read_write_storage),
                        1006)) {
            return;
        }
        // Show security notice dialog when the user has not agreed yet
        if (!noticeHashAgreed(BackupApp.getAppContext())) {
            showSecureNoticeDialog();
            return;
        }

        // A true result means AppUtils.serviceNotIdleDialog has handled the case itself, so the
        // backup does not start.
        if (AppUtils.serviceNotIdleDialog(getContext())) {
            return;
        }

        LogUtils.d(TAG, "start backup action items" + mArray);
        // Service-side state from an earlier run is cleared before the new item list goes to the
        // progress page.
        BRServiceDataHolder.getInstance().clearState();
        switchToProgressPage(mArray);
        finishAllActivities();
    }

    /**
     * Sets the global backup-task flag. In NAS mode it also stores the size of the selection as
     * the total task size. The same size decides whether the usb-fold extra is added.
     */
    private void switchToProgressPage(ArrayList<BRItem> mArray) {
        BackupApp.mIsBackupTask = true;

        Activity activity = getActivity();
        if (activity == null) return;
        long selectBRItemsSize = mAdapter.getNasSelectBRItemsSize();
        if (mIsNasBackup) {
            NASBackupDataCenter.getInstance().mTotalTaskSize = selectBRItemsSize;
        }
        LargeDataHolder.getInstance().clearItems();
        Intent intent = new Intent(activity, ProgressPageActivity.class);
        if (selectBRItemsSize > mUsbFoldSize) {
            LogUtils.d(TAG, "backup data using usbFold mode： selectBRItemsSize " + selectBRItemsSize + "mUsbFoldSize: " + mUsbFoldSize);
            intent.putExtra("extra_usb_fold", true);
        }
        // Setting the class loader lets the receiving side unmarshal the BRItem list from the
        // extras.
        intent.setExtrasClassLoader(BRItem.class.getClassLoader());
        intent.putExtra("extra_from_select_page", true);
        intent.putExtra("extra_items", mArray);
        intent.putExtra("isNasBackup", mIsNasBackup);
        // Backup type: 1 local, 6 NAS, 5 USB
        intent.putExtra("extra_type",
                mIsLocalBackup ?
                        1 :
                        (mIsNasBackup ? 6 : 5));
        intent.putExtra("localBackup", mIsLocalBackup);
        intent.putExtra("extra_recv_version", 400);
        intent.putExtra("extra_is_backup", true);
        if (mIsNasBackup) {
            // NAS mode uses its own progress title, and the other modes take their title from
            // getTitleId.
            intent.putExtra("extra_title", R.string.nas_backup_progress_title);

        } else {
            intent.putExtra("extra_title", getTitleId());
        }

        startActivity(intent);
        // Tablets switch with no animation. Other devices use the system default enter animation,
        // returned as an enter/exit pair.
        if (Build.IS_TABLET) {
            activity.overridePendingTransition(0, 0);
        } else {
            Pair<Integer, Integer> homeAnim = AppUtils.getSystemDefaultEnterAnim(getActivity());
            activity.overridePendingTransition(homeAnim.first, homeAnim.second);
        }
    }

    /**
     * The local title depends on Build.IS_TABLET, while NAS and USB each have a single title.
     */
    private int getTitleId() {
        return mIsLocalBackup ?
                (Build.IS_TABLET ?
                        R.string.new_local_tab_backup_pad :
                        R.string.new_local_tab_backup) :
                (mIsNasBackup ?
                        R.string.backup_tab :
                        R.string.new_usb_tab_backup);
    }

    private void finishAllActivities() {
        if (getActivity() != null) {
            getActivity().finishAffinity();
        }
    }

    /**
     * Builds the groups in display order: a category 0 group, messaging/contacts items, a category
     * 3 group, system apps followed by launchers, an optional category 2 group, and user apps.
     * Every group is marked as scanning. Groups that are neither app nor messaging/contacts groups
     * get one placeholder child per BR item type. mIsCalculatingAllDataSize is set before the null
     * check, so a call made while detached still keeps the button disabled.
     */
    private void updateGroupInfos() {
        mGroupInfos.clear();
        mIsCalculatingAllDataSize = true;
        if (mContext == null) return;
        PackageManager pm = mContext.getApplicationContext().getPackageManager();
        ArrayList<ChildInfo> launcher = new ArrayList<>();
        ArrayList<ChildInfo> sysApps = new ArrayList<>();
        ArrayList<ChildInfo> mmsContactsAndEmail = new ArrayList<>();

        // System entries come from Customization.SYSAPP_BRITEMS as package/feature pairs. The
        // settings package with feature 3, the email package and blacklisted packages are skipped,
        // and pairs that Utils.compatitePkgAndFeature maps to null are dropped.
        for (Pair<String, Integer> app : Customization.SYSAPP_BRITEMS) {
            if (((String) app.first).equals("com.android.settings") && (
                    (Integer) app.second).intValue() == 3) {
                continue;
            }
            if (((String) app.first).equals("com.android.email")
                    || Customization.isInBlackList((String) app.first, -1)) {
                continue;
            }
            app = Utils.compatitePkgAndFeature(pm, app);
            if (app != null) {
                // Sizes start at zero and are filled in later by ScanItemsTask.
                ChildInfo child = new ChildInfo(1);
                child.packageName = (String) app.first;
                child.feature = ((Integer) app.second).intValue();
                child.bakFileSize = 0;
                child.totalSize = child.bakFileSize;
                child.transingSdTotalSize = 0;
                // Packages reported by AppUtils.isPadDisableApps are left out even when their pair
                // is otherwise valid.
                if (AppUtils.isPadDisableApps(child.packageName)) {
                    continue;
                }
                if (Utils.isPkgExist(pm, child.packageName)) {
                    // Launchers are collected separately and appended after the other system apps.
                    // PRODUCT_HOME goes to the end and other launchers go to the front, so
                    // launchers arriving as A, PRODUCT_HOME, B end up as B, A, PRODUCT_HOME.
                    if (Customization.MIUI_LAUNCHERS.contains(child.packageName)) {
                        if (Customization.PRODUCT_HOME.equals(child.packageName)) {
                            launcher.add(launcher.size(), child);
                        } else {
                            launcher.add(0, child);
                        }
                    } else {
                        // Messaging and contacts entries go to their own group, except the named
                        // messaging package, which stays among the system apps.
                        if (AppUtils.isMmsContactsApp(child.packageName, child.feature)
                                && !child.packageName.equals("com.google.android.apps.messaging")) {
                            mmsContactsAndEmail.add(child);
                        } else {
                            sysApps.add(child);
                        }
                    }
                } else if ((!AppUtils.isTelephonyDisabled()
                        && ("com.android.contacts".equals(child.packageName) &&
                        (child.feature == 1 ||
                                child.feature == 2)) || ("com.android.mms".equals(child.packageName) &&
                        (child.feature == 1 ||
                                child.feature == 2)))) {
                    // A package that is not installed can still be listed in the
                    // messaging/contacts group when it is the contacts or mms package with feature
                    // 1 or 2.
                    mmsContactsAndEmail.add(child);
                }
            }
        }

        sysApps.addAll(launcher);

        ArrayList<ChildInfo> userApps = new ArrayList<>();
        ArrayList<ChildInfo> mChildInfo = new ArrayList<>();

        // User apps come from all installed packages, filtered by Utils.isBRUserApp. An exception
        // while checking a package skips only that package.
        for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
            if (packageInfo != null) {
                try {
                    if (!Utils.isBRUserApp(getActivity(), packageInfo)) continue;
                    if (AppUtils.isPadDisableApps(packageInfo.packageName)) continue;
                } catch (Exception e) {
                    continue;
                }
                ChildInfo mChild = new ChildInfo(2);
                mChild.packageName = packageInfo.packageName;
                mChild.bakFileSize = 0;
                mChild.totalSize = mChild.bakFileSize;
                // Feature 100 is used for packages matched by Customization.isSkipDataApp, and 102
                // for all others. onPostExecute queries the SD data size only for children whose
                // feature is not 100.
                if (Customization.isSkipDataApp(packageInfo.packageName)) {
                    mChild.feature = 100;
                } else {
                    mChild.feature = 102;
                }
                // On non-international builds, the two packages named by
                // Customization.WECHAT_PKG_NAME and QQ_PKG_NAME go into a separate category 2
                // group. That group is added only when at least one of them is present as a user
                // app.
                if (!Build.IS_INTERNATIONAL_BUILD && (Customization.WECHAT_PKG_NAME.equals(
                        packageInfo.packageName) || Customization.QQ_PKG_NAME.equals(
                        packageInfo.packageName))) {
                    mChildInfo.add(mChild);
                } else {
                    userApps.add(mChild);
                }
            }
        }

        LogUtils.i(TAG, "add sysapp MMS_CONTACTS_ITEMS:" + mmsContactsAndEmail);

        // Group categories in display order
        mGroupInfos.add(new GroupInfo(0, new ArrayList<>()));
        mGroupInfos.add(new GroupInfo(13, mmsContactsAndEmail));
        mGroupInfos.add(new GroupInfo(3, new ArrayList<>()));
        mGroupInfos.add(new GroupInfo(1, sysApps));
        if (!mChildInfo.isEmpty()) {
            mGroupInfos.add(new GroupInfo(2, mChildInfo));
        }
        mGroupInfos.add(new GroupInfo(6, userApps));

        // Each placeholder's packageName, "files_for_backup", combined with its type forms the
        // sender id used by ScanItemsTask, for example "files_for_backup_5" for type 5.
        for (GroupInfo group : mGroupInfos) {
            group.isScanning = true;
            if (!group.isApp() && !group.isMmsContacts()) {
                for (int type : group.getBRItemTypes()) {
                    ChildInfo child = new ChildInfo(type);
                    child.feature = type;
                    child.packageName = "files_for_backup";
                    group.getItems().add(child);
                }
            }
        }
    }

    /**
     * ScanItemsTask passes the package size pair here in reverse order: dataSize is sizes.second
     * and internalSize is sizes.first. App groups (categories 1, 6 and 2) back up both, so first
     * 200 and second 50 give 250. Other groups take internalSize when the feature is 101 and
     * dataSize otherwise.
     */
    private void setAppSize(GroupInfo group, ChildInfo child, long dataSize, long internalSize) {
        if (group.category == 1 || group.category == 6
                || group.category == 2) {
            child.bakFileSize = dataSize + internalSize;
        } else {
            child.bakFileSize =
                    child.feature == 101 ? internalSize : dataSize;
        }
        child.totalSize = child.bakFileSize;
    }

    /**
     * Enabled only when something is selected, size prediction has finished, and the destination
     * is usable. A usable destination is a connected USB volume, or local or NAS mode regardless
     * of mState.
     */
    private void updateActionButtonEnable() {
        boolean hasDataSelected = mAdapter != null && mAdapter.hasDataSelected();
        boolean actionButtonEnable =
                hasDataSelected
                        && !mIsCalculatingAllDataSize
                        && (mState == STATE_CONNECTED || mIsLocalBackup || mIsNasBackup);
        mActionButton.setEnabled(actionButtonEnable);
    }

    /**
     * Starts the service as a foreground service before binding, so it keeps running apart from
     * the binding. The extra tells the service which backup mode to use.
     */
    private void bindTransFileService() {
        LogUtils.d(TAG, "bindTransFileService");
        Intent intent = new Intent();
        intent.setClassName(mContext, "com.miui.backup.service.TransFileService");
        intent.putExtra("backupMode", getBackupMode());
        mContext.startForegroundService(intent);
        // The result is kept because unbindService must only be called for a connection that
        // actually bound.
        bindSuccess = mContext.bindService(intent, mTransServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Backup mode: 0 local, 3 NAS, 1 USB
    private int getBackupMode() {
        return isLocalBackup()
                ? 0
                : (mIsNasBackup ? 3 : 1);
    }

    /**
     * Unbinds first. If no backup has been started, it then cancels the scan, wakes any waiter and
     * cancels the service's size getter on a separate thread. In both cases the listener is
     * unregistered through the binder proxy that is still held.
     */
    private void unbindTransFileService() {
        LogUtils.d(TAG, "unbindTransFileService mState = " + mState);
        if (mTransServiceConnection != null && bindSuccess) {
            getActivity().unbindService(mTransServiceConnection);
        }
        if (mTransService != null) {
            try {
                if (mState != STATE_TRANSING) { // exit scanning or show dialog
                    LogUtils.v(TAG, "unbindTransFileService abortTrans and stopAll");
                    synchronized (mServiceSyncer) {
                        if (mScanItemsTask != null) {
                            mScanItemsTask.cancel(false);
                        }
                        mServiceSyncer.notify();
                    }
                    // cancelSG is a synchronized binder call, so it runs on CancelSGThread rather
                    // than on the calling thread.
                    new CancelSGThread(this).start();
                }
                mTransService.unregisterTransFileServiceListener(mTransListener);
            } catch (RemoteException e) {
                LogUtils.e(TAG, "RemoteException", e);
            }
        }
    }

    /**
     * Synchronized on the fragment. The size getter is cancelled only while the size calculation
     * is still running, and a RemoteException is logged.
     */
    public synchronized void cancelSG() {
        try {
            if (mIsCalculatingAllDataSize) mTransService.cancelSizeGetter();
        } catch (RemoteException e) {
            LogUtils.e(TAG, "RemoteException", e);
        }
    }

    /**
     * Shows the USB shortage dialog only while mState is STATE_CONNECTED, and the summary reports
     * the free space on the volume. Any other call dismisses the last low-storage dialog, whether
     * it was created here or by the NAS variant.
     */
    private void showLowStorageDialog(boolean isShow) {
        if (isShow && mState == STATE_CONNECTED) {
            String bytes = ExtraTextUtils.formatFileSize(getActivity(), mRecvSpaceLeft);
            String summary = getString(R.string.new_usb_select_data_no_space, bytes);
            mLowStorageAlertDialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.new_low_storage_title)
                    .setMessage(summary)
                    .setNegativeButton(R.string.button_got_it, null)
                    .create();
            mLowStorageAlertDialog.show();
        } else {
            if (mLowStorageAlertDialog != null) {
                mLowStorageAlertDialog.dismiss();
            }
        }
    }

    /**
     * 显示NAS存储不足弹窗
     *
     * @param isShow        是否显示
     * @param isRemoteError true：NAS数据大小超过可用存储空间--文案不同
     */
    private void showNASLowStorageDialog(boolean isShow, boolean isRemoteError) {
        // When isRemoteError is true, the dialog compares the selection size with the NAS device's
        // free size. It reads mDeviceInfo, which the click handler passes on only after finding it
        // non-null.
        if (isShow) {
            if (isRemoteError) {
                String summary = getString(R.string.nas_low_storage,
                        NASBackupUtils.formatSize(mAdapter.getSelectBRItemsSize()),
                        NASBackupUtils.formatSize(DistFileClientService.getInstance().mDeviceInfo.getAvailableSize())
                );
                mLowStorageAlertDialog = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.nas_low_storage_title)
                        .setMessage(summary)
                        .setPositiveButton(R.string.button_got_it, null)
                        .setCancelable(false)
                        .create();
                mLowStorageAlertDialog.show();
                MiStatUtils.recordParamsEvent("expose", "dialog_type", "智能存储设备空间不足");
            } else {

                // The phone-side message gives the space needed as the selection plus the same
                // margin of 1,000,000,000 bytes. With 2,000,000,000 bytes selected, it shows
                // 3,000,000,000 formatted by NASBackupUtils.
                String bytes = NASBackupUtils.formatSize(mAdapter.getNasSelectBRItemsSize() + 1_000_000_000L);
                int title = Build.IS_TABLET ?
                        R.string.nas_low_storage_pad_title :
                        R.string.nas_low_storage_phone_title;
                String summary = Build.IS_TABLET ?
                        getString(R.string.nas_low_storage_pad_summary, bytes) :
                        getString(R.string.nas_low_storage_phone_summary, bytes);
                mLowStorageAlertDialog = new AlertDialog.Builder(mContext)
                        .setTitle(title)
                        .setMessage(summary)
                        .setPositiveButton(R.string.nas_low_storage_phone_positive_button,
                                new OnMultiClickListener() {
                                    @Override
                                    public void onMultiClick(DialogInterface dialog, int which) {
                                        // Opens the deep-clean screen only when an activity
                                        // resolves the intent. Otherwise only the statistics event
                                        // is recorded.
                                        Intent intentTemp = new Intent("miui.intent.action.GARBAGE_DEEPCLEAN");
                                        intentTemp.putExtra("enter_homepage_way", "com.miui.backup");
                                        if (AppUtils.isIntentActivityExist(mContext, intentTemp)) {
                                            startActivity(intentTemp);
                                        }
                                        MiStatUtils.recordParamsEvent("click", "button_type", "去清理");
                                    }
                                })
                        .setNegativeButton(R.string.button_cancel, new OnMultiClickListener() {
                            @Override
                            public void onMultiClick(DialogInterface dialog, int which) {
                                MiStatUtils.recordParamsEvent("click", "button_type", "取消");
                            }
                        })
                        .setCancelable(false)
                        .create();
                mLowStorageAlertDialog.show();
                MiStatUtils.recordParamsEvent("expose", "dialog_type", "手机空间不足");
            }
        } else {
            if (mLowStorageAlertDialog != null) {
                mLowStorageAlertDialog.dismiss();
            }
        }
    }

    /**
     * Shown only in USB mode, while disconnected, and when the volume is not writable. A single
     * instance is created and reused, and any other call dismisses it.
     */
    private void showUnwritableStorageAlertDialog(boolean isShow) {
        if (isShow
                && (mState == STATE_DISCONNECTED)
                && !mIsLocalBackup
                && !mIsNasBackup
                && !mStorageHelper.isUsbVolumeWritable()) {
            if (mUnwritableStorageAlertDialog == null) {
                mUnwritableStorageAlertDialog = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.new_usb_unwritable_storage_title)
                        .setMessage(R.string.new_usb_unwritable_storage_content)
                        .setNegativeButton(
                                R.string.user_know_button_text,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the backup page of the system settings. On tablets
                                        // and foldables the split-settings intent is started
                                        // first, and the plain intent is started right after it.
                                        Intent backupIntent =
                                                new Intent();
                                        backupIntent.setComponent(
                                                new ComponentName(
                                                        "com.android.settings", "com.android.settings.SubSettings"));
                                        backupIntent.putExtra(
                                                ":settings:show_fragment", "com.android.settings.backup.PrivacySettings");
                                        if (Build.IS_TABLET || AppUtils.isFold()) {
                                            Intent splitActivityIntent =
                                                    SplitUtils.getSettingsSplitActivityIntent(
                                                            getContext(), backupIntent, "", true);
                                            if (AppUtils.isIntentActivityExist(mContext, splitActivityIntent)) {
                                                LogUtils.d(TAG, "backupIntent exist");
                                            }
                                            startActivity(splitActivityIntent);
                                        }
                                        startActivity(backupIntent);
                                    }
                                })
                        .setCancelable(false)
                        .create();
                mUnwritableStorageAlertDialog.show();
            } else if (!mUnwritableStorageAlertDialog.isShowing()) {
                mUnwritableStorageAlertDialog.show();
            }
        } else {
            if (mUnwritableStorageAlertDialog != null) {
                mUnwritableStorageAlertDialog.dismiss();
            }
        }
    }

    /**
     * A connect event refreshes free space from the USB root, giving up if the root path is null,
     * and refreshes the list and button only on a real state change. A disconnect event sets
     * STATE_DISCONNECTED and lets TransHandler zero the free space and refresh.
     */
    @Override
    public void onUsbStatusChanged(boolean isUsbConnected) {
        LogUtils.d(
                TAG,
                "onUsbStatusChanged:"
                        + "isUsbConnected:"
                        + isUsbConnected);
        if (isUsbConnected) {
            String usbBackupRootPath = mStorageHelper.getUsbBackupRootPath();
            if (usbBackupRootPath == null) return;
            File recvPath = new File(usbBackupRootPath);
            mRecvSpaceLeft = recvPath.getUsableSpace();
            LogUtils.d(TAG, "recv space = 0  1");
            LogUtils.i(
                    TAG,
                    "onUsbStatusChanged, AVAILABLE:" + mRecvSpaceLeft + " total:" + recvPath.getTotalSpace());
            // Repeated connect events update the free space but skip the refresh.
            if (mState != STATE_CONNECTED) {
                mState = STATE_CONNECTED;
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                updateActionButtonEnable();
            }
        } else {
            if (mState != STATE_DISCONNECTED) {
                mState = STATE_DISCONNECTED;
                mHandler.sendEmptyMessage(MSG_REMOTE_DISCONNECTED);
            }
        }
    }

    /**
     * The service is bound again whatever the results are, because bindService checks permissions
     * itself. Messaging/contacts items get their names and sizes recomputed, since permissions may
     * have changed.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.d(TAG, "onRequestPermissionsResult");
        bindService();
        for (GroupInfo group : mGroupInfos) {
            if (group.isMmsContacts()) {
                for (ChildInfo child : group.getItems()) {
                    child.appName = AppUtils.getBRItemAppName(mContext, child);
                    AppUtils.updateItemTotalSize(mContext, child);
                }
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binding requires PermissionUtils.hasPermitted, except on international builds, where it
     * happens regardless.
     */
    public void bindService() {
        if (PermissionUtils.hasPermitted(mContext) || Build.IS_INTERNATIONAL_BUILD) {
            bindTransFileService();
        }
    }

    /**
     * Re-scans app sizes with usage state turned on. The true flag makes ScanItemsTask skip the
     * messaging/contacts and file groups. Nothing happens before the adapter exists.
     */
    public void notifyData() {
        if (mAdapter != null) {
            mAdapter.setmUseUsageState(true);
            mScanItemsTask = new ScanItemsTask(new WeakReference<>(UsbBackupSelectFragment.this), true);
            mScanItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Agreeing writes key_user_agree = 1 to Settings.Global, which noticeHashAgreed reads before
     * each backup. The dialog is not cancelable, so the user has to press the button.
     */
    private void showSecureNoticeDialog() {
        dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.backup_notice_title)
                .setMessage(R.string.backup_notice_content)
                .setPositiveButton(
                        R.string.user_know_button_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Settings.Global.putInt(
                                        mContext.getContentResolver(),
                                        "key_user_agree",
                                        1);
                            }
                        })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * A null context counts as not agreed, and a missing setting defaults to 0.
     */
    private boolean noticeHashAgreed(Context context) {
        if (context == null) return false;
        ContentResolver cr = context.getContentResolver();
        int userAgree =
                Settings.Global.getInt(cr, "key_user_agree", 0);
        return userAgree == 1;
    }

    /**
     * Adapter callback that reaches the fragment through a weak reference, so the adapter never
     * keeps a destroyed fragment alive.
     */
    private static class WeakCallback implements DataAdapter.Callback {
        private final WeakReference<UsbBackupSelectFragment> fragmentRef;

        WeakCallback(UsbBackupSelectFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onSelectStateChange() {
            UsbBackupSelectFragment fragment = fragmentRef.get();
            if (fragment != null) {
                LogUtils.d(TAG,"onSelectStateChangetheadid: " + Thread.currentThread().getId());
                fragment.updateActionButtonEnable();
            }
        }

        /**
         * If usage-stats access is already allowed, app sizes are re-scanned with usage state
         * turned on. Otherwise the usage-access settings page for this package is opened with
         * request code 103. A NameNotFoundException is only logged.
         */
        @Override
        public void onRequestUsageStatePermission() {
            UsbBackupSelectFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            AppOpsManager appOpsManager =
                    (AppOpsManager) fragment.getActivity().getSystemService(Context.APP_OPS_SERVICE);
            try {
                final ApplicationInfo info =
                        fragment.getActivity().getPackageManager().getPackageInfo("com.miui.backup", 0).applicationInfo;
                int result =
                        appOpsManager.checkOp(
                                AppOpsManager.OPSTR_GET_USAGE_STATS, info.uid, "com.miui.backup");
                if (result == AppOpsManager.MODE_ALLOWED) {
                    fragment.mAdapter.setmUseUsageState(true);
                    fragment.mScanItemsTask = new ScanItemsTask(fragmentRef, true);
                    fragment.mScanItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Intent startPermissionSettings = new Intent();
                    startPermissionSettings.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startPermissionSettings.setData(Uri.parse("package:com.miui.backup"));
                    fragment.getActivity().startActivityForResult(startPermissionSettings, 103);
                }
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.e(TAG, "backup app name not found");
            }
        }
    }

    /**
     * Created in onCreate on the main thread. The binder listener posts here, so the scan start
     * and the disconnect refresh run on the main thread.
     */
    private static class TransHandler extends Handler {

        private final WeakReference<UsbBackupSelectFragment> fragmentWeakReference;

        private TransHandler(UsbBackupSelectFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            UsbBackupSelectFragment fragment = fragmentWeakReference.get();
            if (fragment == null) return;
            switch (msg.what) {
                case MSG_UPDATE_SD_DATA_SIZE:
                    break;
                case MSG_UPDATE_APP_SIZE:
                case MSG_UPDATE_MEDIA_SIZE:
                    break;
                // Size prediction is complete, so the button may now be enabled and a full scan
                // starts with mReScanApp false.
                case MSG_PREDICT_SIZE_DONE:
                    LogUtils.i(TAG, "predict size done.");
                    fragment.mIsCalculatingAllDataSize = false;
                    fragment.mScanItemsTask = new ScanItemsTask(fragmentWeakReference);
                    fragment.mScanItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case MSG_REMOTE_DISCONNECTED: {
                    // Local and NAS modes ignore disconnects. In USB mode, free space is set to
                    // zero, the list and button are refreshed, and an open shortage dialog is
                    // closed.
                    if (fragment.isLocalBackup() || fragment.mIsNasBackup) return;
                    fragment.mRecvSpaceLeft = 0;
                    if (fragment.mAdapter != null) {
                        fragment.mAdapter.notifyDataSetChanged();
                        fragment.updateActionButtonEnable();
                    }
                    fragment.showLowStorageDialog(false);
                }
                break;
            }
        }
    }

    /**
     * Link span in the local-mode description. A tap records a statistics event and launches the
     * intent action below, adding FLAG_ACTIVITY_CLEAR_TOP on tablets.
     */
    private static class TextClickSpan extends ClickableSpan {

        final WeakReference<UsbBackupSelectFragment> weakReference;

        TextClickSpan(WeakReference<UsbBackupSelectFragment> fragmentWeakReference) {
            weakReference = fragmentWeakReference;
        }

        @Override
        public void onClick(View widget) {
            UsbBackupSelectFragment fragment = weakReference.get();
            if (fragment != null) {
                MiStatUtils.recordCountEvent("backup_local_link");
                Intent intent = new Intent("miui.intent.backup.PC_HOME_ACTIVITY");
                if (Build.IS_TABLET) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                fragment.startActivity(intent);
            }
        }
    }

    /**
     * Fills in app names and sizes, messaging/contacts sizes and file lists in the background,
     * then refreshes SD sizes and selection on the main thread. When mReScanApp is true, only the
     * app groups are processed.
     */
    private static class ScanItemsTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<UsbBackupSelectFragment> fragmentWeakReference;

        private boolean mReScanApp = false;

        private ScanItemsTask(WeakReference<UsbBackupSelectFragment> fragmentWeakReference) {
            this.fragmentWeakReference = fragmentWeakReference;
        }

        private ScanItemsTask(WeakReference<UsbBackupSelectFragment> fragmentWeakReference, boolean reScanApp) {
            this.fragmentWeakReference = fragmentWeakReference;
            mReScanApp = reScanApp;
        }

        @Override
        protected Void doInBackground(Void... params) {
            UsbBackupSelectFragment fragment = fragmentWeakReference.get();

            if (fragment == null) return null;
            if (fragment.getActivity() == null) {
                return null;
            }
            // Blocks until the service connection has set mTransService. Cancelling does not wake
            // this wait by itself; the connection and unbind paths call notify after cancelling.
            synchronized (fragment.mServiceSyncer) {
                while (fragment.mTransService == null && !isCancelled()) {
                    try {
                        fragment.mServiceSyncer.wait();
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop checks both conditions again.
                        e.printStackTrace();
                    }
                }
                if (isCancelled()) {
                    return null;
                }
            }
            LogUtils.i(TAG, "ScanItemsTask, doInBackground.");
            // The fragment is fetched again after the wait, which may be long, since it may have
            // been collected in the meantime.
            fragment = fragmentWeakReference.get();
            if (fragment == null) return null;
            FragmentActivity activity = fragment.getActivity();
            if (activity == null) return null;
            PackageManager pm = activity.getPackageManager();
            for (GroupInfo group : fragment.mGroupInfos) {
                if (group.isApp()) {
                    for (ChildInfo child : group.getItems()) {
                        // break leaves only this group's loop. Later groups are still visited, and
                        // each stops at its own check.
                        if (isCancelled()) break;
                        child.appName = AppUtils.getBRItemAppName(activity, child);
                        Pair<Long, Long> sizes =
                                Utils.getPackageSize(
                                        activity,
                                        pm,
                                        child.packageName,
                                        (child.type == 1)
                                );
                        // A value of -1 for both sizes turns usage state off in the adapter. The
                        // -1 values still go through setAppSize.
                        if (sizes.first == -1 && sizes.second == -1) {
                            if (fragment.mAdapter != null) {
                                fragment.mAdapter.setmUseUsageState(false);
                            }
                        }
                        fragment.setAppSize(group, child, sizes.second, sizes.first);
                        // For the two Customization packages, the service's folder list is stored
                        // in LargeDataHolder under the package name.
                        if (Customization.WECHAT_PKG_NAME.equals(child.packageName)
                                || Customization.QQ_PKG_NAME.equals(child.packageName)) {
                            try {
                                LargeDataHolder.getInstance()
                                        .setAppFolderList(child.packageName,
                                                fragment.mTransService.getAppFolders(child.packageName));
                            } catch (RemoteException e) {
                                LogUtils.i(TAG, "remote exception: " + e.getMessage());
                            }
                        }
                    }
                } else if (group.isMmsContacts()) {
                    for (ChildInfo child : group.getItems()) {
                        if (isCancelled() || mReScanApp) break;
                        // Messaging/contacts children are switched to type 9 before their names
                        // and sizes are computed.
                        child.type = 9;
                        child.appName = AppUtils.getBRItemAppName(activity, child);
                        AppUtils.updateItemTotalSize(activity, child);
                    }
                } else {
                    for (ChildInfo child : group.getItems()) {
                        if (isCancelled() || mReScanApp) break;
                        // Each child in a file group starts from an empty file list and takes
                        // totalSize from the service's prediction for sender id
                        // files_for_backup_<type>. It then adds each listed path.
                        child.localFileList.clear();
                        String senderId = "files_for_backup" + "_" + child.type;
                        try {
                            child.totalSize = fragment.mTransService.getPredictedMediaSize(senderId);
                        } catch (RemoteException e) {
                            LogUtils.e(TAG, "RemoteException", e);
                        }

                        ArrayList<String> listFiles = BigDataTranser.getListFiles(activity, senderId);
                        if (listFiles != null && listFiles.size() > 0) {
                            for (String str : listFiles) {
                                try {
                                    // Each entry is a JSON object with path and size. An entry
                                    // missing either field throws JSONException and is skipped
                                    // after its stack trace is printed. The first path becomes
                                    // bakFilePath when none is set yet.
                                    JSONObject json = new JSONObject(str);
                                    String path = json.getString("path");
                                    json.getLong("size");
                                    if (TextUtils.isEmpty(child.bakFilePath)) {
                                        child.bakFilePath = path;
                                    }
                                    child.addItem(path);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Runs only for a task that was not cancelled. It marks all groups as done scanning,
         * stores each app's SD data size from the service, and lets the adapter set the initial
         * check states. isForFragmentInit is true only around initGroupCheckStatus and only after
         * a restore, and local backups skip selection during that step.
         */
        @Override
        protected void onPostExecute(Void result) {
            LogUtils.i(TAG, "ScanItemsTask, onPostExecute.");
            UsbBackupSelectFragment fragment = fragmentWeakReference.get();
            if (fragment == null) return;
            for (GroupInfo group : fragment.mGroupInfos) {
                group.isScanning = false;
                if (group.isApp()) {
                    for (ChildInfo child : group.getItems()) {
                        // No SD data query is made for children with feature 100.
                        if (child.feature != 100) {
                            long appSdDataSize = 0;
                            try {
                                appSdDataSize = fragment.mTransService.getAppSdDataSize(child.packageName);
                            } catch (RemoteException e) {
                                LogUtils.e(TAG, "RemoteException", e);
                            }
                            child.transingSdTotalSize = appSdDataSize;
                        }
                    }
                }
            }
            if (fragment.mAdapter != null) {
                if (fragment.mIsLocalBackup) {
                    fragment.mAdapter.skipSelectDuringInit(true);
                }
                fragment.mAdapter.isForFragmentInit = fragment.isSaveInstanceState;
                fragment.mAdapter.initGroupCheckStatus(false);
                fragment.mAdapter.isForFragmentInit = false;
                // From this point on, onSaveInstanceState saves the child lists.
                fragment.isScanItems = true;
                fragment.mAdapter.notifyDataSetChanged();
            }

            fragment.updateActionButtonEnable();
            // After the scan, the unwritable-storage dialog is offered again unless the USB host
            // flagged its own connected dialog.
            if (!fragment.isShowUsbConnectedDialog) {
                fragment.showUnwritableStorageAlertDialog(true);
            }
            AppUtils.fullGc();
            for (GroupInfo group : fragment.mGroupInfos) {
                group.isScanning = false;
                if (group.isApp()) {
                    for (ChildInfo child : group.getItems()) {
                        if (child.feature != 100) {
                            long appSdDataSize = 0;
                            try {
                                appSdDataSize = fragment.mTransService.getAppSdDataSize(child.packageName);
                            } catch (RemoteException e) {
                                LogUtils.e(TAG, "RemoteException", e);
                            }
                            child.transingSdTotalSize = appSdDataSize;
                        }
                    }
                }
            }
            if (fragment.mAdapter != null) {
                if (fragment.isLocalBackup()) {
                    fragment.mAdapter.skipSelectDuringInit(true);
                }
                fragment.mAdapter.isForFragmentInit = fragment.isSaveInstanceState;
                fragment.mAdapter.initGroupCheckStatus(false);
                fragment.mAdapter.isForFragmentInit = false;
                fragment.isScanItems = true;
                fragment.mAdapter.notifyDataSetChanged();
            }

            fragment.updateActionButtonEnable();
            // This pass also requires the host activity to be alive and not finishing before
            // showing the dialog.
            if (!fragment.isShowUsbConnectedDialog && fragment.getActivity() != null && !fragment.getActivity().isDestroyed() && !fragment.getActivity().isFinishing()) {
                fragment.showUnwritableStorageAlertDialog(true);
            }
            AppUtils.fullGc();
        }
    }

    /**
     * Listener called on binder threads. It only changes mState and posts to TransHandler, which
     * keeps UI work on the main thread.
     */
    private static class MyTransFileServiceListenerAdapter extends ITransFileServiceListenerAdapter {
        private final WeakReference<UsbBackupSelectFragment> ref;

        MyTransFileServiceListenerAdapter(UsbBackupSelectFragment fragment) {
            this.ref = new WeakReference<>(fragment);
        }

        @Override
        public void onRemoteDeviceConnected() throws RemoteException {
            LogUtils.v(TAG, "onRemoteDeviceConnected");
        }

        @Override
        public void onRemoteDeviceDisconnected() throws RemoteException {
            LogUtils.v(TAG, "onRemoteDeviceDisconnected");
            UsbBackupSelectFragment fragment = ref.get();
            if (fragment != null) {
                // mState is set here on the binder thread, before the handler refreshes the UI.
                fragment.mState = STATE_DISCONNECTED;
                fragment.mHandler.sendEmptyMessage(MSG_REMOTE_DISCONNECTED);
            }
        }

        @Override
        public void onAppSdDataSizeGot(List<TransSizeProgressItem> etsp) throws RemoteException {
            LogUtils.v(TAG, "onAppSdDataSizeGot, " + etsp);
            UsbBackupSelectFragment fragment = ref.get();
            if (fragment != null) {
                fragment.mHandler.obtainMessage(MSG_UPDATE_SD_DATA_SIZE, etsp).sendToTarget();
            }
        }

        @Override
        public void onAppSizeGot(List<TransSizeProgressItem> atsp) throws RemoteException {
            LogUtils.v(TAG, "onAppSizeGot, " + atsp);
            UsbBackupSelectFragment fragment = ref.get();
            if (fragment != null) {
                fragment.mHandler.obtainMessage(MSG_UPDATE_APP_SIZE, atsp).sendToTarget();
            }
        }

        @Override
        public void onMediaSizeGot(List<TransSizeProgressItem> mtsp) throws RemoteException {
            LogUtils.v(TAG, "onMediaSizeGot, " + mtsp);
            UsbBackupSelectFragment fragment = ref.get();
            if (fragment != null) {
                fragment.mHandler.obtainMessage(MSG_UPDATE_MEDIA_SIZE, mtsp).sendToTarget();
            }
        }

        @Override
        public void onPredictSizeDone() throws RemoteException {
            LogUtils.d(TAG, "onPredictSizeDone");
            UsbBackupSelectFragment fragment = ref.get();
            if(fragment != null) {
                fragment.mHandler.sendEmptyMessage(MSG_PREDICT_SIZE_DONE);
            }
        }
    }

    /**
     * Builds the group list on a background thread, then posts initView and bindService to the UI
     * thread. Each step reads the weak references again and stops if the fragment, its activity or
     * the RecyclerView is gone.
     */
    private static class InitDataThread extends Thread {
        private WeakReference<UsbBackupSelectFragment> mWeakReference;

        private WeakReference<RecyclerView> mRecyclerViewWeakReference;

        public InitDataThread(WeakReference<UsbBackupSelectFragment> weakReference, WeakReference<RecyclerView> recyclerViewWeakReference){
            mWeakReference = weakReference;
            mRecyclerViewWeakReference = recyclerViewWeakReference;
        }

        @Override
        public void run() {
            if (mWeakReference.get() == null || mWeakReference.get().getActivity() == null) {
                return;
            }
            // Passing null means no restore. mGroupInfos is filled on this thread before the
            // adapter that reads it exists.
            mWeakReference.get().initData(null);
            UsbBackupSelectFragment fragment = mWeakReference.get();
            if (fragment ==  null || fragment.getActivity() == null)  {
                return;
            }
            fragment.getActivity().runOnUiThread(() -> {
                        if (mWeakReference == null || mWeakReference.get() == null || mWeakReference.get().getActivity() == null) {
                            return;
                        }
                        if (mRecyclerViewWeakReference == null || mRecyclerViewWeakReference.get() == null) {
                            return;
                        }
                        mWeakReference.get().initView(mRecyclerViewWeakReference.get());
                        mWeakReference.get().bindService();
                    }

            );
        }
    }

    /**
     * Runs cancelSG on its own thread rather than the one that unbinds, and reaches the fragment
     * through a weak reference.
     */
    private static class CancelSGThread extends Thread {
        private final WeakReference<UsbBackupSelectFragment> usbBackupSelectFragmentWeakReference;
        public CancelSGThread(UsbBackupSelectFragment usbBackupSelectFragment){
            usbBackupSelectFragmentWeakReference = new WeakReference<>(usbBackupSelectFragment);
        }

        @Override
        public void run() {
            if (usbBackupSelectFragmentWeakReference.get() != null) {
                usbBackupSelectFragmentWeakReference.get().cancelSG();
            }
        }
    }

    /**
     * Holds only the application context, weakly, for the disk-cache clear started in onDestroy.
     */
    private static class CacheCleaner implements Runnable {

        private final WeakReference<Context> appContextRef;

        CacheCleaner(Context appContext) {
            appContextRef = new WeakReference<>(appContext.getApplicationContext());
        }

        @Override
        public void run() {
            Context ctx = appContextRef.get();
            if (ctx == null) return;
            Glide.get(ctx).clearDiskCache();
        }
    }
}
