// Stand-in for the account SDK's AuthenticationFailureException: a failed account-service request.
package com.xiaomi.accountsdk.request;

public class AuthenticationFailureException extends Exception {
    public AuthenticationFailureException(String message) {
        super(message);
    }
}
