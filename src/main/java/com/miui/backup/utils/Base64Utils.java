/*
 * Converts strings to and from Base64 of their UTF-8 bytes, with no line breaks.
 */
package com.miui.backup.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Utils {
    public static String encode(String text) {
        byte[] textByte = text.getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(textByte, Base64.NO_WRAP);
    }

    /**
     * Input that is not valid Base64 is logged and returned unchanged, so a caller cannot tell a
     * failed decode from plain text.
     */
    public static String decode(String text) {
        try {
            byte[] textByte = Base64.decode(text, Base64.NO_WRAP);
            return new String(textByte, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            LogUtils.e("Base64Utils", "decode error : " + e.getMessage() + ", encoded = " + text);
            return text;
        }
    }
}
