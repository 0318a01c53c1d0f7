// Stand-in for the account SDK's XMPassportSettings: gives the running application's context.
package com.xiaomi.accountsdk.account;

import android.app.ActivityThread;
import android.content.Context;

public class XMPassportSettings {
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
