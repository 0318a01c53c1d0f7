/*
 * A caller gives a Downloader the download and cache paths, the file queue and a Listener, and
 * then hears through Listener callbacks about preparation, per-file progress and completion, and
 * the final outcome: finished, cancelled or failed. Preview files have their own path:
 * startDownloadPreviewFile, followed by onPreviewFileDownloadFinished with the path of the file.
 */
package rensafen.service.receiver.downloader;

import java.util.List;

import rensafen.typedef.receiver.FileQueue;
import rensafen.typedef.xmpp.FileInfo;

/**
 * Fetches the files a sender offers, one after another, into the download folder; previews go to
 * the cache folder.
 */
public interface Downloader {
    interface Listener {
        void onDownloadPrepare(List<FileInfo> fileInfoList);

        void onDownloadStart(int index, String path, long size);

        void onDownloadFinished();

        void onDownloadPerFileFinished();

        void onPreviewFileDownloadFinished(String path);

        void onDownloadCancelled();

        void onDownloadFailed();

        void onDownloadUpdate(int index, long fileFinished, long totalFinished, long speed);
    }

    void startDownload();

    void setDownloadPath(String path);

    void setDownloadCachePath(String path);

    void shouldSaveDownloadTask(boolean save);

    void cancelDownload();

    void setFileQueue(FileQueue queue);

    FileQueue getFileQueue();

    void setListener(Listener listener);

    Listener getListener();

    boolean isDownloading();

    void startDownloadPreviewFile(FileInfo fileInfo);

    String getDownloadPreviewFilePath();

    void finishDownload();
}
