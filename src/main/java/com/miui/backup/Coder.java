/*
 * Computes lowercase hex MD5 and SHA-1 digests of UTF-8 strings and of files. All three public
 * methods go through MessageDigest and share toHex, and each returns null instead of throwing when
 * the input or the algorithm is missing.
 */
package com.miui.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lowercase hex digests (MD5, SHA-1) of strings and files. A file that cannot be read gives null.
 */
public class Coder {

    public static String encodeMD5(String text) {
        return text == null ? null : digest("MD5", text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeMD5(File file) {
        return digestFile("MD5", file);
    }

    public static String encodeSHA1(File file) {
        return digestFile("SHA-1", file);
    }

    private static String digest(String algorithm, byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return toHex(md.digest(data));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static String digestFile(String algorithm, File file) {
        // Directories, missing files and null give null before any digest is made.
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the file; an empty file leaves the loop at once and
            // yields the digest of no bytes.
            while ((read = in.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
            return toHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // the digest is already computed or has failed
                }
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops sign extension: byte 0xAB is -85, so b >> 4 is -6, and & 0xf gives
            // 10, written 'a'; then b & 0xf gives 'b'.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
