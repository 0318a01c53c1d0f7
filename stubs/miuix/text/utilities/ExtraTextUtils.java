// Stand-in for the platform's miuix ExtraTextUtils: file sizes as readable text through the framework Formatter.
package miuix.text.utilities;

import android.content.Context;
import android.text.format.Formatter;

public class ExtraTextUtils {
    public static String formatFileSize(Context context, long number) {
        return Formatter.formatFileSize(context, number);
    }
}
