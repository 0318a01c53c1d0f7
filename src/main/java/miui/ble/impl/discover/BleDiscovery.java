/*
 * Tracks the BLE devices reported by a BleScanWorker as a process-wide singleton and turns its
 * full result sets into found and lost events. initialize must succeed before start, stop or pause
 * do anything; otherwise they return 1002. start registers an adapter-state receiver, clears the
 * known devices and starts the worker. The worker then calls onScanResults, which compares each
 * result set with the devices map, and onCleanResults, which reports every known device lost. The
 * class also keeps a registry of BleConnector objects by device id for callers to share.
 */
package miui.ble.impl.discover;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.ble.impl.connector.BleConnector;
import miui.porting.android.bluetooth.le.ScanRecord;
import miui.porting.android.bluetooth.le.ScanResult;

public class BleDiscovery implements BleScanWorker.Listener {
	private static final String TAG = BleDiscovery.class.getSimpleName();
	private static BleDiscovery instance = null;
	/**
	 * The lock is the class object itself, the same monitor a static synchronized method would
	 * use.
	 */
	private static Object classLock  = BleDiscovery.class;
	
	private boolean isInitialized = false;
	private Context context = null;
	private Listener listener;
	
	private BluetoothManager bleManager;
	private BluetoothAdapter bleAdapter;
	private BleScanWorker scanWorker;
	
	private boolean started = false;
	/**
	 * Keyed by device address; it is the baseline each scan result set is compared against.
	 */
	private Map<String, BluetoothDevice> devices = new HashMap<String, BluetoothDevice>();
	/**
	 * Filled and read only through addConnector, removeConnector and getConnector; scanning never
	 * touches it.
	 */
	private Map<String, BleConnector> connectors = new HashMap<String, BleConnector>();
	
	private BleStateReceiver bleStateReceiver;
	/**
	 * Guards against registering the receiver twice and against unregistering one that is not
	 * registered, which Context rejects with an exception.
	 */
	private boolean isReceiverRegistered;
	
	private BleDiscovery() {}
	
	public static BleDiscovery getInstance() {
		synchronized(classLock) {
    		if (instance == null) {
    			instance = new BleDiscovery();
    		}
    		return instance;
    	}
	}
	
	/**
	 * A second call returns 1001 and keeps the first context. isInitialized becomes true only once
	 * a BleScanWorker exists, so a failure with 1003 or 1004 allows a retry.
	 */
	public synchronized int initialize(Context context) {
		int ret = 0;
		if (isInitialized) {
			Log.d(TAG, "already initialized");
			ret = 1001;
		} else {
			this.context = context;
			
	    	bleManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
	    	if (bleManager == null) {
	    		Log.d(TAG, "get BluetoothManager failed");
	    		ret = 1003;
	    	} else {
	    		bleAdapter = bleManager.getAdapter();
		    	if (bleAdapter == null) {
		    		Log.d(TAG, "get BluetoothAdapter failed");
		    		ret = 1004;
		    	} else {
		    		if (scanWorker != null) {
			    		scanWorker.stop();
			    	}
		    		scanWorker = new BleScanWorker(bleAdapter, this);
		    		isInitialized = true;
		    	}
	    	}
		}
		return ret;
	}
	
	private void registerStateReceiver() {
    	if (!isReceiverRegistered) {
    		isReceiverRegistered = true;
    		IntentFilter filter = new IntentFilter();
        	filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        	bleStateReceiver = new BleStateReceiver();
            context.registerReceiver(bleStateReceiver, filter);
            Log.i(TAG, "registerStateReceiver");
    	}
    }

    private void unregisterStateReceiver() {
    	if (isReceiverRegistered) {
    		isReceiverRegistered = false;
    		context.unregisterReceiver(bleStateReceiver);
            Log.i(TAG, "unregisterStateReceiver");
    	}
    }
	
	/**
	 * Returns null both before initialize and for an address not in the current scan set.
	 */
	public BluetoothDevice getDevice(String deviceId) {
		synchronized (devices) {
			BluetoothDevice device = null;
			if (!isInitialized) {
				Log.d(TAG, "not initialized");
			} else {
				device = devices.get(deviceId);
			}
			return device;
		}
	}
	
	public void addConnector(String deviceId, BleConnector connector) {
		connectors.put(deviceId, connector);
	}
	
	public void removeConnector(String deviceId) {
		connectors.remove(deviceId);
	}
	
	public BleConnector getConnector(String deviceId) {
		return connectors.get(deviceId);
	}
	
	/**
	 * The receiver is registered before the busy check, so it stays registered even when this
	 * returns 3. The listener is replaced and devices cleared only when scanning actually starts.
	 */
	public int start(Listener listener) {
		Log.d(TAG, "start");
		int ret = 0;
		if (!isInitialized) {
    		Log.d(TAG, "not initialized");
    		ret = 1002;
    	} else {
    		registerStateReceiver();
    		if (scanWorker.isWorking()) {
        		Log.d(TAG, "start failed, scanner is working");
        		ret = 3;
        	} else {
        		this.listener = listener;
        		devices.clear();
    			scanWorker.start();
    			started = true;
        	}
    	}
		return ret;
	}
	
	/**
	 * The receiver is unregistered and started is cleared in both branches, so resume after stop
	 * returns 1002. devices is cleared only if the worker was running.
	 */
	public int stop() {
		int ret = 0;
		Log.d(TAG, "stop");
		if (!isInitialized) {
    		Log.d(TAG, "not initialized");
    		ret = 1002;
    	} else {
    		unregisterStateReceiver();
    		if (!scanWorker.isWorking()) {
        		Log.d(TAG, "stop failed, scanner is not working");
        		ret = 4;
        		started = false;
        	} else {
        		scanWorker.stop();
        		devices.clear();
        		started = false;
        	}
    	}
		return ret;
	}
	
	/**
	 * Stops the worker but keeps started, devices and the receiver, so resume can restart
	 * scanning. The first results after resume are compared with the devices known before the
	 * pause.
	 */
	public int pause() {
		int ret = 0;
		Log.d(TAG, "pause");
		if (!isInitialized) {
    		Log.d(TAG, "not initialized");
    		ret = 1002;
    	} else {
    		if (!scanWorker.isWorking()) {
        		Log.d(TAG, "pause failed, scanner is not working");
        		ret = 4;
        	} else {
    			scanWorker.stop();
        	}
    	}
		return ret;
	}
	
	public int resume() {
		int ret = 0;
		Log.d(TAG, "resume");
		// started is checked before isInitialized; both failures return 1002.
		if (!started) {
    		ret = 1002;
    	} else {
    		if (!isInitialized) {
        		Log.d(TAG, "not initialized");
        		ret = 1002;
        	} else {
        		if (scanWorker.isWorking()) {
            		Log.d(TAG, "resume failed, scanner is working");
            		ret = 3;
            	} else {
        			scanWorker.start();
            	}
        	}
    	}
		return ret;
	}

	@Override
	public void onScanResults(Map<String, ScanResult> results) {
		// An empty or null set returns early, so no devices are reported lost; only onCleanResults
		// empties the map wholesale.
		if ((results == null) || (results.size() == 0)) {
			return;
		}
		
		synchronized (devices) {
			List<ScanResult> foundList = new ArrayList<ScanResult>();
        	for (ScanResult r : results.values()) {
    			if (!devices.containsKey(r.getDevice().getAddress())) {
    				Log.d(TAG, String.format("found device: %s (%s)", r.getDevice().getAddress(), r.getDevice().getName()));
        			foundList.add(r);
    			}
        	}
        	for (ScanResult r : foundList) {
        		this.listener.onDeviceFound(r.getDevice(), r.getRssi(), r.getScanRecord());
        		devices.put(r.getDevice().getAddress(), r.getDevice());
        	}
        	
        	List<BluetoothDevice> lostList = new ArrayList<BluetoothDevice>();
        	for (BluetoothDevice d : devices.values()) {
        		if (!results.containsKey(d.getAddress())) {
        			Log.d(TAG, String.format("lost device: %s (%s)", d.getAddress(), d.getName()));
        			lostList.add(d);
        		}
        	}
        	for (BluetoothDevice d : lostList) {
        		this.listener.onDeviceLost(d);
        		devices.remove(d.getAddress());
        	}
		}
	}

	@Override
	public void onCleanResults() {
		Log.d(TAG, "onCleanResults");
		synchronized (devices) {
			for (BluetoothDevice d : devices.values()) {
        		this.listener.onDeviceLost(d);
        	}
			devices.clear();
        }
	}
	
	public interface Listener {
		public void onDeviceFound(BluetoothDevice device, int rssi, ScanRecord record);
		public void onDeviceLost(BluetoothDevice device);
		public void onDeviceUpdate(BluetoothDevice device, int rssi, ScanRecord record);
	}
	
	/**
	 * Forwards adapter on/off changes to the worker; a missing EXTRA_STATE is passed on as -1.
	 */
	public class BleStateReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        
	        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
	        	scanWorker.updateBleState(
	        			intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
	        }
	    }
	}
}
