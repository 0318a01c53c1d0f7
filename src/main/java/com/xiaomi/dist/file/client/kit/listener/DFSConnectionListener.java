/*
 * Callbacks handed to a connect call that report how the connection to one device turns out. Each
 * call carries the deviceId, so one listener can tell devices apart.
 */
package com.xiaomi.dist.file.client.kit.listener;

import com.xiaomi.dist.file.client.kit.manager.IDistFileClient;

/**
 * Outcome of DistFileClientManager.connect for one device. After a failure or a release the
 * listener hears nothing more for that attempt.
 */
public interface DFSConnectionListener {
    /**
     * The connection is up; distFileClient runs file operations on that device.
     */
    void onConnectSuccess(String deviceId, IDistFileClient distFileClient);

    /**
     * Called instead of onConnectSuccess when the connection cannot be made; errorCode gives the
     * reason.
     */
    void onConnectFailed(String deviceId, int errorCode);

    /**
     * An established connection was closed, by disconnect (1101), by the service going away (1102)
     * or by the remote side.
     */
    void onConnectRelease(String deviceId, int errorCode);
}
