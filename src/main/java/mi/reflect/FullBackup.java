/*
 * Resolves the android.app.backup.FullBackup class once in a static initializer, reading its
 * APK_TREE_TOKEN constant and the six-argument static backupToTar method, then calls that method
 * on demand. If the class or method lookup fails, backupToTar throws a RuntimeException. Access
 * and invocation errors are logged and reported as -1.
 */
package mi.reflect;

import android.app.backup.FullBackupDataOutput;

import com.miui.backup.ReflectUtils;
import com.miui.backup.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FullBackup {

    private static final String TAG = "Backup:FullBackup";

    public static String APK_TREE_TOKEN;

    private static Method FullBackup_backupToTar;

    static {
        try {
            Class clazz = Class.forName("android.app.backup.FullBackup");
            APK_TREE_TOKEN = (String) ReflectUtils.getFieldValue(clazz, null, "APK_TREE_TOKEN");

            // The argument order here must match the invoke call below: package, domain, link
            // domain, root path, path, then the output.
            FullBackup_backupToTar = clazz.getMethod("backupToTar", String.class, String.class, String.class,
                    String.class, String.class, FullBackupDataOutput.class);
        } catch (ClassNotFoundException e) {
            LogUtils.e(TAG, "ClassNotFoundException", e);
        } catch (NoSuchMethodException e) {
            LogUtils.e(TAG, "NoSuchMethodException", e);
        }
    }

    public static int backupToTar(String packageName, String domain, String linkDomain,
            String rootPath, String path, FullBackupDataOutput output) {
        // Null when the class or method lookup in the static initializer failed.
        if (FullBackup_backupToTar == null) {
            throw new RuntimeException("No FullBackup found");
        }

        try {
            // The receiver is null because backupToTar is static, and its boxed Integer result is
            // unboxed on return.
            return (Integer) FullBackup_backupToTar.invoke(null, packageName, domain, linkDomain, rootPath, path, output);
        } catch (IllegalAccessException e) {
            LogUtils.e(TAG, "IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            LogUtils.e(TAG, "InvocationTargetException", e);
        }
        // Reached only after an access or target exception.
        return -1;
    }
}
