/*
 * Immutable outcome returned by AsyncResult.await: an error code, where 0 means success, plus an
 * optional message and data.
 */
package com.xiaomi.dist.file.client.kit.utils;

public final class Result<T> {
    public static final int SUCCESS = 0;
    public static final int FAIL = -1;

    private final T mData;
    private final int mErrorCode;
    private final String mMessage;

    public Result(T data) {
        this.mErrorCode = SUCCESS;
        this.mMessage = null;
        this.mData = data;
    }

    public Result(int code, String message) {
        this.mErrorCode = code;
        this.mMessage = message;
        this.mData = null;
    }

    /**
     * Allows data alongside a non-zero code; isSuccess still judges by the code alone, so such a
     * result reports failure while getData returns the data.
     */
    public Result(int code, String message, T data) {
        this.mErrorCode = code;
        this.mMessage = message;
        this.mData = data;
    }

    public boolean isSuccess() {
        return mErrorCode == SUCCESS;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public T getData() {
        return mData;
    }
}
