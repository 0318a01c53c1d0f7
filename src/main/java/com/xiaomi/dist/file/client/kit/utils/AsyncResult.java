/*
 * Holds the outcome of an asynchronous call that completes once, by success or error, and delivers
 * it to listeners and to threads blocked in await. The object's monitor guards all state. The
 * first success or error call wins and later ones are ignored, and listeners set after completion
 * fire at once. mAwaitingCount lets completion skip notifyAll when no thread is waiting, and
 * listeners run on mExecutor, which by default runs them on the completing thread.
 */
package com.xiaomi.dist.file.client.kit.utils;

import android.os.Looper;

import java.util.Objects;
import java.util.concurrent.Executor;

public final class AsyncResult<T> {
    public static final int SUCCESS = 0;
    public static final int FAIL = -1;
    public static final int TIMEOUT = -2;

    private T mData;
    private int mErrorCode;
    private String mMessage;

    private boolean mSuccess;
    private boolean mCompleted;

    /**
     * The default runs a listener inline while the completing thread still holds this object's
     * lock. setExecutor affects only dispatches made after it, so a listener set on an already
     * completed result before setExecutor runs inline.
     */
    private Executor mExecutor = Runnable::run;
    private OnSuccessListener<T> mSuccessListener;
    private OnErrorListener mErrorListener;

    private int mAwaitingCount;

    public synchronized AsyncResult<T> setSuccessListener(OnSuccessListener<T> listener) {
        Objects.requireNonNull(listener);
        this.mSuccessListener = listener;
        // Fires at once only if the result has already completed successfully; otherwise success()
        // fires it later.
        callbackSuccess();
        return this;
    }

    public synchronized AsyncResult<T> setErrorListener(OnErrorListener listener) {
        Objects.requireNonNull(listener);
        this.mErrorListener = listener;
        callbackError();
        return this;
    }

    public synchronized AsyncResult<T> setExecutor(Executor executor) {
        Objects.requireNonNull(executor);
        this.mExecutor = executor;
        return this;
    }

    public synchronized void success(T data) {
        // First completion wins: a late error after success, or a second success, is dropped
        // silently.
        if (mCompleted) {
            return;
        }

        mCompleted = true;
        mSuccess = true;
        mData = data;
        callback();
    }

    public synchronized void error(int code, String message) {
        if (mCompleted) {
            return;
        }

        mCompleted = true;
        mErrorCode = code;
        mMessage = message;
        callback();
    }

    /**
     * 调用线程等待直到结果完成。
     */
    public Result<T> await() {
        return await(0);
    }

    /**
     * 调用线程等待直到结果完成或超时（timeout 为 0 表示不超时）。
     */
    public Result<T> await(long timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must not be less than 0");
        }

        // Refused on the main looper's thread, so the UI thread never blocks here.
        if (Looper.getMainLooper().isCurrentThread()) {
            throw new RuntimeException("could not call await in main thread");
        }

        synchronized (this) {
            try {
                if (!mCompleted) {
                    mAwaitingCount++;
                    // Waits only once; if it returns without completion, whether by timeout or an
                    // early wakeup, TIMEOUT is reported with a null message, since only error sets
                    // one.
                    wait(timeout);
                }
                if (!mCompleted) {
                    return new Result<>(TIMEOUT, mMessage);
                }
            } catch (InterruptedException e) {
                return new Result<>(FAIL, "occur InterruptedException when waiting for result");
            } finally {
                if (mAwaitingCount > 0) {
                    mAwaitingCount--;
                }
            }
        }

        // mErrorCode stays 0 unless error ran, so after success(data) this returns Result(data),
        // and after error(-1, "x") it returns Result(-1, "x").
        return mErrorCode == 0 ? new Result<>(mData) : new Result<>(mErrorCode, mMessage);
    }

    private void callback() {
        if (!mCompleted) {
            return;
        }

        // Skips notifyAll when no thread is inside await; success and error already hold the lock,
        // so the nested synchronized block is reentrant.
        if (mAwaitingCount > 0) {
            synchronized (this) {
                notifyAll();
            }
        }

        if (mSuccess) {
            OnSuccessListener<T> successListener = mSuccessListener;
            if (successListener != null) {
                mExecutor.execute(() -> successListener.onSuccess(mData));
            }
        } else {
            OnErrorListener errorListener = mErrorListener;
            if (errorListener != null) {
                mExecutor.execute(() -> errorListener.onError(mErrorCode, mMessage));
            }
        }
    }

    private void callbackSuccess() {
        if (!mCompleted || !mSuccess) {
            return;
        }

        if (mAwaitingCount > 0) {
            synchronized (this) {
                notifyAll();
            }
        }

        OnSuccessListener<T> successListener = mSuccessListener;
        if (successListener != null) {
            mExecutor.execute(() -> successListener.onSuccess(mData));
        }
    }

    private void callbackError() {
        if (!mCompleted || mSuccess) {
            return;
        }

        if (mAwaitingCount > 0) {
            synchronized (this) {
                notifyAll();
            }
        }

        OnErrorListener errorListener = mErrorListener;
        if (errorListener != null) {
            mExecutor.execute(() -> errorListener.onError(mErrorCode, mMessage));
        }
    }

    @FunctionalInterface
    public interface OnSuccessListener<T> {
        void onSuccess(T data);
    }

    @FunctionalInterface
    public interface OnErrorListener {
        void onError(int code, String message);
    }
}
