/*
 * Holds shared string constants for the backup providers: authorities, URI path segments, bundle
 * and cursor-extra keys, query argument names and call() method names. Clients and providers must
 * spell these identically, because they are matched as plain strings.
 */
package com.miui.backup.provider;

public class BackupProviderContract {
    public static final String KEY_BACKUP_RESTORE_DATA = "key_backup_restore_data";

    // common
    public static final String KEY_PACKAGE_NAME = "package_name";
    public static final String KEY_RESULT = "result";
    public static final String KEY_STATE = "state";
    public static final String KEY_PROGRESS = "progress";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_VERSION = "version";

    //backup
    public static final String KET_DEVICE_ID = "device_id";
    public static final String KEY_AUTO_BACKUP_DAY = "auto_backup_day";
    public static final String KEY_BACKUP_LIST = "backup_list";
    public static final String KEY_TASK_STATE = "task_state";
    public static final String KEY_TASK_PROGRESS = "task_progress";
    public static final String BACKUP_PROVIDER_AUTHORITY = "com.miui.backup.provider.BackupProvider";
    /**
     * Authority registered in BackupNasDeviceProvider's UriMatcher and used to build that
     * provider's change-notification URI.
     */
    public static final String BACKUP_NAS_DEVICE_PROVIDER_AUTHORITY = "com.miui.backup.provider.BackupNasDeviceProvider";

    // query
    public static final String QUERY_DEVICE_LIST = "query_device_list";
    public static final String QUERY_STATE = "query_state";
    public static final String QUERY_PROGRESS = "query_progress";
    public static final String QUERY_ERROR_CODE = "query_error_code";
    public static final String QUERY_TASK_State = "query_task_state";
    public static final String QUERY_TASK_PROGRESS ="query_task_progress";
    public static final String QUERY_VERSION = "query_version";
    /**
     * Boolean key read from the query Bundle arguments; true asks BackupNasDeviceProvider to start
     * a background device refresh, subject to its 300 ms throttle.
     */
    public static final String QUERY_NAS_DEVICE = "query_nas_device";
    //method
    public static final String METHOD_START_RESTORE = "method_start_restore";
    public static final String METHOD_STOP_RESTORE = "method_stop_restore";
    public static final String METHOD_START_BACKUP = "method_start_backup";
    public static final String METHOD_STOP_BACKUP = "method_stop_backup";
    public static final String METHOD_SET_DEVICE_INFO = "method_set_device_info";
    /**
     * Key of the serializable device-id-to-name HashMap placed in the device-list cursor extras.
     */
    public static final String KEY_DEVICE_LIST = "key_device_list";
    public static final String METHOD_RELEASE_SERVICE = "method_release_service";

    //auto backup
    public static final String METHOD_SET_AUTO_BACKUP = "method_set_auto_backup";
    public static final String KEY_REMOTE_PATH = "remote_path";
    public static final String KEY_DEVICE_NAME  = "device_name";
    public static final String KEY_DESCRIPTOR_PATH = "descriptor_path";
    public static final String KEY_FILE_NAME = "key_file_name";

}
