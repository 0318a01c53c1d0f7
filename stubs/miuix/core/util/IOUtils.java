// Stand-in for the platform's miuix IOUtils: closing streams without caring about errors.
package miuix.core.util;

public class IOUtils {
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // quietly
            }
        }
    }
}
