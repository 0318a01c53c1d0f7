/*
 * Maps result codes from RPC calls and Samba file transfers to messages, and declares IntDef
 * groups that let lint check which ints a method accepts or returns. Several constants share a
 * value: SUCCESS, FILE_TRANSFER_SUCCESS, RPC_CODE_SUCCESS and BOOLEAN_FALSE are all 0, so their
 * map entries collide and only the last put for a key survives. A static initializer fills the
 * SparseArray when the class is initialized, and getMessage reads it with a fallback text for
 * codes that have no entry.
 */
package com.xiaomi.dist.file.client.kit.constant;

import android.util.SparseArray;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * rpc，samba error code
 *
 */
public class ResultCode {
    /**
     * Filled only by the static block; keys repeat across constants, so the last put for a value
     * decides its message.
     */
    private static final SparseArray<String> RESULT_MESSAGES = new SparseArray<>();

    public static final int SUCCESS = 0;
    public static final int FAILED = -1;
    /**
     * Equal to SUCCESS, RPC_CODE_SUCCESS and BOOLEAN_FALSE; all four are the same int and cannot
     * be told apart at runtime.
     */
    public static final int FILE_TRANSFER_SUCCESS = 0;

    public static final int FILE_TRANSFER_CANCELED = 100;
    public static final int FILE_TRANSFER_SMB_ERROR = 200;// samba base error code
    /**
     * The specific Samba failures 201 to 206 sit above the 200 base, while 301 sits above the 300
     * internal base.
     */
    public static final int FILE_TRANSFER_SMB_OBJECT_NOT_FOUND = 201;
    public static final int FILE_TRANSFER_SMB_OBJECT_COLLISION = 202;
    public static final int FILE_TRANSFER_SMB_ACCESS_DENIED = 203;
    public static final int FILE_TRANSFER_SMB_INTERNAL_ERROR = 300;// samba base error code
    public static final int FILE_TRANSFER_SMB_LOCAL_DISK_FULL = 301; // 本地磁盘满
    public static final int FILE_TRANSFER_SMB_SERVICE_DISCONNECT = 399;
    public static final int FILE_TRANSFER_SMB_NETWORK_ERROR = 400;
    public static final int FILE_TRANSFER_SMB_DISK_ERROR = 204;
    public static final int FILE_TRANSFER_SMB_INVALID_URL = 205;
    public static final int FILE_TRANSFER_SMB_SHARING_VIOLATION = 206;

    /**
     * Listed in FileTransferResult, so a value typed as a transfer result may also mean the
     * transfer is still running rather than finished.
     */
    public static final int FILE_TRANSFER_SMB_IN_PROGRESS = 800;

    public static final int RPC_CODE_SUCCESS = 0;
    /**
     * RPC cancellation is negative, unlike FILE_TRANSFER_CANCELED (100), yet both map to
     * "operation canceled".
     */
    public static final int RPC_CODE_CANCELED = -128;

    /**
     * Boolean replies use 0 and 1, so a false reply has the same value as SUCCESS.
     */
    public static final int BOOLEAN_FALSE = 0;
    public static final int BOOLEAN_TRUE = 1;

    /**
     * SOURCE retention means the restriction exists only for lint checks at build time; nothing
     * stops other ints at runtime.
     */
    @IntDef({SUCCESS, FAILED, RPC_CODE_CANCELED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RpcOperationResult {
    }

    /**
     * Groups every transfer code, success included, for lint checks; the listed order is not
     * numeric and has no effect.
     */
    @IntDef({
            FILE_TRANSFER_SUCCESS,
            FILE_TRANSFER_CANCELED,
            FILE_TRANSFER_SMB_ERROR,
            FILE_TRANSFER_SMB_OBJECT_NOT_FOUND,
            FILE_TRANSFER_SMB_OBJECT_COLLISION,
            FILE_TRANSFER_SMB_ACCESS_DENIED,
            FILE_TRANSFER_SMB_DISK_ERROR,
            FILE_TRANSFER_SMB_INVALID_URL,
            FILE_TRANSFER_SMB_SHARING_VIOLATION,
            FILE_TRANSFER_SMB_INTERNAL_ERROR,
            FILE_TRANSFER_SMB_LOCAL_DISK_FULL,
            FILE_TRANSFER_SMB_SERVICE_DISCONNECT,
            FILE_TRANSFER_SMB_NETWORK_ERROR,
            FILE_TRANSFER_SMB_IN_PROGRESS
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface FileTransferResult {
    }

    /**
     * Lets lint flag ints other than 0 or 1 where a boolean RPC result is expected.
     */
    @IntDef({BOOLEAN_FALSE, BOOLEAN_TRUE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BooleanResult {
    }

    static {
        // Key 0 is written three times here, by SUCCESS, BOOLEAN_FALSE and FILE_TRANSFER_SUCCESS,
        // and the last put wins, so getMessage(0) returns "file transfer success".
        RESULT_MESSAGES.put(SUCCESS, "success");
        RESULT_MESSAGES.put(BOOLEAN_FALSE, "false");
        RESULT_MESSAGES.put(BOOLEAN_TRUE, "true");

        RESULT_MESSAGES.put(FILE_TRANSFER_SUCCESS, "file transfer success");
        RESULT_MESSAGES.put(FILE_TRANSFER_CANCELED, "operation canceled");
        RESULT_MESSAGES.put(FILE_TRANSFER_SMB_ERROR, "samba error");
        RESULT_MESSAGES.put(FILE_TRANSFER_SMB_OBJECT_NOT_FOUND, "samba object not found");
        RESULT_MESSAGES.put(FILE_TRANSFER_SMB_OBJECT_COLLISION, "samba object collision");
        RESULT_MESSAGES.put(FILE_TRANSFER_SMB_ACCESS_DENIED, "samba access denied");
        RESULT_MESSAGES.put(FILE_TRANSFER_SMB_DISK_ERROR, "samba disk error");
        RESULT_MESSAGES.put(FILE_TRANSFER_SMB_INVALID_URL, "samba invalid url");
        RESULT_MESSAGES.put(FILE_TRANSFER_SMB_SHARING_VIOLATION, "samba sharing violation");

        RESULT_MESSAGES.put(FILE_TRANSFER_SMB_INTERNAL_ERROR, "samba internal error");
        RESULT_MESSAGES.put(FILE_TRANSFER_SMB_LOCAL_DISK_FULL, "samba local disk full");
        RESULT_MESSAGES.put(FILE_TRANSFER_SMB_SERVICE_DISCONNECT, "samba service disconnect");
        RESULT_MESSAGES.put(FILE_TRANSFER_SMB_NETWORK_ERROR, "samba network error");
        RESULT_MESSAGES.put(FILE_TRANSFER_SMB_IN_PROGRESS, "samba in progress");

        RESULT_MESSAGES.put(RPC_CODE_CANCELED, "operation canceled");
    }

    /**
     * Never returns null. getMessage(203) gives "samba access denied"; a value with no entry, such
     * as FAILED (-1), gives "unknown error: -1".
     */
    public static String getMessage(int errorCode) {
        String msg = RESULT_MESSAGES.get(errorCode);
        if (msg == null) {
            return "unknown error: " + errorCode;
        }
        return msg;
    }
}
