/*
 * Runs this device as a Wi-Fi P2P client: it discovers peers, connects to a group owner by address
 * using push-button WPS, and leaves the group. Every call goes through the WifiP2pManager channel
 * opened in the constructor. Results come back either through the per-call handlers or through
 * P2pBroadcastReceiver, which startDiscovery registers and stopDiscovery unregisters. While
 * registered, the receiver compares each peer list with the devices field to raise found, update
 * and lost events. On a connection change it works out this device's IPv4 address before calling
 * the ConnectionListener, so connection and peer events reach the listeners only between
 * startDiscovery and stopDiscovery.
 */
package miui.wifi.p2p.impl.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class P2pGroupClient {
	private final static String TAG = P2pGroupClient.class.getSimpleName();
	
	/**
	 * Receives peer events from the receiver; because each peer list is compared with the previous
	 * one, a device gives found once, then updates, then lost when it drops out of the list.
	 */
	public interface DeviceListener
	{
		void onThisDeviceStatusChanged(WifiP2pDevice thisDevice);
		void onDeviceFound(WifiP2pDevice newDevice);
		void onDeviceUpdate(WifiP2pDevice updatedDevice);
		void onDeviceLost(WifiP2pDevice lostDevice);
	}
	
	/**
	 * Called by the receiver; onConnected gets this device's own IPv4 address as worked out in
	 * onAvailable, which equals the owner's address only when this device is the group owner.
	 */
	public interface ConnectionListener
	{
		void onConnected(String ownerIpAddress);
		void onDisconnected();
	}
	
	public interface P2pConnectionInfoListener
	{
		void onP2pConnectionInfoAvailable(WifiP2pInfo p2pInfo);
	}
	
	/**
	 * Intent extra key read in onReceive to get the WifiP2pGroup that comes with a
	 * connection-change broadcast.
	 */
	public static final String EXTRA_WIFI_P2P_GROUP = "p2pGroupInfo";
	
	//1.变量
    private Context context = null;
    private ConnectionListener connectionListener;
    private WifiP2pManager manager = null;
    private WifiP2pManager.Channel channel = null;
    private P2pBroadcastReceiver p2pBroadcastReceiver;
    private boolean isWifiP2pEnabled = false;
    private boolean isReceiverRegistered;
    private DeviceListener deviceListener;
    /**
     * Peers from the last list handled in onPeersAvailable; cleared on every start and stop so
     * that the next list reports every peer as found.
     */
    private ArrayList<WifiP2pDevice> devices = new ArrayList<>();
	
	public P2pGroupClient(Context context)
	{
		this.context = context;
		// Channel callbacks are delivered on the main looper, the same thread that runs the
		// registered receiver's onReceive by default.
		manager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
		//1.如果是要使用wifi p2p功能，必须先调用initialize进行初始化。
		channel = manager.initialize(context, context.getMainLooper(), new WifiP2pManager.ChannelListener(){
			public void onChannelDisconnected()
			{
				Log.d(TAG, "onChannelDisconnected");
			}
		});
	}
	
	/**
	 * Asks once for the current group state; the answer goes straight to the listener and does not
	 * depend on the receiver being registered.
	 */
	public void requestConnectionInfo(P2pConnectionInfoListener listener)
	{
		manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
			@Override
			public void onConnectionInfoAvailable(WifiP2pInfo info) {
				listener.onP2pConnectionInfoAvailable(info);
			}
		});
	}
	
	public void startDiscovery(CompletedHandler handler, DeviceListener listener)
	{
		// Registered before discoverPeers so the peer-change broadcasts caused by the scan are not
		// missed; repeat calls do nothing because of isReceiverRegistered.
		registerP2pBroadcastReceiver();
		deviceListener = listener;
		// Emptied so that peers already known from an earlier scan are reported again through
		// onDeviceFound.
		devices.clear();
		// The handler only tells whether the scan was started; the peers themselves arrive later
		// as peer-change broadcasts.
		manager.discoverPeers(channel, new WifiP2pManager.ActionListener()
		{
			@Override
			public void onSuccess()
			{
				Log.d(TAG, "discoverPeers OK!");
				handler.onSucceed();
			}
			
			@Override
			public void onFailure(int reason)
			{
				Log.d(TAG, String.format("discoverPeers Failed: %s", P2pReason.getReason(reason)));
				handler.onFailed();
			}
		});
	}
	
	/**
	 * Issues the stop request and then, without waiting for its result, unregisters the receiver;
	 * the request's outcome is only logged. After this, peer and connection broadcasts no longer
	 * reach the listeners.
	 */
	public void stopDiscovery()
	{
		manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "stopPeerDiscovery OK!");
			}

			@Override
			public void onFailure(int reason) {
				Log.d(TAG, String.format("stopPeerDiscovery Failed: %s", P2pReason.getReason(reason)));
			}
		});
		unregisterP2pBroadcastReceiver();
		//清空
		devices.clear();
	}
	
	/**
	 * Only stores the listener; it is read when a broadcast arrives, so it can be set before or
	 * after connect.
	 */
	public int setConnectionListener(ConnectionListener listener)
	{
		connectionListener = listener;
		return 0;
	}
	
	/**
	 * Builds a config for the given P2P device address with push-button WPS and asks the framework
	 * to connect. The handler reports only whether the request was accepted; the joined group is
	 * reported later by the receiver through the ConnectionListener. The returned 0 is given
	 * before either outcome is known.
	 */
	public int connect(String goAddress, CompletedHandler handler)
	{
		Log.d(TAG, String.format("connect: %s", goAddress));
		int ret = 0;
		final WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = goAddress;
		//WpsInfo: PBC = 0;DISPLAY = 1;KEYPAD = 2;LABEL = 3;INVALID = 4;
		config.wps.setup = WpsInfo.PBC;
		manager.connect(channel, config, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "connect OK!");
				handler.onSucceed();
			}

			@Override
			public void onFailure(int reason) {
				Log.d(TAG, String.format("connect Failed: %s", P2pReason.getReason(reason)));
				handler.onFailed();
			}
		});
		return ret;
	}
	
	/**
	 * Removes the current P2P group; a failure's reason code is passed on unchanged. If the
	 * receiver is registered, it then sees the connection change and calls onDisconnected.
	 */
	public void disconnect(DisconnectListener listener)
	{
		Log.d(TAG, "disconnect");
		manager.removeGroup(channel, new WifiP2pManager.ActionListener()
		{
			@Override
			public void onSuccess()
			{
				Log.d(TAG, "removeGroup OK!");
				listener.onSuccess();
			}
			
			@Override
			public void onFailure(int reason)
			{
				Log.d(TAG, String.format("removeGroup Failed: %s", P2pReason.getReason(reason)));
				listener.onFailure(reason);
			}
		});
	}
	
	/**
	 * The flag is set before registering, so a second call while registered does not register a
	 * second receiver.
	 */
	private void registerP2pBroadcastReceiver()
	{
		if (!isReceiverRegistered)
		{
			isReceiverRegistered = true;
			IntentFilter intentFilter = new IntentFilter();
			//1.Indicates a change in the Wi-Fi P2P status.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

			//2.Indicates a change in the list of available peers.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

			//3.Indicates the state of Wi-Fi P2P connectivity has changed.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

			//4.Indicates this device's details have changed.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

			p2pBroadcastReceiver = new P2pBroadcastReceiver();
			context.registerReceiver(p2pBroadcastReceiver, intentFilter);
		}
	}
	
	/**
	 * Clears the flag and unregisters; a call while not registered does nothing.
	 */
	private void unregisterP2pBroadcastReceiver()
	{
		if (isReceiverRegistered)
		{
			isReceiverRegistered = false;
			context.unregisterReceiver(p2pBroadcastReceiver);
		}
	}
	
	/**
	 * Dispatches the four P2P broadcasts by action: connection changes go to the
	 * ConnectionListener, device and peer changes go to the DeviceListener, and state changes only
	 * update isWifiP2pEnabled.
	 */
	public class P2pBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.d(TAG, action);
			if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action))
			{
				WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
				WifiP2pGroup groupInfo = intent.getParcelableExtra(EXTRA_WIFI_P2P_GROUP);
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				Log.d(TAG, String.format("network type: %s", networkInfo.getType()));
				Log.d(TAG, String.format("isConnected: %s", networkInfo.isConnected()));
				Log.d(TAG, String.format("groupFormed: %s", p2pInfo.groupFormed));
				Log.d(TAG, String.format("isGroupOwner: %s", p2pInfo.isGroupOwner));
				Log.d(TAG, String.format("NetworkName: %s", groupInfo.getNetworkName()));
				Log.d(TAG, String.format("Passphrase set: %s", groupInfo.getPassphrase() != null));
				Log.d(TAG, String.format("groupOwnerAddress: %s", p2pInfo.groupOwnerAddress));

				// When connected, the address details come from a fresh requestConnectionInfo
				// rather than from the broadcast's own WifiP2pInfo, and are handled in
				// onAvailable.
				if (networkInfo.isConnected())
				{
					Log.d(TAG, "Connected to p2p network. Requesting network details");
					manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
						public void onConnectionInfoAvailable(WifiP2pInfo info) {
							Log.d(TAG, "onConnectionInfoAvailable");
							onAvailable(info);
						}
					});
				}
				else
				{
					Log.d(TAG, "disconnect");
					// Every connection-change broadcast whose NetworkInfo is not connected is
					// forwarded as onDisconnected, so the listener may get it more than once in a
					// row.
					if(null!=connectionListener)
					{
						connectionListener.onDisconnected();
					}
				}
			}
			else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action))
			{
				WifiP2pDevice thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
				Log.d(TAG, String.format("----------------- %s [ this device ]--------------------", thisDevice.deviceName));
				Log.d(TAG, "deviceName: " + thisDevice.deviceName);
				Log.d(TAG, "deviceAddress: " + thisDevice.deviceAddress);
				Log.d(TAG, "primaryDeviceType: " + thisDevice.primaryDeviceType);
				Log.d(TAG, "secondaryDeviceType: " + thisDevice.secondaryDeviceType);
				Log.d(TAG, "isGroupOwner: " + thisDevice.isGroupOwner());
				Log.d(TAG, "isServiceDiscoveryCapable: " + thisDevice.isServiceDiscoveryCapable());
				Log.d(TAG, "status: " + P2pDeviceStatus.retrieveStatus(thisDevice.status).toString());
				Log.d(TAG, "wpsDisplaySupported: " + thisDevice.wpsDisplaySupported());
				Log.d(TAG, "wpsKeypadSupported: " + thisDevice.wpsKeypadSupported());
				Log.d(TAG, "wpsPbcSupported: " + thisDevice.wpsPbcSupported());
				if(null!=deviceListener)
				{
					deviceListener.onThisDeviceStatusChanged(thisDevice);
				}
			}
			else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action))
			{
				// A missing extra yields -1, which, like any value other than enabled, sets the
				// flag to false.
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				//WIFI_P2P_STATE_DISABLED = 1;WIFI_P2P_STATE_ENABLED = 2;
				if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
				{
					isWifiP2pEnabled = true;
				}
				else
				{
					isWifiP2pEnabled = false;
				}
				Log.d(TAG, "isWifiP2pEnabled: " + isWifiP2pEnabled);
			}
			else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
			{
				// The current peers are fetched with requestPeers and compared with the devices
				// field in the callback.
				manager.requestPeers(channel, new WifiP2pManager.PeerListListener()
				{
					@Override
					public void onPeersAvailable(WifiP2pDeviceList peers)
					{
						ArrayList<WifiP2pDevice> refreshedDevices = new ArrayList<>();
						for(WifiP2pDevice device : peers.getDeviceList())
						{
							Log.d(TAG, String.format("----------------- %s --------------------", device.deviceName));
							Log.d(TAG, "deviceName: " + device.deviceName);
							Log.d(TAG, "deviceAddress: " + device.deviceAddress);
							Log.d(TAG, "primaryDeviceType: " + device.primaryDeviceType);
							Log.d(TAG, "secondaryDeviceType: " + device.secondaryDeviceType);
							Log.d(TAG, "isGroupOwner: " + device.isGroupOwner());
							Log.d(TAG, "isServiceDiscoveryCapable: " + device.isServiceDiscoveryCapable());
							Log.d(TAG, "status: " + P2pDeviceStatus.retrieveStatus(device.status).toString());
							Log.d(TAG, "wpsDisplaySupported: " + device.wpsDisplaySupported());
							Log.d(TAG, "wpsKeypadSupported: " + device.wpsKeypadSupported());
							Log.d(TAG, "wpsPbcSupported: " + device.wpsPbcSupported());

							// Matching relies on WifiP2pDevice.equals. Example: with devices
							// holding A and B and a new list of B and C, B gives onDeviceUpdate, C
							// gives onDeviceFound, and the loop below gives onDeviceLost for A.
							if (devices.contains(device))
							{
								refreshedDevices.add(device);
								if(null!=deviceListener)
								{
									deviceListener.onDeviceUpdate(device);
								}

							}
							else
							{
								refreshedDevices.add(device);
								if(null!=deviceListener)
								{
									deviceListener.onDeviceFound(device);
								}
							}
						}

						for (WifiP2pDevice device : devices)
						{
							if(!refreshedDevices.contains(device))
							{
								if(null!=deviceListener)
								{
									deviceListener.onDeviceLost(device);
								}
							}
						}

						// The new list replaces the old one, so the next comparison is made
						// against this scan and A from the example is not reported lost twice.
						devices = refreshedDevices;
					}
				});
			}
		}

		private void onAvailable(WifiP2pInfo p2pInfo)
		{
			Log.d(TAG, "p2p groupFormed: " + p2pInfo.groupFormed);
			if (p2pInfo.groupFormed)
			{
				if (p2pInfo.isGroupOwner)
				{
					Log.d(TAG, "Connected as group owner");
				}
				else
				{
					Log.d(TAG, "Connected as peer");
				}
				if (null != connectionListener)
				{
					String groupIp = p2pInfo.groupOwnerAddress.getHostAddress();
					String localIp;
					if(p2pInfo.isGroupOwner)
					{
						localIp = groupIp;
					}
					else
					{
						localIp = getLocalIpAddress(groupIp);
					}
					connectionListener.onConnected(localIp);
				}
			}
		}
	}

	/**
	 * Returns the first non-loopback IPv4 address whose first three octets match remoteIpAddress.
	 * When remoteIpAddress is null, it returns the first such address on an interface whose name
	 * lacks p2p. Returns null when the interfaces cannot be listed or nothing matches.
	 */
	public static String getLocalIpAddress(String remoteIpAddress) {
		Enumeration<NetworkInterface> en = null;//返回此机器上所有接口的列表。
		try {
			en = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}
		while (en.hasMoreElements()) {
			NetworkInterface NetInterface = en.nextElement();
			String name = NetInterface.getName().toLowerCase();
			//未指定远端地址时跳过p2p接口
			if(null==remoteIpAddress && name.contains("p2p"))
			{
				continue;
			}
			Enumeration<InetAddress> ipEnum = NetInterface.getInetAddresses();
			while (ipEnum.hasMoreElements()) {
				InetAddress inetAddress = ipEnum.nextElement();
				//如果是非回环的IpV4地址，则使用这个地址。
				if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
					String ip = inetAddress.getHostAddress().toString();
					if(null==remoteIpAddress)
					{
						return ip;
					}
					String[] ipFragments1 = ip.split("\\.");
					String[] ipFragments2 = remoteIpAddress.split("\\.");
					// If either address does not split into four parts, the current candidate is
					// returned without comparison; for example, a remote of fe80::1 gives the
					// first IPv4 address found.
					if (ipFragments1.length != 4 || ipFragments2.length != 4) {
						return ip;
					} else {
						//如果前三个都一样，则说明属于同一局域网
						if (ipFragments1[0].equals(ipFragments2[0])
								&& ipFragments1[1].equals(ipFragments2[1])
								&& ipFragments1[2].equals(ipFragments2[2]) ) {
                            return ip;
                        }
                    }
				}
			}
		}
		return null;
	}
	
	/**
	 * Result of disconnect; onFailure gets the framework's reason code unchanged.
	 */
	public interface DisconnectListener
	{
		void onSuccess();
		void onFailure(int reason);
	}
	
	/**
	 * Reports whether a discovery or connect request was accepted, without a reason code.
	 */
	public interface CompletedHandler
	{
		void onSucceed();
		void onFailed();
	}
}
