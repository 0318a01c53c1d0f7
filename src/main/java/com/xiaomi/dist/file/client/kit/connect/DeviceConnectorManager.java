/*
 * Keeps at most one DeviceConnector per device id and routes connect, disconnect and service-death
 * events to them. Every change to the map happens while synchronized on the map, which is also
 * handed to each connector as its lock. Each caller's listener is wrapped, so a connect failure or
 * release first removes that device's connector and the next connect starts a fresh one.
 */
package com.xiaomi.dist.file.client.kit.connect;

import com.xiaomi.dist.file.client.kit.listener.DFSConnectionListener;
import com.xiaomi.dist.file.client.kit.manager.IDistFileClient;
import com.xiaomi.dist.utils.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceConnectorManager {
    private static final String TAG = "DeviceConnectorManager";

    private final Map<String, DeviceConnector> mConnectors = new ConcurrentHashMap<>();

    private DeviceConnectorManager() {
    }

    private static class DeviceConnectorManagerHolder {
        private static final DeviceConnectorManager INSTANCE = new DeviceConnectorManager();
    }

    public static DeviceConnectorManager getInstance() {
        return DeviceConnectorManagerHolder.INSTANCE;
    }

    public void connect(String deviceId, DFSConnectionListener listener) {
        if (deviceId == null) {
            Log.e(TAG, "deviceId is null");
            return;
        }
        synchronized (mConnectors) {
            DeviceConnector connector = mConnectors.get(deviceId);
            if (connector == null) {
                // The map itself becomes the connector's lock, so the connector's failure reports
                // serialize with the connect and disconnect calls made here.
                connector = new DeviceConnector(deviceId, mConnectors);
                mConnectors.put(deviceId, connector);
            }
            connector.connect(new DFSConnectionListenerWrapper(listener));
        }
    }

    public void disconnect(String deviceId) {
        if (deviceId == null) {
            Log.e(TAG, "deviceId is null");
            return;
        }
        synchronized (mConnectors) {
            DeviceConnector connector = mConnectors.get(deviceId);
            // An unknown device id, including one whose connector was already removed after a
            // failure or release, is only logged.
            if (connector == null) {
                Log.e(TAG, "");
                return;
            }
            connector.disconnect();
        }
    }

    public void handleServiceDisconnected() {
        synchronized (mConnectors) {
            // A connector that was connecting or connected ends through the wrapper, which removes
            // it from this map during the loop. ConcurrentHashMap's weakly consistent iterator
            // allows that, and the reentrant lock is already held.
            for (DeviceConnector deviceConnector : mConnectors.values()) {
                deviceConnector.handleServiceDisconnected();
            }
        }
    }

    /**
     * Read without the lock, so the answer may be stale by the time it is used.
     */
    public boolean isConnectorEmpty() {
        return mConnectors.isEmpty();
    }

    private class DFSConnectionListenerWrapper implements DFSConnectionListener {
        private final DFSConnectionListener listener;

        public DFSConnectionListenerWrapper(DFSConnectionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConnectSuccess(String deviceId, IDistFileClient distFileClient) {
            listener.onConnectSuccess(deviceId, distFileClient);
        }

        @Override
        public void onConnectFailed(String deviceId, int errorCode) {
            synchronized (mConnectors) {
                mConnectors.remove(deviceId);
            }
            listener.onConnectFailed(deviceId, errorCode);
        }

        @Override
        public void onConnectRelease(String deviceId, int errorCode) {
            synchronized (mConnectors) {
                mConnectors.remove(deviceId);
            }
            listener.onConnectRelease(deviceId, errorCode);
        }
    }
}
