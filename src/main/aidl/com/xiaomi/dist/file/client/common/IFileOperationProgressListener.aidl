package com.xiaomi.dist.file.client.common;

// Progress of one upload, download or copy, keyed by the operation id the client chose.
oneway interface IFileOperationProgressListener {
    void onStart(String operationId);

    void onProgress(String operationId, long progress, long total);

    void onFinish(String operationId, int errCode, String errorMsg);
}
