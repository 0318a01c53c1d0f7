/*
 * Client contract: connect to an address and port within a timeout, check the connection state,
 * and send IQ, message or raw-string payloads.
 */
package miui.xmpp;

import miui.xmpp.message.Iq;
import miui.xmpp.message.Message;

public interface XmppClient {
    boolean connect(String address, int port, int timeout);

    boolean disconnect();

    boolean isConnected();

    String getSelfIp();

    boolean send(Iq iq);

    boolean send(Message message);

    boolean send(String message);
}
