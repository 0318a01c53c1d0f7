/*
 * Hosts the shared NAS connection UI that the other NAS screens build on: a connecting progress
 * dialog, a disconnect dialog with retry, and an account-offline dialog. Events from the
 * DistFileClientService observer and the account-change callback are turned into messages on a
 * main-looper handler, which then shows or hides the dialogs. Dialogs that were showing are
 * recorded in the saved state and shown again when the activity is recreated. After a successful
 * connection, a NASHomeActivity that has set an ActivityCallback is told to start loading backups.
 */
package com.miui.backup.nas;

import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.miui.backup.AccountChangedReceiver;
import com.miui.backup.BackupApp;
import com.miui.backup.R;
import com.miui.backup.activity.BaseActivity;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.dfs.IDistFileClientServiceObserver;
import com.miui.backup.provider.BackupNasDeviceProvider;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.MiStatUtils;
import com.miui.backup.widget.OnMultiClickListener;

import java.lang.ref.WeakReference;

import miui.os.Build;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.LayoutUiModeHelper;
import miuix.appcompat.app.ProgressDialog;

public class NASBaseActivity extends BaseActivity {
    private static final String TAG = "NASBaseActivity";
    /**
     * Bundle keys written in onSaveInstanceState only for dialogs that are showing and read back
     * in onCreate; a key that was never written reads as false.
     */
    private static final String KEY_SHOW_DISCONNECT_DIALOG = "key_show_disconnect_dialog";
    private static final String KEY_SHOW_ACCOUNT_UNBIND_DIALOG = "key_show_account_unbind_dialog";
    private static final String KEY_SHOW_CONNECTING_DIALOG = "key_show_connecting_dialog";

    /**
     * Message codes posted to mHandler and switched on in NasBaseHandler.handleMessage.
     */
    private static final int MSG_CONNECT_DIALOG_DISMISS = 1;
    private static final int MSG_DISCONNECT_DIALOG = 2;
    private static final int MSG_UNBIND_DEVICE_DIALOG = 3;
    private static final int MSG_UNBIND_ACCOUNT_DIALOG = 4;
    private static final int MSG_CONNECT_DIALOG_SHOW = 5;
    private static final int MSG_UNBIND_DEVICE_DIALOG_DISMISS = 6;
    /**
     * Milliseconds to wait after a successful connection before the connecting dialog is hidden.
     */
    private static final long CONNECT_DIALOG_DISMISS_DELAY = 300;

    protected AlertDialog mAlertDialog;
    protected AlertDialog mAccountUnbindDialog;
    private ProgressDialog mConnectingDialog;
    private AccountChangedReceiver.AccountChangeCallBack mAccountChangeCallBack;
    /**
     * Set to true in onCreate when the activity is being rebuilt from a saved Bundle.
     */
    protected boolean mIsSaveInstance = false;
    /**
     * Bound to the main looper, so dialog work posted from observer and account callbacks runs on
     * the UI thread.
     */
    private NasBaseHandler mHandler = new NasBaseHandler(Looper.getMainLooper(), this);
    public static final int CONNECT_PIN = 0;
    private ConnectPinHander mConnectPinHandler;
    private ActivityCallback mActivityCallback;

    public interface ActivityCallback {
        void onStartBackupLoader();
    }
    /**
     * For a CONNECT_PIN message it asks the service for one reconnect attempt, passing true; every
     * other code is ignored.
     */
    private static class ConnectPinHander extends Handler {
        ConnectPinHander(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_PIN:
                    LogUtils.d(TAG, "auto connect ,nas device Reconnect");
                    DistFileClientService.getInstance().nasDeviceReconnectOnce(true);
                    break;
                default:
                    break;
            }
        }
    }

    private static class NasBaseHandler extends Handler {
        /**
         * A weak reference, so messages still queued do not keep a finished activity in memory.
         */
        private final WeakReference<NASBaseActivity> mNasBaseActivity;

        public NasBaseHandler(Looper looper, NASBaseActivity nasBaseActivity) {
            super(looper);
            mNasBaseActivity = new WeakReference<>(nasBaseActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NASBaseActivity nasBaseActivity = mNasBaseActivity.get();
            // The activity has already been collected, so the message is dropped.
            if (nasBaseActivity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_CONNECT_DIALOG_DISMISS:
                    if (!nasBaseActivity.isDestroyed() && !nasBaseActivity.isFinishing()) {
                        LogUtils.d(TAG, "deal MSG_CONNECT_DIALOG_DISMISS");
                        nasBaseActivity.showConnectingDialog(false);
                    }
                    // Only the home screen starts the backup loader, and only while the service
                    // still reports a connection when the message arrives.
                    if (nasBaseActivity instanceof NASHomeActivity) {
                        if (nasBaseActivity.mActivityCallback != null
                                && DistFileClientService.getInstance().mNASisConnected) {
                            LogUtils.d(TAG, "MSG_CONNECT_DIALOG_DISMISS1");
                            nasBaseActivity.mActivityCallback.onStartBackupLoader();
                        }
                    }
                    break;
                case MSG_DISCONNECT_DIALOG:
                    LogUtils.d(TAG, "deal MSG_DISCONNECT_DIALOG");
                    if (!nasBaseActivity.isFinishing() && !nasBaseActivity.isDestroyed()) {
                        nasBaseActivity.showConnectingDialog(false);
                        nasBaseActivity.showDisconnectDialog(true);
                    }
                    break;
                // Records an exposure statistics event before the account dialog is shown.
                case MSG_UNBIND_ACCOUNT_DIALOG:
                    if (!nasBaseActivity.isFinishing() && !nasBaseActivity.isDestroyed()) {
                        MiStatUtils.recordParamsEvent("expose",
                                "dialog_type", "小米账号已离线");
                        nasBaseActivity.showAccountUnbindDialog(true);
                    }
                    break;
                case MSG_CONNECT_DIALOG_SHOW:
                    // Any disconnect dialog is hidden before the connecting dialog appears, so the
                    // two are not stacked.
                    if (!nasBaseActivity.isDestroyed() && !nasBaseActivity.isFinishing()) {
                        nasBaseActivity.showDisconnectDialog(false);
                        nasBaseActivity.showConnectingDialog(true);
                    }
                    break;
            }
        }
    }

    /**
     * Every connection outcome first removes a pending MSG_CONNECT_DIALOG_SHOW, so a show that is
     * still queued cannot reopen the progress dialog after the result is known.
     */
    private final IDistFileClientServiceObserver distFileClientServiceObserver = new IDistFileClientServiceObserver() {
        @Override
        public void notifyConnectSuccess() {
            mHandler.removeMessages(MSG_CONNECT_DIALOG_SHOW);
            // Success hides the dialog after CONNECT_DIALOG_DISMISS_DELAY (300 ms), while failure
            // and release switch to the disconnect dialog at once.
            mHandler.sendEmptyMessageDelayed(MSG_CONNECT_DIALOG_DISMISS, CONNECT_DIALOG_DISMISS_DELAY);
        }

        @Override
        public void notifyConnectFailed() {
            mHandler.removeMessages(MSG_CONNECT_DIALOG_SHOW);
            mHandler.sendEmptyMessage(MSG_DISCONNECT_DIALOG);
        }

        @Override
        public void notifyConnectRelease() {
            mHandler.removeMessages(MSG_CONNECT_DIALOG_SHOW);
            mHandler.sendEmptyMessage(MSG_DISCONNECT_DIALOG);
        }

        @Override
        public void notifyDeviceOnline() {}

        @Override
        public void notifyDeviceOffline() {}

        @Override
        public void notifyDeviceChanged() {}
    };

    public void setCallBack(ActivityCallback cb) {
        mActivityCallback = cb;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On an international build the whole task is finished, but the rest of the setup below
        // still runs.
        if (Build.IS_INTERNATIONAL_BUILD) {
            finishAffinity();
        }
        // From Android R on, the window is allowed to draw into the display cutout area.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(lp);
        }
        NASActivityManager.addActivity(this);
        // Registered here and unregistered in onDestroy, so the observer lives exactly as long as
        // the activity.
        DistFileClientService.getInstance().registerObserver(distFileClientServiceObserver);
        mAccountChangeCallBack = new AccountChangedReceiver.AccountChangeCallBack() {
            @Override
            public void onAccountChanged() {
                // The account dialog is shown through the handler rather than directly, so it runs
                // on the main thread after the lifecycle checks in handleMessage.
                mHandler.sendEmptyMessage(MSG_UNBIND_ACCOUNT_DIALOG);
            }
        };
        AccountChangedReceiver.setAccountChangeCallBackup(mAccountChangeCallBack);
        mConnectPinHandler = new ConnectPinHander(getMainLooper());
        // Restores the dialogs recorded by onSaveInstanceState.
        if (savedInstanceState != null) {
            LogUtils.d(TAG, "NASBaseActivity is saveInstance");
            mIsSaveInstance = true;
            if (savedInstanceState.getBoolean(KEY_SHOW_DISCONNECT_DIALOG)) {
                if (!isFinishing() && !isDestroyed()) {
                    showDisconnectDialog(true);
                }
            }
            if (savedInstanceState.getBoolean(KEY_SHOW_ACCOUNT_UNBIND_DIALOG)) {
                showAccountUnbindDialog(true);
            }
            if (savedInstanceState.getBoolean(KEY_SHOW_CONNECTING_DIALOG)) {
                // Mirrors MSG_CONNECT_DIALOG_SHOW: the disconnect dialog is hidden first, then the
                // connecting dialog is shown and a fresh timeout timer is started.
                showDisconnectDialog(false);
                showConnectingDialog(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LayoutUiModeHelper.autoSetLayoutUiMode(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtils.i(TAG, "onSaveInstanceState");
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            outState.putBoolean(KEY_SHOW_DISCONNECT_DIALOG, true);
        }
        if (mAccountUnbindDialog != null && mAccountUnbindDialog.isShowing()) {
            outState.putBoolean(KEY_SHOW_ACCOUNT_UNBIND_DIALOG, true);
        }
        if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
            outState.putBoolean(KEY_SHOW_CONNECTING_DIALOG, true);
        }
        // The flags are put into outState before the superclass saves its own state.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        LogUtils.d(TAG, "onDestroy");
        // The activity is removed from NASActivityManager before the superclass teardown; the
        // dialogs and the registrations are released afterwards.
        NASActivityManager.removeActivity(this);
        super.onDestroy();
        showDisconnectDialog(false);
        showConnectingDialog(false);
        DistFileClientService.getInstance().unregisterObserver(distFileClientServiceObserver);
        AccountChangedReceiver.removeAccountChangeCallBack(mAccountChangeCallBack);
    }

    /**
     * Picks the tablet or phone wording and fills its three format arguments with 1, 2 and 3.
     */
    private String getDisconnectDialogSummary() {
        String text = null;
        if (Build.IS_TABLET) {
            text = getString(R.string.nas_disconnect_dialog_summary_pad, 1, 2, 3);
        } else {
            text = getString(R.string.nas_disconnect_dialog_summary_phone, 1, 2, 3);
        }
        return text;
    }

    private boolean showDisconnectDialogPreCheck() {
        // With no foreground activity counted by BackupApp, no dialog is shown.
        int activityCounts = BackupApp.mForegroundActivityCounts;
        if (activityCounts <= 0) {
            return false;
        }
        // Returns false when a disconnect dialog is already showing, so repeated failure events do
        // not stack duplicate dialogs.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            LogUtils.d(TAG, "showDisconnectDialogtruemAlertDialog: " + mAlertDialog.isShowing());
            return false;
        }
        if (isFinishing() || isDestroyed()) {
            LogUtils.d(TAG, "showDisconnectDialog isFinishing() || isDestroyed()");
            return false;
        }
        return true;
    }

    public void showDisconnectDialog(boolean show) {
        if (!showDisconnectDialogPreCheck()) {
            return;
        }
        // A visible connecting dialog is dismissed before the disconnect dialog is created or
        // hidden.
        if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
            mConnectingDialog.dismiss();
        }
        String summary = getDisconnectDialogSummary();
        if (show) {
            mAlertDialog = new AlertDialog.Builder(this).
                    setTitle(R.string.nas_disconnect_dialog_title).setMessage(summary).
                    setNegativeButton(R.string.nas_cancel_button, new OnMultiClickListener() {
                        @Override
                        public void onMultiClick(DialogInterface dialog, int which) {
                            MiStatUtils.recordParamsEvent("click", "button_type", "取消");
                            // Cancel records a click event and finishes every activity in the
                            // task.
                            NASBaseActivity.this.finishAffinity();
                        }
                    }).setPositiveButton(R.string.nas_retry_button, new OnMultiClickListener() {
                        @Override
                        public void onMultiClick(DialogInterface dialog, int which) {
                            MiStatUtils.recordParamsEvent("click", "button_type", "重试");
                            // Retry shows the connecting dialog through the handler, turns Wi-Fi
                            // on, asks the service to reconnect, then dismisses this dialog and
                            // clears the field so a later failure can build a new one.
                            mHandler.sendEmptyMessage(MSG_CONNECT_DIALOG_SHOW);
                            WifiManager wiFiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                            wiFiManager.setWifiEnabled(true);
                            DistFileClientService.getInstance().nasDeviceReconnect();
                            mAlertDialog.dismiss();
                            mAlertDialog = null;
                        }
                    }).setCancelable(false).create();
            mAlertDialog.show();
            MiStatUtils.recordParamsEvent("expose", "dialog_type", "通用提示弹窗");
            LogUtils.d(TAG, "showDisconnectDialog show");
        } else {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        }
    }

    /**
     * Reuses a single non-cancelable ProgressDialog, and each call with true starts its own
     * 20-second timer.
     */
    protected void showConnectingDialog(boolean show) {
        LogUtils.d(TAG, "showConnectingDialog show: " + show);
        if (show) {
            if (mConnectingDialog == null) {
                mConnectingDialog = new ProgressDialog(NASBaseActivity.this);
                mConnectingDialog.setCancelable(false);
                mConnectingDialog.setMessage(getString(R.string.nas_connecting_progress_dialog));
            }
            mConnectingDialog.show();
            final long startTime = System.currentTimeMillis();
            // A 20-second timer with 5-second ticks; ticks only act once more than 5 seconds have
            // passed, so a connection made at 7 s hides the dialog at about the 10 s tick.
            new CountDownTimer(20 * 1000, 5 * 1000) {
                public void onTick(long millisUntilFinished) {
                    long now = System.currentTimeMillis();
                    if (now - startTime > 5 * 1000) {
                        if (DistFileClientService.getInstance().mNASisConnected) {
                            if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
                                mConnectingDialog.dismiss();
                            }
                        }
                    }
                }

                // At 20 s the dialog is hidden, and if the service still reports no connection the
                // disconnect dialog is requested through the handler.
                public void onFinish() {
                    if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
                        mConnectingDialog.dismiss();
                    }
                    if (!DistFileClientService.getInstance().mNASisConnected) {
                        mHandler.sendEmptyMessage(MSG_DISCONNECT_DIALOG);
                    }
                }
            }.start();
        } else {
            if (mConnectingDialog != null) {
                mConnectingDialog.dismiss();
            }
        }
    }

    private void showAccountUnbindDialog(boolean show) {
        // Any earlier account dialog is dismissed, so repeated account events leave only one on
        // screen.
        if (mAccountUnbindDialog != null) {
            mAccountUnbindDialog.dismiss();
        }

        // One second later the disconnect dialog is dismissed and cleared, whether show is true or
        // false.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
            }
        }, 1000);

        if (show) {
            mAccountUnbindDialog = new AlertDialog.Builder(this).
                    setTitle(R.string.nas_unbind_device_dialog_title).
                    setMessage(R.string.nas_unbind_account_dialog_summary).
                    setPositiveButton(R.string.button_got_it, new OnMultiClickListener() {
                        @Override
                        public void onMultiClick(DialogInterface dialog, int which) {
                            // Got it clears the cached NAS device info and then finishes every
                            // activity in the task.
                            BackupNasDeviceProvider.clearDeviceInfoCache();
                            finishAffinity();
                        }
                    }).setCancelable(false).create();
            mAccountUnbindDialog.show();
        } else {
            if (mAccountUnbindDialog != null) {
                mAccountUnbindDialog.dismiss();
            }
        }
    }

    @Override
    public void initActionBarTab() {
    }
}
