// Stand-in for the platform's miui.os.Shell: privileged file copy and removal, done here with the process's own rights.
package miui.os;

import java.io.File;

public class Shell {
    public static boolean copy(String src, String dst) {
        return FileUtils.copyFile(new File(src), new File(dst));
    }

    /** Removes a file or a whole folder. */
    public static boolean remove(String path) {
        return removeTree(new File(path));
    }

    private static boolean removeTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                removeTree(c);
            }
        }
        return f.delete() || !f.exists();
    }
}
