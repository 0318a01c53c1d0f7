/*
 * Declares the file operations a caller can run against one remote device: building a VFile for a
 * path, upload and download with cancellation by operation id, search and paged type queries. The
 * overloads without maxRetryTimes are defaults that pass 0, so an implementation only writes the
 * full forms. Transfer methods return the operation id asynchronously, and list queries return
 * VFiles.
 */
package com.xiaomi.dist.file.client.kit.manager;

import com.xiaomi.dist.file.client.common.IFileOperationProgressListener;
import com.xiaomi.dist.file.client.common.model.QueryParams;
import com.xiaomi.dist.file.client.common.model.SearchParams;
import com.xiaomi.dist.file.client.kit.utils.AsyncResult;

import java.util.List;

/**
 * File operations on a remote device.
 *
 */

public interface IDistFileClient {
    VFile getVFile(String path);

    /**
     * Same as the full upload with maxRetryTimes set to 0.
     */
    default AsyncResult<String> upload(
            String srcFullPath, VFile destFolder, String destFileName,
            long startPos, IFileOperationProgressListener listener) {

        return this.upload(srcFullPath, destFolder, destFileName, startPos, listener, 0);
    }

    AsyncResult<String> upload(
            String srcFullPath, VFile destFolder, String destFileName,
            long startPos, IFileOperationProgressListener listener,
            int maxRetryTimes);

    /**
     * Takes the operation id that upload put into its AsyncResult.
     */
    void cancelUpload(String operationId);

    /**
     * Same as the full download with maxRetryTimes set to 0.
     */
    default AsyncResult<String> download(String destFullPath, VFile srcFile, long startPos,
                                         IFileOperationProgressListener listener) {
        return download(destFullPath, srcFile, startPos, listener, 0);
    }

    AsyncResult<String> download(String destFullPath, VFile srcFile, long startPos,
                                 IFileOperationProgressListener listener,
                                 int maxRetryTimes);


    /**
     * Takes the operation id that download put into its AsyncResult.
     */
    void cancelDownload(String operationId);

    AsyncResult<List<VFile>> search(SearchParams searchParams);

    AsyncResult<List<VFile>> queryTypeDbPage(QueryParams params);
}
