// Stand-in for the platform's miui.cloud.CloudManager: the account's cloud service token through AccountManager.
package miui.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;

public class CloudManager {
    private static final String TAG = "CloudManager";
    private static final String SERVICE_ID = "micloud";

    /** Returns null when the account has no token for the cloud service or it cannot be fetched. */
    public static ExtendedAuthToken getUserServiceToken(Context context, Account account, boolean notifyAuthFailure) {
        try {
            String token = AccountManager.get(context).blockingGetAuthToken(account, SERVICE_ID, notifyAuthFailure);
            return ExtendedAuthToken.parse(token);
        } catch (Exception e) {
            Log.w(TAG, "getUserServiceToken failed", e);
            return null;
        }
    }

    public static void invalidateUserServiceToken(Context context, Account account, String serviceToken,
            String security) {
        AccountManager.get(context).invalidateAuthToken(account.type,
                ExtendedAuthToken.build(serviceToken, security).toPlain());
    }
}
