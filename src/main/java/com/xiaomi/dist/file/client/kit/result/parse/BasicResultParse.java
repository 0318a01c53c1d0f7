/*
 * Reads a reply Bundle that carries a status code, a message and a payload, and completes an
 * AsyncResult from it. parse first points the Bundle at the payload type's class loader, then
 * reads the code and message. It pulls the payload through extractData and extractSimpleData
 * according to the configured type and list flag. It then either passes the payload, converted if
 * a converter is set, to success, or reports the code and message to error.
 */
package com.xiaomi.dist.file.client.kit.result.parse;

import android.os.Bundle;
import android.os.Parcelable;

import com.xiaomi.dist.file.client.kit.utils.AsyncResult;
import com.xiaomi.dist.utils.Log;

import java.util.List;
import java.util.function.Function;

public class BasicResultParse<S, T> implements IResultParse<S, T> {
    private static final String TAG = "BasicResultParse";
    private static final String KEY_CODE = "code";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_DATA = "data";

    /**
     * Decides which Bundle getter reads the payload, and for Parcelable types also supplies the
     * class loader.
     */
    private final Class<?> type;
    private final boolean isList;
    /**
     * Optional; when null, the payload is handed on by an unchecked cast, so S and T must then be
     * the same type.
     */
    private Function<S, T> converter = null;


    public BasicResultParse(Class<?> type, boolean isList) {
        this.type = type;
        this.isList = isList;
    }

    public BasicResultParse(Class<?> type, boolean isList, Function<S, T> converter) {
        this.type = type;
        this.isList = isList;
        this.converter = converter;
    }

    @SuppressWarnings("unchecked")
    private static <S> S extractData(Bundle bundle, Class<?> type, boolean isList) {
        // Only Parcelable element types are read as lists; any other type, such as String, throws
        // IllegalArgumentException when a reply is parsed.
        if (isList) {
            if (Parcelable.class.isAssignableFrom(type)) {
                return (S) bundle.getParcelableArrayList(KEY_DATA);
            } else {
                throw new IllegalArgumentException("Unsupported list type: " + type.getName());
            }
        } else {
            return extractSimpleData(bundle, type);
        }
    }

    @SuppressWarnings("unchecked")
    private static <S> S extractSimpleData(Bundle bundle, Class<?> type) {
        // An Integer missing from the Bundle reads as 0, not null, so it always reaches success as
        // a value; a missing String or Parcelable reads as null. Any type outside these three,
        // such as Long, throws.
        if (type == Integer.class) {
            return (S) (Integer) bundle.getInt(KEY_DATA, 0);
        } else if (type == String.class) {
            return (S) bundle.getString(KEY_DATA);
        } else if (Parcelable.class.isAssignableFrom(type)) {
            return (S) bundle.getParcelable(KEY_DATA);
        }
        throw new IllegalArgumentException("Unsupported type: " + type.getName());
    }

    private static String dataToString(Object data) {
        if (data == null) {
            return "null";
        } else if (data instanceof List) {
            // Prints the list's runtime class rather than its element type, e.g. "List<ArrayList>
            // size : 3", so the list's contents never reach the log.
            return "List<" + data.getClass().getSimpleName() + "> size : " + ((List<?>) data).size();
        } else {
            return data.toString();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void parse(int code, Bundle bundle, AsyncResult<T> result) {
        // Must come before the first read, because the Bundle unparcels its whole contents on
        // first access.
        setupClassLoader(bundle, type);
        // A Bundle with no code entry reads as 0, which equals SUCCESS.
        int errCode = bundle.getInt(KEY_CODE);
        String message = bundle.getString(KEY_MESSAGE);
        S sourceData = extractData(bundle, type, isList);

        Log.d(TAG, "code = " + errCode + ", message = " + message + ", sourceData = " + dataToString(sourceData));

        if (errCode == AsyncResult.SUCCESS) {
            T targetData = null;
            // A successful reply with no payload still completes with success(null); the converter
            // is never called with null.
            if (sourceData != null) {
                if (converter != null) {
                    // 转目标类型
                    targetData = converter.apply(sourceData);
                } else {
                    targetData = (T) sourceData;
                }
                Log.d(TAG, "targetData = " + dataToString(targetData));
            } else {
                Log.w(TAG, "received data is null");
            }

            result.success(targetData);
        } else {
            result.error(errCode, message);
        }
    }

    private void setupClassLoader(Bundle bundle, Class<?> type) {
        // 只有 Parcelable 类型才需要 ClassLoader
        if (Parcelable.class.isAssignableFrom(type)) {
            // 设置 ClassLoader -- Bundle 内部序列化、反序列化使用该 Classloader
            bundle.setClassLoader(type.getClassLoader());
        }
    }
}
