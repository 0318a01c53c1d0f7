/*
 * Talks to a key-bag server for one account, given by hsid and huser, to fetch server master-key
 * info and to create, restore, re-password or reset a wrapped master key. getInstance hands out
 * one shared instance per account, cached weakly in a static map. The four key operations each
 * build an encrypted client ticket and pass it to operateAndDownload. That method posts the
 * operation, takes a resultId and polls the result URL with growing waits until the status is
 * "finish". It then parses the wrapped key and verifies the server's signature over it. Every
 * server reply goes through ensureOperationSuccess, which turns a nonzero code into
 * OperationFailedException, and on Android 12 and later every request also carries a shaType
 * parameter.
 */
package com.xiaomi.keychainsdk.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.xiaomi.keychainsdk.exception.CryptoException;
import com.xiaomi.keychainsdk.request.context.HardwareServerMasterKeyContext;
import com.xiaomi.keychainsdk.request.context.SoftwareServerMasterKeyContext;
import com.xiaomi.keychainsdk.request.context.TransferPublicKey;
import com.xiaomi.keychainsdk.request.data.EncryptedClientTicketCalculator;
import com.xiaomi.keychainsdk.request.data.VersionedWrappedMasterKey;
import com.xiaomi.keychainsdk.storage.data.KeyBagAccount;
import com.xiaomi.keychainsdk.util.DataUtil;
import com.xiaomi.keychainsdk.util.KeyBagDataUtil;

import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import miui.cloud.common.XLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyBagProtocol {
    /**
     * SharedPreferences file that holds the persistent device id; FIXED_DEVICE_ID_SP_KEY is its
     * key in that file.
     */
    private static final String KEY_BAG_PROTOCOL_SP_NAME = "miuikeybag.pref.protocol";
    private static final String FIXED_DEVICE_ID_SP_KEY = "fixed_device_id";

    /**
     * Per-account cache, keyed by KeyBagAccount through its equals/hashCode. Values are weak, so
     * an instance no caller still holds can be collected; the map is only touched under the class
     * lock in getInstance.
     */
    private static Map<KeyBagAccount, WeakReference<KeyBagProtocol>> sInstanceMap =
            new HashMap<>();

    /**
     * Returns the cached instance for hsid/huser, or builds and caches a new one if none exists or
     * the old one was collected. A cached instance with a different requestor object (compared by
     * identity, not equals) causes IllegalArgumentException; the cached instance stays in the map
     * in that case.
     */
    public static KeyBagProtocol getInstance(Context context, short hsid, long huser,
            KeyBagRequestor requestor) {
        synchronized (KeyBagProtocol.class) {
            KeyBagAccount account = new KeyBagAccount(hsid, huser);
            WeakReference<KeyBagProtocol> protocolWeakReference = sInstanceMap.get(account);
            KeyBagProtocol protocol = protocolWeakReference != null ?
                    protocolWeakReference.get() : null;
            if (protocol == null) {
                // The application context is stored because the instance can outlive the caller's
                // context while it sits in the static cache.
                protocol = new KeyBagProtocol(context.getApplicationContext(),
                        hsid, huser, requestor);
                sInstanceMap.put(account, new WeakReference<>(protocol));
            }
            // clean up cleared WeakReferences
            Iterator<WeakReference<KeyBagProtocol>>
                    iterator = sInstanceMap.values().iterator();
            while (iterator.hasNext()) {
                WeakReference<KeyBagProtocol> ref = iterator.next();
                if (ref.get() == null) {
                    iterator.remove();
                }
            }
            // Done after caching, so a mismatched requestor never replaces the instance other
            // callers already share.
            if (protocol.mRequestor != requestor) {
                throw new IllegalArgumentException(
                        "must use same requestor for same hsid&huser");
            }
            return protocol;
        }
    }

    private final Context mContext;
    private final short mHSid;
    private final long mHUser;
    /**
     * Set once in the constructor and not reassigned in this class; getInstance compares against
     * it.
     */
    private KeyBagRequestor mRequestor;

    /**
     * Calling this directly skips the per-account cache, so such instances are not shared and not
     * checked for a matching requestor.
     */
    public KeyBagProtocol(Context context, short hsid, long huser, KeyBagRequestor requestor) {
        mContext = context;
        mHSid = hsid;
        mHUser = huser;
        mRequestor = requestor;
    }

    /**
     * Sends the transfer key plus attestation chain and parses the reply into a hardware context.
     * A certificate that cannot be encoded becomes CryptoException; any JSON, Base64, CA-count or
     * key-spec problem in the reply becomes BadResponseException.
     */
    public HardwareServerMasterKeyContext getHardwareServerMasterKeyContext(
            TransferPublicKey tpub, Certificate[] attestationCAs)
            throws CryptoException, KeyBagRequestor.KeyBagRequestorException, BadResponseException,
            OperationFailedException {
        JSONObject resultInfo;
        try {
            resultInfo = requestXServerMasterKeyInfo(tpub, attestationCAs);
        } catch (CertificateEncodingException e) {
            throw new CryptoException(e);
        }
        try {
            return HardwareServerMasterKeyContext.fromServerJSON(attestationCAs, resultInfo);
        } catch (JSONException e) {
            throw new BadResponseException(e);
        } catch (KeyBagDataUtil.BadBase64DataException e) {
            throw new BadResponseException(e);
        } catch (HardwareServerMasterKeyContext.HardwareInfo.ResponseCACountNotMatchException e) {
            throw new BadResponseException(e);
        } catch (InvalidKeySpecException e) {
            throw new BadResponseException(e);
        }
    }

    /**
     * Passes no transfer key and no certificates, so no certificate is ever encoded and
     * CertificateEncodingException cannot arise; hence the IllegalStateException.
     */
    public SoftwareServerMasterKeyContext getSoftwareServerMasterKeyContext()
            throws KeyBagRequestor.KeyBagRequestorException, BadResponseException, OperationFailedException {
        JSONObject resultInfo;
        try {
            resultInfo = requestXServerMasterKeyInfo(null, null);
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException("should not reach here");
        }
        try {
            return SoftwareServerMasterKeyContext.fromServerJSON(resultInfo);
        } catch (JSONException e) {
            throw new BadResponseException(e);
        } catch (KeyBagDataUtil.BadBase64DataException e) {
            throw new BadResponseException(e);
        } catch (InvalidKeySpecException e) {
            throw new BadResponseException(e);
        }
    }

    /**
     * Shared request for both context kinds. tpub and attestationCAs must be both null (software)
     * or both non-null (hardware), otherwise IllegalArgumentException; only the hardware case adds
     * wrapCA.
     */
    private JSONObject requestXServerMasterKeyInfo(TransferPublicKey tpub,
                                                   Certificate[] attestationCAs)
            throws CertificateEncodingException, KeyBagRequestor.KeyBagRequestorException, BadResponseException,
            OperationFailedException {
        if (tpub != null && attestationCAs == null) {
            throw new IllegalArgumentException("tpub != null && attestationCAs == null");
        }
        if (tpub == null && attestationCAs != null) {
            throw new IllegalArgumentException("tpub == null && attestationCAs != null");
        }
        JSONObject params = new JSONObject();
        if (tpub != null && attestationCAs != null) {
            // wrapCA holds the encoded transfer key first, then one server hash per attestation
            // certificate in array order; unlike operateAndDownload, every certificate is sent as
            // a hash here.
            JSONArray ca = new JSONArray();
            ca.put(tpub.getEncoded());
            for (Certificate certificate : attestationCAs) {
                ca.put(getCertificateServerHash(certificate));
            }
            try {
                params.put("wrapCA", ca);
            } catch (JSONException e) {
                // put with a fixed non-null name and a non-numeric value cannot fail, so this path
                // is not expected to run.
                throw new RuntimeException("never happen");
            }
        }
        try {
            params.put("hsid", mHSid);
        } catch (JSONException e) {
            throw new RuntimeException("never happen");
        }
        putSha256DigestAlgorithmParamIfNeeded(params);
        try {
            String result = mRequestor.requestPost(mContext,
                    RequestAPI.GET_VERSION.requestUrl, mHUser, params);
            JSONObject response = new JSONObject(result);
            // Checked before reading "result", so a server error code surfaces as
            // OperationFailedException rather than a JSON error from a missing field.
            ensureOperationSuccess(response);
            // A success reply without a "result" object throws JSONException, reported as
            // BadResponseException.
            return response.getJSONObject("result");
        } catch (JSONException e) {
            throw new BadResponseException(e);
        }
    }

    /**
     * Both the ticket and the later signature check use ourPublicKey; the other three operations
     * use peerPublicKey for both.
     */
    public VersionedWrappedMasterKey createMasterKey(
            int osKeyIdx, short hver, String trustedAppKey,
            TransferPublicKey tpub, Certificate[] attestationCAs, Set<Certificate> hashableCAs,
            int pinType, String encryptedPin, byte[] desMeta,
            PublicKey ourPublicKey, PublicKey peerPublicKey)
            throws CryptoException, KeyBagRequestor.KeyBagRequestorException, BadResponseException,
            OperationFailedException, AsyncOperationNotCompleteException {
        EncryptedClientTicketCalculator calculator =
                new EncryptedClientTicketCalculator(mHSid, mHUser, osKeyIdx, hver, trustedAppKey,
                        tpub, pinType, encryptedPin, desMeta);
        String encryptedTicket = calculator.calculate(ourPublicKey);
        return operateAndDownload(
                RequestAPI.CREATE, hver, encryptedPin, ourPublicKey, encryptedTicket,
                tpub, attestationCAs, hashableCAs);
    }

    /**
     * Restores an existing key: ticket encrypted for peerPublicKey, sent to the RESTORE endpoint,
     * result signature checked with the same key.
     */
    public VersionedWrappedMasterKey downloadMasterKey(
            int osKeyIdx, short hver, String trustedAppKey,
            TransferPublicKey tpub, Certificate[] attestationCAs, Set<Certificate> hashableCAs,
            int pinType, String encryptedPin, byte[] desMeta,
            PublicKey ourPublicKey, PublicKey peerPublicKey)
            throws CryptoException, KeyBagRequestor.KeyBagRequestorException, BadResponseException,
            OperationFailedException, AsyncOperationNotCompleteException {
        EncryptedClientTicketCalculator calculator =
                new EncryptedClientTicketCalculator(mHSid, mHUser, osKeyIdx, hver, trustedAppKey,
                        tpub, pinType, encryptedPin, desMeta);
        String encryptedTicket = calculator.calculate(peerPublicKey);
        return operateAndDownload(
                RequestAPI.RESTORE, hver, encryptedPin, peerPublicKey, encryptedTicket,
                tpub, attestationCAs, hashableCAs);
    }

    /**
     * Same flow as downloadMasterKey, but the ticket also carries newTrustedAppKey via
     * setNewPassword and is sent to UPDATE.
     */
    public VersionedWrappedMasterKey changeMasterKeyPassword(
            int osKeyIdx, short hver, String trustedAppKey,
            String newTrustedAppKey,
            TransferPublicKey tpub, Certificate[] attestationCAs, Set<Certificate> hashableCAs,
            int pinType, String encryptedPin, byte[] desMeta,
            PublicKey ourPublicKey, PublicKey peerPublicKey)
            throws CryptoException, KeyBagRequestor.KeyBagRequestorException, BadResponseException,
            OperationFailedException, AsyncOperationNotCompleteException {
        EncryptedClientTicketCalculator calculator =
                new EncryptedClientTicketCalculator(mHSid, mHUser, osKeyIdx, hver, trustedAppKey,
                        tpub, pinType, encryptedPin, desMeta)
                        .setNewPassword(newTrustedAppKey);
        String encryptedTicket = calculator.calculate(peerPublicKey);
        return operateAndDownload(
                RequestAPI.UPDATE, hver, encryptedPin, peerPublicKey, encryptedTicket,
                tpub, attestationCAs, hashableCAs);
    }

    /**
     * Same flow as downloadMasterKey against the RESET endpoint.
     */
    public VersionedWrappedMasterKey resetMasterKey(
            int osKeyIdx, short hver, String trustedAppKey,
            TransferPublicKey tpub, Certificate[] attestationCAs, Set<Certificate> hashableCAs,
            int pinType, String encryptedPin, byte[] desMeta,
            PublicKey ourPublicKey, PublicKey peerPublicKey)
            throws CryptoException, KeyBagRequestor.KeyBagRequestorException, BadResponseException,
            OperationFailedException, AsyncOperationNotCompleteException {
        EncryptedClientTicketCalculator calculator =
                new EncryptedClientTicketCalculator(mHSid, mHUser, osKeyIdx, hver, trustedAppKey,
                        tpub, pinType, encryptedPin, desMeta);
        String encryptedTicket = calculator.calculate(peerPublicKey);
        return operateAndDownload(
                RequestAPI.RESET, hver, encryptedPin, peerPublicKey, encryptedTicket,
                tpub, attestationCAs, hashableCAs);
    }

    /**
     * synchronized on the instance, so operations for one account run one at a time, including the
     * whole polling wait (up to 30 seconds of sleep). tpub, attestationCAs and hashableCAs must be
     * non-null here, since each is dereferenced without a check.
     */
    private synchronized VersionedWrappedMasterKey operateAndDownload(
            RequestAPI requestAPI, short hver, String encryptedPin,
            PublicKey ourPublicKey, String encryptedTicket,
            TransferPublicKey tpub, Certificate[] attestationCAs,
            Set<Certificate> hashableCAs)
            throws CryptoException, KeyBagRequestor.KeyBagRequestorException, BadResponseException,
            OperationFailedException, AsyncOperationNotCompleteException {
        JSONObject params;
        try {
            params = new JSONObject();
            // Same id every time for this app's preferences, created once on first use.
            params.put("deviceId", getOrCreateFixedDeviceId(mContext));
            params.put("hsid", mHSid);
            // The encrypted pin is sent under the name "nonce".
            params.put("nonce", encryptedPin);
            params.put("clientTicket", encryptedTicket);
            JSONArray wrapCA = new JSONArray();
            wrapCA.put(tpub.getEncoded());
            for (Certificate certificate : attestationCAs) {
                // Certificates in hashableCAs go as a server hash; any other one is sent in full
                // as Base64 of its encoded form, keeping the array order.
                if (hashableCAs.contains(certificate)) {
                    wrapCA.put(getCertificateServerHash(certificate));
                } else {
                    wrapCA.put(KeyBagDataUtil.encodeBase64(certificate.getEncoded()));
                }
            }
            params.put("wrapCA", wrapCA);
        } catch (CertificateEncodingException e) {
            throw new CryptoException(e);
        } catch (JSONException e) {
            // Only the JSON puts can throw JSONException here, and they use fixed names, so this
            // path is not expected to run.
            throw new IllegalStateException("never reach here");
        }
        putSha256DigestAlgorithmParamIfNeeded(params);
        try {
            String result = mRequestor.requestPost(mContext,
                    requestAPI.requestUrl, mHUser, params);
            JSONObject response = new JSONObject(result);
            ensureOperationSuccess(response);
            // resultId is the handle the server gives for the pending operation; the result is
            // fetched by polling with it.
            String resultId = response.getJSONObject("result").getString("resultId");
            return requestOperateAndDownloadResult(requestAPI, hver, ourPublicKey, resultId);
        } catch (JSONException e) {
            throw new BadResponseException(e);
        }
    }

    /**
     * Polls the result URL until status is "finish". Waits after each unfinished reply follow
     * waitMs: 2, 4, 6, 8, then 10 seconds. If the sixth reply is still unfinished, index 5 holds
     * -1 and AsyncOperationTimeoutException is thrown. So there are at most six GETs and 30
     * seconds of sleep.
     */
    private VersionedWrappedMasterKey requestOperateAndDownloadResult(
            RequestAPI requestAPI, short hver, PublicKey ourPublicKey,
            String resultId)
            throws CryptoException, KeyBagRequestor.KeyBagRequestorException, BadResponseException,
            OperationFailedException, AsyncOperationNotCompleteException {
        long[] waitMs = new long[] {
                TimeUnit.SECONDS.toMillis(2),
                TimeUnit.SECONDS.toMillis(4),
                TimeUnit.SECONDS.toMillis(6),
                TimeUnit.SECONDS.toMillis(8),
                TimeUnit.SECONDS.toMillis(10),
                -1,
        };
        Map<String, String> params = new HashMap<>();
        params.put("resultId", resultId);
        // The GET variant takes a Map, so the Map overload adds shaType.
        putSha256DigestAlgorithmParamIfNeeded(params);
        try {
            int waitIndex = 0;
            JSONObject resultInfo;
            JSONObject response;
            while (true) {
                String result = mRequestor.requestGet(mContext,
                        requestAPI.resultUrl, mHUser, params);
                response = new JSONObject(result);
                // A failure code at any poll stops polling at once with OperationFailedException.
                ensureOperationSuccess(response);
                resultInfo = response.getJSONObject("result");
                // Any other status keeps polling; a missing status field throws JSONException and
                // ends as BadResponseException.
                if ("finish".equals(resultInfo.getString("status"))) {
                    break;
                }
                int wait = waitIndex;
                waitIndex++;
                long sleep = waitMs[wait];
                if (sleep < 0) {
                    throw new AsyncOperationTimeoutException();
                } else {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so callers further up still see the
                        // interruption after catching the exception.
                        Thread.currentThread().interrupt();
                        throw new AsyncOperationInterruptedException();
                    }
                }
            }
            // The key is parsed first but returned only after the signature over its encrypted
            // fields verifies.
            VersionedWrappedMasterKey wrappedMasterKey = VersionedWrappedMasterKey
                    .fromServerJSON(resultInfo, hver);
            byte[] serverSignature = KeyBagDataUtil.decodeBase64(
                    resultInfo.getString("serverSign")
            );
            verifyMasterKeySignature(wrappedMasterKey, serverSignature, ourPublicKey);
            return wrappedMasterKey;
        } catch (KeyBagDataUtil.BadBase64DataException e) {
            throw new BadResponseException(e);
        } catch (JSONException e) {
            throw new BadResponseException(e);
        }
    }

    /**
     * Static synchronized takes the class lock, so two instances calling at the same time cannot
     * each create a different id. Mode 0 is MODE_PRIVATE, and commit writes to disk before the id
     * is returned.
     */
    private static synchronized String getOrCreateFixedDeviceId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(KEY_BAG_PROTOCOL_SP_NAME, 0);
        String deviceId = sp.getString(FIXED_DEVICE_ID_SP_KEY, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            sp.edit().putString(FIXED_DEVICE_ID_SP_KEY, deviceId).commit();
        }
        return deviceId;
    }

    /**
     * Gives "hash" joined with Base64(SHA-256(UTF-8 of Base64(encoded certificate)))). The digest
     * covers the Base64 text of the certificate, not its raw encoded bytes.
     */
    private String getCertificateServerHash(Certificate certificate)
            throws CertificateEncodingException {
        return KeyBagDataUtil.joinFields("hash",
                        KeyBagDataUtil.encodeBase64(
                                DataUtil.sha256(
                                        DataUtil.utf8bytes(
                                                KeyBagDataUtil.encodeBase64(
                                                        certificate.getEncoded()
                                                )
                                        )
                                )
                        ));
    }

    /**
     * Code 0 means success and returns quietly. Any other code is logged with the result object,
     * and retryAfter is taken from retryLimitTime, then resetLimitTime, else -1. Example: result
     * {"resetLimitTime":60000} with no retryLimitTime gives -1 first, then 60000. A reply without
     * "code" becomes BadResponseException.
     */
    private void ensureOperationSuccess(JSONObject response)
            throws BadResponseException, OperationFailedException {
        try {
            int code = response.getInt("code");
            if (code != 0) {
                JSONObject result = response.optJSONObject("result");
                XLogger.log("code: " + code + " extra: " + (result != null ? result : "null"));
                long retryAfter = result != null ? result.optLong("retryLimitTime", -1) : -1;
                // optLong also returns -1 if the server itself sent -1, so that value also
                // triggers the fallback.
                if (retryAfter == -1) {
                    retryAfter = result != null ? result.optLong("resetLimitTime", -1) : -1;
                }
                throw new OperationFailedException(code,
                        response.optString("message", "N/A"),
                        retryAfter);
            }
        } catch (JSONException e) {
            throw new BadResponseException(e);
        }
    }

    /**
     * Marker cause that tells a signature mismatch apart from a malformed signature inside
     * BadResponseException.
     */
    private static class BadMasterKeyServerSignatureException extends Exception {}

    /**
     * The signed data is SHA-256 of the UTF-8 form of mixData applied to the Base64 encrypted
     * master key and Base64 encrypted sym key. SHA256withRSA hashes that digest again during
     * verification. A key unusable for verifying gives CryptoException; a mismatch or malformed
     * signature gives BadResponseException.
     */
    private void verifyMasterKeySignature(
            VersionedWrappedMasterKey masterKey, byte[] sig, PublicKey ourPublicKey)
            throws CryptoException, BadResponseException {
        byte[] data = DataUtil.sha256(
                DataUtil.utf8bytes(
                        KeyBagDataUtil.mixData(
                                KeyBagDataUtil.encodeBase64(
                                        masterKey.wrappedMasterKey.encryptedMasterKey),
                                KeyBagDataUtil.encodeBase64(
                                        masterKey.wrappedMasterKey.encryptedSymKey))));
        Signature signer;
        try {
            signer = Signature.getInstance("SHA256withRSA");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA256withRSA not support");
        }
        try {
            signer.initVerify(ourPublicKey);
        } catch (InvalidKeyException e) {
            throw new CryptoException(e);
        }
        try {
            signer.update(data);
            // verify returns false for a well-formed but wrong signature, so this is turned into
            // an exception.
            if (!signer.verify(sig)) {
                throw new BadResponseException(new BadMasterKeyServerSignatureException());
            }
        } catch (SignatureException e) {
            throw new BadResponseException(e);
        }
    }

    /**
     * On API level S (Android 12) and later, JSON request bodies ask the server for SHA-256 via
     * shaType; older devices send nothing.
     */
    private void putSha256DigestAlgorithmParamIfNeeded(JSONObject params) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            try {
                params.put("shaType", "SHA-256");
            } catch (JSONException e) {
                throw new RuntimeException("never happen");
            }
        }
    }

    /**
     * Same rule for query-style parameters used by GET requests.
     */
    private void putSha256DigestAlgorithmParamIfNeeded(Map<String, String> params) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            params.put("shaType", "SHA-256");
        }
    }

    /**
     * Common base so callers can catch both the polling timeout and an interrupted wait with one
     * clause.
     */
    public abstract static class AsyncOperationNotCompleteException extends Exception {}
    public static class AsyncOperationTimeoutException extends AsyncOperationNotCompleteException {}
    public static class AsyncOperationInterruptedException extends AsyncOperationNotCompleteException {}

    /**
     * Failure reported by the server through a nonzero code; retryAfter is -1 when the reply gave
     * neither limit time.
     */
    public static class OperationFailedException extends Exception {
        public final int errCode;
        public final String errMessage;
        public final long retryAfter;

        public OperationFailedException(int errCode, String errMessage, long retryAfter) {
            this.errCode = errCode;
            this.errMessage = errMessage;
            this.retryAfter = retryAfter;
        }

        @Override
        public String toString() {
            return "errorCode: " + errCode + " errMessage: " + errMessage + " retryAfter: " + retryAfter;
        }
    }

    /**
     * Reply that could not be parsed, decoded or signature-checked, wrapping the underlying cause.
     */
    public static class BadResponseException extends Exception {
        public BadResponseException(String message, Throwable cause) {
            super(message, cause);
        }

        public BadResponseException(Throwable cause) {
            super(cause);
        }
    }
}
