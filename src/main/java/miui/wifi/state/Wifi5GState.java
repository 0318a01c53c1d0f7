/*
 * Lists the states UNKNOWN, READY, SWITCHING and SWITCHED, in ordinal order.
 */
package miui.wifi.state;

public enum Wifi5GState {
    UNKNOWN,
    READY,
    SWITCHING,
    SWITCHED
}
