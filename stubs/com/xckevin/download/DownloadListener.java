// Stand-in for the com.xckevin.download library's task callbacks.
package com.xckevin.download;

public interface DownloadListener {
    void onDownloadStart(DownloadTask task);

    void onDownloadResumed(DownloadTask task);

    void onDownloadUpdated(DownloadTask task, long finishedSize, long speed);

    void onDownloadPaused(DownloadTask task);

    void onDownloadSucceed(DownloadTask task);

    void onDownloadCanceled(DownloadTask task);

    void onDownloadRetry(DownloadTask task);

    void onDownloadFailed(DownloadTask task);
}
