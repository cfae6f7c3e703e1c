/*
 * Counts the readable bytes of each ByteBuf passing either way into the channel's TrafficStats,
 * then forwards the message unchanged; other message types pass uncounted. Outbound bytes are
 * counted when the write is queued, before it reaches the socket.
 */
package world.leviathan.traffic;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/** Counts the raw bytes a channel receives and transmits into its {@link TrafficStats}. */
public final class TrafficMeter extends ChannelDuplexHandler {
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof ByteBuf buf) TrafficStats.get(ctx.channel()).receive(buf.readableBytes());
        ctx.fireChannelRead(msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        if (msg instanceof ByteBuf buf) TrafficStats.get(ctx.channel()).transmit(buf.readableBytes());
        ctx.write(msg, promise);
    }
}
