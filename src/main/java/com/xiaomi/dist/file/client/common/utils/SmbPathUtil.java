/*
 * Masks the second slash-separated segment of a path with "***".
 */
package com.xiaomi.dist.file.client.common.utils;

import android.util.Log;

public class SmbPathUtil {
    public static String replaceSensitiveInfo(String oldPath) {
        try {
            String[] parts = oldPath.split("/", -1);
            if (parts.length < 2) {
                return oldPath;
            }
            parts[1] = "***";
            return String.join("/", parts);
        } catch (Exception e) {
            Log.e("SmbPathUtil", "replaceSensitiveInfo error: " + e.getMessage());
            return oldPath;
        }
    }
}
