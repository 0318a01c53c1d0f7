/*
 * Builds operation ids from the current millisecond time followed by a zero-padded three-digit
 * sequence that is shared across all calls.
 */
package com.xiaomi.dist.file.client.kit.utils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class IdUtils {
    private static final AtomicInteger fileOperationCounter = new AtomicInteger(0);

    private IdUtils() {
    }

    public synchronized static String generateOperationId() {
        // 生成13位时间戳
        long timestamp = System.currentTimeMillis();
        // 生成3位序列号
        int sequence = fileOperationCounter.getAndIncrement() % 1000;
        // For example, a counter value of 1005 gives sequence 5, which is appended as "005".
        return timestamp + String.format(Locale.ROOT, "%03d", sequence);
    }

}
