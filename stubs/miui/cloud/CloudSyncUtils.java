// Stand-in for the platform's miui.cloud.CloudSyncUtils: the sync authorities an account takes part in.
package miui.cloud;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncAdapterType;

import java.util.ArrayList;
import java.util.List;

public class CloudSyncUtils {
    public static List<String> getAllAuthorities(Account account) {
        ArrayList<String> authorities = new ArrayList<String>();
        for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes()) {
            if (account.type.equals(type.accountType) && ContentResolver.getIsSyncable(account, type.authority) > 0) {
                authorities.add(type.authority);
            }
        }
        return authorities;
    }
}
