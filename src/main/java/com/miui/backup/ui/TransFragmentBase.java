/*
 * Shows the live progress of a backup/restore transfer run by BRService, on either the sending or
 * the receiving device. The fragment starts and binds the service, then registers a listener whose
 * callbacks arrive on binder threads and are passed to the UI thread through runOnUiThread or
 * mHandler. DetailProgressAdapter loads the service's BRItem array once and groups it into one
 * list row per item type, with summed completed and total sizes. When the service leaves a working
 * stage, the fragment shows an end screen and unbinds. Cancelling asks the service to abort and
 * shows a progress dialog; a timer force-closes the service if progress callbacks stop.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.backup.BackupUtils;
import com.miui.backup.MiStatHelper;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;
import com.miui.backup.service.IBRService;
import com.miui.backup.service.IBRServiceListener;

import java.io.File;
import java.util.ArrayList;

import miui.app.AlertDialog;
import miui.app.Fragment;
import miui.app.ProgressDialog;
import miui.widget.CircleProgressView;

/**
 * Needs an attached Activity by onCreate, because bindBRService uses getActivity() as the context
 * for starting and binding the service.
 */
public class TransFragmentBase extends Fragment {
    public static final String FRAG_TAG = TransFragmentBase.class.getSimpleName();

    private static final String TAG = "Backup:TransFragmentBase"; //$NON-NLS-1$

    public static final String EXTRA_TRANS_ITEMS = "extra_trans_items"; //$NON-NLS-1$
    /**
     * Boolean argument read in onCreate; true makes the fragment take the receiving role, which
     * picks receiver strings and receiver completion rules throughout.
     */
    public static final String EXTRA_START_AS_HOST = "extra_start_as_host"; //$NON-NLS-1$

    /**
     * Values of mState: BINDING is set before bindService, WORKING once the listener is
     * registered, and END once a non-working stage arrives. The cancel button and the back press
     * branch on these values.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_BINDING = 2;
    private static final int STATE_WORKING = 3;
    private static final int STATE_END = 4;

    /**
     * The remaining-time text is refreshed every 5000 ms while the service is in a working stage,
     * because updateReminingTime reposts itself with this delay.
     */
    private static final int DELAY_UPDATE_REMIN_TIME = 5000;
    /**
     * Minimum gap in ms between forwarded throttled callbacks. A callback arriving within 16 ms of
     * the last forwarded one is dropped, not queued.
     */
    private static final long FRESH_INTERVAL = 16;
    /**
     * While aborting, if no progress callback pushes this deadline back within 30000 ms, the
     * handler dismisses the cancel dialog and force-closes the service.
     */
    private static final long ABORT_TIME_OUT = 30000;

    /**
     * Message codes handled by mHandler. Each can be posted from a binder thread; the work then
     * runs on the handler's thread.
     */
    private static final int MSG_UPDATE_PROGRESS = 3;
    private static final int MSG_UPDATE_REMAINING_TIME = 4;
    private static final int MSG_UPDATE_WORKING_END = 5;
    private static final int MSG_ABORT_TIME_OUT = 6;

    private TextView mTxtDescript;
    /**
     * Shown in place of the list until items are loaded, and reused for the error text on failure.
     */
    private TextView mTxtWaitTrans;
    private ImageView mImgOldDevice;
    private ImageView mImgNewDevice;
    private ImageView mImgTransArrows;
    private ImageView mImgTwoStar;
    private ListView mListView;
    private LinearLayout mLytTransBg;
    /**
     * Arrow animation started in initUI and stopped in updateNotWorkingState once the transfer
     * leaves its working stage.
     */
    private AnimationDrawable mAnimDrawable;
    private Button mBtnCancel;

    private DetailProgressAdapter mAdapter;
    private IBRService mBRService;
    /**
     * Created lazily by showCancelProgressDialog(true) and set back to null when hidden, so it is
     * non-null only while it is, or was last, shown.
     */
    private AlertDialog mCancelProgressDialog;

    /**
     * Written from the service connection and from listener callbacks on binder threads, and read
     * by click handlers on the UI thread.
     */
    private int mState;
    /**
     * Role flag from the fragment arguments. onServiceConnected can only turn it on, never off.
     */
    private boolean mIsReceiver;
    /**
     * Last values reported by onServiceStateChange. mBRWorkingStage drives the abort timer, the
     * remaining-time refresh and the end screen.
     */
    private int mBRState;
    private int mBRWorkingStage;
    private int mBRError;
    /**
     * Lock for unbindBRService. That method runs both on a binder thread (end of work) and on the
     * main thread (onDestroy), and the lock makes the listener unregister and the unbind happen
     * only once.
     */
    private Object mUnbindSyncer = new Object();
    /**
     * Total transfer size, refreshed from the service in updateReminingTime; the last value is
     * what the finish screen shows.
     */
    private long mTotalSize;
    /**
     * Throttle timestamp shared by several callbacks, so forwarding one event suppresses the
     * others too. Example: onProgressChange forwarded at t=100 ms makes onTransSdDataChange at
     * t=110 be dropped, while one at t=117 passes.
     */
    private long mLastFreshTime;

    /**
     * One list row that sums all BRItems of one type. lastBRItem is the last item of that type in
     * array order. The two state fields start as that item's state and later change only for
     * events naming that same item, so a row shows as completed only when its last item does.
     */
    private class DetailCategoryItem {
        private int type;
        private long completedSize;
        private long totalSize;
        private BRItem lastBRItem;
        private int itemTransState;
        private int itemBRState;
    }

    /**
     * Created at field initialisation with the default constructor, so it runs on the looper of
     * the thread that builds the fragment. Messages posted from binder threads are handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops every message once the fragment is detached, since each branch touches views,
            // resources or the activity.
            if (getActivity() == null) return;

            switch (msg.what) {
                case MSG_UPDATE_REMAINING_TIME:
                    updateReminingTime();
                    break;
                case MSG_UPDATE_WORKING_END:
                    updateNotWorkingState((String)msg.obj);
                    break;
                case MSG_UPDATE_PROGRESS:
                    updateProgress();
                    break;
                case MSG_ABORT_TIME_OUT:
                    // Dismisses the cancel dialog, which also removes any pending timeout, before
                    // forcing the service closed.
                    showCancelProgressDialog(false);
                    if (mBRService != null) {
                        try {
                            mBRService.forceClose();
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException", e); //$NON-NLS-1$
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Removing before re-sending keeps at most one timeout pending, so each call pushes the
     * deadline a full 30 s past the latest progress.
     */
    private void resetAbortTimer() {
        // Only while aborting: force close the service if no progress arrives in time
        if (mBRWorkingStage == 10) {
            mHandler.removeMessages(MSG_ABORT_TIME_OUT);
            mHandler.sendEmptyMessageDelayed(MSG_ABORT_TIME_OUT, ABORT_TIME_OUT);
        }
    }

    /**
     * Connects the fragment to BRService. Listener callbacks can start only after
     * onServiceConnected registers mBRServiceListener.
     */
    private ServiceConnection mBRServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(TAG, "mBRServiceConnection onServiceConnected service = " + service); //$NON-NLS-1$

            // A restoring service marks the receiver too, when no arguments gave the role in onCreate.
            mBRService = IBRService.Stub.asInterface(service);
            try {
                // Combines the role from the arguments with the service state, so an argument of
                // true is kept even if the service reports another state.
                mIsReceiver = mIsReceiver || mBRService.getState() == 4;
                mBRService.registerBRListener(mBRServiceListener);
                // Reached only if both remote calls succeed. After a RemoteException mState stays
                // BINDING, and the cancel button then ignores clicks.
                mState = STATE_WORKING;
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e); //$NON-NLS-1$
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(TAG, "mBRServiceCOnnection onServiceDisconnected"); //$NON-NLS-1$
            // Only clears the reference; mState is left unchanged, and later calls skip the
            // service because they check for null.
            mBRService = null;
        }
    };

    /**
     * Callbacks run on binder threads. Each one either posts work to the UI thread or sends a
     * message to mHandler, and does nothing for the UI when getActivity() is null.
     */
    private IBRServiceListener mBRServiceListener = new IBRServiceListener.Stub() {

        @Override
        public void onServiceStateChange(int state, int workingStage, int userInterruptAction, int err)
                throws RemoteException {
            if (state != mBRState || workingStage != mBRWorkingStage || mBRError != err) {
                mBRState = state;
                mBRWorkingStage = workingStage;
                mBRError = err;
            }
            Log.v(TAG, "onServiceStateChange mBRState = " + mBRState //$NON-NLS-1$
                    + " mBRWorkingState = " + mBRWorkingStage + " mBRErr = " + mBRError); //$NON-NLS-1$ //$NON-NLS-2$
            // A working stage only refreshes the progress. Any other stage ends the session, posts
            // the end screen and unbinds.
            if (BRService.isWorkingStage(mBRWorkingStage)) {
                //Working
                if (mBRWorkingStage == 2) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (mAdapter != null) {
                                    mAdapter.initBRItems();
                                }
                            }
                        });
                    }
                }
                mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            } else {
                // Set before the end message is posted, so updateNotWorkingState and
                // getErrStringRes later see STATE_END.
                mState = STATE_END;
                long totalUsedTime = 0;
                if (mBRService != null) {
                    try {
                        totalUsedTime = mBRService.getTransingUsedTime();
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException", e); //$NON-NLS-1$
                    }
                }
                Activity activity = getActivity();
                // Falls back to an empty time string when detached, so the message still carries a
                // value.
                String s = activity == null ? "" : Utils.getTimeString(activity, totalUsedTime); //$NON-NLS-1$
                // Passed through the handler because the end screen changes views, which must
                // happen on the UI thread.
                mHandler.obtainMessage(MSG_UPDATE_WORKING_END, s).sendToTarget();
                // Unbinds from the binder thread; mUnbindSyncer keeps this from racing with the
                // unbind in onDestroy.
                unbindBRService();
            }
        }

        @Override
        public void onItemTaskPreload(final String pkg, final int feature) throws RemoteException {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mAdapter.updateBRState(pkg, feature, 4);
                        mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                    }
                });
            }
        }

        @Override
        public void onItemTaskStart(final String pkg, final int feature) throws RemoteException {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mAdapter.updateBRState(pkg, feature, 2);
                        mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                    }
                });
            }
        }

        @Override
        public void onProgressChange(final String pkg, final int feature, final long size) throws RemoteException {
            // Throttled. resetAbortTimer runs only for forwarded events, so dropped ones do not
            // push back the abort deadline.
            if (System.currentTimeMillis() - mLastFreshTime > FRESH_INTERVAL) {
                mLastFreshTime = System.currentTimeMillis();
                resetAbortTimer();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // A total of -1 tells updateBRProgress to keep the item's existing
                            // total; progress type 0 makes the text show a formatted size.
                            mAdapter.updateBRProgress(pkg, feature, size, -1, 0);
                            mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                        }
                    });
                }
            }
        }

        @Override
        public void onItemTaskEnd(final String pkg, final int feature) throws RemoteException {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mAdapter.updateBRState(pkg, feature, 1);
                        mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                    }
                });
            }
        }

        @Override
        public void onItemTaskError(final String pkg, final int feature, final int err) throws RemoteException {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mAdapter.updateBRState(pkg, feature, 3, err);
                    }
                });
            }
        }

        @Override
        public void onItemCustomProgressChange(final String pkg, final int feature, final int progType,
                final long prog, final long total) throws RemoteException {
            // Here the abort timer is reset before the throttle check, so every custom progress
            // event pushes the deadline back, even one that is dropped.
            resetAbortTimer();
            if (System.currentTimeMillis() - mLastFreshTime > FRESH_INTERVAL) {
                mLastFreshTime = System.currentTimeMillis();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Passes both the count and the total, so the item's total is replaced
                            // unless it is -1. A progress type of 1 makes the text show the count
                            // instead of a size.
                            mAdapter.updateBRProgress(pkg, feature, prog, total, progType);
                            mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                        }
                    });
                }
            }
        }

        @Override
        public void onTransItemChange(final String pkg, final int feature, final int state, final int err,
            final long size, final long totalSize)
            throws RemoteException {
            // Only state-5 events are throttled; every other state is forwarded, so no state
            // change is lost. Both paths restart the throttle window.
            if ((state != 5)
                    || System.currentTimeMillis() - mLastFreshTime > FRESH_INTERVAL) {
                mLastFreshTime = System.currentTimeMillis();
                Activity activit = getActivity();
                if (activit != null) {
                    activit.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Loads the items lazily if a transfer event comes before
                            // onTransItemsPrepared or stage 2.
                            if (mAdapter != null && mAdapter.mBRItems == null) {
                                mAdapter.initBRItems();
                            }
                            if (mAdapter != null && mAdapter.mBRItems != null) {
                                mAdapter.updateItemState(pkg, feature, state, err, size, totalSize);
                                mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public int getCategoryImageOrVideoSelectedStatus(int categoryType) throws RemoteException {
            // Returns 2 for every category type.
            return 2;
        }

        @Override
        public boolean canHandcanHandleleRemoteDisconnected() throws RemoteException {
            return false;
        }

        @Override
        public void onTransSdDataChange(final String pkg, final int feature, final long size) throws RemoteException {
            if (System.currentTimeMillis() - mLastFreshTime > FRESH_INTERVAL) {
                mLastFreshTime = System.currentTimeMillis();
                Activity activit = getActivity();
                if (activit != null) {
                    activit.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mAdapter != null && mAdapter.mBRItems == null) {
                                mAdapter.initBRItems();
                            }
                            if (mAdapter != null && mAdapter.mBRItems != null) {
                                mAdapter.updateSdData(pkg, feature, size);
                                mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onTransItemsPrepared()
                throws RemoteException {
            Log.v(TAG, "onTransItemsPrepared"); //$NON-NLS-1$
            Activity activit = getActivity();
            if (activit != null) {
                activit.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mAdapter != null) {
                            mAdapter.initBRItems();
                        }
                    }
                });
            }
        }
    };

    /**
     * While working, a click asks for confirmation before aborting; at the end, it closes the
     * activity. In the idle and binding states the click is ignored.
     */
    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    switch (mState) {
                        case STATE_WORKING:
                            showCancelConfirmDialog();
                            break;
                        case STATE_END:
                            getActivity().finish();
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(miui.R.style.Theme_Dark_NoTitle);
        Bundle data = getArguments();
        if (data != null && data.containsKey(EXTRA_START_AS_HOST)) {
            mIsReceiver = data.getBoolean(EXTRA_START_AS_HOST);
        }

        bindBRService();
    }

    /**
     * Inflates with a null parent, so the container's layout parameters are not applied to the
     * root view.
     */
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.trans_fragment, null);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views and the adapter exist only from here on. Callbacks that come earlier and check
        // mAdapter for null skip their work.
        initUI(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the page start under the name "TransActivity"; onPause records the matching end.
        MiStatHelper.recordPageStart(getActivity(), "TransActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatHelper.recordPageEnd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy"); //$NON-NLS-1$
        // Cancels a pending abort timeout so the handler cannot force-close the service after the
        // fragment is destroyed.
        mHandler.removeMessages(MSG_ABORT_TIME_OUT);
        unbindBRService();
    }

    /**
     * Outside the working state, also starts TransMainActivity. Returns false in every case.
     */
    public boolean onBackPressed() {
        if (mState != STATE_WORKING) {
            Intent intent = new Intent(getActivity(), TransMainActivity.class);
            startActivity(intent);
        }

        return false;
    }

    /**
     * The wait text is chosen once from mIsReceiver as known now; a role set later by the service
     * does not change it.
     */
    protected void initUI(View view) {
        mLytTransBg = (LinearLayout) view.findViewById(R.id.lyt_trans_bg);
        mImgOldDevice = (ImageView) view.findViewById(R.id.img_old_device);
        mImgTransArrows = (ImageView) view.findViewById(R.id.img_trans_arrows);
        mImgNewDevice = (ImageView) view.findViewById(R.id.img_new_device);
        mImgTwoStar = (ImageView) view.findViewById(R.id.img_two_star);
        mTxtDescript = (TextView) view.findViewById(R.id.txt_descript);
        mListView = (ListView) view.findViewById(R.id.lst_detail_list);
        mTxtWaitTrans = (TextView) view.findViewById(R.id.txt_wait_trans);
        mTxtWaitTrans.setText(
                mIsReceiver ? R.string.trans_wait_trans_data : R.string.trans_backingup_no_items);

        mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(mCancelClickListener);

        // The arrow animation runs from view creation until updateNotWorkingState stops it.
        mAnimDrawable = (AnimationDrawable)getResources().getDrawable(R.drawable.arrows_animation);
        mImgTransArrows.setBackground(mAnimDrawable);
        mAnimDrawable.start();

        // The adapter starts empty (count 0) until initBRItems loads the service's items.
        mAdapter = new DetailProgressAdapter(getActivity());
        mListView.setAdapter(mAdapter);
    }

    /**
     * Runs only while bound and in a working stage. A remaining time of 0 keeps the plain
     * restoring/backing-up text; otherwise the formatted time is passed twice as format arguments.
     * The text is set only once items exist, so until then the no-items text from updateProgress
     * stays. The method reposts itself every 5 s and is also called on every progress update,
     * which restarts that 5 s cycle.
     */
    private void updateReminingTime() {
        if (mBRService != null && BRService.isWorkingStage(mBRWorkingStage)) {
            long remainingTime = 0;
            try {
                remainingTime = mBRService.getTransinRemainingTime();
                mTotalSize = mBRService.getTransingTotalSize();
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e); //$NON-NLS-1$
            }
            String descript = getString(mIsReceiver ?
                    R.string.trans_restoring : R.string.trans_backingup);
            if (remainingTime != 0) {
                String timeString = Utils.getTimeString(getActivity(), remainingTime);
                descript = getString(mIsReceiver ?
                        R.string.trans_receiver_time_remained
                        : R.string.trans_sender_time_remained,
                        timeString, timeString);
            }
            if (mAdapter.mBRItems != null) {
                mTxtDescript.setText(descript);
            }
            mHandler.removeMessages(MSG_UPDATE_REMAINING_TIME);
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_REMAINING_TIME, DELAY_UPDATE_REMIN_TIME);
        }
    }

    /**
     * Branches on the final stage. Stage 3 shows the finish layout with size and time spent.
     * Stages 4 and 6 show the failure arrow and the error text. Stage 10 keeps the cancel dialog
     * up, which can arm the abort timer. Other stages only stop the animation.
     */
    private void updateNotWorkingState(String totalUsedTime) {
        mAnimDrawable.stop();
        switch (mBRWorkingStage) {
            case 3:
                mBtnCancel.setText(R.string.button_finish);
                mImgOldDevice.setVisibility(View.GONE);
                mImgTransArrows.setVisibility(View.GONE);
                mImgTwoStar.setVisibility(View.GONE);
                mImgNewDevice.setImageResource(R.drawable.icon_trans_new_finish);
                // Uses mTotalSize from the last updateReminingTime run; the used time is passed
                // twice as format arguments.
                mTxtDescript.setText(BackupUtils.getKMFormat(mTotalSize)
                        + getString(R.string.trans_time_spent,
                                totalUsedTime, totalUsedTime));
                break;
            case 4:
            case 6:
                mBtnCancel.setText(R.string.button_return);
                mImgTransArrows.setBackgroundResource(R.drawable.trans_failed);
                showCancelProgressDialog(false);
                // mState is already STATE_END here, because onServiceStateChange sets it before
                // posting the message.
                int errRes = BRService.getErrStringRes(mState, mBRError);
                if (errRes != 0) {
                    mTxtDescript.setText(errRes);
                    // A zero resource id means no message, so both texts are left as they were.
                    mTxtWaitTrans.setText(errRes);
                }
                break;
            case 10:
                mBtnCancel.setText(R.string.button_return);
                showCancelProgressDialog(true);
                break;
            default:
                break;
        }
    }

    /**
     * Also refreshes the remaining time, then switches between the wait text and the list
     * depending on whether items have been loaded.
     */
    private void updateProgress() {
        updateReminingTime();
        if (mAdapter.mBRItems == null) {
            mTxtDescript.setText(
                    mIsReceiver ?
                            R.string.trans_restoring_no_items
                    : R.string.trans_backingup_no_items);
            mTxtWaitTrans.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mTxtWaitTrans.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rows are categories, not BRItems. Two cursors into mBRItems track the current item:
     * mTransingIndex for transfer events and mBRIndex for backup/restore events. Either is -1 when
     * unknown, and each is reset to -1 when its item reaches a final state, so the next event
     * searches again by package and feature.
     */
    private class DetailProgressAdapter extends BaseAdapter {
        private LayoutInflater mLaytouInflater;
        /**
         * Set once from the service and not replaced after that; initBRItems does nothing once it
         * is non-null.
         */
        private BRItem[] mBRItems;
        /**
         * Only types with at least one item get a row, always in the order SYS, USER, ACCOUNT,
         * FILES, IMAGE, AUDIO, VIDEO, DOC. The list is null before items load.
         */
        private ArrayList<DetailCategoryItem> mCategoryItems;
        private int mTransingIndex = -1;
        private int mBRIndex = -1;

        /**
         * Row types equal the BRItem.type values 1 to 8, as used by both initDetails and
         * getDetailCategoryItem.
         */
        private static final int CATEGORY_SYS = 1;
        private static final int CATEGORY_USER = 2;
        private static final int CATEGORY_ACCOUNT = 3;
        private static final int CATEGORY_FILES = 4;
        private static final int CATEGORY_IMAGE = 5;
        private static final int CATEGORY_AUDIO = 6;
        private static final int CATEGORY_VIDEO = 7;
        private static final int CATEGORY_DOC = 8;

        public DetailProgressAdapter(Context context) {
            mLaytouInflater = LayoutInflater.from(context);
        }

        /**
         * A null or empty array from the service leaves mBRItems null, so a later trigger tries
         * again. A RemoteException is only logged.
         */
        private void initBRItems() {
            if (mBRItems == null && mBRService != null) {
                try {
                    BRItem[] items = mBRService.getBRItems();
                    if (items != null && items.length != 0) {
                        mBRItems = items;
                        initDetails();
                        notifyDataSetChanged();
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException", e); //$NON-NLS-1$
                }
            }
        }

        @Override
        public int getCount() {
            return mCategoryItems == null ? 0 : mCategoryItems.size();
        }

        @Override
        public BRItem getItem(int position) {
            // Indexes mBRItems by position and returns null for an out-of-range position.
            return (mBRItems != null && position >= 0 && position < mBRItems.length) ?
                    mBRItems[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            private ImageView imageIcon;
            private TextView txtCategory;
            private TextView txtProgressDescript;
            private CircleProgressView cpvProgress;
            private ImageView imgItemFinish;
            private int categoryType;
        }

        /**
         * Reuses the ViewHolder stored in the view's tag. categoryType is saved there so
         * updateCategoryItem can find the visible row for a category.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = mLaytouInflater.inflate(
                        R.layout.trans_detail_category_item, parent, false);
                vh.imageIcon = (ImageView) convertView.findViewById(R.id.img_item_icon);
                vh.txtCategory = (TextView) convertView.findViewById(R.id.txt_category_title);
                vh.txtProgressDescript = (TextView) convertView.findViewById(R.id.txt_item_descript);
                vh.imgItemFinish = (ImageView) convertView.findViewById(R.id.img_item_finish);
                vh.cpvProgress = (CircleProgressView)convertView.findViewById(R.id.cpv_item_progress);
                // The progress circle drawables are set only when the row view is first created.
                vh.cpvProgress.setBackgroundResource(R.drawable.circle_progress_background);
                vh.cpvProgress.setProgressResource(R.drawable.circle_progress_foreground);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }
            DetailCategoryItem item = mCategoryItems.get(position);
            vh.categoryType = item.type;
            switch (item.type) {
                case CATEGORY_SYS:
                    vh.txtCategory.setText(R.string.trans_detail_category_sysdata);
                    vh.imageIcon.setBackgroundResource(R.drawable.sys_data_category);
                    break;
                case CATEGORY_USER:
                    vh.txtCategory.setText(R.string.trans_detail_category_userdata);
                    vh.imageIcon.setBackgroundResource(R.drawable.user_data_category);
                    break;
                case CATEGORY_ACCOUNT:
                    vh.txtCategory.setText(R.string.trans_detail_category_account);
                    vh.imageIcon.setBackgroundResource(R.drawable.account_category);
                    break;
                case CATEGORY_FILES:
                    vh.txtCategory.setText(R.string.trans_detail_category_files);
                    vh.imageIcon.setBackgroundResource(R.drawable.sdcard_category);
                    break;
                case CATEGORY_IMAGE:
                    vh.txtCategory.setText(R.string.local_select_image);
                    vh.imageIcon.setBackgroundResource(R.drawable.image_category);
                    break;
                case CATEGORY_AUDIO:
                    vh.txtCategory.setText(R.string.local_select_audio);
                    vh.imageIcon.setBackgroundResource(R.drawable.audio_category);
                    break;
                case CATEGORY_VIDEO:
                    vh.txtCategory.setText(R.string.local_select_video);
                    vh.imageIcon.setBackgroundResource(R.drawable.video_category);
                    break;
                case CATEGORY_DOC:
                    vh.txtCategory.setText(R.string.local_select_doc);
                    vh.imageIcon.setBackgroundResource(R.drawable.doc_category);
                    break;
            }
            updateCategoryItemUI(vh, item);
            return convertView;
        }

        /**
         * Redraws only the visible child whose holder has the item's type and stops at the first
         * match. A row scrolled off screen is left alone; getView draws it from the same
         * DetailCategoryItem when it comes back.
         */
        private void updateCategoryItem(DetailCategoryItem item) {
            for (int i = 0; i < mListView.getChildCount(); ++i) {
                View v = mListView.getChildAt(i);
                Object ob = v.getTag();
                if (ob != null && ob instanceof ViewHolder) {
                    ViewHolder vh = (ViewHolder)ob;
                    if (vh.categoryType == item.type) {
                        updateCategoryItemUI(vh, item);
                        break;
                    }
                }
            }
        }

        /**
         * Searches by package and feature only when the cursor is invalid. While the cursor is
         * valid, the event goes to the item it points at. The item's sizes change but the row
         * totals do not. The row is redrawn only if its category has no active transfer item.
         */
        private void updateBRProgress(String pkg, int feature, long completed, long total, int progtype) {
            if (mBRItems == null || mBRIndex < 0 || mBRIndex >= mBRItems.length) {
                mBRIndex = findTransingItem(pkg, feature);
            }
            if (mBRItems == null || mBRIndex < 0 || mBRIndex >= mBRItems.length) {
                return;
            }
            BRItem item = mBRItems[mBRIndex];
            item.completedSize = completed;
            item.progType = progtype;
            if (total != -1) {
                item.totalSize = total;
            }
            DetailCategoryItem dci = getItemByType(item.type);
            if (dci != null) {
                if (!isCatetoryTransing(mTransingIndex, dci.type)) {
                    updateCategoryItem(dci);
                }
            }
        }

        /**
         * Same as the four-argument form with error 0.
         */
        private void updateBRState(String pkg, int feature, int state) {
            updateBRState(pkg, feature, state, 0);
        }
        
        /**
         * Searches only when the cursor is -1. For normal items, it stores state and error, and
         * changes the row state only for the category's last item. The cursor is cleared at state
         * 3 or 1. The "files_for_backup" item's state is not written here; its cursor is cleared
         * only if updateItemState already set state 3 or 6.
         */
        private void updateBRState(String pkg, int feature, int state, int err) {
            if (mBRIndex == -1) {
                mBRIndex = findTransingItem(pkg, feature);
            }
            if (mBRItems == null || mBRIndex < 0 || mBRIndex >= mBRItems.length) {
                return;
            }
            BRItem item = mBRItems[mBRIndex];
            if (!"files_for_backup".equals(item.packageName)) {
                item.state = state;
                item.error = err;
                DetailCategoryItem dci = getItemByType(item.type);
                if (dci != null) {
                    if (dci.lastBRItem.packageName.equals(pkg)
                            && dci.lastBRItem.feature == feature) {
                        dci.itemBRState = state;
                    }
                    if (!isCatetoryTransing(mTransingIndex, dci.type)) {                        
                        updateCategoryItem(dci);
                    }
                }
                if (item.state == 3 || item.state == 1) {
                    mBRIndex = -1; //Prepare for find next transing item
                }
            } else {
                if (item.state == 3 || item.state == 6) {
                    mBRIndex = -1; //Prepare for find next transing item
                }
            }
        }

        /**
         * True when the transfer cursor points at an item of that category. While that holds,
         * backup/restore events do not redraw the row.
         */
        private boolean isCatetoryTransing(int transingIndex, int categoryType) {
            boolean isTransing = false;
            if (mBRItems != null && transingIndex >= 0 && transingIndex < mBRItems.length) {
                BRItem transItem = mBRItems[transingIndex];
                isTransing = transItem.type == categoryType;
            }
            return isTransing;
        }

        /**
         * Computes the percent from the row sums; a zero total gives 0. The receiver shows a row
         * as completed when its last normal item has state 1 or 3, or when its last
         * "files_for_backup" item has transfer state 6. The sender shows completed when the
         * transfer state is 6. Otherwise the live text from getProgressDescription is shown,
         * falling back to the summary text.
         */
        private void updateCategoryItemUI(ViewHolder vh, DetailCategoryItem item) {
            Context context = getActivity();
            if (context == null) {
                return;
            }
            // Example: 30 MB completed of 120 MB gives 30*100/120 = 25 percent; integer division
            // truncates 2 of 3 to 66.
            int progress = item.totalSize == 0 ? 0 : (int) ((item.completedSize * 100) / item.totalSize);
            vh.cpvProgress.setProgress(progress);
            if (mIsReceiver) {
                if (!"files_for_backup".equals(item.lastBRItem.packageName)
                        && (item.itemBRState == 1
                          || item.itemBRState == 3)) {
                    vh.cpvProgress.setVisibility(View.GONE);
                    vh.imgItemFinish.setVisibility(View.VISIBLE);
                    vh.txtProgressDescript.setText(R.string.trans_receiving_completed);
                } else if ("files_for_backup".equals(item.lastBRItem.packageName)
                        && item.itemTransState == 6) {
                    vh.cpvProgress.setVisibility(View.GONE);
                    vh.imgItemFinish.setVisibility(View.VISIBLE);
                    vh.txtProgressDescript.setText(R.string.trans_receiving_completed);
                } else {
                    String progressDescript = getProgressDescription(item.type);
                    if (!TextUtils.isEmpty(progressDescript)) {
                        vh.txtProgressDescript.setText(progressDescript);
                    } else {
                        vh.txtProgressDescript.setText(getDescriptionFromCategoryItem(item));
                    }
                }
            } else {
                if (item.itemTransState == 6) {
                    vh.cpvProgress.setVisibility(View.GONE);
                    vh.imgItemFinish.setVisibility(View.VISIBLE);
                    vh.txtProgressDescript.setText(R.string.trans_sending_completed);
                } else {
                    String progressDescript = getProgressDescription(item.type);
                    if (!TextUtils.isEmpty(progressDescript)) {
                        vh.txtProgressDescript.setText(progressDescript);
                    } else {
                        vh.txtProgressDescript.setText(getDescriptionFromCategoryItem(item));
                    }
                }
            }
        }

        /**
         * Linear search over the rows; returns null when no row has that type.
         */
        private DetailCategoryItem getItemByType(int type) {
            DetailCategoryItem item = null;
            for (DetailCategoryItem i : mCategoryItems) {
                if (i.type == type) {
                    item = i;
                    break;
                }
            }
            return item;
        }

        /**
         * Starts from the row's total size, then checks every item of the type in array order.
         * Each match replaces the text, so the last matching item wins. Example on the receiver:
         * item A at state 6 and then item B at state 4 give B's waiting text.
         */
        private String getDescriptionFromCategoryItem(DetailCategoryItem dci) {
            String result = BackupUtils.getKMFormat(dci.totalSize);
            for (BRItem brItem : mBRItems) {
                if (brItem.type == dci.type) {
                    if ("files_for_backup".equals(brItem.packageName)) {
                        if (brItem.state == 5) {
                            String completed = BackupUtils.getKMFormat(brItem.transingCompletedSize);
                            result = getString(mIsReceiver ?
                                    R.string.trans_progress_subdescript_transingsd_receiver
                                    : R.string.trans_progress_subdescript_transingsd_sender,completed);
                        }
                    } else {
                        if (mIsReceiver) {
                            if (brItem.state == 6) {
                                String name = getItemName(brItem);
                                result = getString(
                                        R.string.trans_progress_subdescript_transing_receiver_finish,
                                        name);
                            } else if (brItem.state == 4) {
                                String name = getItemName(brItem);
                                result = getString(
                                        R.string.trans_progress_subdescript_waiting, name);
                            }
                        } else {
                            if (brItem.state == 1) {
                                String name = getItemName(brItem);
                                result = getString(
                                        R.string.trans_progress_subdescript_br_sender_finish,
                                        name);
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * The transfer cursor sets the text for its own category. The backup/restore cursor can
         * set text only for other categories, so the transfer text takes precedence. Returns null
         * when neither cursor points at an item of this type, and the caller then uses the
         * summary.
         */
        private String getProgressDescription(int itemType) {
            String str = null;
            if (mTransingIndex >= 0 && mTransingIndex < mBRItems.length) {
                BRItem item = mBRItems[mTransingIndex];
                if (item.type == itemType) {
                    if ("files_for_backup".equals(item.packageName)) {
                        String completed = BackupUtils.getKMFormat(item.transingCompletedSize);
                        str = getString(mIsReceiver ?
                                R.string.trans_progress_subdescript_transingsd_receiver
                                : R.string.trans_progress_subdescript_transingsd_sender,completed);
                    } else {
                        if (mIsReceiver
                                && !"files_for_backup".equals(item.packageName)
                                && item.state == 6) {
                            String name = getItemName(item);
                            str = getString(
                                    R.string.trans_progress_subdescript_transing_receiver_finish,
                                name);
                        } else if (item.transingCompletedSize == 0
                                && item.transingSdCompletedSize != 0) {
                            String name = getItemName(item);
                            String transCompleted = BackupUtils.
                                    getKMFormat(item.transingSdCompletedSize);
                            str = getString(mIsReceiver ?
                                            R.string.trans_progress_subdescript_transingsddata_receiver
                                            : R.string.trans_progress_subdescript_transingsddata_sender,
                                            name, transCompleted);
                        } else {
                            String name = getItemName(item);
                            String transCompleted = BackupUtils.
                                    getKMFormat(item.transingCompletedSize);
                            str = getString(mIsReceiver ?
                                    R.string.trans_progress_subdescript_transing_receiver
                                    : R.string.trans_progress_subdescript_transing_sender,
                                    name, transCompleted);
                        }
                    }
                }
            }
            if (mBRIndex >= 0 && mBRIndex < mBRItems.length) {
                if (!isCatetoryTransing(mTransingIndex, itemType)) {
                    BRItem item = mBRItems[mBRIndex];
                    if (item.type == itemType && !"files_for_backup".equals(item.packageName)) {
                        String name = getItemName(item);
                        // Receiver at state 4 shows the waiting text. Receiver at state 1 leaves
                        // the text null. Sender at state 1 shows the finish text. Every other case
                        // shows progress, either a count when progType is 1 or a formatted size.
                        if (mIsReceiver && item.state == 4) {
                            str = getString(R.string.trans_progress_subdescript_waiting, name);
                        } else if (!mIsReceiver || item.state != 1) {
                            if (!mIsReceiver && item.state == 1) {
                                str = getString(R.string.trans_progress_subdescript_br_sender_finish, name);
                            } else {
                                String completed;
                                if (item.progType == 1) {
                                    completed = getString(R.string.custom_progress, (int)item.completedSize);
                                } else {
                                    completed = BackupUtils.getKMFormat(item.completedSize);
                                }
                                str = getString(mIsReceiver ?
                                        R.string.trans_progress_subdescript_br_receiver
                                        : R.string.trans_progress_subdescript_br_sender,
                                        name, completed);
                            }
                        }
                    }
                }
            }
            return str;
        }

        /**
         * Tries the feature name, then the app name, then a name resolved from the backup file
         * name. Returns an empty string when detached.
         */
        private String getItemName(BRItem item) {
            Context context = getActivity();
            String name = ""; //$NON-NLS-1$
            if (context != null) {
                name = Utils.getFeatureName(context, item.packageName, item.feature);
                if (name == null) {
                    name = Utils.getAppName(context, item.packageName);
                }
                if (name == null) {
                    name = Utils.resolveBakFileName(new File(item.bakFilePath).getName());
                }
            }
            return name;
        }

        /**
         * Builds the rows by summing each type's sizes; types outside 1 to 8 are ignored. Example:
         * user item A at 10/40 with no SD data, and item B at 5/20 with SD 2/8, give a USER row of
         * 17/68 with lastBRItem B. With no items the row list becomes null and getCount returns 0.
         */
        private void initDetails() {
            int cntSysApp = 0;
            int cntUserApp = 0;
            int cntAccount = 0;
            int cntFiles = 0;
            int cntImages = 0;
            int cntAudios = 0;
            int cntVideos = 0;
            int cntDocs = 0;
            long sysCompleted = 0;
            long sysTotal = 0;
            BRItem lastSysBRItem = null;
            long userCompleted = 0;
            long userTotal = 0;
            BRItem lastUserBRItem = null;
            long accCompleted = 0;
            long accTotal = 0;
            BRItem lastAccBRItem = null;
            long fileCompleted = 0;
            long fileTotal = 0;
            BRItem lastFileBRItem = null;
            long imageCompleted = 0;
            long imageTotal = 0;
            BRItem lastImageBRItem = null;
            long audioCompleted = 0;
            long audioTotal = 0;
            BRItem lastAudioBRItem = null;
            long videoCompleted = 0;
            long videoTotal = 0;
            BRItem lastVideoBRItem = null;
            long docCompleted = 0;
            long docTotal = 0;
            BRItem lastDocBRItem = null;

            if (mBRItems != null) {
                for (BRItem mBRItem : mBRItems) {
                    switch (mBRItem.type) {
                        case 1:
                            cntSysApp++;
                            sysCompleted += mBRItem.transingCompletedSize;
                            sysTotal += mBRItem.transingTotalSize;
                            // SD sizes count only when the SD total is nonzero; updateSdData
                            // applies the same rule to its deltas, so the row sums stay
                            // consistent.
                            if (mBRItem.transingSdTotalSize != 0) {
                                sysTotal += mBRItem.transingSdTotalSize;
                                sysCompleted += mBRItem.transingSdCompletedSize;
                            }
                            lastSysBRItem = mBRItem;
                            break;
                        case 2:
                            cntUserApp++;
                            userCompleted += mBRItem.transingCompletedSize;
                            userTotal += mBRItem.transingTotalSize;
                            if (mBRItem.transingSdTotalSize != 0) {
                                userTotal += mBRItem.transingSdTotalSize;
                                userCompleted += mBRItem.transingSdCompletedSize;
                            }
                            lastUserBRItem = mBRItem;
                            break;
                        case 3:
                            cntAccount++;
                            accCompleted += mBRItem.transingCompletedSize;
                            accTotal += mBRItem.transingTotalSize;
                            if (mBRItem.transingSdTotalSize != 0) {
                                accTotal += mBRItem.transingSdTotalSize;
                                accCompleted += mBRItem.transingSdCompletedSize;
                            }
                            lastAccBRItem = mBRItem;
                            break;
                        case 4:
                            cntFiles++;
                            fileCompleted += mBRItem.transingCompletedSize;
                            fileTotal += mBRItem.transingTotalSize;
                            if (mBRItem.transingSdTotalSize != 0) {
                                fileTotal += mBRItem.transingSdTotalSize;
                                fileCompleted += mBRItem.transingSdCompletedSize;
                            }
                            lastFileBRItem = mBRItem;
                            break;
                        case 5:
                            cntImages++;
                            imageCompleted += mBRItem.transingCompletedSize;
                            imageTotal += mBRItem.transingTotalSize;
                            if (mBRItem.transingSdTotalSize != 0) {
                                imageTotal += mBRItem.transingSdTotalSize;
                                imageCompleted += mBRItem.transingSdCompletedSize;
                            }
                            lastImageBRItem = mBRItem;
                            break;
                        case 6:
                            cntAudios++;
                            audioCompleted += mBRItem.transingCompletedSize;
                            audioTotal += mBRItem.transingTotalSize;
                            if (mBRItem.transingSdTotalSize != 0) {
                                audioTotal += mBRItem.transingSdTotalSize;
                                audioCompleted += mBRItem.transingSdCompletedSize;
                            }
                            lastAudioBRItem = mBRItem;
                            break;
                        case 7:
                            cntVideos++;
                            videoCompleted += mBRItem.transingCompletedSize;
                            videoTotal += mBRItem.transingTotalSize;
                            if (mBRItem.transingSdTotalSize != 0) {
                                videoTotal += mBRItem.transingSdTotalSize;
                                videoCompleted += mBRItem.transingSdCompletedSize;
                            }
                            lastVideoBRItem = mBRItem;
                            break;
                        case 8:
                            cntDocs++;
                            docCompleted += mBRItem.transingCompletedSize;
                            docTotal += mBRItem.transingTotalSize;
                            if (mBRItem.transingSdTotalSize != 0) {
                                docTotal += mBRItem.transingSdTotalSize;
                                docCompleted += mBRItem.transingSdCompletedSize;
                            }
                            lastDocBRItem = mBRItem;
                            break;
                    }
                }
                ArrayList<DetailCategoryItem> typeList = new ArrayList<DetailCategoryItem>();
                if (cntSysApp != 0) {
                    DetailCategoryItem item = new DetailCategoryItem();
                    item.type = CATEGORY_SYS;
                    item.completedSize = sysCompleted;
                    item.totalSize = sysTotal;
                    item.lastBRItem = lastSysBRItem;
                    // Both row state fields start from the last item of the type.
                    item.itemBRState = lastSysBRItem.state;
                    item.itemTransState = lastSysBRItem.state;
                    typeList.add(item);
                }
                if (cntUserApp != 0) {
                    DetailCategoryItem item = new DetailCategoryItem();
                    item.type = CATEGORY_USER;
                    item.completedSize = userCompleted;
                    item.totalSize = userTotal;
                    item.lastBRItem = lastUserBRItem;
                    item.itemBRState = lastUserBRItem.state;
                    item.itemTransState = lastUserBRItem.state;
                    typeList.add(item);
                }
                if (cntAccount != 0) {
                    DetailCategoryItem item = new DetailCategoryItem();
                    item.type = CATEGORY_ACCOUNT;
                    item.completedSize = accCompleted;
                    item.totalSize = accTotal;
                    item.lastBRItem = lastAccBRItem;
                    item.itemBRState = lastAccBRItem.state;
                    item.itemTransState = lastAccBRItem.state;
                    typeList.add(item);
                }
                if (cntFiles != 0) {
                    DetailCategoryItem item = new DetailCategoryItem();
                    item.type = CATEGORY_FILES;
                    item.completedSize = fileCompleted;
                    item.totalSize = fileTotal;
                    item.lastBRItem = lastFileBRItem;
                    item.itemBRState = lastFileBRItem.state;
                    item.itemTransState = lastFileBRItem.state;
                    typeList.add(item);
                }
                if (cntImages != 0) {
                    DetailCategoryItem item = new DetailCategoryItem();
                    item.type = CATEGORY_IMAGE;
                    item.completedSize = imageCompleted;
                    item.totalSize = imageTotal;
                    item.lastBRItem = lastImageBRItem;
                    item.itemBRState = lastImageBRItem.state;
                    item.itemTransState = lastImageBRItem.state;
                    typeList.add(item);
                }
                if (cntAudios != 0) {
                    DetailCategoryItem item = new DetailCategoryItem();
                    item.type = CATEGORY_AUDIO;
                    item.completedSize = audioCompleted;
                    item.totalSize = audioTotal;
                    item.lastBRItem = lastAudioBRItem;
                    item.itemBRState = lastAudioBRItem.state;
                    item.itemTransState = lastAudioBRItem.state;
                    typeList.add(item);
                }
                if (cntVideos != 0) {
                    DetailCategoryItem item = new DetailCategoryItem();
                    item.type = CATEGORY_VIDEO;
                    item.completedSize = videoCompleted;
                    item.totalSize = videoTotal;
                    item.lastBRItem = lastVideoBRItem;
                    item.itemBRState = lastVideoBRItem.state;
                    item.itemTransState = lastVideoBRItem.state;
                    typeList.add(item);
                }
                if (cntDocs != 0) {
                    DetailCategoryItem item = new DetailCategoryItem();
                    item.type = CATEGORY_DOC;
                    item.completedSize = docCompleted;
                    item.totalSize = docTotal;
                    item.lastBRItem = lastDocBRItem;
                    item.itemBRState = lastDocBRItem.state;
                    item.itemTransState = lastDocBRItem.state;
                    typeList.add(item);
                }
                mCategoryItems = typeList;
            } else {
                mCategoryItems = null;
            }
        }

        /**
         * Returns the index of the first item with the same package name and feature, or -1 when
         * there is none or no items are loaded.
         */
        private int findTransingItem(String pkg, int feature) {
            int index = -1;
            if (mBRItems != null) {
                for (int i = 0; i < mBRItems.length; ++i) {
                    BRItem item = mBRItems[i];
                    if (pkg.equals(item.packageName) && feature == item.feature) {
                        index = i;
                        break;
                    }
                }
            }
            return index;
        }

        /**
         * Points the transfer cursor at the event's item, searching again only when it points
         * elsewhere or is unset. The SD size is stored on the item, and the difference is added to
         * the row. Example: 3 MB before and 5 MB now adds 2 MB, but only when the item's SD total
         * is nonzero, as in initDetails.
         */
        private void updateSdData(String pkg, int feature, long size) {
            if (mTransingIndex >= 0 && mTransingIndex < mBRItems.length) {
                BRItem item = mBRItems[mTransingIndex];
                if (!pkg.equals(item.packageName) || feature != item.feature) {
                    mTransingIndex = findTransingItem(pkg, feature);
                }
            } else {
                mTransingIndex = findTransingItem(pkg, feature);
            }
            if (mBRItems == null || mTransingIndex < 0 || mTransingIndex >= mBRItems.length) {
                return;
            }
            BRItem item = mBRItems[mTransingIndex];
            long change =  size - item.transingSdCompletedSize;
            item.transingSdCompletedSize = size;
            DetailCategoryItem dci = getDetailCategoryItem(item.type);
            if (dci == null) {
                return;
            }
            if (item.transingSdTotalSize != 0 ) {
                dci.completedSize += change;
            }
            updateCategoryItem(dci);
        }

        /**
         * Maps an item type to its row. Since row types equal item types, this matches
         * getItemByType(type); an unknown type gives null.
         */
        private DetailCategoryItem getDetailCategoryItem(int brItemType) {
            DetailCategoryItem dci = null;
            switch (brItemType) {
                case 1:
                    dci = getItemByType(CATEGORY_SYS);
                    break;
                case 2:
                    dci = getItemByType(CATEGORY_USER);
                    break;
                case 3:
                    dci = getItemByType(CATEGORY_ACCOUNT);
                    break;
                case 4:
                    dci = getItemByType(CATEGORY_FILES);
                    break;
                case 5:
                    dci = getItemByType(CATEGORY_IMAGE);
                    break;
                case 6:
                    dci = getItemByType(CATEGORY_AUDIO);
                    break;
                case 7:
                    dci = getItemByType(CATEGORY_VIDEO);
                    break;
                case 8:
                    dci = getItemByType(CATEGORY_DOC);
                    break;
            }
            return dci;
        }

        /**
         * The differences are taken before the item is overwritten, so the row sums follow the new
         * values. Example: size 40 to 55 with the total unchanged at 100 adds 15 to the row's
         * completed size and 0 to its total. The row's transfer state changes only for the
         * category's last item. The cursor is cleared at state 6.
         */
        private void updateItemState(String pkg, int feature, int state, int err,
                                            long size, long totalSize) {
            if (mTransingIndex >= 0 && mTransingIndex < mBRItems.length) {
                BRItem item = mBRItems[mTransingIndex];
                if (!pkg.equals(item.packageName) || feature != item.feature) {
                    mTransingIndex = findTransingItem(pkg, feature);
                }
            } else {
                mTransingIndex = findTransingItem(pkg, feature);
            }
            if (mBRItems == null || mTransingIndex < 0 || mTransingIndex >= mBRItems.length) {
                return;
            }
            BRItem item = mBRItems[mTransingIndex];
            long completedChange = size - item.transingCompletedSize;
            long totalChange = totalSize - item.transingTotalSize;
            DetailCategoryItem dci = getDetailCategoryItem(item.type);
            item.state = state;
            item.error = err;
            item.transingCompletedSize = size;
            item.transingTotalSize = totalSize;
            if (dci != null) {
                dci.completedSize += completedChange;
                dci.totalSize += totalChange;
                if (dci.lastBRItem.packageName.equals(pkg) && dci.lastBRItem.feature == feature) {
                    dci.itemTransState = item.state;
                }
                updateCategoryItem(dci);
            }
            if (item.state == 6) {
                mTransingIndex = -1; //Prepare for find next transing item
            }
        }
    }

    /**
     * Does nothing once connected. Starting the service before binding lets it outlive this
     * binding. mBRService is set only later in onServiceConnected.
     */
    private void bindBRService() {
        if (mBRService == null) {
            mState = STATE_BINDING;

            Context context = getActivity();
            Intent intent = new Intent(context, BRService.class);
            context.startService(intent);
            context.bindService(intent, mBRServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Under the lock, unregisters the listener first so no more callbacks arrive, unbinds only if
     * still attached, and clears the reference so a second call does nothing.
     */
    private void unbindBRService() {
        synchronized (mUnbindSyncer) {
            Log.v(TAG, "unBindBRService mBRService = " + mBRService); //$NON-NLS-1$
            if (mBRService != null) {
                try {
                    mBRService.unregisterBRListener(mBRServiceListener);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException", e); //$NON-NLS-1$
                }
                Activity activity = getActivity();
                if (activity != null) {
                    activity.unbindService(mBRServiceConnection);
                }
                mBRService = null;
            }
        }
    }

    /**
     * The OK handler checks mState again because the session may have ended while the dialog was
     * open. On a RemoteException from the abort, the progress dialog is not shown.
     */
    private void showCancelConfirmDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(R.string.trans_cancel_confirm);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mState == STATE_WORKING) {
                    if (mBRService != null) {
                        try {
                            mBRService.abortBackupAndRestore();
                            showCancelProgressDialog(true);
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException", e); //$NON-NLS-1$
                        }
                    } else {
                        Log.e(TAG, "aborted called, but mBRService is null"); //$NON-NLS-1$
                    }
                }
            }
        });
        b.setNegativeButton(android.R.string.cancel, null);
        b.show();
    }

    /**
     * Showing arms the abort timer only if the stage is already 10; otherwise a later progress
     * callback or the stage-10 end update arms it. Hiding cancels any pending timeout and drops
     * the dialog, so the next show builds a new one.
     */
    private void showCancelProgressDialog(boolean show) {
        if (show) {
            resetAbortTimer();
            if (mCancelProgressDialog == null) {
                ProgressDialog d = new ProgressDialog(getActivity());
                d.setCancelable(false);
                d.setTitle(R.string.trans_cancelling);
                mCancelProgressDialog = d;
            }
            mCancelProgressDialog.show();
        } else {
            mHandler.removeMessages(MSG_ABORT_TIME_OUT);
            if (mCancelProgressDialog != null) {
                mCancelProgressDialog.cancel();
                mCancelProgressDialog = null;
            }
        }
    }
}
