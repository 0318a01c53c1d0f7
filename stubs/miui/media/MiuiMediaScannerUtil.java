// Stand-in for the platform's miui.media.MiuiMediaScannerUtil: scans every file under a folder.
package miui.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;

public class MiuiMediaScannerUtil {
    public static void scanFolder(Context context, String path) {
        if (context == null || path == null) {
            return;
        }
        ArrayList<String> files = new ArrayList<String>();
        collect(new File(path), files);
        if (!files.isEmpty()) {
            MediaScannerConnection.scanFile(context, files.toArray(new String[0]), null, null);
        }
    }

    private static void collect(File f, ArrayList<String> out) {
        File[] children = f.listFiles();
        if (children == null) {
            if (f.isFile()) {
                out.add(f.getAbsolutePath());
            }
            return;
        }
        for (File c : children) {
            collect(c, out);
        }
    }
}
