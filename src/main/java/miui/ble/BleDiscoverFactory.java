/*
 * Hands callers a BleDiscover backed by BleDiscoverImpl; the given Context is not passed on.
 */
package miui.ble;

import android.content.Context;

import miui.ble.impl.BleDiscoverImpl;

public class BleDiscoverFactory {
    /**
     * Every call builds a new instance.
     */
    public static BleDiscover create(Context context) {
        return new BleDiscoverImpl();
    }
}
