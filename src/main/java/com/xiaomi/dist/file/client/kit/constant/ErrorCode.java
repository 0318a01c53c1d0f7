/*
 * Maps integer error codes to short English messages, in groups: status codes 0 to -2, service
 * binding and connection codes in the 1000s, dfs sdk codes from -10002, API invocation codes from
 * -11001, a file-not-exist code, filesystem codes from -31001 and Samba codes from -31501. A
 * static initializer fills one SparseArray when the class is initialized, and getMessage only
 * reads it. Every constant declared here has an entry, so a fallback text appears only for values
 * outside this class. DistFileClientImpl passes these constants as plain ints to AsyncResult
 * errors and to progress listeners' onFinish.
 */
package com.xiaomi.dist.file.client.kit.constant;

import android.util.SparseArray;

/**
 * 动态流转服务相关错误码
 *
 */
public class ErrorCode {
    /**
     * Keyed by the int code with no boxing; written only by the static block below, so new codes
     * need both a constant and a put there or they fall back to the generic text.
     */
    private static final SparseArray<String> ERROR_MESSAGES = new SparseArray<>();

    /**
     * Status
     */
    public static final int SUCCESS = 0;
    /**
     * Generic negative statuses, kept apart from the positive service codes and the large negative
     * sdk ranges.
     */
    public static final int FAILED = -1;
    public static final int TIMEOUT = -2;

    /**
     * bind
     */
    public static final int SERVICE_ERROR = 1000;
    /**
     * Binding-stage failures share the 1000 to 1002 block, while connection-lifecycle events use
     * 1101 and 1102 and local file problems use 1201 to 1203.
     */
    public static final int REMOTE_EXCEPTION = 1001;
    public static final int SERVICE_BIND_FAILED = 1002;

    public static final int ACTIVE_RELEASE = 1101;
    public static final int SERVICE_DISCONNECTED = 1102;

    public static final int FILE_NOT_FOUND = 1201;
    public static final int FILE_OPERATION_ERROR = 1202;
    public static final int INVALID_PARAMETER = 1203;

    /**
     * dfs sdk
     */
    public static final int ERROR_DFS_CONNECT_FAILED = -10002;
    /**
     * The dfs sdk codes continue consecutively from -10002 down to -10007.
     */
    public static final int ERROR_DFS_NOT_CONNECTED = -10003;
    public static final int ERROR_DFS_DISCONNECTED = -10004;
    public static final int ERROR_DFS_MEDIUMTYPE_CHANGED = -10005;
    public static final int ERROR_DFS_REMOTE_ONLINE_ERROR = -10006;
    public static final int ERROR_DFS_SMB_INIT_FAILED = -10007;

    /**
     * API exception
     */
    public static final int ERROR_API_INVOKE_EXCEPTION = -11001;
    /**
     * Reported when an API call throws, times out or returns an unusable result.
     */
    public static final int ERROR_API_INVOKE_TIMEOUT = -11002;
    public static final int ERROR_API_RESULT_ERROR = -11003;

    /**
     * fs sdk
     */
    public static final int ERROR_FILE_NOT_EXIST = -12001;

    /**
     * filesystem error codes
     */
    public static final int FS_ERRCODE_SYSTEM_INVALID_PARAM = -31001;//invalid parameter
    /**
     * Filesystem codes run consecutively from -31001 to -31011, keeping them apart from the Samba
     * block at -31501.
     */
    public static final int FS_ERRCODE_SYSTEM_UNSUPPORT_OPERATION = -31002;//unsupported operation
    public static final int FS_ERRCODE_SYSTEM_UNINITIALIZE = -31003;//uninitialized error
    public static final int FS_ERRCODE_SYSTEM_UNKNOWN = -31004;//unknown system error
    public static final int FS_ERRCODE_SYSTEM_USER_CANCEL = -31005;//cancel operation by user
    public static final int FS_ERRCODE_SYSTEM_INVALID_OPEARATION_ID = -31006;//invalid operation id
    public static final int FS_ERRCODE_SYSTEM_SAMBA_SDK_ACCOUNT_ERROR = -31007;//samba sdk account error
    public static final int FS_ERRCODE_SYSTEM_UNSUPPORT_FS_TYPE = -31008;//unsupported filesystem type
    public static final int FS_ERRCODE_SYSTEM_UNSET_FS_USER_NAME = -31009;//unset filesystem username, not login
    public static final int FS_ERRCODE_SYSTEM_PROC_TIMEOUT = -31010;//the operation is timeout
    public static final int FS_ERRCODE_SYSTEM_CONNECT_FAIL = -31011;//connect filesystem failed

    /**
     * Samba error codes
     */
    public static final int FS_ERRCODE_SMB_SOCKET_FAILED = -31501; /**< @brief socket error */
    /**
     * Samba codes continue consecutively from -31501 to -31515; each has its own message below.
     */
    public static final int FS_ERRCODE_SMB_OBJECT_NOT_FOUND = -31502; /**< @brief smb object not found */
    public static final int FS_ERRCODE_SMB_OBJECT_COLLISION = -31503;/**< @brief smb object collision */
    public static final int FS_ERRCODE_SMB_ACCESS_DENIED = -31504; /**< @brief access denied CIFS_STATUS_ACCESS_DENIED */
    public static final int FS_ERRCODE_SMB_PENDING = -31505; /**< @brief pending, Async operation do NOT response immediately CIFS_STATUS_PENDING */
    public static final int FS_ERRCODE_SMB_PAYLOAD_FAILED = -31506;/**< @brief smb payload failed */
    public static final int FS_ERRCODE_SMB_CONNECT_DISCONNECTED = -31507; /**< @brief transport disconnected */
    public static final int FS_ERRCODE_SMB_INVALID_INFO_ARGUMENT = -31508;/**< @brief smb invalid info argument */
    public static final int FS_ERRCODE_SMB_COMMON_FAILED = -31509; /**< @brief base common error */
    public static final int FS_ERRCODE_SMB_LISTENER_NULL = -31510;/**< @brief smb listener null */
    public static final int FS_ERRCODE_SMB_INVALID_URL = -31511; /**< @brief samba invalid url */
    public static final int FS_ERRCODE_SMB_CREATE_FAILED = -31512; /**< @brief samba create failed */
    public static final int FS_ERRCODE_SMB_NOT_EMPTY_DIR = -31513; /**< @brief samba not empty dir for delete */
    public static final int FS_ERRCODE_SMB_INVALID_FD = -31514;/**< @brief invalid linux fd */
    public static final int FS_ERRCODE_SMB_SHARING_VIOLATION = -31515;/**< @brief sharing violation, file is in use */

    static {
        // Runs once at class initialization, before any getMessage call can read the map. The keys
        // are all distinct, so the order of puts does not matter; a repeated key would silently
        // replace the earlier text.
        ERROR_MESSAGES.put(SUCCESS, "success");
        ERROR_MESSAGES.put(FAILED, "failed");
        ERROR_MESSAGES.put(TIMEOUT, "timeout");

        ERROR_MESSAGES.put(SERVICE_ERROR, "service error");
        ERROR_MESSAGES.put(REMOTE_EXCEPTION, "remote exception");
        ERROR_MESSAGES.put(SERVICE_BIND_FAILED, "service bind failed");
        ERROR_MESSAGES.put(ACTIVE_RELEASE, "connection active release");
        ERROR_MESSAGES.put(SERVICE_DISCONNECTED, "service disconnected");
        ERROR_MESSAGES.put(FILE_NOT_FOUND, "file not found");
        ERROR_MESSAGES.put(FILE_OPERATION_ERROR, "file operation error");
        ERROR_MESSAGES.put(INVALID_PARAMETER, "invalid parameter");

        // This text matches FS_ERRCODE_SYSTEM_CONNECT_FAIL's, so a logged message alone cannot
        // tell the two codes apart.
        ERROR_MESSAGES.put(ERROR_DFS_CONNECT_FAILED, "connect failed");
        ERROR_MESSAGES.put(ERROR_DFS_NOT_CONNECTED, "server is not connected");
        ERROR_MESSAGES.put(ERROR_DFS_DISCONNECTED, "dfs service disconnected");
        ERROR_MESSAGES.put(ERROR_DFS_MEDIUMTYPE_CHANGED, "dfs medium type changed");
        ERROR_MESSAGES.put(ERROR_DFS_REMOTE_ONLINE_ERROR, "dfs remote online error");
        ERROR_MESSAGES.put(ERROR_DFS_SMB_INIT_FAILED, "dfs smb init failed");

        ERROR_MESSAGES.put(ERROR_API_INVOKE_EXCEPTION, "api invoke exception");
        ERROR_MESSAGES.put(ERROR_API_INVOKE_TIMEOUT, "api invoke timeout");
        ERROR_MESSAGES.put(ERROR_API_RESULT_ERROR, "api invoke result error");

        ERROR_MESSAGES.put(ERROR_FILE_NOT_EXIST, "file not exist");

        ERROR_MESSAGES.put(FS_ERRCODE_SYSTEM_INVALID_PARAM, "invalid param");
        ERROR_MESSAGES.put(FS_ERRCODE_SYSTEM_UNSUPPORT_OPERATION, "unsupported operation");
        ERROR_MESSAGES.put(FS_ERRCODE_SYSTEM_UNINITIALIZE, "uninitialized");
        // This text differs from getMessage's fallback only by the missing ": code" suffix, which
        // is the way to tell a registered -31004 from an unregistered value.
        ERROR_MESSAGES.put(FS_ERRCODE_SYSTEM_UNKNOWN, "unknown error");
        ERROR_MESSAGES.put(FS_ERRCODE_SYSTEM_USER_CANCEL, "user cancel");
        ERROR_MESSAGES.put(FS_ERRCODE_SYSTEM_INVALID_OPEARATION_ID, "invalid operation id");
        ERROR_MESSAGES.put(FS_ERRCODE_SYSTEM_SAMBA_SDK_ACCOUNT_ERROR, "samba sdk account error");
        ERROR_MESSAGES.put(FS_ERRCODE_SYSTEM_UNSUPPORT_FS_TYPE, "unsupported fs type");
        ERROR_MESSAGES.put(FS_ERRCODE_SYSTEM_UNSET_FS_USER_NAME, "unset fs user name");
        ERROR_MESSAGES.put(FS_ERRCODE_SYSTEM_PROC_TIMEOUT, "operation timeout");
        ERROR_MESSAGES.put(FS_ERRCODE_SYSTEM_CONNECT_FAIL, "connect failed");

        ERROR_MESSAGES.put(FS_ERRCODE_SMB_SOCKET_FAILED, "smb socket failed");
        ERROR_MESSAGES.put(FS_ERRCODE_SMB_OBJECT_NOT_FOUND, "smb object not found");
        ERROR_MESSAGES.put(FS_ERRCODE_SMB_OBJECT_COLLISION, "smb object collision");
        ERROR_MESSAGES.put(FS_ERRCODE_SMB_ACCESS_DENIED, "smb access denied");
        ERROR_MESSAGES.put(FS_ERRCODE_SMB_PENDING, "smb pending");
        ERROR_MESSAGES.put(FS_ERRCODE_SMB_PAYLOAD_FAILED, "smb payload failed");
        ERROR_MESSAGES.put(FS_ERRCODE_SMB_CONNECT_DISCONNECTED, "smb connect disconnected");
        ERROR_MESSAGES.put(FS_ERRCODE_SMB_INVALID_INFO_ARGUMENT, "smb invalid info argument");
        ERROR_MESSAGES.put(FS_ERRCODE_SMB_COMMON_FAILED, "smb common failed");
        ERROR_MESSAGES.put(FS_ERRCODE_SMB_LISTENER_NULL, "smb listener null");
        ERROR_MESSAGES.put(FS_ERRCODE_SMB_INVALID_URL, "smb invalid url");
        ERROR_MESSAGES.put(FS_ERRCODE_SMB_CREATE_FAILED, "smb create failed");
        ERROR_MESSAGES.put(FS_ERRCODE_SMB_NOT_EMPTY_DIR, "smb delete not empty dir");
        ERROR_MESSAGES.put(FS_ERRCODE_SMB_INVALID_FD, "smb invalid fd");
        ERROR_MESSAGES.put(FS_ERRCODE_SMB_SHARING_VIOLATION, "smb sharing violation, file is in use");
    }

    /**
     * Never returns null. A registered code yields its text, e.g. getMessage(-31515) gives "smb
     * sharing violation, file is in use"; any other value yields "unknown error: " plus the
     * number, e.g. getMessage(42) gives "unknown error: 42".
     */
    public static String getMessage(int errorCode) {
        String msg = ERROR_MESSAGES.get(errorCode);
        if (msg == null) {
            return "unknown error: " + errorCode;
        }
        return msg;
    }
}
