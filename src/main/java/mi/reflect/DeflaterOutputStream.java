/*
 * Creates a java.util.zip.DeflaterOutputStream by reflection through its three-argument
 * constructor that takes a sync-flush flag, logging any failure and returning null instead.
 */
package mi.reflect;

import com.miui.backup.utils.LogUtils;

import java.io.OutputStream;
import java.util.zip.Deflater;

public class DeflaterOutputStream {
    private static final String TAG = "Backup:DeflaterOutputStream";

    public static java.util.zip.DeflaterOutputStream newInstance(OutputStream outputStream, Deflater deflater, boolean synFlush) {
        java.util.zip.DeflaterOutputStream result = null;
        try {
            // When synFlush is true, flush() on the resulting stream sync-flushes the deflater
            // before flushing the underlying stream.
            result = java.util.zip.DeflaterOutputStream.class
                    .getConstructor(OutputStream.class, Deflater.class, boolean.class)
                    .newInstance(outputStream, deflater, synFlush);
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception", e);
        }
        // Null after any lookup or construction exception, so callers must check it.
        return result;
    }
}
