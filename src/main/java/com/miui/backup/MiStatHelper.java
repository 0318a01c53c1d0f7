/*
 * Wraps the MiStat analytics SDK in static helpers that record page views, count events, calculate
 * events and property events for backup, restore and phone-to-phone transfer flows. initialize
 * should run first: it sets up the SDK and caches a hashed device id and a cloud-sync flag in
 * static fields that later event builders attach as parameters. The generic recording methods
 * return at once when IS_ENABLE is false and log SDK exceptions instead of rethrowing them. The
 * specific record helpers only build parameter maps and pick category and key strings, then
 * delegate to the generic recordCountEvent or recordCalculateEvent.
 */
package com.miui.backup;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.xiaomi.mistatistic.sdk.CustomSettings;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.accounts.ExtraAccountManager;
import miui.cloud.CloudSyncUtils;
import miui.os.Build;
import miui.security.DigestUtils;
import miui.text.ExtraTextUtils;

public class MiStatHelper {
    public static final String TAG = "BackupMiStatHelper";

    /**
     * Evaluated once at class load; true only on non-tablet, non-CTA builds that pass the CN
     * region check. initialize does not consult it, so the SDK is set up even when recording is
     * off.
     */
    public static final boolean IS_ENABLE = !Build.IS_TABLET && Build.checkRegion("CN")
            && !Build.IS_CTA_BUILD;

    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_CHANNEL = "miui";

    /**
     * Fallback text reported when the device id or the account is unavailable.
     */
    private static final String DEFAULT_VALUE = "none";

    /**
     * These key and parameter strings are sent verbatim to the SDK, so renaming one changes what
     * is reported.
     */
    public static final String KEY_SHOW_ORCODE = "show_qrcode";
    public static final String PARAM_KEY_IS_QRCODE_VALID = "is_qrcode_valid";
    public static final String PARAM_KEY_SHOW_QRCODE_SUCCESS = "show_qrcode_success";
    public static final String KEY_START_RECEIVE = "start_receive";

    public static final String PARAM_KEY_ANDROID_VERSION = "android_version";
    public static final String PARAM_KEY_MIUI_VERSION = "miui_version";
    public static final String PARAM_KEY_DEVICE_NAME = "device_name";
    public static final String PARAM_KEY_IS_CLOUD_SYNC_ENABLE = "is_cloud_sync_enable";

    public static final String KEY_SCAN_ORCODE = "scan_qrcode";
    public static final String PARAM_KEY_IS_CONNECT_SUCCESS = "is_connect_success";
    public static final String KEY_SENDER_CONNECTION = "sender_connection";
    public static final String KEY_SENDER_CONNECT_RESULT = "sender_connect_result";
    public static final String KEY_CLICK_START_SEND = "click_start_send";

    public static final String PARAM_KEY_DATA_TYPES = "data_types";

    // encrypt category
    public static final String CATEGORY_ENCRYPT_SETTING = "encrypt_setting";
    public static final String PARAM_KEY_IS_ENCRYPT = "is_encrypt";
    public static final String KEY_CLICK_ENABLE_ENCRYPT = "click_enable_encrypt";
    public static final String KEY_CLICK_DISABLE_ENCRYPT = "click_disable_encrypt";
    public static final String KEY_CLICK_CHOOSE_ENCRYPT = "click_choose_encrypt";

    public static final String CATEGORY_AUTO_BACKUP_SETTING = "auto_backup_setting";
    public static final String KEY_AUTO_BACKUP_TIME = "auto_backup_time";
    public static final String KEY_AUTO_BACKUP_DATE = "auto_backup_date";

    public static final String CATEGORY_MI_MOVER_RECEIVER = "category_mi_mover_receiver";
    public static final String CATEGORY_MI_MOVER_SENDER = "category_mi_mover_sender";

    public static final String CATEGORY_APP_BACKUP = "app_backup";
    public static final String CATEGORY_APP_RESTORE = "app_restore";
    public static final String PARAM_KEY_DEVICE_IMEI_MD5 = "device_imei_md5";
    public static final String PARAM_KEY_APP_BR_TIME = "app_br_time";
    public static final String PARAM_KEY_IS_MI_MOVER = "is_mi_mover";

    // backup category
    public static final String CATEGORY_LOCAL_BACKUP = "category_local_backup";
    public static final String KEY_CLICK_START_BACKUP = "click_start_backup";
    public static final String PARAM_KEY_IS_AUTO_BACKUP = "is_auto_backup";
    public static final String PARAM_KEY_BACKUP_LOCATION = "backup_location";

    public static final String CATEGORY_LOCAL_RESTORE = "category_local_restore";
    public static final String KEY_CLICK_START_RESTORE = "click_start_restore";

    // common calculate tip
    public static final String RESULT_CODE = "result_code";
    public static final String FINISH_TOTAL_COUNT = "finish_total_count";
    public static final String FINISH_SUCCESS_COUNT = "finish_success_count";
    public static final String FINISH_TOTAL_SIZE = "finish_total_size";
    public static final String FINISH_TOTAL_TIME = "finish_total_time";

    public static final String KEY_CLICK_NEW_BACKUP = "click_new_backup";
    public static final String KEY_IS_AUTO_BACKUP_ENABLE = "start_auto_backup";
    public static final String KEY_CLICK_IM_SENDER = "click_im_sender";

    public static final String KEY_RESTORE_PREFIX = "restore_";
    public static final String KEY_BACKUP_PREFIX = "backup_";

    // sender calculate tip
    public static final String KEY_CLICK_IM_RECEIVER = "click_im_receiver";
    public static final String KEY_SENDER_PREFIX = "sender_";
    public static final String KEY_RECEIVER_PREFIX = "receiver_";

    /**
     * Cached by initialize and attached to every app backup/restore event; it keeps the fallback
     * until initialize hashes a device id.
     */
    private static String DEVICE_IMEI_MD5 = DEFAULT_VALUE;
    /**
     * Cached by initialize; stays false if initialize is never called or throws before it reaches
     * the cloud check.
     */
    private static boolean IS_CLOUD_SYNC_ENABLED = false;

    /**
     * The order of steps matters: a failure in SDK setup or in the telephony lookup jumps straight
     * to the catch, so the fields assigned after it keep their defaults. For example, an exception
     * from getDeviceIdMD5 leaves IS_CLOUD_SYNC_ENABLED false.
     */
    public static void initialize(Context context) {
        try {
            CustomSettings.setUseSystemUploadingService(true);
            MiStatInterface.initialize(context, APP_ID, APP_KEY, APP_CHANNEL);
            MiStatInterface.setUploadPolicy(1, 0L);

            DEVICE_IMEI_MD5 = getDeviceIdMD5(context);
            IS_CLOUD_SYNC_ENABLED = isCloudSyncEnabled(context);
        } catch (Exception e) {
            Log.e(TAG, "initialize error", e);
        }
    }

    public static void recordPageStart(Activity activity, String pageName) {
        if (!IS_ENABLE) {
            return;
        }

        // A null activity is silently ignored; the application context is passed instead of the
        // activity itself.
        if (activity != null) {
            try {
                MiStatInterface.recordPageStart(activity.getApplicationContext(), pageName);
            } catch (Exception e) {
                Log.e(TAG, "recordPageStart error", e);
            }
        }
    }

    /**
     * Ends page timing under the same IS_ENABLE gate and takes no page name.
     */
    public static void recordPageEnd() {
        if (!IS_ENABLE) {
            return;
        }

        try {
            MiStatInterface.recordPageEnd();
        } catch (Exception e) {
            Log.e(TAG, "recordPageEnd error", e);
        }
    }

    public static void recordCountEvent(String category, String key) {
        if (!IS_ENABLE) {
            return;
        }

        try {
            MiStatInterface.recordCountEvent(category, key);
        } catch (Exception e) {
            Log.e(TAG, "recordCountEvent error", e);
        }
    }

    /**
     * Params are passed to the SDK as given; the helpers below build a fresh HashMap for each
     * call.
     */
    public static void recordCountEvent(String category, String key, Map<String, String> params) {
        if (!IS_ENABLE) {
            return;
        }

        try {
            MiStatInterface.recordCountEvent(category, key, params);
        } catch (Exception e) {
            Log.e(TAG, "recordCountEvent error", e);
        }
    }

    /**
     * The map is built even when recording is disabled, because the IS_ENABLE check happens inside
     * recordCountEvent. Booleans are sent as the strings "true" or "false".
     */
    public static void recordScanQRCountEvent(boolean isQrcodeValid) {
        HashMap<String, String> params = new HashMap();
        params.put(PARAM_KEY_IS_QRCODE_VALID, Boolean.toString(isQrcodeValid));
        recordCountEvent(CATEGORY_MI_MOVER_SENDER, KEY_SCAN_ORCODE, params);
    }

    public static void recordConnectResultCountEvent(boolean isSuccess) {
        HashMap<String, String> params = new HashMap();
        params.put(PARAM_KEY_IS_CONNECT_SUCCESS, Boolean.toString(isSuccess));
        recordCountEvent(CATEGORY_MI_MOVER_SENDER, KEY_SENDER_CONNECT_RESULT, params);
    }

    public static void recordShowQRCountEvent(boolean isSuccess) {
        HashMap<String, String> params = new HashMap();
        params.put(PARAM_KEY_SHOW_QRCODE_SUCCESS, Boolean.toString(isSuccess));
        recordCountEvent(CATEGORY_MI_MOVER_RECEIVER, KEY_SHOW_ORCODE, params);
    }

    /**
     * where is sent as its decimal string, so 2 becomes "2"; transferDataTypes is passed through
     * unchanged.
     */
    public static void recordStartBackupCountEvent(String transferDataTypes, boolean isEncrypt,
            boolean isAutoBackup, int where) {
        HashMap<String, String> params = new HashMap();
        params.put(PARAM_KEY_DATA_TYPES, transferDataTypes);
        params.put(PARAM_KEY_IS_ENCRYPT, Boolean.toString(isEncrypt));
        params.put(PARAM_KEY_IS_AUTO_BACKUP, Boolean.toString(isAutoBackup));
        params.put(PARAM_KEY_BACKUP_LOCATION, Integer.toString(where));
        recordCountEvent(CATEGORY_LOCAL_BACKUP, KEY_CLICK_START_BACKUP, params);
    }

    /**
     * The key is the package name, with "_" and the feature number appended unless feature is -1.
     * For example, pkg "com.example" with feature 3 gives "com.example_3", and with -1 just
     * "com.example". The hashed device id is whatever initialize cached, or "none".
     */
    public static void recordAppBRCountEvent(String pkg, int feature, boolean isMiMover, boolean isBackup) {
        HashMap<String, String> params = new HashMap();
        params.put(PARAM_KEY_DEVICE_IMEI_MD5, DEVICE_IMEI_MD5);
        // Event time in milliseconds since the epoch, as a decimal string.
        params.put(PARAM_KEY_APP_BR_TIME, Long.toString(System.currentTimeMillis()));
        params.put(PARAM_KEY_IS_MI_MOVER, Boolean.toString(isMiMover));

        String key = pkg;
        if (feature != -1) {
            key += "_" + feature;
        }
        recordCountEvent(isBackup ? CATEGORY_APP_BACKUP : CATEGORY_APP_RESTORE, key,
                params);
    }

    /**
     * Attaches the device model, build incremental, Android release and the cached cloud-sync
     * flag. isSenderOp selects both category and key: the sender side gets click_start_send and
     * the receiver side start_receive.
     */
    public static void recordStartTransferCountEvent(boolean isSenderOp, String transferDataTypes) {
        HashMap<String, String> params = new HashMap<>();
        params.put(PARAM_KEY_DATA_TYPES, transferDataTypes);
        params.put(PARAM_KEY_DEVICE_NAME, Build.MODEL);
        params.put(PARAM_KEY_MIUI_VERSION, android.os.Build.VERSION.INCREMENTAL);
        params.put(PARAM_KEY_ANDROID_VERSION, android.os.Build.VERSION.RELEASE);
        params.put(PARAM_KEY_IS_CLOUD_SYNC_ENABLE, Boolean.toString(IS_CLOUD_SYNC_ENABLED));
        if (isSenderOp) {
            recordCountEvent(CATEGORY_MI_MOVER_SENDER, KEY_CLICK_START_SEND, params);
        } else {
            recordCountEvent(CATEGORY_MI_MOVER_RECEIVER, KEY_START_RECEIVE, params);
        }
    }

    public static void recordCalculateEvent(String category, String key, long value) {
        if (!IS_ENABLE) {
            return;
        }

        try {
            MiStatInterface.recordCalculateEvent(category, key, value);
        } catch (Exception e) {
            Log.e(TAG, "recordCalculateEvent error", e);
        }
    }

    /**
     * The value is a long, so the int counts from the finish helpers are widened on the way in.
     */
    public static void recordCalculateEvent(String category, String key, long value,
            Map<String, String> params) {
        if (!IS_ENABLE) {
            return;
        }

        try {
            MiStatInterface.recordCalculateEvent(category, key, value, params);
        } catch (Exception e) {
            Log.e(TAG, "recordCalculateEvent error", e);
        }
    }

    /**
     * Reports four calculate events that share one params map holding only the result code. The
     * prefix is backup_ or restore_ depending on isBackup; for example, a backup with totalCount
     * 10 yields key "backup_finish_total_count" with value 10 and param "backup_result_code". Each
     * event is gated and caught separately, so one failing does not stop the rest.
     */
    public static void recordBRFinishCalculateEvent(boolean isBackup, int totalCount,
            int successCount, long totalSize, long totalTimes, int resultCode) {
        HashMap<String, String> params = new HashMap();
        String calledCategory = isBackup ? CATEGORY_LOCAL_BACKUP : CATEGORY_LOCAL_RESTORE;
        String pre = isBackup ? KEY_BACKUP_PREFIX : KEY_RESTORE_PREFIX;
        params.put(pre + RESULT_CODE, Integer.toString(resultCode));
        recordCalculateEvent(calledCategory, pre + FINISH_TOTAL_COUNT, totalCount, params);
        recordCalculateEvent(calledCategory, pre + FINISH_SUCCESS_COUNT, successCount, params);
        recordCalculateEvent(calledCategory, pre + FINISH_TOTAL_SIZE, totalSize, params);
        recordCalculateEvent(calledCategory, pre + FINISH_TOTAL_TIME, totalTimes, params);
    }

    /**
     * Follows the same pattern for transfers with sender_ or receiver_ prefixes, but sends only
     * three events because there is no success count.
     */
    public static void recordTransferFinishCalculateEvent(boolean isSender, int totalCount,
            long totalSize, long totalTime, int resultCode) {
        HashMap<String, String> params = new HashMap<String, String>();
        String calledCategory = isSender ? CATEGORY_MI_MOVER_SENDER : CATEGORY_MI_MOVER_RECEIVER;
        String prefix = isSender ? KEY_SENDER_PREFIX : KEY_RECEIVER_PREFIX;
        params.put(prefix + RESULT_CODE, Integer.toString(resultCode));
        recordCalculateEvent(calledCategory, prefix + FINISH_TOTAL_COUNT, totalCount, params);
        recordCalculateEvent(calledCategory, prefix + FINISH_TOTAL_SIZE, totalSize, params);
        recordCalculateEvent(calledCategory, prefix + FINISH_TOTAL_TIME, totalTime, params);
    }

    /**
     * Like the other generic recorders, it returns early when disabled and logs SDK errors rather
     * than rethrowing them.
     */
    public static void recordStringPropertyEvent(String category, String key, String value) {
        if (!IS_ENABLE) {
            return;
        }

        try {
            MiStatInterface.recordStringPropertyEvent(category, key, value);
        } catch (Exception e) {
            Log.e(TAG, "recordStringPropertyEvent error", e);
        }
    }

    public static void recordNumericPropertyEvent(String category, String key, long value) {
        if (!IS_ENABLE) {
            return;
        }

        try {
            MiStatInterface.recordNumericPropertyEvent(category, key, value);
        } catch (Exception e) {
            Log.e(TAG, "recordNumericPropertyEvent error", e);
        }
    }

    /**
     * True only when a Xiaomi account exists, global auto-sync is on, and at least one of the
     * account's authorities has auto-sync on; it stops at the first such authority. A null context
     * yields no account and so false.
     */
    private static boolean isCloudSyncEnabled(Context context) {
        Account account = context == null ? null : ExtraAccountManager.getXiaomiAccount(context);
        boolean masterSync = ContentResolver.getMasterSyncAutomatically();

        if (account != null && masterSync) {
            List<String> providers = CloudSyncUtils.getAllAuthorities(account);
            for (String authority : providers) {
                if (ContentResolver.getSyncAutomatically(account, authority)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the MD5 digest of the telephony device id as readable hex, or "none" when the id is
     * null. Any exception here propagates to the catch in initialize.
     */
    private static String getDeviceIdMD5(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        return deviceId == null ? DEFAULT_VALUE : ExtraTextUtils.toHexReadable(
                DigestUtils.get(deviceId, "MD5"));
    }

    /**
     * Returns the account name, or "none" when the context is null or no Xiaomi account exists.
     */
    private static String getMiAccountId(Context context) {
        Account account = context == null ? null : ExtraAccountManager.getXiaomiAccount(context);
        return account == null ? DEFAULT_VALUE : account.name;
    }
}
