/*
 * Checks the router's shared disk through three sources: the Wi-Fi state from ConnectivityManager
 * and WifiManager (getRouterName, getBSSID), the mount table in /proc/mounts (isSmbMounted), and
 * the mount point directory. mountSmb combines them. A single instance lives for the whole process
 * and holds only a context, so every call reads the answers fresh.
 */
package com.miui.backup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The router's shared disk, reached over SMB while the phone is on the router's Wi-Fi. The share
 * is mounted by the system at a fixed mount point; this class tells whether the router is the
 * current Wi-Fi, whether the share is mounted there, and where backups go on it.
 */
public class SmbMountManager {
    private static final String TAG = "SmbMountManager";
    private static final String ROUTER_SSID_PREFIX = "Xiaomi";
    private static final String SMB_MOUNT_POINT = "/mnt/smb/router";
    private static final String PROC_MOUNTS = "/proc/mounts";

    private static SmbMountManager sInstance;
    private final Context mContext;

    private SmbMountManager(Context context) {
        // The instance is stored in a static field, so the application context is kept instead of
        // an activity when one exists.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static synchronized SmbMountManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SmbMountManager(context);
        }
        return sInstance;
    }

    private WifiInfo getConnectedWifiInfo() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Connection info is read only while the Wi-Fi network is connected, so every caller gets
        // null otherwise.
        if (ni == null || !ni.isConnected()) {
            return null;
        }
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    public boolean isXiaoMiRouterConnected() {
        String name = getRouterName();
        // This is a case-sensitive prefix test on the unquoted SSID.
        return name != null && name.startsWith(ROUTER_SSID_PREFIX);
    }

    public String getBSSID() {
        WifiInfo info = getConnectedWifiInfo();
        return info == null ? null : info.getBSSID();
    }

    /**
     * The SSID of the connected Wi-Fi without its quotes, or null when Wi-Fi is not connected.
     */
    public String getRouterName() {
        WifiInfo info = getConnectedWifiInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        String ssid = info.getSSID();
        // The platform wraps a readable SSID in quotes, so "\"Home\"" becomes Home. The length
        // check keeps a lone quote, which both starts and ends the string, from reaching
        // substring(1, 0), which would throw.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public String getSmbBackupRootPath() {
        return SMB_MOUNT_POINT;
    }

    /**
     * True when the mount point is listed in the system's mount table.
     */
    public boolean isSmbMounted() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(PROC_MOUNTS));
            String line;
            while ((line = reader.readLine()) != null) {
                // A mount table line reads source, mount point, type and options, so the second
                // space-separated field is the mount point.
                String[] parts = line.split(" ");
                if (parts.length > 1 && SMB_MOUNT_POINT.equals(parts[1])) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "read mounts failed", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "close failed", e);
                }
            }
        }
        // A read failure also ends here, so false means the mount point is either not listed or
        // not readable.
        return false;
    }

    /**
     * Makes sure the router's share can be used: the router must be the current Wi-Fi and its
     * share mounted at the mount point. Returns whether it is usable.
     */
    public boolean mountSmb() {
        if (!isXiaoMiRouterConnected()) {
            return false;
        }
        // Nothing is mounted here; the directory must exist and must also appear in the mount
        // table.
        return new File(SMB_MOUNT_POINT).isDirectory() && isSmbMounted();
    }
}
