/*
 * Client-side contract: register a device listener, query devices and their share paths, then
 * connect to one device to get an IDistFileClient through a DFSConnectionListener. Queries return
 * an AsyncResult, so their answers arrive later rather than as return values.
 */
package com.xiaomi.dist.file.client.kit.manager;

import com.xiaomi.dist.file.client.common.IDeviceStateListener;
import com.xiaomi.dist.file.client.common.model.DeviceFilter;
import com.xiaomi.dist.file.client.common.model.DeviceInfo;
import com.xiaomi.dist.file.client.common.model.PathInfo;
import com.xiaomi.dist.file.client.kit.listener.DFSConnectionListener;
import com.xiaomi.dist.file.client.kit.utils.AsyncResult;

import java.util.List;

/**
 * Entry point of the dist file client: device discovery, share paths and connections.
 */
public interface IDistFileClientManager {
    /**
     * Only one listener is active at a time; a new registration replaces the previous one.
     */
    void registerDeviceStateListener(DeviceFilter deviceFilter, IDeviceStateListener iDeviceStateListener);

    /**
     * Also drops every device connection and unbinds the service.
     */
    void unRegisterDeviceStateListener();

    /**
     * The list arrives through the AsyncResult; the filter narrows which devices are reported.
     */
    AsyncResult<List<DeviceInfo>> getDeviceList(DeviceFilter deviceFilter);

    AsyncResult<List<PathInfo>> getSharePathInfo(String deviceId);

    /**
     * Nothing is returned; success, failure and later release are reported to listener.
     */
    void connect(String deviceId, DFSConnectionListener listener);

    /**
     * Closing an established connection is reported to its listener through onConnectRelease with
     * code 1101.
     */
    void disconnect(String deviceId);
}
