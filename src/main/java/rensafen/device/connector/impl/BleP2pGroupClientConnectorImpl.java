/*
 * Connects to a device in stages and then keeps a message channel to it. First it reaches the
 * device over BLE and sends a P2P invitation carrying this device's address. If the device
 * accepts, the BLE link is dropped and a Wi-Fi P2P group client joins the device's group. Finally
 * an XMPP client opens to the IP and port from the response. Incoming XMPP messages are turned
 * into listener status callbacks. On any failure or disconnect, reset tears all three clients down
 * and resumes BLE and access-point discovery, which doConnect pauses.
 */
package rensafen.device.connector.impl;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import rensafen.device.connector.DeviceConnector;
import rensafen.typedef.device.Device;
import rensafen.typedef.xmpp.HostStatus;

import miui.ble.BleClient;
import miui.ble.BleClientFactory;
import miui.ble.data.BleConnectionStatus;
import miui.ble.impl.discover.BleDiscovery;
import miui.ble.message.P2pInvitationRequest;
import miui.ble.message.P2pInvitationResponse;
import miui.wifi.ap.impl.WifiApScanner2Impl;
import miui.wifi.p2p.P2pGc;
import miui.wifi.p2p.P2pGcGactory;
import miui.wifi.p2p.listener.P2pConnectionListener;
import miui.wifi.p2p.listener.P2pConnectionStatus;
import miui.xmpp.XmppClient;
import miui.xmpp.XmppClientFactory;
import miui.xmpp.XmppClientListener;
import miui.xmpp.message.Iq;
import miui.xmpp.message.Message;

public class BleP2pGroupClientConnectorImpl implements DeviceConnector, BleClient.Listener, P2pConnectionListener, XmppClientListener {
	private static BleP2pGroupClientConnectorImpl instance = null;
	/**
	 * Serves as the lock for lazy creation of the single instance.
	 */
	private static Object classLock = BleP2pGroupClientConnectorImpl.class;
	private static final int BLE_CONNECT_RETRY = 3;
	private static final int XMPP_TIMEOUT = 5000;
	private static final String TAG = "BleP2pGroupClientConnectorImpl";

	private Context context;
	private WifiManager wifiManager;
	private DeviceConnector.Listener listener;
	private BleClient bleClient;
	private P2pGc p2pGc;
	private XmppClient xmppClient;

	/**
	 * True while a connection is meant to stay up, so an XMPP disconnect counts as a download
	 * failure. It is cleared before a deliberate teardown, so that teardown does not report
	 * failure.
	 */
	private boolean disconnectByException;

	public static BleP2pGroupClientConnectorImpl getInstance(Context context) {
		synchronized (classLock) {
			if (instance == null) {
				instance = new BleP2pGroupClientConnectorImpl(context);
			}
			return instance;
		}
	}

	private BleP2pGroupClientConnectorImpl(Context context) {
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public void setListener(DeviceConnector.Listener listener) {
		this.listener = listener;
	}

	@Override
	public String doGetStatus(Device device) {
		// do nothing
		return null;
	}

	@Override
	public int doConnect(Device device) {
		Log.i(TAG, "doConnect");
		int ret = 0;
		// Discovery is paused during the connect sequence; reset is the place where it is resumed.
		BleDiscovery.getInstance().pause();
		WifiApScanner2Impl.getInstance().pause();
		disconnectByException = true;

		// Wi-Fi is needed for the P2P step; the 2 s sleep gives the radio time to come up, and an
		// interrupt simply ends the wait early.
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
			try {
				Thread.sleep(2000);
			}
			catch (InterruptedException e) {
			}
		}

		long ts1 = System.currentTimeMillis();
		if (bleClient == null) {
			bleClient = BleClientFactory.create(context);
		}

		// Up to three attempts. Once the loop ends, ret holds the result of the last attempt, so 0
		// means one of them succeeded.
		for (int i = 0; i < BLE_CONNECT_RETRY; ++i) {
			Log.e(TAG, String.format("connecting ble device (%d) ...", i));
			ret = bleClient.doConnect(getBleAddress(device), this);
			if (ret == 0) {
				break;
			}
		}

		// From here on each failure sets an error code (5001 P2P init or address, 5003 response
		// missing, invalid or rejected, 5004 group join, 6002 XMPP), or keeps the BLE client's
		// code, and calls reset.
		if (ret != 0) {
			Log.d(TAG, "bleClient doConnect failed");
			reset();
		}
		else {
			// The P2P client is created lazily and kept until reset sets it back to null.
			if (p2pGc == null) {
				p2pGc = P2pGcGactory.create(context);
				p2pGc.setListener(this);
			}

			if (!p2pGc.doInitialize()) {
				Log.d(TAG, "p2pGc doInitialize failed");
				ret = 5001;
				reset();
			}
			else {
				String myMacAddr = p2pGc.getDeviceAddress();
				if (myMacAddr == null) {
					Log.d(TAG, "p2pGc getDeviceAddress failed");
					ret = 5001;
					reset();
				}
				else {
					P2pInvitationRequest invitationRequest = new P2pInvitationRequest();
					invitationRequest.setAddress(myMacAddr);
					ret = bleClient.doSendRequest(getBleAddress(device), invitationRequest.toString());
					if (ret != 0) {
						Log.d(TAG, "doSendRequest failed");
						reset();
					}
					else {
						String invitationResponseJson = bleClient.doWaitingResponse();
						if (invitationResponseJson == null) {
							Log.d(TAG, "doWaitingResponse failed");
							ret = 5003;
							reset();
						}
						else {
							P2pInvitationResponse invitationResponse = new P2pInvitationResponse();
							if (!invitationResponse.parse(invitationResponseJson)) {
								Log.d(TAG, "invitationResponse: invalid");
								ret = 5003;
								reset();
							}
							else if (invitationResponse.getType() == P2pInvitationResponse.Type.REJECT) {
								Log.d(TAG, "invitationResponse: Reject");
								ret = 5003;
								reset();
							}
							else {
								// BLE is needed only for the invitation exchange, so it is closed
								// before joining the P2P group.
								bleClient.doDisconnect();
								Log.i(TAG, String.format("sys.rensafen.p2p.mac.autoaccept = %s", invitationResponse.getBssid()));
								// The group owner's BSSID is published as a system property of
								// this process before the join is attempted.
								System.getProperties().setProperty("sys.rensafen.p2p.mac.autoaccept", invitationResponse.getBssid());
								String goMacAddr = invitationResponse.getBssid();
								String goName = getGroupOwnerName(invitationResponse.getSsid());
								if (!p2pGc.doConnect(goMacAddr, goName)) {
									Log.d(TAG, "connect failed");
									ret = 5004;
									reset();
								}
								else {
									p2pGc.getSelfIp();
									p2pGc.doDestroy();

									// This instance is passed as the listener, so onDisconnect and
									// onReceived get this client's events.
									xmppClient = XmppClientFactory.create(this);
									if (!xmppClient.connect(invitationResponse.getIp(), invitationResponse.getPort(), XMPP_TIMEOUT)) {
										Log.d(TAG, "XmppClient connect failed");
										ret = 6002;
										reset();
									}
									else {
										// On success ret is still 0 from the invitation send, and
										// the elapsed time since the BLE stage is logged.
										long ts2 = System.currentTimeMillis();
										Log.e(TAG, String.format("doConnect ok, [%d ms]", ts2 - ts1));
									}
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Takes the third part of an SSID made of exactly three parts separated by hyphens, so "a-b-c"
	 * gives "c". Any other shape, or a null SSID, gives null.
	 */
	private String getGroupOwnerName(String ssid) {
		String goName = null;
		if (ssid != null) {
			String[] parts = ssid.split("-");
			if (parts.length == 3) {
				goName = parts[2];
			}
		}
		return goName;
	}

	/**
	 * A non-empty changed BLE address takes precedence over the device's original one.
	 */
	private String getBleAddress(Device device) {
		String bleAddress = device.getBleAddress();
		String changedBleAddress = device.getBleChangedAddress();
		if (!TextUtils.isEmpty(changedBleAddress)) {
			return changedBleAddress;
		}
		return bleAddress;
	}

	@Override
	public int doDisconnect(Device device) {
		Log.i(TAG, "doDisconnect");
		// Cleared first so that the XMPP disconnect triggered by reset does not report a download
		// failure.
		disconnectByException = false;
		reset();
		return 0;
	}

	@Override
	public int doSend(Device device, String msg) {
		Log.d(TAG, "doSend");
		int ret = 0;
		// 6001 covers a null message, no open XMPP session, and a failed send alike.
		if ((msg == null) || (xmppClient == null)) {
			ret = 6001;
		}
		else if (!xmppClient.send(msg)) {
			ret = 6001;
		}
		return ret;
	}

	@Override
	public void onBleConnectionStatusChanged(BleConnectionStatus status) {
		Log.i(TAG, "onBleConnectionStatusChanged");
	}

	@Override
	public void onP2pConnectionStatusChanged(P2pConnectionStatus status) {
		Log.d(TAG, String.format("onP2pConnectionStatusChanged: %s", status.toString()));
		// Only a P2P disconnect triggers teardown; other statuses are just logged.
		switch (status) {
			case DISCONNECTED:
				reset();
				break;
		}
	}

	@Override
	public void onDisconnect(XmppClient from) {
		Log.d(TAG, "XmppClient onDisconnect");
		if (disconnectByException) {
			if (listener != null) {
				listener.onStatusChanged(
						HostStatus.Type.DOWNLOADING.toString(),
						HostStatus.Downloading.DownloadFailed.toString());
			}
			reset();
		}
	}

	@Override
	public void onReceived(XmppClient from, Iq iq) {
		Log.e(TAG, "onReceived");
		Log.d(TAG, iq.toString());

		// A Set IQ with this namespace and the cancel_sending action is the peer cancelling.
		// Teardown then happens without a failure report.
		if ((iq.getType() == Iq.Type.Set)
			&& (iq.getXmlns().equals("http://www.xiaomi.com/rensafen"))
			&& (iq.getAction().equals("cancel_sending"))) {
			disconnectByException = false;
			reset();
		}
	}

	@Override
	public void onReceived(XmppClient from, Message message) {
		Log.e(TAG, "onReceived");
		Log.d(TAG, message.toString());

		if (listener == null) {
			Log.d(TAG, "listener is null");
		}
		else {
			HostStatus hostStatus = new HostStatus();
			// The message body is parsed as a host status. Only downloading and reception types
			// reach the listener, and anything else is logged and dropped.
			HostStatus.Type type = hostStatus.parse(new String(message.getBody()));
			switch (type) {
				case DOWNLOADING:
					listener.onStatusChanged(
							type.toString(),
							hostStatus.getDownloading().toString());
					break;
				case RECEPTION:
					listener.onStatusChanged(
							type.toString(),
							hostStatus.getReception().toString());
					break;
				default:
					Log.d(TAG, "invalid status");
					break;
			}
		}
	}

	/**
	 * Synchronized because it can run from doConnect, doDisconnect and several callbacks. Each
	 * client is nulled so the next doConnect creates fresh ones, and calling it when nothing is
	 * open only resumes discovery.
	 */
	private synchronized void reset() {
		Log.d(TAG, "reset");

		if (xmppClient != null) {
			xmppClient.disconnect();
			xmppClient = null;
		}
		if (p2pGc != null) {
			p2pGc.doDisconnect();
			p2pGc.doDestroy();
			p2pGc = null;
		}
		if (bleClient != null) {
			bleClient.doDisconnect();
			bleClient = null;
		}

		BleDiscovery.getInstance().resume();
		WifiApScanner2Impl.getInstance().resume();
		Log.d(TAG, "reset OK");
	}
}
