/*
 * Stand-in for the proxy's last inbound handler (the real host is not part of this project): hands
 * each decoded packet to the current PacketHandler, which can be swapped at any time.
 */
package net.md_5.bungee.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.haproxy.HAProxyMessage;

import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.Protocol;

public final class HandlerBoss extends ChannelInboundHandlerAdapter {
    private ChannelWrapper channel;
    private PacketHandler handler;

    public HandlerBoss(PacketHandler handler) {
        this.handler = handler;
    }

    public void setHandler(PacketHandler handler) {
        this.handler = handler;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        channel = new ChannelWrapper(ctx.channel());
        handler.connected(channel);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (channel != null) handler.disconnected(channel);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // An HAProxy header is only released here, whereas BungeeCord's HandlerBoss uses it to set
        // the connection's remote address to the proxied client's address.
        if (msg instanceof HAProxyMessage proxyMessage) {
            proxyMessage.release();
            return;
        }
        if (!(msg instanceof PacketWrapper packet)) return;
        try {
            if (packet.packet != null) {
                Protocol next = packet.packet.nextProtocol();
                if (next != null) channel.setDecodeProtocol(next);
            }
            if (handler.shouldHandle(packet)) {
                if (packet.packet != null) packet.packet.handle(handler);
                handler.handle(packet);
            }
        } finally {
            packet.trySingleRelease();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        try {
            handler.exception(cause);
        } finally {
            ctx.close();
        }
    }
}
