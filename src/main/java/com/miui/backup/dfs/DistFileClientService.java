/*
 * Manages one connection to a remote file device through the distributed file client library and
 * passes its events on to registered observers. Callers get the singleton and call
 * registerDistFileClientService to create the manager and subscribe to device-state changes. They
 * then set the device id and call initDistFileClientService, which fetches share path info and
 * connects on a worker thread. Connection and device callbacks update shared fields such as
 * mNASisConnected, mDistFileClient and mDeviceInfo, then notify each observer. mInited blocks
 * reconnecting to the same device and is cleared by a new device id or by nasDisconnect.
 */
package com.miui.backup.dfs;

import android.database.Observable;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.miui.backup.BackupApp;
import com.miui.backup.nas.NASBackupUtils;
import com.miui.backup.utils.LogUtils;
import com.xiaomi.dist.file.client.common.IDeviceStateListener;
import com.xiaomi.dist.file.client.common.model.DeviceFilter;
import com.xiaomi.dist.file.client.common.model.DeviceInfo;
import com.xiaomi.dist.file.client.common.model.PathInfo;
import com.xiaomi.dist.file.client.kit.DistFileClientManager;
import com.xiaomi.dist.file.client.kit.listener.DFSConnectionListener;
import com.xiaomi.dist.file.client.kit.manager.IDistFileClient;
import com.xiaomi.dist.file.client.kit.manager.IDistFileClientManager;
import com.xiaomi.dist.file.client.kit.utils.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DistFileClientService extends Observable<IDistFileClientServiceObserver> {
    /**
     * Set true only by onConnectSuccess; cleared by a connect failure, a release, or the current
     * device going offline.
     */
    public boolean mNASisConnected = false;
    public IDistFileClientManager mDistFileClientManager;
    /**
     * Assigned only in onConnectSuccess, so the cancel methods need a successful connection first.
     */
    public IDistFileClient mDistFileClient;
    public String mDeviceId;

    public String mDeviceName;
    public String mTempPath;
    private boolean mInited = false;
    public static final int TYPE_LOCAL = 0;
    public static final int TYPE_PROVIDER = 1;
    public static final int TYPE_AUTO = 2;

    public int mConnectType = TYPE_LOCAL;

    /**
     * Devices reported online; each online event appends an entry with no duplicate check, and a
     * change event removes entries by id.
     */
    private ArrayList<DeviceInfo> mDeviceList = new ArrayList<>();
    /**
     * First share path from the last successful getSharePathInfo call.
     */
    public PathInfo mDeviceInfo;

    private static final String TAG = "DistFileClientService";
    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private DistFileClientService() {
    }

    /**
     * A null id is ignored. Setting a first id, or switching to a different one, clears mInited, so
     * the next initDistFileClientService call connects again.
     */
    public void setDeviceId(String deviceId) {
        if (deviceId == null) {
            LogUtils.e(TAG, "setDeviceId: null");
            return;
        }
        if (!deviceId.equals(mDeviceId)) {
            mInited = false;
        }
        mDeviceId = deviceId;
    }

    /**
     * Passed to every connect call, from initDistFileClientService and from both reconnect
     * methods.
     */
    private DFSConnectionListener mDFSConnectListener = new DFSConnectionListener() {
        public void onConnectSuccess(String id, IDistFileClient distFileClient) {
            LogUtils.d(TAG, "connect successdeviceId: " + id);
            setDeviceId(id);
            mDistFileClient = distFileClient;
            // The local temp path is per device: the shared temp root, a separator, then the id.
            mTempPath = NASBackupUtils.NAS_BACKUP_LOCAL_TEMP_PATH + File.separator + id;
            mNASisConnected = true;
            // Share path info is refreshed on a new thread because getSharePathInfo blocks for up
            // to 5 seconds per attempt; observers are notified without waiting for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getSharePathInfo(1);
                }
            }).start();
            notifyNASConnectSuccess();
        }

        public void onConnectFailed(String id, int error) {
            LogUtils.d(TAG, "connect failed deviceId: " + id + " code: " + error);
            mNASisConnected = false;
            notifyNASConnectFailed();
        }
        public void onConnectRelease(String id, int reason) {
            LogUtils.d(TAG, "connect release deviceId: " + id + " code: " + reason);
            mNASisConnected = false;
            notifyNASConnectRelease();
        }
    };

    private IDeviceStateListener mDeviceStateListener = new IDeviceStateListener.Stub() {

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onDeviceOnline(DeviceInfo deviceInfo) throws RemoteException {
            LogUtils.d(TAG, "onDeviceOnline: " + deviceInfo);
            mDeviceList.add(deviceInfo);
            notifyNASDeviceOnline();
        }

        @Override
        public void onDeviceChanged(DeviceInfo deviceInfo) throws RemoteException {
            LogUtils.d(TAG, "onDeviceChanged");
            final String id = deviceInfo.getDeviceId();
            // Every entry with the changed id is removed and nothing is added back, so a changed
            // device drops out of mDeviceList.
            mDeviceList.removeIf(item -> id.equals(item.getDeviceId()));
            notifyNASDeviceChanged();
        }

        @Override
        public void onDeviceOffline(DeviceInfo deviceInfo) throws RemoteException {
            LogUtils.d(TAG, "device offline");
            // Only the connected flag is cleared, and only for the connected device; mDeviceList keeps the device.
            if (TextUtils.equals(deviceInfo.getDeviceId(), mDeviceId)) {
                mNASisConnected = false;
            }
            notifyNASDeviceOffline();
        }
    };

    /**
     * Holder idiom: INSTANCE is created the first time getInstance touches SingletonHolder, and
     * class initialization ensures it is created only once.
     */
    private static class SingletonHolder {
        private static final DistFileClientService INSTANCE = new DistFileClientService();
    }

    public static DistFileClientService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Must run before the connect and share-path methods, which all use mDistFileClientManager; it
     * then blocks the calling thread for about 500 ms.
     */
    public void registerDistFileClientService() {
        mDistFileClientManager = DistFileClientManager.getInstance(BackupApp.getAppContext());
        DeviceFilter filter = NASBackupUtils.createDeviceFilter();
        mDistFileClientManager.registerDeviceStateListener(filter, mDeviceStateListener);
        LogUtils.d(TAG, "registerDeviceStateListener");
        waitForDeviceInfoReady();
    }

    public void initDistFileClientService() {
        if (mInited) {
            return;
        }
        // Fetching the share path and connecting run on a worker thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mDeviceId == null) {
                    LogUtils.e(TAG, "device id is null");
                    return;
                }
                getSharePathInfo(1);
                mDistFileClientManager.connect(mDeviceId, mDFSConnectListener);
            }
        }).start();
        // mInited is set as soon as the worker starts, not after it connects, so a second call
        // returns even if the worker stopped on a null id or the connect failed. nasDisconnect or
        // a new id resets it.
        mInited = true;
    }

    private void waitForDeviceInfoReady() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "InterruptedException", e);
            Thread.currentThread().interrupt();
        }
    }

    public void nasDeviceReconnect() {
        LogUtils.d(TAG, "nasDeviceReconnect");
        if (mDeviceId == null) {
            LogUtils.e(TAG, "device id is null");
            return;
        }
        mDistFileClientManager.connect(mDeviceId, mDFSConnectListener);
    }

    /**
     * The boolean is only logged; otherwise this behaves like nasDeviceReconnect.
     */
    public void nasDeviceReconnectOnce(boolean time) {
        LogUtils.d(TAG, "nasDeviceReconnect time: " + time);
        if (mDeviceId == null) {
            LogUtils.e(TAG, "device id is null");
            return;
        }
        mDistFileClientManager.connect(mDeviceId, mDFSConnectListener);
    }

    public void nasDisconnect() {
        LogUtils.d(TAG, "nasDisconnect enter");
        // Clears mInited so the next initDistFileClientService connects again; mNASisConnected is
        // not changed here.
        mDistFileClientManager.disconnect(mDeviceId);
        mInited = false;
    }

    public void nasCancelDownLoad(String filePath){
        LogUtils.d(TAG, "cancel download id: " + filePath);
        mDistFileClient.cancelDownload(filePath);
    }

    public void nasCancelUpload(String filePath){
        LogUtils.d(TAG, "cancel upload id: " + filePath);
        mDistFileClient.cancelUpload(filePath);
    }

    /**
     * repeatTimes counts retries after the first attempt, each waiting up to 5000 ms. With 1, a
     * failed or empty result is tried once more, so at most two calls and about 10 seconds. With
     * no device id set, it returns false without calling the manager. On success, only the first
     * PathInfo is stored in mDeviceInfo.
     */
    public boolean getSharePathInfo(int repeatTimes) {
        if (TextUtils.isEmpty(getInstance().mDeviceId)) {
            return false;
        }
        Result result = getInstance().mDistFileClientManager.getSharePathInfo(getInstance().mDeviceId).await(5000L);
        if (result.isSuccess()) {
            List<PathInfo> data = (List<PathInfo>) result.getData();
            if (data == null || data.isEmpty()) {
                if (repeatTimes > 0) {
                    return getSharePathInfo(repeatTimes - 1);
                }
                LogUtils.e(TAG, "data == null or data.isEmpty()");
                return false;
            }
            mDeviceInfo = data.get(0);
            return true;
        } else {
            if (repeatTimes > 0) {
                return getSharePathInfo(repeatTimes - 1);
            }
            LogUtils.e(TAG, "get share path info failed" + result.getErrorCode());
            return false;
        }
    }

    /**
     * The list the notify methods iterate. It is kept alongside the base Observable's own list,
     * and register, unregister and unregisterAll update both.
     */
    private List<IDistFileClientServiceObserver> mDistFileClientServiceObservers = new ArrayList<>();

    @Override
    public void registerObserver(IDistFileClientServiceObserver observer) {
        LogUtils.d(TAG, "registerObserver");
        if (mDistFileClientServiceObservers == null) {
            mDistFileClientServiceObservers = new ArrayList<IDistFileClientServiceObserver>();
        }
        mDistFileClientServiceObservers.add(observer);
        super.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(IDistFileClientServiceObserver observer) {
        LogUtils.d(TAG, "unRegisterObserver");
        mDistFileClientServiceObservers.remove(observer);
        super.unregisterObserver(observer);
    }

    @Override
    public void unregisterAll() {
        mDistFileClientServiceObservers.clear();
        super.unregisterAll();
    }

    /**
     * Each notify method iterates this list while holding its monitor, calling the matching
     * interface method on each observer in registration order.
     */
    private void notifyNASConnectSuccess() {
        synchronized (mDistFileClientServiceObservers) {
            for (IDistFileClientServiceObserver observer : mDistFileClientServiceObservers) {
                observer.notifyConnectSuccess();
            }
        }
    }

    private void notifyNASConnectFailed() {
        synchronized (mDistFileClientServiceObservers) {
            for (IDistFileClientServiceObserver observer : mDistFileClientServiceObservers) {
                observer.notifyConnectFailed();
            }
        }
    }

    private void notifyNASConnectRelease() {
        synchronized (mDistFileClientServiceObservers) {
            for (IDistFileClientServiceObserver observer : mDistFileClientServiceObservers) {
                observer.notifyConnectRelease();
            }
        }
    }

    private void notifyNASDeviceOnline() {
        synchronized (mDistFileClientServiceObservers) {
            for (IDistFileClientServiceObserver observer : mDistFileClientServiceObservers) {
                observer.notifyDeviceOnline();
            }
        }
    }

    private void notifyNASDeviceOffline() {
        synchronized (mDistFileClientServiceObservers) {
            for (IDistFileClientServiceObserver observer : mDistFileClientServiceObservers) {
                observer.notifyDeviceOffline();
            }
        }
    }

    private void notifyNASDeviceChanged() {
        synchronized (mDistFileClientServiceObservers) {
            for (IDistFileClientServiceObserver observer : mDistFileClientServiceObservers) {
                observer.notifyDeviceChanged();
            }
        }
    }
}
