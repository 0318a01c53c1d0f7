/*
 * Static state shared between the cloud backup screens: account and SIM identifiers, the chosen
 * number, the fetched cloud metadata, and per-type local counts.
 */
package com.miui.milk.ui;

import com.miui.milk.model.MetadataProtos;

import java.util.ArrayList;

public class CloudBackupInfo {
    public static String currentIMSI = null;
    public static ArrayList<String> numberIds = null;
    public static String chooseNumber = null;
    public static MetadataProtos.Metadata metadata = null;
    /**
     * Five slots, indexed by resource type minus one.
     */
    public static int[] localResourceCount = new int[5];
    public static boolean networkAvailable = false;
    public static int localContactCount = 0;
    public static int localCallCount = 0;
    public static int localSmsCount = 0;
    public static int localWifiCount = 0;

    /**
     * Called when a screen is left or destroyed, so the next screen starts with no metadata.
     */
    public static void reset() {
        currentIMSI = null;
        numberIds = null;
        chooseNumber = null;
        metadata = null;
        for (int i = 0; i < 5; i ++) {
            localResourceCount[i] = 0;
        }
        networkAvailable = false;
        localContactCount = 0;
        localCallCount = 0;
        localSmsCount = 0;
        localWifiCount = 0;
    }
}
