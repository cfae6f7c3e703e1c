/*
 * Speaks the Minecraft protocol over Netty as a client, using BungeeCord's decoder and encoder.
 * connect builds the pipeline and binds a chosen loopback source address; login sends the
 * handshake and login start; the inbound handler then moves both codecs through login,
 * configuration and play as the server's packets arrive. Tests take from the one queue with
 * expect, expectRaw, kick and brand, each waiting a bounded time and dropping what does not match,
 * and write with send, sendFrame or sendBytes.
 */
package world.leviathan.platform.bungee;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.MinecraftDecoder;
import net.md_5.bungee.protocol.MinecraftEncoder;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.md_5.bungee.protocol.Varint21FrameDecoder;
import net.md_5.bungee.protocol.packet.FinishConfiguration;
import net.md_5.bungee.protocol.packet.Handshake;
import net.md_5.bungee.protocol.packet.Kick;
import net.md_5.bungee.protocol.packet.LoginAcknowledged;
import net.md_5.bungee.protocol.packet.LoginRequest;
import net.md_5.bungee.protocol.packet.LoginSuccess;
import net.md_5.bungee.protocol.packet.PluginMessage;

/**
 * A Minecraft client for the tests, built from bungeecord-protocol's own codec in client mode.
 * Decoded packets are queued; packets the registry does not know are queued as raw frames.
 */
final class McClient implements AutoCloseable {
    /**
     * One event-loop thread shared by all clients, so every client's I/O and the codec switches in
     * received run on that same thread.
     */
    private static final EventLoopGroup GROUP = new NioEventLoopGroup(1);

    final Channel channel;
    final int version;
    private final BlockingQueue<Object> inbound = new LinkedBlockingQueue<>();

    private McClient(Channel channel, int version) {
        this.channel = channel;
        this.version = version;
    }

    /** Connects from {@code localIp} (any 127.x address) to the proxy. */
    static McClient connect(SocketAddress proxy, String localIp, int version) throws InterruptedException {
        // A holder the handler reads once connect sets it, as the handler is built before the
        // McClient exists.
        McClient[] client = new McClient[1];
        // Binding localIp with port 0 makes the proxy see that address as the source, with a free
        // port; sync waits for the connection.
        Channel channel = new Bootstrap().group(GROUP).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        // Inbound bytes pass the frame decoder, then the packet decoder; outbound
                        // writes run from tail to head, so the encoder writes the packet and
                        // FramePrepender then adds its length. Both codecs start in HANDSHAKE at
                        // the client's version, on the client side.
                        ch.pipeline()
                                .addLast(new Varint21FrameDecoder())
                                .addLast(new MinecraftDecoder(Protocol.HANDSHAKE, false, version))
                                .addLast(BungeeCord.FramePrepender.INSTANCE)
                                .addLast(new MinecraftEncoder(Protocol.HANDSHAKE, false, version))
                                .addLast(new SimpleChannelInboundHandler<PacketWrapper>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, PacketWrapper packet) {
                                        try {
                                            client[0].received(packet);
                                        } finally {
                                            // The raw case is copied into a byte array inside
                                            // received, so releasing the buffer here leaves the
                                            // queued data intact.
                                            packet.trySingleRelease();
                                        }
                                    }

                                    @Override
                                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                        // The limbo's placeholder payloads are bare packet ids that
                                        // the codec cannot decode; they are dropped.
                                    }
                                });
                    }
                })
                .connect(proxy, new InetSocketAddress(localIp, 0)).sync().channel();
        client[0] = new McClient(channel, version);
        return client[0];
    }

    private void received(PacketWrapper packet) {
        if (packet.packet instanceof LoginSuccess) {
            // From 1.20.2 the acknowledgement is encoded while the encoder is still in LOGIN: this
            // runs on the event loop, so the write goes through the pipeline at once, before
            // setProtocol switches.
            if (version >= ProtocolConstants.MINECRAFT_1_20_2) {
                channel.writeAndFlush(new LoginAcknowledged());
                setProtocol(Protocol.CONFIGURATION);
            } else {
                setProtocol(Protocol.GAME);
            }
        } else if (packet.packet instanceof FinishConfiguration) {
            // Echoed while still in configuration, then both codecs switch to play.
            channel.writeAndFlush(new FinishConfiguration());
            setProtocol(Protocol.GAME);
        }
        // Every packet is queued, including the one that caused a switch; a raw frame is copied
        // from a duplicate so the buffer's own reader index is left alone.
        inbound.add(packet.packet != null ? packet.packet : DefinedPacket.toArray(packet.buf.duplicate()));
    }

    void setProtocol(Protocol protocol) {
        channel.pipeline().get(MinecraftDecoder.class).setProtocol(protocol);
        channel.pipeline().get(MinecraftEncoder.class).setProtocol(protocol);
    }

    /** Sends the handshake and the login start for {@code name}. */
    McClient login(String name) throws Exception {
        // Runs on the event loop and waits for it; on a closed channel nothing is sent and the
        // caller's later waits simply time out.
        channel.eventLoop().submit(() -> {
            if (!channel.isActive()) return;
            // The decoder moves to LOGIN before anything is sent so the server's first reply is
            // decoded in that state, while the handshake is still encoded in HANDSHAKE; it is
            // written without a flush and goes out with the login start.
            channel.pipeline().get(MinecraftDecoder.class).setProtocol(Protocol.LOGIN);
            channel.write(new Handshake(version, "localhost", 25565, 2));
            channel.pipeline().get(MinecraftEncoder.class).setProtocol(Protocol.LOGIN);
            // A name-based UUID of "OfflinePlayer:" plus the name, so the same name always gets
            // the same id.
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            channel.writeAndFlush(new LoginRequest(name, null, id));
        }).sync();
        return this;
    }

    /** Writes bytes straight to the socket, before any framing. */
    void sendBytes(byte[] bytes) {
        channel.eventLoop().execute(() -> {
            // Writing from the first handler's context skips every handler after it, so no encoder
            // or length prefix touches the bytes; on an inactive channel they are dropped.
            if (channel.isActive()) channel.pipeline().firstContext().writeAndFlush(Unpooled.wrappedBuffer(bytes));
        });
    }

    /** Writes one frame: a VarInt packet id and the body. */
    void sendFrame(int id, byte[] body) {
        ByteBuf frame = Unpooled.buffer();
        DefinedPacket.writeVarInt(id, frame);
        frame.writeBytes(body);
        // A ByteBuf is not a DefinedPacket, so MinecraftEncoder passes it on unchanged and only
        // FramePrepender adds the length.
        channel.writeAndFlush(frame);
    }

    void send(DefinedPacket packet) {
        channel.writeAndFlush(packet);
    }

    /** The next packet of {@code type}, skipping others; null when none comes in time. */
    <T> T expect(Class<T> type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Items of other types taken meanwhile are lost for good. Each poll waits only for what is
        // left: with 2000 ms given and 1500 ms spent skipping, the next poll waits at most 500 ms;
        // a timed-out poll returns null, which matches no type.
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            Object next = inbound.poll(left, TimeUnit.MILLISECONDS);
            if (type.isInstance(next)) return type.cast(next);
        }
        return null;
    }

    /** The next raw frame (packet id first) whose id is {@code id}; null when none comes in time. */
    byte[] expectRaw(int id, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            // Decoded packets and frames with another id are dropped; the id is read from a
            // wrapped view, so the returned frame still begins with it.
            if (inbound.poll(left, TimeUnit.MILLISECONDS) instanceof byte[] frame
                    && DefinedPacket.readVarInt(Unpooled.wrappedBuffer(frame)) == id) return frame;
        }
        return null;
    }

    /** The plain text of the next kick, or null. */
    String kick(long millis) throws InterruptedException {
        Kick kick = expect(Kick.class, millis);
        return kick == null ? null : BaseComponent.toPlainText(kick.getMessage());
    }

    /** The text of the next brand message, or null. */
    String brand(long millis) throws InterruptedException {
        PluginMessage brand = expect(PluginMessage.class, millis);
        // Takes whichever plugin message comes next, without checking its channel, and reads its
        // data as one protocol string.
        return brand == null ? null : DefinedPacket.readString(Unpooled.wrappedBuffer(brand.getData()));
    }

    boolean closed(long millis) throws InterruptedException {
        return channel.closeFuture().await(millis);
    }

    @Override
    public void close() {
        channel.close();
    }
}
