/*
 * Server contract: start and stop listening, send IQ, message or string payloads to a peer's
 * address and port, and report the listening port.
 */
package miui.xmpp;

import miui.xmpp.message.Iq;
import miui.xmpp.message.Message;

public interface XmppServer {

    boolean start();

    boolean stop();

    boolean send(String address, int port, Iq iq);

    boolean send(String address, int port, Message message);

    boolean send(String address, int port, String message);

    int getListenPort();

}
