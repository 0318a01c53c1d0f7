/*
 * Drives the sending side of a file transfer: it discovers nearby receivers, connects to one at a
 * time, sends file-offer requests and relays the receiver's status changes to one registered
 * listener. A single shared instance owns a background handler thread, and opening or closing the
 * transmitter is posted to that thread, which then starts or stops discovery. While one receiver
 * is connected or waiting, further connect requests are put in a queue; finishSend disconnects the
 * current receiver and either connects the next queued one or, once the queue is empty, closes the
 * transmitter, unregisters the progress listener and releases the wake locks.
 */
package rensafen.service.transmitter;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rensafen.api.transmitter.DeviceManipulator;
import rensafen.api.transmitter.FileServer;
import rensafen.api.transmitter.IFileListener;
import rensafen.api.transmitter.TransmitterManager;
import rensafen.api.transmitter.device.xiaomi.FileReceiver;
import rensafen.api.transmitter.device.xiaomi.FileReceiverManager;
import rensafen.service.transmitter.util.SenderFileUtils;
import rensafen.service.utils.WifiAutoJoinUtils;
import rensafen.typedef.receiver.HostInfo;
import rensafen.typedef.transmitter.ObjectQueue;

import miui.wifi.ap.impl.hacker.reflector.WifiManagerReflector;
import miui.xmpp.message.Iq;

public class SenderProxy {
    private static final String TAG = SenderProxy.class.getName();
    /**
     * The one shared instance; it is created on the first getInstance call and never replaced.
     */
    private static SenderProxy sSenderProxy;
    private Context mContext;
    /**
     * Receiver type passed to every startDiscovery call; it is fixed by whichever call created the
     * instance.
     */
    private HostInfo.Type mType;
    /**
     * Receivers that asked to connect while another was busy; finishSend takes them out one at a
     * time.
     */
    private ObjectQueue<FileReceiver> mReceiverQueue;
    /**
     * Set by cancel and cleared by each connect. A connect callback that arrives after cancel
     * checks it and cancels instead of subscribing.
     */
    private boolean mIsCanceled;
    /**
     * File list and local name from the latest connect call; finishSend reuses both when it
     * connects the next queued receiver.
     */
    private List<Uri> mUriList;
    private String mDeviceName;
    /**
     * True once mFileListenerStub has been registered with the file server, so that it is
     * registered at most once until finishSend unregisters it.
     */
    private boolean mIsRegisterListener;
    private String mSaveCachePath;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiWakeLock;
    private IDeviceStatusListener mDeviceStatusListener;
    private DeviceManipulator.DeviceListener mDiscoveryListener;
    private FileServer.FileListener mFileListener;
    /**
     * When false, stopAsync does nothing and the transmitter stays open after a transfer; set
     * through setStopDiscoveryAfterDownload.
     */
    private boolean mCanStopRensaFen = true;

    /**
     * Tracks whether an open has been posted without a later close, so repeated startAsync or
     * stopAsync calls post nothing. It is changed on the caller's thread, before the handler
     * thread runs the message.
     */
    private boolean mIsOpen;
    private RensafenHandler mRensafenHandler;
    /**
     * Message codes handled by RensafenHandler: MSG_OPEN runs startSync and MSG_CLOSE runs
     * stopSync.
     */
    static final int MSG_OPEN = 1;
    static final int MSG_CLOSE = 2;

    private SenderProxy(Context context, HostInfo.Type type) {
        WifiAutoJoinUtils.restoreWifiAutoJoinDisabledByRensaFen(context);

        mContext = context;
        mType = type;

        TransmitterManager.getInstance().initialize(context);
        // The thread is started and never quit, and its looper serves every open and close message
        // for the life of the singleton.
        HandlerThread senderManagerThread = new HandlerThread("senderManager");
        senderManagerThread.start();
        mRensafenHandler = new RensafenHandler(senderManagerThread.getLooper());

        mReceiverQueue = new ObjectQueue<FileReceiver>();
    }

    /**
     * The lock only guards creation. Later calls return the existing instance and ignore both
     * arguments, so the context and type of the first caller stay in use.
     */
    public static SenderProxy getInstance(Context context, HostInfo.Type type) {
        synchronized (SenderProxy.class) {
            if (sSenderProxy == null) {
                sSenderProxy = new SenderProxy(context, type);
            }
        }
        return sSenderProxy;
    }

    public void setDiscoveryListener(DeviceManipulator.DeviceListener listener) {
        mDiscoveryListener = listener;
    }

    public void setFileListener(FileServer.FileListener listener) {
        mFileListener = listener;
    }

    public void setDeviceStatusListener(IDeviceStatusListener listener) {
        mDeviceStatusListener = listener;
    }

    /**
     * Returns the raw queue, so callers that take items out must cast them to FileReceiver, as
     * finishSend does.
     */
    public ObjectQueue getReceiverQueue() {
        return mReceiverQueue;
    }

    public void startDiscovery() {
        Log.d(TAG, "startDiscovery");
        // The result of starting discovery is only logged by mCompletionHandler, and devices found
        // are reported to the discovery listener set at that time.
        TransmitterManager.getManipulator().startDiscovery(mType, mCompletionHandler, mDiscoveryListener);
    }

    public void stopDiscovery() {
        TransmitterManager.getManipulator().stopDiscovery(new DeviceManipulator.CompletionHandler() {
            @Override
            public void onSucceed() {
                Log.d(TAG, "stopDiscovery onSucceed");
            }

            @Override
            public void onFailed(int errCode, String description) {
                Log.d(TAG, String.format(Locale.US, "stopDiscovery onFailed: %d : %s", errCode, description));
            }
        });

        // This runs right after the stop request, without waiting for its callback, so the known
        // receivers are cleared even if stopping fails.
        FileReceiverManager.getInstance().removeAll();
        Log.d(TAG, "stopDiscovery remove all file receiver");
    }

    /**
     * Unsubscribes the same three notification types that subscribe registers, and only logs the
     * outcome.
     */
    public void unsubscribe(final FileReceiver fileReceiver) {
        List<FileReceiver.Receiver.NotificationType> notifications = new ArrayList<FileReceiver.Receiver.NotificationType>();
        notifications.add(FileReceiver.Receiver.NotificationType.ConnectionStatusChanged);
        notifications.add(FileReceiver.Receiver.NotificationType.ReceptionStatusChanged);
        notifications.add(FileReceiver.Receiver.NotificationType.DownloadStatusChanged);
        fileReceiver.myReceiver.unsubscribeNotifications(notifications, new FileReceiver.Receiver.CompletionHandler() {
            @Override
            public void onSucceed() {
                Log.d(TAG, "unsubscribe onSucceed");
            }

            @Override
            public void onFailed(int errCode, String description) {
                Log.d(TAG, String.format(Locale.US, "unsubscribe failed, %d : %s", errCode, description));
            }
        });
    }

    /**
     * Registers for connection, reception and download notifications and turns each change into a
     * call on mDeviceStatusListener. The listener is read when each event arrives, so a listener
     * set later still gets later events.
     */
    public void subscribe(final FileReceiver fileReceiver) {
        List<FileReceiver.Receiver.NotificationType> notifications = new ArrayList<FileReceiver.Receiver.NotificationType>();
        notifications.add(FileReceiver.Receiver.NotificationType.ConnectionStatusChanged);
        notifications.add(FileReceiver.Receiver.NotificationType.ReceptionStatusChanged);
        notifications.add(FileReceiver.Receiver.NotificationType.DownloadStatusChanged);
        fileReceiver.myReceiver.subscribeNotifications(notifications, new FileReceiver.Receiver.CompletionHandler() {
            @Override
            public void onSucceed() {
                Log.d(TAG, "subscribe onSucceed");
            }

            @Override
            public void onFailed(int errCode, String description) {
                Log.d(TAG, "subscribe onFailed");
            }
        }, new FileReceiver.Receiver.PropertyNotificationListener() {
            @Override
            public void onConnectionStatusChanged(FileReceiver.Receiver.ConnectionStatus oldValue, FileReceiver.Receiver.ConnectionStatus currentValue) {
                Log.d(TAG, "onConnectionStatusChanged: " + currentValue.getValue());
                // Every connection change is reported; a change to V_Disconnected also triggers
                // onDisConnected, so the listener gets two calls for that case.
                if (mDeviceStatusListener != null) {
                    mDeviceStatusListener.onConnectionStatusChanged(fileReceiver);
                }
                if (mDeviceStatusListener != null && currentValue == FileReceiver.Receiver.ConnectionStatus.V_Disconnected) {
                    mDeviceStatusListener.onDisConnected(fileReceiver);
                }
            }

            @Override
            public void onReceptionStatusChanged(FileReceiver.Receiver.ReceptionStatus oldValue, FileReceiver.Receiver.ReceptionStatus currentValue) {
                Log.d(TAG, "onReceptionStatusChanged: " + currentValue.getValue());
                // Only accept, reject, kick-off and insufficient-storage are passed on; any other
                // reception status is just logged.
                switch (currentValue) {
                    case V_Accept:
                        if (mDeviceStatusListener != null) {
                            mDeviceStatusListener.onSendRequested(fileReceiver);
                        }
                        break;
                    case V_Reject:
                        if (mDeviceStatusListener != null) {
                            mDeviceStatusListener.onSendRejected(fileReceiver);
                        }
                        break;
                    case V_RejectKickOff:
                        if (mDeviceStatusListener != null) {
                            mDeviceStatusListener.onSendKickedOff(fileReceiver);
                        }
                        break;
                    case V_InsufficientStorage:
                        if (mDeviceStatusListener != null) {
                            mDeviceStatusListener.onSendNoSpace(fileReceiver);
                        }
                        break;
                }
            }

            @Override
            public void onDownloadStatusChanged(FileReceiver.Receiver.DownloadStatus oldValue, FileReceiver.Receiver.DownloadStatus currentValue) {
                Log.d(TAG, "onDownloadStatusChanged:" + currentValue.getValue());
                switch (currentValue) {
                    case V_Downloading:
                        if (mDeviceStatusListener != null) {
                            mDeviceStatusListener.onSendFileDownloading(fileReceiver);
                        }
                        break;
                    case V_DownloadPerFileFinished: {
                        if (mDeviceStatusListener != null) {
                            mDeviceStatusListener.onSendFileDownloaded(fileReceiver);
                        }
                        // After each file is received, the latest file is withdrawn from the file
                        // server. An empty or null name is skipped.
                        final String removeFile = fileReceiver.getReceiveData().getLatestFile();
                        if (!TextUtils.isEmpty(removeFile)) {
                            TransmitterManager.getFileServer().removeFile(removeFile);
                        }
                    }
                    break;
                    case V_DownloadFinished:
                        if (mDeviceStatusListener != null) {
                            mDeviceStatusListener.onSendProcessFinished(fileReceiver);
                        }
                        break;
                    case V_DownloadFailed:
                        if (mDeviceStatusListener != null) {
                            mDeviceStatusListener.onSendFileFailed(fileReceiver);
                        }
                        break;
                    case V_DownloadCancelled:
                        if (mDeviceStatusListener != null) {
                            mDeviceStatusListener.onSendProcessCancel(fileReceiver);
                        }
                        break;

                }
            }
        });
    }

    /**
     * Returns true only when the connect request was issued and the receiver's connect returned 0.
     * It returns false when the device is already the connected one, when the id is unknown, or
     * when the receiver was put in the wait queue. The list of files and the name are stored even
     * in those cases.
     */
    public boolean connect(String deviceId, List<Uri> sendFileUris, String localName) {
        Log.d(TAG, "connect");
        boolean result = false;
        mIsCanceled = false;
        mUriList = sendFileUris;
        mDeviceName = localName;

        if (!FileReceiverManager.getInstance().isConnectedDevice(deviceId)) {
            final FileReceiver fileReceiver = FileReceiverManager.getInstance().getFileReceiver(deviceId);
            if (fileReceiver == null) {
                return result;
            }
            // Clears the statuses and receive data left by any earlier session, so a receiver
            // taken from the queue starts fresh.
            fileReceiver.myReceiver.setConnectionStatus(FileReceiver.Receiver.ConnectionStatus.undefined);
            fileReceiver.myReceiver.setDownloadStatus(FileReceiver.Receiver.DownloadStatus.undefined);
            fileReceiver.myReceiver.setReceptionStatus(FileReceiver.Receiver.ReceptionStatus.undefined);
            fileReceiver.getReceiveData().reset();

            // Another device is connected or waiting: queue this one
            if (FileReceiverManager.getInstance().getConnectedDevice() != null ||
                    FileReceiverManager.getInstance().getWaitConnectedDevice() != null) {
                // For example, while receiver A is connected, connect for B marks B V_InWaitQueue
                // and adds it to the queue once, even if it is requested twice. B is connected
                // later by finishSend.
                fileReceiver.myReceiver.setConnectionStatus(FileReceiver.Receiver.ConnectionStatus.V_InWaitQueue);
                if (!mReceiverQueue.contains(fileReceiver)) {
                    mReceiverQueue.inQueue(fileReceiver);
                }
                if (mDeviceStatusListener != null) {
                    mDeviceStatusListener.onConnectionStatusChanged(fileReceiver);
                }
                return result;
            }

            // The name is copied to a final local so that the callback can pass it to cancel.
            final String deviceName = localName;
            fileReceiver.myReceiver.setConnectionStatus(FileReceiver.Receiver.ConnectionStatus.V_WaitConnect);

            int ret = fileReceiver.myReceiver.connect(new FileReceiver.Receiver.connect_CompletedHandler() {
                @Override
                public void onSucceed() {
                    Log.d(TAG, "connect onSucceed");
                    // cancel may run after connect was issued but before it completed; in that
                    // case the new link is torn down at once instead of being subscribed.
                    if (mIsCanceled) {
                        Log.d(TAG, "cancel");
                        cancel(deviceName);
                    } else {
                        subscribe(fileReceiver);
                        Log.d(TAG, "start file server if necessary");
                        // The file server is started only after a successful connect, so the
                        // receiver can fetch files from it.
                        TransmitterManager.getFileServer().start();
                        if (mDeviceStatusListener != null) {
                            mDeviceStatusListener.onConnected(fileReceiver);
                        }
                    }
                }

                @Override
                public void onFailed(int errCode, String description) {
                    Log.d(TAG, "connect onFailed " + description);
                    if (mDeviceStatusListener != null) {
                        mDeviceStatusListener.onDisConnected(fileReceiver);
                    }
                }
            });

            // Fires right after the request is issued, so the listener sees V_WaitConnect before
            // the callback's outcome.
            if (mDeviceStatusListener != null) {
                mDeviceStatusListener.onConnectionStatusChanged(fileReceiver);
            }
            Log.d(TAG, String.format(Locale.US, "connect: %d", ret));
            result = (ret == 0) ? true : false;

        }
        return result;
    }

    /**
     * Connects without a file list. If this connection later leads to finishSend connecting a
     * queued receiver, that connect gets a null list.
     */
    public void connect(String deviceId, String localName) {
        connect(deviceId, null, localName);
    }

    /**
     * Either callback ends in onDisConnected, so the listener is told the receiver is gone even
     * when disconnecting fails. The status is cleared to undefined before the request.
     */
    public void disconnect(final String deviceId) {
        final FileReceiver fileReceiver = FileReceiverManager.getInstance().getFileReceiver(deviceId);
        fileReceiver.myReceiver.setConnectionStatus(FileReceiver.Receiver.ConnectionStatus.undefined);
        int ret = fileReceiver.myReceiver.disconnect(new FileReceiver.Receiver.disconnect_CompletedHandler() {
            @Override
            public void onSucceed() {

                unsubscribe(fileReceiver);
                fileReceiver.getReceiveData().reset();
                if (mDeviceStatusListener != null) {
                    mDeviceStatusListener.onDisConnected(fileReceiver);
                }

            }

            @Override
            public void onFailed(int errCode, String description) {
                Log.d(TAG, "disconnect fail:" + description);
                if (mDeviceStatusListener != null) {
                    mDeviceStatusListener.onDisConnected(fileReceiver);
                }
            }
        });
        if (mDeviceStatusListener != null) {
            mDeviceStatusListener.onConnectionStatusChanged(fileReceiver);
        }
        Log.d(TAG, String.format(Locale.US, "disconnect: %d", ret));
    }

    /**
     * Stops the whole session: it empties the queue, resets any waiting receiver, and when a
     * receiver is connected, sends it a cancel request. If nothing is connected, it only posts a
     * close of the transmitter.
     */
    public void cancel(final String deviceName) {
        Log.d(TAG, "sender cancel");
        mIsCanceled = true;
        mReceiverQueue.clear();
        FileReceiver waitFileReceiver = FileReceiverManager.getInstance().getWaitConnectedDevice();
        if (waitFileReceiver != null) {
            waitFileReceiver.myReceiver.setConnectionStatus(FileReceiver.Receiver.ConnectionStatus.undefined);
            if (mDeviceStatusListener != null) {
                mDeviceStatusListener.onConnectionStatusChanged(waitFileReceiver);
            }
        }

        FileReceiver fileReceiver = FileReceiverManager.getInstance().getConnectedDevice();
        if (fileReceiver == null) {
            Log.d(TAG, "connect device is null");
            stopAsync();
            return;
        }

        Iq iq = new Iq();
        iq.setType(Iq.Type.Set);
        iq.setXmlns("http://www.xiaomi.com/rensafen");
        iq.setAction("cancel_sending");
        iq.setFrom(deviceName);

        // If the cancel request is sent, the server is stopped, the receiver disconnected and the
        // transmitter closed before finishSend runs. finishSend repeats the disconnect and server
        // stop, and because mIsCanceled is set, it empties the queue instead of moving on.
        fileReceiver.myReceiver.send(iq.toString(), new FileReceiver.Receiver.send_CompletedHandler() {
            @Override
            public void onSucceed() {
                Log.d(TAG, "cancel send ok");
                TransmitterManager.getFileServer().stop();
                disconnect();
                stopAsync();
                finishSend();
            }

            @Override
            public void onFailed(int errCode, String description) {
                Log.d(TAG, "cancel send failed:" + description);

                finishSend();
            }
        });
        // The download status is marked cancelled locally right away, without waiting for the send
        // callback.
        fileReceiver.myReceiver.setDownloadStatus(FileReceiver.Receiver.DownloadStatus.V_DownloadCancelled);
        if (mDeviceStatusListener != null) {
            mDeviceStatusListener.onConnectionStatusChanged(fileReceiver);
        }
    }

    /**
     * @return 0 on success, 7 if the receiver is unknown or no files could be converted
     */
    public int send(String deviceId, List<Uri> sendFileUris, String deviceName) {
        int ret = 0;
        FileReceiver fileReceiver = FileReceiverManager.getInstance().getFileReceiver(deviceId);
        if (fileReceiver == null) {
            Log.d(TAG, "fileReceiver is null");
            ret = 7;
        } else {
            // The URIs are turned into the request parameter using the cache path set through
            // setSaveCachePath. An empty result makes the private send return 7.
            String paramStr = SenderFileUtils.convertUriToString(fileReceiver, sendFileUris, mSaveCachePath);
            ret = send(deviceId, paramStr, deviceName);
        }
        return ret;
    }

    public void setSaveCachePath(String path) {
        mSaveCachePath = path;
    }

    /**
     * @return 0 on success, 7 if the param is empty or the receiver is unknown,
     * otherwise the result of the receiver's send call
     */
    private int send(String deviceId, String paramStr, String deviceName) {
        Log.d(TAG, "send");
        int ret = 0;
        if (TextUtils.isEmpty(paramStr)) {
            Log.d(TAG, "param is null");
            ret = 7;
        } else {
            FileReceiver fileReceiver = FileReceiverManager.getInstance().getFileReceiver(deviceId);
            if (fileReceiver == null) {
                Log.d(TAG, "fileReceiver is null");
                ret = 7;
            } else {

                Iq iq = new Iq();
                iq.setType(Iq.Type.Set);
                iq.setXmlns("http://www.xiaomi.com/rensafen");
                iq.setAction("send_files");
                iq.setFrom(deviceName);
                iq.setParam(paramStr);

                // The returned code reports whether the request could be issued. The wake locks
                // are taken only later, when the receiver confirms the request in onSucceed.
                ret = fileReceiver.myReceiver.send(iq.toString(), new FileReceiver.Receiver.send_CompletedHandler() {
                    @Override
                    public void onSucceed() {
                        Log.d(TAG, "send ok");
                        acquireWakeLock();
                    }

                    @Override
                    public void onFailed(int errCode, String description) {
                        Log.d(TAG, String.format(Locale.US, "send failed error code(%d), description:%s", errCode, description));
                    }
                });
                // Progress forwarding is registered only after a send that returns 0, and only
                // when a file listener is set; the flag stops it being registered twice.
                if (ret == 0 && !mIsRegisterListener && mFileListener != null) {
                    TransmitterManager.getFileServer().registerListener(mFileListenerStub);
                    mIsRegisterListener = true;
                }
            }
        }

        return ret;
    }

    /**
     * Sends a query request in the same way as send, but takes no wake lock and registers no
     * listener. It returns true only when the receiver's send returned 0.
     */
    public boolean query(String deviceId, String paramStr, String deviceName) {
        boolean ret = false;
        if (TextUtils.isEmpty(paramStr)) {
            Log.d(TAG, "query param is null");
        } else {
            FileReceiver fileReceiver = FileReceiverManager.getInstance().getFileReceiver(deviceId);
            if (fileReceiver == null) {
                Log.d(TAG, "query param fileReceiver null");
            } else {
                Iq iq = new Iq();
                iq.setType(Iq.Type.Set);
                iq.setXmlns("http://www.xiaomi.com/rensafen");
                iq.setAction("query");
                iq.setFrom(deviceName);
                iq.setParam(paramStr);
                int result = fileReceiver.myReceiver.send(iq.toString(), new FileReceiver.Receiver.send_CompletedHandler() {
                    @Override
                    public void onSucceed() {
                        Log.d(TAG, "query send ok");
                    }

                    @Override
                    public void onFailed(int errCode, String description) {
                        Log.d(TAG, String.format(Locale.US, "send failed error code(%d), description:%s", errCode, description));
                    }
                });
                if (result == 0) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Disconnects whichever receiver is connected now; it does nothing if none is.
     */
    private void disconnect() {
        FileReceiver fileReceiver = FileReceiverManager.getInstance().getConnectedDevice();
        if (fileReceiver != null) {
            disconnect(fileReceiver.getDeviceId());
        }
    }

    /**
     * Called after each receiver's session ends. With an empty queue it shuts down the
     * transmitter, the progress listener and the wake locks. Otherwise it connects the next
     * receiver with the stored file list and name.
     */
    public void finishSend() {
        Log.d(TAG, "finishSend");
        disconnect();
        TransmitterManager.getFileServer().stop();
        if (mIsCanceled) {
            getReceiverQueue().clear();
        }
        if (getReceiverQueue().isQueueEmpty()) {
            Log.d(TAG, "isQueueEmpty");
            getReceiverQueue().clear();
            stopAsync();
            if (mIsRegisterListener) {
                mIsRegisterListener = false;
                TransmitterManager.getFileServer().unregisterListener(mFileListenerStub);
            }
            releaseWakeLock();
        } else {
            // Move on to the next queued receiver
            FileReceiver deviceInfo = (FileReceiver) getReceiverQueue().outQueue();
            if (deviceInfo != null) {
                connect(deviceInfo.getDeviceId(), mUriList, mDeviceName);
            }
        }
    }

    public void setStopDiscoveryAfterDownload(boolean can) {
        mCanStopRensaFen = can;
    }

    /**
     * Callbacks for a single receiver's progress, from connecting through the send request, each
     * file download, and the end of the session.
     */
    public interface IDeviceStatusListener {
        void onConnected(FileReceiver fileReceiver);

        void onDisConnected(FileReceiver fileReceiver);

        void onSendRequested(FileReceiver fileReceiver);

        void onSendKickedOff(FileReceiver fileReceiver);

        void onSendNoSpace(FileReceiver fileReceiver);

        void onSendRejected(FileReceiver fileReceiver);

        void onSendFileDownloading(FileReceiver fileReceiver);

        void onSendFileDownloaded(FileReceiver fileReceiver);


        void onSendFileFailed(FileReceiver fileReceiver);

        void onSendProcessCancel(FileReceiver fileReceiver);

        void onSendProcessFinished(FileReceiver fileReceiver);

        void onConnectionStatusChanged(FileReceiver fileReceiver);
    }
    /**
     * Binder callback that the file server calls as bytes are sent. It forwards each report to the
     * file listener set at that moment and drops it if none is set.
     */
    private IFileListener.Stub mFileListenerStub = new IFileListener.Stub() {
        @Override
        public void onSent(String file, long sentBytes, long size, String fromAddress, int port) throws RemoteException {
            if (mFileListener != null) {
                mFileListener.onSent(file, sentBytes, size, fromAddress, port);
            }
        }
    };

    /**
     * Runs on the handler thread. It turns Wi-Fi on first, and discovery starts only when opening
     * returns 0.
     */
    public void startSync() {
        Log.d(TAG, "Rensafen open ...");
        enableWifi();
        if (TransmitterManager.getInstance().open() == 0) {
            Log.d(TAG, "Rensafen open success");
            startDiscovery();
        } else {
            Log.d(TAG, "Rensafen open failed");
        }
    }

    /**
     * Discovery is stopped, and the known receivers cleared, before the transmitter is closed.
     */
    public void stopSync() {
        Log.d(TAG, "Rensafen close ...");
        stopDiscovery();
        if (TransmitterManager.getInstance().close() == 0) {
            Log.d(TAG, "Rensafen close success");
        } else {
            Log.d(TAG, "Rensafen close failed");
        }
    }

    /**
     * Posts an open only when the transmitter is not marked open, so calling this twice opens it
     * once.
     */
    public void startAsync() {
        if (!mIsOpen) {
            mRensafenHandler.sendEmptyMessage(MSG_OPEN);
            mIsOpen = true;
        }
    }

    /**
     * Returns without posting a close when stopping after downloads is disabled or the transmitter
     * is not marked open.
     */
    public void stopAsync() {
        if (!(mCanStopRensaFen && mIsOpen)) {
            return;
        }
        mRensafenHandler.sendEmptyMessage(MSG_CLOSE);
        mIsOpen = false;
    }

    /**
     * Runs open and close on the background looper, so the calls they make do not block the
     * caller's thread.
     */
    class RensafenHandler extends Handler {

        public RensafenHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OPEN:
                    startSync();
                    break;
                case MSG_CLOSE:
                    stopSync();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each lock is created and acquired only when its field is null, so repeated calls during one
     * session hold each lock once. Because both are reference counted, a second acquire would need
     * a second release.
     */
    public void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sender");
            mWakeLock.setReferenceCounted(true);
            mWakeLock.acquire();
        }
        if (mWifiWakeLock == null) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mWifiWakeLock = wifiManager.createWifiLock("sender");
            mWifiWakeLock.setReferenceCounted(true);
            mWifiWakeLock.acquire();
        }
    }

    /**
     * Each lock is released once and its field cleared, so the next acquireWakeLock creates a new
     * one. A lock that is not held is left as it is.
     */
    public void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
        if (mWifiWakeLock != null && mWifiWakeLock.isHeld()) {
            mWifiWakeLock.release();
            mWifiWakeLock = null;
        }
    }

    private void enableWifi() {
        WifiManager wfm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wfm.setWifiEnabled(true);
        // On API 23 and lower, the Wi-Fi access point is also switched off through the reflector,
        // with a null configuration.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            WifiManagerReflector.setWifiApEnabled(wfm, null, false);

    }

    /**
     * Shared by every startDiscovery call; it only logs whether discovery started.
     */
    private DeviceManipulator.CompletionHandler mCompletionHandler = new DeviceManipulator.CompletionHandler() {
        @Override
        public void onSucceed() {
            Log.d(TAG, "startDiscovery onSucceed");
        }

        @Override
        public void onFailed(int errCode, String description) {
            Log.d(TAG, String.format(Locale.US, "startDiscovery onFailed: %d : %s", errCode, description));
        }
    };
}
