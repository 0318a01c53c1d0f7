/*
 * Enumerates P2P connection states, including the transitional connecting and disconnecting
 * phases.
 */
package miui.wifi.p2p.listener;

public enum P2pConnectionStatus {
    UNDEFINED, CONNECTED, CONNECTING, DISCONNECTED, DISCONNECTING
}
