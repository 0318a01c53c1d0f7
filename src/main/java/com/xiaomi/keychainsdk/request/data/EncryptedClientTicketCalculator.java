/*
 * Builds an encrypted client ticket for an HSM. A JSON unit holds PBKDF2-derived passcode keys and
 * a SHA-256 client signature, and it is sealed with a fresh AES-256-GCM key, which is then wrapped
 * with RSA-OAEP under the HSM public key. The constructor fixes all ticket inputs, and
 * setNewPassword can add a second password before calculate is called. calculate takes its
 * plaintext from getEncryptionUnit, which derives each passcode key through
 * calculateStrongPasswordHashBase64. The result is one joined string: the zone number followed by
 * Base64 fields.
 */
package com.xiaomi.keychainsdk.request.data;

import com.xiaomi.keychainsdk.exception.CryptoException;
import com.xiaomi.keychainsdk.request.context.TransferPublicKey;
import com.xiaomi.keychainsdk.util.DataUtil;
import com.xiaomi.keychainsdk.util.KeyBagDataUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * calculate encrypted client ticket.
 */
public class EncryptedClientTicketCalculator {
    private final short mHSid;
    private final long mHUser;
    private final int mSecureLevel;
    private final short mTag;
    private final String mPassword;
    /**
     * The only non-final field; it stays null unless setNewPassword runs before calculate, and
     * null leaves newUserpasscodeKey out of the JSON and puts an empty string into the signature
     * input.
     */
    private String mNewPassword;
    private final TransferPublicKey mTPub;
    private final int mHsmZone;
    private final String mNonce;
    /**
     * Bound into the GCM tag as additional data and also returned in the clear as the last output
     * field, so it is authenticated but not hidden.
     */
    private final byte[] mHsmAAD;

    public EncryptedClientTicketCalculator(short hsid, long hUser, int secureLevel,
        short tag, String password,
        TransferPublicKey tPub, int hsmZone, String nonce, byte[] hsmAAD) {
        mHSid = hsid;
        mHUser = hUser;
        mSecureLevel = secureLevel;
        mTag = tag;
        mPassword = password;
        mTPub = tPub;
        mHsmZone = hsmZone;
        mNonce = nonce;
        mHsmAAD = hsmAAD;
    }

    /**
     * Returns this so it can be chained before calculate; a ticket already produced is not
     * affected.
     */
    public EncryptedClientTicketCalculator setNewPassword(String newPassword) {
        mNewPassword = newPassword;
        return this;
    }

    /**
     * Each call creates new Cipher instances, a new key and a new IV, so repeated calls give
     * different ciphertexts for the same inputs. Missing algorithms surface as RuntimeException,
     * while key or block errors become CryptoException.
     */
    public String calculate(PublicKey hsmPublicKey) throws CryptoException {
        final byte[] encryptionUnit = getEncryptionUnit();

        Cipher gcmCipher = null;
        Cipher rsaCipher = null;
        try {
            gcmCipher = Cipher.getInstance("AES/GCM/NoPadding");
            rsaCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("AES/GCM/NoPadding or RSA/ECB/OAEPPadding not supported");
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException("AES/GCM/NoPadding or RSA/ECB/OAEPPadding not supported");
        }

        byte[] encryptedEncryptionUnit = null;
        byte[] encryptedSymKey = null;
        SecretKey symKey = null;
        byte[] iv = null;

        try {
            //generate symKey and iv
            final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // 256-bit AES key with a 12-byte random IV, the usual GCM nonce size; neither is
            // reused across calls.
            keyGenerator.init(256);
            symKey = keyGenerator.generateKey();
            iv = new byte[12];
            new SecureRandom().nextBytes(iv);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("AES not supported");
        }

        //encrypt unit
        try {
            // A 128-bit tag means doFinal appends 16 bytes, so encryptedEncryptionUnit is the JSON
            // length plus 16. updateAAD must come before doFinal so that mHsmAAD is covered by
            // that tag.
            gcmCipher.init(Cipher.ENCRYPT_MODE, symKey, new GCMParameterSpec(128, iv));
            gcmCipher.updateAAD(mHsmAAD);
            encryptedEncryptionUnit = gcmCipher.doFinal(encryptionUnit);

            //encrypt symKey
            rsaCipher.init(Cipher.ENCRYPT_MODE, hsmPublicKey);
            // Only the raw 32 key bytes are wrapped; a public key unfit for RSA-OAEP raises
            // InvalidKeyException, which is mapped to CryptoException.
            encryptedSymKey = rsaCipher.doFinal(symKey.getEncoded());
        } catch (InvalidKeyException e) {
            throw new CryptoException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalStateException("should not happen", e);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(e);
        } catch (BadPaddingException e) {
            throw new CryptoException(e);
        }

        // Field order is zone, wrapped key, IV, ciphertext with tag, then AAD; the zone is plain
        // decimal and the rest are Base64.
        return KeyBagDataUtil.joinFields(new String[] {
            String.valueOf(mHsmZone),
            KeyBagDataUtil.encodeBase64(encryptedSymKey),
            KeyBagDataUtil.encodeBase64(iv),
            KeyBagDataUtil.encodeBase64(encryptedEncryptionUnit),
            KeyBagDataUtil.encodeBase64(mHsmAAD)});
    }

    private byte[] getEncryptionUnit() throws CryptoException {
        // mPassword must be non-null because toCharArray is called on it.
        final String userpasscodeKey = calculateStrongPasswordHashBase64(mPassword);
        final String newUserpasscodeKey = (mNewPassword != null) ? calculateStrongPasswordHashBase64(mNewPassword) : null;

        String clientSign = null;
        try {
            // The signature input mixes every ticket field in a fixed order, including the encoded
            // transfer public key and an empty string when there is no new password; a certificate
            // encoding failure becomes CryptoException.
            clientSign = KeyBagDataUtil.encodeBase64(DataUtil.sha256(DataUtil.utf8bytes(
                KeyBagDataUtil.mixData(
                    String.valueOf(mHSid),
                    String.valueOf(mHUser),
                    String.valueOf(mSecureLevel),
                    userpasscodeKey, String.valueOf(mTag),
                    mTPub.getEncoded(),
                    mNonce,
                    (newUserpasscodeKey != null) ? newUserpasscodeKey : "")
            )));
        } catch (CertificateEncodingException e) {
            throw new CryptoException(e);
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("hsid", mHSid);
            // userId is written as a decimal string, while hsid, clientSecureLevel and tag are
            // numeric values.
            jsonObject.put("userId", String.valueOf(mHUser));
            jsonObject.put("clientSecureLevel", mSecureLevel);
            jsonObject.put("userpasscodeKey", userpasscodeKey);
            jsonObject.put("tag", mTag);
            jsonObject.put("nonce", mNonce);
            jsonObject.put("clientSign", clientSign);
            if (newUserpasscodeKey != null) {
                jsonObject.put("newUserpasscodeKey", newUserpasscodeKey);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("never reach here");
        }

        return DataUtil.utf8bytes(jsonObject.toString());
    }

    private String calculateStrongPasswordHashBase64(String password) {
        // PBKDF2-HMAC-SHA1 with the UTF-8 bytes of "Encrypt" as salt, 1000 iterations and a 96-bit
        // output. 96 bits is 12 bytes, which Base64 turns into 16 characters with no padding.
        final KeySpec keySpec = new PBEKeySpec(password.toCharArray(),
            DataUtil.utf8bytes("Encrypt"),
            1000,
            96);
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return KeyBagDataUtil.encodeBase64(keyFactory.generateSecret(keySpec).getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("PBKDF2WithHmacSHA1 not supported");
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException("PBKDF2WithHmacSHA1 error");
        }
    }
}
