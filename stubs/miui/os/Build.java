// Stand-in for the platform's miui.os.Build: android.os.Build plus the maker's build flags.
package miui.os;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemProperties;

import java.util.Locale;

public class Build extends android.os.Build {
    /** The region the device is sold in, from the build's region property, else the default locale. */
    private static final String REGION = SystemProperties.get("ro.product.region",
            Locale.getDefault().getCountry());

    /** These stand-ins are the maker's platform, so code runs as on it. */
    public static final boolean IS_MIUI = true;
    public static final boolean IS_INTERNATIONAL_BUILD = !"CN".equalsIgnoreCase(REGION);
    public static final boolean IS_CTA_BUILD = SystemProperties.getBoolean("ro.product.cta", false);
    public static final boolean IS_TABLET = (Resources.getSystem().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    public static boolean checkRegion(String region) {
        return REGION.equalsIgnoreCase(region);
    }
}
