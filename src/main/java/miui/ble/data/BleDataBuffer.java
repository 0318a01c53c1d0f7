/*
 * Reassembles a message that arrives in chunks, where the first chunk starts with a 2-byte
 * little-endian length. getBytesStartWithLength builds such a framed message for sending. put
 * gathers received chunks until the declared length is reached, and then isReadable and getData
 * expose the message. clear must be called before the buffer accepts the next message.
 */
package miui.ble.data;

import android.util.Log;

public class BleDataBuffer {
    private static final String TAG = BleDataBuffer.class.getSimpleName();
    private static final int LENGTH_SIZE = 2;

    private boolean readable;
    private byte[] buffer;
    private int length;
    private int received;

    /**
     * Puts the payload length first, low byte first, so a 300-byte payload gets the prefix 2C 01.
     * The prefix holds lengths only up to 65535.
     */
    public static byte[] getBytesStartWithLength(byte[] orig) {
        int origLength = orig.length;
        byte[] length = new byte[] {
            (byte) (origLength & 0xff),
            (byte) ((origLength >> 8) & 0xff)
        };

        byte[] destBytes = new byte[origLength + LENGTH_SIZE];
        System.arraycopy(length, 0, destBytes, 0, LENGTH_SIZE);
        System.arraycopy(orig, 0, destBytes, LENGTH_SIZE, origLength);
        return destBytes;
    }

    /**
     * length == 0 means no chunk has been taken yet, so the first call reads the prefix and
     * allocates the buffer, and later calls append at received. For example, a declared length of
     * 300 with a 20-byte first chunk stores 18 bytes. Bytes past the declared length in the last
     * chunk are dropped.
     */
    public boolean put(byte[] data, int offset) {
        if (readable) {
            Log.d(TAG, "put error: readable is true");
            return false;
        }

        if (data.length < LENGTH_SIZE && this.length == 0) {
            Log.d(TAG, String.format("put error: first data.length < %d", LENGTH_SIZE));
            return false;
        }

        int startIndex = 0;
        int receivedSize = data.length;
        if (this.length == 0) {
            this.length = getBytesLength(data);
            // A declared length of zero is refused, because 0 also marks that no header has been
            // read.
            if (this.length == 0) {
                Log.d(TAG, "put error: getBytesLength is 0");
                return false;
            }
            buffer = new byte[this.length];
            startIndex = 2;
            receivedSize -= 2;
        }

        int shouldReceivedSize = this.length - received;
        if (receivedSize >= shouldReceivedSize) {
            receivedSize = shouldReceivedSize;
        }

        System.arraycopy(data, startIndex, buffer, received, receivedSize);
        received = received + receivedSize;
        Log.d(TAG, String.format("length: %d, received: %d", this.length, received));
        // Once the buffer is full, later put calls fail until clear resets the state.
        readable = (received == this.length);
        return true;
    }

    private int getBytesLength(byte[] data) {
        if (data.length >= LENGTH_SIZE) {
            return (int) ((data[0] & 0xff) + ((data[1] & 0xff) << 8));
        }
        return 0;
    }

    public boolean isReadable() {
        return readable;
    }

    public byte[] getData() {
        return readable ? buffer : null;
    }

    public void clear() {
        readable = false;
        buffer = null;
        length = 0;
        received = 0;
    }

}
