/*
 * Encodes and decodes the 7-byte service-data payload sent in BLE advertising. The payload is two
 * 0x55 marker bytes, one capabilities byte, and a 32-bit account number in little-endian order.
 * parse fills the account and the capabilities object from received bytes, and getData builds the
 * bytes from the constructor values. Both cache the array in data, so getData after parse returns
 * the received array unchanged.
 */
package miui.ble.data;

import android.util.Log;

import miui.common.DeviceCapabilities;

public class BleAdvertiseData {

    private static final String TAG = BleAdvertiseData.class.getSimpleName();
    private static final byte FLAG = 0x55;
    private static final int FLAG_LENGTH = 1;
    private static final int CAPS_LENGTH = 1;
    private static final int ACCOUNT_LENGTH = 4;
    private static final int MODE_LENGTH = 1;

    // flag(2)(0x55) + device capabilities(1) + account(4)
    private static final int DATA_LENGTH = 2 * FLAG_LENGTH + CAPS_LENGTH + ACCOUNT_LENGTH;

    private byte[] data = null;
    private DeviceCapabilities capabilities;
    private String account;

    public BleAdvertiseData() {
        capabilities = new DeviceCapabilities();
        account = null;
    }

    public BleAdvertiseData(DeviceCapabilities capabilities, String account) {
        this.capabilities = capabilities;
        this.account = account;
    }

    public boolean parse(byte[] data) {
        this.data = data;
        // The markers, capabilities and account must all be present, and any other length is
        // rejected before any byte is read.
        if (data.length != DATA_LENGTH) {
            Log.d(TAG, "length invalid");
            return false;
        }

        if (data[0] != FLAG || data[1] != FLAG) {
            return false;
        }

        // DeviceCapabilities validates the capabilities byte and also stores its decoded value.
        if (!capabilities.parse(data[2])) {
            Log.d(TAG, "capabilities invliad");
            return false;
        }

        // Little-endian decode: bytes 39 30 00 00 give 0x3039 = 12345. A top byte of 0x80 or more
        // yields a negative account string.
        int id = (int) (data[3] & 0xff) +
                (int) ((data[4] & 0xff) << 8) +
                (int) ((data[5] & 0xff) << 16) +
                (int) ((data[6] & 0xff) << 24);
        account = String.format("%d", id);
        return true;
    }

    public byte[] getData() {
        if (data != null) {
            return data;
        }

        // An empty, null or non-numeric account is encoded as 0 and does not fail.
        int id = 0;
        if (account != null && account.length() != 0) {
            try {
                id = Integer.valueOf(account);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        data = new byte[DATA_LENGTH];
        data[0] = FLAG;
        data[1] = FLAG;
        data[2] = capabilities.toByte();
        data[3] = (byte) (id & 0xff);
        data[4] = (byte) ((id >> 8) & 0xff);
        data[5] = (byte) ((id >> 16) & 0xff);
        data[6] = (byte) ((id >> 24) & 0xff);
        return data;
    }

    public String getAccount() {
        return account;
    }

    public DeviceCapabilities getCapabilities() {
        return capabilities;
    }
}
