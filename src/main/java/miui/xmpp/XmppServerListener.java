/*
 * Server-side callbacks, each carrying the peer's address and port: a connection accepted, an IQ
 * or message received, and a connection closed.
 */
package miui.xmpp;

import miui.xmpp.message.Iq;
import miui.xmpp.message.Message;

public interface XmppServerListener {
    void onAccept(XmppServer server, String address, int port);
    void onReceived(XmppServer server, String address, int port, Iq iq);
    void onReceived(XmppServer server, String address, int port, Message message);
    void onConnectionClosed(XmppServer server, String address, int port);
}
