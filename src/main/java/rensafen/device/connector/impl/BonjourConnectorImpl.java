/*
 * Opens an XMPP session straight to the IP and port stored on the device and passes host status
 * messages on to the listener. One shared instance holds at most one client: doConnect replaces
 * it, doSend writes through it, and a failed connect, doDisconnect or a server-side drop closes it
 * and clears the field. doGetStatus always returns null.
 */
package rensafen.device.connector.impl;

import android.content.Context;
import android.util.Log;

import rensafen.device.connector.DeviceConnector;
import rensafen.typedef.device.Device;
import rensafen.typedef.xmpp.HostStatus;

import miui.xmpp.XmppClient;
import miui.xmpp.XmppClientFactory;
import miui.xmpp.XmppClientListener;
import miui.xmpp.message.Iq;
import miui.xmpp.message.Message;

public class BonjourConnectorImpl implements DeviceConnector, XmppClientListener {

    private static final String TAG = "BonjourConnectorImpl";
    private static final int XMPP_TIMEOUT = 5000;
    private static BonjourConnectorImpl instance = null;
    private static Object classLock = BonjourConnectorImpl.class;

    private Context context;
    private Listener listener;
    private XmppClient xmppClient;

    /**
     * Lazily creates the single shared instance under the class lock; later contexts are ignored.
     */
    public static BonjourConnectorImpl getInstance(Context context) {

        synchronized (classLock) {
            if (instance == null) {
                instance = new BonjourConnectorImpl(context);
            }
            return instance;
        }
    }

    private BonjourConnectorImpl(Context context) {

        this.context = context;
    }

    @Override
    public void setListener(Listener listener) {

        this.listener = listener;
    }

    @Override
    public String doGetStatus(Device device) {
        return null;
    }

    @Override
    public int doConnect(Device device) {
        Log.i(TAG, "doConnect");

        int result = 0;

        long time_start = System.currentTimeMillis();

        // Start connecting to xmpp server
        xmppClient = XmppClientFactory.create(this);
        // On failure it returns 6002, and reset clears the client, so a following doSend returns
        // 6001 instead of using a dead session.
        if (!xmppClient.connect(device.getIp(), device.getPort(), XMPP_TIMEOUT)) {
            Log.d(TAG, "XmppClient connect failed");
            result = 6002;
            reset();
            return result;
        }

        long time_end = System.currentTimeMillis();
        Log.e(TAG, String.format("doConnect ok, [%d ms]", time_end - time_start));

        return result;
    }

    /**
     * Always returns 0, including when no session exists.
     */
    @Override
    public int doDisconnect(Device device) {
        Log.d(TAG, "doDisconnect");
        int result = 0;

        if (xmppClient != null) {
            xmppClient.disconnect();
            xmppClient = null;
        }

        return result;
    }

    @Override
    public int doSend(Device device, String message) {
        Log.d(TAG, "doSend");
        int result = 0;
        // Returns 6001 for a null message, for no session, or for a failed send; it returns 0 only
        // when the message was sent.
        if (message == null) {
            result = 6001;
        } else if (xmppClient == null) {
            result = 6001;
        } else {
            if (!xmppClient.send(message)) {
                result = 6001;
            }
        }
        return result;
    }

    @Override
    public void onDisconnect(XmppClient client) {
        Log.d(TAG, "XmppClient onDisconnect");
        // A server-side drop clears the client field through reset.
        reset();
    }

    @Override
    public void onReceived(XmppClient client, Iq iq) {
        Log.e(TAG, "onReceived");
        Log.d(TAG, iq.toString());
    }

    // Receive messages from hosts
    @Override
    public void onReceived(XmppClient client, Message message) {
        Log.e(TAG, "onReceived");
        Log.d(TAG, message.toString());

        if (listener == null) {

            Log.d(TAG, "listener is null");
        } else {

            // Only DOWNLOADING and RECEPTION bodies reach the listener, as the type name plus the
            // detail string; any other type is logged and dropped.
            HostStatus parser = new HostStatus();
            HostStatus.Type status = parser.parse(new String(message.getBody()));
            switch (status) {

                case DOWNLOADING:

                    listener.onStatusChanged(status.toString(),
                            parser.getDownloading().toString());
                    break;

                case RECEPTION:

                    listener.onStatusChanged(status.toString(),
                            parser.getReception().toString());
                    break;

                default:
                    Log.d(TAG, "invalid status");
                    break;
            }
        }
    }

    /**
     * Synchronized on this instance, so a callback-driven teardown and a failing connect don't
     * interleave. Clearing the field makes later sends fail until the next doConnect.
     */
    private synchronized void reset() {
        Log.d(TAG, "reset");
        if (xmppClient != null) {
            xmppClient.disconnect();
            xmppClient = null;
        }
        Log.d(TAG, "reset OK");
    }
}
