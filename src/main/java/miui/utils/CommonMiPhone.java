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
        Settings.System.putString(context.getContentResolver(), KEY_RECEIVER_STATE, state);
    }
}
