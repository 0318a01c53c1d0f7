/*
 * Builds an XmppClientImpl bound to the given listener and returns it as an XmppClient.
 */
package miui.xmpp;

import miui.xmpp.impl.XmppClientImpl;

public class XmppClientFactory {
    public static XmppClient create(XmppClientListener listener) {
        XmppClient client = new XmppClientImpl(listener);
        return client;
    }
}
