/*
 * Keeps an in-memory, process-wide record of the id for each file name and of which file names
 * have been removed, all guarded by one lock. updateId and removeId move a name between the two
 * collections, so after either call a name is never both mapped and marked removed. Nothing is
 * persisted, so the static collections start empty in each process.
 */
package com.miui.backup.cloud;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class CloudFileIdHolder {

    private static final String TAG = CloudFileIdHolder.class.getSimpleName().toString();

    private static final Object sLock = new Object();

    private static final Map<String, String> sIdCache = new HashMap<String, String>();

    private static final Set<String> sRemovedIdCache = new HashSet<String>();

    /*package*/static String getId(String fileName) {
        synchronized (sLock) {
            String id = sIdCache.get(fileName);
            if (id != null) {
                Log.i(TAG, "[getId] " + fileName + " @ " + id);
            }
            return id;
        }
    }

    /*package*/static void updateId(String fileName, String id) {
        // A null name or id is ignored, so null is never stored as a value and a null from getId
        // always means no id.
        if (fileName == null || id == null) {
            return;
        }
        synchronized (sLock) {
            if (id != null) {
                Log.i(TAG, "[updateId] " + fileName + " @ " + id);
            }
            sIdCache.put(fileName, id);
            // Storing an id cancels any earlier removal mark for the same name.
            sRemovedIdCache.remove(fileName);
        }
    }

    /*package*/static boolean isIdRemoved(String fileName) {
        boolean ret = false;
        synchronized (sLock) {
            ret = sRemovedIdCache.contains(fileName);
            if (ret) {
                Log.i(TAG, "[isIdRemoved] " + fileName);
            }
        }
        return ret;
    }

    /*package*/static void removeId(String fileName) {
        synchronized (sLock) {
            Log.i(TAG, "[removeId] " + fileName);
            sIdCache.remove(fileName);
            // The name stays marked as removed until a later updateId for it.
            sRemovedIdCache.add(fileName);
        }
    }
}
