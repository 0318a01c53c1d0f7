// Stand-in for the platform's android.provider.SystemSettings: extra system settings such as the user-visible device name.
package android.provider;

import android.content.Context;
import android.text.TextUtils;

public class SystemSettings {
    public static class System {
        /** The name the user gave the device, or the model name when none was set. */
        public static String getDeviceName(Context context) {
            String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            return TextUtils.isEmpty(name) ? android.os.Build.MODEL : name;
        }
    }
}
