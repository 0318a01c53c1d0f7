/*
 * Shared key for a stored user-agreement flag, and its two values 0 and 1.
 */
package com.miui.backup.utils;

public class BackupConstants {
    // 协议状态键值
    public static final String KEY_USER_AGREE = "key_user_agree";
    // 协议状态
    public static final int USER_DISAGREED = 0;
    public static final int USER_AGREE = 1;
}
