/*
 * Versions 400 and up count as using pak files; lower ones do not.
 */
package com.miui.backup;

public class TransVersion {

    public static final int PAK_FILE_USING = 400;

    public static boolean isUsingPakFile(int version) {
        return version >= PAK_FILE_USING;
    }
}
