// Stand-in for the platform's miuix picker DateUtils: formats a time through the framework DateUtils.
package miuix.pickerwidget.date;

import android.content.Context;

public class DateUtils {
    /**
     * The picker's own flag set is not reproduced: every call shows year, date and time (the
     * callers format a backup's date).
     */
    public static String formatDateTime(Context context, long millis, int flags) {
        return android.text.format.DateUtils.formatDateTime(context, millis,
                android.text.format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_SHOW_DATE
                        | android.text.format.DateUtils.FORMAT_SHOW_TIME);
    }
}
