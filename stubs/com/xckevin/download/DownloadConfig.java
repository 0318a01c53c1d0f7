// Stand-in for the com.xckevin.download library's settings: folders, thread count, id maker.
package com.xckevin.download;

import android.content.Context;

public class DownloadConfig {
    final String downloadSavePath;
    final String downloadSaveCachePath;
    final boolean shouldSaveDownloadTask;
    final int maxDownloadThread;
    final DownloadTaskIDCreator idCreator;

    private DownloadConfig(Builder b) {
        downloadSavePath = b.downloadSavePath;
        downloadSaveCachePath = b.downloadSaveCachePath;
        shouldSaveDownloadTask = b.shouldSaveDownloadTask;
        maxDownloadThread = b.maxDownloadThread;
        idCreator = b.idCreator;
    }

    public static class Builder {
        private String downloadSavePath;
        private String downloadSaveCachePath;
        private boolean shouldSaveDownloadTask;
        private int maxDownloadThread = 1;
        private DownloadTaskIDCreator idCreator;

        public Builder(Context context) {
        }

        public Builder setDownloadSavePath(String path) {
            this.downloadSavePath = path;
            return this;
        }

        public Builder setDownloadSaveCachePath(String path) {
            this.downloadSaveCachePath = path;
            return this;
        }

        public Builder setShouldSaveDownloadTask(boolean save) {
            this.shouldSaveDownloadTask = save;
            return this;
        }

        public Builder setMaxDownloadThread(int count) {
            this.maxDownloadThread = count;
            return this;
        }

        public Builder setDownloadTaskIDCreator(DownloadTaskIDCreator creator) {
            this.idCreator = creator;
            return this;
        }

        public DownloadConfig build() {
            return new DownloadConfig(this);
        }
    }
}
