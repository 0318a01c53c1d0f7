// Stand-in for the account SDK's CipherException: a failed account-service request.
package com.xiaomi.accountsdk.request;

public class CipherException extends Exception {
    public CipherException(String message) {
        super(message);
    }
}
