/*
 * Defines what a receiving host must provide. Start, stop and reset calls return int result codes,
 * outgoing messages go through doSend, and the host reports progress by passing itself and an
 * Event to one registered EventListener.
 */
package rensafen.device.host;

import java.util.ArrayList;

import rensafen.typedef.xmpp.FileInfo;

import miui.xmpp.message.Message;

public interface DeviceHost {

    /**
     * Events are grouped by the stage that raises them: BLE invitation handling, the XMPP session,
     * and the access point.
     */
    public enum Event {
        BLE_P2P_INVITED,
        BLE_P2P_GO_INIT,
        BLE_RESET,

        XMPP_CREATED,
        XMPP_CONNECTION_ACCEPT,
        XMPP_CONNECTION_CLOSED,
        XMPP_RESET,
        XMPP_SEND_FILE,
        XMPP_CANCEL_SEND_FILE,
        XMPP_QUERY,

        AP_START,
        AP_STOP,
        AP_RESET,
        AP_START_ERROR,
        AP_SWITCHED_WIFI_5G,
    }

    public static interface EventListener {

        public void onEvent(DeviceHost host, Event event);
    }


    public abstract DeviceHost.EventListener getListener();

    public abstract void setListener(DeviceHost.EventListener listener);

    public abstract int doStart();

    public abstract int doStop();

    public abstract int doReset();

    public abstract int setStatus(String status);

    public abstract String getFrom();

    public abstract int doSend(Message message);

    public abstract ArrayList<FileInfo> getFileInfoList();

}
