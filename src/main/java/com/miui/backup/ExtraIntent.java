/*
 * Holds the Intent action strings, extra keys and old-device-type codes that components pass to
 * each other. A sender and a receiver match only when both use the same constant, so changing a
 * value breaks any Intent built with the old string.
 */
package com.miui.backup;

public class ExtraIntent {
    public static final String ACTION_BACKUP_PROXY = "miui.intent.action.BACKUP_PROXY";
    public static final String ACTION_BACKUP_TRANSFER = "miui.intent.action.BACKUP_TRANSFER";
    public static final String ACTION_GARBAGE_CLEANUP = "miui.intent.action.GARBAGE_CLEANUP";
    /**
     * The NAS task keys use camelCase values. NAS_IS_BACKUP ("isBackup") is a different key from
     * EXTRA_IS_BACKUP ("extra_is_backup"), so a value stored under one is never found under the
     * other.
     */
    public static final String RESUME_NAS_TASK = "resumeNasTask";
    public static final String IS_NAS_BACKUP = "isNasBackup";
    public static final String NAS_IS_BACKUP = "isBackup";
    public static final String NAS_IS_AUTO_BACKUP = "isAutoBackup";
    public static final String NAS_IS_RESTART_COMMAND = "isReStartCommand";
    public static final String NAS_TASK_ITEM = "items";
    public static final String EXTRA_KEY_OLD_DEVICE_TYPE = "old_device_type";

    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_CATEGORY = "extra_category";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_DESCRIPTOR = "extra_descriptor";
    public static final String EXTRA_DESCRIPTOR_DIR = "extra_descriptor_dir";
    public static final String EXTRA_SAVE_INSTANCE = "extra_save_instance";
    public static final String EXTRA_IS_BACKUP = "extra_is_backup";
    public static final String EXTRA_ALL_DATASET = "extra_all_dataset";
    public static final String EXTRA_ITEMS = "extra_items";
    public static final String EXTRA_USB_FOLD = "extra_usb_fold";
    public static final String EXTRA_ZIP_PATH = "extra_zip_path";
    public static final String EXTRA_SELECTED_INDEXES = "extra_selected_indexes";
    public static final String EXTRA_RECV_VERSION = "extra_recv_version";
    public static final String EXTRA_FROM_SELECT_PAGE = "extra_from_select_page";

    public static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";
    public static final String LOCAL_BACKUP = "localBackup";
    public static final String BAK_FILES_TYPE = "bak_files_type";
    /**
     * The old-device codes are the distinct ints 0, 1 and 2; any other value matches none of them.
     */
    public static final int EXTRA_OLD_DEVICE_IOS = 0;
    public static final int EXTRA_OLD_DEVICE_MI = 1;
    public static final int EXTRA_OLD_DEVICE_OTHER_ANDROID = 2;
}
