// Stand-in for the com.xckevin.download library's task id maker.
package com.xckevin.download;

public interface DownloadTaskIDCreator {
    String createId(DownloadTask task);
}
