/*
 * Wraps a file operation progress listener so that calling it never throws into the caller. A null
 * listener turns every method into a no-op. Any exception from the listener, remote or local, is
 * logged as a warning and swallowed, so an operation carries on when its observer fails.
 */
package com.xiaomi.dist.file.client.kit.utils;

import android.os.RemoteException;

import com.xiaomi.dist.file.client.common.IFileOperationProgressListener;
import com.xiaomi.dist.utils.Log;

public class SafeProgressListener {
    private static final String TAG = "SafeProgressListener";
    private final IFileOperationProgressListener mListener;

    public SafeProgressListener(IFileOperationProgressListener listener) {
        mListener = listener;
    }

    public void onStart(String operationId) {
        // Checked on every call, so a wrapper built with null is valid and silent.
        if (mListener == null) {
            return;
        }

        try {
            mListener.onStart(operationId);
        } catch (RemoteException e) {
            Log.w(TAG, "RemoteException in local callback", e);
        } catch (Exception e) {
            // 捕获所有其他异常，防止崩溃
            Log.w(TAG, "catch local error: ", e);
        }
    }

    public void onProgress(String operationId, long progress, long total) {
        if (mListener == null) {
            return;
        }

        try {
            mListener.onProgress(operationId, progress, total);
        } catch (RemoteException e) {
            // Unlike onStart and onFinish, this logs only the exception's message appended to the
            // text, not its stack trace.
            Log.w(TAG, "RemoteException in local callback" + e.getMessage());
        } catch (Exception e) {
            // 捕获所有其他异常，防止崩溃
            Log.w(TAG, "catch local error: ", e);
        }
    }

    public void onFinish(String operationId, int code, String message) {
        if (mListener == null) {
            return;
        }

        try {
            mListener.onFinish(operationId, code, message);
        } catch (RemoteException e) {
            Log.w(TAG, "RemoteException in local callback", e);
        } catch (Exception e) {
            // 捕获所有其他异常，防止崩溃
            Log.w(TAG, "catch local error: ", e);
        }
    }
}
