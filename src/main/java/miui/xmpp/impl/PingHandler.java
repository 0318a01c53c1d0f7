/*
 * Answers ping frames on a line-decoded channel. Each incoming string is parsed with Ping.create:
 * a PING is echoed back as a PONG with the same id, a PONG is only logged, and anything that does
 * not parse stops here without being passed on. Because the class is marked @Sharable and keeps no
 * per-channel state, one instance may serve several pipelines.
 */
package miui.xmpp.impl;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import miui.xmpp.message.Ping;

@ChannelHandler.Sharable
public class PingHandler extends ChannelInboundHandlerAdapter {
    private static final String TAG = "PingHandler";

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object data) throws Exception {
        // The cast relies on a StringDecoder earlier in the pipeline; any other message type
        // throws ClassCastException.
        String _data = (String) data;
        Ping ping = Ping.create(_data.getBytes());
        if (ping != null) {
            switch (ping.getType()) {
                case PING:
                    Log.d(TAG, "recvPing: " + ping.getId());
                    sendPong(ctx, ping);
                    break;
                case PONG:
                    Log.d(TAG, "recvPong: " + ping.getId());
                    break;
                default:
                    break;
            }
        }
    }

    private void sendPong(ChannelHandlerContext ctx, Ping ping) {
        Log.d(TAG, "sendPong: " + ping.getId());
        // The received Ping is changed in place, so the reply keeps the sender's id.
        ping.setType(Ping.Type.PONG);
        String _data = ping.toString();
        ByteBuf buffer = Unpooled.buffer(_data.length());
        buffer.writeBytes(_data.getBytes());
        // The newline ends the frame, so a line-based decoder on the peer can split it out.
        buffer.writeByte('\n');
        ctx.writeAndFlush(buffer);
    }
}
