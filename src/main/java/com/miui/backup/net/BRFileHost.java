/*
 * Runs a Netty TCP server on one port, with its own boss and worker event loop groups, and
 * installs the supplied initializer on each accepted connection. start binds with a few retries
 * and keeps the bound channel; stop closes it. The channel, the port and both methods are guarded
 * by the instance lock. A close listener frees the event loops whenever the channel closes, for
 * whatever reason, so one host can be started again later.
 */
package com.miui.backup.net;

import android.util.Log;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

public class BRFileHost {

    private static final String TAG = "BRFileHost";

    private static final int RECEIVE_BUFFER_SIZE = 64 * 1024;

    /**
     * The setting that names the address a host listens on; unset, it listens on all of them.
     */
    public static final String BIND_HOST_PROPERTY = "com.miui.backup.net.bind";

    private int mPort;
    private Channel mChannel;
    private ChannelInitializer<SocketChannel> mChannelInitializer;

    public BRFileHost(ChannelInitializer<SocketChannel> initializer) {
        super();
        mChannelInitializer = initializer;
    }

    /**
     * Returns true when the bind succeeds or the host already runs on the same port, and false
     * when every attempt fails; asking for another port while running throws. Each call that binds
     * creates two new event loop groups, which are shut down on failure or when the channel
     * closes.
     */
    public synchronized boolean start(final int port) {
        if (mChannel == null) {
            mPort = port;
            final EventLoopGroup bossGroup = new NioEventLoopGroup();
            final EventLoopGroup workerGroup = new NioEventLoopGroup();

            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .handler(new LoggingHandler(BRFileConstants.NETTY_LOG_LEVEL))
                    .childHandler(mChannelInitializer)
                    .option(ChannelOption.SO_BACKLOG, 8)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childOption(ChannelOption.SO_RCVBUF, RECEIVE_BUFFER_SIZE);

            ChannelFuture f = null;
            // Makes up to MAX_TRY_TIMES (3) bind attempts. An ordinary bind error is retried, but
            // an interrupt ends the whole start at once and frees the event loops.
            for (int i = 0; i < BRFileConstants.MAX_TRY_TIMES; ++i) {
                try {
                    String bindHost = System.getProperty(BIND_HOST_PROPERTY);
                    f = (bindHost == null ? b.bind(port) : b.bind(bindHost, port)).sync();
                } catch (InterruptedException e) {
                    if (BRFileConstants.IS_DEBUG) {
                        Log.w(TAG, "Fail to bind port: " + port, e);
                    } else {
                        Log.w(TAG, "Fail to bind port: " + port);
                    }
                    bossGroup.shutdownGracefully();
                    workerGroup.shutdownGracefully();
                    return false;
                } catch (Exception e) {
                    Log.w(TAG, "Fail to bind port: " + port);
                    continue;
                }
                if (f.isSuccess()) {
                    Log.i(TAG, "Success to bind port: " + port);
                    mChannel = f.channel();
                    break;
                }
            }
            // No attempt bound, so no close listener will ever fire; the groups must be shut down
            // here or they stay alive.
            if (mChannel == null) {
                bossGroup.shutdownGracefully();
                workerGroup.shutdownGracefully();
                return false;
            }
            // Captured so the listener can tell whether the host still holds this channel: after
            // stop() and a new start(), mChannel points to a newer channel, which the old close
            // must not clear.
            final Channel channel = mChannel;
            mChannel.closeFuture().addListener(new GenericFutureListener<Future<? super Void>>() {
                @Override
                public void operationComplete(Future<? super Void> future) throws Exception {
                    bossGroup.shutdownGracefully();
                    workerGroup.shutdownGracefully();
                    synchronized (BRFileHost.this) {
                        if (mChannel == channel) {
                            stop();
                        }
                    }
                }
            });
            return true;
        } else if (mPort != port){
            throw new IllegalStateException("Try to start a active host with different port");
        } else {
            Log.w(TAG, "Server has started");
            return true;
        }
    }

    /**
     * Closing runs asynchronously, but mChannel is cleared at once so isAlive turns false and a
     * following start can bind again; the close listener frees the event loops later.
     */
    public synchronized void stop() {
        if (mChannel != null) {
            mChannel.close();
            mChannel = null;
        }
    }

    public synchronized boolean isAlive() {
        return mChannel != null;
    }

    public synchronized int getPort() {
        return mPort;
    }

}
