// Stand-in for the platform's miui.analytics.XiaomiAnalytics: session events are written to the log, nothing is uploaded.
package miui.analytics;

import android.content.Context;
import android.util.Log;

public class XiaomiAnalytics {
    private static final String TAG = "XiaomiAnalytics";
    private static final XiaomiAnalytics sInstance = new XiaomiAnalytics();

    private String mSession;

    public static XiaomiAnalytics getInstance() {
        return sInstance;
    }

    public void startSession(Context context) {
        mSession = context.getPackageName();
        Log.d(TAG, "session start " + mSession);
    }

    public void trackEvent(String event, Object value) {
        Log.d(TAG, "event " + mSession + " " + event + "=" + value);
    }

    public void endSession() {
        Log.d(TAG, "session end " + mSession);
        mSession = null;
    }
}
