/*
 * Stand-in for the proxy's channel wrapper (the real host is not part of this project): writes
 * packets, closes, and switches the Minecraft codec's protocol state and version.
 */
package net.md_5.bungee.netty;

import io.netty.channel.Channel;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.protocol.MinecraftDecoder;
import net.md_5.bungee.protocol.MinecraftEncoder;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.packet.Kick;

public final class ChannelWrapper {
    private final Channel ch;

    public ChannelWrapper(Channel ch) {
        this.ch = ch;
    }

    public Channel getHandle() {
        return ch;
    }

    /** Writes and flushes a packet or a raw buffer. */
    public void write(Object packet) {
        // The proxy's wrapper skips writes once it is closed; this one keeps no closed flag and
        // always writes.
        ch.writeAndFlush(packet);
    }

    public void close() {
        ch.close();
    }

    /** Sends the kick, then closes shortly after so it can arrive. */
    public void delayedClose(Kick kick) {
        ch.writeAndFlush(kick);
        ch.eventLoop().schedule(() -> { ch.close(); }, 250, TimeUnit.MILLISECONDS);
    }

    public void setEncodeProtocol(Protocol protocol) {
        ch.pipeline().get(MinecraftEncoder.class).setProtocol(protocol);
    }

    public void setDecodeProtocol(Protocol protocol) {
        ch.pipeline().get(MinecraftDecoder.class).setProtocol(protocol);
    }

    public void setProtocol(Protocol protocol) {
        setDecodeProtocol(protocol);
        setEncodeProtocol(protocol);
    }

    public void setVersion(int protocol) {
        ch.pipeline().get(MinecraftDecoder.class).setProtocolVersion(protocol);
        ch.pipeline().get(MinecraftEncoder.class).setProtocolVersion(protocol);
    }
}
