/*
 * Reads the name of the first account of a fixed account type from the system AccountManager,
 * returning an empty string when there is no such account or its name is null.
 */
package rensafen.service.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

public class AccountUtil {
    private static final String TAG = "AccountUtil";
    private static final String ACCOUNT_TYPE = "com.xiaomi";

    public static String getXiaomiAccountId(Context context) {
        Account account = null;
        String account_name = "";
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            Log.d(TAG, "account not found");
            return account_name;
        }

        // When several accounts match, only the first in the array that getAccountsByType returns
        // is used.
        account = accounts[0];
        if (account == null) {
            Log.d(TAG, "account is null");
            return account_name;
        }

        if (account.name == null) {
            Log.d(TAG, "account.name is null");
            return account_name;

        }
        return account.name;

    }
}
