/*
 * Implements the listener callbacks with empty bodies, so a subclass overrides only the events it
 * cares about and the others are ignored.
 */
package com.miui.backup.service;

import android.os.RemoteException;

import com.miui.backup.data.TransDeviceInfo;

import java.util.List;

/**
 * Extends the generated Stub, so an instance can be passed across Binder as a listener object.
 */
public class ITransFileServiceListenerAdapter extends ITransFileServiceListener.Stub {
    @Override
    public void onDevicesChanged(TransDeviceInfo[] deviceInfos) throws RemoteException {

    }

    @Override
    public void onDeviceReady(String deviceId, int port) throws RemoteException {

    }

    @Override
    public void onTransFileProgressChange(int type, int total, String pkg, String title, long totalSize, long size)
            throws RemoteException {

    }

    @Override
    public void onRemoteDeviceConnected() throws RemoteException {

    }

    @Override
    public void onRemoteDeviceDisconnected() throws RemoteException {

    }

    @Override
    public void onConnectFailed(int err) throws RemoteException {

    }

    @Override
    public void onConnectRetied(int count) throws RemoteException {

    }

    @Override
    public void onAppSizeGot(List<TransSizeProgressItem> appSizeList) throws RemoteException {

    }

    @Override
    public void onAppSdDataSizeGot(List<TransSizeProgressItem> appSizeList) throws RemoteException {

    }

    @Override
    public void onMediaSizeGot(List<TransSizeProgressItem> mediaList) throws RemoteException {

    }

    /**
     * Unlike most callbacks here, these two Wi-Fi switch callbacks do not declare RemoteException,
     * so overrides of them cannot throw it either.
     */
    @Override
    public void onSwitchingWifi5G() {

    }

    @Override
    public void onSwitchedWifi5G() {

    }

    @Override
    public void onPredictSizeDone() throws RemoteException {

    }

    @Override
    public void onApStartError() throws RemoteException {

    }

    @Override
    public void onHostApCreated(String ssid) throws RemoteException {

    }
}
