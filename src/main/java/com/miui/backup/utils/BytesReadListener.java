/*
 * Single-method callback that receives a count of bytes read, as a long.
 */
package com.miui.backup.utils;

public interface BytesReadListener {
    void onBytesRead(long numBytes);
}
