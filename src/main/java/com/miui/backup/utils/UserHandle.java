/*
 * Forwards on every call, with no caching, to the platform's user id of the calling process.
 */
package com.miui.backup.utils;

/**
 * The user id of this process, from the platform's android.os.UserHandle.
 */
public class UserHandle {
    private UserHandle() {
    }

    public static int myUserId() {
        return android.os.UserHandle.myUserId();
    }
}
