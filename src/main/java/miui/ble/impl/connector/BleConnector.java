/*
 * Manages one GATT connection to a BLE device and turns Android's asynchronous GATT callbacks into
 * per-request listener calls. connect opens the link with an inner callback object.
 * discoverService, read, write and subscribeCharacteristic look up the service and characteristic
 * on the live handle and register a listener keyed by characteristic UUID, before the request is
 * issued. When the Bluetooth stack reports back, the callback finds that listener by UUID.
 * Notification chunks go into a BleDataBuffer for each characteristic and reach the subscriber
 * only when a whole message has been put together. Public operations return an int status, where 0
 * means the request was accepted.
 */
package miui.ble.impl.connector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import miui.ble.data.BleDataBuffer;

public class BleConnector {
	
    /**
     * Mirrors the four BluetoothGatt connection states; Undefined is what onConnectionStateChange
     * leaves when newState matches none of them.
     */
    public enum State {
    	Undefined,
    	Connected,
    	Connecting,
    	Disconnected,
    	Disconnecting
    }
    
	private static final String TAG = BleConnector.class.getSimpleName();
	
	private Context context;
	private String deviceId;
    private BluetoothGatt gatt;
    /**
     * Written by reset and by the connection callback, and returned as-is by getState.
     */
    private State state = State.Disconnected;
    
    private ServiceDiscoveryListener serviceDiscoveryListener;
	private StateChangedListener stateChangedListener;
    /**
     * These maps are keyed by characteristic UUID, so each characteristic holds at most one
     * pending listener. A second read of the same characteristic, before the first callback,
     * replaces the first listener.
     */
    private Map<UUID, CharacteristicChangedListener> characteristicChangedListeners = new HashMap<UUID, CharacteristicChangedListener>();
	private Map<UUID, CharacteristicReadListener> characteristicReadListeners = new HashMap<UUID, CharacteristicReadListener>();
	private Map<UUID, CharacteristicWriteListener> characteristicWriteListeners = new HashMap<UUID, CharacteristicWriteListener>();
	/**
	 * Holds one reassembly buffer per notifying characteristic. Each buffer is created on the
	 * first notification and kept until reset().
	 */
	private Map<UUID, BleDataBuffer> notifyBuffers = new HashMap<UUID, BleDataBuffer>();
	
	public BleConnector(Context context) {
		this.context = context;
	}
	
	public BluetoothGattService getService(UUID serviceUuid) {
		// Dereferences the handle set by connect, so this needs a successful connect first.
		return gatt.getService(serviceUuid);
	}
	
	public void setStateChangedListener(StateChangedListener listener) {
		// The lock matches the synchronized block in onConnectionStateChange, so swapping
		// listeners cannot interleave with a notification in progress.
		synchronized (this) {
			this.stateChangedListener = listener;
		}
	}
	
	public State getState() {
		return state;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	/**
	 * Returns 0 once connectGatt has been requested; whether the link comes up is reported later
	 * through StateChangedListener. For example, a second call while a handle exists returns 1010
	 * and leaves the current connection and deviceId untouched.
	 */
	public int connect(BluetoothDevice device) {
		int ret = 0;
		if (device == null) {
			Log.d(TAG, "ble device not found!");
			ret = 1009;
		} else {
			Log.d(TAG, String.format("connect %s", device.getAddress()));
			if (gatt != null) {
				Log.d(TAG, "ble device already connected");
				ret = 1010;
			} else {
				this.setDeviceId(device.getAddress());
				// autoConnect is false, so this is a direct connection attempt to the device.
				gatt = device.connectGatt(context, false, new MyBluetoothGattCallback());
			}
		}
		return ret;
	}
	
	public int disconnect() {
		Log.d(TAG, "disconnect");
		return reset();
	}
	
	/**
	 * Clears subscriptions and reassembly buffers, so a later connect starts with no notification
	 * listeners and no half-built messages.
	 */
	public int reset() {
		Log.d(TAG, "reset");
		int ret = 0;
		// State is set before the handle check, so it reads Disconnected even when the call
		// returns 1011.
		state = State.Disconnected;
		characteristicChangedListeners.clear();
		notifyBuffers.clear();
		if (gatt == null) {
    		Log.d(TAG, "ble device already disconnected");
    		ret = 1011;
    	} else {
    		gatt.close();
        	// Clearing the field is what lets connect accept a new device afterwards.
        	gatt = null;
    	}
    	return ret;
	}
	
	/**
	 * Service results arrive later in onServicesDiscovered; the return value only says whether the
	 * request was issued.
	 */
	public int discoverService(ServiceDiscoveryListener listener) {
		Log.d(TAG, "discoverService");
		int ret = 0;
		if (gatt == null) {
    		Log.d(TAG, "ble device already disconnected");
    		ret = 1011;
    	} else {
    		// Stored before discoverServices so the callback can find it; it is cleared again if
    		// the stack refuses the request (1012).
    		serviceDiscoveryListener = listener;
    		if (!gatt.discoverServices()) {
    			ret = 1012;
    			serviceDiscoveryListener = null;
    		}
    	}
    	return ret;
	}
	
	/**
	 * Checks run in this order, each with its own code: listener (1), connection (1000), service
	 * (1013), characteristic (1014), then stack refusal (1012). The data arrives only through the
	 * listener.
	 */
	public int read(UUID serviceUuid, UUID characteristicUuid, CharacteristicReadListener listener) {
		Log.d(TAG, "read");
		int ret = 0;
		if (listener == null) {
    		ret = 1;
    	} else {
    		if (gatt == null) {
        		ret = 1000;
        	} else {
        		BluetoothGattService service = gatt.getService(serviceUuid);
        		if (service == null) {
        			ret = 1013;
        		} else {
        			BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        			if (characteristic == null) {
        				ret = 1014;
        			} else {
        				// Registered before the request so the callback can find it. The listener
        				// is used once and dropped after its callback.
        				characteristicReadListeners.put(characteristicUuid, listener);
        				if (!gatt.readCharacteristic(characteristic)) {
        					// Removed on refusal because no callback will come to clear it.
        					characteristicReadListeners.remove(characteristicUuid);
        					ret = 1012;
        				}
        			}
        		}
        	}
    	}
		return ret;
	}
	
	public int write(UUID serviceUuid, UUID characteristicUuid, byte[] data, CharacteristicWriteListener listener) {
		Log.d(TAG, "write");
		int ret = 0;
		if (data == null) {
    		ret = 1;
    	} else if (listener == null) {
    		ret = 1;
    	} else {
    		if (gatt == null) {
        		ret = 1000;
        	} else {
        		// The bytes sent are the output of BleDataBuffer.getBytesStartWithLength, not the
        		// caller's array unchanged.
        		byte[] value = BleDataBuffer.getBytesStartWithLength(data);
        		BluetoothGattService service = gatt.getService(serviceUuid);
        		if (service == null) {
        			ret = 1013;
        		} else {
        			BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        			if (characteristic == null) {
        				ret = 1014;
        			} else {
        				characteristicWriteListeners.put(characteristicUuid, listener);
        				// writeCharacteristic sends the characteristic's current value, so the
        				// value must be set first.
        				characteristic.setValue(value);
        				if (!gatt.writeCharacteristic(characteristic)) {
        					characteristicWriteListeners.remove(characteristicUuid);
        					ret = 1012;
        				}
        			}
        		}
        	}
    	}
		return ret;
	}
	
	public boolean isCharacteristicSubscribed(UUID characteristicUuid) {
		// Subscription is judged only by whether a listener is registered, not by what the
		// descriptors hold.
		return this.characteristicChangedListeners.containsKey(characteristicUuid);
	}
	
	/**
	 * Registers the listener, turns on local notification delivery, then writes
	 * ENABLE_NOTIFICATION_VALUE to every descriptor of the characteristic. The results of
	 * writeDescriptor are not checked, so 0 means the listener was registered; onDescriptorWrite
	 * only logs the outcome.
	 */
	public int subscribeCharacteristic(UUID serviceUuid, UUID characteristicUuid, CharacteristicChangedListener listener) {
		Log.d(TAG, "setCharacteristicChangedListener");
		int ret = 0;
		if (listener == null) {
    		ret = 1;
    	} else {
    		BluetoothGattService service = gatt.getService(serviceUuid);
    		if (service == null) {
    			Log.d(TAG, String.format("service not found: %s", serviceUuid.toString()));
    			ret = 1013;
    		} else {
    			BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
    			if (characteristic == null) {
    				Log.d(TAG, String.format("characteristic not found: %s", characteristicUuid.toString()));
    				ret = 1014;
    			} else {
    				// Registered before notifications are enabled so that the first chunk finds a
    				// listener.
    				characteristicChangedListeners.put(characteristicUuid, listener);
    				gatt.setCharacteristicNotification(characteristic, true);
    				
    				for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
    					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        				gatt.writeDescriptor(descriptor);
    				}
    			}
    		}
    	}
		return ret;
	}
	
	/**
	 * Runs subscription in reverse: descriptors are disabled first, then local delivery, then the
	 * listener is dropped. Chunks that arrive before the removal are still delivered, and the
	 * characteristic's reassembly buffer stays in notifyBuffers until reset.
	 */
	public int unsubscribeCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
		Log.d(TAG, "setCharacteristicChangedListener");
		int ret = 0;
		BluetoothGattService service = gatt.getService(serviceUuid);
		if (service == null) {
			Log.d(TAG, String.format("service not found: %s", serviceUuid.toString()));
			ret = 1013;
		} else {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
			if (characteristic == null) {
				Log.d(TAG, String.format("characteristic not found: %s", characteristicUuid.toString()));
				ret = 1014;
			} else {
				for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
					descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    				gatt.writeDescriptor(descriptor);
				}
				gatt.setCharacteristicNotification(characteristic, false);
				characteristicChangedListeners.remove(characteristicUuid);
			}
		}
		return ret;
	}
	
	/**
	 * Runs the Bluetooth stack's callbacks against the enclosing connector's fields and listener
	 * maps.
	 */
	private class MyBluetoothGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, "onConnectionStateChange");
            
            // The status argument is ignored; only newState decides the reported state.
            state = State.Undefined;
            switch (newState) {
            	case BluetoothGatt.STATE_DISCONNECTED: {
            		Log.d(TAG, "STATE_DISCONNECTED");
            		state = State.Disconnected;
            		break;
            	}
            	case BluetoothGatt.STATE_CONNECTING: {
            		Log.d(TAG, "STATE_CONNECTING");
            		state = State.Connecting;
            		break;
            	}
            	case BluetoothGatt.STATE_CONNECTED: {
            		Log.d(TAG, "STATE_CONNECTED");
            		state = State.Connected;
                    break;
            	}
            	case BluetoothGatt.STATE_DISCONNECTING: {
            		Log.d(TAG, "STATE_DISCONNECTING");
            		state = State.Disconnecting;
            		break;
            	}
            }
            
            // The listener runs while holding the connector's lock, so setStateChangedListener
            // waits until it returns.
            synchronized (BleConnector.this) {
                if (stateChangedListener != null) {
                	stateChangedListener.onStateChanged(BleConnector.this, state);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG, "onServicesDiscovered");
            
            // status is not checked, and the listener is kept after the call, so a later discovery
            // on this connection reports to it again.
            if (serviceDiscoveryListener != null) {
            	serviceDiscoveryListener.onServiceFound(BleConnector.this, gatt.getServices());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d(TAG, "onCharacteristicRead");
            
        	// Lookup and removal by UUID make each read listener one-shot, matching the
        	// registration in read.
        	CharacteristicReadListener listener = characteristicReadListeners.get(characteristic.getUuid());
        	if (listener != null) {
        		if (status == BluetoothGatt.GATT_SUCCESS) {
        			listener.onSucceed(characteristic.getValue());
        		} else {
        			listener.onFailed(status, "characteristic read failed");
        		}
        		characteristicReadListeners.remove(characteristic.getUuid());
        	}
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "onCharacteristicWrite");
            
        	// Same one-shot handling as reads: the listener for this UUID is called once with
        	// success or the GATT status, then removed.
        	CharacteristicWriteListener listener = characteristicWriteListeners.get(characteristic.getUuid());
        	if (listener != null) {
        		if (status == BluetoothGatt.GATT_SUCCESS) {
        			listener.onSucceed();
        		} else {
        			listener.onFailed(status, "characteristic write failed");
        		}
        		characteristicWriteListeners.remove(characteristic.getUuid());
        	}
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.d(TAG, "onCharacteristicChanged");
            
            // Chunks for characteristics with no subscriber are ignored and never buffered.
            CharacteristicChangedListener changedListener = characteristicChangedListeners.get(characteristic.getUuid());
        	if (changedListener != null) {
        		BleDataBuffer buffer = notifyBuffers.get(characteristic.getUuid());
        		// The buffer is created on the first chunk for this UUID.
        		if (buffer == null) {
        			buffer = new BleDataBuffer();
        			notifyBuffers.put(characteristic.getUuid(), buffer);
        		}
        		
        		// Each chunk is added at offset 0. If put returns false the chunk produces no
        		// delivery. The subscriber is called only once the buffer reports isReadable;
        		// clearing it afterwards starts the next message empty.
        		if (buffer.put(characteristic.getValue(), 0)) {
        			if (buffer.isReadable()) {
        				changedListener.onCharacteristicChanged(
                    			characteristic.getService().getUuid(), 
                    			characteristic.getUuid(), 
                    			buffer.getData());
                    	buffer.clear();
        			}
        		}
        	}
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorWrite");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.d(TAG, "onReliableWriteCompleted");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.d(TAG, "onReadRemoteRssi");
        }
    }
	
	/**
	 * Receives the service list from gatt.getServices at the moment discovery completes.
	 */
	public interface ServiceDiscoveryListener {
		public void onServiceFound(BleConnector connector, List<BluetoothGattService> services);
	}
	
	public interface StateChangedListener {
		public void onStateChanged(BleConnector connector, State state);
	}
	
	public interface CharacteristicReadListener {
		public void onSucceed(byte[] data);
		public void onFailed(int errorCode, String message);
	}
	
	public interface CharacteristicWriteListener {
		public void onSucceed();
		public void onFailed(int errorCode, String message);
	}
	
	public interface CharacteristicChangedListener {
		/**
		 * data is the message put together by BleDataBuffer.getData, not a single notification
		 * chunk.
		 */
		public void onCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] data);
	}
}
