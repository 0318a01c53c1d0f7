package com.xiaomi.market.sdk;

/**
 * Shared switches of the market SDK.
 */
public class Utils {

    /**
     * Turns on the debug logs, which print device identifiers; off in this build.
     */
    static final boolean DEBUG = false;
}
