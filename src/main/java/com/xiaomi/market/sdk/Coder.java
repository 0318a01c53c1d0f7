/*
 * One-way hashing for values MarketClient sends: encodeMD5 hashes a string's bytes and writes the
 * digest as hex.
 */
package com.xiaomi.market.sdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers for the identity fields MarketClient sends.
 */
public class Coder {

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes, or null when MD5 is
     * unavailable.
     */
    public static String encodeMD5(String str) {
        try {
            // getBytes() uses the platform default charset, which is UTF-8 on Android, so
            // non-ASCII text is hashed as its UTF-8 bytes.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
