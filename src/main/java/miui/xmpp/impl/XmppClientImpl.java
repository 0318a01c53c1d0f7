/*
 * Netty-based TCP client that exchanges newline-terminated text frames. Each connect builds a
 * fresh event loop group and pipeline, blocks for up to the timeout, and sets connected only on
 * success; disconnect closes the channel, waits for the close and shuts the group down. Inbound
 * lines pass through framing, string decoding, idle detection and the heartbeat, then reach
 * ClientHandler, which hands IQ and Message frames to the listener and forwards everything else to
 * PingHandler. The connected flag is guarded by this instance's monitor, which the event-loop
 * callbacks share.
 */
package miui.xmpp.impl;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.Locale;

import miui.xmpp.XmppClient;
import miui.xmpp.XmppClientListener;
import miui.xmpp.message.Iq;
import miui.xmpp.message.Message;
import miui.xmpp.message.Ping;

public class XmppClientImpl implements XmppClient {
    private static final String TAG = "XmppClientImpl";
    /**
     * Replaced on each connect made while not connected; it is shut down on a failed connect, on
     * disconnect, or when the channel goes inactive.
     */
    private EventLoopGroup group;
    private Bootstrap bootstrap;
    /**
     * Holds the latest connect attempt; send and ClientHandler reach the live channel through it,
     * so send needs a prior connect.
     */
    private ChannelFuture future;
    /**
     * Guarded by this; it is set only after a successful connect and cleared by disconnect or by
     * channelInactive on the current channel.
     */
    private boolean connected = false;
    private XmppClientListener listener = null;

    public XmppClientImpl(XmppClientListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean connect(String address, int port, int timeout) {
        Log.d(TAG, String.format(Locale.US, "connect: %s:%d %d", address, port, timeout));
        boolean ret = false;
        // A second connect while already connected does nothing and returns false.
        if (!this.connected) {
            this.group = new NioEventLoopGroup();
            this.bootstrap = new Bootstrap();
            this.bootstrap.group(this.group).channel(NioSocketChannel.class)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeout)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) throws Exception {
                            ChannelPipeline p = ch.pipeline();
                            // Splits frames at newlines; a line over MAX_PACKET_LENGTH raises an
                            // exception, which ClientHandler.exceptionCaught handles by closing
                            // the channel.
                            p.addLast(new LineBasedFrameDecoder(XmppConstant.MAX_PACKET_LENGTH));
                            p.addLast(new StringDecoder());
                            // Signals reader idle after 20 seconds without reads and writer idle
                            // after 5 seconds without writes, both of which ClientHeartbeatHandler
                            // acts on.
                            p.addLast(new IdleStateHandler(20, 5, 0));
                            p.addLast(new ClientHeartbeatHandler());
                            // ClientHandler must come before PingHandler, because only frames it
                            // cannot parse as an Iq or a Message are passed on to PingHandler.
                            p.addLast(new ClientHandler());
                            p.addLast(new PingHandler());
                        }
                    });
            this.future = this.bootstrap.connect(address, port);
            // Waits for at most timeout milliseconds, the same value given to the connect timeout
            // option above.
            this.future.awaitUninterruptibly(timeout);
            assert this.future.isDone();
            // If the wait ends before the attempt completes, the future is neither cancelled nor
            // successful and its cause is null, so connected stays false.
            if (!this.future.isCancelled()) {
                if (!this.future.isSuccess()) {
                    if (this.future.cause() != null) {
                        this.future.cause().printStackTrace();
                    }
                } else {
                    this.connected = true;
                }
            }
            if (!this.connected) {
                // Releases the threads of the group created for a failed attempt, since nothing
                // else would shut it down.
                this.group.shutdownGracefully();
            }
            ret = this.connected;
        }
        return ret;
    }

    @Override
    public synchronized boolean disconnect() {
        Log.d(TAG, "disconnect");
        boolean ret = false;
        // Returns false when not connected; otherwise it closes the channel, waits for the close,
        // and shuts the group down in the finally block even if interrupted.
        if (this.connected) {
            try {
                // Closing also fires ClientHandler.channelInactive, so the listener's onDisconnect
                // is called for an explicit disconnect too.
                this.future.channel().close();
                this.future.channel().closeFuture().sync();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                this.group.shutdownGracefully();
            }
            ret = true;
            this.connected = false;
        }
        return ret;
    }

    public synchronized boolean isConnected() {
        return this.connected;
    }

    @Override
    public String getSelfIp() {
        return null;
    }

    @Override
    public boolean send(Iq iq) {
        return send(iq.toString());
    }

    @Override
    public boolean send(Message message) {
        return send(message.toString());
    }

    @Override
    public boolean send(String message) {
        Log.d(TAG, "send: " + message);
        boolean result = false;
        // A null message returns false without writing anything.
        if (message != null) {
            // The initial capacity is the char count; the buffer grows when the encoded bytes
            // outnumber the chars, as with non-ASCII text.
            ByteBuf buffer = Unpooled.buffer(message.length());
            buffer.writeBytes(message.getBytes());
            // The trailing newline lets the peer's line decoder frame the message.
            buffer.writeByte('\n');
            ChannelFuture writeFuture = this.future.channel().writeAndFlush(buffer);
            // The event-loop thread must not block, so there only a write that already failed counts.
            if (!writeFuture.channel().eventLoop().inEventLoop()) {
                writeFuture.awaitUninterruptibly();
            }
            // A cancelled write returns false, while a write still pending, possible only on the
            // event-loop thread, returns true.
            if (!writeFuture.isCancelled()) {
                if (writeFuture.isDone() && !writeFuture.isSuccess()) {
                    writeFuture.cause().printStackTrace();
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    // Disconnects when nothing was read for a while and pings when nothing was written.
    private class ClientHeartbeatHandler extends ChannelDuplexHandler {
        private static final String TAG = "HeartbeatHandler";
        /**
         * Counts up per handler instance, and each connect builds a new pipeline, so ping ids
         * restart at 0 for every connection.
         */
        private int id = 0;

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // Other user events stop here and are not passed further along the pipeline.
            if (evt instanceof IdleStateEvent) {
                IdleStateEvent e = (IdleStateEvent) evt;
                Log.e(TAG, "event: " + e.state());
                switch (e.state()) {
                    // A peer that answers the 5-second pings keeps resetting this 20-second timer;
                    // after 20 seconds with no inbound frame the channel is closed, which fires
                    // channelInactive.
                    case READER_IDLE:
                        ctx.close();
                        break;
                    case WRITER_IDLE:
                        sendPing(ctx);
                        break;
                    default:
                        break;
                }
            }
        }

        private void sendPing(ChannelHandlerContext ctx) {
            // The post-increment sends ids "0", "1", "2" and so on as strings.
            Ping ping = new Ping(Ping.Type.PING, Integer.toString(this.id++));
            Log.i(TAG, "sendPing: " + ping.getId());
            String data = ping.toString();
            ByteBuf buffer = Unpooled.buffer(data.length());
            buffer.writeBytes(data.getBytes());
            buffer.writeByte('\n');
            ctx.writeAndFlush(buffer);
        }
    }

    /**
     * Parses each decoded line, trying Iq first and then Message, and delivers the result to the
     * listener on the event-loop thread.
     */
    public class ClientHandler extends ChannelInboundHandlerAdapter {
        public ClientHandler() {
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            Log.d(TAG, "channelInactive");
            synchronized (XmppClientImpl.this) {
                // Only the channel of the latest connect clears the flag, so an older channel
                // closing after a reconnect cannot mark the new connection as down.
                if (future.channel() == ctx.channel()) {
                    connected = false;
                }
            }
            // Shuts down the group this channel's event loop belongs to, then notifies the
            // listener outside the lock on every close, including idle timeouts and errors.
            ctx.channel().eventLoop().parent().shutdownGracefully();
            listener.onDisconnect(XmppClientImpl.this);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object data) {
            InetSocketAddress address = (InetSocketAddress) ctx.channel().remoteAddress();
            String _data = (String) data;
            Log.d(TAG, "channelRead:" + _data);
            Iq iq = Iq.create(_data.getBytes());
            if (iq != null) {
                listener.onReceived(XmppClientImpl.this, iq);
            } else {
                Message msg = Message.create(_data.getBytes());
                if (msg != null) {
                    listener.onReceived(XmppClientImpl.this, msg);
                } else {
                    // Frames that are neither an Iq nor a Message, such as pings and pongs, go on
                    // to PingHandler.
                    ctx.fireChannelRead(data);
                }
            }
        }

        @Override
        public void channelReadComplete(ChannelHandlerContext ctx) {
            // Flushes any writes queued while this batch of reads was handled.
            ctx.flush();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Any exception in the pipeline, an overlong frame included, closes the connection and
            // so triggers channelInactive.
            cause.printStackTrace();
            ctx.close();
        }
    }
}
