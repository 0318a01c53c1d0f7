/*
 * Hands out the process-wide P2pGc taken from P2pGcImpl.getInstance for a given Context.
 */
package miui.wifi.p2p;

import android.content.Context;

import miui.wifi.p2p.impl.P2pGcImpl;

public class P2pGcGactory {
    /**
     * The group client is process-wide; every call returns the same one.
     */
    public static P2pGc create(Context context) {
        return P2pGcImpl.getInstance(context);
    }
}
