// Stand-in for the platform's miui.text.ExtraTextUtils: size formatting and hex output.
package miui.text;

import android.content.Context;
import android.text.format.Formatter;

public class ExtraTextUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    public static String toHexReadable(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[data[i] & 0xf];
        }
        return new String(out);
    }
}
