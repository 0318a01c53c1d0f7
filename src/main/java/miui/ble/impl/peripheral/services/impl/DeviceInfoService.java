/*
 * Publishes the standard Bluetooth Device Information service, with UUIDs in the Bluetooth SIG
 * base form, and two read-only characteristics carrying the manufacturer name and model number
 * given to the constructor. The strings are copied into the characteristics only when buildService
 * runs, so the platform answers reads from those stored values. The callbacks here return an empty
 * array or false and do not supply them.
 */
package miui.ble.impl.peripheral.services.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import miui.ble.impl.peripheral.services.BleService;

public class DeviceInfoService implements BleService {
    public static final UUID SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_MODEL_NUMBER_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    private String manufacturerName;
    private String modelNumber;

    /**
     * Both arguments are kept as given and written into their characteristics at build time; the
     * fields have no setters, so a built service keeps the values it was built with.
     */
    public DeviceInfoService(String manufacturerName, String modelNumber) {
        this.manufacturerName = manufacturerName;
        this.modelNumber = modelNumber;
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
        BluetoothGattCharacteristic manufacturerNameCharacteristic = new BluetoothGattCharacteristic(CHAR_MANUFACTURER_NAME,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // setValue(String) stores the string's bytes as the characteristic value before the
        // service is returned.
        manufacturerNameCharacteristic.setValue(manufacturerName);

        BluetoothGattCharacteristic modelNumberCharacteristic = new BluetoothGattCharacteristic(CHAR_MODEL_NUMBER_STRING,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

        modelNumberCharacteristic.setValue(modelNumber);

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(manufacturerNameCharacteristic);
        service.addCharacteristic(modelNumberCharacteristic);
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
