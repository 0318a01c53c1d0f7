/*
 * Keeps per-namespace master keys in the Android KeyStore, either imported as wrapped keys or
 * stored directly as secret keys. It also manages the RSA transfer keys that wrapped keys are
 * sealed to. generateTransferContext creates or reuses a transfer key in one of two alternating
 * slots and returns its public key and attestation chain. A master key wrapped against that key is
 * later passed to importMasterKey with the same context, which rebuilds it as a DER sequence and
 * stores it through the keystore. Slot start hours and a digest-upgrade marker live in a private
 * SharedPreferences file, and one lock serializes their read, regenerate and write cycle.
 */
package com.xiaomi.keychainsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.micloud.asn1.Asn1Field;
import android.micloud.asn1.Asn1Sequence;
import android.micloud.asn1.exception.Asn1EncodingException;
import android.os.Build;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.xiaomi.keychainsdk.compat.KeyGenParameterSpecCompat;
import com.xiaomi.keychainsdk.compat.KeyProtectionCompat;
import com.xiaomi.keychainsdk.compat.WrappedKeyEntryCompat;
import com.xiaomi.keychainsdk.exception.CryptoException;
import com.xiaomi.keychainsdk.request.context.TransferPublicKey;
import com.xiaomi.keychainsdk.request.data.WrappedMasterKey;
import com.xiaomi.keychainsdk.util.AndroidKeyStoreUtil;
import com.xiaomi.keychainsdk.util.LogUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.SecretKey;

public class HardwareMasterKeyStorage implements MasterKeyStorage {
    /**
     * If fewer minutes than this have passed in the current hour, the current hour is the slot
     * start; otherwise the next hour is. Each start hour therefore covers a one-hour window
     * running from half past the previous hour to half past its own.
     */
    private static final long TRANSFER_KEY_LIFE_TIME_IN_MILLIS = 30 * 60 * 1000L;

    private static final String TAG = "KeyBag.MasterKeyStorage";
    private static final String TRANSFER_KEY_INFO_SP_NAME = "miuikeybag.pref.hardkeystore.transferkeyinfo";
    /**
     * The presence of this preference, not its value, shows that slots were checked after the
     * digest moved to SHA-256 on Android S and above; its absence forces one regeneration there.
     */
    private static final String TRANSFER_KEY_DIGEST_ALGORITHM_SHA1_UPGRADE_TO_SHA256_SP_KEY
        = "digest_algorithm_sha1_upgrade_to_sha256";
    private static final String TRANSFER_KEY_PREFIX = "miuikeybag.key.hardstore.tk.";
    private static final String MASTER_KEY_PREFIX = "miuikeybag.key.hardstore.mk.";

    /**
     * Null below Android P, so callers of getInstanceIfSupport must treat null as hardware storage
     * being unavailable.
     */
    private static HardwareMasterKeyStorage sHardwareMasterKeyStorage;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            sHardwareMasterKeyStorage = new HardwareMasterKeyStorage();
        } else {
            sHardwareMasterKeyStorage = null;
        }
    }

    public static HardwareMasterKeyStorage getInstanceIfSupport() {
        return sHardwareMasterKeyStorage;
    }

    private HardwareMasterKeyStorage() {

    }

    /**
     * Serializes the per-slot preference read, key regeneration and preference write, so two
     * callers cannot rebuild the same slot at once.
     */
    private final Object mTransferKeyLock = new Object();

    @Override
    public TransferContext generateTransferContext(Context context) throws CryptoException {
        // Must run before importMasterKey: it picks the slot whose key will unwrap the master key
        // and makes sure that key exists.
        final int transferKeySlot = getOrCreateTransferKeyInAndroidKeyStore(context);

        final Certificate[] attestation;
        try {
            attestation = AndroidKeyStoreUtil.get()
                .getCertificateChain(getTransferKeyAlias(transferKeySlot));
        } catch (KeyStoreException e) {
            throw new CryptoException(e);
        }

        // getCertificateChain returns null when the alias has no key entry, so this is reported as
        // a CryptoException asking for a retry.
        if (attestation == null) {
            throw new CryptoException("Attestation info is null. retry. ");
        }
        return new TransferContextInner(transferKeySlot, attestation);
    }

    @Override
    public void importMasterKey(Context context, String appNamespace, TransferContext tc,
        WrappedMasterKey wrappedMasterKey) throws CryptoException {
        // Only contexts made by generateTransferContext here work; any other TransferContext type
        // throws ClassCastException. The slot must still hold the key the master key was wrapped
        // for, and getOrCreateTransferKeyInAndroidKeyStore can replace that key.
        TransferContextInner transferContext = (TransferContextInner) tc;
        final String transferKeyAlias = getTransferKeyAlias(transferContext.transferKeySlot);
        KeyStore keyStore = AndroidKeyStoreUtil.get();

        // Uses the same SDK check as key generation, so the unwrap digest matches the digest the
        // transfer key was created with.
        String digestAlgorithm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                KeyProperties.DIGEST_SHA256 : KeyProperties.DIGEST_SHA1;
        final AlgorithmParameterSpec keyParameterSpec
            = new KeyGenParameterSpecCompat(transferKeyAlias,
            KeyProperties.PURPOSE_WRAP_KEY)
            .setDigests(digestAlgorithm).build();
        // Describes the entry as RSA/ECB/OAEP wrapping under the transfer key alias; the keystore
        // unwraps it when setEntry stores it under the master key alias.
        final KeyStore.Entry wrappedKeyEntry = new WrappedKeyEntryCompat(
            toANS1WrappedMasterKey(wrappedMasterKey),
            transferKeyAlias,
            KeyProperties.KEY_ALGORITHM_RSA + "/" + KeyProperties.BLOCK_MODE_ECB
                + "/" + KeyProperties.ENCRYPTION_PADDING_RSA_OAEP,
            keyParameterSpec).build();
        final String masterKeyAlias = getMasterKeyAlias(appNamespace);
        try {
            keyStore.setEntry(masterKeyAlias, wrappedKeyEntry, null);
        } catch (KeyStoreException e) {
            throw new CryptoException(e);
        } catch (RuntimeException e) {
            // The exception is recognized by class name instead of a catch clause, and only it
            // becomes a CryptoException; other runtime failures propagate unchanged.
            if ("android.security.keystore.SecureKeyImportUnavailableException".equals(e.getClass().getName())) {
                throw new CryptoException("Set wrapped key entry not supported");
            } else {
                throw e;
            }
        }
    }

    /**
     * Stores an already available key directly, with no transfer key. The entry is limited to
     * encrypt and decrypt in CBC mode with PKCS7 padding, and an existing entry for the namespace
     * is overwritten.
     */
    public void importMasterKey(Context context, String appNamespace, SecretKey masterKey)
        throws CryptoException {
        KeyStore keyStore = AndroidKeyStoreUtil.get();
        final KeyStore.Entry secretKeyEntry = new KeyStore.SecretKeyEntry(masterKey);
        final KeyStore.ProtectionParameter parameterSpec =
            new KeyProtectionCompat(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build();
        final String masterKeyAlias = getMasterKeyAlias(appNamespace);
        try {
            keyStore.setEntry(masterKeyAlias, secretKeyEntry, parameterSpec);
        } catch (KeyStoreException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public SecretKey getMasterKey(Context context, String appNamespace) {
        String masterKeyAlias;
        try {
            masterKeyAlias = getMasterKeyAlias(appNamespace);
            // Returns null both when the alias has no entry and when lookup fails, and logs only a
            // hash of the namespace. A non-secret entry under this alias would throw
            // ClassCastException.
            return (SecretKey) AndroidKeyStoreUtil.get().getKey(masterKeyAlias, null);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getMasterKey: failed to get key " + LogUtil.logHash(appNamespace), e);
        } catch (UnrecoverableEntryException e) {
            Log.e(TAG, "getMasterKey: failed to get key " + LogUtil.logHash(appNamespace), e);
        } catch (KeyStoreException e) {
            Log.e(TAG, "getMasterKey: failed to get key " + LogUtil.logHash(appNamespace), e);
        } catch (CryptoException e) {
            Log.e(TAG, "getMasterKey: failed to get key " + LogUtil.logHash(appNamespace), e);
        }
        return null;
    }

    @Override
    public void clearMasterKey(Context context, String appNamespace) {
        // Failures are only logged, so the caller cannot tell whether the key was removed.
        final String masterKeyAlias = getMasterKeyAlias(appNamespace);
        try {
            AndroidKeyStoreUtil.get().deleteEntry(masterKeyAlias);
        } catch (CryptoException e) {
            Log.e(TAG,"clearMasterKey: failed to clear master key " + LogUtil.logHash(appNamespace), e);
        } catch (KeyStoreException e) {
            Log.e(TAG,"clearMasterKey: failed to clear master key " + LogUtil.logHash(appNamespace), e);
        }
    }

    @Override
    public List<String> listMasterKey(Context context) {
        Enumeration<String> aliasEnumeration = null;
        try {
            // If this fails, the enumeration stays null and an empty list is returned.
            aliasEnumeration = AndroidKeyStoreUtil.get().aliases();
        } catch (CryptoException e) {
            Log.e(TAG, "listMasterKey: failed to get master key alias list", e);
        } catch (KeyStoreException e) {
            Log.e(TAG, "listMasterKey: failed to get master key alias list", e);
        }

        List<String> result = new ArrayList<>();
        if (aliasEnumeration != null) {
            while (aliasEnumeration.hasMoreElements()) {
                String alias = aliasEnumeration.nextElement();
                // Transfer keys use a different prefix, so only master keys are listed, each
                // reported by its namespace with the prefix removed.
                if (isMasterKeyAlias(alias)) {
                    result.add(removeMasterKeyAliasPrefix(alias));
                }
            }
        }
        return result;
    }

    private int getOrCreateTransferKeyInAndroidKeyStore(Context context) throws CryptoException {
        final long nowMillis = System.currentTimeMillis();
        long startHours;
        final int transferKeySlot;

        // Example: at hour count 1001 and minute 45 the remainder is past 30 minutes, so
        // startHours is 1002 and the slot is 0. At minute 15 of hour 1002, startHours is still
        // 1002 and the same key is reused. At minute 35 it becomes 1003, slot 1. Slot 0 is next
        // rebuilt only when startHours reaches 1004, so a context already handed out keeps its key
        // until then.
        if ((nowMillis % (60 * 60 * 1000L)) < TRANSFER_KEY_LIFE_TIME_IN_MILLIS) {
            startHours = nowMillis / (60 * 60 * 1000);
        } else {
            startHours = nowMillis / (60 * 60 * 1000) + 1;
        }
        transferKeySlot = (int) (startHours % 2);

        SharedPreferences transferKeyStartTimeStorage =
            context.getSharedPreferences(TRANSFER_KEY_INFO_SP_NAME, Context.MODE_PRIVATE);
        final String transferKeySlotStartSPKey = getTransferKeySlotStartSPKey(transferKeySlot);
        synchronized (mTransferKeyLock) {
            // -1 never equals a computed start hour, so a slot with no recorded start is always
            // regenerated.
            long prevStartHours = transferKeyStartTimeStorage.getLong(transferKeySlotStartSPKey, -1);

            boolean upgradeToSHA256 = false;
            // Below S the digest stays SHA-1 and no upgrade is forced.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                upgradeToSHA256 = !transferKeyStartTimeStorage.contains(
                        TRANSFER_KEY_DIGEST_ALGORITHM_SHA1_UPGRADE_TO_SHA256_SP_KEY);
            }

            // Regenerates when the slot was last built for a different start hour, or when the
            // digest marker is missing on S and above; otherwise an existing key is kept.
            updateTransferKeyInAndroidKeyStoreLockedTK(context, transferKeySlot,
                prevStartHours != startHours || upgradeToSHA256);
            // Save the start hours to store
            transferKeyStartTimeStorage.edit()
                .putLong(transferKeySlotStartSPKey, startHours)
                .putBoolean(
                    TRANSFER_KEY_DIGEST_ALGORITHM_SHA1_UPGRADE_TO_SHA256_SP_KEY,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                )
                .commit();
        }
        // The preferences are written with a synchronous commit while the lock is still held, so
        // the next caller sees the new start hour and marker.
        return transferKeySlot;
    }

    private void updateTransferKeyInAndroidKeyStoreLockedTK(Context context, int transferKeySlot,
        boolean regenerate) throws CryptoException {
        final String transferKeyAlias = getTransferKeyAlias(transferKeySlot);

        KeyStore keyStore;
        try {
            keyStore = AndroidKeyStoreUtil.get();
            // An existing key is kept unless regeneration is requested; a missing alias is always
            // created.
            if (keyStore.containsAlias(transferKeyAlias) && !regenerate) {
                return;
            }
            // A failed delete is only logged, and generation still goes ahead under the same
            // alias.
            keyStore.deleteEntry(transferKeyAlias);
        } catch (KeyStoreException e) {
            Log.e(TAG, "delete transferKey failed, ignore");
        }

        final KeyPairGenerator keyPairGenerator;
        try {
            keyPairGenerator = KeyPairGenerator
                .getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA,
                    AndroidKeyStoreUtil.getKeyGeneratorProvider()
                );
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Android keystore " + KeyProperties.KEY_ALGORITHM_RSA + " not supported");
        } catch (NoSuchProviderException e) {
            throw new RuntimeException("Android keystore " + KeyProperties.KEY_ALGORITHM_RSA + " not supported");
        }

        // Fixed far-future certificate expiry; only year, month and day are set, and the time of
        // day comes from the current clock.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2049);
        calendar.set(Calendar.MONTH, 11);
        calendar.set(Calendar.DAY_OF_MONTH, 31);

        String digestAlgorithm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                KeyProperties.DIGEST_SHA256 : KeyProperties.DIGEST_SHA1;
        // A 2048-bit RSA key allowed to sign and to wrap keys, with OAEP and the SDK-dependent
        // digest that importMasterKey must repeat. Setting an attestation challenge, even an empty
        // one, makes the keystore attach an attestation chain to the key.
        final AlgorithmParameterSpec algorithmParameterSpec
            = new KeyGenParameterSpecCompat(transferKeyAlias,
            KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_WRAP_KEY)
            .setKeySize(2048)
            .setDigests(digestAlgorithm)
            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .setAttestationChallenge(new byte[0])
            .setCertificateNotAfter(calendar.getTime())
            .build();
        try {
            keyPairGenerator.initialize(algorithmParameterSpec);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CryptoException(e);
        }

        try {
            keyPairGenerator.generateKeyPair();
        } catch (RuntimeException e) {
            // Same class-name match as in importMasterKey, here reported as attestation chain
            // generation being unsupported.
            if ("android.security.keystore.SecureKeyImportUnavailableException"
                .equals(e.getClass().getName())) {
                throw new CryptoException("Generate attestation chain not supported");
            } else {
                throw e;
            }
        }
    }

    /**
     * Splits the GCM tag off the ciphertext and packs the parts into a DER sequence for
     * wrapped-key import. For example, a 48-byte encryptedMasterKey gives 32 bytes of encrypted
     * data and a 16-byte tag. Input shorter than 16 bytes fails as a bad tag.
     */
    private static byte[] toANS1WrappedMasterKey(WrappedMasterKey wrappedMasterKey)
        throws CryptoException {
        // The last 16 bytes of the encrypted master key are the GCM auth tag
        final int length = wrappedMasterKey.encryptedMasterKey.length;
        if (length < 16) {
            throw new CryptoException(new AEADBadTagException("Input too short - need tag"));
        }
        final byte[] authTag = Arrays.copyOfRange(
            wrappedMasterKey.encryptedMasterKey,
            length - 16,
            length);

        final byte[] encryptedData
            = Arrays.copyOfRange(
            wrappedMasterKey.encryptedMasterKey,
            0,
            length - 16);

        // Fields are appended in this order: a zero value, wrapped symmetric key, IV, AAD,
        // encrypted data, then tag.
        final Asn1Sequence asn1WrappedMasterKey = new Asn1Sequence();
        asn1WrappedMasterKey.fieldList
            .add(new Asn1Field(1, Integer.valueOf(0)));
        asn1WrappedMasterKey.fieldList
            .add(new Asn1Field(2, wrappedMasterKey.encryptedSymKey));
        asn1WrappedMasterKey.fieldList
            .add(new Asn1Field(2, wrappedMasterKey.iv));
        asn1WrappedMasterKey.fieldList
            .add(new Asn1Field(4, wrappedMasterKey.aad));
        asn1WrappedMasterKey.fieldList
            .add(new Asn1Field(2, encryptedData));
        asn1WrappedMasterKey.fieldList
            .add(new Asn1Field(2, authTag));

        try {
            return asn1WrappedMasterKey.getDerEncode();
        } catch (Asn1EncodingException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * The namespace is appended unchanged, so listMasterKey can recover it by stripping the
     * prefix.
     */
    private static String getMasterKeyAlias(String appNamespace) {
        return MASTER_KEY_PREFIX + appNamespace;
    }

    private static String removeMasterKeyAliasPrefix(String alias) {
        // Callers must check isMasterKeyAlias first, since substring assumes the prefix is
        // present.
        return alias.substring(MASTER_KEY_PREFIX.length());
    }

    private static boolean isMasterKeyAlias(String alias) {
        return alias.startsWith(MASTER_KEY_PREFIX);
    }

    /**
     * Preference key holding the start hour for which this slot's key was last built.
     */
    private static String getTransferKeySlotStartSPKey(int transferKeySlot) {
        return "slot_start_" + transferKeySlot;
    }

    private static String getTransferKeyAlias(int transferKeySlot) {
        return TRANSFER_KEY_PREFIX + transferKeySlot;
    }

    /**
     * Carries the slot so importMasterKey reaches the same transfer key alias that produced the
     * public key.
     */
    private static class TransferContextInner implements TransferContext {
        public final int transferKeySlot;

        private final TransferPublicKey mTransferPublicKey;
        private final Certificate[] mAttestationCA;

        public TransferContextInner(int transferKeySlot, Certificate[] attestation) {
            this.transferKeySlot = transferKeySlot;
            // The first certificate in the chain carries the transfer public key; the remaining
            // certificates are kept as the attestation CA chain.
            mTransferPublicKey = TransferPublicKey.makeX509TransferPublicKey(attestation[0]);
            mAttestationCA = Arrays.copyOfRange(attestation, 1, attestation.length);
        }

        @Override
        public TransferPublicKey getTransferPublicKey() {
            return mTransferPublicKey;
        }

        @Override
        public Certificate[] getAttestationCA() {
            return mAttestationCA;
        }
    }
}
