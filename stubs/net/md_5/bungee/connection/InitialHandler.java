/*
 * Stand-in for the proxy's login handler (the real host is not part of this project): an offline
 * login with no encryption or compression, run through the proxy's PreLogin and Login events and
 * the limbo hand-off, that ends at a stand-in origin instead of a backend server.
 */
package net.md_5.bungee.connection;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.netty.HandlerBoss;
import net.md_5.bungee.netty.PacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.md_5.bungee.protocol.data.Property;
import net.md_5.bungee.protocol.packet.Handshake;
import net.md_5.bungee.protocol.packet.KeepAlive;
import net.md_5.bungee.protocol.packet.Kick;
import net.md_5.bungee.protocol.packet.LoginAcknowledged;
import net.md_5.bungee.protocol.packet.LoginRequest;
import net.md_5.bungee.protocol.packet.LoginSuccess;
import net.md_5.bungee.protocol.packet.PluginMessage;

import world.leviathan.Leviathan;
import world.leviathan.netty.ConnectionGate;
import world.leviathan.netty.ConnectionIdentity;
import world.leviathan.netty.LeviathanFrameGuard;
import world.leviathan.platform.bungee.BungeeLimbo;

public final class InitialHandler extends PacketHandler implements PendingConnection {
    /** The brand the stand-in origin announces once a player has joined. */
    public static final String ORIGIN_BRAND = "Leviathan stand-in origin";

    private static final AtomicLong CONNECTION_IDS = new AtomicLong();

    private enum State { HANDSHAKE, LOGIN, EVENTS, AWAIT_ACK, LIMBO, JOINED }

    private final BungeeCord bungee;
    private final long connectionId = CONNECTION_IDS.incrementAndGet();
    private ChannelWrapper ch;
    private State state = State.HANDSHAKE;
    private Handshake handshake;
    private String name;
    private UserConnection user;
    private long keepAliveId;
    private long keepAliveSentNanos;

    public InitialHandler(BungeeCord bungee) {
        this.bungee = bungee;
    }

    @Override
    public void connected(ChannelWrapper channel) {
        this.ch = channel;
    }

    @Override
    public void handle(Handshake handshake) {
        int intent = handshake.getRequestedProtocol();
        // Status requests (intent 1) are simply closed here, while BungeeCord's handler answers
        // server-list pings; only the login and transfer intents go on to the login stage.
        if (state != State.HANDSHAKE || (intent != 2 && intent != 3)
                || !ProtocolConstants.SUPPORTED_VERSION_IDS.contains(handshake.getProtocolVersion())) {
            ch.close();
            return;
        }
        this.handshake = handshake;
        ch.setVersion(handshake.getProtocolVersion());
        ch.setProtocol(Protocol.LOGIN);
        state = State.LOGIN;
    }

    @Override
    public void handle(LoginRequest request) {
        if (state != State.LOGIN) {
            ch.close();
            return;
        }
        state = State.EVENTS;
        name = request.getData();
        // Goes from PreLoginEvent straight to LoginEvent with no encryption request or session
        // check, both of which BungeeCord runs between the two events in online mode.
        bungee.getPluginManager().callEvent(new PreLoginEvent(this, (preLogin, error) -> {
            if (preLogin.isCancelled()) {
                disconnect(preLogin.getReason());
                return;
            }
            bungee.getPluginManager().callEvent(new LoginEvent(this, (login, loginError) -> {
                if (login.isCancelled()) {
                    disconnect(login.getReason());
                    return;
                }
                ch.getHandle().eventLoop().execute(this::join);
            }));
        }));
    }

    private void join() {
        if (!ch.getHandle().isActive()) return;
        UUID uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        user = new UserConnection(ch, name, uniqueId, this);
        // The login is accepted: the frame guard's login limits end here, and the limbo judges the rest.
        ch.getHandle().attr(LeviathanFrameGuard.PASSED).set(Boolean.TRUE);
        bungee.addConnection(user);
        // No SetCompression packet is sent before LoginSuccess, unlike BungeeCord when a
        // compression threshold is configured.
        LoginSuccess success = new LoginSuccess(uniqueId, name, new Property[0]);
        state = State.LIMBO;
        if (getVersion() >= ProtocolConstants.MINECRAFT_1_20_2) {
            if (!BungeeLimbo.beginModern(this, user, success)) {
                state = State.AWAIT_ACK;
                ch.write(success);
                ch.setEncodeProtocol(Protocol.CONFIGURATION);
            }
        } else {
            ch.write(success);
            ch.setProtocol(Protocol.GAME);
            if (!BungeeLimbo.begin(this, user)) finish();
        }
    }

    @Override
    public void handle(LoginAcknowledged acknowledged) {
        if (state == State.AWAIT_ACK) finish();
    }

    /** The limbo's release hook: takes the connection back and lets the player join. */
    public void resumeAfterLimbo() {
        ch.getHandle().pipeline().get(HandlerBoss.class).setHandler(this);
        finish();
    }

    /**
     * Where BungeeCord would connect the player to a backend server, this sends its own brand
     * message and a single keep-alive, and the player stays on this connection.
     */
    private void finish() {
        Channel channel = ch.getHandle();
        Leviathan core = Leviathan.get();
        ConnectionGate.Result origin = core.gate().reserveOrigin(channel);
        if (!origin.allowed()) {
            disconnect(origin.kickReason());
            return;
        }
        state = State.JOINED;
        ByteBuf brand = Unpooled.buffer();
        DefinedPacket.writeString(ORIGIN_BRAND, brand);
        String tag = getVersion() >= ProtocolConstants.MINECRAFT_1_13 ? "minecraft:brand" : "MC|Brand";
        ch.write(new PluginMessage(tag, DefinedPacket.toArray(brand), false));
        brand.release();
        keepAliveId = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
        keepAliveSentNanos = System.nanoTime();
        core.verifier().expectKeepAlive(connectionId, keepAliveId);
        ch.write(new KeepAlive(keepAliveId));
    }

    @Override
    public void handle(KeepAlive keepAlive) {
        if (state != State.JOINED) return;
        Leviathan core = Leviathan.get();
        boolean confirmed = core.verifier().confirmKeepAlive(connectionId, keepAlive.getRandomId());
        if (core.config().keepAliveCheck && !confirmed) {
            disconnect("Invalid keep-alive response.");
            return;
        }
        if (keepAlive.getRandomId() == keepAliveId) {
            user.setPing((int) ((System.nanoTime() - keepAliveSentNanos) / 1_000_000L));
        }
    }

    @Override
    public void disconnected(ChannelWrapper channel) {
        Leviathan core = Leviathan.get();
        if (core != null) core.verifier().forget(connectionId);
        if (user != null) bungee.removeConnection(user);
    }

    @Override
    public void exception(Throwable throwable) {
        ch.close();
    }

    @Override
    public int getVersion() {
        return handshake == null ? -1 : handshake.getProtocolVersion();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SocketAddress getSocketAddress() {
        return ConnectionIdentity.require(ch.getHandle()).player();
    }

    @Override
    public InetSocketAddress getAddress() {
        return (InetSocketAddress) getSocketAddress();
    }

    @Override
    public boolean isConnected() {
        return ch.getHandle().isActive();
    }

    @Override
    public void disconnect(String reason) {
        disconnect(new TextComponent(reason));
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        disconnect(new TextComponent(reason));
    }

    @Override
    public void disconnect(BaseComponent reason) {
        ch.delayedClose(new Kick(reason == null ? new TextComponent("Disconnected") : reason));
    }

    @Override
    public String toString() {
        return "[" + name + "|" + ch.getHandle().remoteAddress() + "] <-> InitialHandler";
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not part of the stand-in proxy");
    }

    /**
     * Each of these throws in this stub, while in BungeeCord they return the handshake's virtual
     * host, the listener, the player's UUID, the online-mode flag and so on.
     */
    @Override public InetSocketAddress getVirtualHost() { throw unsupported(); }
    @Override public ListenerInfo getListener() { throw unsupported(); }
    @Override public String getUUID() { throw unsupported(); }
    @Override public void setUniqueId(UUID uuid) { throw unsupported(); }
    @Override public void setOnlineMode(boolean onlineMode) { throw unsupported(); }
    @Override public UUID getUniqueId() { throw unsupported(); }
    @Override public boolean isOnlineMode() { throw unsupported(); }
    @Override public boolean isLegacy() { throw unsupported(); }
    @Override public boolean isTransferred() { throw unsupported(); }
    @Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { throw unsupported(); }
    @Override public CompletableFuture<byte[]> sendData(String channel, byte[] data) { throw unsupported(); }
    @Override public net.md_5.bungee.api.connection.Connection.Unsafe unsafe() { throw unsupported(); }
}
