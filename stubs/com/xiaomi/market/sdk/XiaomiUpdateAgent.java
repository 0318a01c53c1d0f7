// Stand-in for the market SDK's self-update agent: no market server is reachable here, so no newer version is ever found.
package com.xiaomi.market.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Entry point of the market SDK's self-update check: asks the app market whether a newer version
 * of the calling app is out. This build reaches no market server, so the check finds no newer
 * version and nothing is shown or downloaded (like an app-store stand-in that answers unpaid).
 */
public class XiaomiUpdateAgent {
    private static final String TAG = "MarketUpdateAgent";

    private static Context sContext;

    /** Show the update dialog by itself when a newer version is found. */
    private static boolean sUpdateAutoPopup;

    private static boolean sCheckUpdateOnlyWifi;

    /** Download a newer version without asking. */
    private static boolean sAutoUpdate;

    /**
     * The three flags below only show up in update's log line; none of them changes what update
     * does in this stub.
     */
    public static void setUpdateAutoPopup(boolean autoPopup) {
        sUpdateAutoPopup = autoPopup;
    }

    public static void setCheckUpdateOnlyWifi(boolean onlyWifi) {
        sCheckUpdateOnlyWifi = onlyWifi;
    }

    public static void setAutoUpdate(boolean autoUpdate) {
        sAutoUpdate = autoUpdate;
    }

    /**
     * The application context of the last update call, or null before the first one.
     */
    public static Context getContext() {
        return sContext;
    }

    public static void update(Context context) {
        sContext = context.getApplicationContext();
        // No market answers here, so there is no newer version to pop up or download.
        Log.d(TAG, "update: no newer version of " + sContext.getPackageName()
                + " (autoPopup=" + sUpdateAutoPopup + ", onlyWifi=" + sCheckUpdateOnlyWifi
                + ", autoUpdate=" + sAutoUpdate + ")");
    }
}
