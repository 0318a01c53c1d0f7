// Stand-in for the platform's miui.provider.ExtraContacts: extra contacts/call-log entry points (here the framework call log).
package miui.provider;

import android.net.Uri;
import android.provider.CallLog;

public class ExtraContacts {
    public static class Calls {
        /** Call-log URI for restoring backed-up calls; without the maker's provider it is the framework call log. */
        public static final Uri CONTENT_URI_WITH_BACKUP = CallLog.Calls.CONTENT_URI;
    }
}
