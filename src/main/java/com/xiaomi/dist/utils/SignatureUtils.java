/*
 * Computes an app's signing fingerprint. getSignature fetches the package's signers through the
 * API suited to the running SDK and takes the first one. Its bytes are hashed with SHA-1, and
 * toHexString renders the digest as uppercase hex.
 */
package com.xiaomi.dist.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

public final class SignatureUtils {

    private SignatureUtils() {}

    private static final String[] HEX = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

    /**
     * A negative byte is shifted into 0..255 and then split into high and low nibbles: -1 becomes
     * 255, giving 15 and 15, which is "FF"; 26 gives 1 and 10, which is "1A".
     */
    private static String toHexString(byte data) {
        int num1 = data;
        int num = 0;
        if (num1 < 0) {
            num1 += 256;
        }
        num = num1 / 16;
        num1 = num1 % 16;

        return HEX[num] + HEX[num1];
    }

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : Objects.requireNonNull(data)) {
            sb.append(toHexString(b));
        }
        return sb.toString();
    }

    /**
     * Returns null when the package is not found or has no signer, otherwise 40 hex characters,
     * because a SHA-1 digest is 20 bytes.
     */
    public static String getSignature(Context context, String packageName) {
        packageName = Objects.requireNonNull(packageName);

        PackageManager pm = context.getPackageManager();
        try {
            Signature[] signatures;
            // From Android P the signing-certificate query is used; older versions use the
            // GET_SIGNATURES flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signatures = getSignatureAndroidP(packageName, pm);
            } else {
                signatures = getSignatureDefault(packageName, pm);
            }
            if (signatures != null && signatures.length >= 1) {
                return getStringSignatures(signatures[0].toByteArray());
            }

        } catch (PackageManager.NameNotFoundException e) {

        }
        return null;
    }

    private static Signature[] getSignatureDefault(String packName, PackageManager pm) throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(packName, PackageManager.GET_SIGNATURES).signatures;
    }

    private static Signature[] getSignatureAndroidP(String packName, PackageManager pm) throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(packName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
    }


    /**
     * 获取签名SHA-1值
     */
    private static String getStringSignatures(byte[] signature) {
        if (signature == null || signature.length == 0) {
            return null;
        }
        try {
            return toHexString(MessageDigest.getInstance("SHA-1").digest(signature));
        } catch (NoSuchAlgorithmException ignored) {

        }
        return null;
    }

}
