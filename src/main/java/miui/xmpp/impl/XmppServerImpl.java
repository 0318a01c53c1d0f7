/*
 * Accepts TCP peers, reads text lines from them and passes each parsed Iq or Message to the
 * XmppServerListener; send writes to a peer named by address and port. start builds the Netty boss
 * and worker groups and binds. Each accepted channel gets a pipeline that frames, decodes and
 * watches idleness before parsing. Channel events on Netty threads fill and empty peers, the only
 * state send reads, so the map is concurrent. stop closes every peer, then the listening channel,
 * then the groups.
 */
package miui.xmpp.impl;

import android.util.Log;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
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
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import miui.utils.CommonMiPhone;
import miui.xmpp.XmppServer;
import miui.xmpp.XmppServerListener;
import miui.xmpp.message.Iq;
import miui.xmpp.message.Message;

/**
 * Netty TCP server speaking the same newline-ended text frames as XmppClientImpl. Each peer is
 * kept by its remote address and port; a peer silent for 20 s (clients ping every 5 s) is
 * dropped. Port 0 listens on a free port, which getListenPort then tells; the address is
 * CommonMiPhone's listen host.
 */
public class XmppServerImpl implements XmppServer {
    private static final String TAG = "XmppServerImpl";

    private final XmppServerListener listener;
    private final int port;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel serverChannel;
    private final Map<String, Channel> peers = new ConcurrentHashMap<>();

    public XmppServerImpl(XmppServerListener listener, int port) {
        this.listener = listener;
        this.port = port;
    }

    private static String key(String address, int port) {
        return String.format(Locale.US, "%s:%d", address, port);
    }

    @Override
    public synchronized boolean start() {
        // A second start while listening returns true without binding again.
        if (serverChannel != null) {
            return true;
        }
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline p = ch.pipeline();
                        // Splits on \n or \r\n and strips the delimiter. A line longer than
                        // MAX_PACKET_LENGTH raises an exception that reaches ServerHandler's
                        // exceptionCaught, which closes the channel.
                        p.addLast(new LineBasedFrameDecoder(XmppConstant.MAX_PACKET_LENGTH));
                        p.addLast(new StringDecoder());
                        // Fires reader idle after 20 seconds without inbound data.
                        // ServerIdleHandler sits after this handler so the IdleStateEvent reaches
                        // it.
                        p.addLast(new IdleStateHandler(20, 0, 0));
                        p.addLast(new ServerIdleHandler());
                        p.addLast(new ServerHandler());
                        // Last in line, so it receives only the lines ServerHandler could parse as
                        // neither Iq nor Message.
                        p.addLast(new PingHandler());
                    }
                });
        String host = CommonMiPhone.getListenHost();
        // A null listen host binds the wildcard address on the given port.
        ChannelFuture future = bootstrap.bind(host == null ? new InetSocketAddress(port)
                : new InetSocketAddress(host, port)).awaitUninterruptibly();
        // On a failed bind the new groups are shut down and cleared, and serverChannel stays null,
        // so start can be tried again.
        if (!future.isSuccess()) {
            if (future.cause() != null) {
                future.cause().printStackTrace();
            }
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            bossGroup = null;
            workerGroup = null;
            return false;
        }
        serverChannel = future.channel();
        Log.d(TAG, "listening on " + getListenPort());
        return true;
    }

    @Override
    public synchronized boolean stop() {
        if (serverChannel == null) {
            return false;
        }
        // Closing each peer fires its channelInactive, so the listener hears onConnectionClosed
        // for it. clear() empties the map whether or not those events have run yet.
        for (Channel c : peers.values()) {
            c.close().awaitUninterruptibly();
        }
        peers.clear();
        serverChannel.close().awaitUninterruptibly();
        serverChannel = null;
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
        return true;
    }

    @Override
    public boolean send(String address, int port, Iq iq) {
        return send(address, port, iq.toString());
    }

    @Override
    public boolean send(String address, int port, Message message) {
        return send(address, port, message.toString());
    }

    @Override
    public boolean send(String address, int port, String message) {
        Log.d(TAG, String.format(Locale.US, "send to %s:%d: %s", address, port, message));
        Channel channel = peers.get(key(address, port));
        // Returns false for an unknown peer or a null message. Otherwise it blocks the caller and
        // returns true only once the write and flush have succeeded.
        if (channel == null || message == null) {
            return false;
        }
        ByteBuf buffer = Unpooled.buffer(message.length());
        buffer.writeBytes(message.getBytes());
        // The newline ends the frame, matching the line decoder on the reading side.
        buffer.writeByte('\n');
        return channel.writeAndFlush(buffer).awaitUninterruptibly().isSuccess();
    }

    @Override
    public synchronized int getListenPort() {
        if (serverChannel == null) {
            return 0;
        }
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    private class ServerIdleHandler extends ChannelDuplexHandler {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // Only the reader-idle timeout is configured, so any IdleStateEvent here means 20 s
            // with no inbound line, pings included.
            if (evt instanceof IdleStateEvent) {
                Log.e(TAG, "reader idle, closing " + ctx.channel().remoteAddress());
                ctx.close();
            }
        }
    }

    /**
     * Turns each line into an Iq, or else a Message, for the listener; other lines (pings) go on
     * to PingHandler.
     */
    private class ServerHandler extends ChannelInboundHandlerAdapter {
        private String address(ChannelHandlerContext ctx) {
            return ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
        }

        private int port(ChannelHandlerContext ctx) {
            return ((InetSocketAddress) ctx.channel().remoteAddress()).getPort();
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            // The peer is registered before the listener is told, so onAccept can already send to
            // it.
            peers.put(key(address(ctx), port(ctx)), ctx.channel());
            listener.onAccept(XmppServerImpl.this, address(ctx), port(ctx));
            super.channelActive(ctx);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // The peer is removed before onConnectionClosed, so a send from that callback returns
            // false.
            peers.remove(key(address(ctx), port(ctx)));
            listener.onConnectionClosed(XmppServerImpl.this, address(ctx), port(ctx));
            super.channelInactive(ctx);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object data) {
            String _data = (String) data;
            Log.d(TAG, "channelRead:" + _data);
            // Each line is tried as an Iq first and only then as a Message, so text that both
            // could parse is delivered as an Iq.
            Iq iq = Iq.create(_data.getBytes());
            if (iq != null) {
                listener.onReceived(XmppServerImpl.this, address(ctx), port(ctx), iq);
            } else {
                Message msg = Message.create(_data.getBytes());
                if (msg != null) {
                    listener.onReceived(XmppServerImpl.this, address(ctx), port(ctx), msg);
                } else {
                    ctx.fireChannelRead(data);
                }
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Any exception in the pipeline, including an over-long line, ends with this peer
            // closed, which then runs channelInactive.
            cause.printStackTrace();
            ctx.close();
        }
    }
}
