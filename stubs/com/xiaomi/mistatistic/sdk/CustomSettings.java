// Stand-in for the statistics SDK's CustomSettings: holds the upload setting; nothing is uploaded.
package com.xiaomi.mistatistic.sdk;

public class CustomSettings {
    private static boolean sUseSystemUploadingService;

    /**
     * The value is stored, but nothing in this stub reads it, so it changes nothing.
     */
    public static void setUseSystemUploadingService(boolean use) {
        sUseSystemUploadingService = use;
    }
}
