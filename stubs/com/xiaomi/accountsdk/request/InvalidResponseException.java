// Stand-in for the account SDK's InvalidResponseException: a failed account-service request.
package com.xiaomi.accountsdk.request;

public class InvalidResponseException extends Exception {
    public InvalidResponseException(String message) {
        super(message);
    }
}
