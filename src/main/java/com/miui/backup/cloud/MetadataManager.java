/*
 * Singleton registry of Metadata records keyed by device ID. An update replaces any record with
 * the same ID and notifies ListenHandler. getLastestMetadata selects the record with the newest
 * date. All map access synchronizes on mMetadatas.
 */
package com.miui.backup.cloud;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

class MetadataManager {
    private HashMap<String, Metadata> mMetadatas = new HashMap<String, Metadata>();

    private static MetadataManager sSelf;

    static MetadataManager getInstance() {
        return sSelf;
    }

    synchronized static MetadataManager init() {
        if (sSelf == null) {
            sSelf = new MetadataManager();
        }
        return sSelf;
    }

    /**
     * Null input is ignored. The listener notification runs while mMetadatas is locked, so it is
     * serialized with other map access.
     */
    void updateMetadata(Metadata metadata) {
        if (metadata == null) {
            return;
        }
        synchronized (mMetadatas) {
            mMetadatas.put(metadata.mDeviceID, metadata);
            notifyListenersMetadataUpdateLI(metadata);
        }
    }

    private void notifyListenersMetadataUpdateLI(Metadata metadata) {
        ListenHandler.getInstance().onMetadateUpdate(metadata);
    }

    /**
     * Reduces pairwise over the map values in HashMap order and returns null for an empty map. If
     * a date fails to parse, the helper returns null and the next record restarts the comparison.
     * With records A, B and C, where B's date is unparsable, A compared with B gives null, so C
     * becomes the result.
     */
    Metadata getLastestMetadata() {
        synchronized (mMetadatas) {
            Metadata lasestMetadata = null;
            for (Metadata md : mMetadatas.values()) {
                if (lasestMetadata == null) {
                    lasestMetadata = md;
                } else {
                    lasestMetadata = getLastestMetadataLI(lasestMetadata, md);
                }
            }
            return lasestMetadata;
        }
    }

    /**
     * Dates are compared at minute precision with the pattern yyyy-MM-dd HH:mm. Equal times return
     * md2, and a null or unparsable date returns null.
     */
    private Metadata getLastestMetadataLI(Metadata md1, Metadata md2) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date1 = sdf.parse(md1.mDate);
            Date date2 = sdf.parse(md2.mDate);
            return date1.after(date2) ? md1 : md2;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a new array, so callers can iterate without holding the lock.
     */
    Metadata[] getAllMetadatas() {
        synchronized (mMetadatas) {
            return mMetadatas.values().toArray(new Metadata[] {});
        }
    }

    boolean exist(String deviceID) {
        synchronized (mMetadatas) {
            return mMetadatas.containsKey(deviceID);
        }
    }

    public void dump(PrintWriter pw) {
        synchronized (mMetadatas) {
            pw.println();
            pw.println("================================================");
            pw.println("MetadataManager state:");
            pw.println("================================================");
            pw.println("size: " + mMetadatas.size());
            for (Metadata md : mMetadatas.values()) {
                pw.println("    ------------");
                md.dump(pw, "    ");
            }
        }
        pw.println();
    }
}
