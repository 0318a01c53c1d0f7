/*
 * Scans a QR code shown by a host device, reads its device info and asks a bound transfer service
 * to connect to that host as a client; on success it opens the selection screen with the
 * receiver's free space and version. onCreate binds the service, and onServiceConnected registers
 * the listener and starts client mode. onResume opens the camera, either directly or through the
 * surface callback. A decode closes the camera, arms a 60-second timeout and calls connectToHost.
 * The service listener then either posts a connected message or stops the client and shows a retry
 * dialog. mState is shared by these callbacks and the main-thread handler.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.MiuiSettings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.Result;
import com.miui.backup.MiStatHelper;
import com.miui.backup.R;
import com.miui.backup.data.TransDeviceInfo;
import com.miui.backup.service.ITransFileService;
import com.miui.backup.service.ITransFileServiceListener;
import com.miui.backup.service.TransSizeProgressItem;
import com.zxing.camera.CameraManager;
import com.zxing.decoding.CaptureQRCodeHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miui.app.AlertDialog;
import miui.app.Fragment;

public class ScanQRCodeFragmentBase extends Fragment {
    private static final String TAG = "Backup:ScanQRCodeFragmentBase";

    private QRCodeScanView mQRCodeScanView;
    private RelativeLayout mLytWaitingTips;
    private CaptureQRCodeHandler mQRCodeHandler;
    /**
     * Set and cleared by the surface callback; onResume opens the camera directly only when it is
     * true.
     */
    private boolean mHasSurface;
    private SurfaceView mSurfaceView;
    /**
     * True from onCreate until a QR code with an ID is decoded; while true, onResume reopens the
     * camera and restarts the laser animation.
     */
    private boolean mIsScanning;
    /**
     * Stays at Long.MAX_VALUE when the code has no STORAGE entry, and is passed unchanged to the
     * selection page.
     */
    private long mReceiverSpaceLeft = Long.MAX_VALUE;
    /**
     * Stays -1 when the code has no V entry.
     */
    private int mReceiverVersion = -1;
    /**
     * Holds one of the STATE_* values; surfaceCreated reads it to decide whether to open the
     * camera, and unbindTransFileService reads it to decide whether to stop the service.
     */
    private int mState;

    private ITransFileService mTransService;
    private AlertDialog mDialog;

    private static final int STATE_IDLE = 0;
    private static final int STATE_SEARCHING = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_CONNECT_FAILED = 5;

    /**
     * 60 * 1000 ms; counted from the last resetConnectTimer call.
     */
    private static final long CONNECT_TIME_OUT = 60 * 1000;
    private static final int MSG_REMOTE_DEVICE_CONNECTED = 1;
    private static final int MSG_CONNECT_TIME_OUT = 2;
    private static final long VIBRATE_DURATION = 200;
    private static final float BEEP_VOLUME = .1f;
    
    /**
     * Everything up to and including this header is dropped before the pairs are matched; without
     * it no pairs are read.
     */
    private static final Pattern TRANS_DEVICE_INFO_HEAD = Pattern.compile("TransDeviceInfo\\s*:\\s*");
    // Pairs look like "ID:<device id>;STORAGE:<bytes>;V:<version>;SP:<port>;"
    private static final Pattern DEVICE_INFO_SPLIT = Pattern.compile("([a-zA-Z]{1,7}\\s*:[^;]+);");
    
    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates the
     * fragment. Both the connected and the timeout outcome therefore run there, one at a time.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_REMOTE_DEVICE_CONNECTED:
                    mState = STATE_CONNECTED;
                    switchToTransSelectPage();
                    break;

                // Fires only when no connect, failure or retry callback arrived within
                // CONNECT_TIME_OUT of the last reset.
                case MSG_CONNECT_TIME_OUT: 
                    mState = STATE_CONNECT_FAILED;
                    stopClient();
                    showConnectFailedDialog();
                    break;
            }

        }
    };
    
    CaptureQRCodeHandler.ScanResultListener mScanResultListener = new CaptureQRCodeHandler.ScanResultListener() {

        @Override
        public void onDecodeSucceeded(final Result rawResult) {
            Log.v(TAG, "onDecodeSucceeded " + rawResult.getText());
            boolean scanSuccess = false;
            // For example, "TransDeviceInfo:ID:abc;STORAGE:1024;V:2;SP:8888;" yields ID=abc,
            // STORAGE=1024, V=2 and SP=8888.
            HashMap<String, String> deviceInfoMap = deviceInfoSpliter(rawResult.getText());

            String hostDeviceId = deviceInfoMap.get("ID");
            String spaceLeft = deviceInfoMap.get("STORAGE");
            String version = deviceInfoMap.get("V");
            String serverPortString = deviceInfoMap.get("SP");
            // The port stays 0 when SP is absent; a non-numeric SP makes parseInt throw
            // NumberFormatException.
            int serverPort = 0;
            if (serverPortString != null) {
                serverPort = Integer.parseInt(serverPortString);
            }

            // Space and version are stored before the ID is checked, so they are updated even when
            // the code is then rejected.
            if (!TextUtils.isEmpty(spaceLeft)) {
                mReceiverSpaceLeft = Long.parseLong(spaceLeft);
            }
            if (!TextUtils.isEmpty(version)) {
                mReceiverVersion = Integer.parseInt(version);
            }

            // Only the presence of ID decides whether the code is accepted.
            if (!TextUtils.isEmpty(hostDeviceId)) {
                // The beep is played only when the ringer mode is normal; vibration follows the
                // user's setting for the current mode.
                if (!isSilentEnabled(getActivity())) {
                    playBeepSound();
                }

                if (isVibrateEnabled(getActivity())) {
                    playVibrate();
                }

                // Camera and animation stop first, so no further frames are decoded while
                // connecting; closeCamera also drops the decode handler.
                mQRCodeScanView.clearLaserAndAnim();
                closeCamera();
                mLytWaitingTips.setVisibility(View.VISIBLE);
                TransDeviceInfo info = new TransDeviceInfo();
                info.id = hostDeviceId;
                info.serverPort = serverPort;

                // scanSuccess is set before the remote call, so a RemoteException still records a
                // successful scan. The timer is armed before the call, so a failure that raises no
                // callback still ends in the timeout dialog.
                try {
                    scanSuccess = true;
                    mIsScanning = false;
                    mState = STATE_CONNECTING;
                    resetConnectTimer();

                    mTransService.connectToHost(info);

                } catch (RemoteException e) {
                    Log.e(TAG, "connect to host error.", e);
                }

            } else {
                // A code without an ID shows a toast and closes the whole activity rather than
                // rescanning.
                Toast.makeText(getActivity(), R.string.trans_scan_invalid_qrcode,
                        Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
            MiStatHelper.recordScanQRCountEvent(scanSuccess);
        }

    };

    private ServiceConnection mTransServiceConnection = new ServiceConnection() {

        @SuppressWarnings("unused")
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The listener is registered before client mode starts, so it is in place for
            // callbacks raised by the later calls.
            mTransService = ITransFileService.Stub.asInterface(service);
            Log.v(TAG, "mTransServiceConnection onServiceConnected");
            try {
                mTransService.registerTransFileServiceListener(mTransListener);
                mTransService.prepareTransItemsSize();
                mTransService.startAsClient(true);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e);
            }

            // Set even if one of the calls above threw.
            mState = STATE_SEARCHING;

        }

        @SuppressWarnings("unused")
        public void onServiceDisconnected(ComponentName className) {
            Log.v(TAG, "TransService onServiceDisconnected");
            // Later calls test mTransService for null, so they become no-ops after the service
            // dies.
            mTransService = null;
        }
    };

    /**
     * Only the connect, retry and disconnect callbacks act; the others are empty. Callbacks may
     * arrive off the UI thread, so UI work is posted through runOnUiThread or mHandler.
     */
    private ITransFileServiceListener.Stub mTransListener = new ITransFileServiceListener.Stub() {

        @Override
        public void onDevicesChanged(TransDeviceInfo[] availableDevices)
                throws RemoteException {
            Log.v(TAG, "onDevicesChanged " + "availableDevices.size = "
                    + availableDevices.length);

        }

        public void onDeviceReady(String deviceId, int transServerPort)
                throws RemoteException {

        }

        // Removing the pending timeout first keeps the failure dialog from being shown a second
        // time by MSG_CONNECT_TIME_OUT.
        public void onConnectFailed(int err) throws RemoteException {
            mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
            mState = STATE_CONNECT_FAILED;
            stopClient();
            final Activity a = getActivity();
            Log.e(TAG, "onConnectFailed a = " + a);
            // getActivity() is null once the fragment is detached; in that case the dialog is
            // skipped but the client is still stopped.
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Connect failed");
                        Toast.makeText(a, R.string.trans_connect_failed_toast, Toast.LENGTH_SHORT).show();
                        showConnectFailedDialog();
                    }
                });
            }
            MiStatHelper.recordConnectResultCountEvent(false);
        }

        // Each retry restarts the 60-second window, so the timeout counts from the last retry, not
        // from the scan.
        public void onConnectRetied(int retriedTime) throws RemoteException {
            Log.v(TAG, "onConnectRetied retriedTime = " + retriedTime);
            resetConnectTimer();
        }

        // The navigation is posted to mHandler so that mState and the page switch are changed on
        // the handler's thread.
        public void onRemoteDeviceConnected() throws RemoteException {
            Log.v(TAG, "onRemoteDeviceConnected");
            mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
            mHandler.sendEmptyMessage(MSG_REMOTE_DEVICE_CONNECTED);
            MiStatHelper.recordConnectResultCountEvent(true);
        }

        // A disconnect is handled like a failed connection, but without the toast or the
        // statistics event.
        public void onRemoteDeviceDisconnected() throws RemoteException {
            Log.v(TAG, "onRemoteDeviceDisconnected");
            mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
            mState = STATE_CONNECT_FAILED;
            stopClient();
            final Activity a = getActivity();
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showConnectFailedDialog();
                    }
                });
            }
        }

        public void onTransFileProgressChange(int operate, int dataType,
                String srcId, String dstId, long completedSize, long allSize)
                throws RemoteException {

        }

        public void onAppSdDataSizeGot(final List<TransSizeProgressItem> unused) {

        }

        public void onPredictSizeDone() {
            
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
     * Hides the waiting tips on the UI thread and then stops all service work; it does not reopen
     * the camera.
     */
    private void stopClient() {
        Activity a = getActivity();

        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLytWaitingTips.setVisibility(View.GONE);
                }
            });
        }

        if (mTransService != null) {
            try {
                mTransService.stopAll(0);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e);
            }
        }
    }

    /**
     * Called from the dialog's retry button. mState returns to SEARCHING only if startAsClient
     * succeeded, and the camera is reopened on the current surface either way.
     */
    private void restartClient() {
        if (mTransService != null) {
            try {
                mTransService.startAsClient(true);
                mState = STATE_SEARCHING;
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e);
            }
        }
        initCamera(mSurfaceView.getHolder());
    }

    /**
     * Registered in onResume only when no surface exists yet.
     */
    SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            if (!mHasSurface) {
                mHasSurface = true;
                // A surface created while connecting or after connection does not reopen the
                // camera.
                if (mState == STATE_IDLE || mState == STATE_SEARCHING) {
                    initCamera(holder);
                }
            }
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            mHasSurface = false;
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder,
                final int format, final int width, final int height) {

        }
    };

    /**
     * The removal comes before the send, so at most one timeout is ever pending.
     */
    private void resetConnectTimer() {
        mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIME_OUT, CONNECT_TIME_OUT);
    }

    /**
     * Cancels any earlier dialog, so at most one is shown. The dialog is not cancelable, so retry
     * is the only way out of it.
     */
    private void showConnectFailedDialog() {
        if (mDialog != null) {
            mDialog.cancel();
        }
        final Activity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.trans_connect_failed_title);
            b.setMessage(R.string.trans_connect_failed_message);
            b.setNegativeButton(R.string.trans_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    restartClient();
                }
            });
            b.setCancelable(false);
            mDialog = b.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mState = STATE_IDLE;
        mIsScanning = true;
        // The service is bound before the view exists. CameraManager.init must run before
        // initCamera, which calls CameraManager.get().
        bindTransFileService();
        CameraManager.init(getActivity());
        mHasSurface = false;
    }
    
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; initUI then looks up the three views by id.
        return inflater.inflate(R.layout.trans_scan_qrcode, null);
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }
    
    private void initUI(final View v) {
        mQRCodeScanView = (QRCodeScanView) v.findViewById(R.id.qrcode_scan_view);
        mLytWaitingTips = (RelativeLayout) v.findViewById(R.id.lyt_waiting_tips);
        mSurfaceView = (SurfaceView) v.findViewById(R.id.sfv_preview_view);
    }

    @Override
    public void onResume() {
        super.onResume();
        final SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
        // Opens the camera directly when the surface already exists, otherwise waits for
        // surfaceCreated.
        if (mIsScanning) {
            if (mHasSurface) {
                initCamera(surfaceHolder);
            } else {
                surfaceHolder.addCallback(mCallback);
            }
            mQRCodeScanView.doLaserScanAnim();
        }
        MiStatHelper.recordPageStart(getActivity(), "ScanQRCodeActivity");
    }

    /**
     * The camera is released on every pause; onResume reopens it only while mIsScanning is true.
     */
    @Override
    public void onPause() {
        super.onPause();
        closeCamera();
        mQRCodeScanView.clearLaserAndAnim();
        MiStatHelper.recordPageEnd();
    }

    @Override
    public void onDestroy() {
        // Unbinds first; removing the timeout afterwards keeps it from firing on a destroyed
        // fragment.
        unbindTransFileService();
        mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
        if (mDialog != null) {
            mDialog.cancel();
        }
        super.onDestroy();
    }

    /**
     * Starts TransMainActivity and returns false.
     */
    public boolean onBackPressed() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(getActivity(), TransMainActivity.class);
            startActivity(intent);
        }
        return false;
    }

    /**
     * Passes the space and version parsed from the QR code as extras, then finishes this activity.
     */
    private void switchToTransSelectPage() {
        final Activity activity = getActivity();
        if (activity != null) {
            final Intent intent = new Intent(getActivity(), TransSelectActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("extra_recv_space_left", mReceiverSpaceLeft);
            bundle.putInt("extra_recv_version", mReceiverVersion);
            intent.putExtras(bundle);
            startActivity(intent);
            getActivity().finish();
        }
    }

    private void bindTransFileService() {
        Log.v(TAG, "bindTransFileService");

        final Context context = getActivity();
        final Intent intent = new Intent();
        intent.setClassName("com.miui.backup",
                "com.miui.backup.service.TransFileService");
        // The service is started as well as bound, so it is not destroyed when this fragment
        // unbinds.
        context.startService(intent);
        context.bindService(intent, mTransServiceConnection, Context.BIND_AUTO_CREATE);

    }

    private void unbindTransFileService() {
        Log.v(TAG, "unbindTransFileService mState = " + mState);

        if (mTransService != null) {

            try {

                // A connected session is left running so the next screen can use it; in any other
                // state all work is stopped.
                if (mState != STATE_CONNECTED) {
                    mTransService.stopAll(0);
                }

                mTransService
                        .unregisterTransFileServiceListener(mTransListener);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e);
            }
            getActivity().unbindService(mTransServiceConnection);
            mTransService = null;
        }

    }
    
    /**
     * Returns an empty map when the header is missing. Keys are trimmed and upper-cased, the value
     * runs from after the first colon up to the ';', and a later duplicate key overwrites an
     * earlier one. A final pair without a trailing ';' is not matched.
     */
    public static HashMap<String, String> deviceInfoSpliter(String deviceQRCodeText) {
        HashMap<String, String> map = new HashMap<String, String>();
        Matcher head = TRANS_DEVICE_INFO_HEAD.matcher(deviceQRCodeText);
        if (head.find()) {
            String content = deviceQRCodeText.substring(head.end());
            Matcher split = DEVICE_INFO_SPLIT.matcher(content);
            while (split.find()) {
                String pair = split.group(0);
                if (pair != null) {
                    // Splitting on the first colon keeps values that contain ':' whole.
                    int index = pair.indexOf((int) ':');
                    map.put(pair.substring(0, index).toUpperCase().trim(), pair.substring(index + 1, pair.length() - 1));
                }
            }
        }
        return map;
    }

    /**
     * Opens the camera driver on each call but creates the decode handler only when none exists.
     * Failures are only logged, leaving no preview.
     */
    private void initCamera(final SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
            if (mQRCodeHandler == null) {
                mQRCodeHandler = new CaptureQRCodeHandler(null, null);
                mQRCodeHandler.registerScanResultListener(mScanResultListener);
            }
        } catch (IOException ioe) {
            Log.e(TAG, "IOException while init camera!", ioe);
        } catch (RuntimeException e) {
            Log.e(TAG, "RuntimeException while init camera!", e);
        }
    }

    /**
     * The handler is stopped and unregistered before the driver closes, and it is set to null so
     * the next initCamera creates a fresh one.
     */
    private void closeCamera() {
        if (mQRCodeHandler != null) {
            mQRCodeHandler.quitSynchronously();
            mQRCodeHandler.unregisterScanResultListener(mScanResultListener);
            mQRCodeHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    /**
     * Returns null while the camera is closed.
     */
    public Handler getHandler() {
        return mQRCodeHandler;
    }

    /**
     * Creates a new MediaPlayer for each beep and releases it on completion. The volume is 0.1 on
     * both channels, and the hardware volume keys are routed to the music stream.
     */
    private void playBeepSound() {
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            }
        });

        try {
            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            mediaPlayer.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength());
            file.close();
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Log.e(TAG, "play beep sound failed!", e);
        }
    }

    /**
     * Vibrates for 200 ms.
     */
    private void playVibrate() {
        ((Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE))
                .vibrate(VIBRATE_DURATION);
    }

    /**
     * Reads "vibrate_in_silent" (default true) when the ringer is not normal, otherwise
     * "vibrate_in_normal" with the platform default.
     */
    private boolean isVibrateEnabled(final Context context) {
        boolean vibrate = false;
        if (isSilentEnabled(context)) {
            vibrate = MiuiSettings.System.getBoolean(context.getContentResolver(),
                    "vibrate_in_silent", true);
        } else {
            vibrate = MiuiSettings.System.getBoolean(context.getContentResolver(),
                    "vibrate_in_normal", MiuiSettings.System.VIBRATE_IN_NORMAL_DEFAULT);
        }
        return vibrate;
    }

    private boolean isSilentEnabled(final Context context) {
        final AudioManager am = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        // Any ringer mode other than normal, whether silent or vibrate, counts as silent.
        return am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

}
