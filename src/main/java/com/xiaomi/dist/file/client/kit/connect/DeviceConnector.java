/*
 * Tracks one device's connection to the remote service as a DISCONNECTED, CONNECTING, CONNECTED
 * state machine and fans each outcome out to the listeners waiting on it. The first connect from
 * DISCONNECTED sends the remote connect through DistClientServiceExecutor. Later callers join the
 * listener set, and callers arriving after success are answered at once. Results come back on the
 * ConnectionListener binder stub. Every state move uses compare-and-set, so each transition is
 * acted on once. A failure or release empties the listener set, and the client handle is set on
 * success and cleared on any disconnect.
 */
package com.xiaomi.dist.file.client.kit.connect;

import android.os.RemoteException;

import com.xiaomi.dist.file.client.common.IConnectionListener;
import com.xiaomi.dist.file.client.kit.bind.DistClientServiceExecutor;
import com.xiaomi.dist.file.client.kit.listener.DFSConnectionListener;
import com.xiaomi.dist.file.client.kit.manager.DistFileClientImpl;
import com.xiaomi.dist.file.client.kit.manager.IDistFileClient;
import com.xiaomi.dist.utils.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Device Connector
 */
public class DeviceConnector {
    private static final String TAG = "DeviceConnector";

    /**
     * Copy-on-write, so each notify loop walks a snapshot; the notify methods also lock on the set
     * so that two notify passes do not interleave.
     */
    private final Set<DFSConnectionListener> mListeners = new CopyOnWriteArraySet<>();

    private final AtomicReference<IDistFileClient> mClientRef = new AtomicReference<>();

    private final AtomicReference<ConnectionState> mConnectionState = new AtomicReference<>(ConnectionState.DISCONNECTED);

    private final String mDeviceId;

    private final ConnectionListener mConnectionListener;

    /**
     * The manager's lock, which it holds around connect and disconnect; a failure is reported
     * under it too, so the manager's removal of this connector comes before another connect.
     */
    private final Object mLock;

    public DeviceConnector(String deviceId, Object lock) {
        mDeviceId = deviceId;
        mLock = lock;
        mConnectionListener = new ConnectionListener();
    }

    /**
     * 连接远程服务
     *
     * @param listener 监听器
     */
    public void connect(DFSConnectionListener listener) {
        Log.d(TAG, "connect");
        // The listener is added before the state is read, so a caller arriving during CONNECTING
        // still hears the outcome. In CONNECTED it stays in the set and will also get the later
        // release.
        mListeners.add(listener);
        ConnectionState state = mConnectionState.get();
        switch (state) {
            case DISCONNECTED:
                // Only the thread that wins this swap starts the remote connect; a loser finds
                // another thread already moved the state to CONNECTING.
                if (mConnectionState.compareAndSet(ConnectionState.DISCONNECTED, ConnectionState.CONNECTING)) {
                    doConnect();
                }
                break;
            case CONNECTING:
                break;
            case CONNECTED:
                listener.onConnectSuccess(mDeviceId, mClientRef.get());
                break;
            default:
                throw new IllegalStateException("Unknown state: " + state.name());
        }
    }

    /**
     * 断开连接远程服务
     */
    public void disconnect() {
        Log.d(TAG, "disconnect");
        handleDisconnect(1101);
    }

    public void handleServiceDisconnected() {
        Log.d(TAG, "handleServiceDisconnected");
        handleDisconnect(1102);
    }

    /**
     * The error callback fires when the environment check fails or the remote call throws, and it
     * reports 1001 whatever code it was given. It takes the manager's lock and reports only if the
     * state is still CONNECTING, so an attempt already ended by a disconnect is not reported
     * twice.
     */
    private void doConnect() {
        DistClientServiceExecutor.getInstance().execute(
                distFileClientKit -> {
                    Log.i(TAG, "do connect core: " + System.currentTimeMillis());
                    distFileClientKit.connect(mDeviceId, mConnectionListener);
                }, (errorCode, errorMessage) -> {
                    synchronized (mLock) {
                        if (mConnectionState.compareAndSet(ConnectionState.CONNECTING, ConnectionState.DISCONNECTED)) {
                            notifyConnectFailed(1001);
                        }
                    }
                });
    }

    /**
     * Clearing the client first means no caller can pick it up once the state drops. For example,
     * a disconnect while CONNECTING gives listeners onConnectFailed(1101), and a remote
     * onConnected that arrives later fails its swap and is only logged. From DISCONNECTED nothing
     * is sent.
     */
    private void handleDisconnect(int disconnectCode) {
        // 先释放客户端
        mClientRef.set(null);
        ConnectionState state = mConnectionState.getAndSet(ConnectionState.DISCONNECTED);
        if (state == ConnectionState.CONNECTED) { // 已连接，通知服务端断开并通知释放
            // Sent without an error listener, so a failure here is only logged.
            DistClientServiceExecutor.getInstance().execute(
                    distFileClientKit -> distFileClientKit.disconnect(mDeviceId));
            notifyConnectRelease(disconnectCode);
        } else if (state == ConnectionState.CONNECTING) { // 正在连接中，通知连接失败
            notifyConnectFailed(disconnectCode);
        }
    }

    private void notifyConnectSuccess() {
        Log.i(TAG, "notifyConnectSuccess");
        synchronized (mListeners) {
            for (DFSConnectionListener listener : mListeners) {
                listener.onConnectSuccess(mDeviceId, mClientRef.get());
            }
        }
    }

    private void notifyConnectFailed(int code) {
        synchronized (mListeners) {
            for (DFSConnectionListener listener : mListeners) {
                listener.onConnectFailed(mDeviceId, code);
            }
            mListeners.clear();
        }
    }

    private void notifyConnectRelease(int code) {
        synchronized (mListeners) {
            for (DFSConnectionListener listener : mListeners) {
                listener.onConnectRelease(mDeviceId, code);
            }
            mListeners.clear();
        }
    }

    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
    }

    private class ConnectionListener extends IConnectionListener.Stub {

        /**
         * Builds a new DistFileClientImpl for each successful connection and stores it before
         * notifying, so listeners and later connect calls get the same handle.
         */
        @Override
        public void onConnected(String deviceId) throws RemoteException {
            Log.i(TAG, "onConnected " + deviceId + ":" + System.currentTimeMillis());
            Log.d(TAG, "state:" + mConnectionState.get());
            if (mConnectionState.compareAndSet(ConnectionState.CONNECTING, ConnectionState.CONNECTED)) {
                IDistFileClient distFileClient = new DistFileClientImpl(deviceId);
                mClientRef.set(distFileClient);
                notifyConnectSuccess();
            } else {
                Log.w(TAG, "Invalid state transition for connect success");
            }
        }

        @Override
        public void onFailed(String deviceId, int errorCode) throws RemoteException {
            Log.i(TAG, "onFailed for " + deviceId + ", code = " + errorCode);
            // Reported under the manager's lock, so the wrapper removes this connector before
            // another connect for the device can reach it.
            synchronized (mLock) {
                if (mConnectionState.compareAndSet(ConnectionState.CONNECTING, ConnectionState.DISCONNECTED)) {
                    notifyConnectFailed(errorCode);
                } else {
                    Log.w(TAG, "Invalid state transition for connect failed");
                }
            }
        }

        @Override
        public void onDisconnected(String deviceId, int errorCode) throws RemoteException {
            Log.i(TAG, "onDisconnected for " + deviceId + ", code = " + errorCode);
            // Only a live connection is released. If a local disconnect got there first, the
            // listeners were already told, and this call is only logged.
            if (!mConnectionState.compareAndSet(ConnectionState.CONNECTED, ConnectionState.DISCONNECTED)) {
                Log.d(TAG, "already disconnected, state = " + mConnectionState.get());
            } else {
                mClientRef.set(null);
                notifyConnectRelease(errorCode);
            }
        }
    }
}
