package miui.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class ExtraAccountManager {
    private static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";

    /**
     * Lookups see only this string value, so renaming the constant does not affect them.
     */
    public static final String KEY_ENCRYPTED_USER_ID = "encrypted_user_id";

    /**
     * Returns the signed-in account of the maker's type, or null when none is signed in.
     */
    public static Account getXiaomiAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(XIAOMI_ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }
}
