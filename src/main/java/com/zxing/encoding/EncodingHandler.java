/*
 * Encodes text as a code bitmap. MultiFormatWriter builds a BitMatrix of the requested format and
 * size with a UTF-8 character set. Each set module then becomes an opaque black pixel and each
 * clear one an opaque white pixel in an ARGB_8888 bitmap.
 */
package com.zxing.encoding;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a text into a square black-on-white code bitmap.
 */
public final class EncodingHandler {
    /**
     * Fully opaque ARGB colours, the layout that setPixels expects for ARGB_8888.
     */
    private static final int BLACK = 0xff000000;
    private static final int WHITE = 0xffffffff;

    private EncodingHandler() {
    }

    public static Bitmap createQRCode(String str, int widthAndHeight, BarcodeFormat format)
            throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix = new MultiFormatWriter().encode(str, format, widthAndHeight,
                widthAndHeight, hints);
        // The bitmap follows the matrix rather than the request, because the writer can return a
        // matrix larger than widthAndHeight when the code does not fit.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major: pixel (x, y) sits at y * width + x, which matches setPixels with a
                // stride of width.
                pixels[y * width + x] = matrix.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
