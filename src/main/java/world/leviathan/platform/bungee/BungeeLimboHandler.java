/*
 * Stands in for the proxy's packet handler while a player is held in limbo, driving a LimboSession
 * from inbound packets and a 250 ms tick. On the configuration path, LoginAcknowledged is answered
 * with bundled packet groups chosen by protocol version. The encoder is then switched to game
 * state, and FinishConfiguration calls startPlay. In play, keep-alives and raw position and
 * teleport-ack packets go to the session. After each one, settle logs the outcome once and stops
 * the tick when the session finishes. A disconnect or an exception also sets done and cancels the
 * tick.
 */
package world.leviathan.platform.bungee;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.netty.PacketHandler;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.packet.FinishConfiguration;
import net.md_5.bungee.protocol.packet.KeepAlive;
import net.md_5.bungee.protocol.packet.LoginAcknowledged;

import world.leviathan.limbo.LimboProtocol;
import world.leviathan.limbo.LimboSession;
import world.leviathan.limbo.PacketDatabase;

/**
 * Packet handler installed in place of Bungee's own while a connection is in
 * limbo; it swallows all inbound packets and feeds the relevant ones to the
 * {@link LimboSession}.
 *
 * <p>All methods run inside the player's event loop — both {@code PacketHandler}
 * callbacks and the ticks scheduled on that loop — so {@link LimboSession}'s
 * single-threaded contract holds unchanged.</p>
 */
public final class BungeeLimboHandler extends PacketHandler {

    private final UserConnection user;
    private final LimboSession session;
    private final int version;

    /**
     * Stays false until startPlay runs and decides whether handle treats packets as configuration
     * or play.
     */
    private boolean play;
    /**
     * Ensures the LoginAcknowledged reply is sent only once.
     */
    private boolean bridgeSent;
    /**
     * Set when the session finishes or the channel goes away, so a tick that was already queued
     * does nothing.
     */
    private boolean done;
    /**
     * Ensures the outcome is logged once, even though settle runs after every event.
     */
    private boolean logged;
    private ScheduledFuture<?> tick;

    BungeeLimboHandler(UserConnection user, LimboSession session, int version) {
        this.user = user;
        this.session = session;
        this.version = version;
    }

    private ChannelWrapper channel() {
        return user.getCh();
    }

    // ── lifecycle ──────────────────────────────────────────────────────────

    /** Enters play state: schedules ticks and starts the session. */
    void startPlay() {
        play = true;
        // The tick is scheduled on the channel's own event loop, so it never runs alongside the
        // packet callbacks; the first run comes 250 ms after start.
        tick = channel().getHandle().eventLoop().scheduleAtFixedRate(() -> {
            if (done) {
                return;   // tick already queued when the session ended
            }
            session.onTick(System.currentTimeMillis());
            settle();
        }, 250, 250, TimeUnit.MILLISECONDS);
        // The tick exists before start, so a session that finishes inside start is settled right
        // away and the tick is cancelled.
        session.start();
        settle();
    }

    private void settle() {
        if (session.isFinished() && !logged) {
            logged = true;
            ProxyServer.getInstance().getLogger().log(Level.INFO,
                "[Leviathan] limbo {0} for {1}: {2}",
                new Object[]{session.state(), user.getName(),
                    session.failReason() == null ? "ok" : session.failReason()});
        }
        if (session.isFinished()) {
            done = true;
            if (tick != null) {
                // cancel(false) does not interrupt a tick that is already running; the done flag
                // covers that run.
                tick.cancel(false);
                tick = null;
            }
        }
    }

    // ── inbound packets ────────────────────────────────────────────────────

    @Override
    public boolean shouldHandle(PacketWrapper packet) {
        return true;   // swallow everything while in limbo
    }

    @Override
    public void handle(PacketWrapper packet) throws Exception {
        if (!play) {
            handleConfiguration(packet);
            return;
        }
        if (packet.packet instanceof KeepAlive keepAlive) {
            session.onKeepAlive(keepAlive.getRandomId());
            settle();
            return;
        }
        // Position/teleport-ack are not in Bungee's registry, so they arrive as
        // raw (packet == null, protocol GAME, buf intact) passthroughs.
        if (packet.packet == null && packet.protocol == Protocol.GAME && packet.buf != null) {
            handleUnknownPlay(packet.buf);
            settle();
        }
    }

    private void handleConfiguration(PacketWrapper packet) {
        if (packet.packet instanceof LoginAcknowledged && !bridgeSent) {
            bridgeSent = true;
            // From version 766 on, group 8 is sent and encoding stays in configuration until a raw
            // packet with id 7 arrives, which then triggers group 5. Below 766, group 5 is sent
            // and the encoder switches to game state at once.
            if (version >= 766) {
                sendGroup(8);
            } else {
                sendGroup(5);
                channel().setEncodeProtocol(Protocol.GAME);
            }
            return;
        }
        if (version >= 766 && packet.packet == null
                && packet.protocol == Protocol.CONFIGURATION && packet.buf != null) {
            // A duplicate is read so that reading the id leaves the original buffer's reader index
            // unchanged.
            ByteBuf copy = packet.buf.duplicate();
            int id = DefinedPacket.readVarInt(copy);
            if (id == 7) {
                sendGroup(5);
                channel().setEncodeProtocol(Protocol.GAME);
            }
            return;
        }
        if (packet.packet instanceof FinishConfiguration) {
            // Configuration finished: enter play.
            startPlay();
        }
    }

    private void sendGroup(int group) {
        // Each payload is copied into a fresh buffer, so the bundled database arrays are never
        // handed to the channel.
        for (byte[] payload : PacketDatabase.bundled().payloads(group, version)) {
            channel().write(Unpooled.copiedBuffer(payload));
        }
    }

    private void handleUnknownPlay(ByteBuf buf) {
        ByteBuf copy = buf.duplicate();
        int id = DefinedPacket.readVarInt(copy);
        // After the id, the body is read as three doubles for x, y and z, then the on-ground flag.
        // Only y and the flag go to the session, and the position-and-look form adds yaw and pitch
        // floats before the flag.
        if (id == LimboProtocol.serverboundPlayerPosition(version)) {
            copy.readDouble();                     // x
            double y = copy.readDouble();
            copy.readDouble();                     // z
            session.onPosition(y, copy.readBoolean());
        } else if (id == LimboProtocol.serverboundPlayerPositionAndLook(version)) {
            copy.readDouble();                     // x
            double y = copy.readDouble();
            copy.readDouble();                     // z
            copy.readFloat();                      // yaw
            copy.readFloat();                      // pitch
            session.onPosition(y, copy.readBoolean());
        } else if (id == LimboProtocol.serverboundTeleportAck(version)) {
            // The teleport id follows the packet id as a VarInt.
            session.onTeleportConfirm(DefinedPacket.readVarInt(copy));
        }
        // anything else: still discarded — the handler swallows all inbound
    }

    // ── teardown ───────────────────────────────────────────────────────────

    @Override
    public void disconnected(ChannelWrapper channel) {
        // Marks the handler done so that a tick already queued on the loop does nothing.
        done = true;
        if (tick != null) {
            tick.cancel(false);
            tick = null;
        }
    }

    @Override
    public void exception(Throwable throwable) {
        done = true;
        if (tick != null) {
            tick.cancel(false);
            tick = null;
        }
    }

    @Override
    public String toString() {
        return "LeviathanLimbo[" + user.getName() + "]";
    }
}
