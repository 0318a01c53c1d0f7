package com.miui.backup.service;

import com.miui.backup.data.TransDeviceInfo;
import com.miui.backup.service.TransSizeProgressItem;

interface ITransFileServiceListener {
    void onDevicesChanged(in TransDeviceInfo[] deviceInfos);
    void onDeviceReady(String deviceId, int port);
    void onTransFileProgressChange(int type, int total, String pkg, String title, long totalSize, long size);
    void onRemoteDeviceConnected();
    void onRemoteDeviceDisconnected();
    void onConnectFailed(int err);
    void onConnectRetied(int count);
    void onAppSizeGot(in List<TransSizeProgressItem> appSizeList);
    void onAppSdDataSizeGot(in List<TransSizeProgressItem> appSizeList);
    void onMediaSizeGot(in List<TransSizeProgressItem> mediaList);
    void onSwitchingWifi5G();
    void onSwitchedWifi5G();
    void onPredictSizeDone();
    void onApStartError();
    void onHostApCreated(String ssid);
}
