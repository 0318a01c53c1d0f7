/*
 * Reads the first account of one fixed account type from the platform AccountManager, together
 * with its "nickname" and "token" user data, and starts the platform add-account flow for that
 * same type.
 */
package com.miui.milk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class AccountUtil {
    private static final String USER_DATA_KEY_NICKNAME = "nickname";
    private static final String USER_DATA_KEY_TOKEN = "token";

    public static class AccountInfo {
        public String nickname;
        public String token;
    }

    public static AccountInfo getAccountInfo(Context context) {
        AccountInfo accountInfo = new AccountInfo();
        // With no such account the returned AccountInfo is still non-null, but both of its fields
        // stay null.
        Account xiaomiAccount = getXiaomiAccount(context);
        if (xiaomiAccount != null) {
            AccountManager accountManager = AccountManager.get(context);
            accountInfo.nickname = accountManager.getUserData(xiaomiAccount,
                    USER_DATA_KEY_NICKNAME);
            accountInfo.token = accountManager.getUserData(xiaomiAccount, USER_DATA_KEY_TOKEN);
        }
        return accountInfo;
    }

    public static Account getXiaomiAccount(Context context) {
        Account xiaomiAccount = null;
        AccountManager accountManager = AccountManager.get(context);
        Account[] account = accountManager.getAccountsByType("com.xiaomi");
        if (account.length > 0) {
            // When several accounts of this type exist, only the first in AccountManager's order
            // is used.
            xiaomiAccount = account[0];
        }
        return xiaomiAccount;
    }

    public static Account getAccount(Context context) {
        return getXiaomiAccount(context);
    }

    public static void addAccount(Context context) {
        addAccount(context, null);
    }

    public static void addAccount(Context context, AccountManagerCallback<Bundle> callback) {
        AccountManager accountManager = AccountManager.get(context);
        // The context must be an Activity or this cast throws ClassCastException; AccountManager
        // uses it to launch the authenticator's sign-in screen. With a null handler the callback,
        // which may itself be null, runs on the main thread.
        accountManager.addAccount("com.xiaomi", null,
                null, null, (Activity) context, callback, null);
    }

}
