/*
 * Action names for XMPP IQ exchanges: querying, sending or cancelling files, and steps for
 * checking and switching to 5 GHz Wi-Fi.
 */
package rensafen.typedef.xmpp;

public class IqActions {
    public static final String QUERY = "query";
    public static final String SEND_FILES = "send_files";
    public static final String CANCEL_SENDING = "cancel_sending";

    public static final String SUPPORT_WIFI_5G = "support_wifi_5g";
    public static final String SWITCHING_WIFI_5G = "swiching_wifi_5g";
    public static final String SWITCHED_WIFI_5G = "swiched_wifi_5g";

}
