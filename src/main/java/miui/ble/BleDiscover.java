/*
 * Declares discovery of hosts. After start, the listener hears of found hosts with signal
 * strength, capabilities, account and device id, of signal updates, and of losses, until stop.
 */
package miui.ble;

import android.bluetooth.BluetoothDevice;

import miui.common.DeviceCapabilities;

/**
 * Scans BLE advertising for receiving hosts.
 */
public interface BleDiscover {
    interface Listener {
        void onDeviceFound(BluetoothDevice device, int rssi, DeviceCapabilities capabilities, String account, String deviceId);

        void onDeviceUpdate(BluetoothDevice device, int rssi);

        void onDeviceLost(BluetoothDevice device);
    }

    void start(Listener listener);

    void stop();
}
