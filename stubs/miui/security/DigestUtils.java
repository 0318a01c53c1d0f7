// Stand-in for the platform's miui.security.DigestUtils: message digests of strings.
package miui.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
    public static byte[] get(CharSequence data, String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
