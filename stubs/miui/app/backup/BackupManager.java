// Stand-in for the platform's miui.app.backup.BackupManager: a small in-process backup host that archives a package's APK and data.
package miui.app.backup;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.server.backup.utils.PasswordUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One client at a time holds the service (acquire/release); waiting clients are told when it is
 * free. A backup file is the header of {@link BackupFileResolver} followed by an Android backup
 * stream (version 5, deflated, optionally AES-256 encrypted with the given password) of a tar
 * archive (restore also takes a plain archive right after the header) whose entries are named "apps/&lt;package&gt;/&lt;domain&gt;/&lt;path&gt;": domain "a" holds the
 * APK files, "r" the data folder, "ef" the external files folder. Backup and restore run on the
 * calling thread and report to the listener in the order start, data/progress, [error,] end.
 */
public class BackupManager {
    private static final String TAG = "BackupManager";

    public static final String DOMAIN_BAK = "bak";
    public static final String DOMAIN_ATTACH = "attach";

    private static final String DOMAIN_APK = "a";
    private static final String DOMAIN_ROOT = "r";
    private static final String DOMAIN_EXTERNAL = "ef";

    // Error codes given to BackupRestoreListener.onError
    private static final int ERR_IO = 1;
    private static final int ERR_NO_PACKAGE = 2;
    private static final int ERR_AUTHENTICATION = 3;
    private static final int ERR_VERSION_UNSUPPORTED = 4;
    private static final int ERR_BROKEN_FILE = 6;

    private static final String ANDROID_MAGIC = "ANDROID BACKUP";
    private static final int ANDROID_VERSION = 5;
    private static final String ENCRYPTION_NONE = "none";
    private static final String ENCRYPTION_AES = "AES-256";
    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int PBKDF2_ROUNDS = 10000;
    private static final int SALT_SIZE = 64;
    private static final long INSTALL_WAIT_MS = 30000;
    /** Top-level folders of the data folder that hold nothing worth restoring. */
    private static final String[] DATA_EXCLUDES = {"cache", "code_cache", "no_backup", "lib"};

    public interface BackupRestoreListener {
        void onBackupStart(String pkg, int feature);

        /** The listener reads the whole backup file from data before returning. */
        void onBackupDataTransaction(String pkg, int feature, ParcelFileDescriptor data);

        void onBackupEnd(String pkg, int feature);

        void onRestoreStart(String pkg, int feature);

        /** size is the number of bytes of the backup file read so far. */
        void onRestoreProgress(String pkg, int feature, long size);

        void onRestoreEnd(String pkg, int feature);

        void onError(String pkg, int feature, int err);

        void onCustomProgressChange(String pkg, int feature, int progType, long prog, long total);
    }

    private static BackupManager sInstance;

    private final Context mContext;
    private IBackupServiceStateObserver mOwner;
    private final ArrayList<IBackupServiceStateObserver> mWaiters = new ArrayList<IBackupServiceStateObserver>();
    private volatile String mRunningPackage;

    private BackupManager(Context context) {
        mContext = context;
    }

    /** One service per device, that is per application process. */
    public static synchronized BackupManager getBackupManager(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new BackupManager(app);
        }
        return sInstance;
    }

    public static boolean isSysAppForBackup(Context context, String packageName) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Takes the service for observer; when another client holds it, observer waits for onServiceStateIdle. */
    public synchronized boolean acquire(IBackupServiceStateObserver observer) {
        if (mOwner == null || mOwner.asBinder() == observer.asBinder()) {
            mOwner = observer;
            mWaiters.remove(observer);
            return true;
        }
        if (!mWaiters.contains(observer)) {
            mWaiters.add(observer);
        }
        return false;
    }

    public void release(IBackupServiceStateObserver observer) {
        ArrayList<IBackupServiceStateObserver> waiters;
        synchronized (this) {
            if (mOwner == null || mOwner.asBinder() != observer.asBinder()) {
                mWaiters.remove(observer);
                return;
            }
            mOwner = null;
            waiters = new ArrayList<IBackupServiceStateObserver>(mWaiters);
            mWaiters.clear();
        }
        for (IBackupServiceStateObserver waiter : waiters) {
            try {
                waiter.onServiceStateIdle();
            } catch (RemoteException e) {
                Log.w(TAG, "observer died", e);
            }
        }
    }

    public synchronized boolean isServiceIdle() throws RemoteException {
        return mOwner == null;
    }

    public String getCurrentRunningPackage() {
        return mRunningPackage;
    }

    /**
     * Writes the backup file of packageName to a temporary file and hands it to the listener.
     * secret, when not empty, encrypts the content; encryptedSecret is stored in the header.
     * includeApk adds the APK files, includeMoreFiles the package's external files folder.
     */
    public void backupPackage(String packageName, int feature, String secret, String encryptedSecret,
            boolean includeApk, boolean includeMoreFiles, BackupRestoreListener listener) {
        mRunningPackage = packageName;
        listener.onBackupStart(packageName, feature);
        File tmp = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            tmp = File.createTempFile("backup_", ".bak", mContext.getCacheDir());
            try (OutputStream out = new FileOutputStream(tmp)) {
                BackupFileResolver.BackupFileMiuiHeader header = new BackupFileResolver.BackupFileMiuiHeader();
                header.version = 2;
                header.packageName = packageName;
                header.apkName = String.valueOf(pm.getApplicationLabel(pi.applicationInfo));
                header.featureId = feature;
                header.isEncrypted = !TextUtils.isEmpty(secret);
                header.encryptedPwd = encryptedSecret;
                BackupFileResolver.writeMiuiHeader(out, header);
                writeArchive(out, new PackageInfo[] {pi}, secret, includeApk, includeMoreFiles);
            }
            ParcelFileDescriptor data = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                listener.onBackupDataTransaction(packageName, feature, data);
            } finally {
                try {
                    data.close();
                } catch (IOException e) {
                    // the listener's stream may have closed the descriptor already
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "backup of missing package " + packageName);
            listener.onError(packageName, feature, ERR_NO_PACKAGE);
        } catch (IOException | GeneralSecurityException e) {
            Log.e(TAG, "backup of " + packageName + " failed", e);
            listener.onError(packageName, feature, ERR_IO);
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
            mRunningPackage = null;
        }
        listener.onBackupEnd(packageName, feature);
    }

    /**
     * Writes the Android backup stream (an adb backup) of the packages to out: deflated, and
     * encrypted with secret when it is not empty.
     */
    private void writeArchive(OutputStream out, PackageInfo[] packages, String secret, boolean includeApk,
            boolean includeMoreFiles) throws IOException, GeneralSecurityException {
        OutputStream content = writeAndroidHeader(out, secret);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        DeflaterOutputStream tar = new DeflaterOutputStream(content, deflater);
        for (PackageInfo pi : packages) {
            String prefix = "apps/" + pi.packageName + "/";
            if (includeApk) {
                ArrayList<String> apks = new ArrayList<String>();
                apks.add(pi.applicationInfo.sourceDir);
                if (pi.applicationInfo.splitSourceDirs != null) {
                    apks.addAll(Arrays.asList(pi.applicationInfo.splitSourceDirs));
                }
                for (String apk : apks) {
                    File f = apk == null ? null : new File(apk);
                    if (f != null && f.isFile()) {
                        Tar.writeFile(tar, prefix + DOMAIN_APK + "/" + f.getName(), f);
                    }
                }
            }
            if (pi.applicationInfo.dataDir != null) {
                File dataDir = new File(pi.applicationInfo.dataDir);
                File[] children = dataDir.listFiles();
                if (children != null) {
                    for (File child : children) {
                        // Android's full backup splits the data folder by domain: the files,
                        // databases and shared_prefs folders go under f, db and sp, and the rest
                        // under r. This stub puts every kept child of the data folder under r.
                        if (!Arrays.asList(DATA_EXCLUDES).contains(child.getName())) {
                            Tar.writeTree(tar, prefix + DOMAIN_ROOT + "/" + child.getName(), child);
                        }
                    }
                }
            }
            if (includeMoreFiles) {
                File external = externalDir(pi.packageName);
                File[] children = external.listFiles();
                if (children != null) {
                    for (File child : children) {
                        Tar.writeTree(tar, prefix + DOMAIN_EXTERNAL + "/" + child.getName(), child);
                    }
                }
            }
        }
        Tar.writeEnd(tar);
        tar.finish();
        deflater.end();
        content.close();
    }

    /**
     * The full backup of IBackupManager (adb backup): the Android backup stream of the packages,
     * encrypted with secret when it is not empty.
     */
    public void fullBackup(OutputStream out, String[] packageNames, String secret, boolean includeApk)
            throws IOException, GeneralSecurityException, PackageManager.NameNotFoundException {
        // Unlike adb backup, this stub writes no apps/<package>/_manifest entry ahead of each
        // package's files. It also archives every named package without checking whether that
        // package allows backup.
        PackageInfo[] packages = new PackageInfo[packageNames.length];
        for (int i = 0; i < packages.length; i++) {
            packages[i] = mContext.getPackageManager().getPackageInfo(packageNames[i], 0);
        }
        writeArchive(out, packages, secret, includeApk, false);
    }

    /**
     * The full restore of IBackupManager (adb restore): puts back the packages of an Android
     * backup stream, installing missing ones; false for a wrong password.
     */
    public boolean fullRestore(InputStream in, String secret) throws IOException, GeneralSecurityException {
        return restoreArchive(new BufferedInputStream(in), null, secret, true, null) != null;
    }

    /**
     * Puts back the entries of pkg (of every package when pkg is null) from the stream
     * after the Android backup header, calling onEntry after each; null for a wrong password.
     */
    private RestoreTarget restoreArchive(BufferedInputStream buffered, String pkg, String secret,
            boolean installApk, Runnable onEntry) throws IOException, GeneralSecurityException {
        InputStream content = readAndroidHeader(buffered, secret);
        if (content == null) {
            return null;
        }
        File apkDir = new File(mContext.getCacheDir(), "restore_apk");
        Utils.deleteTree(apkDir);
        try {
            RestoreTarget target = new RestoreTarget(pkg, installApk, apkDir);
            Tar.Entry entry;
            while ((entry = Tar.next(content)) != null) {
                File dst = target.resolve(entry.name);
                if (dst == null || entry.isDirectory) {
                    if (dst != null) {
                        dst.mkdirs();
                    }
                    Tar.skip(content, entry.size);
                } else {
                    dst.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(dst)) {
                        Tar.copy(content, out, entry.size);
                    }
                    dst.setLastModified(entry.mtime * 1000);
                }
                Tar.skip(content, Tar.padding(entry.size));
                if (onEntry != null) {
                    onEntry.run();
                }
            }
            target.installPending();
            return target;
        } finally {
            Utils.deleteTree(apkDir);
        }
    }

    /**
     * Reads a backup file from fd and puts its files back: the APK files are installed when the
     * package is missing and installApk is set, the data files are written into the package's
     * folders. secret is the password of an encrypted file.
     */
    public void restoreFile(ParcelFileDescriptor fd, String secret, boolean installApk,
            BackupRestoreListener listener) {
        CountingInputStream in = new CountingInputStream(new FileInputStream(fd.getFileDescriptor()));
        BufferedInputStream buffered = new BufferedInputStream(in);
        BackupFileResolver.BackupFileMiuiHeader header;
        try {
            header = BackupFileResolver.readMiuiHeader(buffered);
        } catch (IOException | RuntimeException e) {
            header = null;
        }
        if (header == null || header.version != 2) {
            Log.w(TAG, "not a backup file of a supported version");
            listener.onError(header == null ? null : header.packageName, -1, ERR_VERSION_UNSUPPORTED);
            listener.onRestoreEnd(header == null ? null : header.packageName, -1);
            return;
        }
        String pkg = header.packageName;
        int feature = header.featureId;
        mRunningPackage = pkg;
        listener.onRestoreStart(pkg, feature);
        try {
            RestoreTarget target = restoreArchive(buffered, pkg, secret, installApk,
                    () -> listener.onRestoreProgress(pkg, feature, in.count));
            if (target == null) {
                listener.onError(pkg, feature, ERR_AUTHENTICATION);
            } else if (target.missingPackage) {
                listener.onError(pkg, feature, ERR_NO_PACKAGE);
            }
        } catch (IOException | RuntimeException e) {
            // a damaged file can also break the number and key parsing
            Log.e(TAG, "restore of " + pkg + " failed", e);
            listener.onError(pkg, feature, ERR_BROKEN_FILE);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "restore of " + pkg + " failed", e);
            listener.onError(pkg, feature, ERR_AUTHENTICATION);
        } finally {
            mRunningPackage = null;
        }
        listener.onRestoreEnd(pkg, feature);
    }

    private static File externalDir(String packageName) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName);
    }

    /** Maps archive entry names to local files, collecting the APK files for installation first. */
    private class RestoreTarget {
        String pkg;
        final boolean anyPackage;
        final boolean installApk;
        final File apkDir;
        final ArrayList<File> pendingApks = new ArrayList<File>();
        boolean missingPackage;

        RestoreTarget(String pkg, boolean installApk, File apkDir) {
            this.pkg = pkg;
            this.anyPackage = pkg == null;
            this.installApk = installApk;
            this.apkDir = apkDir;
        }

        /** Returns null for an entry that is not restored here. */
        File resolve(String name) throws IOException {
            if (anyPackage && name.startsWith("apps/") && name.indexOf('/', 5) > 0
                    && !name.startsWith("apps/" + pkg + "/")) {
                installPending();
                pkg = name.substring(5, name.indexOf('/', 5));
            }
            String prefix = "apps/" + pkg + "/";
            if (!name.startsWith(prefix)) {
                return null;
            }
            String rest = name.substring(prefix.length());
            int slash = rest.indexOf('/');
            // Android's full restore reads the _manifest entry to check the package's version and
            // signatures before it accepts the package's data. This stub skips _manifest and _meta
            // unread.
            if (slash < 0) {
                return null; // _manifest, _meta
            }
            String domain = rest.substring(0, slash);
            String path = rest.substring(slash + 1);
            File base;
            if (DOMAIN_APK.equals(domain)) {
                if (!installApk || isInstalled()) {
                    return null;
                }
                base = apkDir;
                File apk = inside(base, path);
                pendingApks.add(apk);
                return apk;
            }
            installPending();
            if (DOMAIN_ROOT.equals(domain)) {
                ApplicationInfo ai = applicationInfo();
                if (ai == null || ai.dataDir == null) {
                    missingPackage = true;
                    return null;
                }
                base = new File(ai.dataDir);
            } else if (DOMAIN_EXTERNAL.equals(domain)) {
                base = externalDir(pkg);
            } else {
                // Entries in the other domains that Android's full backup writes, such as f, db
                // and sp, come here and are skipped. This stub restores only the a, r and ef
                // domains.
                Log.w(TAG, "entry of unknown domain skipped: " + name);
                return null;
            }
            return inside(base, path);
        }

        private File inside(File base, String path) throws IOException {
            File f = new File(base, path);
            String root = base.getCanonicalPath() + File.separator;
            if (!f.getCanonicalPath().startsWith(root)) {
                throw new IOException("entry outside its folder: " + path);
            }
            return f;
        }

        private ApplicationInfo applicationInfo() {
            try {
                return mContext.getPackageManager().getApplicationInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        private boolean isInstalled() {
            return applicationInfo() != null;
        }

        /** Installs the collected APK files and waits a while for the package to appear. */
        void installPending() throws IOException {
            if (pendingApks.isEmpty()) {
                return;
            }
            ArrayList<File> apks = new ArrayList<File>(pendingApks);
            pendingApks.clear();
            PackageInstaller installer = mContext.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(pkg);
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                for (File apk : apks) {
                    try (InputStream in = new FileInputStream(apk);
                            OutputStream out = session.openWrite(apk.getName(), 0, apk.length())) {
                        Tar.copy(in, out, apk.length());
                    }
                }
                Intent result = new Intent("miui.app.backup.action.INSTALL_RESULT").setPackage(mContext.getPackageName());
                PendingIntent pi = PendingIntent.getBroadcast(mContext, sessionId, result,
                        PendingIntent.FLAG_IMMUTABLE);
                session.commit(pi.getIntentSender());
            }
            long deadline = SystemClock.elapsedRealtime() + INSTALL_WAIT_MS;
            while (!isInstalled() && SystemClock.elapsedRealtime() < deadline) {
                SystemClock.sleep(200);
            }
        }
    }

    /**
     * Writes the Android backup header and returns the stream the (compressed) archive goes to.
     * With a secret the stream encrypts with a random master key that is stored, encrypted with a
     * key derived from the secret, in the header.
     */
    private static OutputStream writeAndroidHeader(OutputStream out, String secret)
            throws IOException, GeneralSecurityException {
        StringBuilder sb = new StringBuilder();
        sb.append(ANDROID_MAGIC).append('\n').append(ANDROID_VERSION).append('\n').append("1\n");
        if (TextUtils.isEmpty(secret)) {
            sb.append(ENCRYPTION_NONE).append('\n');
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            return new NonClosingOutputStream(out);
        }
        SecureRandom random = new SecureRandom();
        byte[] userSalt = randomBytes(random, SALT_SIZE);
        byte[] ckSalt = randomBytes(random, SALT_SIZE);
        SecretKey userKey = PasswordUtils.buildPasswordKey(KEY_ALGORITHM, secret, userSalt, PBKDF2_ROUNDS);
        byte[] masterKey = randomBytes(random, 32);
        byte[] checksum = PasswordUtils.makeKeyChecksum(KEY_ALGORITHM, masterKey, ckSalt, PBKDF2_ROUNDS);

        Cipher contentCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        contentCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, "AES"));
        byte[] contentIv = contentCipher.getIV();

        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.write(contentIv.length);
        blob.write(contentIv);
        blob.write(masterKey.length);
        blob.write(masterKey);
        blob.write(checksum.length);
        blob.write(checksum);
        Cipher keyCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        keyCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(userKey.getEncoded(), "AES"));
        byte[] userIv = keyCipher.getIV();
        byte[] encryptedBlob = keyCipher.doFinal(blob.toByteArray());

        sb.append(ENCRYPTION_AES).append('\n')
                .append(PasswordUtils.byteArrayToHex(userSalt)).append('\n')
                .append(PasswordUtils.byteArrayToHex(ckSalt)).append('\n')
                .append(PBKDF2_ROUNDS).append('\n')
                .append(PasswordUtils.byteArrayToHex(userIv)).append('\n')
                .append(PasswordUtils.byteArrayToHex(encryptedBlob)).append('\n');
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        return new CipherOutputStream(new NonClosingOutputStream(out), contentCipher);
    }

    /**
     * Returns the archive stream after the Android backup header, or null for a wrong password.
     * Content without that header (a converted old backup) is a plain archive.
     */
    private static InputStream readAndroidHeader(BufferedInputStream in, String secret)
            throws IOException, GeneralSecurityException {
        byte[] magic = (ANDROID_MAGIC + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] start = new byte[magic.length];
        in.mark(magic.length);
        // Android's adb restore gives up on a stream that does not start with this magic. This
        // stub instead rewinds and reads such content as a plain tar archive.
        if (!Tar.readFully(in, start) || !Arrays.equals(magic, start)) {
            in.reset();
            return in;
        }
        int version;
        boolean compressed;
        try {
            version = Integer.parseInt(BackupFileResolver.readLine(in));
            compressed = Integer.parseInt(BackupFileResolver.readLine(in)) != 0;
        } catch (NumberFormatException e) {
            throw new IOException("bad Android backup header", e);
        }
        if (version > ANDROID_VERSION) {
            throw new IOException("Android backup version " + version + " is not supported");
        }
        String encryption = BackupFileResolver.readLine(in);
        InputStream content;
        if (ENCRYPTION_NONE.equals(encryption)) {
            content = in;
        } else if (ENCRYPTION_AES.equals(encryption)) {
            if (TextUtils.isEmpty(secret)) {
                return null;
            }
            byte[] userSalt = PasswordUtils.hexToByteArray(BackupFileResolver.readLine(in));
            byte[] ckSalt = PasswordUtils.hexToByteArray(BackupFileResolver.readLine(in));
            int rounds = Integer.parseInt(BackupFileResolver.readLine(in));
            byte[] userIv = PasswordUtils.hexToByteArray(BackupFileResolver.readLine(in));
            byte[] encryptedBlob = PasswordUtils.hexToByteArray(BackupFileResolver.readLine(in));
            SecretKey userKey = PasswordUtils.buildPasswordKey(KEY_ALGORITHM, secret, userSalt, rounds);
            Cipher keyCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            keyCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(userKey.getEncoded(), "AES"),
                    new IvParameterSpec(userIv));
            byte[] blob;
            try {
                blob = keyCipher.doFinal(encryptedBlob);
            } catch (GeneralSecurityException e) {
                return null; // wrong password
            }
            byte[] iv;
            byte[] masterKey;
            byte[] checksum;
            try {
                int off = 0;
                iv = Arrays.copyOfRange(blob, off + 1, off + 1 + blob[off]);
                off += 1 + blob[off];
                masterKey = Arrays.copyOfRange(blob, off + 1, off + 1 + blob[off]);
                off += 1 + blob[off];
                checksum = Arrays.copyOfRange(blob, off + 1, off + 1 + blob[off]);
            } catch (RuntimeException e) {
                return null; // a wrong password that happened to decrypt with valid padding
            }
            if (!Arrays.equals(checksum, PasswordUtils.makeKeyChecksum(KEY_ALGORITHM, masterKey, ckSalt, rounds))) {
                return null;
            }
            Cipher contentCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            contentCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(masterKey, "AES"), new IvParameterSpec(iv));
            content = new CipherInputStream(in, contentCipher);
        } else {
            throw new IOException("unknown encryption " + encryption);
        }
        return compressed ? new InflaterInputStream(content) : content;
    }

    private static byte[] randomBytes(SecureRandom random, int size) {
        byte[] b = new byte[size];
        random.nextBytes(b);
        return b;
    }

    private static class CountingInputStream extends FilterInputStream {
        long count;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                count += n;
            }
            return n;
        }
    }

    /** Lets the archive streams be finished without closing the file underneath before its owner does. */
    private static class NonClosingOutputStream extends java.io.FilterOutputStream {
        NonClosingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }

    private static class Utils {
        static void deleteTree(File f) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteTree(c);
                }
            }
            f.delete();
        }
    }

    /** POSIX ustar archives, with pax headers for long names and sizes. */
    private static class Tar {
        static class Entry {
            String name;
            long size;
            long mtime;
            boolean isDirectory;
        }

        static void writeTree(OutputStream out, String name, File f) throws IOException {
            if (f.isDirectory()) {
                writeHeader(out, name + "/", '5', 0, 0755, f.lastModified() / 1000);
                File[] children = f.listFiles();
                if (children != null) {
                    for (File c : children) {
                        writeTree(out, name + "/" + c.getName(), c);
                    }
                }
            } else if (f.isFile()) {
                writeFile(out, name, f);
            }
        }

        static void writeFile(OutputStream out, String name, File f) throws IOException {
            long size = f.length();
            writeHeader(out, name, '0', size, 0644, f.lastModified() / 1000);
            try (InputStream in = new FileInputStream(f)) {
                copy(in, out, size);
            }
            out.write(new byte[padding(size)]);
        }

        static void writeEnd(OutputStream out) throws IOException {
            out.write(new byte[1024]);
        }

        static int padding(long size) {
            return (int) ((512 - size % 512) % 512);
        }

        private static void writeHeader(OutputStream out, String name, char type, long size, int mode,
                long mtime) throws IOException {
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            boolean bigSize = size > 077777777777L;
            if (nameBytes.length > 100 || bigSize) {
                StringBuilder pax = new StringBuilder();
                if (nameBytes.length > 100) {
                    pax.append(paxRecord("path", name));
                }
                if (bigSize) {
                    pax.append(paxRecord("size", Long.toString(size)));
                }
                byte[] data = pax.toString().getBytes(StandardCharsets.UTF_8);
                out.write(header("PaxHeader".getBytes(StandardCharsets.US_ASCII), 'x', data.length, 0644, mtime));
                out.write(data);
                out.write(new byte[padding(data.length)]);
                nameBytes = Arrays.copyOf(nameBytes, 100);
            }
            out.write(header(nameBytes, type, bigSize ? 0 : size, mode, mtime));
        }

        private static String paxRecord(String key, String value) {
            int body = key.getBytes(StandardCharsets.UTF_8).length + value.getBytes(StandardCharsets.UTF_8).length + 3;
            int len = body + Integer.toString(body).length();
            if (Integer.toString(len).length() != Integer.toString(body).length()) {
                len++;
            }
            return len + " " + key + "=" + value + "\n";
        }

        private static byte[] header(byte[] name, char type, long size, int mode, long mtime) {
            byte[] h = new byte[512];
            System.arraycopy(name, 0, h, 0, Math.min(name.length, 100));
            octal(h, 100, 8, mode);
            octal(h, 108, 8, 0);
            octal(h, 116, 8, 0);
            octal(h, 124, 12, size);
            octal(h, 136, 12, mtime);
            Arrays.fill(h, 148, 156, (byte) ' ');
            h[156] = (byte) type;
            System.arraycopy("ustar\0".getBytes(StandardCharsets.US_ASCII), 0, h, 257, 6);
            h[263] = '0';
            h[264] = '0';
            long sum = 0;
            for (byte b : h) {
                sum += b & 0xff;
            }
            octal(h, 148, 7, sum);
            return h;
        }

        private static void octal(byte[] h, int off, int len, long value) {
            String s = Long.toOctalString(value);
            while (s.length() < len - 1) {
                s = "0" + s;
            }
            System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, h, off, len - 1);
            h[off + len - 1] = 0;
        }

        /** Returns the next file or folder entry, or null at the end of the archive. */
        static Entry next(InputStream in) throws IOException {
            String paxPath = null;
            long paxSize = -1;
            while (true) {
                byte[] h = new byte[512];
                if (!readFully(in, h)) {
                    return null;
                }
                boolean zero = true;
                for (byte b : h) {
                    if (b != 0) {
                        zero = false;
                        break;
                    }
                }
                if (zero) {
                    return null;
                }
                char type = (char) h[156];
                long size = parseOctal(h, 124, 12);
                if (type == 'x' || type == 'g') {
                    byte[] data = new byte[(int) size];
                    if (!readFully(in, data)) {
                        throw new IOException("truncated archive");
                    }
                    skip(in, padding(size));
                    if (type == 'x') {
                        String records = new String(data, StandardCharsets.UTF_8);
                        for (String rec : records.split("\n")) {
                            int sp = rec.indexOf(' ');
                            int eq = rec.indexOf('=');
                            if (sp < 0 || eq < sp) {
                                continue;
                            }
                            String key = rec.substring(sp + 1, eq);
                            if ("path".equals(key)) {
                                paxPath = rec.substring(eq + 1);
                            } else if ("size".equals(key)) {
                                paxSize = Long.parseLong(rec.substring(eq + 1));
                            }
                        }
                    }
                    continue;
                }
                Entry e = new Entry();
                String name = cString(h, 0, 100);
                if (new String(h, 257, 5, StandardCharsets.US_ASCII).equals("ustar")) {
                    String prefix = cString(h, 345, 155);
                    if (!prefix.isEmpty()) {
                        name = prefix + "/" + name;
                    }
                }
                e.name = paxPath != null ? paxPath : name;
                e.size = paxSize >= 0 ? paxSize : size;
                e.mtime = parseOctal(h, 136, 12);
                e.isDirectory = type == '5';
                if (type != '0' && type != '\0' && type != '5') {
                    // links and special files carry no content to restore
                    e.name = "";
                }
                return e;
            }
        }

        private static String cString(byte[] h, int off, int len) {
            int end = off;
            while (end < off + len && h[end] != 0) {
                end++;
            }
            return new String(h, off, end - off, StandardCharsets.UTF_8);
        }

        private static long parseOctal(byte[] h, int off, int len) throws IOException {
            long v = 0;
            for (int i = off; i < off + len; i++) {
                byte b = h[i];
                if (b == 0 || b == ' ') {
                    if (v != 0) {
                        break;
                    }
                    continue;
                }
                if (b < '0' || b > '7') {
                    throw new IOException("bad number in archive header");
                }
                v = v * 8 + (b - '0');
            }
            return v;
        }

        static boolean readFully(InputStream in, byte[] b) throws IOException {
            int off = 0;
            while (off < b.length) {
                int n = in.read(b, off, b.length - off);
                if (n < 0) {
                    if (off == 0) {
                        return false;
                    }
                    throw new IOException("truncated archive");
                }
                off += n;
            }
            return true;
        }

        static void copy(InputStream in, OutputStream out, long size) throws IOException {
            byte[] buf = new byte[32768];
            while (size > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, size));
                if (n < 0) {
                    throw new IOException("truncated archive");
                }
                out.write(buf, 0, n);
                size -= n;
            }
        }

        static void skip(InputStream in, long size) throws IOException {
            byte[] buf = new byte[8192];
            while (size > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, size));
                if (n < 0) {
                    throw new IOException("truncated archive");
                }
                size -= n;
            }
        }
    }
}
