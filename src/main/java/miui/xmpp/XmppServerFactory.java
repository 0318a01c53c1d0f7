/*
 * Creates an XmppServerImpl for the given listener and port, returned as an XmppServer.
 */
package miui.xmpp;

import miui.xmpp.impl.XmppServerImpl;

public class XmppServerFactory {
    public static XmppServer create(XmppServerListener listener, int port) {
        XmppServer server = new XmppServerImpl(listener, port);
        return server;
    }
}
