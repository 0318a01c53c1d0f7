// Stand-in for the com.xckevin.download library's task: one URL fetched into one file.
package com.xckevin.download;

public class DownloadTask {
    private String id;
    private String url;
    private String name;
    private volatile long downloadFinishedSize;
    private volatile long downloadTotalSize;
    private volatile String downloadSavePath;
    volatile boolean cancelled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDownloadFinishedSize() {
        return downloadFinishedSize;
    }

    void setDownloadFinishedSize(long size) {
        this.downloadFinishedSize = size;
    }

    public long getDownloadTotalSize() {
        return downloadTotalSize;
    }

    void setDownloadTotalSize(long size) {
        this.downloadTotalSize = size;
    }

    /** Where the finished file is, once the download succeeded. */
    public String getDownloadSavePath() {
        return downloadSavePath;
    }

    void setDownloadSavePath(String path) {
        this.downloadSavePath = path;
    }
}
