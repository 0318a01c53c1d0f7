// Stand-in for the platform's miuix LayoutUiModeHelper: picks the layout mode of the platform's own widgets.
package miuix.appcompat.app;

import android.app.Activity;

public class LayoutUiModeHelper {
    public static void autoSetLayoutUiMode(Activity activity) {
        // The stand-in widgets (plain androidx ones) have a single layout mode, so there is nothing to switch.
    }
}
