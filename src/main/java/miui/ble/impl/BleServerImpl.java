/*
 * Meets the BleServer interface without running a server. start and stop only log and return 8,
 * getDeviceId returns an empty string, and the notification and status setters only log. The
 * Context passed to the constructor is not kept.
 */
package miui.ble.impl;

import android.content.Context;
import android.util.Log;

import miui.ble.BleServer;
import miui.common.DeviceCapabilities;

public class BleServerImpl implements BleServer {
    private static final String TAG = "BleServerImpl";

    public BleServerImpl(Context context) {
    }

    @Override
    public int start(String deviceId, DeviceCapabilities capabilities, String account,
            Listener listener) {
        Log.d(TAG, "start -> not implemented");
        return 8;
    }

    @Override
    public int stop() {
        Log.d(TAG, "stop -> not implemented");
        return 8;
    }

    @Override
    public String getDeviceId() {
        Log.i(TAG, "getDeviceId -> not implemented");
        return "";
    }

    @Override
    public void doNotifyP2pInvitationResponse(String response) {
        Log.i(TAG, "doNotifyP2pInvitationResponse -> not implemented");
    }

    @Override
    public void setP2pStatus(String status) {
        Log.i(TAG, "setP2pStatus -> not implemented");
    }

}
