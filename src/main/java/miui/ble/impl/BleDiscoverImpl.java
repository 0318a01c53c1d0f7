/*
 * Turns raw BLE scan results from the BleDiscovery singleton into discovered devices for a
 * BleDiscover listener. A found device is reported only when its scan record has two service-data
 * entries and both parse: advertise data under SERVICEDATA_MIUI and a device id under
 * SERVICEDATA_DEVICEID. Otherwise the device is dropped with at most a log line. Lost devices are
 * passed on, updates are ignored, and stop ends the shared scan.
 */
package miui.ble.impl;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.util.Log;

import miui.ble.BleDiscover;
import miui.ble.data.BleAdvertiseData;
import miui.ble.data.BleScanResponseData;
import miui.ble.impl.discover.BleDiscovery;
import miui.ble.uuid.BleUuidDefinitions;
import miui.porting.android.bluetooth.le.ScanRecord;

public class BleDiscoverImpl implements BleDiscover {

    private static final String TAG = BleDiscoverImpl.class.getSimpleName();

    @Override
    public void start(final Listener listener) {
        BleDiscovery.getInstance().start(new BleDiscovery.Listener() {
            
            // Updates for a device that was already found are not passed on to the listener.
            @Override
            public void onDeviceUpdate(BluetoothDevice device, int rssi, ScanRecord scanRecord) {
            }
            
            @Override
            public void onDeviceLost(BluetoothDevice device) {
                listener.onDeviceLost(device);
            }
            
            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi, ScanRecord scanRecord) {
                if (scanRecord.getServiceData() == null) {
                    return;
                }

                ParcelUuid parcelUuid = new ParcelUuid(BleUuidDefinitions.SERVICEDATA_MIUI);
                if (parcelUuid == null) {
                    return;
                }

                // A record without this key is skipped silently.
                byte[] advertiseData = scanRecord.getServiceData().get(parcelUuid);
                if (advertiseData == null) {
                    return;
                }

                // A new parser is used for each record, because parse keeps the bytes it is given.
                BleAdvertiseData bleAdvertiseData = new BleAdvertiseData();
                if (!bleAdvertiseData.parse(advertiseData)) {
                    Log.d(TAG, "BleAdvertiseData parse failed");
                    return;
                }

                parcelUuid = new ParcelUuid(BleUuidDefinitions.SERVICEDATA_DEVICEID);
                if (parcelUuid == null) {
                    return;
                }

                byte[] scanResponseData = scanRecord.getServiceData().get(parcelUuid);
                if (scanResponseData == null) {
                    return;
                }

                BleScanResponseData bleScanResponseData = new BleScanResponseData();
                if (!bleScanResponseData.parse(scanResponseData)) {
                    Log.d(TAG, "BleScanResponseData parse failed");
                    return;
                }
                
                Log.d(TAG, String.format("onDeviceFound(account: %s, deviceId: %s, address:%s)",
                        bleAdvertiseData.getAccount(), bleScanResponseData.getDeviceId(), device.getAddress()));

                // Capabilities and account come from the advertise payload, and the device id
                // comes from the second payload.
                listener.onDeviceFound(device, rssi, bleAdvertiseData.getCapabilities(),
                        bleAdvertiseData.getAccount(), bleScanResponseData.getDeviceId());
            }
        });
    }

    @Override
    public void stop() {
        BleDiscovery.getInstance().stop();
    }
}
