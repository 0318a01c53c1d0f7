/*
 * Keeps the feature's state as one integer in system settings under a single key: 1 means on, 0
 * off, and 2, 3 and 4 mean enabling, disabling and AP switch. Each getter compares that integer
 * with one fixed value, so a transient state never reads as enabled.
 */
package rensafen.service.utils;

import android.content.Context;
import android.provider.Settings;

import miui.utils.Miphone;

public class DeviceUtil {

    private static final String ACTION_RENSAFEN_KEY = "key_rensafen_enabled";

    public static byte getDeviceModel() {
        return 0;
    }

    public static boolean isRensaFenEnabled(Context context) {
        // When the key was never written, the default follows whether the device supports BLE
        // advertising; any stored value other than 1, including 2, 3 and 4, reads as false.
        boolean defaultValue = Miphone.isBleAdvertisementSupported(context);
        boolean result = Settings.System.getInt(context.getContentResolver(), ACTION_RENSAFEN_KEY, defaultValue ? 1 : 0) == 1;
        return result;
    }

    public static void enableRensaFen(Context context, boolean enabled) {
        Settings.System.putInt(context.getContentResolver(), ACTION_RENSAFEN_KEY, enabled ? 1 : 0);
    }

    /*2 : RensaFen is enabling*/
    public static void setRensaFenEnabling(Context context) {
        Settings.System.putInt(context.getContentResolver(), ACTION_RENSAFEN_KEY, 2);
    }

    /*3 : RensaFen is disabling*/
    public static void setRensaFenDisabling(Context context) {
        Settings.System.putInt(context.getContentResolver(), ACTION_RENSAFEN_KEY, 3);
    }

    /*4 : RensaFen AP switch*/
    public static void setRensaFenApSwitch(Context context) {
        Settings.System.putInt(context.getContentResolver(), ACTION_RENSAFEN_KEY, 4);
    }

    public static boolean isRensaFenApSwitch(Context context) {
        // The default here is 4, so a key that was never written also counts as an AP switch; a
        // stored 0 through 3 gives false.
        boolean result = Settings.System.getInt(context.getContentResolver(), ACTION_RENSAFEN_KEY, 4) == 4;
        return result;
    }
}
