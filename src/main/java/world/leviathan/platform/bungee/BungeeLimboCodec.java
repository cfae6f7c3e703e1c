package world.leviathan.platform.bungee;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.packet.Kick;

import world.leviathan.limbo.LimboCodec;
import world.leviathan.limbo.LimboGeometry;
import world.leviathan.limbo.PacketDatabase;
import world.leviathan.limbo.RawLimboCodec;

/**
 * BungeeCord encoding for a limbo session — a raw adapter.
 *
 * <p>The packet encoding lives in {@link RawLimboCodec}, fed by the bundled
 * packet database. This class only copies each payload into the channel and
 * kicks rejected clients with a Bungee {@link Kick} packet.</p>
 */
public final class BungeeLimboCodec implements LimboCodec {

    private final RawLimboCodec delegate;
    private final ChannelWrapper channel;

    /**
     * Adapts RawLimboCodec to a Bungee channel; release runs once verification succeeds.
     */
    public BungeeLimboCodec(ChannelWrapper channel, int protocol, Runnable release) {
        this.channel = channel;
        this.delegate = new RawLimboCodec(PacketDatabase.bundled(), protocol, new RawLimboCodec.Sink() {
            @Override
            public void write(byte[] packetBody) {
                // The payload is copied, so the caller's array may be reused after write returns.
                ByteBuf buf = Unpooled.copiedBuffer(packetBody);
                if (!channel.getHandle().isActive()) {
                    buf.release();     // raced with a disconnect — nothing owns it yet
                    return;
                }
                // The channel takes ownership of the buffer and releases it once written.
                channel.write(buf);
            }

            @Override
            public void close() {
                channel.close();
            }
        }, release);
    }

    @Override
    public void spawn(LimboGeometry geometry) {
        delegate.spawn(geometry);
    }

    @Override
    public void teleport(double x, double y, double z, int teleportId) {
        delegate.teleport(x, y, z, teleportId);
    }

    @Override
    public void keepAlive(long id) {
        delegate.keepAlive(id);
    }

    @Override
    public void release() {
        delegate.release();
    }

    @Override
    public void reject(String reason) {
        // DelayedClose keeps the connection up long enough for the kick to
        // actually arrive before the pipeline closes.
        String text = reason == null || reason.isBlank() ? "verification-failed" : reason;
        channel.delayedClose(new Kick(new TextComponent(text)));
    }

    /** The wire protocol this session encodes for. */
    public int protocol() {
        return delegate.protocol();
    }
}
