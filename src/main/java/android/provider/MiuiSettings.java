/*
 * Defines setting key names and defaults, and reads and writes values through Settings.System.
 * Booleans are kept as integers, and the Wi-Fi SSID set is kept as one comma-joined string of
 * Base64 items. The setter encodes and joins each entry, and the getter splits and decodes them,
 * so the two methods form a round trip.
 */
package android.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashSet;
import java.util.Iterator;

import mi.reflect.SystemSettings;

public class MiuiSettings {
    public static class Secure {
        public static final String LOCAL_AUTO_BACKUP = "local_auto_backup";
        public static final int DEFAULT_LOCAL_AUTO_BACKUP = 0;
    }

    public static class System extends SystemSettings.System {

        public static final String KEY_RENSAFEN_ENABLED = "key_rensafen_enabled";

        public static final int DEFAULT_LOCAL_BACKUP_DISABLE = 0;

        public static final String VIBRATE_IN_NORMAL = "vibrate_in_normal";
        public static final boolean VIBRATE_IN_NORMAL_DEFAULT = true;

        public static final String DISABLE_WIFI_AUTO_CONNECT_SSID = "disable_wifi_auto_connect_ssid";
        public static final String LOCAL_BACKUP_DISABLE_SERVICE = "local_backup_disable_service";


        /**
         * A missing setting falls back to def stored as 1 or 0; any nonzero stored value, such as
         * 2, reads as true.
         */
        public static boolean getBoolean(ContentResolver resolver, String name, boolean def) {
            return Settings.System.getInt(resolver, name, def ? 1 : 0) != 0;
        }

        public static HashSet<String> getDisableWifiAutoConnectSsid(
                Context context) {
            String str = Settings.System.getString(context.getContentResolver(), DISABLE_WIFI_AUTO_CONNECT_SSID);
            HashSet<String> disabledAutoConnectSSID = new HashSet<String>();
            // A null or absent setting counts as empty, so an empty set is returned.
            if (!TextUtils.isEmpty(str)) {
                // Base64 output never contains a comma, so splitting is safe. The setter's
                // trailing comma leaves a final empty string, which split drops, so "QQ==,Qg==,"
                // gives two items.
                String[] split = str.split(",");
                if (split != null) {
                    for (int i = 0; i < split.length; i++) {
                        try {
                            // The bytes are decoded with the platform default charset, the same
                            // one getBytes uses when encoding.
                            disabledAutoConnectSSID.add(new String(android.util.Base64.decode(split[i],
                                    android.util.Base64.NO_WRAP)));
                        } catch (IllegalArgumentException e) {

                        }
                    }
                }
            }
            return disabledAutoConnectSSID;
        }

        public static void setDisableWifiAutoConnectSsid(Context context,
                HashSet<String> disabledAutoConnectSSID) {
            // A null set returns without writing, so the stored value stays as it was.
            if (disabledAutoConnectSSID == null) {
                return;
            }
            StringBuilder str = new StringBuilder();
            Iterator<String> iterator = disabledAutoConnectSSID.iterator();
            while (iterator.hasNext()) {
                try {
                    str.append(Base64.encodeToString(iterator.next().getBytes(), Base64.NO_WRAP));
                    str.append(",");
                } catch (IllegalArgumentException ignore) {

                }
            }
            // An empty set writes "", which the getter reads back as an empty set.
            Settings.System.putString(context.getContentResolver(), DISABLE_WIFI_AUTO_CONNECT_SSID, str.toString());

        }

    }
}
