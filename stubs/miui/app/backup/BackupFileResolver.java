// Stand-in for the platform's miui.app.backup.BackupFileResolver: reads and writes the header that starts every backup file.
package miui.app.backup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The header is one field per line: "MIUI BACKUP", the format version, the package name optionally
 * followed by a space and the app's label, the feature id, "1" or "0" for encrypted, and for an
 * encrypted file the account-encrypted password. Version 2 content follows as an Android backup
 * stream.
 */
public class BackupFileResolver {
    static final String MAGIC = "MIUI BACKUP";

    public static class BackupFileMiuiHeader {
        public int version;
        public String packageName;
        public String apkName;
        public int featureId;
        public boolean isEncrypted;
        public String encryptedPwd;
    }

    /** Returns null when the file cannot be read or does not start with a header. */
    public static BackupFileMiuiHeader getMiuiHeader(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return readMiuiHeader(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Reads the header and leaves the stream at the content; null when the magic line is missing. */
    static BackupFileMiuiHeader readMiuiHeader(InputStream in) throws IOException {
        if (!MAGIC.equals(readLine(in))) {
            return null;
        }
        BackupFileMiuiHeader header = new BackupFileMiuiHeader();
        header.version = Integer.parseInt(readLine(in));
        if (header.version == 2) {
            String[] names = readLine(in).split(" ", 2);
            header.packageName = names[0];
            if (names.length > 1) {
                header.apkName = names[1];
            }
            header.featureId = Integer.parseInt(readLine(in));
            header.isEncrypted = "1".equals(readLine(in));
            if (header.isEncrypted) {
                header.encryptedPwd = readLine(in);
            }
        }
        return header;
    }

    static void writeMiuiHeader(OutputStream out, BackupFileMiuiHeader header) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(MAGIC).append('\n').append(header.version).append('\n').append(header.packageName);
        if (header.apkName != null && !header.apkName.isEmpty()) {
            sb.append(' ').append(header.apkName.replace('\n', ' '));
        }
        sb.append('\n').append(header.featureId).append('\n').append(header.isEncrypted ? "1" : "0").append('\n');
        if (header.isEncrypted) {
            sb.append(header.encryptedPwd == null ? "" : header.encryptedPwd).append('\n');
        }
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads one UTF-8 line byte by byte, so nothing after the newline is consumed. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(80);
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            buf.write(c);
        }
        if (c < 0 && buf.size() == 0) {
            throw new IOException("unexpected end of backup header");
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
