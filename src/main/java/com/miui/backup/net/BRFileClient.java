/*
 * Sends local files over one Netty connection and reports the results through a ClientListener.
 * Each file goes out as a length-prefixed JSON header followed by the file contents.
 * BRFileConnection owns the socket, and its connect and disconnect events are forwarded to the
 * listener. Each write future is mapped to its file, so completion can be reported as success or
 * failure. connect must succeed before send; otherwise send fails at once, and the two-way
 * constructor also adds a receive handler to every channel.
 */
package com.miui.backup.net;

import android.annotation.SuppressLint;
import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.File;
import java.util.WeakHashMap;

public class BRFileClient {

    private static final String TAG = "BRFileClient";

    public static interface ClientListener {
        public void onSendSuccess(File file);
        public void onSendFailure(File file);
        public void onSendProgress(File file, long progress);
        public void onSendConnected();
        public void onSendDisconnected();
    }

    /**
     * Logs any exception raised in the pipeline and closes the channel. The connection's close
     * listener then clears the channel and reports the disconnect.
     */
    private class BRFileSendHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            Log.e(TAG, "Fail to send file", cause);
            ctx.close();
        }
    }

    /**
     * Maps each pending write future to its file, so the shared future listener can tell which
     * file finished. Access is synchronized on the map because futures complete on event-loop
     * threads while send runs on caller threads.
     */
    private WeakHashMap<Future<?>, File> mFileMap = new WeakHashMap<>();
    private final ClientListener mListener;
    private final BRFileConnection mConnection;
    private GenericFutureListener<Future<? super Void>> mFutureListener =
            new GenericFutureListener<Future<? super Void>>() {

        // Runs once per sent file. The entry is removed before notifying, so finished futures do
        // not stay in the map.
        @Override
        public void operationComplete(Future<? super Void> future) throws Exception {
            File file;
            synchronized (mFileMap) {
                file = mFileMap.remove(future);
            }
            if (future.isSuccess()) {
                notifyOnSendSuccess(file);
            } else {
                notifyOnSendFailed(file);
            }
        }
    };

    /**
     * A client whose connection works both ways: it sends files, and files that the server sends
     * back are received and reported to the same listener.
     */
    public BRFileClient(final BRFileChannelListener listener) {
        this(sendListenerOf(listener), listener);
    }

    /**
     * The send side of a two-way channel listener. Connect and disconnect are left to the receive
     * handler, which reports them for the connection.
     */
    static ClientListener sendListenerOf(final BRFileChannelListener listener) {
        return new ClientListener() {
            @Override
            public void onSendSuccess(File file) {
                listener.onSendSuccess(file);
            }

            @Override
            public void onSendFailure(File file) {
                listener.onSendFailure(file);
            }

            @Override
            public void onSendProgress(File file, long progress) {
                listener.onSendProgress(file, progress);
            }

            @Override
            public void onSendConnected() {
            }

            @Override
            public void onSendDisconnected() {
            }
        };
    }

    public BRFileClient(ClientListener listener) {
        this(listener, null);
    }

    /**
     * A null receiveListener gives a send-only client. Otherwise every new channel gets the
     * receive handler after the send handler.
     */
    private BRFileClient(ClientListener listener, final BRFileChannelListener receiveListener) {
        mListener = listener;

        ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                ch.pipeline().addLast(
                        new BRFileSendHandler()
                );
                if (receiveListener != null) {
                    ch.pipeline().addLast(new BRFileReceiveHandler(receiveListener));
                }
            }
        };
        BRFileConnection.ConnectionListener connectionListener = new BRFileConnection.ConnectionListener() {

            @Override
            public void onConnected() {
                notifyOnSendConnected();
            }

            @Override
            public void onDisconnected() {
                notifyOnSendDisconnected();
            }
        };
        mConnection = new BRFileConnection(channelInitializer, connectionListener);
    }

    public boolean connect(String host, int port) {
        return mConnection.connect(host, port);
    }

    @SuppressLint("NewApi")
    public boolean send(final File file, String normalizedPath) {
        Log.i(TAG, "Send file: " + file.getPath());

        // This early check avoids computing the checksum in BRFile.valueOf for a dead connection.
        // It is repeated under the lock because the connection can close in between.
        if (!mConnection.isAlive()) {
            Log.e(TAG, "Fail to send: disconnect");
            notifyOnSendFailed(file);
            return false;
        }

        BRFile brFile = BRFile.valueOf(file);
        if (brFile == null) {
            Log.e(TAG, "Fail to build BRFile: " + file.getPath());
            notifyOnSendFailed(file);
            return false;
        }
        // The header carries the caller's normalized path instead of the absolute local path,
        // while the length and checksum still come from the local file.
        brFile.setPath(normalizedPath);
        String jsonText = brFile.toJson();
        if (jsonText == null) {
            Log.e(TAG, "Fail to send: json is null, " + brFile.getPath());
            notifyOnSendFailed(file);
            return false;
        }

        // Holding the connection's monitor keeps close and other sends out. The header and body of
        // one file are therefore queued back to back, with no other file's bytes in between.
        synchronized (mConnection) {
            if (!mConnection.isAlive()) {
                Log.e(TAG, "Fail to send: disconnect");
                notifyOnSendFailed(file);
                return false;
            }

            Channel channel = mConnection.getChannel();

            // Each frame is a 4-byte big-endian length followed by the UTF-8 JSON. For example, a
            // 60-byte header needs a 64-byte buffer that starts with the int 60.
            byte[] jsonBytes = jsonText.getBytes(CharsetUtil.UTF_8);
            ByteBuf data = channel.alloc().buffer(4 + jsonBytes.length);
            data.writeInt(jsonBytes.length);
            data.writeBytes(jsonBytes);

            BRFileRegion fileRegion = new BRFileRegion(file, 0, file.length());
            fileRegion.setListener(mListener);

            // The header is only queued here, and writeAndFlush of the file region flushes both.
            // Only the region's future is tracked, so reported success means the body write
            // completed.
            channel.write(data);
            ChannelFuture writeFuture = channel.writeAndFlush(fileRegion);
            synchronized (mFileMap) {
                mFileMap.put(writeFuture, file);
            }
            writeFuture.addListener(mFutureListener);
        }
        // True means the write was queued, not finished. The outcome arrives later through the
        // listener.
        return true;
    }

    public void close() {
        Log.i(TAG, "close");
        mConnection.close();
    }

    private void notifyOnSendConnected() {
        if (mListener != null) {
            mListener.onSendConnected();
        }
    }

    private void notifyOnSendDisconnected() {
        if (mListener != null) {
            mListener.onSendDisconnected();
        }
    }

    private void notifyOnSendSuccess(File file) {
        if (mListener != null) {
            mListener.onSendSuccess(file);
        }
    }

    private void notifyOnSendFailed(File file) {
        if (mListener != null) {
            mListener.onSendFailure(file);
        }
    }

}
