// Stand-in for the account SDK's CloudCoder: remote encryption through the account service, which is not reachable here.
package com.xiaomi.accountsdk.utils;

import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;

public class CloudCoder {
    public enum CIPHER_MODE {
        ENCRYPT, DECRYPT
    }

    /** Encryption is done by the account server; with no server to reach every call fails with an IOException. */
    public static String remoteEndecrypt(String userId, String encryptedUserId, String input, String serviceToken,
            String security, CIPHER_MODE mode) throws IOException, CipherException, InvalidResponseException,
            AccessDeniedException, AuthenticationFailureException {
        throw new IOException("account cipher service is not reachable");
    }
}
