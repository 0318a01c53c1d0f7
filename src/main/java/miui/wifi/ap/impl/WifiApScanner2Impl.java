/*
 * Implements WifiApScanner as a singleton, and initialize must give it a Context before start. A
 * Runnable on the main looper calls startScan every SCAN_INTERVAL_MS and re-posts itself. A
 * receiver for SCAN_RESULTS_AVAILABLE_ACTION runs onScanResults, which keeps results that
 * CustomSsid.parse accepts and compares them with found by SSID. pause and resume stop and restart
 * the loop without dropping the listener or found.
 */
package miui.wifi.ap.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.wifi.ap.WifiApScanner;
import miui.wifi.ap.ssid.CustomSsid;

/**
 * Process-wide scanner: while started it asks for a Wi-Fi scan every few seconds and compares each
 * set of results with the last, reporting hosts' access points that appeared or went away. While
 * paused (when this phone is joining one of them) no scans are asked for and nothing is reported.
 */
public class WifiApScanner2Impl implements WifiApScanner {
    private static final String TAG = "WifiApScanner2Impl";
    /**
     * 5 s between requests; the platform may throttle startScan, so results can come less often.
     */
    private static final long SCAN_INTERVAL_MS = 5000;

    private static WifiApScanner2Impl instance = null;
    /**
     * The class object itself is the lock for creating the singleton.
     */
    private static Object classLock = WifiApScanner2Impl.class;

    private Context context;
    private WifiManager wifiManager;
    private Handler handler;
    private Listener listener;
    private boolean started = false;
    private boolean paused = false;
    /**
     * Access points from the last processed scan, keyed by SSID. Two BSSIDs with one SSID count as
     * one, and the later result wins.
     */
    private final Map<String, CustomSsid> found = new HashMap<>();

    private final Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            // Checked on each run, so a run still pending after pause or stop neither scans nor
            // re-posts itself.
            if (started && !paused) {
                wifiManager.startScan();
                handler.postDelayed(this, SCAN_INTERVAL_MS);
            }
        }
    };

    /**
     * Registered only while started; without a handler argument, onReceive runs on the main
     * thread.
     */
    private final BroadcastReceiver resultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onScanResults();
        }
    };

    private WifiApScanner2Impl() {
    }

    public static WifiApScanner2Impl getInstance() {
        synchronized (classLock) {
            if (instance == null) {
                instance = new WifiApScanner2Impl();
            }
            return instance;
        }
    }

    /**
     * Only the first call takes effect. start, stop, pause and resume use the context, manager and
     * handler set here, so calling them first throws NullPointerException.
     */
    public synchronized void initialize(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
            this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
            this.handler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public synchronized void start(Listener listener) {
        // Replaced even when already started, so a second start only redirects reports.
        this.listener = listener;
        if (started) {
            return;
        }
        started = true;
        // The receiver is registered before the first scan request so those results are not
        // missed.
        context.registerReceiver(resultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        handler.post(scanTask);
    }

    @Override
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        // stop clears found and the listener, so a later start reports every visible access point
        // as found again.
        handler.removeCallbacks(scanTask);
        context.unregisterReceiver(resultsReceiver);
        found.clear();
        listener = null;
    }

    public synchronized void pause() {
        paused = true;
        // Keeps found and the receiver registered; onScanResults drops results that arrive while
        // paused.
        handler.removeCallbacks(scanTask);
    }

    public synchronized void resume() {
        // Does nothing unless paused, so repeated resume calls do not post the loop twice.
        // Resuming while stopped only clears the flag, and the next start posts the loop.
        if (paused) {
            paused = false;
            if (started) {
                handler.post(scanTask);
            }
        }
    }

    /**
     * Builds the diff under the monitor and calls the listener after releasing it. With found {A,
     * B} and a scan of {B, C}, appeared is {C} and gone is {A}, and found becomes {B, C}.
     */
    private void onScanResults() {
        Listener l;
        Map<String, CustomSsid> appeared = new HashMap<>();
        Map<String, CustomSsid> gone;
        synchronized (this) {
            if (!started || paused) {
                return;
            }
            List<ScanResult> results = wifiManager.getScanResults();
            Map<String, CustomSsid> now = new HashMap<>();
            if (results != null) {
                for (ScanResult r : results) {
                    // Results for which CustomSsid.parse returns null are skipped.
                    CustomSsid ssid = CustomSsid.parse(r.SSID, r.BSSID);
                    if (ssid != null) {
                        now.put(ssid.getSsid(), ssid);
                    }
                }
            }
            for (Map.Entry<String, CustomSsid> e : now.entrySet()) {
                if (!found.containsKey(e.getKey())) {
                    appeared.put(e.getKey(), e.getValue());
                }
            }
            gone = new HashMap<>(found);
            gone.keySet().removeAll(now.keySet());
            found.clear();
            found.putAll(now);
            // Read under the lock so the callbacks below use the listener current at diff time,
            // even if stop runs meanwhile.
            l = listener;
        }
        if (l == null) {
            return;
        }
        for (CustomSsid ssid : gone.values()) {
            Log.d(TAG, "ap lost: " + ssid.getSsid());
            l.onApLost(ssid);
        }
        for (CustomSsid ssid : appeared.values()) {
            Log.d(TAG, "ap found: " + ssid.getSsid());
            l.onApFound(ssid);
        }
    }
}
