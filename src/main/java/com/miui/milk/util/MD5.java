/*
 * Hashes a byte array with the platform's MD5 MessageDigest and writes the 16-byte digest as hex
 * text.
 */
package com.miui.milk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex text.
 */
public class MD5 {

    /**
     * Returns the 32-character lowercase hex MD5 of the bytes, or null when MD5 is unavailable.
     */
    public static String MD5_32(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte yields two hex digits, high nibble first; masking with 0xf drops the
                // sign bits of negative bytes, so byte -1 (0xff) gives "ff".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
