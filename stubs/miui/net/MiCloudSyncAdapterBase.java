// Stand-in for the platform's miui.net.MiCloudSyncAdapterBase: a sync adapter that runs the subclass's cloud sync for a signed-in cloud account.
package miui.net;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import miui.net.exception.MiCloudServerException;

public abstract class MiCloudSyncAdapterBase extends AbstractThreadedSyncAdapter {
    private static final String TAG = "MiCloudSyncAdapterBase";

    /** The auth-token type the sync asks the account for. */
    protected final String mAuthType;

    public MiCloudSyncAdapterBase(Context context, boolean autoInitialize, String authType) {
        super(context, autoInitialize);
        mAuthType = authType;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        if (account == null) {
            Log.w(TAG, "no cloud account, nothing to sync for " + authority);
            return;
        }
        try {
            onPerformBrivaTorSync(extras);
        } catch (MiCloudServerException e) {
            Log.e(TAG, "cloud sync of " + authority + " failed", e);
            if (e.statusCode == 401 || e.statusCode == 403) {
                syncResult.stats.numAuthExceptions++;
            } else {
                syncResult.stats.numIoExceptions++;
            }
        }
    }

    /** The subclass's sync work. */
    protected void onPerformBrivaTorSync(Bundle extras) throws MiCloudServerException {
    }
}
