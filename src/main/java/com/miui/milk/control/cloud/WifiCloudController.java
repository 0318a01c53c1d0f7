/*
 * Syncs the device's saved Wi-Fi networks with the server as protocol buffer messages. On save,
 * every network from WifiManager goes through toProto into a single SyncRoot that also carries the
 * sync version, and the callback gets progress before and after the upload. On read, an empty Wifi
 * section is posted and the SyncRoot reply is parsed. Each returned network whose SSID is new goes
 * through fromProto and then addNetwork, and the configuration is saved once at the end. Both
 * paths clear mCanceled first and treat a zero return from the callback as a cancel. Key
 * management travels as space-separated KeyMgmt names, written by join and split again in
 * fromProto.
 */
package com.miui.milk.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.miui.milk.control.callback.AsyncTaskCallback;
import com.miui.milk.model.CommonProtos;
import com.miui.milk.model.SyncRootProtos;
import com.miui.milk.model.WifiProtos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Syncs the saved Wi-Fi networks. A save uploads every configured network in one request; a read
 * adds each network from the server whose SSID is not configured yet.
 */
public class WifiCloudController extends BaseCloudController {
    private static final String TAG = "WifiCloudController";

    private WifiManager mWifiManager;

    public WifiCloudController(Context context) {
        super(context);
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * WifiManager.getConfiguredNetworks can return null. Mapping null to an empty list lets
     * calculateSyncSize, the save loop and the read's known-SSID set all treat it as having no
     * networks.
     */
    private List<WifiConfiguration> getConfiguredNetworks() {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        return configs == null ? new ArrayList<WifiConfiguration>() : configs;
    }

    /**
     * The number of networks a save would upload.
     */
    @Override
    public int calculateSyncSize() {
        return getConfiguredNetworks().size();
    }

    @Override
    public void saveInBatchMode(AsyncTaskCallback callback, SharedPreferences sharedPref) {
        // Cleared at the start so a cancel from an earlier run does not carry over. Every cancel
        // below sets it again before returning.
        mCanceled = false;
        HttpResponse response = null;
        try {
            // Runs before any work. If the ping throws, the catch block reports through
            // makeExceptionCallback while response is still null.
            tryPing(callback);
            WifiProtos.Wifi.Builder wifi = WifiProtos.Wifi.newBuilder();
            int total = 0;
            for (WifiConfiguration config : getConfiguredNetworks()) {
                wifi.addWifiConfig(toProto(config));
                total++;
            }
            // Progress arrives as three strings: current/total, then two numbers. With 3 networks,
            // this first report is "0/3", "0", "100". A zero return means cancel, and nothing has
            // been sent yet.
            if (0 == callback.run(new String[] { "0/" + total, "0", "100" })) {
                mCanceled = true;
                return;
            }
            SyncRootProtos.SyncRoot.Builder syncroot = SyncRootProtos.SyncRoot.newBuilder();
            syncroot.setWifi(wifi.build());
            syncroot.setVersion(getSyncVersion());
            // All networks go out in one request, so the server gets the whole set or nothing.
            // checkResponseStatus runs before the body is thrown away.
            response = mTransport.sendRequest(getSyncSaveUrl(), syncroot.build(), prepareTransportParams());
            checkResponseStatus(response);
            // Reading the answer hands the connection back to the shared client's pool.
            EntityUtils.consume(response.getEntity());
            // The second report marks the upload as done, for example "3/3", "100", "100". A final
            // SUCCESS report carries the network count, and a zero return from either report sets
            // mCanceled.
            if (0 == callback.run(new String[] { total + "/" + total, "100", "100" })) {
                mCanceled = true;
                return;
            }
            if (0 == callback.run(new String[] { "SUCCESS", String.valueOf(total), "0", "0" })) {
                mCanceled = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot save wifi ", e);
            makeExceptionCallback(callback, response);
        }
    }

    private WifiProtos.WifiConfig toProto(WifiConfiguration config) {
        WifiProtos.WifiConfig.Builder builder = WifiProtos.WifiConfig.newBuilder();
        // The network id is sent as the local id string, so id 4 becomes "4". SSID, BSSID and key
        // are set only when present, because protocol buffer builder setters throw on null.
        builder.setLuid(String.valueOf(config.networkId));
        if (config.SSID != null) {
            builder.setSsid(config.SSID);
        }
        if (config.BSSID != null) {
            builder.setBssid(config.BSSID);
        }
        if (config.preSharedKey != null) {
            builder.setPsk(config.preSharedKey);
        }
        builder.setPriority(config.priority);
        // The hidden flag is sent as 1 or 0. fromProto turns any non-zero value back into true.
        builder.setScanSsid(config.hiddenSSID ? 1 : 0);
        builder.setKeyMgmt(join(config.allowedKeyManagement, WifiConfiguration.KeyMgmt.strings));
        builder.setActionType(CommonProtos.ActionType.NEW);
        return builder.build();
    }

    /**
     * Walks the set bits in increasing order and appends the name at each index, separated by
     * spaces. A bit at or beyond names.length ends the walk. With bits 1 and 3 set and names A, B,
     * C, D, the result is "B D". With no bits set, the result is an empty string.
     */
    private static String join(java.util.BitSet bits, String[] names) {
        StringBuilder sb = new StringBuilder();
        for (int i = bits.nextSetBit(0); i >= 0 && i < names.length; i = bits.nextSetBit(i + 1)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(names[i]);
        }
        return sb.toString();
    }

    @Override
    public void read(AsyncTaskCallback callback, SharedPreferences sharedPref) {
        mCanceled = false;
        try {
            // If the ping throws, read returns at once: no request is sent and the callback is not
            // called.
            tryPing(callback);
        } catch (Exception e1) {
            return;
        }
        HttpResponse response = null;
        try {
            SyncRootProtos.SyncRoot.Builder syncreq = SyncRootProtos.SyncRoot.newBuilder();
            // The request only carries an empty Wifi section. The reply is parsed as a SyncRoot,
            // and its Wifi list holds the networks to restore.
            syncreq.setWifi(WifiProtos.Wifi.newBuilder().build());
            response = mTransport.sendRequest(getSyncReadUrl(), syncreq.build(), prepareTransportParams());
            checkResponseStatus(response);
            HttpEntity entity = response.getEntity();
            SyncRootProtos.SyncRoot syncroot = SyncRootProtos.SyncRoot.parseFrom(EntityUtils.toByteArray(entity));
            List<WifiProtos.WifiConfig> configs = syncroot.getWifi().getWifiConfigList();

            // Holds the SSIDs already configured on the device. known.add returns false for an
            // SSID already present, so a network is skipped when it exists locally or appeared
            // earlier in the same reply. For example, with A and B configured and a reply of A, C,
            // C, only the first C is added.
            HashSet<String> known = new HashSet<String>();
            for (WifiConfiguration config : getConfiguredNetworks()) {
                known.add(config.SSID);
            }
            int total = configs.size();
            int i = 0;
            int added = 0;
            for (WifiProtos.WifiConfig config : configs) {
                if (config.hasSsid() && known.add(config.getSsid())) {
                    // addNetwork returns -1 on failure, and only successes count toward the number
                    // sent with SUCCESS. The counter i counts every entry, added or not, for
                    // progress.
                    if (mWifiManager.addNetwork(fromProto(config)) != -1) {
                        added++;
                    }
                }
                ++i;
                // Reports after each entry; the third of four gives "3/4" and 3*100/4 = 75. The
                // loop only runs when the reply has at least one entry, so total is never zero
                // here.
                if (0 == callback.run(new String[] { i + "/" + total,
                        String.valueOf(i * 100 / total), "100" })) {
                    mCanceled = true;
                    return;
                }
            }
            // Persists the added networks once, after the loop. A cancel returns before this call,
            // which leaves any networks added so far unsaved.
            mWifiManager.saveConfiguration();
            callback.run(new String[] { "SUCCESS", String.valueOf(added) });
        } catch (Exception e) {
            Log.e(TAG, "Cannot read wifi ", e);
            makeExceptionCallback(callback, response);
        }
    }

    private WifiConfiguration fromProto(WifiProtos.WifiConfig proto) {
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is copied without a has-check because read only passes entries whose hasSsid is
        // true.
        config.SSID = proto.getSsid();
        if (proto.hasBssid()) {
            config.BSSID = proto.getBssid();
        }
        if (proto.hasPsk()) {
            config.preSharedKey = proto.getPsk();
        }
        config.priority = proto.getPriority();
        config.hiddenSSID = proto.getScanSsid() != 0;
        String[] names = WifiConfiguration.KeyMgmt.strings;
        // Splits the space-separated names written by join and sets the bit at each matching
        // KeyMgmt index. Unknown names, and the empty string produced by an empty field, match
        // nothing and set no bit.
        for (String name : proto.getKeyMgmt().split(" ")) {
            for (int k = 0; k < names.length; k++) {
                if (names[k].equals(name)) {
                    config.allowedKeyManagement.set(k);
                }
            }
        }
        return config;
    }

    @Override
    public void clearPrepared() {
    }
}
