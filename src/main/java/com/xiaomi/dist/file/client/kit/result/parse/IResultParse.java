/*
 * Each implementation decodes one kind of service reply and completes the AsyncResult with it.
 */
package com.xiaomi.dist.file.client.kit.result.parse;

import android.os.Bundle;

import com.xiaomi.dist.file.client.kit.utils.AsyncResult;

/**
 * Turns one Bundle sent to a ResultReceiver into the outcome of an AsyncResult. S is the type read
 * from the Bundle, T the type the caller receives.
 */
public interface IResultParse<S, T> {
    /**
     * code is the result code the ResultReceiver got with the bundle.
     */
    void parse(int code, Bundle bundle, AsyncResult<T> result);
}
