package rensafen.typedef.xmpp;

/**
 * XML namespaces for XMPP
 */
public class Xmlns {
    /**
     * Namespace is matched as exact text, so both peers must use this same string.
     */
    public static final String RENSAFEN = "http://www.vendor.example/rensafen";
}
