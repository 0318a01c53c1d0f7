/*
 * Owns one client socket channel to a host and port, opened through a Netty Bootstrap with
 * keep-alive and a 64 KB send buffer. connect makes up to three attempts, keeps the first channel
 * that connects, and reports onConnected. When that channel later closes, its close listener
 * clears it and reports onDisconnected. State changes are synchronized on this object, and isAlive
 * only means that a channel is held.
 */
package com.miui.backup.net;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

public class BRFileConnection {
    private static final String TAG = "BRFileConnection";
    private static final int SEND_BUFFER_SIZE = 64 * 1024;

    public static interface ConnectionListener {
        public void onConnected();
        public void onDisconnected();
    }

    private Channel mChannel;
    private ChannelInitializer<SocketChannel> mChannelInitializer;
    private ConnectionListener mListener;
    private String mHost;
    private int mPort;

    public BRFileConnection(ChannelInitializer<SocketChannel> channelInitializer,
            ConnectionListener listener) {
        mChannelInitializer = channelInitializer;
        mListener = listener;
    }

    /**
     * Connecting again to the same host and port while connected only logs a warning and returns
     * true. A different target while connected throws IllegalStateException. Each new attempt gets
     * its own event loop group, which is shut down on failure or after the channel closes.
     */
    public synchronized boolean connect(String host, int port) {
        if (mChannel == null) {
            mHost = host;
            mPort = port;

            EventLoopGroup workerGroup = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(workerGroup);
            bootstrap.channel(NioSocketChannel.class);
            bootstrap.handler(new LoggingHandler(BRFileConstants.NETTY_LOG_LEVEL));
            bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
            bootstrap.option(ChannelOption.SO_SNDBUF, SEND_BUFFER_SIZE);
            bootstrap.handler(mChannelInitializer);

            // An InterruptedException aborts at once. Any other exception, or a future that did
            // not succeed, moves on to the next of the three attempts.
            for (int i = 0; i < 3; ++i) {
                ChannelFuture future;
                try {
                    future = bootstrap.connect(host, port).sync(); // 连接服务端channel
                } catch (InterruptedException e) {
                    Log.w(TAG, "Fail to connect " + host + ":" + port, e);
                    workerGroup.shutdownGracefully();
                    return false;
                } catch (Exception e) {
                    Log.w(TAG, "Fail to connect " + host + ":" + port, e);
                    // retry
                    continue;
                }
                if (future.isSuccess()) {
                    Log.i(TAG, "Success to connect " + host + ":" + port);
                    final Channel channel = future.channel();
                    mChannel = channel;
                    mChannel.closeFuture().addListener(new GenericFutureListener<Future<? super Void>>() {
                        @Override
                        public void operationComplete(Future<? super Void> future)
                                throws Exception {
                            Log.i(TAG, "Client has disconnected");
                            workerGroup.shutdownGracefully();
                            // Checking under the lock keeps a late close event from an old channel
                            // from clearing a newer channel set by a later connect. If mChannel is
                            // already null because close() ran first, the disconnect is still
                            // reported.
                            synchronized (BRFileConnection.this) {
                                if (mChannel != null && mChannel != channel) {
                                    return;
                                }
                                close();
                            }
                            // Called after the lock is released, so listener code runs without
                            // holding this object's monitor.
                            notifyOnDisconnected();
                        }
                    });
                    notifyOnConnected();
                    break;
                }
            }
            if (mChannel == null) {
                workerGroup.shutdownGracefully();
                return false;
            }
        } else if (mHost != null && mHost.equals(host) && mPort == port) {
            Log.w(TAG, "Try to connect a connected host " + host + ":" + port);
        } else {
            throw new IllegalStateException("Try to connect " + mHost + ":" + mPort
                    + " in a active connection");
        }

        return true;
    }

    /**
     * Clears mChannel right away, so isAlive turns false before the asynchronous close completes.
     * The close listener then finds mChannel null and still reports the disconnect.
     */
    public synchronized void close() {
        if (mChannel != null) {
            Log.i(TAG, "Close");
            mChannel.close();
            mChannel = null;
        }
    }

    public synchronized boolean isAlive() {
        return mChannel != null;
    }

    public synchronized Channel getChannel() {
        return mChannel;
    }

    private void notifyOnConnected() {
        if (mListener != null) {
            mListener.onConnected();
        }
    }

    private void notifyOnDisconnected() {
        if (mListener != null) {
            mListener.onDisconnected();
        }
    }

}
