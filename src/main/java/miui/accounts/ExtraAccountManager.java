package miui.accounts;

public class ExtraAccountManager {
    /**
     * Lookups see only this string value, so renaming the constant does not affect them.
     */
    public static final String KEY_ENCRYPTED_USER_ID = "encrypted_user_id";
}
