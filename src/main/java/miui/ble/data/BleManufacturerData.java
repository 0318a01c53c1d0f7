/*
 * Encodes and checks a 2-byte manufacturer payload that holds a version byte and a device type
 * byte, both 1. getData builds and caches the bytes. parse caches whatever it is given and accepts
 * it only when both bytes match.
 */
package miui.ble.data;

import android.util.Log;

public class BleManufacturerData {

    private static final String TAG = BleAdvertiseData.class.getSimpleName();
    public static final byte VERSION = 1;
    public static final byte MIPHONE = 1;
    private static final int DEVICE_VERSION_LENGTH = 1;
    private static final int DEVICE_TYPE_LENGTH = 1;
    private static final int DATA_LENGTH = DEVICE_VERSION_LENGTH + DEVICE_TYPE_LENGTH;

    /**
     * Reached only through getId and setId. It starts at 1234 and plays no part in the encoded
     * bytes.
     */
    private int id;
    private byte[] data;

    public BleManufacturerData() {
        id = 1234;
        data = null;
    }
    
    public boolean parse(byte[] data) {
        this.data = data;
        if (data.length != DATA_LENGTH) {
            Log.d(TAG, "length invalid");
            return false;
        }
        if (data[0] != VERSION || data[1] != MIPHONE) {
            return false;
        }
        return true;
    }

    public byte[] getData() {
        if (data != null) {
            return data;
        }
        try {
            data = new byte[DATA_LENGTH];
            data[0] = VERSION;
            data[1] = MIPHONE;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return data;
    }
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
}
