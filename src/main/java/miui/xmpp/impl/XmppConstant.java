/*
 * Holds the maximum line length, 1048576 bytes, used for frame decoding.
 */
package miui.xmpp.impl;

public class XmppConstant {
    public static int MAX_PACKET_LENGTH = 1048576;
}
