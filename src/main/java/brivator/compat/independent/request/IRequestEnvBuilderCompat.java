/*
 * Defines a builder whose single product is a request environment, which supplies the system
 * account, auth token query and invalidation, an encrypted user id, the user agent, and retry and
 * host-update settings.
 */
package brivator.compat.independent.request;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

interface IRequestEnvBuilderCompat {

    RequestEnv build();

    interface RequestEnv {
        Account getSystemAccount(Context context);

        void invalidateAuthToken(Context context);

        String queryAuthToken(Context context) throws QueryAuthTokenException;

        /**
         * Declares RemoteException, so implementations can make binder calls through the given
         * IBinder.
         */
        String getEncryptedUserId(Context context, IBinder binder, Account account) throws RemoteException;

        String getUserAgent();

        int getMaxRetryCount();

        long getAutoRetryInterval();

        boolean shouldUpdateHost();
    }
}
