/*
 * Builds a fresh P2pGoImpl on each call, so each caller owns the group owner it creates.
 */
package miui.wifi.p2p;

import android.content.Context;

import miui.wifi.p2p.impl.P2pGoImpl;

public class P2pGoFactory {
    /**
     * Every call builds a new group owner; doInitialize creates its group.
     */
    public static P2pGo create(Context context) {
        return new P2pGoImpl(context);
    }
}
