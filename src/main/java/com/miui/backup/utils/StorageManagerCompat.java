/*
 * Fixed absolute paths that join the primary shared storage root with a relative folder; the other
 * transfer code compares file paths against them.
 */
package com.miui.backup.utils;

import android.os.Environment;

import java.io.File;

/**
 * Paths on the shared external storage that the transfer code treats specially.
 */
public class StorageManagerCompat {
    /**
     * Read once when the class loads; if the storage root changes later, these paths still point
     * to the old root.
     */
    private static final String SD_ROOT = Environment.getExternalStorageDirectory().getPath();

    public static final String EXTERNAL_ANDROID_DATA_WECHAT =
            SD_ROOT + File.separator + "Android/data/com.tencent.mm";
    public static final String EXTERNAL_ANDROID_DATA_QQ =
            SD_ROOT + File.separator + "Android/data/com.tencent.mobileqq";
    public static final String MIUI_RECORDER_FILE_PATH =
            SD_ROOT + File.separator + "MIUI/sound_recorder";

    private StorageManagerCompat() {
    }
}
