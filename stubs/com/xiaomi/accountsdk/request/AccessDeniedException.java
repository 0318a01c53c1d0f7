// Stand-in for the account SDK's AccessDeniedException: a failed account-service request.
package com.xiaomi.accountsdk.request;

public class AccessDeniedException extends Exception {
    public AccessDeniedException(String message) {
        super(message);
    }
}
