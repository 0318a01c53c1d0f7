// Stand-in for the platform's miuix ConnectivityHelper: asks the framework ConnectivityManager about the network.
package miuix.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public class ConnectivityHelper {
    private static ConnectivityHelper sInstance;
    private final ConnectivityManager mConnectivityManager;

    private ConnectivityHelper(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized ConnectivityHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConnectivityHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean isNetworkConnected() {
        NetworkCapabilities caps = mConnectivityManager.getNetworkCapabilities(mConnectivityManager.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
