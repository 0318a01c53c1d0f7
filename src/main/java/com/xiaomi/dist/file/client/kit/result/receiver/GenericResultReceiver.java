/*
 * Adapts the ResultReceiver callback to a pluggable parse strategy. Each delivered result code and
 * Bundle is handed to the strategy together with the AsyncResult supplied at construction, and the
 * strategy decides how and when that result completes.
 */
package com.xiaomi.dist.file.client.kit.result.receiver;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.xiaomi.dist.file.client.kit.result.parse.IResultParse;
import com.xiaomi.dist.file.client.kit.utils.AsyncResult;

public class GenericResultReceiver<S, T> extends ResultReceiver {
    protected final String function;
    protected final AsyncResult<T> result;
    private final IResultParse<S, T> parseStrategy;

    public GenericResultReceiver(
            AsyncResult<T> result,
            IResultParse<S, T> parseStrategy,
            String function) {
        // Handler 为 null：在调用 send() 的线程执行 onReceiveResult() 回调
        super(null);
        this.result = result;
        this.function = function;
        this.parseStrategy = parseStrategy;
    }

    /**
     * Runs once per send(); a strategy such as SmbFileBatchParse may need several calls before the
     * result completes.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle bundle) {
        // 使用策略对象解析结果
        parseStrategy.parse(resultCode, bundle, result);
    }
}
