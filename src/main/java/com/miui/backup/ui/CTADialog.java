/*
 * Runs an action only after the user accepts a notice, or at once when agreement is already known
 * or the build is international. Agreement is cached in two static fields for the life of the
 * process. It is written to default shared preferences only when the dialog's checkbox is ticked,
 * so an unticked OK skips the notice until the process restarts. A lifecycle listener dismisses
 * the dialog when the activity that showed it is destroyed.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.miui.backup.R;

import miui.app.AlertDialog;
import miui.os.Build;

public class CTADialog {
    private static final String PREF_KEY_USER_AGREE = "user_agree";
    /**
     * Set once the preference has been read, so later checks use the cached sUserAgreed and skip
     * the preference lookup.
     */
    private static boolean sPreferenceLoaded;
    private static boolean sUserAgreed;

    public static void checkUserNotice(final Activity activity, final Runnable callback) {
        if (isUserAgreed(activity) || Build.IS_INTERNATIONAL_BUILD) {
            callback.run();
        } else {
            // The dialog cannot be cancelled, so only the two buttons close it; Cancel has no
            // listener and only dismisses, so the callback never runs.
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.user_notice_message)
                    .setCancelable(false)
                    .setTitle(R.string.user_notice_title)
                    .setCheckBox(true, activity.getString(R.string.user_notice_declaration_ignore))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean checked = ((AlertDialog) dialog).isChecked();
                            if (checked) {
                                setUserAgreed(activity, true);
                            } else {
                                // Unticked: the agreement is kept in memory only, so the notice
                                // shows again after a process restart.
                                sUserAgreed = true;
                            }
                            callback.run();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();

            // Dismiss the dialog if activity destroyed
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity destroyedActivity) {
                    // These callbacks fire for every activity in the application, so only the one
                    // that showed the dialog triggers dismissal and unregistration.
                    if (activity == destroyedActivity) {
                        dialog.dismiss();
                        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }
                }
            });
        }
    }

    private static boolean isUserAgreed(Context context) {
        // The first call loads the stored value; later calls return the static cache, which also
        // holds any in-memory agreement.
        if (!sPreferenceLoaded) {
            sUserAgreed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_USER_AGREE, false);
            sPreferenceLoaded = true;
        }
        return sUserAgreed;
    }

    private static void setUserAgreed(Context context, boolean agreed) {
        sUserAgreed = agreed;
        // apply() writes asynchronously; the static field is set first so checks in the same
        // process see the new value at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_KEY_USER_AGREE, agreed).apply();
    }
}
