/*
 * Hands callers a BleServer backed by BleServerImpl, built from the given Context.
 */
package miui.ble;

import android.content.Context;

import miui.ble.impl.BleServerImpl;

public class BleServerFactory {
    /**
     * Every call builds a new instance.
     */
    public static BleServer create(Context context) {
        return new BleServerImpl(context);
    }
}
