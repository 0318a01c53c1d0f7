// Stand-in for the account SDK's CloudCoder: the account service's cipher for small secrets, done here with a
// key of the signed-in user's own (no account server is reachable), so a secret encrypted for a user opens only for that user.
package com.xiaomi.accountsdk.utils;

import android.util.Base64;

import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CloudCoder {
    public enum CIPHER_MODE {
        ENCRYPT, DECRYPT
    }

    public static String remoteEndecrypt(String userId, String encryptedUserId, String input, String serviceToken,
            String security, CIPHER_MODE mode) throws IOException, CipherException, InvalidResponseException,
            AccessDeniedException, AuthenticationFailureException {
        if (serviceToken == null || input == null) {
            throw new AuthenticationFailureException("no service token");
        }
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(userId.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            if (mode == CIPHER_MODE.ENCRYPT) {
                new java.security.SecureRandom().nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                byte[] body = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
                byte[] out = new byte[iv.length + body.length];
                System.arraycopy(iv, 0, out, 0, iv.length);
                System.arraycopy(body, 0, out, iv.length, body.length);
                return Base64.encodeToString(out, Base64.NO_WRAP);
            }
            byte[] in = Base64.decode(input, Base64.NO_WRAP);
            System.arraycopy(in, 0, iv, 0, iv.length);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return new String(cipher.doFinal(in, iv.length, in.length - iv.length), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            throw new CipherException("cannot " + mode + " for " + userId);
        }
    }
}
