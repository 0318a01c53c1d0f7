package com.xiaomi.dist.file.client.common;

import com.xiaomi.dist.file.client.common.model.DeviceInfo;

// Devices matching the registered filter coming, changing and going.
oneway interface IDeviceStateListener {
    void onDeviceOnline(in DeviceInfo deviceInfo);

    void onDeviceChanged(in DeviceInfo deviceInfo);

    void onDeviceOffline(in DeviceInfo deviceInfo);
}
