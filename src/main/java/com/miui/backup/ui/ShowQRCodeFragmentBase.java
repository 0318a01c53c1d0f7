/*
 * Presents this device as a transfer host by showing a QR code, then hands over to the transfer
 * page once a peer connects. onCreate starts and binds the transfer service. Once connected, the
 * fragment registers its listener, asks the service to start as host and arms a 60-second timeout.
 * Listener callbacks pass UI work to mHandler: a ready device cancels the timeout and draws the QR
 * code, and a connected peer starts a restore command and opens TransActivity. On destroy, the
 * service's work is stopped only if no peer is connected, and then the listener is removed and the
 * service unbound.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.miui.backup.MiStatHelper;
import com.miui.backup.R;
import com.miui.backup.SysUtils;
import com.miui.backup.data.TransDeviceInfo;
import com.miui.backup.service.BRService;
import com.miui.backup.service.ITransFileService;
import com.miui.backup.service.ITransFileServiceListener;
import com.miui.backup.service.TransSizeProgressItem;
import com.zxing.encoding.EncodingHandler;

import java.util.List;

import miui.app.AlertDialog;
import miui.app.Fragment;

public class ShowQRCodeFragmentBase extends Fragment {

    public static final String TAG = "Backup:ShowQRCodeFragmentBase";

    /**
     * 60 * 1000 ms, so onDeviceReady must arrive within 60 seconds of startHost.
     */
    private static final long START_TIME_OUT = 60 * 1000L;

    private static final int MSG_REMOTE_DEVICE_CONNECTED = 1;
    private static final int MSG_DEVICE_READY            = 2;
    private static final int MSG_START_TIME_OUT          = 3;

    private static final int STATE_IDLE                  = 0;
    private static final int STATE_SEARCHING             = 1;
    private static final int STATE_CONNECTED             = 2;
    private static final int STATE_DISCONNECTED          = 4;

    /**
     * Null until onServiceConnected, and null again after a disconnect or unbind; each later use
     * checks it first.
     */
    private ITransFileService      mTransService;

    /**
     * Becomes IDLE in onCreate, SEARCHING once the service connects, CONNECTED on the first peer
     * connection and DISCONNECTED when the peer drops. unbindTransFileService reads it to decide
     * whether to stop the service's work.
     */
    private int                mState;

    private FrameLayout mLytQRcodeView;
    private ImageView   mImgQRCode;
    private View mWaitingView;
    private LinearLayout mLytOperationTips;

    private AlertDialog mDialog;

    /**
     * Registered only after the device is ready, so access point state changes before then are
     * ignored.
     */
    private ApStateMonitor mApStateMonitor;

    /**
     * Runs UI work on the handler's thread rather than on the thread that delivers service
     * callbacks. The timeout message stops the host and shows the failure dialog.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REMOTE_DEVICE_CONNECTED:
                switchToTransPage();
                break;
            case MSG_DEVICE_READY:
                showQRCode((String) msg.obj, msg.arg1);
                break;
            case MSG_START_TIME_OUT:
                stopHost();
                showStartFailedDialog();
                break;
            default:
                break;
            }
        }
    };

    private ServiceConnection mTransServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The listener is registered before startHost, so a ready callback cannot arrive
            // before anything is listening.
            mTransService = ITransFileService.Stub.asInterface(binder);
            Log.v(TAG, "mTransServiceConnection onServiceConnected");
            try {
                mTransService.registerTransFileServiceListener(mTransListener);
                startHost();
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e);
            }
            // Set even when the remote calls fail, so a later unbind still calls stopAll.
            mState = STATE_SEARCHING;
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            Log.v(TAG, "TransService onServiceDisconnected");
            // With the reference cleared, stopHost, startHost and unbindTransFileService skip
            // their remote calls.
            mTransService = null;
        }
    };

    private ITransFileServiceListener.Stub mTransListener = new ITransFileServiceListener.Stub() {
        @Override public void onDeviceReady(String deviceId, int serverPort) throws RemoteException {
            Log.v(TAG, "onDeviceReady deviceId = " + deviceId);
            // Cancelling the timeout first keeps a late MSG_START_TIME_OUT from reporting failure
            // after success. The port goes in arg1 and deviceId in obj.
            mHandler.removeMessages(MSG_START_TIME_OUT);
            mHandler.obtainMessage(MSG_DEVICE_READY, serverPort, 0, deviceId).sendToTarget();
            registerApStateMonitor();
        }
        @Override public void onDevicesChanged(TransDeviceInfo[] availableDevices) throws RemoteException {
            Log.v(TAG, "onDevicesChanged availableDevices.size = " + availableDevices.length);
        }
        @Override public void onConnectFailed(int err) throws RemoteException {
            Log.v(TAG, "onConnectFailed");
        }
        @Override public void onConnectRetied(int retriedTime) throws RemoteException {
            Log.v(TAG, "onConnectRetied retriedTime = " + retriedTime);
        }
        @Override
        public void onRemoteDeviceConnected() throws RemoteException {
            Log.v(TAG, "onRemoteDeviceConnected");
            // Repeated connected callbacks start the restore command and switch pages only once.
            // After a disconnect, a new connection passes this check again.
            if (mState != STATE_CONNECTED) {
                mState = STATE_CONNECTED;
                BRService.startRestoreCommand(getActivity(), null, null, 3);
                mHandler.sendEmptyMessage(MSG_REMOTE_DEVICE_CONNECTED);
            }
        }
        @Override public void onRemoteDeviceDisconnected() throws RemoteException {
            Log.v(TAG, "onRemoteDeviceDisconnected");
            // In this state, unbinding stops the service's work instead of leaving it running.
            mState = STATE_DISCONNECTED;
        }
        @Override public void onTransFileProgressChange(int progressType, int step,
                String localFilePath, String remoteFilePath, long transferedBytes,
                long totalBytes) throws RemoteException {
        }
        @Override
        public void onAppSdDataSizeGot(List<TransSizeProgressItem> appSizeList) throws RemoteException {
        }
        @Override
        public void onPredictSizeDone() throws RemoteException {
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
     * Asks the service to stop all work; does nothing before the service has connected.
     */
    private void stopHost() {
        if (mTransService != null) {
            try {
                mTransService.stopAll(0);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e);
            }
        }
    }

    private void startHost() {
        if (mTransService != null) {
            try {
                // The timer is rearmed whether or not the service is connected, so a host that
                // never starts still ends in the timeout dialog.
                mTransService.startAsHost(true, false);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e);
            }
        }
        resetStartTimer();
    }

    /**
     * Shows at most one dialog: it returns if one is already open or the fragment is detached. The
     * dialog cannot be dismissed with back or an outside touch. Only its button closes it, and
     * that button also backs out of the activity.
     */
    private void showStartFailedDialog() {
        final Activity activity = getActivity();
        if (null != mDialog || null == activity) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(R.string.trans_start_failed_title);
        b.setMessage(R.string.trans_start_failed_message);
        b.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.onBackPressed();
                // Clearing mDialog lets a later failure show a new dialog.
                mDialog.cancel();
                mDialog = null;
            }
        });
        b.setCancelable(false);
        mDialog = b.show();
    }

    private void resetStartTimer() {
        mHandler.removeMessages(MSG_START_TIME_OUT);
        // Removing first leaves at most one pending timeout, and each call restarts the full 60
        // seconds.
        mHandler.sendEmptyMessageDelayed(MSG_START_TIME_OUT, START_TIME_OUT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mState = STATE_IDLE;
        // Binding starts in onCreate, before the view exists.
        bindTransFileService();
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.trans_show_qrcode, null);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void initUI(View view) {
        mLytQRcodeView = (FrameLayout) view.findViewById(R.id.lyt_qrcode_view);
        mImgQRCode = (ImageView) view.findViewById(R.id.img_qrcode);
        mWaitingView = view.findViewById(R.id.view_progress_bar);
        mLytOperationTips = (LinearLayout) view.findViewById(R.id.lyt_operation_tips);
    }

    @Override
    public void onResume() {
        super.onResume();
        MiStatHelper.recordPageStart(getActivity(), "ShowQRCodeActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatHelper.recordPageEnd();
    }

    /**
     * Teardown order: cancel the timeout so it cannot fire on a destroyed fragment, close any open
     * dialog, stop listening for access point changes, then stop or leave the service's work and
     * unbind.
     */
    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        mHandler.removeMessages(MSG_START_TIME_OUT);
        if (null != mDialog) {
            mDialog.cancel();
        }
        unregisterApStateMonitor();
        unbindTransFileService();
        super.onDestroy();
    }

    /**
     * Opens TransMainActivity and returns false, so the caller's default back handling still runs
     * afterwards.
     */
    public boolean onBackPressed() {
        Intent intent = new Intent(getActivity(), TransMainActivity.class);
        startActivity(intent);
        return false;
    }

    /**
     * Finishing this activity destroys the fragment while mState is CONNECTED, so
     * unbindTransFileService leaves the transfer running for TransActivity.
     */
    private void switchToTransPage() {
        Intent intent = new Intent(getActivity(), TransActivity.class);
        intent.putExtra("extra_start_as_host", true);
        startActivity(intent);
        getActivity().finish();
    }

    private void bindTransFileService() {
        Log.v(TAG, "bindTransFileService");
        final Context context = getActivity();
        Intent intent = new Intent();
        intent.setClassName("com.miui.backup", "com.miui.backup.service.TransFileService");
        // Starting the service as well as binding it keeps it alive after this fragment unbinds.
        context.startService(intent);
        context.bindService(intent, mTransServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindTransFileService() {
        Log.v(TAG, "unbindTransFileService mState = " + mState);
        if (mTransService != null) {
            try {
                // In IDLE or CONNECTED the service's work is left running; only a search with no
                // peer, or a session whose peer dropped, is stopped.
                if (mState == STATE_SEARCHING || mState == STATE_DISCONNECTED) {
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

    private void showQRCode(String deviceId, int serverPort) {
        Context context = getActivity();
        if (null == context) {
            return;
        }

        boolean isSuccess = false;
        // An empty deviceId or the literal "0" counts as no usable ID, and only a toast is shown.
        if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "0")) {
            Toast.makeText(getActivity(), R.string.trans_generate_qr_code_failed, Toast.LENGTH_LONG).show();
        } else {
            // The QR bitmap's size in pixels comes from the scan_qrcode_size dimension.
            final int miniSize = getResources().getDimensionPixelSize(R.dimen.scan_qrcode_size);
            try {
                Bitmap bitmap = EncodingHandler.createQRCode(
                        getDeviceQRCodeText(context, deviceId, serverPort), miniSize, BarcodeFormat.QR_CODE);
                mImgQRCode.setImageBitmap(bitmap);
                mImgQRCode.setVisibility(View.VISIBLE);
                mLytOperationTips.setVisibility(View.VISIBLE);
                isSuccess = true;
            } catch (WriterException e) {
                Log.e(TAG, "create QR Code failed.", e);
            }
        }
        // The waiting indicator is hidden on every path, and the success flag is sent to
        // statistics.
        mWaitingView.setVisibility(View.GONE);
        MiStatHelper.recordShowQRCountEvent(isSuccess);
    }

    /**
     * Builds a list of key:value fields after a fixed prefix, each ended by a semicolon. For
     * example, ID "abc" and port 8080 give "TransDeviceInfo:ID:abc;STORAGE:<free
     * space>;SP:8080;V:<versionCode>;". The V field is left out if the package lookup fails.
     */
    private String getDeviceQRCodeText(Context context, String deviceId, int serverPort) {
        StringBuilder sb = new StringBuilder();
        sb.append("TransDeviceInfo:");
        sb.append("ID:").append(deviceId).append(";");
        sb.append("STORAGE:").append(SysUtils.getAvailableStorageSpace()).append(";");
        sb.append("SP:").append(serverPort).append(";");

        try {
            PackageInfo pInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("V:").append(pInfo.versionCode).append(";");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException", e);
        }
        return sb.toString();
    }

    private void registerApStateMonitor() {
        // The null check means repeated ready callbacks register only one receiver.
        if (mApStateMonitor == null) {
            mApStateMonitor = new ApStateMonitor();
            getActivity().registerReceiver(mApStateMonitor,
                    new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        }
    }

    private void unregisterApStateMonitor() {
        if (null != mApStateMonitor) {
            getActivity().unregisterReceiver(mApStateMonitor);
        }
    }

    private class ApStateMonitor extends BroadcastReceiver {
        /*
         * Value of the soft AP "enabled" state
         */
        private static final int WIFI_AP_STATE_ENABLED = 13;

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("wifi_state", 0);
            // Any other value, including 0 when the extra is missing, counts as the access point
            // failing and shows the dialog.
            if (WIFI_AP_STATE_ENABLED != state) {
                showStartFailedDialog();
            }
        }
    }
}
