/*
 * Callbacks that DistFileClientService sends to each registered observer on connection and
 * device-state events.
 */
package com.miui.backup.dfs;

public interface IDistFileClientServiceObserver {
    void notifyConnectSuccess();
    void notifyConnectFailed();
    void notifyConnectRelease();
    void notifyDeviceOnline();
    void notifyDeviceOffline();
    void notifyDeviceChanged();
}
