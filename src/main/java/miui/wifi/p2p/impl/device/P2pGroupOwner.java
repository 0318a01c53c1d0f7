/*
 * Makes this device a Wi-Fi P2P group owner. open turns Wi-Fi on if needed, registers the
 * broadcast receiver and creates a group; close removes the group, unregisters the receiver and
 * turns Wi-Fi back off if open had turned it on. A createGroup refused as busy is kept in
 * busyCreateGroup and made again by the receiver when P2P reports enabled. Success of open comes
 * from the connection-change broadcast once this device is group owner, carrying address, group
 * name, passphrase and owner MAC; failure comes from createGroup's callback. open must run before
 * close for Wi-Fi to be restored.
 */
package miui.wifi.p2p.impl.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;

public class P2pGroupOwner
{
	private static final String TAG = P2pGroupOwner.class.getSimpleName();
	
	/**
	 * Key of the WifiP2pGroup extra in connection-change broadcasts, read to get the group name,
	 * passphrase and owner MAC.
	 */
	public static final String EXTRA_WIFI_P2P_GROUP = "p2pGroupInfo";
	
	//1.变量
	private Context context = null;
	private WifiManager wifiMgr = null;
	private WifiP2pManager p2pManager = null;
	private WifiP2pManager.Channel channel = null;
	private P2pBroadcastReceiver receiver;
	private boolean isRegistered;
	/**
	 * Whether Wi-Fi was on when open ran; null until then, so close without a prior open leaves
	 * Wi-Fi alone.
	 */
	private WifiState originalWifiState;
	/**
	 * Group owner address from the last connected broadcast in which this device was the owner.
	 */
	private InetAddress ownerAddress;
	private OpenListener openListener;
	// createGroup's listener while its call waits to be made again: the call was refused as busy
	// because P2P was not up yet, and the receiver makes it again once P2P is enabled.
	private WifiP2pManager.ActionListener busyCreateGroup;
	
	public P2pGroupOwner(Context context)
	{
		this.context = context;
		wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		// One receiver is made here and reused, so repeated open and close pairs register and
		// unregister the same instance.
		receiver = new P2pBroadcastReceiver();
		//1.info: If it is to use wifi p2p function, must first call initialize() to initialize.
		channel = p2pManager.initialize(context, context.getMainLooper(), new WifiP2pManager.ChannelListener(){
			public void onChannelDisconnected() {
				Log.d(TAG, "onChannelDisconnected");
			}
		});
	}
	
	/**
	 * The listener is kept in a field rather than captured, so a retried createGroup reports to
	 * the listener of the latest open.
	 */
	public void open(OpenListener listener) {
		Log.d(TAG, "open");
		registerMyReceiver();
		enableWifiIfNecessary();
		openListener = listener;
		// Drops any retry left by an earlier open so only this call's request can be retried.
		busyCreateGroup = null;
		p2pManager.createGroup(channel, new WifiP2pManager.ActionListener()
		{
			@Override
			public void onSuccess()
			{
				// Acceptance is only logged; OpenListener.onSuccess waits for the
				// connection-change broadcast that carries the group details.
				Log.d(TAG, "createGroup succeed");
			}
			
			@Override
			public void onFailure(int reason)
			{
				Log.d(TAG, String.format("createGroup failed: %s", P2pReason.getReason(reason)));
				//BUSY时不视为失败: createGroup is made again once P2P is enabled
				if( WifiP2pManager.BUSY != reason)
				{
					openListener.onFailure();
				}
				else
				{
					// this is the anonymous listener itself, so the retry reports failures and
					// further busy replies through this same code.
					busyCreateGroup = this;
				}
			}
		});
	}
	
	/**
	 * removeGroup's result arrives on the channel, so unregistering the receiver and restoring
	 * Wi-Fi right after the request does not stop the CloseListener from being called; a null
	 * listener is allowed.
	 */
	public void close(CloseListener listener)
	{
		Log.d(TAG, "close");
		p2pManager.removeGroup(channel, new WifiP2pManager.ActionListener()
		{
			@Override
			public void onSuccess()
			{
				Log.d(TAG, "removeGroup succeed");
				if(null!=listener)
				{
					listener.onSuccess();
				}
			}
			
			@Override
			public void onFailure(int reason)
			{
				Log.d(TAG, String.format("removeGroup failed: %s", P2pReason.getReason(reason)));
				if(null!=listener)
				{
					listener.onFailure();
				}
			}
		});
		unregisterMyReceiver();
		resetWifiState();
	}
	
	private void registerMyReceiver()
	{
		// The flag makes repeated opens register the receiver only once.
		if (!isRegistered)
		{
			isRegistered = true;
			IntentFilter intentFilter = new IntentFilter();
			//1.Indicates a change in the Wi-Fi P2P status.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			
			//2.Indicates a change in the list of available peers.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			
			//3.Indicates the state of Wi-Fi P2P connectivity has changed.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			
			//4.Indicates this device's details have changed.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
			
			Log.d(TAG, "registerMyReceiver");
			context.registerReceiver(receiver, intentFilter);
		}
	}
	
	private void unregisterMyReceiver()
	{
		if (isRegistered)
		{
			isRegistered = false;
			Log.d(TAG, "unregisterMyReceiver");
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; catching it lets close go on to restore Wi-Fi.
			try {
				context.unregisterReceiver(receiver);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void enableWifiIfNecessary()
	{
		Log.d(TAG, "enableWifiIfNecessary");
		// The prior state is recorded on each open, so an open made once Wi-Fi is already on
		// records Enabled, and close then leaves Wi-Fi on.
		if (!wifiMgr.isWifiEnabled())
		{
			originalWifiState = WifiState.Disabled;
			wifiMgr.setWifiEnabled(true);
		}
		else
		{
			originalWifiState = WifiState.Enabled;
		}
	}
	
	private void resetWifiState()
	{
		Log.d(TAG, "resetWifiState");
		// Only ever turns Wi-Fi off; an Enabled or null state leaves it as it is.
		if (originalWifiState == WifiState.Disabled)
		{
			Log.d(TAG, "originalWifiState is disabled");
			wifiMgr.setWifiEnabled(false);
		}
	}
	
	private enum WifiState
	{
		Enabled, Disabled
	}
	
	public interface OpenListener
	{
		void onSuccess(String ownerAddress, String groupName, String password, String MAC);
		void onFailure();
	}
	
	public interface CloseListener
	{
		void onSuccess();
		void onFailure();
    }
	
	public class P2pBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, action);
			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action))
			{
				// Retries only on an enabled state. The field is cleared before the call, so a
				// further busy reply can store the listener again for the next enabled broadcast.
				if (null!=busyCreateGroup && WifiP2pManager.WIFI_P2P_STATE_ENABLED == intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1))
				{
					WifiP2pManager.ActionListener createGroupListener = busyCreateGroup;
					busyCreateGroup = null;
					p2pManager.createGroup(channel, createGroupListener);
				}
			}
			else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action))
			{
				WifiP2pInfo p2p = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
				NetworkInfo network = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				WifiP2pGroup group = intent.getParcelableExtra(EXTRA_WIFI_P2P_GROUP);
				Log.d(TAG, String.format("network type: %s", network.getType()));
				Log.d(TAG, String.format("isConnected: %s", network.isConnected()));
				Log.d(TAG, String.format("groupFormed: %s", p2p.groupFormed));
				Log.d(TAG, String.format("isGroupOwner: %s", p2p.isGroupOwner));
				Log.d(TAG, String.format("NetworkName: %s", group.getNetworkName()));
				Log.d(TAG, String.format("Passphrase set: %s", group.getPassphrase() != null));
				Log.d(TAG, String.format("groupOwnerAddress: %s", p2p.groupOwnerAddress));
				
				if (network.isConnected())
				{
					Log.d(TAG, "onConnected");
					// Only the owner side reports success; a connected broadcast in which this
					// device is a client does not call OpenListener.
					if (p2p.isGroupOwner)
					{
						ownerAddress = p2p.groupOwnerAddress;
						if(null!=openListener)
						{
							// group.getOwner().deviceAddress is the owner's MAC, which in this
							// branch is this device.
							openListener.onSuccess(ownerAddress.getHostAddress(), group.getNetworkName(), group.getPassphrase(), group.getOwner().deviceAddress);
						}
					}
				}
				else
				{
					Log.d(TAG, "onDisconnected");
				}
			}
			else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action))
			{
				Log.d(TAG, "-- This Device Changed --");
			}
			else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
			{
				Log.d(TAG, "-- Peers Changed --");
				// Peers are fetched and logged only; the owner keeps no peer list and raises no
				// events.
				p2pManager.requestPeers(channel, new WifiP2pManager.PeerListListener()
				{
					@Override
					public void onPeersAvailable(WifiP2pDeviceList peers)
					{
						ArrayList<WifiP2pDevice> refreshedDevices = new ArrayList<>();
						Collection<WifiP2pDevice> deviceList = peers.getDeviceList();
						for(WifiP2pDevice device : deviceList)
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
						}
					}
				});
			}
		}
	}
}
