/*
 * Static helpers: one writes the receiver state into system settings, the other derives the host
 * the HTTP file server binds to from a system property.
 */
package miui.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Phone-wide facts and switches shared by the transfer stack.
 */
public class CommonMiPhone {
    private static final String KEY_RECEIVER_STATE = "key_rensafen_receiver_state";

    /**
     * Publishes whether this phone's receiver is "running" or "stop", for other parts of the
     * system to read.
     */
    public static void setReceiverState(Context context, String state) {
        // Writing Settings.System needs the WRITE_SETTINGS permission; without it putString throws
        // SecurityException.
        Settings.System.putString(context.getContentResolver(), KEY_RECEIVER_STATE, state);
    }

    /**
     * The address that the transfer servers listen on: null for every interface, or the host of
     * the system property rensafen.ap.address where that points the transfer at this machine.
     */
    public static String getListenHost() {
        String address = System.getProperty("rensafen.ap.address");
        // Keeps everything before the first ':', so "host:port" gives "host" and a value without
        // ':' is returned whole.
        return (address == null) ? null : address.split(":")[0];
    }
}
