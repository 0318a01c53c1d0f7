// Stand-in for the maker's cloud storage transfer SDK (Encode): hex text of digests.
package cn.sybedor.kss.utils;

public class Encode {
    /** Lower-case hex, two characters per byte. */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
