/*
 * Gathers a batched SMB listing that arrives over several replies into one list of VFile. Each
 * successful reply is converted and appended to a shared list. The AsyncResult completes only when
 * a batch reports itself finished, and an error code on any reply completes it with that error.
 */
package com.xiaomi.dist.file.client.kit.result.parse;

import android.os.Bundle;

import com.xiaomi.dist.file.client.common.model.SmbFileBatchResult;
import com.xiaomi.dist.file.client.kit.manager.VFile;
import com.xiaomi.dist.file.client.kit.utils.AsyncResult;
import com.xiaomi.dist.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class SmbFileBatchParse implements IResultParse<SmbFileBatchResult, List<VFile>> {
    private static final String TAG = "SmbFileBatchParse";
    private static final String KEY_CODE = "code";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_DATA = "data";
    /**
     * Lives as long as this parser, so one instance must serve one request; otherwise batches from
     * different requests would be merged.
     */
    private final List<VFile> vFileList = new ArrayList<>();
    private final Function<SmbFileBatchResult, List<VFile>> converter;

    public SmbFileBatchParse(Function<SmbFileBatchResult, List<VFile>> converter) {
        this.converter = converter;
    }

    @Override
    public void parse(int code, Bundle bundle, AsyncResult<List<VFile>> result) {
        setupClassLoader(bundle);
        int errCode = bundle.getInt(KEY_CODE);
        String message = bundle.getString(KEY_MESSAGE);
        SmbFileBatchResult sourceData = extractSourceData(bundle);

        Log.i(TAG, "code = " + errCode + ", message = " + message + " data = " + sourceData);

        if (errCode == AsyncResult.SUCCESS) {
            // A successful reply with no data neither appends nor completes, so the result stays
            // pending until a later batch arrives.
            if (sourceData != null) {
                List<VFile> targetData = converter.apply(sourceData);
                vFileList.addAll(targetData);

                if (sourceData.isFinished()) {
                    result.success(vFileList);
                }
            } else {
                Log.w(TAG, "received data is null");
            }
        } else {
            result.error(errCode, message);
        }
    }

    /**
     * Called before the code is read, because that first read unparcels the Bundle with this
     * loader.
     */
    protected void setupClassLoader(Bundle bundle) {
        // 设置 ClassLoader -- Bundle 内部序列化、反序列化使用该 Classloader
        bundle.setClassLoader(SmbFileBatchResult.class.getClassLoader());
    }

    protected SmbFileBatchResult extractSourceData(Bundle bundle) {
        return bundle.getParcelable(KEY_DATA);
    }
}
