// Stand-in for the platform's miui.provider.ExtraTelephony: the tables of the maker's anti-spam provider.
package miui.provider;

import android.net.Uri;

public class ExtraTelephony {
    public static final String AUTHORITY = "antispam";

    public static class Blacklist {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/blacklist");
    }

    public static class Whitelist {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/whitelist");
    }

    public static class Keyword {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/keyword");
    }
}
