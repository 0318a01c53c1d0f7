/*
 * Calls FullBackup.backupToTar through reflection, passing every argument straight through and
 * returning the int it yields; any lookup or invocation failure is logged and, like a null result,
 * becomes 0.
 */
package miui.app.backup;

import android.app.backup.FullBackupDataOutput;

import com.miui.backup.utils.LogUtils;

import java.lang.reflect.Method;

public class FullBackupProxy {
    private static final String TAG = "FullBackupProxy";

    public static int backupToTar(String packageName, String domain, String linkDomain,
                                  String rootPath, String path, FullBackupDataOutput output) {
        Object result = null;
        try {
            Class<?> c = Class.forName("android.app.backup.FullBackup");
            Method method = c.getDeclaredMethod("backupToTar",
                    String.class, String.class, String.class, String.class, String.class,  FullBackupDataOutput.class);
            method.setAccessible(true);
            // The method is static, so the receiver is null; arguments go in the declared
            // parameter order.
            result = method.invoke(null, packageName, domain, linkDomain, rootPath, path, output);
        } catch (Exception e) {
            LogUtils.e(TAG, "failed to backupToTar", e);
        }
        return result != null ? (int) result : 0;
    }
}
