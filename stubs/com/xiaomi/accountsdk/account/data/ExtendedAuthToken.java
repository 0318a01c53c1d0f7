// Stand-in for the account SDK's ExtendedAuthToken: a service token plus its security key, stored as "token,security".
package com.xiaomi.accountsdk.account.data;

public class ExtendedAuthToken {
    public final String authToken;
    public final String security;

    private ExtendedAuthToken(String authToken, String security) {
        this.authToken = authToken;
        this.security = security;
    }

    public static ExtendedAuthToken build(String authToken, String security) {
        return new ExtendedAuthToken(authToken, security);
    }

    /** Returns null for a null string or one without the separator. */
    public static ExtendedAuthToken parse(String plain) {
        if (plain == null) {
            return null;
        }
        int comma = plain.indexOf(',');
        if (comma < 0) {
            return null;
        }
        return new ExtendedAuthToken(plain.substring(0, comma), plain.substring(comma + 1));
    }

    public String toPlain() {
        return authToken + "," + security;
    }
}
