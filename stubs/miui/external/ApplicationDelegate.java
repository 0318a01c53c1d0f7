// Stand-in for the platform's miui.external.ApplicationDelegate: application lifecycle callbacks run by miui.external.Application.
package miui.external;

import android.content.ContextWrapper;
import android.content.res.Configuration;

public class ApplicationDelegate extends ContextWrapper {
    private Application mApplication;

    public ApplicationDelegate() {
        super(null);
    }

    void attach(Application application) {
        mApplication = application;
        attachBaseContext(application);
    }

    public Application getApplication() {
        return mApplication;
    }

    public void onCreate() {
    }

    public void onTerminate() {
    }

    public void onLowMemory() {
    }

    public void onTrimMemory(int level) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
