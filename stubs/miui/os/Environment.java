// Stand-in for the platform's miui.os.Environment: android.os.Environment plus a mounted check and the maker's storage folder.
package miui.os;

import java.io.File;

public class Environment extends android.os.Environment {
    /** The maker's folder on the shared storage. */
    public static File getMIUIExternalStorageDirectory() {
        return new File(getExternalStorageDirectory(), "MIUI");
    }

    public static boolean isExternalStorageMounted() {
        return MEDIA_MOUNTED.equals(getExternalStorageState());
    }
}
