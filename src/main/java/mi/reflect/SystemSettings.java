/*
 * Wraps a static getDeviceName(Context) method of android.provider.SystemSettings$System, resolved
 * once by reflection. When the class or method cannot be found, getDeviceName returns null.
 */
package mi.reflect;

import android.content.Context;

import com.miui.backup.ReflectUtils;
import com.miui.backup.utils.LogUtils;

import java.lang.reflect.Method;

public class SystemSettings {

    private static final String TAG = "Backup:SystemSettings";

    public static class System {
        private static final Method METHOD_SYSTEMSETTINGS_SYSTEM_GETDEVICENAME;

        static {
            // The method stays null on any exception, so the final field is still assigned exactly
            // once.
            Method m = null;
            try {
                Class<?> cls = Class.forName("android.provider.SystemSettings$System");
                if (null != cls) {
                    m = ReflectUtils.getMethod(cls, "getDeviceName", Context.class);
                }
            } catch (Exception e) {
                LogUtils.w(TAG, "Exception", e);
            }
            METHOD_SYSTEMSETTINGS_SYSTEM_GETDEVICENAME = m;
        }

        public static String getDeviceName(Context context) {
            String result = null;
            if (null != METHOD_SYSTEMSETTINGS_SYSTEM_GETDEVICENAME) {
                // The receiver is null because the method is static, and the result is cast to
                // String.
                result = (String) ReflectUtils.invokeMethod(null,
                        METHOD_SYSTEMSETTINGS_SYSTEM_GETDEVICENAME, context);
            }
            return result;
        }
    }
}
