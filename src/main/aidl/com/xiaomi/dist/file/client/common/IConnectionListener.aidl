package com.xiaomi.dist.file.client.common;

// Outcome of a connect request to one remote device.
oneway interface IConnectionListener {
    void onConnected(String deviceId);

    void onFailed(String deviceId, int errorCode);

    void onDisconnected(String deviceId, int errorCode);
}
