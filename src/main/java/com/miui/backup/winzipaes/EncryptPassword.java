/*
 * Keeps backup encryption state in default shared preferences: the on/off flag, the account name
 * it was enabled for, and passwords stored under key names. A random primary password is saved
 * under "password". generatePrimaryPassword also writes a file named after the account into the
 * backup base folder, holding that key name. getCurrentPassword looks for such a file beside or
 * above a backup to choose which stored password applies. isEnableEncrypt turns the flag off when
 * the signed-in Xiaomi account is gone or has changed. Separate helpers encrypt or decrypt a
 * string remotely with the account's service token.
 */
package com.miui.backup.winzipaes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.FileUtils;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.miui.backup.AccountUtils;
import com.miui.backup.Customization;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.utils.CloudCoder;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

import miui.cloud.CloudManager;

public class EncryptPassword {
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_ENABLE_ENCRYPT = "enable_encrypt";
    public static final String KEY_XIAOMI_ACCOUNT = "xiaomi_account";

    public static final int PASSWORD_LENGTH = 16;

    public static String generatePasswd() {
        StringBuilder pwd = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            // Each character is drawn uniformly from ASCII 33 to 126, which is printable
            // characters without the space. For example, nextInt returning 0 gives '!' and 93
            // gives '~'.
            int ascii = 33 + random.nextInt(94);
            pwd.append((char) ascii);
        }
        return pwd.toString();
    }

    /**
     * Makes at most two attempts and stops at the first non-empty result. It returns null when
     * there is no account, no token, or when both attempts fail; each exception is printed and
     * swallowed.
     */
    public static String decryptPasswdFromXiaomiAccount(Context context, String ciphertext) {
        String plaintext = null;
        Account account = AccountUtils.getXiaomiAccount(context);
        if (account != null) {
            for (int i = 0; i < 2; i++) {
                // The token is fetched on each pass, so the second attempt asks again after
                // encryptStr may have invalidated the first token.
                ExtendedAuthToken eat = CloudManager.getUserServiceToken(context, account, false);
                if (eat != null) {
                    try {
                        plaintext = encryptStr(context, account, ciphertext, eat.authToken, eat.security,
                                CloudCoder.CIPHER_MODE.DECRYPT);
                        if (!TextUtils.isEmpty(plaintext)) {
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (CipherException e) {
                        e.printStackTrace();
                    } catch (InvalidResponseException e) {
                        e.printStackTrace();
                    } catch (AccessDeniedException e) {
                        e.printStackTrace();
                    } catch (AuthenticationFailureException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return plaintext;
    }

    /**
     * The token is fetched once, so both attempts use the same token. Returns null with no
     * account, no token, or when both attempts give an empty or failed result.
     */
    public static String encryptPasswdFromXiaomiAccount(Context context, String plaintext) {
        String ciphertext = null;
        Account account = AccountUtils.getXiaomiAccount(context);
        if (account != null) {
            ExtendedAuthToken eat = CloudManager.getUserServiceToken(context, account, false);
            if (eat != null) {
                for (int i = 0; i < 2; i++) {
                    try {
                        ciphertext = encryptStr(context, account, plaintext, eat.authToken, eat.security,
                                CloudCoder.CIPHER_MODE.ENCRYPT);
                        if (!TextUtils.isEmpty(ciphertext)) {
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (CipherException e) {
                        e.printStackTrace();
                    } catch (InvalidResponseException e) {
                        e.printStackTrace();
                    } catch (AccessDeniedException e) {
                        e.printStackTrace();
                    } catch (AuthenticationFailureException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ciphertext;
    }

    /**
     * Encrypts or decrypts a string remotely with the user's service token;
     * the token is invalidated on an authentication failure.
     * 
     * @return the result, or null on failure
     */
    private static String encryptStr(Context context, Account account, String inputStr, String passToken,
            String security, CloudCoder.CIPHER_MODE opMode) throws IOException, CipherException,
            InvalidResponseException, AccessDeniedException, AuthenticationFailureException {
        if (account == null) {
            return null;
        }
        // The account's stored encrypted user id goes to the remote cipher call together with the
        // account name.
        String encryptedUserId = AccountManager.get(context).getUserData(account, "encrypted_user_id");
        String resultCipher = null;
        try {
            resultCipher = CloudCoder.remoteEndecrypt(account.name, encryptedUserId, inputStr, passToken, security,
                    opMode);
        } catch (AuthenticationFailureException e) {
            // The exception is not rethrown, so this method returns null and the callers'
            // AuthenticationFailureException handlers are not reached for this case.
            CloudManager.invalidateUserServiceToken(context, account, passToken, security);
        }
        return resultCipher;
    }

    public static String getPrimaryPassword(Context context) {
        return getPassword(context, KEY_PASSWORD);
    }

    public static String getPassword(Context context, String tag) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when nothing is stored under tag.
        return pref.getString(tag, "");
    }

    /**
     * Makes a new primary password, and writes the file named after the account into the backup
     * folder with the key of that password, which backups carry and getCurrentPassword reads.
     */
    public static void generatePrimaryPassword(Context context, String account) {
        setPrimaryPassword(context, generatePasswd());
        // The folder is created first so the key file can be written before any backup exists. If
        // writing fails, the error is only logged, leaving the new password stored but no key
        // file.
        Customization.BACKUP_BASE_DIR.mkdirs();
        try {
            // The file holds the preference key name, not the password itself.
            FileUtils.stringToFile(new File(Customization.BACKUP_BASE_DIR, account), KEY_PASSWORD);
        } catch (IOException e) {
            Log.e("EncryptPassword", "cannot write the password key of " + account, e);
        }
    }

    public static void setPrimaryPassword(Context context, String password) {
        setPassword(context, KEY_PASSWORD, password);
    }

    public static void setPassword(Context context, String tag, String password) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(tag, password);
        // commit writes synchronously, so the value is saved before this method returns.
        editor.commit();
    }

    /**
     * The stored flag alone is not enough: it is cleared and false is returned if no Xiaomi
     * account is signed in or its name differs from the recorded one, for example after switching
     * accounts.
     */
    public static boolean isEnableEncrypt(Context context) {
        boolean enableEncrypt = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ENABLE_ENCRYPT,
                false);
        if (enableEncrypt) {
            Account xiaomiAccount = AccountUtils.getXiaomiAccount(context);
            // When no name is recorded yet, this call stores and returns the current account's
            // name, which then matches.
            String xiaomiAccountForEncrypt = getXiaomiAccount(context);
            if (xiaomiAccount == null || !xiaomiAccount.name.equals(xiaomiAccountForEncrypt)) {
                enableEncrypt(context, false);
                enableEncrypt = false;
            }
        }
        return enableEncrypt;
    }

    public static void enableEncrypt(Context context, boolean enable) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_ENABLE_ENCRYPT, enable);
        editor.commit();
    }

    public static void setXiaomiAccount(Context context, String account) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_XIAOMI_ACCOUNT, account);
        editor.commit();
    }

    /**
     * Returns "" only if nothing is stored and no account is signed in; otherwise the first call
     * saves the current account name and returns it.
     */
    public static String getXiaomiAccount(Context context) {
        String account = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_XIAOMI_ACCOUNT, "");
        if (TextUtils.isEmpty(account)) {
            Account xiaomiAccount = AccountUtils.getXiaomiAccount(context);
            if (xiaomiAccount != null) {
                account = xiaomiAccount.name;
                setXiaomiAccount(context, account);
            }
        }
        return account;
    }

    /**
     * Picks the password for the backups in backupFileDir. It looks for a key file named after the
     * signed-in account in that folder, then in its parent, and returns the password stored under
     * the key the file names. Without a key file it uses the primary password; with no signed-in
     * account it returns "".
     */
    public static String getCurrentPassword(Context context, File backupFileDir) {
        String current = "";
        Account account = AccountUtils.getXiaomiAccount(context);
        if (account != null) {
            File encrypt = new File(backupFileDir, account.name);
            if (!encrypt.exists()) {
                encrypt = new File(backupFileDir.getParentFile(), account.name);
            }
            if (encrypt.exists()) {
                try {
                    // The file text is used as the key exactly as read, so it must hold just the
                    // key name, such as the "password" written by generatePrimaryPassword. A read
                    // failure, or a key with no stored password, yields "".
                    String key = FileUtils.readTextFile(encrypt, 0, null);
                    current = getPassword(context, key);
                } catch (IOException e) {
                }
            } else {
                current = getPrimaryPassword(context);
            }
        }
        return current;
    }
}
