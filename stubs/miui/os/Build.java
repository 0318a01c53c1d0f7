// Stand-in for the platform's miui.os.Build: android.os.Build plus the maker's build flags.
package miui.os;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemProperties;


public class Build extends android.os.Build {
    /** The region the device is sold in, from the build's region property, else the maker's home market. */
    private static final String REGION = SystemProperties.get("ro.product.region", "CN");

    /** These stand-ins are the maker's platform, so code runs as on it. */
    public static final boolean IS_MIUI = true;
    public static final boolean IS_INTERNATIONAL_BUILD = !"CN".equalsIgnoreCase(REGION);
    public static final boolean IS_CTA_BUILD = SystemProperties.getBoolean("ro.product.cta", false);
    public static final boolean IS_TABLET = (Resources.getSystem().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    /** The build channel, from the framework build type and signing keys. */
    public static final boolean IS_STABLE_VERSION = "user".equals(TYPE) && !TAGS.contains("test-keys");
    public static final boolean IS_ALPHA_BUILD = "eng".equals(TYPE);

    public static boolean checkRegion(String region) {
        return REGION.equalsIgnoreCase(region);
    }
}
