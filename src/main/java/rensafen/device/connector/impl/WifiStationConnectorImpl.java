/*
 * Joins a device's access point as a Wi‑Fi station with retries, opens an XMPP session to the
 * device and announces 5 GHz support. It also handles a receiver-requested switch to 5 GHz by
 * dropping the session and reconnecting later on a handler thread. wifi5GState moves from UNKNOWN
 * to READY when support is announced, from READY to SWITCHING when a "swiching_wifi_5g" result
 * arrives, and from SWITCHING to SWITCHED when the reconnect reports it. disconnectByException
 * decides whether an XMPP drop is reported as a failed download: each doConnect sets it, and
 * doDisconnect, a cancel or a switch clears it. While SWITCHING, reset closes only the XMPP
 * session and keeps the station.
 */
package rensafen.device.connector.impl;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import rensafen.api.transmitter.device.xiaomi.FileReceiver;
import rensafen.device.connector.DeviceConnector;
import rensafen.typedef.device.Device;
import rensafen.typedef.xmpp.HostStatus;

import miui.wifi.ap.WifiStation;
import miui.wifi.ap.impl.WifiApScanner2Impl;
import miui.wifi.ap.impl.WifiStationImpl;
import miui.wifi.ap.impl.hacker.reflector.TelephonyManagerReflector;
import miui.wifi.state.Wifi5GState;
import miui.xmpp.XmppClient;
import miui.xmpp.XmppClientFactory;
import miui.xmpp.XmppClientListener;
import miui.xmpp.message.Iq;

public class WifiStationConnectorImpl implements DeviceConnector, XmppClientListener {
    private static final String TAG = "WifiStationConnectorImpl";
    /**
     * Used per XMPP attempt, so up to three attempts can wait this long each.
     */
    private static final int XMPP_TIMEOUT = 40000;
    private static final int WIFI_CONNECT_RETRY = 3;
    private static final int XMPP_CONNECT_RETRY = 3;
    private static WifiStationConnectorImpl instance = null;
    private static Object classLock = WifiStationConnectorImpl.class;
    private final Object xmppLock = new Object();

    private Context context;
    private WifiStation station;
    private XmppClient xmppClient;
    private Listener listener;
    private TelephonyManager telManager;
    private WifiManager wifiManager;
    /**
     * Kept across reconnects to the same device id. It goes back to UNKNOWN on a full reset or
     * when a different device connects.
     */
    private Wifi5GState wifi5GState = Wifi5GState.UNKNOWN;
    /**
     * Stored only after a fully successful connect. The switch handler reads it, and preConnect
     * compares against it.
     */
    private Device device;

    /**
     * When true, an XMPP drop is treated as unexpected and reported to the listener as
     * DownloadFailed.
     */
    private boolean disconnectByException;

    private WifiStationConnectorImpl(Context context) {

        this.context = context;
        // System services are fetched once and used by replyWifi5G to check 5 GHz band support and
        // SIM presence.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static WifiStationConnectorImpl getInstance(Context context) {

        synchronized (classLock) {
            if (instance == null) {
                instance = new WifiStationConnectorImpl(context);
            }
            return instance;
        }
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

        int result;

        long time_start = System.currentTimeMillis();
        // The scanner paused here is resumed only by a full reset, not on success.
        preConnect(device);

        // Start connecting to ap if no error occurs
        if (station == null) {

            station = new WifiStationImpl(context);
        }

        result = station.doInitialize();
        if (result != 0) {
            Log.d(TAG, "station.initialize failed");
            reset();
            return result;
        }
        // Up to three station connect attempts, stopping at the first 0. A remaining nonzero
        // result is reported as 9006.
        for (int i = 0; i < WIFI_CONNECT_RETRY; ++i) {
            if(station != null){
                Log.e(TAG, String.format(Locale.US,"connecting ap (%d) ...", i));
                result = station.doConnect(device.getApSsid(),device.getApBssid(),device.getApPassword());
                if (result  == 0) {
                    break;
                }
            }else{
                break;
            }
        }
        if (result  != 0) {
            Log.d(TAG, "station.doConnect failed");
            result = 9006;
            reset();
            return result;
        }

        // Start connecting to xmpp server
        boolean connected = false;
        // Creation and retries hold this connector's own XMPP lock. A failed try closes the same
        // client before the next one, for up to three waits of XMPP_TIMEOUT.
        synchronized (xmppLock) {
            xmppClient = XmppClientFactory.create(this);
            for (int i = 0; i < XMPP_CONNECT_RETRY; ++i) {
                if (xmppClient.connect(device.getIp(), device.getPort(), XMPP_TIMEOUT)) {
                    connected = true;
                    break;
                } else {
                    Log.d(TAG, "XmppClient connect try:" + i);
                    xmppClient.disconnect();
                }
            }
        }

        if(!connected) {
            result = 6002;
            Log.d(TAG, "XmppClient connect failed");
            reset();
            return result;
        }
        // reply wifi_5g
        if(!replyWifi5G(device)){
            Log.d(TAG, "XmppClient send  5g band failed");
            result = 6002;
            reset();
            return result;
        }
        this.device = device;
        long time_end = System.currentTimeMillis();
        Log.e(TAG, String.format(Locale.US,"doConnect ok, [%d ms]", time_end - time_start));
        return result;
    }

    /**
     * A different device id discards the remembered device, the 5G state and any pending switch.
     * For example, after device "A", connecting "B" resets the state to UNKNOWN, while
     * reconnecting "A" keeps READY so support is not announced again.
     */
    private void preConnect(Device device){
        WifiApScanner2Impl.getInstance().pause();
        disconnectByException = true;
        if(this.device != null && !TextUtils.equals(device.getDeviceId(),this.device.getDeviceId())){
            this.device = null;
            wifi5GState = Wifi5GState.UNKNOWN;
            stopSwitchHandler();
        }
    }
    /**
     * Sends at most one Iq of type Set. Support is announced only from UNKNOWN, and only when the
     * device, the phone's band and a SIM card all allow it. SWITCHING produces the switched
     * notice. READY and SWITCHED send nothing. The send result is not checked, and the method
     * returns true whenever a client exists.
     */
    private boolean replyWifi5G(Device device){
        if(xmppClient == null) return false;
        Iq iq = null;
        Log.d(TAG,"device support 5g:"+device.isSupportWifi5G());
        boolean hasSIM = TelephonyManagerReflector.hasIccCard(telManager);
        if(wifi5GState == Wifi5GState.UNKNOWN && device.isSupportWifi5G() && wifiManager.is5GHzBandSupported() && hasSIM) {
            iq = new Iq();
            iq.setAction("support_wifi_5g");
            wifi5GState = Wifi5GState.READY;
            Log.d(TAG, "send support 5G band");
        }else if(wifi5GState == Wifi5GState.SWITCHING) {
            iq = new Iq();
            iq.setAction("swiched_wifi_5g");
            wifi5GState = Wifi5GState.SWITCHED;
            Log.d(TAG, "send switched 5G band");

        }
        if(iq != null) {
            iq.setType(Iq.Type.Set);
            iq.setXmlns("http://www.xiaomi.com/rensafen");
            xmppClient.send(iq);
        }
        return true;
    }
    private static final int MSG_SWITCH_WIFI_5G = 1;
    /**
     * 5 * 1000 = 5000 ms delay before the 5 GHz reconnect.
     */
    private static final int MSG_SWITCH_WIFI_5G_DELAY = 5*1000;

    private HandlerThread mSwitchHandlerThread;
    private Handler mSwitchWifi5GHandler;
    /**
     * Creates the thread only if none exists and posts a single delayed reconnect, so a second
     * call while one is pending queues nothing.
     */
    private void startSwitchHandler(){
        if(mSwitchWifi5GHandler == null){
            mSwitchHandlerThread = new HandlerThread("switch wifi 5g");
            mSwitchHandlerThread.start();
            mSwitchWifi5GHandler = new Handler(mSwitchHandlerThread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    switch(msg.what){
                        case MSG_SWITCH_WIFI_5G:
                            Log.d(TAG, "sender try to connect use 5g band");
                            if(device != null){
                                // The state is forced to UNKNOWN before reset, because reset skips
                                // the station teardown while SWITCHING, and a failed reconnect
                                // must tear everything down.
                                if (doConnect(device) != 0) {
                                    wifi5GState = Wifi5GState.UNKNOWN;
                                    reset();
                                }
                            }
                            // The thread exists for one reconnect only and is stopped after the
                            // attempt, whether it succeeded or not.
                            stopSwitchHandler();
                            break;
                        default:
                            break;
                    }
                }
            };
            mSwitchWifi5GHandler.sendEmptyMessageDelayed(MSG_SWITCH_WIFI_5G,MSG_SWITCH_WIFI_5G_DELAY);
        }
    }
    /**
     * Quits the thread and removes any pending reconnect. It does nothing if no handler was
     * started.
     */
    private void stopSwitchHandler(){
        if(mSwitchWifi5GHandler != null) {
            mSwitchHandlerThread.quit();
            mSwitchHandlerThread = null;
            mSwitchWifi5GHandler.removeMessages(MSG_SWITCH_WIFI_5G);
            mSwitchWifi5GHandler = null;
        }
    }
    @Override
    public int doDisconnect(Device device) {
        Log.i(TAG, "doDisconnect");
        // Cleared before reset, so the resulting onDisconnect does not report a failed download.
        disconnectByException = false;
        reset();
        return 0;
    }

    @Override
    public int doSend(Device device, String message) {

        // Returns 6001 when there is no session or the send fails.
        return xmppClient != null && xmppClient.send(message) ? 0 : 6001;
    }

    @Override
    public void onDisconnect(XmppClient client) {
        Log.d(TAG, "onDisconnected");
        // 如果是socket断开，意外断开，就通知接收端转移和关闭connector，如果是发端切网，则不通在收端断开，只在发端切换完网络后重新连接接收端。
        if(disconnectByException && wifi5GState != Wifi5GState.SWITCHING) {
            if (listener != null) {
                listener.onStatusChanged(HostStatus.Type.DOWNLOADING.toString(),
                        HostStatus.Downloading.DownloadFailed.toString());
            }
            reset();
        }
    }

    @Override
    public void onReceived(XmppClient client, Iq iq) {
        Log.e(TAG, "onReceived");
        Log.d(TAG, iq.toString());
        // Only Result iqs in this namespace change state; all others are just logged.
        if(iq.getType() == Iq.Type.Result && iq.getXmlns().equals("http://www.xiaomi.com/rensafen")){
            String action = iq.getAction();
            if("cancel_sending".equals(action)){
                disconnectByException = false;
            }else if("swiching_wifi_5g".equals(action)){//send device can switch wifi 5g.
                if(wifi5GState != Wifi5GState.READY){
                    Log.i(TAG,"device don't support 5G wifi");
                } else {
                    // The order matters: the flag is cleared and the state set to SWITCHING before
                    // doDisconnect, so reset keeps the station and onDisconnect stays quiet. The
                    // reconnect then runs 5 s later on the handler.
                    disconnectByException = false;
                    wifi5GState = Wifi5GState.SWITCHING;
                    Log.i(TAG, "switching 5G band");
                    doDisconnect(device);// receiver drive disconnect sender.
                    startSwitchHandler();
                }
            }
        }
    }

    @Override
    public void onReceived(XmppClient client, miui.xmpp.message.Message message) {
        Log.e(TAG, "onReceived");
        Log.d(TAG, message.toString());

        if (listener == null) {

            Log.d(TAG, "listener is null");
        } else {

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
     * Synchronized on this instance, so the handler thread, XMPP callbacks and callers don't tear
     * down at the same time.
     */
    private synchronized void reset() {

        Log.d(TAG, "reset");
        if (xmppClient != null) {
            xmppClient.disconnect();
            xmppClient = null;
        }
        if(wifi5GState != Wifi5GState.SWITCHING) {
            if (station != null) {
                station.doDisconnect();
                station.doDestroy();
                station = null;
            }
            wifi5GState = Wifi5GState.UNKNOWN;
            stopSwitchHandler();
            WifiApScanner2Impl.getInstance().resume();
            FileReceiver.Receiver.ConnectionStatus connectionStatus = FileReceiver.Receiver.ConnectionStatus.V_Disconnected;
            if(listener != null){
                listener.onStatusChanged(HostStatus.Type.CONNECTION.toString(), connectionStatus.getValue());
            }
            // The listener gets the V_Disconnected status and is then dropped, so the caller must
            // call setListener again before the next session reports anything.
            listener = null;
            Log.d(TAG, "reset OK");
        }
    }

}
