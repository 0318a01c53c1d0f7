/*
 * Verifies that a backup archive can be read end to end: a MIUI text header, then an Android
 * backup header, then a tar stream that may be AES-decrypted and may be zlib-inflated, whose
 * entries are walked and skipped. check opens a file path and checkFromStream takes a caller's
 * stream. Both store their inputs in static fields, then call checkMiuiHead and
 * checkAndroidHeadAndContent in that order, because the second step reads from where the first
 * stopped. Any format, version, password or authentication problem surfaces as an exception. A
 * normal return means the tar walk ran until the reader returned no more headers.
 */
package com.miui.backup.utils;

import android.os.ParcelFileDescriptor;

import com.miui.backup.restore.FileMetadata;
import com.miui.backup.restore.TarBackupReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import miui.app.backup.BackupFileResolver;

public class CheckTarIntegrityUtils {
    /**
     * Gates the per-read log lines in readExactly; it is false unless assigned.
     */
    private static boolean MORE_DEBUG;
    private static String TAG = "CheckTarIntegrityUtils";
    /**
     * Password for an encrypted archive; null or empty makes checkAndroidHeadAndContent reject any
     * archive whose encryption is not "none".
     */
    private static String mDecryptPassword;
    private static String mFilePath;
    /**
     * Caller's stream from checkFromStream; check sets it to null so both header steps read
     * through mInputFile instead.
     */
    private static InputStream mIn;
    /**
     * Descriptor opened by check; both header steps wrap it in fresh FileInputStreams, which share
     * the descriptor's file position, so the second step continues where the first stopped.
     */
    private static ParcelFileDescriptor mInputFile;
    private ParcelFileDescriptor restorefd = null;

    /**
     * Opens the file read-only, throwing if it cannot be opened, before any parsing; clearing mIn
     * routes the header steps to this file rather than to a stream left from an earlier
     * checkFromStream call.
     */
    public static void check(String fileName, String pwd) throws IOException {
        mFilePath = fileName;
        mDecryptPassword = pwd;
        mIn = null;
        mInputFile = ParcelFileDescriptor.open(new File(mFilePath), ParcelFileDescriptor.MODE_READ_ONLY);
        checkMiuiHead();
        checkAndroidHeadAndContent();
    }

    /**
     * Reads everything from in, and checkAndroidHeadAndContent closes that stream when the check
     * ends, so the caller cannot reuse it afterwards.
     */
    public static void checkFromStream(InputStream in, String pwd) throws IOException {
        mDecryptPassword = pwd;
        mIn = in;
        checkMiuiHead();
        checkAndroidHeadAndContent();
    }

    /**
     * Consumes the MIUI header so the stream is left at the Android backup magic; lines are read
     * one byte at a time, so no bytes past the header are pulled out. Only version 2 carries
     * further lines: a package name and optional APK name split at the first space, a feature id,
     * an encrypted flag of "1", and an encrypted-password line present only when that flag is set.
     * A non-numeric version or feature id throws NumberFormatException.
     */
    public static void checkMiuiHead() throws IOException {
        InputStream in = null;
        try {
            in = mIn == null ? new FileInputStream(mInputFile.getFileDescriptor()) : mIn;
            BackupFileResolver.BackupFileMiuiHeader miuiHeader = new BackupFileResolver.BackupFileMiuiHeader();
            // readLine drops the newline, so one is added back for the comparison; at end of
            // stream the line is just "\n" and fails the check.
            String line = readLine(in) + '\n';
            if (line.equals("MIUI BACKUP\n")) {
                miuiHeader.version = Integer.parseInt(readLine(in));
                if (miuiHeader.version == 2) {
                    // Limit 2 keeps any further spaces inside the APK name: "pkg app name.apk"
                    // gives packageName "pkg" and apkName "app name.apk".
                    String[] arr = readLine(in).split(" ", 2);
                    miuiHeader.packageName = arr[0];
                    if (arr.length > 1) {
                        miuiHeader.apkName = arr[1];
                    }
                    miuiHeader.featureId = Integer.valueOf(readLine(in));
                    miuiHeader.isEncrypted = "1".equals(readLine(in));
                    if (miuiHeader.isEncrypted) {
                        miuiHeader.encryptedPwd = readLine(in);
                    }
                }
            } else {
                throw new IOException("MIUI HEAD ERROR");
            }
        } finally {
            // The stream stays open: the Android header and content that follow are read from
            // the same descriptor, which checkAndroidHeadAndContent closes.
        }
    }

    /**
     * Parses the Android backup header and chooses the content stream. It uses the raw stream when
     * encryption is "none", and otherwise a stream decrypted after the AES-256 key header. That
     * stream is wrapped in an inflater when the compressed flag is nonzero, then walked by
     * checkContent. The finally block closes the input and mInputFile on every exit, including
     * header errors.
     */
    public static void checkAndroidHeadAndContent() throws IOException {
        InputStream in = null;
        try {
            in = mIn == null ? new FileInputStream(mInputFile.getFileDescriptor()) : mIn;
            // The magic is 15 bytes including its newline; a short read throws rather than
            // comparing a partial buffer.
            byte[] magic = new byte["ANDROID BACKUP\n".length()];
            readFullyOrThrow(in, magic);
            if (Arrays.equals("ANDROID BACKUP\n".getBytes("UTF-8"), magic)) {
                String line = readHeaderLine(in);
                int version = Integer.parseInt(line);
                // Versions up to 5 are accepted; a non-numeric version line throws
                // NumberFormatException.
                if (version > 5) {
                    throw new IOException("Wrong header version: " + line);
                }
                boolean compressed = Integer.parseInt(readHeaderLine(in)) != 0;
                String encryptionName = readHeaderLine(in);
                // Only version 1 archives get the fallback that derives the key with the 8-bit
                // PBKDF2 variant.
                boolean withIv = version == 1;
                InputStream contentIn;
                if (encryptionName.equals("none")) {
                    contentIn = in;
                } else {
                    if (mDecryptPassword == null || mDecryptPassword.length() <= 0) {
                        throw new IOException("Archive is encrypted but no password given");
                    }
                    contentIn = decodeAesHeaderAndInitialize(mDecryptPassword, encryptionName, withIv, in);
                    // A null stream covers a wrong password, a failed checksum, an unsupported
                    // algorithm name and an unparsable key header alike.
                    if (contentIn == null) {
                        throw new IOException("AUTHENTICATION_FAILED");
                    }
                }
                if (compressed) {
                    InflaterInputStream inflaterInputStream = new InflaterInputStream(contentIn);
                    checkContent(inflaterInputStream);
                } else {
                    checkContent(contentIn);
                }
            } else {
                throw new IOException("Didn't read the right header magic");
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (mInputFile != null) {
                mInputFile.close();
            }
        }
    }

    /**
     * Walks the tar entries through TarBackupReader and discards each body so the next header can
     * be read; readTarHeaders returning null ends the walk, and the progress listener ignores byte
     * counts. A CipherInputStream gets its own loop because its skip may return 0 while bytes
     * remain.
     */
    public static void checkContent(InputStream inputStream) throws IOException {
        TarBackupReader reader = new TarBackupReader(inputStream, new BytesReadListener() {
            public void onBytesRead(long bytesRead) {
            }
        });
        FileMetadata info;
        long skipped;
        if (inputStream instanceof CipherInputStream) {
            for (info = reader.readTarHeaders(); info != null; info = reader.readTarHeaders()) {
                if (info.size != 0) {
                    skipped = 0;
                    // Example: for a 1000-byte entry, a skip of 512 falls 488 short, so one byte
                    // is read and skipped becomes 513; this repeats until 1000 is reached or skip
                    // returns a negative count.
                    while (((long) skipped) < info.size) {
                        long thisTime = inputStream.skip(info.size - ((long) skipped));
                        if (thisTime < 0) {
                            LogUtils.w(TAG, "- wanted exactly " + (info.size - ((long) skipped)) + " but got only " + skipped);
                            break;
                        }
                        skipped = skipped + thisTime;
                        // skip() may stop short; reading one byte forces the cipher stream forward
                        if ((long) skipped != info.size) {
                            int d = inputStream.read();
                            LogUtils.v(TAG, "cin.read(): " + d);
                            skipped++;
                        }
                    }
                }
                // Called with the entry size only after the body is consumed, so the stream moves
                // on to the next header.
                reader.skipTarPadding(info.size);
            }
            return;
        }
        // Plain and inflated streams are skipped until each entry's body is consumed.
        for (info = reader.readTarHeaders(); info != null; info = reader.readTarHeaders()) {
            if (info.size != 0) {
                long left = info.size;
                while (left > 0) {
                    long thisTime = inputStream.skip(left);
                    LogUtils.v(TAG, "cin.skip(info.size): " + thisTime);
                    // A zero skip does not mean end of stream, so a single read decides: -1 ends
                    // the loop, and otherwise one byte counts as consumed, so with 1000 left and a
                    // skip of 0, left becomes 999.
                    if (thisTime <= 0) {
                        if (inputStream.read() < 0) {
                            break;
                        }
                        thisTime = 1;
                    }
                    left -= thisTime;
                }
            }
            reader.skipTarPadding(info.size);
        }
    }

    /**
     * Reads five header lines in order: the user-key salt (hex), the master-key checksum salt
     * (hex), the PBKDF2 rounds, the user IV (hex) and the encrypted master-key blob (hex). They
     * are consumed even if decryption then fails. The standard PBKDF2 key is tried first; for
     * legacy archives the 8-bit variant is tried next, with logging on for that attempt. An
     * unsupported name, a read error or a number parse error yields null.
     */
    private static InputStream decodeAesHeaderAndInitialize(String decryptPassword, String encryptionName, boolean legacy, InputStream rawInStream) {
        InputStream result = null;
        try {
            if (encryptionName.equals("AES-256")) {
                byte[] userSalt = PasswordUtils.hexToByteArray(readHeaderLine(rawInStream));
                byte[] ckSalt = PasswordUtils.hexToByteArray(readHeaderLine(rawInStream));
                int rounds = Integer.parseInt(readHeaderLine(rawInStream));
                String userIvHex = readHeaderLine(rawInStream);
                String masterKeyBlobHex = readHeaderLine(rawInStream);
                result = attemptMasterKeyDecryption(decryptPassword, "PBKDF2WithHmacSHA1", userSalt, ckSalt, rounds, userIvHex, masterKeyBlobHex, rawInStream, false);
                if (result == null && legacy) {
                    result = attemptMasterKeyDecryption(decryptPassword, "PBKDF2WithHmacSHA1And8bit", userSalt, ckSalt, rounds, userIvHex, masterKeyBlobHex, rawInStream, true);
                }
            } else {
                LogUtils.w(TAG, "Unsupported encryption method: " + encryptionName);
            }
        } catch (NumberFormatException e) {
            LogUtils.w(TAG, "Can't parse restore data header");
        } catch (IOException e) {
            LogUtils.w(TAG, "Can't read input header");
        }
        return result;
    }

    /**
     * Decrypts the master-key blob with a key derived from the password, salt and rounds. It then
     * checks the embedded checksum against one recomputed from the recovered master key and
     * checksum salt. On a match it reinitialises the same Cipher with the master key and IV to
     * decrypt the archive body from rawInStream. Each caught crypto failure returns null instead
     * of throwing and is logged only when doLogging is set.
     */
    private static InputStream attemptMasterKeyDecryption(String decryptPassword, String algorithm, byte[] salt, byte[] mkChecksumSalt, int rounds, String userIvHex, String masterKeyBlobHex, InputStream rawInStream, boolean doLogging) {
        CipherInputStream cis = null;
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKey userKey = PasswordUtils.buildPasswordKey(algorithm, decryptPassword, salt, rounds);
            IvParameterSpec userIvSpec = new IvParameterSpec(PasswordUtils.hexToByteArray(userIvHex));
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(userKey.getEncoded(), "AES"), userIvSpec);
            byte[] mkCipher = PasswordUtils.hexToByteArray(masterKeyBlobHex);
            byte[] mkBlob = c.doFinal(mkCipher);
            // blob layout: [len][IV][len][master key][len][checksum]
            int offset = 0 + 1;
            int len = mkBlob[0];
            byte[] IV = Arrays.copyOfRange(mkBlob, offset, offset + len);
            int offset2 = offset + len + 1;
            int len2 = mkBlob[offset + len];
            byte[] mk = Arrays.copyOfRange(mkBlob, offset2, offset2 + len2);
            int offset3 = offset2 + len2 + 1;
            int len3 = mkBlob[offset2 + len2];
            byte[] mkChecksum = Arrays.copyOfRange(mkBlob, offset3, offset3 + len3);
            byte[] calculatedCk = PasswordUtils.makeKeyChecksum(algorithm, mk, mkChecksumSalt, rounds);
            // A wrong password whose decrypted blob still passes the padding check is caught by
            // this mismatch.
            if (Arrays.equals(calculatedCk, mkChecksum)) {
                IvParameterSpec mkIvSpec = new IvParameterSpec(IV);
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mk, "AES"), mkIvSpec);
                cis = new CipherInputStream(rawInStream, c);
                return cis;
            }
            if (doLogging) {
                LogUtils.w(TAG, "Incorrect password");
            }
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            if (doLogging) {
                LogUtils.e(TAG, "Needed parameter spec unavailable!", e);
            }
            return null;
        } catch (BadPaddingException e) {
            if (doLogging) {
                LogUtils.w(TAG, "Incorrect password");
            }
            return null;
        } catch (IllegalBlockSizeException e) {
            if (doLogging) {
                LogUtils.w(TAG, "Invalid block size in master key");
            }
            return null;
        } catch (NoSuchAlgorithmException e) {
            if (doLogging) {
                LogUtils.e(TAG, "Needed decryption algorithm unavailable!");
            }
            return null;
        } catch (NoSuchPaddingException e) {
            if (doLogging) {
                LogUtils.e(TAG, "Needed padding mechanism unavailable!");
            }
            return null;
        } catch (InvalidKeyException e) {
            if (doLogging) {
                LogUtils.w(TAG, "Illegal password; aborting");
            }
            return null;
        }
    }

    /**
     * Reads up to size bytes into buffer at offset, looping over partial reads, and returns how
     * many arrived, which is less than size only when a read returns no bytes; a size of zero or
     * less throws IllegalArgumentException.
     */
    private static int readExactly(InputStream in, byte[] buffer, int offset, int size) throws IOException {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be > 0");
        }
        if (MORE_DEBUG) {
            LogUtils.i(TAG, "  ... readExactly(" + size + ") called");
        }
        int soFar = 0;
        while (soFar < size) {
            int nRead = in.read(buffer, offset + soFar, size - soFar);
            if (nRead <= 0) {
                if (MORE_DEBUG) {
                    LogUtils.w(TAG, "- wanted exactly " + size + " but got only " + soFar);
                }
                break;
            } else {
                soFar += nRead;
                if (MORE_DEBUG) {
                    LogUtils.v(TAG, "   + got " + nRead + "; now wanting " + (size - soFar));
                }
            }
        }
        return soFar;
    }

    /**
     * Unlike readExactly, it requires the whole buffer and throws IOException if the stream ends
     * before it is full.
     */
    private static void readFullyOrThrow(InputStream in, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int bytesRead = in.read(buffer, offset, buffer.length - offset);
            if (bytesRead <= 0) {
                throw new IOException("Couldn't fully read data");
            }
            offset += bytesRead;
        }
    }

    /**
     * Reads up to a newline (byte 10) or end of stream and drops the newline; each byte becomes
     * one char directly, without UTF-8 decoding, and an immediate end of stream gives an empty
     * string.
     */
    private static String readHeaderLine(InputStream in) throws IOException {
        StringBuilder buffer = new StringBuilder(80);
        while (true) {
            int c = in.read();
            if (c < 0) {
                break;
            } else if (c == 10) {
                break;
            } else {
                buffer.append((char) c);
            }
        }
        return buffer.toString();
    }

    /**
     * Same line rule as readHeaderLine, but it collects the raw bytes and decodes them as UTF-8,
     * so multi-byte characters in header fields such as APK names come out intact.
     */
    private static String readLine(InputStream in) throws IOException {
        ArrayList<Byte> buffer = new ArrayList();
        while (true) {
            int c = in.read();
            if (c < 0) {
                break;
            } else if (c == 10) {
                break;
            } else {
                buffer.add(Byte.valueOf((byte) c));
            }
        }
        byte[] bytes = new byte[buffer.size()];
        for (int i = 0; i < buffer.size(); i++) {
            bytes[i] = ((Byte) buffer.get(i)).byteValue();
        }
        return new String(bytes, Charset.forName("UTF-8"));
    }
}
