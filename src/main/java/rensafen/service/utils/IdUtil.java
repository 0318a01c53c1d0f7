/*
 * The id is created on the first call and read back from preferences on every later call.
 */
package rensafen.service.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * The id this phone shows to peers: a positive number made once and kept in the app's
 * preferences, so it stays the same across runs. 0 is never handed out; it means "no id".
 */
public class IdUtil {
    private static final String PREFS = "rensafen";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Synchronized on the class, so two threads cannot both see 0 and each store a different id.
     */
    public static synchronized int generateDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int id = prefs.getInt(KEY_DEVICE_ID, 0);
        if (id == 0) {
            SecureRandom random = new SecureRandom();
            // nextInt(Integer.MAX_VALUE) gives 0 to 2147483646; a draw of 0 is repeated, so the
            // stored id is between 1 and 2147483646.
            while (id == 0) {
                id = random.nextInt(Integer.MAX_VALUE);
            }
            prefs.edit().putInt(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
