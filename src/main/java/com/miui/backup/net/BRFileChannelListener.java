/*
 * Callbacks for one file channel: connection changes, plus the outcome and byte progress of each
 * file sent (identified by File) and received (identified by BRFile, with a failure code).
 */
package com.miui.backup.net;

import java.io.File;

/**
 * Events of one file channel, for both its sending side (BRFileClient) and its receiving side
 * (BRFileServer and BRFileReceiveHandler).
 */
public interface BRFileChannelListener {
    void onConnected();

    void onDisconnected();

    void onSendSuccess(File file);

    void onSendFailure(File file);

    void onSendProgress(File file, long sentBytes);

    void onReceiveStart(BRFile fileInfo);

    void onReceiveSuccess(BRFile fileInfo);

    void onReceiveFailure(int code, BRFile fileInfo);

    void onReceiveProgress(BRFile fileInfo, long finishedBytes, long totalBytes);
}
