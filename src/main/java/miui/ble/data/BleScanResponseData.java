/*
 * Converts a device id between its decimal string form and a 4-byte little-endian scan response
 * payload. parse derives deviceId from received bytes, and getData builds bytes from the id passed
 * to the constructor. The array is cached in data either way.
 */
package miui.ble.data;

import android.util.Log;

public class BleScanResponseData {

    private static final String TAG = "BleScanResponseData";
    private static final int DATA_LENGTH = 4;

    private byte[] data;
    private String deviceId;

    public BleScanResponseData() {
        data = null;
        deviceId = null;
    }

    public BleScanResponseData(String deviceId) {
        this.data = null;
        this.deviceId = deviceId;
    }

    public boolean parse(byte[] data) {
        this.data = data;
        if (data.length != DATA_LENGTH) {
            Log.d(TAG, "length invalid");
            return false;
        }

        // Uses the same byte order as the account in BleAdvertiseData, so 01 00 00 00 decodes to
        // "1".
        int id = (int) (data[0] & 0xff) +
                (int) ((data[1] & 0xff) << 8) +
                (int) ((data[2] & 0xff) << 16) +
                (int) ((data[3] & 0xff) << 24);
        deviceId = String.format("%d", id);
        return true;
    }

    public byte[] getData() {
        if (data != null) {
            return data;
        }

        // A null id encodes as four zero bytes.
        int id = 0;
        try {
            if (deviceId != null) {
                id = Integer.valueOf(deviceId);
            }
            data = new byte[DATA_LENGTH];
            data[0] = (byte) (id & 0xff);
            data[1] = (byte) ((id >> 8) & 0xff);
            data[2] = (byte) ((id >> 16) & 0xff);
            data[3] = (byte) ((id >> 24) & 0xff);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return data;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
