// Stand-in for the platform's backport of android.bluetooth.le.ScanRecord: wraps the framework class.
package miui.porting.android.bluetooth.le;

import android.os.ParcelUuid;

import java.util.Map;

public final class ScanRecord {
    private final android.bluetooth.le.ScanRecord record;

    private ScanRecord(android.bluetooth.le.ScanRecord record) {
        this.record = record;
    }

    /**
     * Returns null for bytes that are not a valid advertisement.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        android.bluetooth.le.ScanRecord r = android.bluetooth.le.ScanRecord.parseFromBytes(scanRecord);
        return (r == null) ? null : new ScanRecord(r);
    }

    public Map<ParcelUuid, byte[]> getServiceData() {
        return record.getServiceData();
    }
}
