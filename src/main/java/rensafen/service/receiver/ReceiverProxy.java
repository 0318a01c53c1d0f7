/*
 * Coordinates the receive side as a process-wide singleton. The constructor wires a downloader, a
 * work executor with one HostWorker, a shared HostInfo, and one device host (BP or AP) that
 * reports events back here. start and stop queue jobs that run the host on the executor. Every
 * host event passes through doDeviceHostEvent, which remembers the sending host and relays the
 * event to registered listeners. The accept, reject and status messages go back through that host.
 * Downloader callbacks are forwarded to mListener, and several of them are also echoed to the
 * sender as status messages.
 */
package rensafen.service.receiver;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rensafen.device.host.DeviceHost;
import rensafen.device.host.DeviceHostFactory;
import rensafen.device.host.DeviceHostType;
import rensafen.device.host.impl.ApHostImpl;
import rensafen.service.receiver.downloader.Downloader;
import rensafen.service.receiver.downloader.impl.DownloaderImpl;
import rensafen.service.receiver.worker.HostWorker;
import rensafen.service.receiver.worker.job.JobHost;
import rensafen.service.utils.AccountUtil;
import rensafen.service.utils.DeviceUtil;
import rensafen.service.utils.IdUtil;
import rensafen.service.utils.SystemState;
import rensafen.service.utils.WifiAutoJoinUtils;
import rensafen.typedef.receiver.FileQueue;
import rensafen.typedef.receiver.HostInfo;
import rensafen.typedef.xmpp.FileInfo;
import rensafen.typedef.xmpp.HostStatus;

import miui.utils.Miphone;
import miui.worker.WorkExecutor;

public class ReceiverProxy {
    private static final String TAG = "RensaFen:ReceiverProxy";

    private static final long SWITCH_FILE_THRESHOLD = 500000000;
    /**
     * The only message code the switch_host handler acts on; it is posted when a host reports
     * AP_SWITCHED_WIFI_5G.
     */
    private static final int MSG_SWITCHED_APHOST = 1;

    private Context context;

    private Downloader downloader;
    private Map<DeviceHostType, DeviceHost> deviceHosts;
    /**
     * The download listener, which may be null; ProxyDownLoadListener forwards each downloader
     * callback to it only when it is set.
     */
    private Listener mListener;

    private static ReceiverProxy sReceiverProxy;

    private WifiManager.WifiLock wifiWakeLock;
    private PowerManager.WakeLock wakeLock;
    /**
     * Read by the handler to choose between resuming and cancelling the download, and counted by
     * isDownloading as an active download; the handler, cancelDownload and startDownload clear it.
     */
    private boolean mIsSwitchWifi5G;
    /**
     * Set by start and cleared by stop; an AP_START event is relayed to listeners only while it is
     * true.
     */
    private boolean mIsStart;
    /**
     * The host that sent the most recent event; every send*Msg method replies through it, and stop
     * resets it.
     */
    private DeviceHost mDownloadHost;
    private WorkExecutor executor;
    private HostInfo hostInfo;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Creates the instance lazily under the class lock, so concurrent first calls build only one.
     * The type and deviceName of the first call win, and later calls ignore their arguments. Only
     * the application context is kept by the long-lived instance.
     */
    public static ReceiverProxy getInstance(Context context, HostInfo.Type type, String deviceName) {
        synchronized (ReceiverProxy.class) {
            if (sReceiverProxy == null) {
                sReceiverProxy = new ReceiverProxy(context.getApplicationContext(), type, deviceName);
            }
            return sReceiverProxy;
        }
    }

    /**
     * Order matters here: hostInfo is filled in before the host is created from it, and the
     * handler thread is started before its looper is used.
     */
    private ReceiverProxy(Context context, HostInfo.Type type, String deviceName) {
        SystemState.getInstance(context);
        WifiAutoJoinUtils.restoreWifiAutoJoinDisabledByRensaFen(context);

        this.context = context;

        downloader = DownloaderImpl.getInstance(context);
        // Downloader events go through ProxyDownLoadListener, which reports status to the sender
        // and then notifies mListener.
        downloader.setListener(new ProxyDownLoadListener());

        executor = new WorkExecutor();
        hostInfo = new HostInfo();
        deviceHosts = new HashMap<>();

        // The JobHost commands queued by start and stopJob are handled by this worker once the
        // executor is started.
        executor.addWorker(new HostWorker(context, "JobHost"));
        executor.start();

        hostInfo.setName(deviceName);
        // IdUtil's numeric id is stored as a decimal string; getDeviceid regenerates it if the
        // stored value is null or "0".
        hostInfo.setDeviceId(Integer.toString(IdUtil.generateDeviceId(context)));
        hostInfo.setAccountId(AccountUtil.getXiaomiAccountId(context));
        hostInfo.setDeviceModel(DeviceUtil.getDeviceModel());
        hostInfo.setType(type);

        // Exactly one host is created: BP when the device supports BLE advertising, otherwise AP.
        // Both listener classes forward to doDeviceHostEvent.
        if (Miphone.isBleAdvertisementSupported(context)) {
            Log.d(TAG, "isBleAdvertisementSupported: true");
            deviceHosts.put(DeviceHostType.BP, DeviceHostFactory.create(context, DeviceHostType.BP, hostInfo, new BpEventListener()));
        } else {
            Log.d(TAG, "isBleAdvertisementSupported: false");
            deviceHosts.put(DeviceHostType.AP, DeviceHostFactory.create(context, DeviceHostType.AP, hostInfo, new ApEventListener()));
        }

        mHandlerThread = new HandlerThread("switch_host");
        mHandlerThread.start();

        // Runs on the switch_host thread. On MSG_SWITCHED_APHOST it resumes the download if
        // mIsSwitchWifi5G is set and cancels it otherwise, then clears the flag in both cases.
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_SWITCHED_APHOST) {
                    if (mIsSwitchWifi5G) {
                        downloader.startDownload();
                    } else {
                        downloader.cancelDownload();
                    }
                    mIsSwitchWifi5G = false;
                }
            }
        };

        // The receiver is reported as stopped until an XMPP_SEND_FILE event marks it running.
        Miphone.setReceiverState(context, "stop");
    }

    public void setXmppEventListener(IXmppEventListener l) {
        xmppEventListener = l;
    }

    public void setApEventListener(IApEventListener l) {
        apEventListener = l;
    }

    public void setDownloadListener(Listener l) {
        mListener = l;
    }

    public void setProxyEventListener(ProxyEventListener l) {
        proxyEventListener = l;
    }

    /**
     * Queues one START job per host and returns 0 without waiting, so the hosts start
     * asynchronously on the executor.
     */
    public synchronized int start() {
        Log.d(TAG, "start");
        for (DeviceHost deviceHost : deviceHosts.values()) {
            JobHost job = new JobHost(deviceHost, JobHost.Command.START);
            executor.put(job);
        }
        mIsStart = true;
        return 0;
    }

    /**
     * The account id is refreshed along with the name. Hosts were given this same HostInfo object,
     * so they see the new values the next time they read it.
     */
    public void setDeviceName(String deviceName) {
        hostInfo.setAccountId(AccountUtil.getXiaomiAccountId(context));
        hostInfo.setName(deviceName);
    }

    /**
     * Resets the last event host, then queues STOP jobs only on devices without BLE advertising
     * (the AP case). It also releases both locks, clears mIsStart and reports the receiver as
     * stopped, and returns 0.
     */
    public synchronized int stop() {
        Log.d(TAG, "stop");
        // reset downloadhost when stop.
        if (mDownloadHost != null) {
            mDownloadHost.doReset();
        }

        if (!Miphone.isBleAdvertisementSupported(context)) {
            stopJob();
        }
        releaseWakeLock();
        mIsStart = false;
        Miphone.setReceiverState(context, "stop");
        return 0;
    }

    private int stopJob() {
        for (DeviceHost deviceHost : deviceHosts.values()) {
            JobHost job = new JobHost(deviceHost, JobHost.Command.STOP);
            executor.put(job);
        }
        return 0;
    }

    /**
     * Also reports true while mIsSwitchWifi5G is set, even though the downloader itself may be
     * idle.
     */
    public boolean isDownloading() {
        return downloader.isDownloading() || mIsSwitchWifi5G;
    }

    public void startDownloadPreviewFile(FileInfo fileInfo) {
        downloader.startDownloadPreviewFile(fileInfo);
    }

    public String getDownloadPreviewFilePath() {
        return downloader.getDownloadPreviewFilePath();
    }

    public String getDeviceid() {
        String deviceId = hostInfo.getDeviceId();
        // For example, if the stored id is null or "0", a fresh id is generated, stored in
        // hostInfo and returned; otherwise the stored string is returned unchanged.
        if (deviceId == null || TextUtils.equals(deviceId, "0")) {
            int deviceIdInt = IdUtil.generateDeviceId(context);
            deviceId = Integer.toString(deviceIdInt);
            hostInfo.setDeviceId(String.valueOf(deviceId));
        }
        return deviceId;
    }

    /**
     * Wakes the screen dimly for timeout milliseconds, but only if it is off. The lock is not kept
     * in a field, so it ends only when its timeout expires; XMPP_SEND_FILE passes 5000.
     */
    private void acquireWakeLockIfScreenOff(long timeout) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) {
            PowerManager.WakeLock bfWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "receiver bright");
            bfWakeLock.acquire(timeout);
        }
    }

    /**
     * Takes a partial CPU lock and a Wi-Fi lock. A non-null field means the lock is already taken,
     * so repeated calls do not add counts to these reference-counted locks.
     */
    public void acquireWakeLock() {
        if (wakeLock == null) {
            // keep the cpu awake
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "receiver");
            wakeLock.setReferenceCounted(true);
            wakeLock.acquire();
        }
        // keep wifi connect
        if (wifiWakeLock == null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiWakeLock = wifiManager.createWifiLock("receiver");
            wifiWakeLock.setReferenceCounted(true);
            wifiWakeLock.acquire();
        }
    }

    /**
     * Each lock is released and its field cleared only if the lock is still held; a lock that is
     * not held keeps its field.
     */
    public void releaseWakeLock() {
        // wake lock
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        }
        // wifi lock
        if (wifiWakeLock != null) {
            if (wifiWakeLock.isHeld()) {
                wifiWakeLock.release();
                wifiWakeLock = null;
            }
        }
    }

    /**
     * The single dispatch point for host events. Each event first records its sender as
     * mDownloadHost, so later replies go to whichever host spoke last.
     */
    private void doDeviceHostEvent(DeviceHost deviceHost, DeviceHost.Event event) {
        Log.d(TAG, "onEvent: " + event);
        mDownloadHost = deviceHost;
        switch (event) {
            case AP_START:
                // A host that reports AP_START after stop is not relayed. onProxyReady receives
                // the device id, regenerated if needed.
                if (mIsStart) {
                    if (apEventListener != null) {
                        apEventListener.onApStart();
                    }
                    if (proxyEventListener != null) {
                        proxyEventListener.onProxyReady(getDeviceid());
                    }
                }
                break;
            case AP_SWITCHED_WIFI_5G:
                // The resume-or-cancel decision is deferred to the switch_host thread instead of
                // running on the host's callback thread.
                mHandler.sendEmptyMessage(MSG_SWITCHED_APHOST);
                break;
            case AP_START_ERROR:
                if (apEventListener != null) {
                    apEventListener.onApStartError();
                    break;
                }
                break;
            case XMPP_SEND_FILE:
                // The file queue is set on the downloader before the listener hears of the
                // request, so a later acceptDownload starts on this queue. The receiver state then
                // becomes running.
                acquireWakeLockIfScreenOff(5000);
                FileQueue fileQueue = new FileQueue(deviceHost.getFrom(), mDownloadHost.getFileInfoList());
                downloader.setFileQueue(fileQueue);
                if (xmppEventListener != null) {
                    xmppEventListener.onSendFileRequest(fileQueue);
                }

                Miphone.setReceiverState(context, "running");
                break;
            case XMPP_CANCEL_SEND_FILE:
                // Unlike the closed and reset cases below, this path also clears mIsSwitchWifi5G
                // and sends a cancel status to the sender.
                cancelDownload();
                if (xmppEventListener != null) {
                    xmppEventListener.onSendFileCancel();
                }
                break;
            case XMPP_CONNECTION_CLOSED:
            case AP_RESET:
                // Only an active download is cancelled, and no status message is sent from here.
                if (downloader.isDownloading()) {
                    downloader.cancelDownload();
                }
                if (xmppEventListener != null) {
                    xmppEventListener.onConnectionClosed();
                }
                break;
            case XMPP_QUERY:
                if (xmppEventListener != null) {
                    xmppEventListener.onQueryRequest(deviceHost.getFrom());
                }
                break;
            case AP_STOP:
                if (apEventListener != null) {
                    apEventListener.onApStop();
                }
                break;
        }
    }

    // accept and refuse to receive the file.
    public void sendAcceptMsg() {
        // Each send*Msg method wraps a HostStatus string in an XMPP Message whose first argument
        // is "0" and sends it through the last event host; if no host has sent an event yet,
        // nothing is sent.
        if (mDownloadHost != null) {
            miui.xmpp.message.Message m = new miui.xmpp.message.Message("0", HostStatus.create(HostStatus.Reception.Accept).toString());
            mDownloadHost.doSend(m);
        }
    }

    public void sendRejectMsg() {
        if (mDownloadHost != null) {
            miui.xmpp.message.Message m = new miui.xmpp.message.Message("0", HostStatus.create(HostStatus.Reception.Reject).toString());
            mDownloadHost.doSend(m);
        }
    }

    public void sendNoSpaceMsg() {
        if (mDownloadHost != null) {
            miui.xmpp.message.Message m = new miui.xmpp.message.Message("0", HostStatus.create(HostStatus.Reception.InsufficientStorage).toString());
            mDownloadHost.doSend(m);
        }
    }

    public void sendStartDownloadMsg() {
        if (mDownloadHost != null) {
            miui.xmpp.message.Message m = new miui.xmpp.message.Message("0", HostStatus.create(HostStatus.Downloading.Downloading).toString());
            mDownloadHost.doSend(m);
        }
    }

    public void sendFailDownloadMsg() {
        if (mDownloadHost != null) {
            miui.xmpp.message.Message m = new miui.xmpp.message.Message("0", HostStatus.create(HostStatus.Downloading.DownloadFailed).toString());
            mDownloadHost.doSend(m);
        }
    }

    public void sendCancelDownloadMsg() {
        if (mDownloadHost != null) {
            miui.xmpp.message.Message m = new miui.xmpp.message.Message("0", HostStatus.create(HostStatus.Downloading.DownloadCancelled).toString());
            mDownloadHost.doSend(m);
        }
    }

    public void sendFinishDownloadMsg() {
        if (mDownloadHost != null) {
            miui.xmpp.message.Message m = new miui.xmpp.message.Message("0", HostStatus.create(HostStatus.Downloading.DownloadFinished).toString());
            mDownloadHost.doSend(m);
        }
    }

    public void sendFinishPerFileDownloadMsg() {
        if (mDownloadHost != null) {
            miui.xmpp.message.Message m = new miui.xmpp.message.Message("0", HostStatus.create(HostStatus.Downloading.DownloadPerFileFinished).toString());
            mDownloadHost.doSend(m);
        }
    }

    /**
     * Stops the downloader, clears the switch flag and then tells the sender the download was
     * cancelled.
     */
    public void cancelDownload() {
        downloader.cancelDownload();
        mIsSwitchWifi5G = false;
        sendCancelDownloadMsg();
    }

    /**
     * The accept message goes out before the download starts, so the sender hears of acceptance
     * first.
     */
    public void acceptDownload() {
        sendAcceptMsg();
        startDownload();
    }

    /**
     * The CPU and Wi-Fi locks are taken before the download starts and stay held until stop or
     * releaseWakeLock.
     */
    private void startDownload() {
        acquireWakeLock();
        if (mDownloadHost != null
                && mDownloadHost instanceof ApHostImpl) {
        }
        downloader.startDownload();
        mIsSwitchWifi5G = false;
    }

    /**
     * The sender is told that the download finished before the downloader is finalized.
     */
    public void finishDownload() {
        sendFinishDownloadMsg();
        finishDownloader();
    }

    public void finishDownloader() {
        downloader.finishDownload();
    }

    public void rejectDownload() {
        sendRejectMsg();
    }

    public void noSpaceToDownload() {
        sendNoSpaceMsg();
    }

    public void setDownloadPath(String path) {
        downloader.setDownloadPath(path);
    }

    public void setDownloadCachePath(String path) {
        downloader.setDownloadCachePath(path);
    }

    /**
     * Mirrors the downloader's callbacks for the client; each one is forwarded by
     * ProxyDownLoadListener.
     */
    public interface Listener {
        void onDownloadPrepare(List<FileInfo> fileInfoList);

        void onDownloadStart(int index, String from, long size);

        void onDownloadFinished();

        void onDownloadPerFileFinished();

        void onPreviewFileDownloadFinished(String previewImagePath);

        void onDownloadCancelled();

        void onDownloadFailed();

        void onDownloadUpdate(int index, long fileFinished, long totalFinished, long speed);
    }

    /**
     * Receives the XMPP-level events that doDeviceHostEvent relays: a file offer, a cancel, a
     * query and a closed connection.
     */
    public interface IXmppEventListener {
        void onSendFileRequest(FileQueue fileQueue);

        void onSendFileCancel();

        void onQueryRequest(String from);

        void onConnectionClosed();
    }

    /**
     * Receives AP host start, stop and start-error events; onApStart fires only while the proxy is
     * started.
     */
    public interface IApEventListener {
        void onApStart();

        void onApStop();

        void onApStartError();
    }

    /**
     * Notified with the device id when an AP_START event arrives while started.
     */
    public interface ProxyEventListener {
        void onProxyReady(String deviceId);
    }

    private IXmppEventListener xmppEventListener;
    private IApEventListener apEventListener;
    private ProxyEventListener proxyEventListener;

    /**
     * Forwards AP host events unchanged to doDeviceHostEvent.
     */
    private class ApEventListener implements DeviceHost.EventListener {

        @Override
        public void onEvent(DeviceHost deviceHost, DeviceHost.Event event) {
            doDeviceHostEvent(deviceHost, event);
        }

    }

    /**
     * Forwards BP host events unchanged to doDeviceHostEvent.
     */
    private class BpEventListener implements DeviceHost.EventListener {

        @Override
        public void onEvent(DeviceHost deviceHost, DeviceHost.Event event) {
            doDeviceHostEvent(deviceHost, event);
        }

    }

    private class BjEventListener implements DeviceHost.EventListener {

        @Override
        public void onEvent(DeviceHost deviceHost, DeviceHost.Event event) {
            doDeviceHostEvent(deviceHost, event);
        }

    }

    /**
     * Forwards each downloader callback to mListener. Start, per-file finish, cancel and failure
     * are first reported to the sender through mDownloadHost.
     */
    private class ProxyDownLoadListener implements Downloader.Listener {

        @Override
        public void onDownloadPrepare(List<FileInfo> fileInfoList) {
            if (mListener != null) {
                mListener.onDownloadPrepare(fileInfoList);
            }
        }

        @Override
        public void onDownloadStart(int index, String path, long size) {
            // The status is sent whether or not mListener is set, and before the client is
            // notified.
            sendStartDownloadMsg();

            if (mListener != null) {
                mListener.onDownloadStart(index, path, size);
            }
        }

        @Override
        public void onDownloadFinished() {
            if (mListener != null) {
                mListener.onDownloadFinished();
            }
        }

        @Override
        public void onDownloadPerFileFinished() {
            sendFinishPerFileDownloadMsg();

            if (mListener != null) {
                mListener.onDownloadPerFileFinished();
            }
        }

        @Override
        public void onPreviewFileDownloadFinished(String path) {
            if (mListener != null) {
                mListener.onPreviewFileDownloadFinished(path);
            }
        }

        @Override
        public void onDownloadCancelled() {
            // The cancel status is sent here as well as in cancelDownload, so a cancellation
            // started through that method may report twice if the downloader then calls back.
            sendCancelDownloadMsg();
            if (mListener != null) {
                mListener.onDownloadCancelled();
            }
        }

        @Override
        public void onDownloadFailed() {
            // The failure is reported to the sender before the client sees it.
            sendFailDownloadMsg();
            if (mListener != null) {
                mListener.onDownloadFailed();
            }
        }

        @Override
        public void onDownloadUpdate(int index, long fileFinished, long totalFinished, long speed) {
            if (mListener != null) {
                mListener.onDownloadUpdate(index, fileFinished, totalFinished, speed);
            }
        }
    }

}
