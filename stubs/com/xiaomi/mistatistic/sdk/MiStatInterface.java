// Stand-in for the statistics SDK's MiStatInterface: events are written to the log, nothing is uploaded.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MiStatInterface {
    private static final String TAG = "MiStat";
    private static String sPage;

    /**
     * Only the app id and channel are logged; the context and app key are ignored, and nothing is
     * registered or set up.
     */
    public static void initialize(Context context, String appId, String appKey, String channel) {
        Log.d(TAG, "initialize " + appId + " channel=" + channel);
    }

    public static void setUploadPolicy(int policy, long interval) {
        Log.d(TAG, "upload policy " + policy + " interval=" + interval);
    }

    public static void recordCountEvent(String category, String key) {
        recordCountEvent(category, key, null);
    }

    public static void recordCountEvent(String category, String key, Map<String, String> params) {
        Log.d(TAG, "count " + category + "/" + key + " " + params);
    }

    public static void recordCalculateEvent(String category, String key, long value) {
        recordCalculateEvent(category, key, value, null);
    }

    public static void recordCalculateEvent(String category, String key, long value, Map<String, String> params) {
        Log.d(TAG, "calculate " + category + "/" + key + "=" + value + " " + params);
    }

    public static void recordNumericPropertyEvent(String category, String key, long value) {
        Log.d(TAG, "property " + category + "/" + key + "=" + value);
    }

    public static void recordStringPropertyEvent(String category, String key, String value) {
        Log.d(TAG, "property " + category + "/" + key + "=" + value);
    }

    public static void recordPageStart(Context context, String pageName) {
        sPage = pageName;
        Log.d(TAG, "page start " + pageName);
    }

    public static void recordPageEnd() {
        Log.d(TAG, "page end " + sPage);
        sPage = null;
    }
}
