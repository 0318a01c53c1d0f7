/*
 * Maps an integer reason code to a short English text: codes 0 to 3 have fixed texts, and any
 * other code is reported as unknown.
 */
package miui.wifi.p2p.impl.device;

import java.util.Locale;

public class P2pReason {
    public static String getReason(int reason) {
        String str;
        switch (reason) {
            case 0:
                str = "error";
                break;
            case 1:
                str = "p2p unsupported";
                break;
            case 2:
                str = "busy";
                break;
            case 3:
                str = "no service requests";
                break;
            default:
                // Any other code, negatives included, lands here, so 7 becomes "unknown reason:
                // 7".
                str = String.format(Locale.CHINA, "unknown reason: %d", reason);
                break;
        }
        return str;
    }
}
