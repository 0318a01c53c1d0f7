/*
 * Builds the standard Generic Access primary service with read-only device name and appearance
 * characteristics whose values come from the constructor strings. The values are fixed into the
 * characteristics inside buildService. The read and write callbacks, which return an empty array
 * or false, play no part in serving them, and initializeCharacteristic rejects every UUID.
 */
package miui.ble.impl.peripheral.services.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import miui.ble.impl.peripheral.services.BleService;

public class GenericAccessService implements BleService {
    public static final UUID SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_APPEARANCE = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");

    private String deviceName;
    private String appearance;

    /**
     * Appearance is held as a String, so its characteristic receives the string's bytes through
     * setValue(String), the same path as the device name.
     */
    public GenericAccessService(String deviceName, String appearance) {
        this.deviceName = deviceName;
        this.appearance = appearance;
    }

    @Override
    public boolean initializeCharacteristic(UUID uuid, String value) {
        return false;
    }

    @Override
    public boolean initializeCharacteristic(UUID uuid, byte[] value) {
        return false;
    }

    @Override
    public UUID getUuid() {
        return SERVICE;
    }

    @Override
    public BluetoothGattService buildService() {
        BluetoothGattCharacteristic deviceNameCharacteristic = new BluetoothGattCharacteristic(CHAR_DEVICE_NAME,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        deviceNameCharacteristic.setValue(deviceName);

        BluetoothGattCharacteristic appearanceCharacteristic = new BluetoothGattCharacteristic(CHAR_APPEARANCE,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // Each characteristic is given its value before it is added, so the value is already
        // present in the service that buildService returns.
        appearanceCharacteristic.setValue(appearance);

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(deviceNameCharacteristic);
        service.addCharacteristic(appearanceCharacteristic);
        return service;
    }

    @Override
    public byte[] onGetCharacteristic(BluetoothDevice device, int offset, UUID uuid) {
        return new byte[0];
    }

    @Override
    public boolean onSetCharacteristic(BluetoothDevice device, int offset, UUID uuid, byte[] value) {
        return false;
    }
}
