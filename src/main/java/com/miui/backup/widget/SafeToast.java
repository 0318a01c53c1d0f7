/*
 * Creates toasts on the application context instead of the caller's, so a toast that outlives its
 * screen holds no reference to the finishing activity.
 */
package com.miui.backup.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds toasts on the application context, so a toast shown while its activity finishes does
 * not hold or use the finishing window.
 */
public class SafeToast {
    private SafeToast() {
    }

    public static Toast makeText(Context context, int resId, int duration) {
        Context appContext = context.getApplicationContext();
        // Falls back to the given context when it has no application context, for example before
        // it is attached.
        return Toast.makeText(appContext != null ? appContext : context, resId, duration);
    }
}
