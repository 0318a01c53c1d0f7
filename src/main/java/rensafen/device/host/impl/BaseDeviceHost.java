/*
 * Provides the XMPP side that all hosts share. The XMPP server delivers incoming Iq requests here,
 * and the first sender's ip and port are kept as the current peer while requests from other
 * addresses are rejected. A "send_files" request is parsed into a file list, each relative path is
 * turned into a URL on the sender, and the listener is told through onEvent. Replies go back to
 * the kept peer through doSend, and doReset stops the server and clears the peer and the files.
 * Subclasses supply start, stop and status.
 */
package rensafen.device.host.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import rensafen.device.host.DeviceHost;
import rensafen.typedef.receiver.HostInfo;
import rensafen.typedef.xmpp.FileInfo;
import rensafen.typedef.xmpp.FileInfoParser;
import rensafen.typedef.xmpp.HostStatus;

import miui.xmpp.XmppServer;
import miui.xmpp.XmppServerFactory;
import miui.xmpp.XmppServerListener;
import miui.xmpp.message.Iq;
import miui.xmpp.message.Message;

public abstract class BaseDeviceHost implements DeviceHost, XmppServerListener {

    private final static String TAG = BaseDeviceHost.class.getSimpleName();

    protected Context context;
    protected HostInfo hostInfo;
    protected EventListener listener;

    protected String ip;
    protected int port;

    /**
     * Sender id from the last accepted Iq Set request; doReset does not clear it.
     */
    private String from;
    protected ArrayList<FileInfo> fileInfoList;
    protected XmppServer xmppServer;

    public BaseDeviceHost(Context context, HostInfo hostInfo, EventListener listener) {
        this.context = context;
        this.hostInfo = hostInfo;
        this.listener = listener;
        // Created here with port 0 but not started; BleP2pGroupOwnerHostImpl replaces it with a
        // started server when an invitation arrives.
        this.xmppServer = XmppServerFactory.create(this, 0);
    }

    @Override
    public EventListener getListener() {
        return listener;
    }

    @Override
    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public abstract int doStart();

    @Override
    public abstract int doStop();

    @Override
    public int doSend(Message message) {
        // Starts as the failure code and becomes 0 only when the server exists and send returns
        // true; the target is the peer kept by onReceived.
        int error = 6010;
        if (xmppServer == null) {
            Log.d(TAG , "XmppServer close");
        } else {
            if (xmppServer.send(ip, port, message)) {
                error = 0;
            }
        }
        return error;
    }

    @Override
    public int doReset() {
        Log.d(TAG, "doReset");

        // Once the server is nulled, doSend returns the failure code until a new server is
        // assigned.
        if (xmppServer != null) {
            xmppServer.stop();
            xmppServer = null;
        }

        if (fileInfoList != null) {
            fileInfoList.clear();
        }

        ip = null;
        port = 0;

        onEvent(Event.XMPP_RESET);

        return 0;
    }

    @Override
    public String getFrom() {
        return from;
    }

    @Override
    public ArrayList<FileInfo> getFileInfoList() {
        // Always returns a new list, which is empty when no files were received; the copy holds
        // the same FileInfo objects, so changing an entry also changes the host's list.
        ArrayList<FileInfo> copyFileInfoList = fileInfoList == null
                ? new ArrayList<FileInfo>() : new ArrayList<FileInfo>(fileInfoList);
        return copyFileInfoList;
    }

    /***********************************************************************************************
     * XmppServerListener
     *
     **********************************************************************************************/

    @Override
    public void onReceived(XmppServer server, String ip, int port, Message message) {

    }

    @Override
    public void onReceived(XmppServer server, String ip, int port, Iq iq) {
        Log.e(TAG, String.format(Locale.US, "onReceived: %s:%d", ip, port));
        Log.d(TAG, iq.toString());

        // Only one sender at a time; others are kicked off
        if (this.ip != null && !TextUtils.equals(this.ip, ip)) {
            // While a peer is kept, a request from a different address gets a reject status back
            // on that address's own port, and the kept peer stays unchanged.
            Message m = new Message("0", HostStatus.create(HostStatus.Reception.RejectKickOff).toString());
            xmppServer.send(ip, port, m);
            return;
        }

        // Reached when no peer is kept or the same address sends again; a repeat from the same ip
        // may update the port.
        this.ip = ip;
        this.port = port;

        // Only Set requests in the expected namespace are acted on; other requests still set the
        // peer but raise no event.
        if (iq.getType() == Iq.Type.Set && iq.getXmlns().equals("http://www.xiaomi.com/rensafen")) {

            from = iq.getFrom();

            if (iq.getAction().equals("send_files")) {

                fileInfoList = FileInfoParser.parse(iq.getParam());

                // An empty parsed list raises no event, so the listener never sees a send request
                // with no files.
                if (fileInfoList.size() != 0) {
                    for (FileInfo file : fileInfoList) {
                        if (file.getUri() != null && file.getUri().length() > 0) {
                            String url = String.format(Locale.US, "http://%s%s", ip, file.getUri());
                            Log.d(TAG, "url: " + url);
                            file.setUri(url);
                        }
                        if (file.getPreview() != null && file.getPreview().length() > 0) {
                            String url = String.format(Locale.US, "http://%s%s", ip, file.getPreview());
                            Log.d(TAG, "preview: " + url);
                            file.setPreview(url);
                        }
                    }

                    Log.d(TAG, "sendMessage Accept");
                    onEvent(Event.XMPP_SEND_FILE);
                }
            } else if (iq.getAction().equals("cancel_sending")) {
                onEvent(Event.XMPP_CANCEL_SEND_FILE);
            } else if (iq.getAction().equals("query")) {
                Log.d(TAG, "sendMessage query" + iq.getParam());
                onEvent(Event.XMPP_QUERY);
            }
        }
    }

    @Override
    public void onAccept(XmppServer server, String ip, int port) {
        onEvent(Event.XMPP_CONNECTION_ACCEPT);
    }

    @Override
    public void onConnectionClosed(XmppServer server, String ip, int port) {
        // Only a close from the kept peer counts; the event fires before the peer fields are
        // cleared, and closes from other addresses are only logged.
        if (TextUtils.equals(this.ip, ip)) {
            onEvent(Event.XMPP_CONNECTION_CLOSED);
            this.ip = null;
            this.port = 0;
        }
        Log.e(TAG, String.format(Locale.US, "onConnectionClosed: %s:%d", ip, port));
    }

    /**********************************************************************************************
     * Utils
     *********************************************************************************************/

    protected void onEvent(Event event) {
        // Events are dropped silently when no listener is set.
        if (listener != null) {
            listener.onEvent(this, event);
        }
    }

}
