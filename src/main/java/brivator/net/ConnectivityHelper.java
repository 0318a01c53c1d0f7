/*
 * Wraps the system connectivity and Wi-Fi services in one process-wide instance. It answers
 * whether a network is connected, whether that network is Wi-Fi or unmetered, and what the device
 * MAC address is. Each network check reads the active network info fresh on every call and treats
 * a null result as not connected. The MAC address is the only value cached between calls.
 */
package brivator.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

/**
 * 网络状态工具类
 */
public class ConnectivityHelper {
    private static ConnectivityHelper sInstance;

    /**
     * Synchronized so that concurrent first calls create only one instance. Any context passed
     * after the first call is ignored.
     */
    public synchronized static ConnectivityHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConnectivityHelper(context);
        }
        return sInstance;
    }

    private final ConnectivityManager mConnectivityManager;
    private final WifiManager mWifiManager;
    private volatile String mMacAddress;


    private ConnectivityHelper(Context context) {
        // Takes the application context so that the long-lived singleton keeps no reference to a
        // shorter-lived context passed in by the caller.
        Context applicationContext = context.getApplicationContext();
        mConnectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
    }

    public ConnectivityManager getManager() {
        return mConnectivityManager;
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 判断WIFI是否可用，使用getActiveNetworkInfo方法
     * @return if network is wifi, return true, otherwise return false
     */
    public boolean isWifiConnected() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 是否连接了非计费网络
     */
    public boolean isUnmeteredNetworkConnected() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // Requires a connected active network before asking about metering, so having no network
        // yields false.
        return info!= null && info.isConnected() && !mConnectivityManager.isActiveNetworkMetered();
    }

    /**
     * 获取当前设备的MAC地址。
     */
    public String getMacAddress() {
        String address = mMacAddress;
        // Caches only non-empty addresses, so an empty or null result is looked up again on the
        // next call. The volatile field lets other threads see a cached value without locking.
        if (TextUtils.isEmpty(address)) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                address = wifiInfo.getMacAddress();
            }
            if (!TextUtils.isEmpty(address)) {
                mMacAddress = address;
            }
        }
        return address;
    }
}
