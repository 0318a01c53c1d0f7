/*
 * Runs a bound Android service that moves backup files between two devices over a file channel,
 * either a Wi-Fi link or an ADB link, and reports events to remote listeners. Binder clients pick
 * a role (a host accepts a device, a client connects to a host), push file paths into a small
 * sending queue, and read back received files and predicted sizes. Events from channel callbacks
 * and from the size getter may arrive on other threads; they are turned into Handler messages, so
 * every listener broadcast runs on the handler's thread, one at a time. Only one send is in
 * flight: mTransingFile marks it, each send success or failure schedules the next poll of the
 * queue, and addSendingFile blocks producers while the queue is full. On the Wi-Fi link, sending
 * and receiving are held back until the deadline set through delayToSendReceiveFile has passed.
 */
package com.miui.backup.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.miui.backup.NotificationUtils;
import com.miui.backup.R;
import com.miui.backup.SysUtils;
import com.miui.backup.data.ReceivedFileInfo;
import com.miui.backup.data.TransDeviceInfo;
import com.miui.backup.local.LocalHomeActivity;
import com.miui.backup.nas.NASHomeActivity;
import com.miui.backup.net.BRFile;
import com.miui.backup.net.BRFileChannelListener;
import com.miui.backup.net.BRFileClient;
import com.miui.backup.net.BRFileHost;
import com.miui.backup.net.BRFileServer;
import com.miui.backup.usb.UsbHomeActivity;
import com.miui.backup.utils.Compat;
import com.miui.backup.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as the size getter's listener, so predicted sizes come back through onSdDataSizeGot,
 * onAppSizeGot, onMediaSizeGot and onPredictSizeDone and are then relayed to the binder listeners.
 */
public class TransFileService extends Service implements OnSizePredictedListener {

    private static final String TAG = "TransFileService:Xmpp";

    // handler message codes
    private static final int MSG_NOTIFY_DEVICES_CHANGE = 1;
    private static final int MSG_NOTIFY_REMOTE_DEVICE_CONNECTED = 2;
    /**
     * Before each new progress post, every pending message with this code is removed, so at most
     * one of them waits in the handler queue at any time.
     */
    private static final int MSG_NOTIFY_PROGRESS_CHAGE = 3;
    /**
     * A message with this code is never removed, so a success or failure posted after a progress
     * update still reaches the listeners.
     */
    private static final int MSG_NOTIFY_PROGRESS_CHAGE_DONE = 4;
    private static final int MSG_START_SENDINGFILE = 5;
    private static final int MSG_NOTIFY_DISCONNECTED = 6;
    private static final int MSG_NOTIFY_CONNECT_RETRIED = 7;
    private static final int MSG_NOTIFY_CONNECT_FAILED = 8;
    private static final int MSG_NOTIFY_DEVICE_READY = 9;
    private static final int MSG_NOTIFY_SD_DATA_SIZE = 10;
    private static final int MSG_NOTIFY_APP_SIZE = 11;
    private static final int MSG_NOTIFY_MEDIA_SIZE = 12;
    private static final int MSG_NOTIFY_PREDICT_SIZE_DONE = 13;
    private static final int MSG_NOTIFY_SWITCHING_WIFI_5G = 14;
    private static final int MSG_NOTIFY_SWITCHED_WIFI_5G = 15;
    private static final int MSG_RESET_WIFI = 16;
    private static final int MSG_AP_START_ERROR = 17;
    private static final String SP_KEY_LAST_UPDATE_TIME = "last_update_time";
    private static final String SP_KEY_LAST_STORAGE_SPACE = "last_storage_space";
    private Long storageSpace;

    /**
     * Holds the remote listeners. Registration, unregistration and every broadcast lock this list,
     * so a beginBroadcast/finishBroadcast pair never overlaps another one.
     */
    private RemoteCallbackList<ITransFileServiceListener> mTransFileListeners = new RemoteCallbackList<ITransFileServiceListener>();

    private ArrayList<TransDeviceInfo> mAvailableDevices = new ArrayList<TransDeviceInfo>();

    /**
     * Holds the device the current link uses. startAsHost replaces it with a fresh object,
     * connectToHost stores the target, and the binder setter can overwrite it.
     */
    private TransDeviceInfo mTransDeviceInfo;

    /**
     * Holds the paths waiting to be sent and also serves as the monitor that producers wait on.
     * startSendingFile polls from the head, and stopClient clears it.
     */
    private LinkedList<String> mSendingQueue = new LinkedList<String>();
    /**
     * addSendingFile waits while the queue already holds this many paths. So at most two paths
     * wait here, in addition to the one named by mTransingFile.
     */
    private static final int MAX_SENDING_QUEUE_SIZE = 2;

    private static final long WAITING_FOR_DEVICE_MAX_TIME = 10 * 1000;

    /**
     * Created lazily by connectBRServer and set back to null on a failed connect or on disconnect.
     * While it is non-null, the ADB and Wi-Fi connections count this side as a client and send
     * through it.
     */
    private BRFileClient mFileClient;
    /**
     * Created lazily by startBRServer and set back to null on a failed start or on stop. While it
     * is non-null, this side counts as a host.
     */
    private BRFileServer mFileServer;

    private boolean mIsNewVersionHost;
    private Object mSenderSyncer = new Object();
    private static final int COUNT_CONNECTION_RETRY_TIME = 3;
    /**
     * Path of the file currently being sent, or null when nothing is in flight. startSendingFile
     * starts a new send only while it is null; the send callbacks and stopClient clear it.
     */
    private String mTransingFile;
    /**
     * Set by the channel's connect and disconnect callbacks. While it is false, addSendingFile
     * stops waiting and drops the path it was given.
     */
    private boolean mIsConnected;
    /**
     * True only while a connection's stopHost or stopClient is running. Producers in
     * addSendingFile keep waiting during that window.
     */
    private boolean mIsStopping;
    private int mCurConnectRetryTime;
    private long mStatLastStartConnectTime;
    private long mStatLastClientStartTime;
    private boolean mIsConnecting;

    /**
     * Deadline on the SystemClock.elapsedRealtime clock. Wi-Fi sends are delayed until it passes,
     * and Wi-Fi receives wait for it. It starts at Long.MAX_VALUE, so nothing flows until a start
     * method or the binder sets it. The holder object is also the monitor that receivers wait on.
     */
    private MutableLong mTimeToSendReceive = new MutableLong(Long.MAX_VALUE);
    /**
     * A mutable holder lets the deadline be changed in place while the same object serves as the
     * wait/notify lock.
     */
    private static class MutableLong {
        public long value;
        public MutableLong(long v) {
            value = v;
        }
    }
    /**
     * Predicts transfer sizes. It must exist before any connection is built, because every
     * connection constructor tells it whether the link is ADB.
     */
    private TransItemSizeGetter mTransItemSizeGetter;
    private final Object lock = new Object();
    /**
     * The current link strategy; onCreate makes it non-null. startAsHost and startAsClient replace
     * it, and so do acceptDevice and connectToHost when the request is for ADB.
     */
    private AbsChannelConnection mChannelConnection;
    /**
     * Set by abortTrans and cleared only when acceptDevice or connectToHost starts a new link.
     */
    private boolean mIsAborted;
    /**
     * Bytes of the current send reported so far; it goes back to 0 when that send succeeds or
     * fails.
     */
    private long mCurrentSentSize;
    /**
     * One entry per finished receive, successful or failed. Entries are appended under the list's
     * own lock and read out by getReceivedFiles.
     */
    private ArrayList<ReceivedFileInfo> mReceivedFiles = new ArrayList<ReceivedFileInfo>();

    /**
     * The Handler is built without a Looper argument, so its messages run on the looper of the
     * thread that constructed the service. All listener broadcasts and startSendingFile therefore
     * run there, one after another.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_DEVICES_CHANGE:
                    notifyAvailableDevicesChange((TransDeviceInfo[]) msg.obj);
                    break;
                case MSG_NOTIFY_REMOTE_DEVICE_CONNECTED:
                    notifyRemoteDeviceConnected();
                    break;
                case MSG_NOTIFY_PROGRESS_CHAGE:
                // The two progress codes are broadcast the same way; they differ only in whether a
                // later progress post may remove them before they run.
                case MSG_NOTIFY_PROGRESS_CHAGE_DONE:
                    TransFileProgressMessage m = (TransFileProgressMessage) msg.obj;
                    notifyTransFileProgressChange(m);
                    break;
                case MSG_START_SENDINGFILE:
                    startSendingFile();
                    break;
                case MSG_NOTIFY_DISCONNECTED:
                    notifyRemoteDeviceDisconnected();
                    // After telling the listeners, this wakes producers blocked in addSendingFile.
                    // They recheck mIsConnected, which is now false, and drop their path.
                    wakeupSendingQueueWaiters();
                    break;
                case MSG_NOTIFY_CONNECT_RETRIED:
                    notifyConnectRetried(msg.arg1);
                    break;
                case MSG_NOTIFY_CONNECT_FAILED:
                    notifyConnectFailed(msg.arg1);
                    break;
                case MSG_NOTIFY_DEVICE_READY:
                    notifyDeviceReady((String) msg.obj);
                    break;
                case MSG_NOTIFY_SD_DATA_SIZE:
                    notifySdDataSizeGot((List<TransSizeProgressItem>) msg.obj);
                    break;
                case MSG_NOTIFY_APP_SIZE:
                    notifyAppSizeGot((List<TransSizeProgressItem>) msg.obj);
                    break;
                case MSG_NOTIFY_MEDIA_SIZE:
                    notifyMediaSizeGot((List<TransSizeProgressItem>) msg.obj);
                    break;
                case MSG_NOTIFY_PREDICT_SIZE_DONE:
                    notifyPredictSizeDone();
                    break;
                case MSG_NOTIFY_SWITCHING_WIFI_5G:
                    notifySwitchingWifi5G();
                    break;
                case MSG_NOTIFY_SWITCHED_WIFI_5G:
                    notifySwitchedWifi5G();
                    break;
                case MSG_RESET_WIFI:
                    resetWifiAsync();
                    break;
                case MSG_AP_START_ERROR:
                    notifyApStartError();
                    break;
            }
        }
    };
    /**
     * Binder entry points. Each one forwards to the service, so these methods run on binder
     * threads, concurrently with the handler thread.
     */
    private Binder mBinder = new ITransFileService.Stub() {

        @Override
        public void registerTransFileServiceListener(ITransFileServiceListener listener)
                throws RemoteException {
            TransFileService.this.registerTransFileServiceListener(listener);
        }

        @Override
        public void unregisterTransFileServiceListener(ITransFileServiceListener listener)
                throws RemoteException {
            TransFileService.this.unregisterTransFileServiceListener(listener);
        }

        @Override
        public String[] getAppFolders(String packageName) throws RemoteException {
            return TransFileService.this.getAppFolders(packageName);
        }

        @Override
        public void prepareTransItemsSize() throws RemoteException {
            TransFileService.this.prepareTransItemsSize();
        }

        @Override
        public long getPredictedDataSize(String packageName) throws RemoteException {
            return TransFileService.this.getPredictedDataSize(packageName);
        }

        @Override
        public long getPredictedApkSize(String packageName) throws RemoteException {
            return TransFileService.this.getPredictedApkSize(packageName);
        }

        @Override
        public long getPredictedMediaSize(String packageName) throws RemoteException {
            return TransFileService.this.getPredictedMediaSize(packageName);
        }

        @Override
        public void cancelSizeGetter() throws RemoteException {
            TransFileService.this.cancelPredict();
        }

        @Override
        public boolean isAppSdDataSizeDone() throws RemoteException {
            return TransFileService.this.isAppSdDataDone();
        }

        @Override
        public long getAppSdDataSize(String packageName) throws RemoteException {
            return TransFileService.this.getAppSdDataSize(packageName);
        }

        @Override
        public int startAsHost(boolean useMiStat, boolean useCharge) throws RemoteException {
            return TransFileService.this.startAsHost(useMiStat, useCharge);
        }

        @Override
        public boolean isNewVerHost() throws RemoteException {
            return TransFileService.this.isIsNewVersionHost();
        }

        @Override
        public void acceptDevice(TransDeviceInfo deviceInfo) throws RemoteException {
            TransFileService.this.acceptDevice(deviceInfo);
        }

        @Override
        public boolean isHost() throws RemoteException {
            // Asks the current connection. Before any start call that is the DummyConnection,
            // which answers false.
            return mChannelConnection.isHost();
        }

        @Override
        public int startAsClient(boolean useMiStat) throws RemoteException {
            return TransFileService.this.startAsClient(useMiStat);
        }

        @Override
        public void connectToHost(TransDeviceInfo deviceInfo) throws RemoteException {
            TransFileService.this.connectToHost(deviceInfo);
        }

        @Override
        public boolean isClient() throws RemoteException {
            return mChannelConnection.isClient();
        }

        @Override
        public int stopAll(int connectionType) throws RemoteException {
            // Any exception thrown while stopping is logged and turned into -1, so it is not
            // thrown back across the binder.
            try {
                return TransFileService.this.stopAll(connectionType);
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception", e);
                return -1;
            }
        }

        @Override
        public int addSendingFile(String path) throws RemoteException {
            // May block the calling binder thread while the queue is full; see addSendingFile.
            return TransFileService.this.addSendingFile(path);
        }

        @Override
        public ReceivedFileInfo[] getReceivedFiles() throws RemoteException {
            return TransFileService.this.getReceivedFiles();
        }

        @Override
        public void abortTrans() throws RemoteException {
            TransFileService.this.abortTrans();
        }

        @Override
        public boolean isConnectedToRemote() throws RemoteException {
            // Reflects the most recent connect or disconnect callback of the current channel.
            return mIsConnected;
        }

        @Override
        public int getSendingQueueSize() throws RemoteException {
            return TransFileService.this.getSendingQueueSize();
        }

        @Override
        public TransDeviceInfo getTransDeviceInfo() throws RemoteException {
            return new TransDeviceInfo(mTransDeviceInfo);
        }

        @Override
        public void setTransDeviceInfo(TransDeviceInfo deviceInfo) throws RemoteException {
            mTransDeviceInfo = new TransDeviceInfo(deviceInfo);
        }

        @Override
        public void pause() throws RemoteException {
            TransFileService.this.pause();
        }

        @Override
        public void delayToSendReceiveFile(long timeToSend) throws RemoteException {
            TransFileService.this.delayToSendReceiveFile(timeToSend);
        }
    };

    private void pause() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Clears the working flags on creation, the same values that onDestroy and stopAll write.
        TransFileServiceUtils.setWorkingPreference(this, false, false);
        DirParseSDK.getInstance(this).init();
        // Built before the DummyConnection below, because the connection constructor calls into
        // this getter.
        mTransItemSizeGetter = new TransItemSizeGetter(this, this);
        mChannelConnection = new DummyConnection();// for avoid null pointer
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart without an intent is ignored and does not bring the service to the foreground.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // When the extra is missing, mode 0 is used, which selects the local home screen.
        int backupModel = intent.getIntExtra("backupMode", 0);
        Class<? extends Activity> destActivityClazz = getTargetClassFromBackupMode(backupModel);
        if (destActivityClazz == null) {
            return START_NOT_STICKY;
        }
        // Below Q the service is not moved to the foreground here.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The notification id is a string resource id. The waiting notification opens the
            // activity chosen from the backup mode.
            startForeground(R.string.apps_and_data_item_desc,
                NotificationUtils.buildWaitingNotification(this, destActivityClazz),
                1024);
        }
        // Every path returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Maps a backup mode to the activity its notification opens: 0 is local, 1 is USB, 3 is NAS.
     * Any other value, such as 2, gives null, and onStartCommand then skips the foreground start.
     */
    private Class<? extends Activity> getTargetClassFromBackupMode(int backupModel) {
        switch (backupModel) {
            case 0:
                return LocalHomeActivity.class;
            case 1:
                return UsbHomeActivity.class;
            case 3:
                return NASHomeActivity.class;
            default:
                return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtils.i(TAG, "onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.d(TAG, "onUnbind");
        // The size getter is reset before the service stops itself once the last client has
        // unbound.
        if (mTransItemSizeGetter != null) {
            mTransItemSizeGetter.resetEverStartToCalculate();
        }
        stopSelf();
        return true;//default must return true, otherwise onRebind will not take effect
    }

    @Override
    public void onDestroy() {
        // The client side is closed before the server is stopped. Both calls do nothing if that
        // side was never started.
        disconnectBRServer();
        stopBRServer();
        // DirParseSDK is closed only when it holds a service.
        if (DirParseSDK.getInstance(this).getService() != null) {
            DirParseSDK.getInstance(this).close();
        }
        super.onDestroy();
        TransFileServiceUtils.setWorkingPreference(this, false, false);
        LogUtils.d(TAG, "TransFileService onDestroy");
        // Passing true also removes the waiting notification posted in onStartCommand.
        stopForeground(true);
    }

    private Long getLastStorageSpace() {
        if (storageSpace == null || storageSpace == 0l) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            Long lastUpdateTime = sp.getLong(SP_KEY_LAST_UPDATE_TIME, 0);
            storageSpace = sp.getLong(SP_KEY_LAST_STORAGE_SPACE, 0);
            if (lastUpdateTime == 0 || storageSpace == 0 || (System.currentTimeMillis() - lastUpdateTime > 24 * 60 * 60 * 1000)) {
                lastUpdateTime = System.currentTimeMillis();
                storageSpace = SysUtils.getAvailableStorageSpace();
                setLastStorageSpace(lastUpdateTime);
            }
        }
        return storageSpace;
    }

    private void setLastStorageSpace(Long lastUpdateTime) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(SP_KEY_LAST_UPDATE_TIME, lastUpdateTime).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(SP_KEY_LAST_STORAGE_SPACE, storageSpace).apply();
    }

    /**
     * Sets a new deadline and wakes every receiver blocked in waitIfNotReadyToReceiveFile so it
     * rechecks. A deadline at or before now, which the start methods pass, releases them at once.
     * Sends pick up the new value the next time startSendingFileAsync schedules one; a start that
     * is already pending keeps its delay.
     */
    private void delayToSendReceiveFile(long timeToSend) {
        synchronized (mTimeToSendReceive) {
            long old = mTimeToSendReceive.value;
            mTimeToSendReceive.value = timeToSend;
            mTimeToSendReceive.notifyAll();
        }
    }
    /**
     * Blocks the caller, which is onReceiveStart, until the deadline passes; ADB links never wait.
     * Example: with the deadline 3000 ms ahead it waits about 3000 ms, unless
     * delayToSendReceiveFile moves the deadline earlier and wakes it first. An interrupt is logged
     * and the loop resumes, so only the clock or a new deadline ends the wait.
     */
    private void waitIfNotReadyToReceiveFile() {
        if (isAdbConnection(mChannelConnection.getConnectionType())) {
            return;
        }
        synchronized (mTimeToSendReceive) {
            // A loop is needed because wait can return early, through notify or spuriously. The
            // deadline is read again on every pass.
            while(mTimeToSendReceive.value > SystemClock.elapsedRealtime()) {
                try {
                    long timeToWait = mTimeToSendReceive.value - SystemClock.elapsedRealtime();
                    // The deadline can pass between the loop test and this point, and wait(0)
                    // would wait forever, so a non-positive remainder skips the wait.
                    if (timeToWait > 0) {
                        LogUtils.i(TAG, "wait before ready. timeToWait=" + timeToWait);
                        mTimeToSendReceive.wait(timeToWait);
                    }
                } catch (InterruptedException e) {
                    LogUtils.w(TAG, "interrupted while waiting");
                }
            }
            LogUtils.i(TAG, "ready to receive file");
        }
    }

    private int getSendingQueueSize() {
        synchronized (mSendingQueue) {
            return mSendingQueue.size();
        }
    }

    private long getAppSdDataSize(String name) {
        return mTransItemSizeGetter.getAppSdDataSize(name);
    }

    private boolean isAppSdDataDone() {
        return mTransItemSizeGetter.isAppSdDataDone();
    }

    private void notifyAvailableDevicesChangeAsync() {
        TransDeviceInfo[] devices = new TransDeviceInfo[mAvailableDevices.size()];
        devices = mAvailableDevices.toArray(devices);
        mHandler.obtainMessage(MSG_NOTIFY_DEVICES_CHANGE, devices).sendToTarget();
    }

    private void notifyApStartErrorAsync() {
        mHandler.sendEmptyMessage(MSG_AP_START_ERROR);
    }

    /**
     * Size-getter callbacks only post a message, so the broadcast runs on the handler thread and
     * not on the getter's thread.
     */
    @Override
    public void onSdDataSizeGot(List<TransSizeProgressItem> items) {
        mHandler.obtainMessage(MSG_NOTIFY_SD_DATA_SIZE, items).sendToTarget();
    }

    @Override
    public void onAppSizeGot(List<TransSizeProgressItem> items) {
        mHandler.obtainMessage(MSG_NOTIFY_APP_SIZE, items).sendToTarget();
    }

    @Override
    public void onMediaSizeGot(List<TransSizeProgressItem> items) {
        mHandler.obtainMessage(MSG_NOTIFY_MEDIA_SIZE, items).sendToTarget();
    }

    @Override
    public void onPredictSizeDone() {
        mHandler.obtainMessage(MSG_NOTIFY_PREDICT_SIZE_DONE).sendToTarget();
    }

    /**
     * Each notify method below follows the same pattern. beginBroadcast snapshots the registered
     * listeners, a listener whose call throws RemoteException is logged and skipped, and
     * finishBroadcast must follow before another broadcast can begin, which the lock guarantees.
     */
    private void notifyPredictSizeDone() {
        synchronized (mTransFileListeners) {
            final int n = mTransFileListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ITransFileServiceListener l = mTransFileListeners.getBroadcastItem(i);
                    l.onPredictSizeDone();
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
            }
            mTransFileListeners.finishBroadcast();
        }
    }

    private void notifySdDataSizeGot(List<TransSizeProgressItem> items) {
        synchronized (mTransFileListeners) {
            final int n = mTransFileListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ITransFileServiceListener l = mTransFileListeners.getBroadcastItem(i);
                    // The getter's SD-data sizes reach listeners under the app-SD-data callback
                    // name.
                    l.onAppSdDataSizeGot(items);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
            }
            mTransFileListeners.finishBroadcast();
        }
    }

    private void notifyAppSizeGot(List<TransSizeProgressItem> items) {
        synchronized (mTransFileListeners) {
            final int n = mTransFileListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ITransFileServiceListener l = mTransFileListeners.getBroadcastItem(i);
                    l.onAppSizeGot(items);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
            }
            mTransFileListeners.finishBroadcast();
        }
    }

    private void notifyMediaSizeGot(List<TransSizeProgressItem> items) {
        synchronized (mTransFileListeners) {
            final int n = mTransFileListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ITransFileServiceListener l = mTransFileListeners.getBroadcastItem(i);
                    l.onMediaSizeGot(items);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
            }
            mTransFileListeners.finishBroadcast();
        }
    }

    private void notifyAvailableDevicesChange(TransDeviceInfo[] devices) {
        synchronized (mTransFileListeners) {
            final int n = mTransFileListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ITransFileServiceListener l = mTransFileListeners.getBroadcastItem(i);
                    l.onDevicesChanged(devices);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
            }
            mTransFileListeners.finishBroadcast();
        }
    }

    private void notifySwitchingWifi5GAsync() {
        mHandler.obtainMessage(MSG_NOTIFY_SWITCHING_WIFI_5G).sendToTarget();
    }

    private void notifySwitchingWifi5G() {
        synchronized (mTransFileListeners) {
            final int n = mTransFileListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ITransFileServiceListener l = mTransFileListeners.getBroadcastItem(i);
                    l.onSwitchingWifi5G();
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
            }
            mTransFileListeners.finishBroadcast();
        }
    }

    private void notifySwitchedWifi5GAsync() {
        mHandler.obtainMessage(MSG_NOTIFY_SWITCHED_WIFI_5G).sendToTarget();
    }

    private void notifySwitchedWifi5G() {
        synchronized (mTransFileListeners) {
            final int n = mTransFileListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ITransFileServiceListener l = mTransFileListeners.getBroadcastItem(i);
                    l.onSwitchedWifi5G();
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
            }
            mTransFileListeners.finishBroadcast();
        }
    }

    /**
     * Wakes every producer blocked in addSendingFile; each one rechecks the connection state and
     * the queue size.
     */
    private void wakeupSendingQueueWaiters() {
        synchronized (mSendingQueue) {
            mSendingQueue.notifyAll();
        }
    }

    /**
     * Snapshot of one progress event, carried in a handler message. The callbacks use state 1 for
     * a receive start, 2 for progress, 3 for success and 4 for failure. remotePath is null for
     * sends.
     */
    private static class TransFileProgressMessage {
        String localPath;
        String remotePath;
        long completedSize;
        long allSize;
        int error;
        int state;
    }

    private void notifyRemoteDeviceConnectedAsync() {
        mHandler.obtainMessage(MSG_NOTIFY_REMOTE_DEVICE_CONNECTED).sendToTarget();
    }

    private void notifyRemoteDeviceConnected() {
        synchronized (mTransFileListeners) {
            final int n = mTransFileListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ITransFileServiceListener l = mTransFileListeners.getBroadcastItem(i);
                    l.onRemoteDeviceConnected();
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
            }
            mTransFileListeners.finishBroadcast();
        }
    }

    private void notifyRemoteDeviceDisconnectedAsync() {
        mHandler.sendEmptyMessage(MSG_NOTIFY_DISCONNECTED);
    }

    private void notifyRemoteDeviceDisconnected() {
        synchronized (mTransFileListeners) {
            final int n = mTransFileListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ITransFileServiceListener l = mTransFileListeners.getBroadcastItem(i);
                    l.onRemoteDeviceDisconnected();
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
            }
            mTransFileListeners.finishBroadcast();
        }
    }

    private void notifyConnectRetriedAync(int retryTimes) {
        // the handler reads the value from arg1
        mHandler.obtainMessage(MSG_NOTIFY_CONNECT_RETRIED, retryTimes, 0).sendToTarget();
    }

    private void notifyConnectRetried(int retryTimes) {
        synchronized (mTransFileListeners) {
            final int n = mTransFileListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ITransFileServiceListener l = mTransFileListeners.getBroadcastItem(i);
                    l.onConnectRetied(retryTimes);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
            }
            mTransFileListeners.finishBroadcast();
        }
    }

    private void notifyConnectFailedAsync(int retryTimes) {
        // the handler reads the value from arg1
        mHandler.obtainMessage(MSG_NOTIFY_CONNECT_FAILED, retryTimes, 0).sendToTarget();
    }

    private void notifyConnectFailed(int retryTimes) {
        synchronized (mTransFileListeners) {
            final int n = mTransFileListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ITransFileServiceListener l = mTransFileListeners.getBroadcastItem(i);
                    l.onConnectFailed(retryTimes);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
            }
            mTransFileListeners.finishBroadcast();
        }
    }

    /**
     * Packs the event into a message for the handler. Example: if progress posts at 40 and then 60
     * bytes, followed by a state 3 post, all arrive before the handler runs, only the state 3
     * message is delivered, because each post first removes the pending progress.
     */
    private void notifyTransFileProgressChangeAsync(int state, int error, String localPath,
            String remotePath, long completedSize, long allSize) {
        TransFileProgressMessage m = new TransFileProgressMessage();
        m.state = state;
        m.error = error;
        m.remotePath = remotePath;
        m.localPath = localPath;
        m.completedSize = completedSize;
        m.allSize = allSize;

        // This removal runs for every state, so a success or failure also drops any progress
        // update still pending ahead of it.
        mHandler.removeMessages(MSG_NOTIFY_PROGRESS_CHAGE);
        // states 1 (start) and 2 (progress) may be superseded; final states are always delivered
        if (state == 1 || state == 2) {
            mHandler.obtainMessage(MSG_NOTIFY_PROGRESS_CHAGE, m).sendToTarget();
        } else {
            mHandler.obtainMessage(MSG_NOTIFY_PROGRESS_CHAGE_DONE, m).sendToTarget();
        }
    }

    private void notifyTransFileProgressChange(TransFileProgressMessage m) {
        synchronized (mTransFileListeners) {
            final int n = mTransFileListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ITransFileServiceListener l = mTransFileListeners.getBroadcastItem(i);
                    l.onTransFileProgressChange(m.state, m.error, m.localPath, m.remotePath,
                            m.completedSize, m.allSize);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
            }
            mTransFileListeners.finishBroadcast();
        }
    }

    private void registerTransFileServiceListener(ITransFileServiceListener listener) {
        synchronized (mTransFileListeners) {
            mTransFileListeners.register(listener);
        }
    }

    private void unregisterTransFileServiceListener(ITransFileServiceListener listener) {
        synchronized (mTransFileListeners) {
            mTransFileListeners.unregister(listener);
        }
    }

    private String[] getAppFolders(String packageName) {
        return mTransItemSizeGetter.getAppFolders(packageName);
    }

    /**
     * Starts the size getter. Its results return through the size callbacks, which are posted as
     * messages and then broadcast.
     */
    private void prepareTransItemsSize() {
        LogUtils.d(TAG, "prepareTransItemsSize");
        mTransItemSizeGetter.start();
    }

    private void cancelPredict() {
        synchronized (lock) {
            mTransItemSizeGetter.cancel();
        }
    }

    private long getPredictedDataSize(String pack) {
        return mTransItemSizeGetter.getPredictedDataSize(pack);
    }

    private long getPredictedApkSize(String pack) {
        return mTransItemSizeGetter.getPredictedApkSize(pack);
    }

    private long getPredictedMediaSize(String pack) {
        return mTransItemSizeGetter.getPredictedMediaSize(pack);
    }

    private static int getMiStatBakFilesType(int connectionType) {
        if (isAdbConnection(connectionType)) {
            return 4;
        }
        return 3;
    }

    /**
     * Type 1 is ADB, which AdbConnection reports. ApConnection and DummyConnection report 0.
     */
    private static boolean isAdbConnection(int connectionType) {
        return connectionType == 1;
    }

    public boolean isIsNewVersionHost() {
        return mIsNewVersionHost;
    }

    public void setIsNewVersionHost(boolean isNewVersionHost) {
        mIsNewVersionHost = isNewVersionHost;
    }

    /**
     * Hosts over the phones' Wi-Fi link: the file server listens on the first free port of its
     * range, and the listeners hear this phone's address and that port once it does.
     */
    private int startAsHost(boolean useMiStat, boolean useCharge) {
        LogUtils.v(TAG, "startAsHost");
        // Constructing the Wi-Fi connection also tells the size getter that the link is not ADB.
        // The previous connection is replaced without any stop call here.
        mChannelConnection = new ApConnection();
        // The server start below reads this fresh object's serverPort; if it is 0, startBRServer
        // calls the server's no-argument start.
        mTransDeviceInfo = new TransDeviceInfo();
        // Marks the service as working. The second flag is true for the host role; startAsClient
        // writes false there.
        TransFileServiceUtils.setWorkingPreference(this, true, true);
        // No Wi-Fi band switch is pending on this link: files may flow as soon as it is up.
        delayToSendReceiveFile(SystemClock.elapsedRealtime());
        // Starts the server on a background thread. Listeners then hear either the ready address
        // and port or a connect failure through the handler.
        mChannelConnection.acceptDevice(mTransDeviceInfo);
        // Always returns 0; failures are reported to the listeners, not returned to the caller.
        return 0;
    }

    private void stopHost() {
        mChannelConnection.stopHost();
    }

    private void acceptDevice(TransDeviceInfo deviceInfo) {
        LogUtils.d(TAG, "acceptDevice: ");
        // A new link sends again after a cancelled transfer.
        mIsAborted = false;
        // An ADB request swaps in a new AdbConnection. Any other type reuses the current
        // connection: the Wi-Fi one after startAsHost, or the DummyConnection before it, which
        // only logs.
        if (isAdbConnection(deviceInfo.connectionType)) {
            mChannelConnection = new AdbConnection();
        }
        mChannelConnection.acceptDevice(deviceInfo);
    }

    /** Starts (or resets) the client side of the Wi-Fi link; connectToHost then joins a host. */
    private int startAsClient(boolean useMiStat) {
        LogUtils.v(TAG, "startAsClient");
        // Stops the old connection's client side first, which clears the sending queue and wakes
        // blocked producers. With the DummyConnection this step only logs.
        mChannelConnection.stopClient();
        mChannelConnection = new ApConnection();
        TransFileServiceUtils.setWorkingPreference(this, true, false);
        // Lifts the transfer deadline at once, as startAsHost does, so Wi-Fi sends and receives
        // are not held back.
        delayToSendReceiveFile(SystemClock.elapsedRealtime());
        return 0;
    }

    private void stopClient() {
        mChannelConnection.stopClient();
    }

    private void connectToHost(TransDeviceInfo transDeviceInfo) {
        LogUtils.d(TAG, "connectToHost: ");
        // A null device is ignored, and the abort flag and the connection are left unchanged.
        if(transDeviceInfo == null) {
            return ;
        }
        // A new link sends again after a cancelled transfer.
        mIsAborted = false;

        // Chooses the connection the same way as acceptDevice: ADB gets a new AdbConnection, and
        // any other type uses the current one.
        if (isAdbConnection(transDeviceInfo.connectionType)) {
            mChannelConnection = new AdbConnection();
        }
        // Stored before the connect starts, so getTransDeviceInfo names this target while the
        // background connect runs or after it fails.
        mTransDeviceInfo = new TransDeviceInfo(transDeviceInfo);
        mChannelConnection.connectToHost(transDeviceInfo);
    }

    private int stopAll(int connectionType) {
        // Acts only when the caller's type matches the current connection's type. The
        // DummyConnection reports 0, the Wi-Fi type, so a Wi-Fi stop before any start passes this
        // test and only logs. Both branches return 0.
        if (connectionType == mChannelConnection.getConnectionType()) {
            LogUtils.d(TAG, "stopAll");
            mChannelConnection.stopClient();
            mChannelConnection.stopHost();
            TransFileServiceUtils.setWorkingPreference(this, false, false);
        } else {
            LogUtils.d(TAG, "stopAll, but type:" + connectionType + " not equal connection type");
        }
        return 0;
    }

    private void notifyApStartError() {
        synchronized (mTransFileListeners) {
            final int n = mTransFileListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    ITransFileServiceListener l = mTransFileListeners.getBroadcastItem(i);
                    l.onApStartError();
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
            }
            mTransFileListeners.finishBroadcast();
        }
    }

    /**
     * Producer side of the queue; it runs on a binder thread. It waits in 500 ms slices while the
     * link is up and not aborted and is either stopping or already holds two paths. Example: with
     * two paths queued, the wait ends when startSendingFile polls one, leaving size 1 and
     * notifying, and this path goes in second. If the link drops or an abort happens first, the
     * whole queue is cleared and the path is dropped.
     */
    private int addSendingFile(String path) {
        LogUtils.v(TAG, "addSendingFile filePath = " + path);
        synchronized (mSendingQueue) {
            int count = mSendingQueue.size();
            // The 500 ms timeout bounds each wait even when nothing notifies this monitor, such as
            // after abortTrans, which sets its flag without waking anyone.
            while (!mIsAborted && mIsConnected && (mIsStopping || count >= MAX_SENDING_QUEUE_SIZE)) {
                try {
                    mSendingQueue.wait(500);
                    // break if connection stop or disconnected or queue not full.
                    count = mSendingQueue.size();
                } catch (InterruptedException e) {
                    LogUtils.e(TAG, "InterruptedException", e);
                }
            }
            if (!mIsAborted && mIsConnected) {
                final String filePath = path;
                LogUtils.v(TAG, "add to queue filePath = " + filePath);
                mSendingQueue.offer(filePath);
                // Schedules a send attempt. If a send is already in flight, startSendingFile
                // returns without polling and the path waits in the queue.
                startSendingFileAsync();
            } else {// connection already stopped
                mSendingQueue.clear();
                LogUtils.e(TAG, (mIsAborted ? "aborted" : "disconnected") + ", do not add to queue");
            }
        }

        return 0;
    }

    /**
     * Fills a new array under the list's lock, so the caller's array does not grow when later
     * receives are added.
     */
    private ReceivedFileInfo[] getReceivedFiles() {
        synchronized (mReceivedFiles) {
            ReceivedFileInfo[] infos = new ReceivedFileInfo[mReceivedFiles.size()];
            return mReceivedFiles.toArray(infos);
        }
    }

    private void abortTrans() {
        // Once set, addSendingFile drops new paths and doSendOneFile sends nothing, until
        // connectToHost or acceptDevice starts a new link.
        mIsAborted = true;
        // The receiver is aborted before the sender. On the ADB and Wi-Fi links this stops the
        // server first and then closes the client.
        mChannelConnection.abortReceiver();
        mChannelConnection.abortSender();
    }

    /**
     * Schedules one startSendingFile. On Wi-Fi it is delayed until the transfer deadline. Example:
     * a deadline 2000 ms ahead posts with a 2000 ms delay, while a deadline already passed gives a
     * negative wait that is clamped to 0.
     */
    private void startSendingFileAsync() {
        long now = SystemClock.elapsedRealtime();
        long waitTime = isAdbConnection(mChannelConnection.getConnectionType())
            ? 0l : //adb connection state. no need to wait timeToSendReceive
            (mTimeToSendReceive.value - now);
        // At most one start stays pending. A new call replaces the earlier one, including its
        // delay.
        mHandler.removeMessages(MSG_START_SENDINGFILE);
        mHandler.sendEmptyMessageDelayed(MSG_START_SENDINGFILE, waitTime >= 0 ? waitTime : 0l);
    }

    /**
     * Runs on the handler thread and starts at most one send per call, under the queue lock.
     */
    private void startSendingFile() {
        synchronized (mSendingQueue) {
            // While a send is in flight nothing is polled. The send callbacks schedule the next
            // attempt when that send ends.
            if (mTransingFile == null) {
                final String filePath = mSendingQueue.poll();
                LogUtils.v(TAG, "startSendinfFile filePath = " + filePath);
                if (filePath != null) {
                    File file = new File(filePath);
                    // A missing path is created as an empty file, with its parent folders first,
                    // so a zero-length file is sent in its place.
                    if (!file.exists()) {
                        LogUtils.w(TAG, "File not exist ? create a new one. file = " + file);
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            LogUtils.e(TAG, "IOException", e);
                        }
                    }
                    if (file.exists()) {
                        mTransingFile = filePath;
                        doSendOneFile(filePath);
                    } else {
                        // Creation failed, so this path, already polled, is dropped and another
                        // attempt is scheduled for the next queued path.
                        startSendingFileAsync();
                    }
                } else {
                    LogUtils.v(TAG, "sending queue is empty, waiting for task");
                }
            }
            // Wakes one producer in addSendingFile, since the poll may have made room in the
            // queue.
            mSendingQueue.notify();
        }
    }

    private void doSendOneFile(String path) {
        LogUtils.v(TAG, "doSendOneFile path = " + path);
        if (mIsAborted) {
            LogUtils.v(TAG, "doSendOneFile aborted");
            return;
        }
        mChannelConnection.doSendOneFile(this, path);
    }

    /**
     * Creates the client on first use and reuses it afterwards. A port of 0 or below fails without
     * trying to connect. On failure the client is closed and set to null, so the next attempt
     * builds a new client with that attempt's listener.
     */
    private boolean connectBRServer(String ip, int port, BRFileChannelListener listener) {
        LogUtils.d(TAG, "connectBRServer: ");
        if (mFileClient == null) {
            mFileClient = new BRFileClient(listener);
        }
        boolean r = port > 0 ? mFileClient.connect(ip, port) : false;
        if (!r) {
            LogUtils.e(TAG, "connectBRServer with port:" + port + " failed");
            disconnectBRServer();
        } else {
            LogUtils.v(TAG, "connectBRServer port:" + port + " success");
        }
        return r;
    }

    private void disconnectBRServer() {
        LogUtils.d(TAG, "disconnectBRServer: ");
        if (mFileClient != null) {
            mFileClient.close();
            mFileClient = null;
        }
    }

    /**
     * Port 0 calls the server's no-argument start; notifyDeviceReady reads the actual port from
     * the server later. On a failed start the server is stopped and set to null, so a retry builds
     * a new one.
     */
    private boolean startBRServer(int port, BRFileChannelListener listener) {
        if (mFileServer == null) {
            mFileServer = new BRFileServer(listener);
        }
        boolean r = port != 0 ? mFileServer.start(port) : mFileServer.start();
        if (!r) {
            LogUtils.e(TAG, "Fail to start BRFileServer");
            stopBRServer();
        } else {
            LogUtils.v(TAG, "startBRServer success");
        }
        return r;
    }

    private void stopBRServer() {
        LogUtils.d(TAG, "stopBRServer: ");
        if (mFileServer != null) {
            mFileServer.stop();
            mFileServer = null;
        }
    }

    private int getServerPort() {
        if (mTransDeviceInfo == null) {
            return 0;
        }
        return mTransDeviceInfo.serverPort;
    }

    private void notifyDeviceReady(String hostAddress) {
        // The port is read when the message is handled, so it is 0 if the server was stopped after
        // the ready message was posted. hostAddress may be null when getLocalAddress found none.
        int port = mFileServer != null ? mFileServer.getPort() : 0;
        synchronized (mTransFileListeners) {
            final int n = mTransFileListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mTransFileListeners.getBroadcastItem(i).onDeviceReady(hostAddress, port);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "RemoteException", e);
                }
            }
            mTransFileListeners.finishBroadcast();
        }
    }

    private void notifyDeviceReadyAsync() {
        // The address is looked up on the posting thread, before the message is queued.
        mHandler.obtainMessage(MSG_NOTIFY_DEVICE_READY, getLocalAddress()).sendToTarget();
    }

    /**
     * The address that peers reach this phone's file server at: the one it listens on, else the
     * phone's address on the local network (its hotspot's, when it hosts one).
     */
    private static String getLocalAddress() {
        // A bind host set as a system property takes priority over any interface address.
        String bound = System.getProperty(BRFileHost.BIND_HOST_PROPERTY);
        if (bound != null) {
            return bound;
        }
        try {
            // Returns the first site-local (private-range) address found across all interfaces;
            // loopback and public addresses are skipped. Interfaces are visited in whatever order
            // the platform lists them.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            LogUtils.e(TAG, "SocketException", e);
        }
        // Null when no interface has a site-local address or when the enumeration throws; the
        // ready broadcast then carries null.
        return null;
    }

    private void resetWifiAsync() {
    }

    /**
     * Strategy for one link type. The service forwards its start, stop, send and abort calls to
     * whichever instance is current.
     */
    private abstract class AbsChannelConnection {
        public AbsChannelConnection() {
            // The constructor calls the subclass's getConnectionType. That works because each
            // override returns a constant without reading subclass fields, but
            // mTransItemSizeGetter must already exist.
            mTransItemSizeGetter.setIsFromMiAsist(isAdbConnection(getConnectionType()));
        }

        /**
         * 1 for ADB and 0 otherwise, matching the test in isAdbConnection.
         */
        public abstract int getConnectionType();

        public abstract void acceptDevice(TransDeviceInfo transDeviceInfo);

        public abstract boolean isHost();

        public abstract void connectToHost(TransDeviceInfo deviceInfo);

        public abstract boolean isClient();

        public abstract void stopHost();

        public abstract void stopClient();

        /**
         * Starts one send. onSendSuccess or onSendFailure in the listener, or stopClient, later
         * clears mTransingFile so the queue can move on.
         */
        public abstract void doSendOneFile(Context context, String path);

        public abstract void abortSender();

        public abstract void abortReceiver();
    }

    /**
     * ADB link built on the file server and client: the accepting side listens on the given port
     * and the connecting side reaches it through getHostAddress.
     */
    private class AdbConnection extends AbsChannelConnection {
        private static final String ADB_TAG = "TransFileService:AdbConnection";

        @Override
        public void acceptDevice(final TransDeviceInfo transDeviceInfo) {
            LogUtils.d(ADB_TAG, "acceptDevice");
            // The server starts on its own thread, off the binder thread, and the outcome is
            // reported through the handler.
            new Thread("ADBReceiverThread"){
                @Override
                public void run() {
                    // This listener overrides only connect and disconnect; transfer events use the
                    // adapter's handling. If a server already exists it is reused, and so is the
                    // listener it was built with.
                    if (!startBRServer(transDeviceInfo.serverPort, new ChannelListenerAdapter() {
                        @Override
                        public void onConnected() {
                            LogUtils.v(ADB_TAG, "onReceiveConnected");
                            // Producers and the binder read this flag; the disconnect callback
                            // below posts a message that also wakes blocked producers.
                            mIsConnected = true;
                            notifyRemoteDeviceConnectedAsync();
                        }

                        @Override
                        public void onDisconnected() {
                            LogUtils.v(ADB_TAG, "onReceiveDisconnected");
                            mIsConnected = false;
                            notifyRemoteDeviceDisconnectedAsync();
                        }
                    })) {
                        // A failed start posts a connect-failed broadcast, and a successful one
                        // posts the ready address and port.
                        notifyConnectFailedAsync(getConnectionType());
                    } else {
                        notifyDeviceReadyAsync();
                    }
                }
            }.start();
        }

        @Override
        public boolean isHost() {
            // This side counts as a host whenever a file server exists, whichever connection
            // started it.
            return mFileServer != null;
        }

        @Override
        public void connectToHost(final TransDeviceInfo transDeviceInfo) {
            LogUtils.d(ADB_TAG, "connectToHost");
            new Thread("ADBSenderThread"){
                @Override
                public void run() {
                    LogUtils.d(TAG, "run: connectBRServer port:" + transDeviceInfo.serverPort);
                    // getHostAddress gives localhost here and the device id on the Wi-Fi link.
                    if (!connectBRServer(getHostAddress(transDeviceInfo), transDeviceInfo.serverPort ,new ChannelListenerAdapter() {
                        @Override
                        public void onConnected() {
                            LogUtils.v(ADB_TAG, "onSendConnected");
                            mIsConnected = true;
                            notifyRemoteDeviceConnectedAsync();
                        }

                        @Override
                        public void onDisconnected() {
                            LogUtils.v(ADB_TAG, "onSendDisconnected");
                            mIsConnected = false;
                            notifyRemoteDeviceDisconnectedAsync();
                        }
                    })) {
                        // Unlike the host side, a successful connect posts nothing here; listeners
                        // learn of it from onConnected.
                        notifyConnectFailedAsync(getConnectionType());
                    }
                }
            }.start();
        }

        @Override
        public boolean isClient() {
            return mFileClient != null;
        }

        @Override
        public void stopHost() {
            LogUtils.d(ADB_TAG, "stopHost");
            // Raised around the stop, so producers in addSendingFile keep waiting instead of
            // queueing onto a closing channel.
            mIsStopping = true;
            stopBRServer();
            mIsStopping = false;
        }

        @Override
        public void stopClient() {
            LogUtils.d(ADB_TAG, "stopClient");
            mIsStopping = true;
            // The in-flight marker and the queue are cleared under the queue lock, and all blocked
            // producers are woken to recheck.
            synchronized (mSendingQueue) {
                mTransingFile = null;
                mSendingQueue.clear();
                mSendingQueue.notifyAll();
            }
            disconnectBRServer();
            mIsStopping = false;
        }

        @Override
        public void doSendOneFile(Context context, String path) {
            LogUtils.v(ADB_TAG, "doSendOneFile path = " + path);
            // The client side is preferred. A side with only a server sends through that server.
            // With neither, nothing is sent.
            if (mFileClient != null) {
                mFileClient.send(new File(path), Compat.normalizeSenderPath(context, path));
            } else if (mFileServer != null) {
                mFileServer.send(new File(path), Compat.normalizeSenderPath(context, path));
                LogUtils.v(ADB_TAG, "file server send " + path);
            }
        }

        @Override
        public void abortSender() {
            LogUtils.e(ADB_TAG, "abortSender");
            disconnectBRServer();
        }

        @Override
        public void abortReceiver() {
            LogUtils.d(ADB_TAG, "abortReceiver");
            stopBRServer();
        }

        @Override
        public int getConnectionType() {
            return 1;
        }

        /** Over ADB the host's file server is reached on this phone's own loopback. */
        protected String getHostAddress(TransDeviceInfo transDeviceInfo) {
            return "localhost";
        }
    }

    /**
     * The phones' Wi-Fi link: it carries files as the ADB one does, and the host is reached at
     * the address that its code names as its id.
     */
    private class ApConnection extends AdbConnection {
        private static final String AP_TAG = "TransFileService:Xmpp:ApConnection";

        @Override
        public void doSendOneFile(Context context, String path) {
            LogUtils.v(AP_TAG, "doSendOneFile path = " + path);
            super.doSendOneFile(context, path);
        }

        @Override
        public int getConnectionType() {
            return 0;
        }

        @Override
        protected String getHostAddress(TransDeviceInfo transDeviceInfo) {
            // The device id is passed to the client as the host to connect to.
            return transDeviceInfo.id;
        }
    }

    /**
     * Placeholder used from onCreate until a start call replaces it. Every method only logs a
     * warning, and the queries answer 0 or false.
     */
    private class DummyConnection extends AbsChannelConnection {
        @Override
        public int getConnectionType() {
            // Type 0 equals the Wi-Fi type, so checks by type treat this placeholder as Wi-Fi.
            LogUtils.w(TAG, "DummyConnection!");
            return 0;
        }

        @Override
        public void acceptDevice(TransDeviceInfo deviceInfo) {
            LogUtils.w(TAG, "DummyConnection!");
        }

        @Override
        public boolean isHost() {
            LogUtils.w(TAG, "DummyConnection!");
            return false;
        }

        @Override
        public void connectToHost(TransDeviceInfo deviceInfo) {
            LogUtils.w(TAG, "DummyConnection!");
        }

        @Override
        public boolean isClient() {
            LogUtils.w(TAG, "DummyConnection!");
            return false;
        }

        @Override
        public void stopHost() {
            LogUtils.w(TAG, "DummyConnection!");
        }

        @Override
        public void stopClient() {
            LogUtils.w(TAG, "DummyConnection!");
        }

        @Override
        public void doSendOneFile(Context context, String path) {
            LogUtils.w(TAG, "DummyConnection!");
        }

        @Override
        public void abortSender() {
            LogUtils.w(TAG, "DummyConnection!");
        }

        @Override
        public void abortReceiver() {
            LogUtils.w(TAG, "DummyConnection!");
        }
    }

    /**
     * Bridges file-channel events to the service: send events drive the queue, and receive events
     * are recorded and reported. Each instance tracks at most one receive at a time in
     * mDownloadingFileInfo.
     */
    private class ChannelListenerAdapter implements BRFileChannelListener {

        private String mLocalPath;
        private BRFile mDownloadingFileInfo;

        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onSendSuccess(File file) {
            LogUtils.v(TAG, "onSendSuccess "  + mTransingFile);
            // The in-flight marker is cleared before the next attempt is scheduled, so that
            // attempt can poll. The local file's length is reported as both done and total.
            if (mTransingFile != null) {
                File f = new File(mTransingFile);
                mTransingFile = null;
                startSendingFileAsync();
                notifyTransFileProgressChangeAsync(3, 0,
                        f.getAbsolutePath(), null, f.length(), f.length());
                mCurrentSentSize = 0;
            } else {
                LogUtils.w(TAG, "onSendSuccess is called but no sending file");
            }
        }

        @Override
        public void onSendFailure(File file) {
            LogUtils.v(TAG, "onSendFailure "  + mTransingFile);
            // Reports the callback's file with 0 bytes done, rather than the queued path.
            if (mTransingFile != null) {
                mTransingFile = null;
                startSendingFileAsync();
                notifyTransFileProgressChangeAsync(4, 0,
                        file.getAbsolutePath(), null, 0, file.length());
                mCurrentSentSize = 0;
            } else {
                LogUtils.w(TAG, "onSendFailure is called but no sending file");
            }
        }

        @Override
        public void onSendProgress(File file, long sentBytes) {
            // A mismatch is only logged; the progress is still reported for the callback's file.
            if (!file.getPath().equals(mTransingFile)) {
                LogUtils.e(TAG, "Error sending file is not current sending file " +
                        mTransingFile + " " + file);
            }
            mCurrentSentSize = sentBytes;
            notifyTransFileProgressChangeAsync(
                    2, 0, file.getAbsolutePath(), null,
                    mCurrentSentSize, file.length());
        }

        @Override
        public void onReceiveStart(BRFile fileInfo) {
            LogUtils.v(TAG, "onReceiveStart path = " + fileInfo.getPath());
            // A second start while a receive is open is ignored, so later progress still reports
            // under the first file's paths.
            if (mDownloadingFileInfo == null) {
                // May block here until the transfer deadline passes, before the receive is
                // recorded or announced.
                waitIfNotReadyToReceiveFile();
                mDownloadingFileInfo = fileInfo;
                // The local path is the cache path the channel reports for this file.
                mLocalPath = fileInfo.getCachePath();
                notifyTransFileProgressChangeAsync(
                        1, 0, mLocalPath,
                        mDownloadingFileInfo.getPath(), 0, mDownloadingFileInfo.getLength());
            } else {
                LogUtils.e(TAG, "Downloading file is here, that means some files "
                        + "were not finished");
            }
        }

        @Override
        public void onReceiveSuccess(BRFile fileInfo) {
            LogUtils.v(TAG, "onReceiveSuccess mDownloadingFileInfo = " + mDownloadingFileInfo);
            if (mDownloadingFileInfo != null) {
                synchronized (mReceivedFiles) {
                    ReceivedFileInfo info = new ReceivedFileInfo();
                    info.remotePath = mDownloadingFileInfo.getPath();
                    info.localPath = mLocalPath;
                    info.size = mDownloadingFileInfo.getLength();
                    // In the received list, state 1 marks a received file and 2 a failed one.
                    info.state = 1;
                    mReceivedFiles.add(info);
                }
                notifyTransFileProgressChangeAsync(
                        3, 0, mLocalPath,
                        mDownloadingFileInfo.getPath(), mDownloadingFileInfo.getLength(), mDownloadingFileInfo.getLength());
                // Clearing these ends this receive, so the next onReceiveStart is accepted.
                mDownloadingFileInfo = null;
                mLocalPath = null;
            } else {
                LogUtils.e(TAG, "onReceiveSuccess but no downloading file");
            }
        }

        @Override
        public void onReceiveFailure(int code, BRFile fileInfo) {
            LogUtils.v(TAG, "onReceiveFailure");
            if (mDownloadingFileInfo != null) {
                synchronized (mReceivedFiles) {
                    ReceivedFileInfo info = new ReceivedFileInfo();
                    info.remotePath = mDownloadingFileInfo.getPath();
                    info.localPath = mLocalPath;
                    info.size = mDownloadingFileInfo.getLength();
                    info.state = 2;
                    mReceivedFiles.add(info);
                }
                // Failure reports the full length as both done and total, the same numbers as
                // success, so listeners can tell them apart only by state 4.
                notifyTransFileProgressChangeAsync(
                        4, 0, mLocalPath,
                        mDownloadingFileInfo.getPath(), mDownloadingFileInfo.getLength(), mDownloadingFileInfo.getLength());
                mDownloadingFileInfo = null;
                mLocalPath = null;
            } else {
                LogUtils.e(TAG, "onReceiveFailure but no downloading file");
            }
        }

        @Override
        public void onReceiveProgress(BRFile fileInfo, long finishedBytes, long totalBytes) {
            // The field is read once, so the null check and the path come from the same object
            // even if the receive ends meanwhile.
            BRFile downloadInfo = mDownloadingFileInfo;
            if (downloadInfo != null) {
                notifyTransFileProgressChangeAsync(
                        2, 0, mLocalPath,
                        downloadInfo.getPath(), finishedBytes, totalBytes);
            } else {
                LogUtils.e(TAG, "onDownloadUpdate but no downloading file");
            }
        }
    }
}
