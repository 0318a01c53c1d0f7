/*
 * Callbacks a client invokes for each received IQ or message, and on disconnect.
 */
package miui.xmpp;

import miui.xmpp.message.Iq;
import miui.xmpp.message.Message;

public interface XmppClientListener {
    void onReceived(XmppClient client, Iq iq);

    void onReceived(XmppClient client, Message message);

    void onDisconnect(XmppClient client);
}
