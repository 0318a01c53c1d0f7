/*
 * Wraps a password or raw key bytes in a PBEKeySpec and derives a key with the SecretKeyFactory of
 * the given algorithm, with the salt and round count. The master key checksum reuses that path by
 * turning bytes into chars first. Failures are logged and turned into null, so callers must check
 * the result. hexToByteArray parses the hex fields that carry salts and keys.
 */
package com.miui.backup.utils;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Key derivation of encrypted adb-style backups: PBKDF2 keys from the user password and the
 * checksum of the master key.
 */
public class PasswordUtils {
    private static final String TAG = "PasswordUtils";
    /**
     * The derived key length in bits; with a PBKDF2 algorithm getEncoded then gives 32 bytes.
     */
    private static final int PBKDF2_KEY_SIZE = 256;

    private PasswordUtils() {
    }

    /**
     * pw must not be null; it is turned into a char array before derivation.
     */
    public static SecretKey buildPasswordKey(String algorithm, String pw, byte[] salt, int rounds) {
        return buildCharArrayKey(algorithm, pw.toCharArray(), salt, rounds);
    }

    /**
     * The checksum of the master key: the key bytes are taken as chars, one per byte, and run
     * through the same key derivation as a password.
     */
    public static byte[] makeKeyChecksum(String algorithm, byte[] pwBytes, byte[] salt, int rounds) {
        char[] mkAsChar = new char[pwBytes.length];
        for (int i = 0; i < pwBytes.length; i++) {
            // The cast keeps Java's sign extension: byte 0x41 becomes char 0x0041, but byte 0x80
            // (-128) becomes char 0xFF80.
            mkAsChar[i] = (char) pwBytes[i];
        }
        SecretKey checksum = buildCharArrayKey(algorithm, mkAsChar, salt, rounds);
        // Null when the factory or key spec was rejected.
        return checksum == null ? null : checksum.getEncoded();
    }

    /**
     * Bytes of a hex string of even length, e.g. "0aff" gives {0x0a, 0xff}.
     */
    public static byte[] hexToByteArray(String digits) {
        final int bytes = digits.length() / 2;
        // "0af" has 3 digits, so bytes is 1 and 2 is not 3, and it throws; an empty string gives
        // an empty array.
        if (2 * bytes != digits.length()) {
            throw new IllegalArgumentException("Hex string must have an even number of digits");
        }
        byte[] result = new byte[bytes];
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is parsed as 0 to 255 and narrowed, so "ff" gives 255, stored as the byte
            // -1; a non-hex pair throws NumberFormatException.
            result[i / 2] = (byte) Integer.parseInt(digits.substring(i, i + 2), 16);
        }
        return result;
    }

    private static SecretKey buildCharArrayKey(String algorithm, char[] pwArray, byte[] salt, int rounds) {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            KeySpec ks = new PBEKeySpec(pwArray, salt, rounds, PBKDF2_KEY_SIZE);
            return keyFactory.generateSecret(ks);
        } catch (InvalidKeySpecException e) {
            // Both failures are logged without the key material and fall through to return null.
            LogUtils.e(TAG, "Invalid key spec for PBKDF2!");
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(TAG, "PBKDF2 unavailable!");
        }
        return null;
    }
}
