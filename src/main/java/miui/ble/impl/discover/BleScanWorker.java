/*
 * Runs repeated BLE scan rounds on its own thread; each round collects advertisements into a fresh
 * map keyed by device address and hands that map to the listener when the round's sleep ends.
 * start() either starts the thread directly or first asks the adapter to enable, and in that case
 * updateBleState() starts the thread when STATE_ON arrives while the worker is STARTING. stop()
 * and a STATE_OFF update interrupt the thread, which stops the current scan and leaves the loop.
 * The synchronized methods share workerState and thread with run(), which sets STARTED on entry
 * and STOPPED on exit only if the state is still STARTED.
 */
package miui.ble.impl.discover;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import miui.porting.android.bluetooth.le.ScanRecord;
import miui.porting.android.bluetooth.le.ScanResult;

/**
 * Periodically runs BLE scans on a worker thread and reports the results.
 * updateBleState() should be called on Bluetooth state changes:
 * if state is back to BluetoothAdapter.STATE_ON, worker will be started;
 * if state is back to BluetoothAdapter.STATE_OFF, worker will be stopped.
 */
public class BleScanWorker implements Runnable {
    private static final String TAG = "BleScanWorker";

    public interface Listener {
        void onScanResults(Map<String, ScanResult> result);

        void onCleanResults();
    }

    private BluetoothAdapter bleAdapter;

    private Listener listener;

    private Thread thread;

    /**
     * Scan window lengths in milliseconds, one per round: rounds 0 to 3 use 3, 6, 12 and 24
     * seconds, and every later round keeps the last value.
     */
    private long[] timeout = {3000, 6000, 12000, 24000};

    private enum WorkerState {
        STOPPED,
        STOPPING,
        STARTED,
        STARTING,
    }

    /**
     * The shown code assigns only STOPPED, STARTING and STARTED; STOPPING is only tested in the
     * switches.
     */
    private WorkerState workerState;

    public BleScanWorker(BluetoothAdapter bleAdapter, Listener listener) {
        workerState = WorkerState.STOPPED;
        this.bleAdapter = bleAdapter;
        this.listener = listener;
    }

    /**
     * Does nothing unless the state is STOPPED, so repeated calls start at most one worker. When
     * the adapter is off, enable() is requested and the thread is started later by the STATE_ON
     * update.
     */
    public synchronized void start() {
        Log.d(TAG, "start");
        if (workerState == WorkerState.STOPPED) {
            workerState = WorkerState.STARTING;
            if (bleAdapter.isEnabled() == false) {
                bleAdapter.enable();
            } else {
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    /**
     * From STARTED this interrupts the thread and waits at most 1 s; the state turns STOPPED only
     * when run() leaves its loop. From STARTING it marks STOPPED, so a later STATE_ON starts
     * nothing, and interrupts a thread that has been started but not yet marked STARTED.
     */
    public synchronized void stop() {
        Log.d(TAG, "stop");
        switch (workerState) {
            case STARTING:
                workerState = WorkerState.STOPPED;
                // fall through: a thread that is already started is interrupted as from STARTED
            case STARTED:
                if (thread != null) {
                    // make thread interrupted
                    thread.interrupt();
                    try {
                        thread.join(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    thread = null;
                }
                break;
            case STOPPING:
                break;
            case STOPPED:
                break;
            default:
                break;
        }
    }

    /**
     * STARTING also counts as working, so this is already true while the adapter is still turning
     * on.
     */
    public synchronized boolean isWorking() {
        boolean ret = false;
        switch (workerState) {
            case STARTED:
                ret = true;
                break;
            case STARTING:
                ret = true;
                break;
            case STOPPING:
                ret = false;
                break;
            case STOPPED:
                ret = false;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * STATE_OFF while STARTED drops back to STARTING, so the next STATE_ON restarts scanning
     * without another start() call. The listener is told to clear its results only when a thread
     * was actually stopped. The turning states are ignored.
     */
    public synchronized void updateBleState(int bleState) {
        Log.d(TAG, "updateBleState");
        switch (bleState) {
            case BluetoothAdapter.STATE_OFF:
                Log.d(TAG, "ble off");
                if (workerState == WorkerState.STARTED) {
                    workerState = WorkerState.STARTING;
                    if (thread != null) {
                        thread.interrupt();
                        try {
                            thread.join(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        thread = null;
                        listener.onCleanResults();
                    }
                }
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                break;
            case BluetoothAdapter.STATE_ON:
                Log.d(TAG, "ble on");
                // Only STARTING reacts, which covers both the first start after enable() and a
                // restart after STATE_OFF.
                if (workerState == WorkerState.STARTING) {
                    thread = new Thread(this);
                    thread.start();
                }
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                break;
            default:
                break;
        }
    }

    /**
     * Each loop pass is one scan round. The loop ends only when the sleep is interrupted or the
     * adapter is null. The final check keeps a STARTING state set by a STATE_OFF update from being
     * overwritten with STOPPED.
     */
    @Override
    public void run() {
        workerState = WorkerState.STARTED;

        int count = 0;

        Log.e(TAG, "bleAdapter.getAddress(): " + bleAdapter.getAddress());

        while (true) {
            if (bleAdapter == null) {
                Log.e(TAG, "bleAdapter is null");
                break;
            }

            // A new map and callback are made for each round, so each onScanResults call gets only
            // the devices seen in that round.
            Map<String, ScanResult> results = new HashMap<String, ScanResult>();
            BluetoothAdapter.LeScanCallback callback = new MyScanCallback(results);
            ((MyScanCallback) callback).setUpdate(true);

            Log.d(TAG, String.format("startScan (%d)", count));
            bleAdapter.startLeScan(callback);

            try {
                // count++ passes the current value and then advances it: round 0 sleeps 3000 ms,
                // round 1 sleeps 6000 ms, and round 4 onward sleeps 24000 ms.
                Thread.sleep(getTimeout(count++));
            } catch (InterruptedException e) {
                // An interrupted round stops its scan and leaves the loop without delivering its
                // partial results. stopLeScan can throw IllegalStateException when the adapter is
                // already off.
                Log.d(TAG, "Interrupted");
                try {
                    bleAdapter.stopLeScan(callback);
                } catch (IllegalStateException e1) {
                    Log.d(TAG, "BT Adapter is turned OFF");
                }
                break;
            }

            Log.d(TAG, String.format("stopScan, list is: %d", results.size()));
            try {
                bleAdapter.stopLeScan(callback);
            } catch (IllegalStateException e1) {
                Log.d(TAG, "BT Adapter is turned OFF");
            }
            ((MyScanCallback) callback).setUpdate(false);

            // Updates were turned off before this call, so callbacks arriving after stopLeScan no
            // longer change the map the listener receives.
            listener.onScanResults(results);
        }
        if (workerState == WorkerState.STARTED) {
            workerState = WorkerState.STOPPED;
        }
    }

    private long getTimeout(int count) {
        // For count 2 this returns timeout[2] = 12000. For count 7, 7 is not below 4, so it
        // returns timeout[3] = 24000.
        return (count < timeout.length) ? timeout[count] : timeout[timeout.length - 1];
    }

    private class MyScanCallback implements BluetoothAdapter.LeScanCallback {
        private Map<String, ScanResult> results;
        private boolean needUpdate;

        public MyScanCallback(Map<String, ScanResult> results) {
            this.results = results;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan records that cannot be parsed are logged and dropped.
            ScanRecord sr = ScanRecord.parseFromBytes(scanRecord);
            if (sr == null) {
                Log.d(TAG, "ScanRecord.parseFromBytes null");
            } else {
                ScanResult result = new ScanResult(device, sr, rssi, 0);

                if (needUpdate()) {
                    // Entries are keyed by address, so a repeated advertisement from one device
                    // replaces that device's earlier result.
                    results.put(device.getAddress(), result);
                }
            }
        }

        /**
         * onLeScan reads the flag and the worker thread writes it, so both accessors lock the
         * callback object.
         */
        public synchronized void setUpdate(boolean needUpdate) {
            this.needUpdate = needUpdate;
        }

        public synchronized boolean needUpdate() {
            return needUpdate;
        }
    }
}
