// Stand-in for the platform's miui.app.backup.BackupMeta: the description of a backed-up package, stored as the "_meta" tar entry.
package miui.app.backup;

import android.app.backup.FullBackupDataOutput;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class BackupMeta {
    public String packageName;
    public int feature;
    public String miuiVersion;
    public int appVersionCode;
    public String appVersionName;
    public long createTime;
    public String deviceName;
    public int metaVersion;
    public int version;

    /** Writes the fields one per line into the archive entry "_meta" of the package. */
    public void writeToTar(Context context, FullBackupDataOutput output) throws IOException {
        File dir = new File(context.getCacheDir(), "backup_meta");
        dir.mkdirs();
        File metaFile = new File(dir, "_meta");
        String text = metaVersion + "\n" + packageName + "\n" + feature + "\n" + version + "\n"
                + appVersionCode + "\n" + appVersionName + "\n" + createTime + "\n" + deviceName + "\n"
                + miuiVersion + "\n";
        try (FileOutputStream out = new FileOutputStream(metaFile)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        try {
            FullBackupProxy.backupToTar(packageName, null, null, dir.getAbsolutePath(),
                    metaFile.getAbsolutePath(), output);
        } finally {
            metaFile.delete();
        }
    }
}
