// Stand-in for the platform's miui.settings.splitlib.SplitUtils: opens a settings screen beside the current one.
package miui.settings.splitlib;

import android.content.Context;
import android.content.Intent;

public class SplitUtils {
    /** Returns a copy of the settings intent that launches into the adjacent (split) pane. */
    public static Intent getSettingsSplitActivityIntent(Context context, Intent intent, String title,
            boolean newTask) {
        Intent split = new Intent(intent);
        split.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        if (newTask) {
            split.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (title != null && !title.isEmpty()) {
            split.putExtra(Intent.EXTRA_TITLE, title);
        }
        return split;
    }
}
