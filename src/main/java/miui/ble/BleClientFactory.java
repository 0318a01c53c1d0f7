/*
 * Hands callers a BleClient backed by BleClientImpl, built from the given Context.
 */
package miui.ble;

import android.content.Context;

import miui.ble.impl.BleClientImpl;

public class BleClientFactory {
    /**
     * Every call builds a new instance.
     */
    public static BleClient create(Context context) {
        return new BleClientImpl(context);
    }
}
