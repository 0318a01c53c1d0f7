// Stand-in for the platform's miui.provider.ExtraSettings: the maker's extra settings keys and helpers.
package miui.provider;

import android.content.Context;

public class ExtraSettings {
    public static class Secure {
        /** Secure-settings key holding the password of the encrypted backups. */
        public static final String APP_ENCRYPT_PASSWORD = "app_encrypt_password";
    }

    public static class System {
        /** The name the user gave the device, or the model name when none was set. */
        public static String getDeviceName(Context context) {
            return android.provider.SystemSettings.System.getDeviceName(context);
        }
    }
}
