package com.miui.milk.ui;

import com.miui.milk.model.MetadataProtos;

import java.util.ArrayList;

/**
 * State shared by the cloud fragments. Fragments clear it when they leave or are destroyed.
 */
public class CloudBackupInfo {
    public static String currentIMSI = null;
    public static ArrayList<String> numberIds = null;
    public static String chooseNumber = null;
    public static MetadataProtos.Metadata metadata = null;
    /**
     * Indexed by resource type minus 1.
     */
    public static int[] localResourceCount = new int[5];

    public static void reset() {
        currentIMSI = null;
        numberIds = null;
        chooseNumber = null;
        metadata = null;
        for (int i = 0; i < 5; i ++) {
            localResourceCount[i] = 0;
        }
    }
}
