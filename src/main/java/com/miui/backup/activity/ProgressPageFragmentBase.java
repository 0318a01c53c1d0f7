/*
 * Shows the progress page for a backup or restore run, either a local run driven by BRService or a
 * NAS transfer driven by NASTransferService, chosen in onCreate from the isNasBackup extra.
 * onCreate either binds the matching service or switches to a view-result mode when that service
 * is no longer marked working; for a fresh NAS task it also starts the service. initUI then builds
 * the ProgressItemAdapter list or the NASTransferAdapter recycler list and draws the current
 * stage. Service callbacks arrive on binder threads and are moved to the main thread before they
 * touch adapters; local stage changes pass through MyHandler into updateUi, and NAS ones go to
 * updateNasUi. State, stage, error, progress and item lists survive recreation through the saved
 * Bundle and the BRServiceDataHolder singleton, and the subclass learns that the page has ended
 * through onResult.
 */
package com.miui.backup.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.miui.backup.BackupApp;
import com.miui.backup.Customization;
import com.miui.backup.NotificationUtils;
import com.miui.backup.NumberProgressView;
import com.miui.backup.R;
import com.miui.backup.StorageUtils;
import com.miui.backup.Utils;
import com.miui.backup.adapter.NASTransferAdapter;
import com.miui.backup.bean.BRServiceDataHolder;
import com.miui.backup.bean.Category;
import com.miui.backup.bean.LargeDataHolder;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.nas.INASTransferService;
import com.miui.backup.nas.INASTransferServiceListener;
import com.miui.backup.nas.NASBackupDataBase;
import com.miui.backup.nas.NASBackupDataCenter;
import com.miui.backup.nas.NASBackupUtils;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;
import com.miui.backup.service.IBRService;
import com.miui.backup.service.IBRServiceListener;
import com.miui.backup.service.TransFileServiceUtils;
import com.miui.backup.utils.AccessibilityUtil;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.DeviceUtils;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.MiStatUtils;
import com.miui.backup.utils.PaddingSizeAdapter;
import com.miui.backup.utils.ResourceFactory;
import com.miui.backup.widget.CircleProgressView;
import com.miui.backup.widget.OnMultiClickListener;
import com.miui.backup.widget.OnMultiViewClickListener;
import com.miui.backup.widget.SyncCircleView;
import com.miui.backup.widget.SyncController;
import com.miui.backup.winzipaes.EncryptPassword;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import miui.os.Build;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.Fragment;
import miuix.appcompat.app.ProgressDialog;
import miuix.recyclerview.widget.RecyclerView;
import miuix.text.utilities.ExtraTextUtils;

/**
 * Subclasses supply only onResult, which the finish, exit, broadcast and idle-exit paths call;
 * everything else, including service binding and drawing, lives here.
 */
public abstract class ProgressPageFragmentBase extends Fragment {
    private static final String TAG = "ProgressPageFragmentBase";

    /**
     * Marks mState as not known from saved state or from the service. In that case initUI reads
     * the last state, stage and error from the intent extras instead.
     */
    public static final int NO_NEED_RESTORE_INSTANCE_STATE = -1;

    /**
     * Action the finish receiver listens for. The finish button registers that receiver before
     * opening CompatibilityActivity, and on receipt the page ends through onResult(true).
     */
    public static final String FINISH_SIGNAL_ACTION = "com.miui.backup.finishProgressPage";
    public static final String EXTRA_ACTION = "extra_action";

    /**
     * What codes for MyHandler; arg1, arg2 and obj carry state, stage and error.
     */
    private static final int MSG_UPDATE_UI = 1;
    private static final int MSG_UPDATE_NAS_UI = 2;

    /**
     * Bundle key that records whether the abort confirmation was open, so onCreate can reopen it
     * after recreation.
     */
    private static final String IS_SHOW_CANCEL_DIALOG = "is_show_cancel_dialog";


    /**
     * NAS rows shown in the recycler list. onCreate builds them from the intent items, and they
     * are then replaced by saved, database or service items in onCreate and initUI.
     */
    private List<TaskItem> mTaskItems = new ArrayList<>();
    private ArrayList<BRItem> mBrItems = null;
    /**
     * Set from the resumeNasTask extra. When the intent carries no items, a true value makes
     * onCreate rebuild the list from the database; the flag is also forwarded to the NAS service
     * when it is started.
     */
    private boolean mIsNasResumed = false;

    /**
     * NAS rows recovered from BRServiceDataHolder after recreation or while the NAS service is
     * marked working.
     */
    private ArrayList<TaskItem> mLastTaskItems;
    private View mBtnLyt;
    private Button mBtnCancel;
    private ProgressDialog mAbortingDialg;
    private Button mBtnFinish;
    private Button mBtnExit;
    private TextView mProgressTitle;
    private TextView mProgressSummary;
    private View mProgressLayout;
    private NumberProgressView mProgressInfo;
    private TextView mProgressPercent;
    protected ListView mListView;
    private NASTransferAdapter mNasAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Created lazily by requestUpdateUi or exitIfIdleState; it holds this fragment only weakly.
     */
    private MyHandler mHandler;

    /**
     * Result of the last bindService call; unbindBRService unbinds only when it is true.
     * bindNASTransferService writes the same field.
     */
    private boolean bindSuccess = false;
    private LinearLayout topLayout;
    private ImageView divider;
    /**
     * -1 until a state is restored or reported. In local mode, a value other than -1 makes
     * onCreate treat an idle page as a result view.
     */
    private int mState = -1;
    /**
     * Unlike mState, mStage and mError start at 0; setTaskState treats 0 as unset and fills them
     * from NASBackupDataCenter.
     */
    private int mStage;
    private int mError;
    /**
     * Chooses backup or restore wording. It is read from the extras in onCreate and recomputed
     * when the abort dialog is first built.
     */
    private boolean isBackup = true;
    private boolean mIsRunning = false;
    /**
     * Zip path reported by BRService when the local task ends. It is saved across recreation and
     * passed to CompatibilityActivity.
     */
    private String mZipPath = "";
    /**
     * True until the first local state callback has filled the adapter, so that first callback
     * always reloads rows from the service.
     */
    private boolean isFirstInit = true;
    protected boolean mIsNasBackup = false;
    private boolean isSaveInstanceState;
    private Button mBtnRetry;
    /**
     * While true, NAS total-progress events are ignored and computeTotalProgress stops refreshing
     * the progress notification. Each stage report sets it again.
     */
    private boolean isProgressNotificationFinish = false;
    private AlertDialog mCancelDialog;
    /**
     * True when the page only displays a finished task's result instead of following a running
     * one; onCreate decides it and initUI reads it.
     */
    private boolean mIsViewResult = false;
    private CountDownTimer mCountDownTimer;
    /**
     * Lock for unbindBRService so that unbinding and listener removal happen as one step.
     */
    private final Object mUnbindSyncer = new Object();
    private ProgressItemAdapter mAdapter;
    private IBRService mService;
    private int mProgress;
    private ArrayList<BRItem> mLastItems;
    /**
     * Set once the local task first leaves its working stages, so the final state, zip path and
     * items are stored, and the service unbound, only once.
     */
    private boolean isFinishState;
    /**
     * Whether the abort confirmation is showing; it is saved so onCreate can reopen the dialog
     * after recreation.
     */
    private boolean isShowCancelDialog;
    /**
     * Set when updateUi draws the aborted or error screen, and checked by the finished stage.
     */
    private boolean isFinishUiState;
    private Button mBtnReturn;
    protected boolean mIsLocalBackup;
    private SyncCircleView mNASWaitingCircle;
    private SyncController mNASWaitingSyncController;
    LinearLayoutManager mlinearLayoutManager;



    private INASTransferService mNasTransferService;

    /**
     * Forwards NAS task events to the recycler adapter. Each callback runs on a binder thread and
     * hops to the main thread, skipping the work when the fragment has no activity or adapter yet.
     */
    private final INASTransferServiceListener.Stub mNASTransferServiceListener = new INASTransferServiceListener.Stub() {

        @Override
        public void onItemTaskStart(String pkg, int feature) throws RemoteException {
            LogUtils.d(TAG, "progressPage onItemTaskStart: pkg: " + pkg + "feature: " + feature);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mNasAdapter == null) {
                            return;
                        }
                        mNasAdapter.itemStart(pkg, feature);
                        // The total is read from NASBackupDataCenter rather than computed from the
                        // visible rows.
                        updateNasTaskTotalProgress(NASBackupDataCenter.getInstance().getTaskProgress());
                    }
                });
            }
        }

        @Override
        public void onProgressChange(String pkg, int feature, long size) throws RemoteException {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mNasAdapter == null) {
                            return;
                        }
                        // Passes 0 as progress type and -1 as total, the same arguments the local
                        // list uses for a plain size event.
                        mNasAdapter.updateWorkingItemProgress(pkg, feature, 0, size, -1);
                        updateNasTaskTotalProgress(NASBackupDataCenter.getInstance().getTaskProgress());
                    }
                });
            }
        }

        @Override
        public void onItemTaskEnd(String pkg, int feature) throws RemoteException {
            LogUtils.d(TAG, "progressPage onItemTaskEnd: pkg: " + pkg + "feature: " + feature);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An item end can arrive after the fragment is detached; in that case
                        // nothing is updated.
                        if (!isAdded()) {
                            return;
                        }
                        if (mNasAdapter != null) {
                            mNasAdapter.workingItemFinished(pkg, feature);
                            updateNasTaskTotalProgress(NASBackupDataCenter.getInstance().getTaskProgress());
                        }
                    }
                });
            }
        }

        @Override
        public void onItemTaskError(String pkg, int feature, int err) throws RemoteException {
            LogUtils.d(TAG, "progressPage onItemTaskError: pkg: " + pkg + "feature: " + feature + "err: " + err);
            // Item errors reported while the data center's task state is 3 are dropped. State 3 is
            // one of the ended transfer states, and updateNasUi already marks every row aborted
            // for it.
            if (NASBackupDataCenter.getInstance().mTaskState == 3) {
                return;
            }
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mNasAdapter == null) {
                            return;
                        }
                        mNasAdapter.workingItemError(pkg, feature, err);
                        updateNasTaskTotalProgress(NASBackupDataCenter.getInstance().getTaskProgress());
                    }
                });
            }
        }

        @Override
        public void onItemTaskItemStateChanged(String pkg, int feature, int state) throws RemoteException {
            LogUtils.d(TAG, "progressPage onItemTaskStateChanged: pkg: " + pkg + "feature: " + feature + " state: " + state);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mNasAdapter == null) {
                            return;
                        }
                        // The row state is passed straight to the adapter; the total progress is
                        // not redrawn here.
                        mNasAdapter.updateStatus(pkg, feature, state);
                    }
                });
            }
        }

        @Override
        public void onTaskStateChanged(int backupState, int transferState, int errCode) throws RemoteException {
            LogUtils.d(TAG, "progressPage onTaskStateChanged: backupState: " + backupState + "transferState: " + transferState + "errCode" + errCode);
            // Set at once on the binder thread, before the main-thread work below.
            // isNasWorkingStage returns true for the states in which the task no longer advances,
            // and that value then mutes further progress updates.
            isProgressNotificationFinish = isNasWorkingStage(transferState);
            if (mNasAdapter != null) {
                mNasAdapter.isProgressNotificationFinish = isProgressNotificationFinish;
            }
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // the task has ended, keep its items and result and release the service
                        if (transferState == 5 || transferState == 4 ||
                                        transferState == 7 || transferState == 3) {
                            LogUtils.d(TAG, "task error unbind service");
                            // Items are stored before unbinding because setTaskItemsOnDestroy
                            // reads them through mNasTransferService, which
                            // unbindNASTransferService sets to null.
                            setTaskItemsOnDestroy();
                            unbindNASTransferService();
                            // Kept so onSaveInstanceState and performClickNasService see the end
                            // state after the service is gone.
                            mState = backupState;
                            mStage = transferState;
                            mError = errCode;
                        }

                        if (mNasAdapter != null) {
                            mNasAdapter.setError(errCode);
                        }
                        // Runs for every transfer state, ended or not, so the page always reflects
                        // the latest report.
                        updateNasUi(backupState, transferState, errCode);
                    }
                });
            }
        }

        @Override
        public void onServiceStateChange(int backupState, int transferState, int errCode, int serviceState) throws RemoteException {

        }


        @Override
        public void onSuspendConnectFailed() throws RemoteException {
            LogUtils.d(TAG, "onSuspendConnectFailed");
            // Hides the waiting circle 200 ms later. View.postDelayed runs the hide on the main
            // thread, so this binder callback needs no runOnUiThread.
            if (mNASWaitingCircle != null) {
                mNASWaitingCircle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNASWaitingCircle.setVisibility(View.GONE);
                    }
                }, 200);

            }

        }
    };


    /**
     * Connection to NASTransferService. On connect it first registers the event listener, then
     * loads the rows. An empty list, including one left empty by a RemoteException, ends the page
     * through onResult(false).
     */
    private ServiceConnection mNasTransferServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtils.d(TAG, "NAS TransferService connected!");
            mNasTransferService = INASTransferService.Stub.asInterface(service);
            try {
                mNasTransferService.registerFakeListener(mNASTransferServiceListener);
            } catch (RemoteException e) {
                LogUtils.e(TAG, "register NASTransferService RemoteException");
            }
            Activity activity = getActivity();
            if (activity != null && activity.getIntent() != null) {
                List<TaskItem> taskItems = new ArrayList<>();
                try {
                    taskItems = mNasTransferService.getNASTaskItems();
                } catch (RemoteException e) {
                    LogUtils.d(TAG, "NAS TransferService RemoteException!", e);
                }
                if (!taskItems.isEmpty()) {
                    mNasAdapter.updateData(taskItems);
                    mNasAdapter.notifyDataSetChanged();
                } else {
                    onResult(false, null);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogUtils.d(TAG, "NAS TransferService disConnected!");
            mNasTransferService = null;
        }
    };

    /**
     * Although it extends Thread, it is only handed to View.post, so run executes on the main
     * thread and no thread is started. It scrolls to the first row in state 2 and holds the list
     * weakly.
     */
    private static class ListScollThread extends Thread {
        private final WeakReference<ListView> mListView;
        private final BRItem[] mBrItems;

        public ListScollThread(WeakReference<ListView> listView, BRItem[] brItems) {
            mListView = listView;
            mBrItems = brItems;
        }

        @Override
        public void run() {
            int index = 0;
            // Stops at the first item whose state is 2; for example, states {1, 1, 2, 0} give
            // index 2.
            while (mBrItems != null && index < mBrItems.length && mBrItems[index].state != 2) {
                index++;

            }
            // no working item, nothing to scroll to
            if (mBrItems == null || index >= mBrItems.length) {
                return;
            }
            LogUtils.d(TAG, "mListView.smoothScrollToPositionFromTop" + index);
            if (mListView.get() != null) {
                mListView.get().smoothScrollToPositionFromTop(index, 0);
            }
        }
    }

    private final BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (FINISH_SIGNAL_ACTION.equals(intent.getAction())) {
                LogUtils.d(TAG, "receive finish signal");
                // The receiver unregisters itself before ending the page, so a second broadcast
                // has no effect.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mFinishBroadcastReceiver);
                Intent mIntent = new Intent();
                onResult(true, mIntent);
            }
        }
    };

    /**
     * Connection to BRService. When the extras say the page came from the selection page, it
     * starts the backup or restore command and clears that flag in the bundle it read. It then
     * registers for events unless the transfer-file service is marked working.
     */
    private ServiceConnection mBRServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtils.d(TAG, "onServiceConnected service = " + service);

            mService = IBRService.Stub.asInterface(service);
            Activity activity = getActivity();
            if (activity != null && activity.getIntent() != null) {
                Bundle mbundle = activity.getIntent().getExtras();
                if (mbundle != null && mbundle.getBoolean("extra_from_select_page")) {
                    mbundle.putBoolean("extra_from_select_page", false);
                    ArrayList<BRItem> brItems;
                    boolean hasLastSaveItems;
                    // Items saved before recreation win over the intent items; the command then
                    // receives hasLastSaveItems set to true.
                    if (mLastItems != null) {
                        brItems = mLastItems;
                        hasLastSaveItems = true;
                    } else {
                        brItems = mbundle.getParcelableArrayList("extra_items");
                        hasLastSaveItems = false;
                    }
                    if (mbundle.getBoolean("extra_is_backup")) {
                        BRService.startBackupCommand(getActivity(), brItems, null,
                                EncryptPassword.isEnableEncrypt(getActivity()), false,
                                mbundle.getInt("extra_type"),
                                mbundle.getInt("extra_recv_version", -1),
                                mbundle.getBoolean("extra_usb_fold", false),
                                hasLastSaveItems);
                    } else {
                        LogUtils.d(TAG, "start BRService onRestoreCommand");
                        BRService.startRestoreCommand(getActivity(), brItems,
                                (BackupDescriptor) mbundle.getParcelable("extra_descriptor"),
                                mbundle.getString("extra_descriptor_dir", null),
                                mbundle.getString("extra_zip_path", null),
                                mbundle.getInt("extra_type"),
                                hasLastSaveItems);
                    }
                }

                try {
                    // If the transfer-file service is marked working in preferences, the page ends
                    // instead of listening to BRService.
                    if (TransFileServiceUtils.isServiceWorkingFromPreference(activity)) {
                        onResult(false, null);
                    } else {
                        mService.registerBRListener(mBRServiceListener);
                        // Draws the current service state at once, without waiting for the first
                        // callback.
                        requestUpdateUi();
                    }
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException in onServiceConnected", e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogUtils.e(TAG, "onServiceDisconnected name = " + className);
            mService = null;
        }
    };

    /**
     * Receives BRService events on binder threads. Each UI change moves to the main thread, and
     * each item callback first fills the adapter from the service if it has no rows yet.
     */
    private IBRServiceListener.Stub mBRServiceListener = new IBRServiceListener.Stub() {
        @Override
        public void onServiceStateChange(final int state, final int workingStage, final int userInterruptAction, final int err) {
            // Written on the binder thread before the hop; true once the reported stage is not a
            // working stage.
            isProgressNotificationFinish = !BRService.isWorkingStage(workingStage);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Because && binds tighter than ||, this reads as (adapter empty and
                            // service bound) or first callback. On the first callback the
                            // service's rows are always used; later reloads prefer mLastItems when
                            // present.
                            if (mAdapter.mItems == null && mService != null || isFirstInit) {
                                if (mLastItems != null && !isFirstInit) {
                                    mAdapter.initData(mLastItems.toArray(new BRItem[0]));
                                } else {
                                    mAdapter.initData(mService.getBRItems());
                                }
                                isFirstInit = false;
                            }
                        } catch (RemoteException e) {
                            LogUtils.e(TAG, "RemoteException", e);
                        }

                        int stage = workingStage;
                        LogUtils.v(TAG, "onServiceStateChange state = " + state + " workingStage = " + workingStage + " err = " + err);
                        // Aborted and error stages mark every item aborted. A user interrupt with action
                        // 2 is shown as aborted, so it reaches the same failure screen in updateUi.
                        if (workingStage == BRService.STAGE_ABORTED
                                || workingStage == BRService.STAGE_ERROR) {
                            mAdapter.setItemsAborted();
                        } else if (userInterruptAction == 2) {
                            // aborted by the user, show it as canceled
                            stage = BRService.STAGE_ABORTED;
                            mAdapter.setItemsAborted();
                        }

                        requestUpdateUi(state, stage, err);
                        // Runs only for the first non-working stage; isFinishState stops later
                        // reports from storing the end data and unbinding again.
                        if (!BRService.isWorkingStage(stage) && !isFinishState) {
                            mState = state;
                            mStage = stage;
                            mError = err;
                            isFinishState = true;
                            try {
                                if (mService != null && mService.getBRItems() != null) {
                                    mZipPath = mService.getZipPath();
                                    LogUtils.d(TAG, "get zipPath: " + mZipPath);
                                    if (mProgressInfo != null) {
                                        // On the finished stage the bar is raised to the computed total if
                                        // it is behind, so the stored progress is not lower than
                                        // what the items show.
                                        if (BRService.STAGE_FINISHED == workingStage) {
                                            if (mProgressInfo.getScore() < mAdapter.computeTotalProgress()) {
                                                updateTotalProgress(mAdapter.computeTotalProgress());
                                            }
                                        }
                                        // The final score and the items go to BRServiceDataHolder,
                                        // where initUI reads them when a recreated page shows the
                                        // result.
                                        BRServiceDataHolder.getInstance().setmProgress(mProgressInfo.getScore());
                                    }
                                    BRServiceDataHolder.getInstance().setBrItems(new ArrayList<>(Arrays.asList(mService.getBRItems())));
                                }
                            } catch (RemoteException e) {
                                LogUtils.e(TAG, "RemoteException", e);
                            }
                            LogUtils.v(TAG, "Backup or restore completed");
                            // Unbinding comes last because the reads above need mService, which
                            // unbindBRService clears.
                            unbindBRService();
                        }
                    }
                });
            }
        }

        @Override
        public void onItemTaskPreload(String pkg, int feature) {
            LogUtils.d(TAG, "onItemTaskPreload pkg=" + pkg + " feature=" + feature);
            // A preload is handled exactly like a start.
            onItemTaskStart(pkg, feature);
        }

        @Override
        public void onItemTaskStart(String pkg, int feature) {
            LogUtils.d(TAG, "onItemTaskStart pkg=" + pkg + " feature=" + feature);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mAdapter.mItems == null && mService != null) {
                                mAdapter.initData(mService.getBRItems());
                            }
                            mAdapter.itemStart(pkg, feature);
                        } catch (RemoteException e) {
                            LogUtils.e(TAG, "RemoteException", e);
                        }
                    }
                });
            }
        }

        @Override
        public void onProgressChange(final String pkg, final int feature, final long size) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mAdapter.mItems == null && mService != null) {
                                mAdapter.initData(mService.getBRItems());
                            }
                            mAdapter.updateWorkingItemProgress(pkg, feature, 0, size, -1);
                        } catch (RemoteException e) {
                            LogUtils.e(TAG, "RemoteException", e);
                        }
                    }
                });
            }
        }

        @Override
        public void onTransSdDataChange(String pkg, int feature, long progress) throws RemoteException {
        }

        @Override
        public void onItemCustomProgressChange(final String pkg, final int feature, final int progType, final long prog, final long total) throws RemoteException {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mAdapter.mItems == null && mService != null) {
                                mAdapter.initData(mService.getBRItems());
                            }
                            mAdapter.updateWorkingItemProgress(pkg, feature, progType, prog, total);
                        } catch (RemoteException e) {
                            LogUtils.e(TAG, "RemoteException", e);
                        }
                    }
                });
            }
        }

        @Override
        public void onItemTaskEnd(final String pkg, final int feature) {
            LogUtils.d(TAG, "onItemTaskEnd pkg=" + pkg + " feature=" + feature);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ignored once the fragment is detached, since updating the row reads
                        // resources.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            if (mAdapter.mItems == null && mService != null) {
                                mAdapter.initData(mService.getBRItems());
                            }
                            mAdapter.workingItemFinished(pkg, feature);
                        } catch (RemoteException e) {
                            LogUtils.e(TAG, "RemoteException", e);
                        }
                    }
                });
            }
        }

        @Override
        public void onItemTaskError(final String pkg, final int feature, final int err) {
            LogUtils.w(TAG, "onItemTaskError pkg = " + pkg + " feature = " + feature + " err = " + err);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mAdapter.mItems == null && mService != null) {
                                mAdapter.initData(mService.getBRItems());
                            }
                            mAdapter.workingItemError(pkg, feature, err);
                        } catch (RemoteException e) {
                            LogUtils.e(TAG, "RemoteException", e);
                        }
                    }
                });
            }
        }

        @Override
        public int getCategoryImageOrVideoSelectedStatus(int categoryType) throws RemoteException {
            // Returns 2 for any category type.
            return 2;
        }

        @Override
        public void onTransItemChange(final String pkg, final int feature, final int state, final int err, final long size, final long totalSize) throws RemoteException {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mAdapter.mItems == null && mService != null) {
                                mAdapter.initData(mService.getBRItems());
                            }
                            // A nonzero err marks the row failed; otherwise size and totalSize
                            // update the working row's progress.
                            if (err != 0) {
                                mAdapter.workingItemError(pkg, feature, err);
                            } else {
                                mAdapter.updateWorkingItemProgress(pkg, feature, 0, size, totalSize);
                            }
                        } catch (RemoteException e) {
                            LogUtils.e(TAG, "RemoteException", e);
                        }
                    }
                });

            }
        }

        @Override
        public boolean canHandcanHandleleRemoteDisconnected() throws RemoteException {
            return false;
        }

        @Override
        public void onTransItemsPrepared() throws RemoteException {

        }
    };

    /**
     * Shows the waiting circle and the suspend title in the failure colour, with the tablet or
     * phone summary for backup or restore.
     */
    private void updateNasSuspendUi() {
        mNASWaitingCircle.setVisibility(View.VISIBLE);

        int summaryRes;
        int titleRes;
        if (isBackup) {
            titleRes = R.string.backup_suspend_title;
        } else {
            titleRes = R.string.restore_suspend_title;
        }
        mProgressTitle.setText(titleRes);
        int color = getResources().getColor(R.color.summary_progress_color_failure);
        mProgressTitle.setTextColor(color);
        if (Build.IS_TABLET) {
            if (isBackup) {
                summaryRes = R.string.backup_suspend_summary_pad;
            } else {
                summaryRes = R.string.restore_suspend_summary_pad;
            }
        } else {
            if (isBackup) {
                summaryRes = R.string.backup_suspend_summary_phone;
            } else {
                summaryRes = R.string.restore_suspend_summary_phone;
            }
        }
        mProgressSummary.setText(summaryRes);

    }

    private void updateNasData(List<TaskItem> taskItems) {
        mNasAdapter.updateData(taskItems);
    }

    /**
     * Ignored once isProgressNotificationFinish is set, so a late progress event cannot move the
     * bar after the task stops. It also sets the accessibility text; for example, a score of 42
     * reads as 42%.
     */
    private void updateNasTaskTotalProgress(int progress) {
        if (mProgressInfo != null && !isProgressNotificationFinish) {
            mProgressInfo.setScore(progress);
            AccessibilityUtil.setNodeInfoContent(mProgressLayout, mProgressInfo.getScore() + "%");
        }
    }

    /**
     * Decides the page mode before the view exists: it restores saved fields, then either enters
     * result view, prepares and binds the NAS service, or binds BRService. It returns early with
     * nothing set up when the activity has no intent or no extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() == null || getActivity().getIntent() == null) {
            return;
        }
        BRServiceDataHolder brServiceDataHolder = BRServiceDataHolder.getInstance();
        Bundle mbundle = getActivity().getIntent().getExtras();
        if (mbundle == null) {
            return;
        }
        isBackup = mbundle.getBoolean("extra_is_backup");
        mIsNasBackup = mbundle.getBoolean("isNasBackup", false);
        // After recreation, state, stage and error come from the Bundle, and the item list comes
        // from BRServiceDataHolder, where onSaveInstanceState put them.
        if (savedInstanceState != null) {
            mState = savedInstanceState.getInt("last_state", -1);
            mStage = savedInstanceState.getInt("last_stage", -1);
            mError = savedInstanceState.getInt("last_error", -1);
            if (mIsNasBackup) {
                mLastTaskItems = brServiceDataHolder.getTaskItems();
            } else {
                mLastItems = brServiceDataHolder.getBrItems();
            }
            mProgress = savedInstanceState.getInt("last_progress");
            isShowCancelDialog = savedInstanceState.getBoolean(IS_SHOW_CANCEL_DIALOG, false);
            if (TextUtils.isEmpty(mZipPath)) {
                mZipPath = savedInstanceState.getString("mZipPath", "");
            }
            isSaveInstanceState = true;
        } else if (getContext() != null && BRService.isServiceWorkingFromPreference(getContext())) {
            mLastItems = brServiceDataHolder.getBrItems();
        } else if (getContext() != null && (NASTransferService.isNASServiceWorkingFromPreference(getContext()) || BRService.isServiceWorkingFromPreference(getContext()))) {
            if (mIsNasBackup) {
                mLastTaskItems = brServiceDataHolder.getTaskItems();
            } else {
                mLastItems = brServiceDataHolder.getBrItems();
            }
        }
        Intent intent = getActivity().getIntent();
        String action = intent.getStringExtra("action");
        LogUtils.d(TAG, "state:" + mState + "stage" + mStage + "mError" + mError + "mProgress" + mProgress + "action" + action + "mIsNasBackup" + mIsNasBackup);
        mIsLocalBackup = intent.getBooleanExtra("localBackup", false);
        // with no task running in the service, a finished task only shows its result
        boolean taskIdle = (mIsNasBackup || !BRService.isServiceWorkingFromPreference(getContext()))
                && (!mIsNasBackup || !NASTransferService.isNASServiceWorkingFromPreference(getContext()));
        // Result view is chosen in three cases, each only when this mode's own service is idle: an
        // explicit view-result action, a known local state, or a NAS stage among the ended states
        // 3, 4, 5 and 7.
        if (taskIdle && "com.miui.backup.activity.ACTION_VIEW_BRRESULT".equals(action)) {
            mIsViewResult = true;
        } else if (taskIdle && !mIsNasBackup && mState != -1) {
            mIsViewResult = true;
        } else if (taskIdle && mIsNasBackup && (mStage == 5 || mStage == 4 ||
                mStage == 7 || mStage == 3)) {
            mIsViewResult = true;
        } else if (mIsNasBackup) {
            // A new NAS task wraps each selected BRItem in a TaskItem whose id is its list index
            // as a string; the third item, for example, gets "2". Saved rows then replace this
            // list.
            ArrayList<BRItem> brItems = mbundle.getParcelableArrayList("extra_items");
            mIsNasResumed = mbundle.getBoolean("resumeNasTask");
            for (int i = 0; brItems != null && i < brItems.size(); i++) {
                TaskItem taskItem = new TaskItem(brItems.get(i), String.valueOf(i));
                mTaskItems.add(taskItem);
            }
            if (mLastTaskItems != null) {
                mTaskItems = mLastTaskItems;
            }

            // A resumed task with no intent items rebuilds the list from the database.
            if (mIsNasResumed && brItems == null) {
                resumeTaskItemsFromDB();
            }

            boolean hasLastSaveTaskItems = false;
            if (savedInstanceState != null) {
                hasLastSaveTaskItems = true;
            }
            LogUtils.d(TAG, "isSaveInstance: " + hasLastSaveTaskItems);

            boolean isNotification = intent.getBooleanExtra("isNotification", false);
            Intent mIntent = new Intent(getActivity(), NASTransferService.class);
            // The service is started with the rows only for a fresh task: not after recreation,
            // not while it already runs, and not when the page is opened from the notification.
            // Binding happens in every case.
            if (!hasLastSaveTaskItems && !NASTransferService.isNASServiceWorkingFromPreference(getContext()) && !isNotification) {
                startNASTransferService(hasLastSaveTaskItems, mIntent);
            }
            bindNASTransferService(mIntent);
        } else {
            bindBRService();
            // Can post an exit when nothing is running and the page did not come from the
            // selection page.
            exitIfIdleState(intent);
        }

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification whose id is the apps_item_desc resource value.
        notificationManager.cancel(R.string.apps_item_desc);
        // Reopens the abort confirmation that was showing before recreation.
        if (isShowCancelDialog) {
            if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                showAbortConfirmDialog();
            }
        }
    }

    /**
     * Loads every row of the nas_items table. The getters below rely on the index order of the
     * projection, so the two lists must change together. Rows whose sixth column is 9 restart at
     * progress 0.
     */
    private void resumeTaskItemsFromDB() {
        LogUtils.d("DataBaseTest", "===== resumeTaskItemsFromDB =====");
        Cursor cursor = NASBackupDataBase.getInstance(getContext()).getReadableDatabase().query("nas_items",
                new String[]{"p_n", "b_f_p", "s_f_p", "r_f_p", "f", "b_s", "b_e", "t", "tr_i", "t_s", "tr_s", "p",
                        "c_t_i", "tr_t_i", "tr_c_s"}, null, null, null, null, null);
        ArrayList<TaskItem> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            int progress = cursor.getInt(11);
            if (cursor.getInt(5) == 9) {
                progress = 0;
            }
            TaskItem taskItem = new TaskItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getString(8)
                    , cursor.getLong(9), cursor.getLong(10), progress, cursor.getInt(12),
                    cursor.getString(13), cursor.getLong(14));
            LogUtils.d(TAG, "resume taskItems info: " +
                    " 1: " + cursor.getString(0)
                    + " 2: " + cursor.getString(1)
                    + " 3:  " + cursor.getString(2)
                    + " 4: " + cursor.getString(3)
                    + " 5: " + cursor.getInt(4)
                    + " 6: " + cursor.getInt(5)
                    + " 7: " + cursor.getInt(6)
                    + " 8: " + cursor.getInt(7)
                    + " 9: " + cursor.getString(8)
                    + " 10: " + cursor.getLong(9)
                    + " 11: " + cursor.getLong(10)
                    + " 12: " + progress
                    + " 13: " + cursor.getInt(12)
                    + "14: " + cursor.getString(13)
                    + "15: " + cursor.getString(14)
                    + "\n"
            );
            list.add(taskItem);
        }
        // Replaces mTaskItems entirely, even with an empty list when the table has no rows.
        mTaskItems = list;
        cursor.close();
    }

    // leave the page when no task is running
    private void exitIfIdleState(Intent intent) {
        if (intent.getExtras() != null) {
            Bundle b = intent.getExtras();
            // Exits only when the page did not come from the selection page and neither service is
            // marked working.
            if (b != null && !b.getBoolean("extra_from_select_page") && !BRService.isServiceWorkingFromPreference(getActivity()) && !NASTransferService.isNASServiceWorkingFromPreference(getActivity())) {
                if (mHandler == null) {
                    mHandler = new MyHandler(new WeakReference<>(this));
                }
                // Posted rather than called directly, so onResult runs after onCreate returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResult(false, null);
                    }
                });
                LogUtils.i(TAG, "exit because of idle state");
            }
        }
    }

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d(TAG, "progressPageFragmentBase onInflateView");
        // Inflates new_progress_page without a parent; the widgets are found and set up in
        // onViewCreated through initUI.
        return View.inflate(getActivity(), R.layout.new_progress_page, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtils.i(TAG, "onSaveInstanceState");
        // Each mode saves its own fields before the superclass call.
        if (mIsNasBackup) {
            saveNASInstanceState(outState);
        } else {
            saveLocalInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Rows go to BRServiceDataHolder rather than into the Bundle. The service's list is preferred,
     * and the adapter's list is used when the service is gone.
     */
    private void saveNASInstanceState(Bundle savedInstanceState) {
        setTaskState(savedInstanceState);
        try {
            if (mNasTransferService != null && mNasTransferService.getNASTaskItems() != null) {
                BRServiceDataHolder.getInstance().setTaskItems((ArrayList<TaskItem>) mNasTransferService.getNASTaskItems());
            } else if (mNasAdapter != null) {
                BRServiceDataHolder.getInstance().setTaskItems((ArrayList<TaskItem>) mNasAdapter.getBrItems());
            }
        } catch (RemoteException e) {
            LogUtils.e(TAG, "RemoteException:onSaveInstanceState", e);
        }

        if (mProgressInfo != null) {
            savedInstanceState.putInt("last_progress", mProgressInfo.getScore());
        }
        savedInstanceState.putBoolean(IS_SHOW_CANCEL_DIALOG, isShowCancelDialog);
        savedInstanceState.putBoolean("is_backup", isBackup);
        savedInstanceState.putBoolean("extra_save_instance", true);
    }

    /**
     * Fills unset fields from NASBackupDataCenter before saving. A state of -1, or a stage or
     * error of 0, counts as unset, and data-center values of -1 are ignored.
     */
    private void setTaskState(Bundle savedInstanceState) {
        if (mState == -1 && NASBackupDataCenter.getInstance().mBackupState != -1) {
            mState = NASBackupDataCenter.getInstance().mBackupState;
        }
        if (mStage == 0 && NASBackupDataCenter.getInstance().mTaskState != -1) {
            mStage = NASBackupDataCenter.getInstance().mTaskState;
        }
        if (mError == 0 && NASBackupDataCenter.getInstance().mErrorCode != -1) {
            mError = NASBackupDataCenter.getInstance().mErrorCode;
        }
        savedInstanceState.putBoolean("isNasBackup", mIsNasBackup);
        savedInstanceState.putInt("last_state", mState);
        savedInstanceState.putInt("last_stage", mStage);
        savedInstanceState.putInt("last_error", mError);
    }

    /**
     * Local counterpart of saveNASInstanceState. The service's rows are preferred, and adapter
     * rows are used only when not empty, so an empty adapter never overwrites the holder.
     */
    private void saveLocalInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("last_state", mState);
        savedInstanceState.putInt("last_stage", mStage);
        savedInstanceState.putInt("last_error", mError);

        try {
            if (mService != null && mService.getBRItems() != null) {
                BRServiceDataHolder.getInstance().setBrItems(new ArrayList<>(Arrays.asList(mService.getBRItems())));
            } else if (mAdapter != null && !mAdapter.getBrItems().isEmpty()) {
                BRServiceDataHolder.getInstance().setBrItems(mAdapter.getBrItems());
            }
        } catch (RemoteException e) {
            LogUtils.e(TAG, "RemoteException:onSaveInstanceState", e);
        }

        if (mProgressInfo != null) {
            savedInstanceState.putInt("last_progress", mProgressInfo.getScore());
        }
        if (!TextUtils.isEmpty(mZipPath)) {
            savedInstanceState.putString("mZipPath", mZipPath);
        }
        savedInstanceState.putBoolean(IS_SHOW_CANCEL_DIALOG, isShowCancelDialog);
        savedInstanceState.putBoolean("is_backup", isBackup);
    }

    /**
     * Stores the service's rows only while BRService is still marked working, so a running task
     * can be redrawn after the page is recreated.
     */
    private void setBRItemsOnDestroy() {
        if (getContext() == null || !BRService.isServiceWorkingFromPreference(getContext())) {
            return;
        }
        try {
            if (mService != null && mService.getBRItems() != null) {
                BRServiceDataHolder.getInstance().setBrItems(new ArrayList<>(Arrays.asList(mService.getBRItems())));
            }
        } catch (RemoteException e) {
            LogUtils.e(TAG, "onDestroy getBRItems RemoteException" + e);
        }
    }

    /**
     * NAS counterpart: stores the service's rows only while the NAS service is marked working.
     */
    private void setTaskItemsOnDestroy() {
        if (getContext() == null || !NASTransferService.isNASServiceWorkingFromPreference(getContext())) {
            return;
        }
        try {
            if (mNasTransferService != null && mNasTransferService.getNASTaskItems() != null) {
                BRServiceDataHolder.getInstance().setTaskItems((ArrayList<TaskItem>) mNasTransferService.getNASTaskItems());
            }
        } catch (RemoteException e) {
            LogUtils.e(TAG, "onDestroy getBRItems RemoteException" + e);
        }
    }

    /**
     * Releases the parts of the active mode: the local path when mAdapter exists, otherwise the
     * NAS path. Each path stores its rows before unbinding, then any open dialogs and both task
     * notifications are cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "onDestroy");
        Utils.getmAppNameCache().clear();
        if (mAdapter != null) {
            mAdapter.destroy();
            setBRItemsOnDestroy();
            unbindBRService();
        } else {
            if (mIsNasBackup) {
                mNasAdapter.onDetachedFromRecyclerView(mRecyclerView);
            }
            setTaskItemsOnDestroy();
            unbindNASTransferService();
            if (mNASWaitingSyncController != null) {
                mNASWaitingSyncController.destroy();
            }
        }
        if (mAbortingDialg != null) {
            mAbortingDialg.cancel();
            mAbortingDialg = null;
        }
        if (mCancelDialog != null) {
            mCancelDialog.cancel();
            mCancelDialog = null;
        }
        // Both task notifications are removed by their resource-value ids.
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.apps_and_data_item_desc);
        mListView.smoothScrollBy(0, 0);
        notificationManager.cancel(R.string.apps_item_desc);
    }

    /**
     * Acts only while a service interface is held, and clears it at the end, so a second call does
     * nothing. The listener is removed after unbinding.
     */
    private void unbindNASTransferService() {
        LogUtils.d(TAG, "unbindNASTransferService");
        if (mNasTransferService != null) {
            if (getActivity() != null) {
                getActivity().unbindService(mNasTransferServiceConnection);
            }
            try {
                mNasTransferService.unregisterFakeListener(mNASTransferServiceListener);
            } catch (RemoteException e) {
                LogUtils.e(TAG, "unregisterFakeListener fail", e);
            }
            mNasTransferService = null;
        }
    }

    private void refreshNASUiList() {
        if (mRecyclerView.isAnimating()) {
            return;
        }
        mNasAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the adapter again so rows are rebuilt for the new configuration; in NAS mode,
     * initAnimator is also called on the adapter's sync controller.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.d(TAG, "onConfigurationChanged");
        if (mAdapter != null) {
            mListView.setAdapter(mAdapter);
        } else if (mNasAdapter != null) {
            mRecyclerView.setAdapter(mNasAdapter);
            mNasAdapter.mSyncController.initAnimator();
        }
    }

    // return true if consumed
    public boolean onBackPressed() {
        if (getActivity() == null) {
            return false;
        }
        // Back is consumed only while a task is marked running and the cancel button is visible;
        // the abort confirmation is shown instead of leaving.
        if (NASTransferService.isNASServiceWorkingFromPreference(getActivity()) || BRService.isServiceWorkingFromPreference(getActivity())) {
            if (mBtnCancel != null && mBtnCancel.getVisibility() == View.VISIBLE) {
                showAbortConfirmDialog();
                return true;
            }
        }
        return false;
    }

    /**
     * Passes a base spacing for the button to AppUtils.getNavigationBarHeight: 16 dp on a tablet
     * in landscape, 36 dp on a tablet in portrait and 28 dp on phones.
     */
    private void initButtonMargin(Button button) {
        if (Build.IS_TABLET) {
            if (DeviceUtils.isLandOrientation(getContext())) {
                AppUtils.getNavigationBarHeight(getActivity(), button, getResources().getDimensionPixelSize(R.dimen.dp_16));
            } else {
                AppUtils.getNavigationBarHeight(getActivity(), button, getResources().getDimensionPixelSize(R.dimen.dp_36));
            }
        } else {
            AppUtils.getNavigationBarHeight(getActivity(), button, getResources().getDimensionPixelSize(R.dimen.dp_28));
        }
    }

    /**
     * Asks the NAS service to continue after a low-space suspension and records a retry statistic;
     * it does nothing when no service is bound.
     */
    private void notifyLowMemoryTaskContinue() {
        if (mNasTransferService == null) {
            LogUtils.d(TAG, "notifyLowMemoryTaskContinue,mNasTransferService is null, return");
            return;
        }
        LogUtils.d(TAG, "notifyLowMemoryTaskContinue");
        HashMap<String, String> params1 = new HashMap<>();
        params1.put("retry_result", "成功");
        params1.put("success_reason", "手机空间不足");
        MiStatUtils.recordParamsEventList("retry_result", params1);
        try {
            mNasTransferService.notifyLowMemoryTaskContinue();
        } catch (RemoteException e) {
            LogUtils.e(TAG, "RemoteException", e);
        }
    }

    /**
     * Builds the page: picks the item source, sets up the list for the mode, wires the buttons,
     * then draws the current stage and the total progress. It needs an activity with an intent;
     * otherwise it returns before any view lookup, leaving the view fields null.
     */
    private void initUI(View view) {
        if (getActivity() == null || getActivity().getIntent() == null) {
            return;
        }
        LogUtils.d(TAG, "initUI");
        Activity activity = getActivity();
        final Bundle mbundle = activity.getIntent().getExtras();
        BRItem[] items = null;
        try {
            LogUtils.d(TAG, "initUI mState" + mState + "mStage" + mStage + "mError" + mError + mIsViewResult);
            LogUtils.d(TAG, "initUI mNasTransferService" + mNasTransferService + mIsNasResumed + mLastTaskItems);

            // Result view for NAS: rows come from the data center, then from saved rows, then from
            // the holder, each used only when the previous source is empty.
            if (mIsViewResult) {
                if (mIsNasBackup) {
                    LogUtils.d(TAG, "getData from NASBackupDataCenter.getInstance().TaskItemsSet");
                    mTaskItems = NASBackupDataCenter.getInstance().TaskItemsSet;
                    if (mTaskItems.isEmpty() && mLastTaskItems != null) {
                        mTaskItems = mLastTaskItems;
                    }
                    if (mTaskItems.isEmpty() && BRServiceDataHolder.getInstance().getTaskItems() != null && !BRServiceDataHolder.getInstance().getTaskItems().isEmpty()) {
                        mTaskItems = BRServiceDataHolder.getInstance().getTaskItems();
                    }
                } else {
                    LogUtils.d(TAG, "mIsViewResult: true");
                    ArrayList<BRItem> brItems;
                    // A known state means the data was saved or reported on this page, so the
                    // holder's rows are used. Otherwise the extras supply the last rows, and the
                    // holder's stored progress is used while BRService is idle.
                    if (mState != NO_NEED_RESTORE_INSTANCE_STATE) {
                        brItems = BRServiceDataHolder.getInstance().getBrItems();
                        if (brItems == null && mLastItems != null) {
                            brItems = mLastItems;
                        }
                    } else if (mbundle != null) {
                        brItems = mbundle.getParcelableArrayList("extra_last_britems");
                        if (getContext() != null && !BRService.isServiceWorkingFromPreference(getContext())) {
                            mProgress = BRServiceDataHolder.getInstance().getmProgress();
                        }
                    } else {
                        brItems = null;
                    }
                    if (brItems != null && brItems.size() > 0) {
                        items = new BRItem[brItems.size()];
                        items = brItems.toArray(items);
                        int size = items.length;
                        for (int i = 0; i < size; i++) {
                            // The adapter treats states 6 and 1 alike, so this changes the stored
                            // state without changing how the row looks.
                            if (items[i].state == 6) {
                                items[i].state = 1;
                            }
                        }
                    }
                }
            } else {
                // Live mode takes rows from saved local rows first, then the bound BRService, then
                // the NAS service, then saved NAS rows.
                if (mLastItems != null) {
                    items = mLastItems.toArray(new BRItem[0]);
                } else if (mService != null) {
                    items = mService.getBRItems();
                } else if (mNasTransferService != null) {
                    mTaskItems = mNasTransferService.getNASTaskItems();
                } else if (mLastTaskItems != null) {
                    mTaskItems = mLastTaskItems;
                }
            }
        } catch (RemoteException e) {
            LogUtils.e(TAG, "RemoteException", e);
        }

        mListView = (ListView) view.findViewById(R.id.progress_list);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.nas_progress_list);
        // Only one list is visible. NAS mode uses the RecyclerView with change animations turned
        // off, so rows changed by notify calls are not animated.
        if (mIsNasBackup) {
            LogUtils.d(TAG, "start backup action items" + mTaskItems);
            mListView.setVisibility(View.GONE);
            mlinearLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mlinearLayoutManager);
            androidx.recyclerview.widget.RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            mRecyclerView.setVisibility(View.VISIBLE);
            mNasAdapter = new NASTransferAdapter(activity, mTaskItems, isBackup);
            // Restored and result pages tell the adapter it holds saved data, and give it the last
            // error.
            if (isSaveInstanceState || mIsViewResult) {
                mNasAdapter.mIsSaveInstance = true;
                mNasAdapter.setError(mError);
            }
            mNasAdapter.initData(mTaskItems);
            mRecyclerView.setAdapter(mNasAdapter);
        } else {
            LogUtils.d(TAG, "start backup action items" + Arrays.toString(items));
            mRecyclerView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mAdapter = new ProgressItemAdapter(activity);
            // && binds tighter than ||: saved rows, or a result view with rows, mark the adapter
            // as holding saved data, which makes initData keep nonzero completed sizes.
            if (mLastItems != null || mIsViewResult && items != null) {
                mAdapter.isSaveInstance = true;
            }
            mAdapter.initData(items);
            mListView.setAdapter(mAdapter);
            // Posted, so the scroll runs on a later main-thread turn after setAdapter.
            mListView.post(new ListScollThread(new WeakReference<>(mListView), items));
        }

        mProgressLayout = view.findViewById(R.id.ll_progress);
        mProgressInfo = (NumberProgressView) view.findViewById(R.id.progress_info);
        mProgressPercent = (TextView) view.findViewById(R.id.progress_percent);
        mProgressTitle = (TextView) view.findViewById(R.id.progress_title);
        // The waiting circle and its controller exist only in NAS mode; other code checks the
        // circle for null.
        if (mIsNasBackup) {
            mNASWaitingCircle = (SyncCircleView) view.findViewById(R.id.nas_waiting_circle);
            mNASWaitingCircle.setBackground(ResourceFactory.getInstance().getResourceDrawable(getActivity(), R.drawable.ic_local_circle_progress_loading));
            mNASWaitingSyncController = new SyncController();
            mNASWaitingSyncController.addCallback(mNASWaitingCircle);
        }
        mProgressSummary = (TextView) view.findViewById(R.id.progress_summary);
        if (!mIsNasBackup) {
            mProgressSummary.setText((Build.IS_TABLET) ? R.string.backup_hint_pad : R.string.backup_hint);
        } else {
            if (isBackup) {
                mProgressSummary.setText(Build.IS_TABLET ? R.string.nas_backup_task_progress_summary_pad : R.string.nas_backup_task_progress_summary_phone);
            } else {
                mProgressSummary.setText(Build.IS_TABLET ? R.string.nas_restore_task_progress_summary_pad : R.string.nas_restore_task_progress_summary_phone);
            }
        }
        topLayout = (LinearLayout) view.findViewById(R.id.progress_bg);
        divider = (ImageView) view.findViewById(R.id.divider);

        // Cancel opens the abort confirmation; in NAS mode the click is also recorded as a
        // statistic.
        mBtnCancel = (Button) view.findViewById(R.id.button_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsNasBackup) {
                    MiStatUtils.recordParamsEvent("click", "button_type", "取消");
                }
                showAbortConfirmDialog();
            }
        });

        mBtnRetry = (Button) view.findViewById(R.id.button_retry);
        mBtnRetry.setOnClickListener(new OnMultiViewClickListener() {
            @Override
            public void onMultiClick(View v) {
                LogUtils.d(TAG, "retry button is clicked");
                MiStatUtils.recordParamsEvent("click", "button_type", "重试");
                // Error 11 triggers one reconnect attempt, and errors 12 and 18 re-check free
                // space on a background thread. The waiting circle is shown after every retry
                // click.
                if (NASBackupDataCenter.getInstance().mErrorCode == 11) {
                    DistFileClientService.getInstance().nasDeviceReconnectOnce(true);
                } else if (NASBackupDataCenter.getInstance().mErrorCode == 12 || NASBackupDataCenter.getInstance().mErrorCode == 18) {
                    // check the free space on the NAS and on the phone again
                    new Thread(() -> {
                        // Share path info is refreshed first; if that fails, the space check is
                        // skipped.
                        if (!DistFileClientService.getInstance().getSharePathInfo(1)) {
                            LogUtils.e(TAG, "getSharePathInfo failed");
                            return;
                        }
                        long remainTaskSize = NASBackupDataCenter.getInstance().getRemainTaskSize();
                        long availableStorageSpace = StorageUtils.getAvailableStorageSpace();
                        if (BackupApp.mIsBackupTask) {
                            // A backup continues only if the remaining size plus a
                            // 1,000,000,000-byte margin is below both the size from
                            // DistFileClientService's device info and local free space. For
                            // example, 2 GB remaining needs more than 3 GB on each side.
                            if (remainTaskSize + 1000_000_000 < DistFileClientService.getInstance().mDeviceInfo.getAvailableSize() && remainTaskSize + 1000_000_000 < availableStorageSpace) {
                                notifyLowMemoryTaskContinue();
                            } else {
                                LogUtils.d(TAG, "retry button clicked ,but failed");
                                int summaryRes;
                                // The failure is reported as 12 when the device-info side lacks
                                // room and as 18 otherwise. Other notifications are cleared and a
                                // suspend notification is posted, and the summary is updated on
                                // the main thread.
                                if (remainTaskSize + 1000_000_000 > DistFileClientService.getInstance().mDeviceInfo.getAvailableSize()) {
                                    summaryRes = getSuspendFailSummary(12);
                                    mNasAdapter.setError(12);
                                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.cancelAll();
                                    notificationManager.notify(R.string.auto_backup_all_user_apps, NotificationUtils.buildSuspendNotification(activity, ProgressPageActivity.class, 12));
                                } else {
                                    summaryRes = getSuspendFailSummary(18);
                                    mNasAdapter.setError(18);
                                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.cancelAll();
                                    notificationManager.notify(R.string.auto_backup_all_user_apps, NotificationUtils.buildSuspendNotification(activity, ProgressPageActivity.class, 18));
                                }
                                int finalSummaryRes = summaryRes;
                                activity.runOnUiThread(() -> {
                                    mProgressSummary.setText(finalSummaryRes);
                                    mNasAdapter.notifyDataByErrorCode();
                                });
                                HashMap<String, String> params1 = new HashMap<>();
                                params1.put("retry_result", "失败");
                                params1.put("success_reason", "手机空间不足");
                                MiStatUtils.recordParamsEventList("retry_result", params1);
                            }

                        } else {
                            //恢复时只需要考虑手机空间是否够用
                            if (remainTaskSize * 1.2 + 1000_000_000 < availableStorageSpace) {
                                notifyLowMemoryTaskContinue();
                            } else {
                                LogUtils.d(TAG, "retry button clicked ,but failed");
                                HashMap<String, String> params1 = new HashMap<>();
                                params1.put("retry_result", "失败");
                                params1.put("success_reason", "手机空间不足");
                                MiStatUtils.recordParamsEventList("retry_result", params1);
                            }
                        }

                    }).start();
                }
                if (mNASWaitingCircle != null) {
                    LogUtils.d(TAG, "mNASWaitingCircle != null");
                    mNASWaitingCircle.setVisibility(View.VISIBLE);
                }
            }
        });
        initButtonMargin(mBtnRetry);
        initButtonMargin(mBtnCancel);

        mBtnFinish = (Button) view.findViewById(R.id.button_finish);
        mBtnExit = (Button) view.findViewById(R.id.button_exit);
        mBtnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, "exit button is clicked");
                if (mIsNasBackup) {
                    MiStatUtils.recordParamsEvent("click", "button_type", "退出");
                    // Unbinds before ending so no further NAS events reach the page.
                    unbindNASTransferService();
                }
                Intent mIntent = new Intent();
                onResult(true, mIntent);
            }
        });

        mBtnReturn = (Button) view.findViewById(R.id.button_return);
        mBtnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, "return button is clicked");
                // Stores rows while the connection still exists, then stops the task, leaves the
                // suspend state and clears the working flag. The page itself stays open.
                setTaskItemsOnDestroy();
                try {
                    if (mNasTransferService != null) {
                        mNasTransferService.stopNasTransferTask();
                        mNasTransferService.quitSuspendState();
                    }

                } catch (RemoteException e) {
                    LogUtils.e(TAG, "abortNASTask fail", e);
                }
                NASTransferService.setNASTransferServiceWorkingPreference(getActivity(), false);
            }
        });

        initButtonMargin(mBtnExit);
        mBtnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, "finish button is clicked" + "mIsNasBackup: " + mIsNasBackup);
                // NAS finish clears the database table, stops the service and ends the page.
                if (mIsNasBackup) {
                    NASBackupDataBase nasBackupDataBase = NASBackupDataBase.getInstance(BackupApp.getAppContext());
                    nasBackupDataBase.resetNASTable();
                    Intent mIntent = new Intent(getActivity(), NASTransferService.class);
                    getActivity().stopService(mIntent);
                    Intent intent = new Intent();
                    onResult(true, intent);
                    return;
                }
                // Collects the 32-bit apps that recorded an error.
                ArrayList<BRItem> retry32BitApps = new ArrayList<>();
                for (int i = 0; i < BackupApp.m32BitApps.size(); i++) {
                    BRItem item = BackupApp.m32BitApps.get(i);
                    if (item.error != 0) {
                        retry32BitApps.add(item);
                    }
                }
                LogUtils.d(TAG, "retry32BitApps.size():" + retry32BitApps.size() + "mError:" + mError
                        + "Utils.getForce32BitInstall():" + Utils.getForce32BitInstall() + "getFake32BitSupport:" + Utils.getFake32BitSupport());
                // The compatibility step is offered only when such apps exist, 32-bit install is
                // not forced, the task had no error, fake 32-bit support is on and the SDK level
                // is above 34. updateUi uses the same test to relabel this button.
                if (!retry32BitApps.isEmpty() && !Utils.getForce32BitInstall() && mError == 0 && Utils.getFake32BitSupport() && android.os.Build.VERSION.SDK_INT > 34) {
                    IntentFilter filter = new IntentFilter(FINISH_SIGNAL_ACTION);
                    // The receiver ends this page once FINISH_SIGNAL_ACTION arrives.
                    LocalBroadcastManager.getInstance(getContext()).registerReceiver(mFinishBroadcastReceiver, filter);
                    String descriptorDir = getActivity().getIntent().getExtras().getString("extra_descriptor_dir", null);
                    // The descriptor is looked up in LargeDataHolder by its directory and handed
                    // over through BRServiceDataHolder rather than the intent.
                    Object descriptor = LargeDataHolder.getInstance().getData(descriptorDir);
                    if (descriptor instanceof BackupDescriptor) {
                        BRServiceDataHolder.getInstance().setDescriptor(((BackupDescriptor) descriptor));
                    }
                    Intent intent = new Intent(getActivity(), CompatibilityActivity.class);
                    intent.putParcelableArrayListExtra("extra_32bit_apps", retry32BitApps);
                    intent.putExtra("extra_descriptor_dir", descriptorDir);
                    intent.putExtra("extra_zip_path", mZipPath);
                    intent.putExtra("localBackup", mIsLocalBackup);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    onResult(true, intent);
                }
            }
        });
        initButtonMargin(mBtnFinish);

        mBtnLyt = view.findViewById(R.id.button_lyt);

        // Result view takes state, stage and error from the fields when they are known, otherwise
        // from the last-task extras, which are also copied back into the fields.
        if (mIsViewResult) {
            int state = -1, stage = -1, error = -1;
            if (mState != NO_NEED_RESTORE_INSTANCE_STATE) {
                state = mState;
                stage = mStage;
                error = mError;
                LogUtils.d(TAG, "mState != NO_NEED_RESTORE_INSTANCE_STATE" + "mState" + mState + "mStage" + mStage + "mError" + mError);
            } else if (mbundle != null) {
                state = mbundle.getInt("extra_last_task_state");
                stage = mbundle.getInt("extra_last_workingstage");
                error = mbundle.getInt("extra_last_errcode");
                mState = state;
                mStage = stage;
                mError = error;
                LogUtils.d(TAG, "bundle.get EXTRA_LAST_ERRCODE" + "mState" + mState + "mStage" + mStage + "mError" + mError);
            }
            if (mIsNasBackup) {
                // Data-center values win; the kept fields fill only the values that are still -1.
                NASBackupDataCenter instance = NASBackupDataCenter.getInstance();
                int viewState = instance.mBackupState;
                int viewStage = instance.mTaskState;
                int viewError = instance.mErrorCode;
                // use the values kept here only when the data center has none
                if (instance.mBackupState == -1 && mState != -1) {
                    viewState = mState;
                }
                if (instance.mTaskState == -1 && mStage != -1) {
                    viewStage = mStage;
                }
                if (instance.mErrorCode == -1 && mError != -1) {
                    viewError = mError;
                }
                updateNasUi(viewState, viewStage, viewError);
                isProgressNotificationFinish = isNasWorkingStage(viewState);
            } else {
                requestUpdateUi(state, stage, error);
                isProgressNotificationFinish = !BRService.isWorkingStage(stage);
            }

        } else {
            if (mIsNasBackup) {
                NASBackupDataCenter instance = NASBackupDataCenter.getInstance();
                int viewState = instance.mBackupState;
                int viewStage = instance.mTaskState;
                int viewError = instance.mErrorCode;
                // use the values kept here only when the data center has none
                if (instance.mBackupState == -1 && mState != -1) {
                    viewState = mState;
                }
                if (instance.mTaskState == -1 && mStage != -1) {
                    viewStage = mStage;
                }
                if (instance.mErrorCode == -1 && mError != -1) {
                    viewError = mError;
                }
                updateNasUi(viewState, viewStage, viewError);
                isProgressNotificationFinish = isNasWorkingStage(viewStage);
            } else {
                requestUpdateUi();
            }

        }
        // A restored progress above 0 is shown as it is; otherwise the active adapter computes it.
        if (mProgress <= 0) {
            if (mIsNasBackup) {
                mNasAdapter.isProgressNotificationFinish = isProgressNotificationFinish;
                updateTotalProgress(mNasAdapter.computeTotalProgress());
            } else {
                updateTotalProgress(mAdapter.computeTotalProgress());
            }
        } else {
            updateTotalProgress(mProgress);
        }
        View topView = view.findViewById(R.id.top_view);
        PaddingSizeAdapter.setPaddingLrAdd(getActivity(), topView);
    }

    /**
     * Binds with BIND_AUTO_CREATE; listener registration waits for onServiceConnected.
     */
    private void bindBRService() {
        final Context context = getActivity();
        Intent mIntent = new Intent(context, BRService.class);
        LogUtils.d(TAG, "bind BRService in ProgressPageFragementBase");
        bindSuccess = context.bindService(mIntent, mBRServiceConnection, Context.BIND_AUTO_CREATE);
        if (!bindSuccess) {
            LogUtils.e(TAG, "Error: bind BRService failed !!!");
        }
    }

    /**
     * Passes the mode, the rows, the saved-state and resume flags, and for a restore the
     * descriptor directory.
     */
    private void startNASTransferService(boolean hasLastSaveTaskItems, Intent intent) {
        LogUtils.d(TAG, "startNASTransferService");
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        Bundle mbundle = getActivity().getIntent().getExtras();
        LogUtils.d(TAG, "start NASTransferService in ProgressPageFragementBase");
        intent.putExtra("extra_is_backup", isBackup);
        intent.putParcelableArrayListExtra("extra_items", (ArrayList<TaskItem>) mTaskItems);
        LogUtils.d(TAG, "isSaveInstance: " + hasLastSaveTaskItems);
        intent.putExtra("extra_save_instance", hasLastSaveTaskItems);
        intent.putExtra("resumeNasTask", mIsNasResumed);
        if (!isBackup && mbundle != null) {
            intent.putExtra("extra_descriptor_dir", mbundle.getString("extra_descriptor_dir", null));
        }
        context.startService(intent);
    }

    /**
     * Binds with the same intent that was used to start the service.
     */
    private void bindNASTransferService(Intent intent) {
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        bindSuccess = context.bindService(intent, mNasTransferServiceConnection, Context.BIND_AUTO_CREATE);
        if (!bindSuccess) {
            LogUtils.e(TAG, "Error: bind NASTransferService failed !!!");
        }
    }

    /**
     * The connection field is nulled after unbinding, so a later call skips that step. Listener
     * removal needs mService, which is then cleared.
     */
    private void unbindBRService() {
        synchronized (mUnbindSyncer) {
            LogUtils.v(TAG, "unBindBRService mService = " + mService);
            if (mBRServiceConnection != null && bindSuccess) {
                getActivity().unbindService(mBRServiceConnection);
                mBRServiceConnection = null;
            }

            if (mService != null) {
                try {
                    mService.unregisterBRListener(mBRServiceListener);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "unRegisterBRListener failed", e);
                }
                mService = null;
            }
        }
    }

    /**
     * The dialog is built once and reused, so its wording reflects isBackup when it was first
     * created. For a local service, state 3 means backup and 0 leaves isBackup unchanged; NAS mode
     * takes it from BackupApp.mIsBackupTask.
     */
    private void showAbortConfirmDialog() {
        if (mCancelDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            if (mService != null) {
                try {
                    if (mService.getState() != 0) {
                        isBackup = mService.getState() == 3;
                    }
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException when getState.");
                }
            }
            if (mIsNasBackup) {
                isBackup = BackupApp.mIsBackupTask;
            }
            builder.setTitle(isBackup ? R.string.cancel_backup : R.string.cancel_restore);
            builder.setMessage(isBackup ? R.string.abort_backup_confirm : R.string.abort_restore_confirm);
            builder.setPositiveButton(R.string.button_ok, new OnMultiClickListener() {
                @Override
                public void onMultiClick(DialogInterface dialog, int which) {
                    isShowCancelDialog = false;
                    // Local mode aborts through BRService unless mStage has already left the
                    // working stages. NAS mode defers to performClickNasService, and with neither,
                    // the whole task stack of activities is finished.
                    if (mService != null) {
                        // Once the local task has ended (finished, aborted, error) there is nothing
                        // to abort.
                        if (!BRService.isWorkingStage(mStage)) {
                            // the task has already ended, nothing to abort
                            LogUtils.d(TAG, "service is done");
                            return;
                        }
                        try {
                            mService.abortBackupAndRestore();
                            MiStatUtils.recordCountEvent(mIsLocalBackup ? "backup_local_backup_abort" : "backup_usb_backup_abort");
                            showAbortingDialog(true);
                        } catch (RemoteException e) {
                            LogUtils.e(TAG, "RemoteException when abort", e);
                        }
                    } else if (mIsNasBackup) {
                        performClickNasService();
                    } else {
                        if (getActivity() != null) {
                            LogUtils.d(TAG, "showAbortConfirmDialog finishAffinity");
                            getActivity().finishAffinity();
                        }
                    }
                }
            });
            // Closing the dialog with either button, or by cancelling it, clears the flag so it is
            // not reopened after recreation.
            builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                isShowCancelDialog = false;
            });
            builder.setOnCancelListener(dialog -> isShowCancelDialog = false);
            mCancelDialog = builder.create();

        }
        if (getActivity() != null) {
            mCancelDialog.show();
            isShowCancelDialog = true;
        }
    }

    /**
     * Does nothing once mStage is an ended state. Without a bound service, the failure screen is
     * drawn directly with state 0, stage 3 and error 3. In both other cases the abort is counted
     * and the aborting dialog appears.
     */
    private void performClickNasService() {
        try {
            if (mStage == 5 || mStage == 4 ||
                    mStage == 7 || mStage == 3) {
                //if service has done ,don't abort
                LogUtils.d(TAG, "nasService is done");
                return;
            }
            if (mNasTransferService != null) {
                LogUtils.d(TAG, "mNasTransferService.abortNASTask");
                mNasTransferService.abortNASTask();
            } else {
                updateNasUi(0, 3, 3);
            }
            MiStatUtils.recordCountEvent(mIsLocalBackup ? "backup_local_backup_abort" : "backup_usb_backup_abort");
            showAbortingDialog(true);
        } catch (RemoteException e) {
            LogUtils.e(TAG, "RemoteException when abort", e);
        }
    }

    /**
     * Showing starts a five-second timer that cancels the dialog if it is still up; each show
     * creates a new timer. Hiding cancels the dialog directly.
     */
    private void showAbortingDialog(boolean isShow) {
        if (isShow) {
            if (mAbortingDialg == null) {
                mAbortingDialg = new ProgressDialog(getActivity());
                mAbortingDialg.setCancelable(false);
                mAbortingDialg.setMessage(getString(R.string.task_restore_cancel_progress));
            }
            mAbortingDialg.show();
            mCountDownTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    if (mAbortingDialg != null && mAbortingDialg.isShowing()) {
                        LogUtils.d(TAG, "countDownTimer onfinish cancel dialog");
                        mAbortingDialg.cancel();
                    }
                }
            };
            mCountDownTimer.start();
        } else if (mAbortingDialg != null) {
            mAbortingDialg.cancel();
        }
    }

    /**
     * Sets the bar and mirrors it as accessibility text; it does nothing before initUI has found
     * the view.
     */
    private void updateTotalProgress(int progress) {
        if (mProgressInfo != null) {
            mProgressInfo.setScore(progress);
            AccessibilityUtil.setNodeInfoContent(mProgressLayout, mProgressInfo.getScore() + "%");
        }
    }

    /**
     * Reads state, stage and error from the bound service; nothing happens when no service is
     * bound.
     */
    private void requestUpdateUi() {
        if (mService != null) {
            try {
                requestUpdateUi(mService.getState(), mService.getWorkingStage(), mService.getLastErrCode());
                isProgressNotificationFinish = !BRService.isWorkingStage(mService.getWorkingStage());
            } catch (RemoteException e) {
                LogUtils.e(TAG, "RemoteException in requestUpdateUi", e);
            }
        }
    }

    /**
     * Sends the values through MyHandler. err is boxed into msg.obj, which handleMessage casts
     * back to Integer.
     */
    private void requestUpdateUi(int state, int workingStage, int err) {
        if (mHandler == null) {
            mHandler = new MyHandler(new WeakReference<>(this));
        }
        mHandler.obtainMessage(MSG_UPDATE_UI, state, workingStage, err).sendToTarget();
    }

    /**
     * Draws the NAS page for one transfer state. States 3, 4 and 7 share the failure screen (3
     * also marks every row aborted), 5 is success, 1 is a suspension with retry and return, 8 is
     * the waiting suspension, 6 resumes rows, and 0 and 2 show progress with cancel. It returns
     * early when the fragment is detached.
     */
    private void updateNasUi(int nasBackupState, int nasTransferState, int errorCode) {
        LogUtils.d(TAG, "updateNasUi: backupState: " + nasBackupState + "transferState: " + nasTransferState + "errorCode: " + errorCode);
        if (!isAdded()) {
            LogUtils.w(TAG, "Fragment is not attached. Abort the updateUi");
            return;
        }
        int titleRes = R.string.backup_failed;
        int color;
        switch (nasTransferState) {
            case 0:
                mProgressTitle.setText(R.string.state_waiting);
                mBtnRetry.setVisibility(View.GONE);
                mBtnExit.setVisibility(View.GONE);
                mBtnFinish.setVisibility(View.GONE);
                mBtnReturn.setVisibility(View.GONE);
                mBtnCancel.setVisibility(View.VISIBLE);
                break;
            case 1:
                // suspended, the user may retry or return
                mBtnCancel.setVisibility(View.GONE);
                mBtnExit.setVisibility(View.GONE);
                mBtnReturn.setVisibility(View.VISIBLE);
                mBtnFinish.setVisibility(View.GONE);
                mBtnRetry.setVisibility(View.VISIBLE);
                if (mNASWaitingCircle != null) {
                    mNASWaitingCircle.setVisibility(View.GONE);
                }
                color = getResources().getColor(R.color.summary_progress_color_failure);
                mProgressTitle.setTextColor(color);
                // An error of 0 falls back to the data center's code.
                if (errorCode == 0) {
                    errorCode = NASBackupDataCenter.getInstance().mErrorCode;
                }
                int summaryRes = getSuspendFailSummary(errorCode);
                mProgressSummary.setText(summaryRes);
                // Errors 11, 12 and 18 get a suspend title; other errors keep backup_failed for a
                // backup or use restore_failed.
                if (errorCode == 11 || errorCode == 12 || errorCode == 18) {
                    if (isBackup) {
                        titleRes = R.string.nas_backup_task_suspend_info_title;
                    } else {
                        titleRes = R.string.nas_restore_task_suspend_info_title;
                    }
                } else if (!isBackup) {
                    titleRes = R.string.restore_failed;
                }
                mProgressTitle.setText(titleRes);

                mNasAdapter.updateSuspendFailStatus();
                break;
            case 2:
                if (mNASWaitingCircle != null) {
                    mNASWaitingCircle.setVisibility(View.GONE);
                }
                color = getResources().getColor(R.color.number_progress_color_success);
                mProgressTitle.setTextColor(color);
                mProgressPercent.setVisibility(View.VISIBLE);
                mProgressInfo.setVisibility(View.VISIBLE);
                mBtnRetry.setVisibility(View.GONE);
                mBtnExit.setVisibility(View.GONE);
                mBtnReturn.setVisibility(View.GONE);
                mBtnFinish.setVisibility(View.GONE);
                mBtnCancel.setVisibility(View.VISIBLE);
                if (isBackup) {
                    mProgressSummary.setText(Build.IS_TABLET ? R.string.nas_backup_task_progress_summary_pad : R.string.nas_backup_task_progress_summary_phone);
                } else {
                    mProgressSummary.setText(Build.IS_TABLET ? R.string.nas_restore_task_progress_summary_pad : R.string.nas_restore_task_progress_summary_phone);
                }
                // Backup state 1 shows the waiting title; the buttons are the same either way.
                if (nasBackupState == 1) {
                    mProgressTitle.setText(R.string.state_waiting);
                    mBtnCancel.setVisibility(View.VISIBLE);
                    mBtnFinish.setVisibility(View.GONE);
                } else {
                    mProgressTitle.setText(isBackup ? R.string.backup_progress : R.string.restore_progress);
                    mBtnCancel.setVisibility(View.VISIBLE);
                    mBtnFinish.setVisibility(View.GONE);
                }
                break;
            case 3:
                mNasAdapter.setDataAbort();
                // fall through
            case 4:
            case 7:
                if (mNASWaitingCircle != null) {
                    mNASWaitingCircle.setVisibility(View.GONE);
                }
                LogUtils.d(TAG, "showAbortingDialog false");
                showAbortingDialog(false);
                color = getResources().getColor(R.color.number_progress_color_failure);
                mProgressInfo.setTextColor(color);
                mProgressPercent.setTextColor(color);
                mProgressInfo.setVisibility(View.GONE);
                mProgressPercent.setVisibility(View.GONE);

                color = getResources().getColor(R.color.summary_progress_color_failure);
                mProgressTitle.setTextColor(color);
                titleRes = isBackup ? R.string.backup_failed : R.string.restore_failed;
                mProgressTitle.setText(titleRes);
                LogUtils.d(TAG, "mBtnExit.setVisibility");

                mBtnCancel.setVisibility(View.GONE);
                mBtnFinish.setVisibility(View.GONE);
                mBtnReturn.setVisibility(View.GONE);
                mBtnRetry.setVisibility(View.GONE);
                mBtnExit.setVisibility(View.VISIBLE);
                int errorStringRes = NASBackupUtils.getNasTaskErrorString(isBackup, errorCode);
                // A zero resource means no specific text, and the summary is left as it was.
                if (errorStringRes != 0) {
                    mProgressSummary.setText(errorStringRes);
                }
                break;
            case 5:
                if (mNASWaitingCircle != null) {
                    mNASWaitingCircle.setVisibility(View.GONE);
                }
                showAbortingDialog(false);
                // Success pins progress to 100, so the closing updateTotalProgress shows a full
                // bar.
                mProgress = 100;
                color = getResources().getColor(R.color.number_progress_color_success);
                mProgressInfo.setTextColor(color);
                mProgressPercent.setTextColor(color);
                mProgressTitle.setTextColor(color);
                // With failures, the title is a plural string chosen by the failed count; for
                // example, 2 failures give the form for 2.
                int num = mNasAdapter.getFailedCount();
                if (num != 0) {
                    String title = getResources().getQuantityString(isBackup ? R.plurals.new_task_backup_failed : R.plurals.new_task_restore_failed, num, num);
                    mProgressTitle.setText(title);
                } else {
                    mProgressTitle.setText(R.string.new_task_finished);
                }

                mNasAdapter.updateProgress(mTaskItems);

                // The summary is the successful count followed by their formatted total size.
                StringBuilder stbInfoView = new StringBuilder();
                stbInfoView.append(getResources().getQuantityString(R.plurals.total_num,
                        mNasAdapter.getSuccessfulCount(), mNasAdapter.getSuccessfulCount()))
                        .append(ExtraTextUtils.formatFileSize(
                                getActivity(), mNasAdapter.getSuccessfulSize()));
                mProgressSummary.setText(stbInfoView);

                mBtnCancel.setVisibility(View.GONE);
                mBtnRetry.setVisibility(View.GONE);
                mBtnReturn.setVisibility(View.GONE);
                mBtnExit.setVisibility(View.GONE);
                mBtnFinish.setVisibility(View.VISIBLE);
                break;
            case 6:
                if (mNASWaitingCircle != null) {
                    mNASWaitingCircle.setVisibility(View.GONE);
                }
                mNasAdapter.restoreStatusFromSuspendToRunning();
                break;
            case 8:
                updateNasSuspendUi();
                break;
            default:
                break;
        }
        // A progress of 0 is replaced by the data center's value before the bar is drawn.
        if (mProgress == 0) {
            mProgress = NASBackupDataCenter.getInstance().getTaskProgress();
        }
        updateTotalProgress(mProgress);
    }

    /**
     * Summary for a suspension. Code 18 and unlisted codes have separate tablet and phone wording,
     * and 12 has one wording per mode.
     */
    private int getSuspendFailSummary(int errorCode) {
        int summaryRes;
        if (errorCode == 18) {
            if (Build.IS_TABLET) {
                if (isBackup) {
                    summaryRes = R.string.nas_low_memory_progress_backup_summary_pad;
                } else {
                    summaryRes = R.string.nas_low_memory_progress_restore_summary_pad;
                }
            } else {
                if (isBackup) {
                    summaryRes = R.string.nas_low_memory_progress_backup_summary_phone;
                } else {
                    summaryRes = R.string.nas_low_memory_progress_restore_summary_phone;
                }
            }
        } else if (errorCode == 12) {
            if (isBackup) {
                summaryRes = R.string.nas_low_memory_progress_backup_summary_nas;
            } else {
                summaryRes = R.string.nas_low_memory_progress_restore_summary_nas;
            }
        } else {
            if (Build.IS_TABLET) {
                if (isBackup) {
                    summaryRes = R.string.backup_suspend_fail_summary_pad;
                } else {
                    summaryRes = R.string.restore_suspend_fail_summary_pad;
                }
            } else {
                if (isBackup) {
                    summaryRes = R.string.backup_suspend_fail_summary_phone;
                } else {
                    summaryRes = R.string.restore_suspend_fail_summary_phone;
                }
            }
        }
        return summaryRes;
    }

    /**
     * Draws the local page for one of BRService's working stages. State 3 selects backup wording.
     * Stages not listed only refresh the progress.
     */
    private void updateUi(int state, int workingStage, int err) {
        LogUtils.d(TAG, "updateUi state = " + state + " workingStage = " + workingStage + " err = " + err);

        if (!isAdded()) {
            LogUtils.w(TAG, "Fragment is not attached. Abort the updateUi");
            return;
        }
        switch (workingStage) {
            // Waiting and mounting stages show their title with cancel available and finish
            // hidden.
            case BRService.STAGE_WAITING_BMS:
                mProgressTitle.setText(R.string.state_waiting);
                mBtnCancel.setVisibility(View.VISIBLE);
                mBtnFinish.setVisibility(View.GONE);
                break;
            case BRService.STAGE_FILESYSTEM_MOUNTING:
                mProgressTitle.setText(R.string.state_mounting);
                mBtnCancel.setVisibility(View.VISIBLE);
                mBtnFinish.setVisibility(View.GONE);
                break;
            case BRService.STAGE_RUNNING:
                mProgressTitle.setText((state == 3) ? R.string.backup_progress : R.string.restore_progress);
                mBtnCancel.setVisibility(View.VISIBLE);
                mBtnFinish.setVisibility(View.GONE);
                break;
            case BRService.STAGE_ABORTED:
            case BRService.STAGE_ERROR:
                // Remembered so a later finished stage cannot overwrite this failure screen.
                isFinishUiState = true;
                // The aborting dialog opened from the confirmation closes when the failure
                // arrives.
                showAbortingDialog(false);
                int color = getResources().getColor(R.color.number_progress_color_failure);
                mProgressInfo.setTextColor(color);
                mProgressPercent.setTextColor(color);

                color = getResources().getColor(R.color.summary_progress_color_failure);
                mProgressTitle.setTextColor(color);
                int titleRes = (state == 3) ? R.string.backup_failed : R.string.restore_failed;
                mProgressTitle.setText(titleRes);

                mBtnCancel.setVisibility(View.GONE);
                mBtnFinish.setVisibility(View.GONE);
                mBtnExit.setVisibility(View.VISIBLE);

                // A zero resource keeps the current summary.
                int errorStringRes = BRService.getErrStringRes(state, err);
                if (errorStringRes != 0) {
                    mProgressSummary.setText(errorStringRes);
                }
                break;
            case BRService.STAGE_FINISHED:
                // isFinishUiState is set by the aborted and error stages. A finished message arriving
                // afterwards therefore cannot replace the failure screen with the finished one.
                if (isFinishUiState) {
                    LogUtils.d(TAG, "updateUi isFinishState");
                    return;
                }
                // Success pins progress to 100, so the closing updateTotalProgress shows a full
                // bar.
                mProgress = 100;
                color = getResources().getColor(R.color.number_progress_color_success);
                mProgressInfo.setTextColor(color);
                mProgressPercent.setTextColor(color);
                mProgressTitle.setTextColor(color);
                // The failed count includes every row not in state 1 or 6.
                int num = mAdapter.getFailedCount();
                if (num != 0) {
                    String title = getResources().getQuantityString(state == 3 ? R.plurals.new_task_backup_failed : R.plurals.new_task_restore_failed, num, num);
                    mProgressTitle.setText(title);
                } else {
                    mProgressTitle.setText(R.string.new_task_finished);
                }
                StringBuilder stbInfoView = new StringBuilder();
                stbInfoView.append(getResources().getQuantityString(R.plurals.total_num,
                        mAdapter.getSuccessfulCount(), mAdapter.getSuccessfulCount()))
                        .append(ExtraTextUtils.formatFileSize(
                                getActivity(), mAdapter.getSuccessfulSize()));
                mProgressSummary.setText(stbInfoView);
                mBtnCancel.setVisibility(View.GONE);
                mBtnFinish.setVisibility(View.VISIBLE);
                ArrayList<BRItem> retry32BitApps = new ArrayList<>();
                for (int i = 0; i < BackupApp.m32BitApps.size(); i++) {
                    BRItem item = BackupApp.m32BitApps.get(i);
                    if (item.error != 0) {
                        retry32BitApps.add(item);
                    }
                }
                // Same test as in the finish button's handler; when it passes, the button is
                // labelled next.
                if (!retry32BitApps.isEmpty() && !Utils.getForce32BitInstall() && mError == 0 && Utils.getFake32BitSupport() && android.os.Build.VERSION.SDK_INT > 34) {
                    LogUtils.d(TAG, "restore end!");
                    mBtnFinish.setText(getResources().getString(R.string.button_next));
                }
                break;
            default:
                break;
        }

        // A progress of 0 is recomputed from the rows; otherwise the stored value, such as 100 on
        // success, is kept.
        if (mProgress == 0) {
            mProgress = mAdapter.computeTotalProgress();
        }
        updateTotalProgress(mProgress);
    }

    // true when the NAS task no longer makes progress (finished, failed, aborted or suspended)
    private boolean isNasWorkingStage(int taskStatus) {
        // Returns true for states 1, 3, 4, 5, 7 and 8; 0, 2, 6 and any other value give false.
        return (taskStatus == 5 ||
                taskStatus == 1 ||
                taskStatus == 4 ||
                taskStatus == 7
                || taskStatus == 8 || taskStatus == 3);
    }

    /**
     * Called with true from the finish, exit and broadcast paths, and with false when the page
     * must leave because no task is running or the NAS list is empty.
     */
    protected abstract void onResult(boolean isFinish, Intent intent);

    /**
     * Holds the fragment weakly so a queued message does not keep a destroyed fragment alive;
     * messages for a collected fragment are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ProgressPageFragmentBase> fragmentWeakReference;

        public MyHandler(WeakReference<ProgressPageFragmentBase> fragmentWeakReference) {
            this.fragmentWeakReference = fragmentWeakReference;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (fragmentWeakReference.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_UI:
                    fragmentWeakReference.get().updateUi(msg.arg1, msg.arg2, (Integer) msg.obj);
                    break;
                case MSG_UPDATE_NAS_UI:
                    fragmentWeakReference.get().updateNasUi(msg.arg1, msg.arg2, (Integer) msg.obj);
                    break;
            }
        }
    }

    /**
     * Adapter for the local list. It wraps each BRItem in a ProgressItem and keeps running totals:
     * ended rows, successful rows, their size, and the index of the working row, which the
     * callbacks use to update one row without rebinding the whole list.
     */
    public class ProgressItemAdapter extends BaseAdapter {

        /**
         * When true, initData keeps nonzero completed sizes instead of recomputing them.
         */
        public boolean isSaveInstance;
        private final Context mContext;
        private final LayoutInflater mInflater;
        private ArrayList<ProgressItem> mItems = null;
        /**
         * Rows in state 1, 3 or 6; computeTotalProgress divides it by the row count.
         */
        private int mFinishedAndFailedCount;
        private int mSuccessfulCount;
        private long mSuccessfulSize = 0;
        /**
         * -1 when no row is working. The update methods look the row up once and reuse it until
         * workingItemFinished resets the index.
         */
        private int mWorkingIndex = -1;
        private SyncController mSyncController;

        ProgressItemAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
            mSyncController = new SyncController();
        }

        /**
         * Rebuilds rows and totals from scratch; a null array leaves everything unchanged. For
         * ended rows, the completed size is taken from the total size for some packages and from
         * the backup file length otherwise, unless a saved nonzero size is kept.
         */
        public void initData(BRItem[] items) {
            LogUtils.d(TAG, "items = " + Arrays.toString(items));
            if (items == null) {
                return;
            }

            mSuccessfulSize = 0;
            mSuccessfulCount = 0;
            mFinishedAndFailedCount = 0;

            if (mItems == null) {
                mItems = new ArrayList<>();
            } else {
                mItems.clear();
            }

            for (BRItem item : items) {
                if (item.state == 1 || item.state == 3 || item.state == 6) {
                    mFinishedAndFailedCount++;
                    if (item.state != 3) {
                        mSuccessfulCount++;
                        // The file length is read only if the backup file exists.
                        if (new File(item.bakFilePath).exists()) {
                            item.bakFileSize = new File(item.bakFilePath).length();
                        }
                        if (item.progType == 0 &&
                                (!isSaveInstance || item.completedSize == 0)) {
                            if ("files_for_backup".equals(item.packageName) || (("com.android.mms".equals(item.packageName)
                                    || "com.android.contacts".equals(item.packageName)) && item.type == 9)) {
                                item.completedSize = item.totalSize;
                            } else if (item.bakFileSize > 0) {
                                item.completedSize = item.bakFileSize;
                            }
                        }
                        if (("com.android.mms".equals(item.packageName)
                                || "com.android.contacts".equals(item.packageName))
                                && item.type == 9) {
                            // For mms or contacts rows of type 9, the size is counted times 1000
                            // (10 × 100); for example, a completed size of 5 adds 5000.
                            mSuccessfulSize += getBRItemSize(item) * 10L * 100L;
                        } else {
                            mSuccessfulSize += getBRItemSize((item));
                        }
                    }
                }
                mItems.add(new ProgressItem(item));
            }
            notifyDataSetChanged();
        }

        private long getBRItemSize(BRItem item) {
            return item.completedSize;
        }

        /**
         * Returns the wrapped BRItems in list order; the list is empty, not null, before initData.
         */
        public ArrayList<BRItem> getBrItems() {
            ArrayList<BRItem> items = new ArrayList<>();
            if (mItems != null) {
                for (ProgressItem item : mItems) {
                    items.add(item.brItem);
                }
            }
            return items;
        }

        /**
         * Ended rows give the base percent, and the working row adds its share. For example, 10
         * rows with 3 ended give 30, and a working row at 50 percent adds 50 / 10 = 5, making 35.
         * With no valid working index, the first row below 100 is used, and a row already at 100
         * passes to the next one.
         */
        private int computeTotalProgress() {
            int progress = 0;
            if (mItems != null && mItems.size() != 0) {
                progress = (int) (mFinishedAndFailedCount * 100F / mItems.size());
                if (progress != 100) {
                    int workingIndex = mWorkingIndex;
                    if (workingIndex < 0 || workingIndex >= mItems.size()) {
                        for (int i = 0; i < mItems.size(); i++) {
                            if (mItems.get(i).progress != 100) {
                                workingIndex = i;
                                break;
                            }
                        }
                    }

                    if (workingIndex >= 0 && workingIndex < mItems.size() && mItems.get(workingIndex).progress == 100) {
                        workingIndex++;
                    }

                    if (workingIndex >= 0 && workingIndex < mItems.size()) {
                        progress += (int) ((float) mItems.get(workingIndex).progress / mItems.size());
                    }
                }
            }

            // The result is capped at 100 and written to NASBackupDataCenter. The notification is
            // refreshed only for values strictly between 0 and 100 that changed, and only while
            // isProgressNotificationFinish is false.
            progress = Math.min(progress, 100);
            int currentTaskProgress = NASBackupDataCenter.getInstance().getTaskProgress();// 之前的进度
            NASBackupDataCenter.getInstance().setTaskProgress(progress);
            if (progress != 100 && progress != 0 && progress != currentTaskProgress &&
                    !isProgressNotificationFinish) {
                NotificationUtils.updateTaskNotificationProgress(mContext);
            }
            return progress;
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        /**
         * Counts rows in state 1 or 6 on each call rather than using mSuccessfulCount.
         */
        public int getSuccessfulCount() {
            if (mItems == null) {
                return 0;
            }
            int count = 0;
            for (ProgressItem item : mItems) {
                if (item.brItem.state == 1 || item.brItem.state == 6) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Every other row counts as failed, including rows still pending or running.
         */
        public int getFailedCount() {
            return getCount() - getSuccessfulCount();
        }

        /**
         * @return the total size of the successfully handled items
         */
        public long getSuccessfulSize() {
            return mSuccessfulSize;
        }

        public ArrayList<String> getSpecificStatePkgs(int state) {
            ArrayList<String> packageNames = new ArrayList<>();
            if (mItems != null) {
                for (ProgressItem item : mItems) {
                    if (item.brItem.state == state) {
                        packageNames.add(item.brItem.packageName);
                    }
                }
            }
            return packageNames;
        }

        @Override
        public ProgressItem getItem(int position) {
            return mItems == null ? null : mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through ViewHolder. The loading circle of each newly inflated row is
         * registered with the adapter's SyncController.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mItems != null) {
                ProgressItem item = mItems.get(position);

                ViewHolder holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.new_progress_item, parent, false);
                    holder = new ViewHolder();

                    holder.titleView = (TextView) convertView.findViewById(R.id.task_item_status_title);
                    holder.infoView = (TextView) convertView.findViewById(R.id.task_item_status_info);
                    holder.statusLoading = (SyncCircleView) convertView.findViewById(R.id.task_item_waiting);
                    holder.statusLoading.setBackground(ResourceFactory.getInstance().getResourceDrawable(getActivity(), R.drawable.ic_local_circle_progress_loading));
                    holder.progressBar = (CircleProgressView) convertView.findViewById(R.id.task_item_progress);
                    holder.progressBar.setBackground(ResourceFactory.getInstance().getResourceDrawable(getActivity(), R.drawable.ic_local_circle_progress_background));
                    holder.progressBar.setProgressDrawable(ResourceFactory.getInstance().getResourceDrawable(getActivity(), R.drawable.ic_local_circle_progress_foreground));
                    holder.statusImageView = (ImageView) convertView.findViewById(R.id.task_item_status_image);
                    mSyncController.addCallback(holder.statusLoading);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // pkg and feature on the holder let updateSingleItem find the visible view for a
                // row.
                holder.pkg = item.brItem.packageName;
                holder.feature = item.brItem.feature;
                holder.titleView.setText(item.title);
                updateSingleItemUI(holder, item);
                convertView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        // the progress item is not announced as clickable
                        info.setClickable(false);
                    }
                });
                if (getActivity() != null) {
                    PaddingSizeAdapter.setPaddingLrAdd(getActivity(), convertView);
                }

            }
            return convertView;
        }

        /**
         * Marks the row as working, scrolls to it and refreshes both the row and the total. Only
         * the files_for_backup row has its state set to 2 here.
         */
        private void itemStart(String pkg, int feature) {
            mWorkingIndex = findProgressItemIndex(pkg, feature);
            if (mWorkingIndex >= 0 && mWorkingIndex < getCount()) {
                ProgressItem item = getItem(mWorkingIndex);
                if ("files_for_backup".equals(item.brItem.packageName)) {
                    item.brItem.state = 2;
                }
                updateSingleItem(item);
                mListView.smoothScrollToPositionFromTop(mWorkingIndex, 0);
                item.updateProgress();
                updateTotalProgress(computeTotalProgress());
            } else {
                LogUtils.e(TAG, "itemStart: mWorkingIndex = " + mWorkingIndex + " mItems = " + mItems + " pkg = " + pkg + " feature = " + feature);
            }
        }

        /**
         * Sets every row to state 3 with error 9, which updateSingleItemUI shows as canceled, then
         * rebinds the list.
         */
        private void setItemsAborted() {
            if (mItems != null) {
                for (ProgressItem item : mItems) {
                    item.brItem.state = 3;
                    item.brItem.error = 9;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Looks the row up only when no row is working. Only files_for_backup takes its completed
         * size from the event; the total size is filled once, while it is still 0 and the event
         * gives a value other than -1.
         */
        private void updateWorkingItemProgress(String pkg, int feature, int progType, long completedSize, long totalSize) {
            if (mWorkingIndex == -1) {
                mWorkingIndex = findProgressItemIndex(pkg, feature);
            }
            if (mWorkingIndex >= 0 && mWorkingIndex < getCount()) {
                ProgressItem item = getItem(mWorkingIndex);
                item.brItem.progType = progType;
                if ("files_for_backup".equals(item.brItem.packageName)) {
                    item.brItem.completedSize = completedSize;
                }
                if (item.brItem.totalSize == 0 && totalSize != -1) {
                    item.brItem.totalSize = totalSize;
                }
                item.updateProgress();
                updateSingleItem(item);
                updateTotalProgress(computeTotalProgress());
            } else {
                LogUtils.e(TAG, "updateWorkingItemProgress: mWorkingIndex = " + mWorkingIndex + " mItems = " + mItems + " pkg = " + pkg + " feature = " + feature);
            }
        }

        /**
         * Counting assumes rows end in list order: the row at index i is treated as counted once
         * at least i + 1 rows have ended. For example, ending row 2 with 2 rows counted raises the
         * count to 3; with 3 already counted, the count stays and the row is not added to the
         * successful totals again.
         */
        private void workingItemFinished(String pkg, int feature) {
            LogUtils.d(TAG, "workingItemFinished");
            if (mWorkingIndex == -1) {
                mWorkingIndex = findProgressItemIndex(pkg, feature);
            }
            if (mWorkingIndex >= 0 && mWorkingIndex < getCount()) {
                ProgressItem item = getItem(mWorkingIndex);
                // An item that had ended when initData ran is counted already.
                boolean counted = mFinishedAndFailedCount >= mWorkingIndex + 1;
                // A running row becomes successful, and a row with error 0 is forced to successful
                // as well; only a failed row with a nonzero error stays in state 3.
                if (item.brItem.state == 2) {
                    item.brItem.state = 1;
                }
                if (item.brItem.state == 1 || item.brItem.state == 3 || item.brItem.state == 6) {
                    if (mFinishedAndFailedCount < mWorkingIndex + 1) {
                        mFinishedAndFailedCount++;
                    }
                }
                if (item.brItem.error == 0) {
                    item.brItem.state = 1;
                }
                item.updateProgress();
                // Clears the working index so the next event looks its row up again.
                mWorkingIndex = -1;
                if (item.brItem.state == 1 && !counted) {
                    mSuccessfulCount++;
                    item.brItem.bakFileSize = new File(item.brItem.bakFilePath).length();
                    // When no size was reported, the completed size becomes the total size for
                    // some packages and the backup file length for others, with the split file
                    // size added on top.
                    if (item.brItem.progType == 0 && item.brItem.completedSize == 0) {
                        if ("files_for_backup".equals(pkg) || Customization.WECHAT_PKG_NAME.equals(pkg) ||
                                Customization.QQ_PKG_NAME.equals(pkg) ||
                                ("com.android.mms".equals(item.brItem.packageName)
                                        || "com.android.contacts".equals(item.brItem.packageName))
                                        && item.brItem.type == 9) {
                            item.brItem.completedSize = item.brItem.totalSize;
                        } else {
                            item.brItem.completedSize = item.brItem.bakFileSize;
                        }
                        item.brItem.completedSize += item.brItem.splitFileSize;
                    }
                    if (("com.android.mms".equals(item.brItem.packageName)
                            || "com.android.contacts".equals(item.brItem.packageName))
                            && item.brItem.type == 9) {
                        mSuccessfulSize += getBRItemSize(item.brItem) * 10L * 100L;
                    } else {
                        mSuccessfulSize += getBRItemSize(item.brItem);
                    }
                }
                updateSingleItem(item);
                updateTotalProgress(computeTotalProgress());
            } else {
                LogUtils.e(TAG, "workingItemFinished: mWorkingIndex = " + mWorkingIndex + " mItems = " + mItems + " pkg = " + pkg + " feature = " + feature);
            }
        }


        /**
         * Marks the row failed with the given code. The working index stays set, and the totals
         * are not touched.
         */
        private void workingItemError(String pkg, int feature, int err) {
            if (mWorkingIndex == -1) {
                mWorkingIndex = findProgressItemIndex(pkg, feature);
            }
            if (mWorkingIndex >= 0 && mWorkingIndex < getCount()) {
                ProgressItem item = getItem(mWorkingIndex);
                item.brItem.state = 3;
                item.brItem.error = err;
                updateSingleItem(item);
            } else {
                LogUtils.e(TAG, "workingItemError: mWorkingIndex = " + mWorkingIndex + " mItems = " + mItems + " pkg = " + pkg + " feature = " + feature);
            }
        }

        /**
         * Returns the first row with the same package and feature, or -1 when the fragment is
         * detached or before initData. Packages for which Utils.needChangePkgAndFeature is true
         * are looked up as the security center row with feature 2.
         */
        private int findProgressItemIndex(String pkg, int feature) {
            if (getActivity() == null) {
                LogUtils.w(TAG, "fragment detached");
                return -1;
            }
            if (Utils.needChangePkgAndFeature(getActivity().getPackageManager(), pkg)) {
                pkg = "com.miui.securitycenter";
                feature = 2;
            }
            if (mItems == null) {
                return -1;
            }
            for (int i = 0; i < mItems.size(); i++) {
                ProgressItem item = mItems.get(i);
                if (TextUtils.equals(item.brItem.packageName, pkg) && item.brItem.feature == feature) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Updates only a visible row; rows off screen pick up the change the next time getView
         * binds them.
         */
        private void updateSingleItem(ProgressItem item) {
            int count = mListView.getChildCount();
            for (int i = 0; i < count; i++) {
                ViewHolder holder = (ViewHolder) mListView.getChildAt(i).getTag();
                if (holder != null && TextUtils.equals(holder.pkg, item.brItem.packageName) && holder.feature == item.brItem.feature) {
                    updateSingleItemUI(holder, item);
                    break;
                }
            }
        }

        /**
         * Row look by state: 0 is pending with the loading circle, 3 is failed with an error text
         * chosen by code, 1 and 6 are finished, and 2, 4, 5, 7 and 8 show the progress ring. Other
         * states leave the row unchanged.
         */
        private void updateSingleItemUI(ViewHolder holder, ProgressItem item) {
            switch (item.brItem.state) {
                case 0:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusImageView.setVisibility(View.GONE);
                    holder.statusLoading.setVisibility(View.VISIBLE);
                    holder.infoView.setText(R.string.task_pending);
                    break;
                case 3:
                    holder.statusLoading.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusImageView.setVisibility(View.VISIBLE);

                    holder.statusImageView.setBackground(ResourceFactory.getInstance().getResourceDrawable(getActivity(), R.drawable.ic_circle_progress_error));
                    holder.statusImageView.setContentDescription(mContext.getResources().getString(R.string.failed_description));
                    int errorResource;
                    switch (item.brItem.error) {
                        case 2:
                            errorResource = R.string.err_authentication_failed;
                            break;
                        case 11:
                            errorResource = R.string.err_not_allow;
                            break;
                        case 4:
                            errorResource = R.string.err_pkg_not_exist;
                            break;
                        case 9:
                            errorResource = R.string.task_canceled_all_local;
                            break;
                        case 7:
                            errorResource = R.string.err_bakfile_broken;
                            break;
                        case 6:
                            errorResource = R.string.err_version_too_old;
                            break;
                        case 5:
                            errorResource = R.string.err_version_unsupported;
                            break;
                        default:
                            // Codes not listed fall back to the unknown-error text.
                            errorResource = R.string.err_unknown;
                            break;
                    }
                    holder.infoView.setText(errorResource);
                    break;
                case 1:
                case 6:
                    holder.statusLoading.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusImageView.setVisibility(View.VISIBLE);
                    holder.statusImageView.setBackground(ResourceFactory.getInstance().getResourceDrawable(getActivity(), R.drawable.ic_circle_progress_finish));
                    holder.statusImageView.setContentDescription(mContext.getResources().getString(R.string.succ_description));
                    updateInfoView(item, holder.infoView);
                    break;
                case 2:
                case 4:
                case 5:
                case 7:
                case 8:
                    holder.statusLoading.setVisibility(View.GONE);
                    holder.statusImageView.setVisibility(View.GONE);
                    holder.progressBar.setProgress(item.progress);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setContentDescription(item.progress + "%");
                    updateInfoView(item, holder.infoView);
                    break;
                default:
                    break;
            }
        }

        /**
         * For mms and contacts features 1 and 2, the completed size is shown as a count through a
         * plural string. Other rows show size and percent, with the percent kept left-to-right;
         * below SDK 26 the text is set empty.
         */
        private void updateInfoView(ProgressItem item, TextView infoView) {
            if (!isAdded()) {
                return;
            }
            if ("com.android.mms".equals(item.brItem.packageName)
                    && (item.brItem.feature == 1 || item.brItem.feature == 2)
                    || "com.android.contacts".equals(item.brItem.packageName)
                    && (item.brItem.feature == 1 || item.brItem.feature == 2)) {
                // The completed size is cast to int for both the plural choice and the shown
                // number.
                infoView.setText(getResources().getQuantityString(R.plurals.custom_progress, (int) item.brItem.completedSize,
                        (int) item.brItem.completedSize));

            } else {
                StringBuilder stbInfoView = new StringBuilder();
                StringBuilder builder = new StringBuilder();
                if (Utils.isRtl(mContext)) {
                    // the percent sign comes first in right-to-left locales
                    builder.append("%").append(item.progress);
                } else {
                    builder.append(item.progress).append("%");
                }

                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    stbInfoView.append(ExtraTextUtils.formatFileSize(getActivity(), item.brItem.completedSize)).append(" ")
                            .append(BidiFormatter.getInstance().unicodeWrap(builder, TextDirectionHeuristics.LTR));
                }
                infoView.setText(stbInfoView);
            }
        }

        /**
         * Stops the sync controller shared by the rows' loading circles; onDestroy calls it.
         */
        public void destroy() {
            if (mSyncController != null) {
                mSyncController.destroy();
            }
        }

        private class ViewHolder {
            String pkg;
            int feature;
            private TextView titleView;
            private TextView infoView;

            private SyncCircleView statusLoading;
            private CircleProgressView progressBar;
            private ImageView statusImageView;
        }

        /**
         * One list row: the BRItem, a display title and a 0 to 100 progress derived from the
         * item's state.
         */
        private class ProgressItem {
            BRItem brItem;
            String title;
            int progress;

            private ProgressItem(BRItem brItem) {
                int type = Category.getCategoryType(brItem);

                // Apps and mms/contacts rows get their feature name, falling back to a name taken
                // from the backup file path; other categories use a category string.
                if (Category.isApp(type) || Category.isMmsContacts(type)) {
                    title = Utils.getFeatureName(mContext, brItem.packageName, brItem.feature);
                    if (TextUtils.isEmpty(title)) {
                        title = Utils.getFeatureNameFromBakFileName(brItem.bakFilePath);
                    }
                } else {
                    title = getString(Category.getItemString(brItem));
                }
                this.brItem = brItem;
                updateProgress();
            }

            /**
             * States 1 and 6 give 100, and 0 gives 0. Working states give completed / total × 100
             * capped at 99, so only an ended row shows 100: 450 of 500 gives 90, and 500 of 500
             * gives 99. A total of 0 gives 0 when nothing is completed and 99 otherwise, because
             * float division yields NaN or infinity. Other states keep the last value.
             */
            public void updateProgress() {
                switch (brItem.state) {
                    case 1:
                    case 6:
                        progress = 100;
                        LogUtils.d(TAG, "SuccesspackageName:" + brItem.packageName + "totalSize" + brItem.totalSize);
                        break;
                    case 0:
                        progress = 0;
                        break;
                    case 2:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                        progress = (int) (brItem.completedSize / (float) brItem.totalSize * 100);
                        if (progress >= 100) {
                            progress = 99;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
