package com.miui.backup.service;

import com.miui.backup.data.ReceivedFileInfo;
import com.miui.backup.data.TransDeviceInfo;
import com.miui.backup.service.ITransFileServiceListener;

interface ITransFileService {
    void registerTransFileServiceListener(ITransFileServiceListener listener);
    void unregisterTransFileServiceListener(ITransFileServiceListener listener);
    String[] getAppFolders(String packageName);
    void prepareTransItemsSize();
    long getPredictedDataSize(String packageName);
    long getPredictedApkSize(String packageName);
    long getPredictedMediaSize(String packageName);
    void cancelSizeGetter();
    boolean isAppSdDataSizeDone();
    long getAppSdDataSize(String packageName);
    int startAsHost(boolean useMiStat, boolean useCharge);
    boolean isNewVerHost();
    void acceptDevice(in TransDeviceInfo deviceInfo);
    boolean isHost();
    int startAsClient(boolean useMiStat);
    void connectToHost(in TransDeviceInfo deviceInfo);
    boolean isClient();
    int stopAll(int connectionType);
    int addSendingFile(String path);
    ReceivedFileInfo[] getReceivedFiles();
    void abortTrans();
    boolean isConnectedToRemote();
    int getSendingQueueSize();
    TransDeviceInfo getTransDeviceInfo();
    void setTransDeviceInfo(in TransDeviceInfo deviceInfo);
    void pause();
    void delayToSendReceiveFile(long timeToSend);
}
