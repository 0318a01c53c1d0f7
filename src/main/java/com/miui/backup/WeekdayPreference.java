/*
 * This subclass has no behaviour of its own; the two-argument constructor is the one used when the
 * preference is inflated from XML.
 */
package com.miui.backup;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The weekday picker of the older auto-backup settings (auto/AutoBackupFragmentBase,
 * res/xml/local_auto_backup.xml): the platform's weekday preference under the app's name.
 */
public class WeekdayPreference extends miui.preference.WeekdayPreference {
    public WeekdayPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
