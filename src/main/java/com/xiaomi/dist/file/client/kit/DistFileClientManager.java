/*
 * Process-wide client facade for the remote distributed-file service. Device state events go
 * through one DeviceStateListenerWrapper binder, which forwards them to whichever callback is
 * currently set. The filter and a flag are remembered so the callback given to
 * DistClientServiceExecutor.init can add the listener again. Device and share-path queries each
 * create an AsyncResult, wrap it in a ResultReceiver, hand the remote call to the executor and
 * return the AsyncResult at once. connect and disconnect are passed straight to
 * DeviceConnectorManager.
 */
package com.xiaomi.dist.file.client.kit;

import android.content.Context;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.xiaomi.dist.file.client.common.IDeviceStateListener;
import com.xiaomi.dist.file.client.common.IDistFileClientKit;
import com.xiaomi.dist.file.client.common.model.DeviceFilter;
import com.xiaomi.dist.file.client.common.model.DeviceInfo;
import com.xiaomi.dist.file.client.common.model.PathInfo;
import com.xiaomi.dist.file.client.kit.bind.DistClientServiceExecutor;
import com.xiaomi.dist.file.client.kit.connect.DeviceConnectorManager;
import com.xiaomi.dist.file.client.kit.listener.DFSConnectionListener;
import com.xiaomi.dist.file.client.kit.manager.IDistFileClientManager;
import com.xiaomi.dist.file.client.kit.result.receiver.ResultReceiverBuilder;
import com.xiaomi.dist.file.client.kit.utils.AsyncResult;
import com.xiaomi.dist.utils.Log;

import java.util.List;
import java.util.Objects;

/**
 * DistFileClient 管理器
 *
 */
public class DistFileClientManager implements IDistFileClientManager {
    private static final String TAG = "DistFileClientManager";

    /**
     * Static so the lazily built singleton can read it. Every getInstance call sets it, but only
     * the value present when SingletonHolder first loads reaches the constructor.
     */
    private static Context mContext;
    private final DeviceConnectorManager mConnectorManager;
    private final DeviceStateListenerWrapper mDeviceStateListenerWrapper;
    /**
     * True between a register and the next unregister. The init callback and the queued unregister
     * task read it to decide whether to add the listener again or to unbind.
     */
    private boolean needRegisterDeviceStateListener = false;
    private DeviceFilter mDeviceFilter;

    private DistFileClientManager(Context context) {
        this.mDeviceStateListenerWrapper = new DeviceStateListenerWrapper();
        this.mConnectorManager = DeviceConnectorManager.getInstance();
        // The callback re-adds the listener only while a registration is active. It reuses the
        // stored filter and the same wrapper, so the caller's listener keeps receiving events
        // without calling register again.
        DistClientServiceExecutor.getInstance().init(context, () -> {
            if (needRegisterDeviceStateListener) {
                // 服务重启后重新注册设备状态监听
                DistClientServiceExecutor.getInstance().execute(kit -> {
                    kit.addDeviceStateListener(mDeviceFilter, mDeviceStateListenerWrapper);
                });
            }
        });
    }

    public static IDistFileClientManager getInstance(Context context) {
        // The application context is kept instead of the caller's, so the long-lived singleton
        // holds no shorter-lived component. The holder class is loaded on first access, so
        // construction is lazy and happens once.
        mContext = context.getApplicationContext();
        return DistFileClientManager.SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final IDistFileClientManager INSTANCE = new DistFileClientManager(mContext);
    }

    @Override
    public void registerDeviceStateListener(DeviceFilter deviceFilter, IDeviceStateListener iDeviceStateListener) {
        Log.d(TAG, "registerDeviceStateListener");
        Objects.requireNonNull(iDeviceStateListener, "listener is null");
        Objects.requireNonNull(deviceFilter, "deviceFilter is null");
        // The callback is swapped on the existing wrapper rather than a new binder being created,
        // so the remote side always sees one listener object, and a second register replaces the
        // first callback.
        mDeviceStateListenerWrapper.setCallback(iDeviceStateListener);
        mDeviceFilter = deviceFilter;
        DistClientServiceExecutor.getInstance().execute(kit -> {
            kit.addDeviceStateListener(deviceFilter, mDeviceStateListenerWrapper);
        });
        needRegisterDeviceStateListener = true;
    }

    @Override
    public void unRegisterDeviceStateListener() {
        Log.d(TAG, "unRegisterDeviceStateListener");
        // Cleared before the remote removal is queued, so events that still arrive in the meantime
        // are dropped by the wrapper instead of reaching the old listener.
        mDeviceStateListenerWrapper.setCallback(null);
        needRegisterDeviceStateListener = false;
        // The release runs in the same task after the listener removal, so the service is unbound
        // last, and only if no new registration has been made since.
        DistClientServiceExecutor.getInstance().execute(kit -> {
            kit.removeDeviceStateListener(mDeviceStateListenerWrapper);
            if (!needRegisterDeviceStateListener) {
                // 解绑服务
                DistClientServiceExecutor.getInstance().release();
            }
        });
        // Called on the caller's thread, outside the executor task.
        mConnectorManager.handleServiceDisconnected();
    }

    @Override
    public AsyncResult<List<DeviceInfo>> getDeviceList(DeviceFilter deviceFilter) {
        Log.d(TAG, "getDeviceList");
        Objects.requireNonNull(deviceFilter, "deviceFilter is null");
        // The receiver completes result when the service replies; failures the executor reports go
        // to result.error instead.
        AsyncResult<List<DeviceInfo>> result = new AsyncResult<>();
        ResultReceiver receiver = ResultReceiverBuilder.buildListReceiver(result, DeviceInfo.class, "getDeviceList");
        DistClientServiceExecutor.getInstance().execute(
                kit -> kit.getDeviceList(deviceFilter, receiver),
                result::error
        );
        return result;
    }

    @Override
    public AsyncResult<List<PathInfo>> getSharePathInfo(String deviceId) {
        Log.d(TAG, "getSharePathInfo");
        Objects.requireNonNull(deviceId, "remoteDeviceId is null");
        AsyncResult<List<PathInfo>> result = new AsyncResult<>();
        // Same pattern as getDeviceList: the reply goes through the receiver and executor failures
        // go to result.error.
        ResultReceiver receiver = ResultReceiverBuilder.buildListReceiver(result, PathInfo.class, "getSharePathInfo");
        DistClientServiceExecutor.getInstance().execute(
                kit -> kit.getSharePathInfo(deviceId, receiver),
                result::error
        );
        return result;
    }

    @Override
    public void connect(String deviceId, DFSConnectionListener listener) {
        Log.d(TAG, "connect, deviceId = " + deviceId);
        mConnectorManager.connect(deviceId,listener);
    }

    @Override
    public void disconnect(String deviceId) {
        Log.d(TAG, "disconnect, deviceId " + deviceId);
        mConnectorManager.disconnect(deviceId);
    }

    /**
     * Stable binder handed to the remote service. Each event method reads callback once into a
     * local, so a concurrent setCallback(null) between the null check and the call cannot cause a
     * NullPointerException. Events that arrive while no callback is set are only logged.
     */
    private static class DeviceStateListenerWrapper extends IDeviceStateListener.Stub {
        private IDeviceStateListener callback;

        public void setCallback(IDeviceStateListener callback) {
            this.callback = callback;
        }

        @Override
        public void onDeviceOnline(DeviceInfo deviceInfo) throws RemoteException {
            Log.i(TAG, "onDeviceOnline");
            IDeviceStateListener callback = this.callback;
            if (callback != null) {
                callback.onDeviceOnline(deviceInfo);
            }
        }

        @Override
        public void onDeviceChanged(DeviceInfo deviceInfo) throws RemoteException {
            Log.i(TAG, "onDeviceChanged");
            IDeviceStateListener callback = this.callback;
            if (callback != null) {
                callback.onDeviceChanged(deviceInfo);
            }
        }

        @Override
        public void onDeviceOffline(DeviceInfo deviceInfo) throws RemoteException {
            Log.i(TAG, "onDeviceOffline");
            IDeviceStateListener callback = this.callback;
            if (callback != null) {
                callback.onDeviceOffline(deviceInfo);
            }
        }
    }
}
