/*
 * Finds the signed-in account of the maker's type through ExtraAccountManager, and starts the
 * platform's add-account flow for that type.
 */
package com.miui.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import miui.accounts.ExtraAccountManager;

/**
 * The signed-in account of the maker's type, and the system sign-in page for it.
 */
public class AccountUtils {
    private static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";

    public static Account getXiaomiAccount(Context context) {
        return ExtraAccountManager.getXiaomiAccount(context);
    }

    /**
     * Opens the system page that signs in an account of the maker's type from the given activity.
     */
    public static void addAccount(Activity activity, Bundle options) {
        // The callback and handler are null, so the result is never read here; passing the
        // activity lets AccountManager start the sign-in screen itself.
        AccountManager.get(activity).addAccount(XIAOMI_ACCOUNT_TYPE, null, null, options, activity,
                null, null);
    }
}
