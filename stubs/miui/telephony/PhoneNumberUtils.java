// Stand-in for the platform's miui.telephony.PhoneNumberUtils: number helpers over the framework PhoneNumberUtils.
package miui.telephony;

public class PhoneNumberUtils {
    public static class PhoneNumber {
        /** The number with everything but the dialable characters (digits, +, *, #, ...) removed. */
        public static String getDialableNumber(String number) {
            return android.telephony.PhoneNumberUtils.stripSeparators(number);
        }
    }
}
