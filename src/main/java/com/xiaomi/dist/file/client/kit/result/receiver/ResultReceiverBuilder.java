/*
 * Static factories that pair a GenericResultReceiver with a parse strategy for three reply shapes:
 * a single value, a Parcelable list, or a caller-supplied strategy that converts one type into
 * another.
 */
package com.xiaomi.dist.file.client.kit.result.receiver;

import android.os.Parcelable;
import android.os.ResultReceiver;

import com.xiaomi.dist.file.client.kit.result.parse.BasicResultParse;
import com.xiaomi.dist.file.client.kit.result.parse.IResultParse;
import com.xiaomi.dist.file.client.kit.utils.AsyncResult;

import java.util.List;

public class ResultReceiverBuilder {

    // 单个对象类型
    public static <S> ResultReceiver buildObjectReceiver(AsyncResult<S> result, Class<S> type, String function) {
        // type must be Integer, String or a Parcelable class; any other type is accepted here but
        // throws IllegalArgumentException when a reply arrives.
        BasicResultParse<S, S> parseStrategy = new BasicResultParse<>(type, false);
        return new GenericResultReceiver<>(result, parseStrategy, function);
    }

    // 列表类型
    public static <S extends Parcelable> ResultReceiver buildListReceiver(AsyncResult<List<S>> result, Class<S> type, String function) {
        // The Parcelable bound matches the only list type that BasicResultParse accepts.
        BasicResultParse<S, List<S>> parseStrategy = new BasicResultParse<>(type, true);
        return new GenericResultReceiver<>(result, parseStrategy, function);
    }

    // 目标类型和源类型不一样
    public static <S, T> ResultReceiver buildCustomReceiver(AsyncResult<T> result, IResultParse<S, T> parseStrategy, String function) {
        return new GenericResultReceiver<>(result, parseStrategy, function);
    }
}
