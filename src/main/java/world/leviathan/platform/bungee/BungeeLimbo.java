package world.leviathan.platform.bungee;

import io.netty.util.AttributeKey;

import java.security.SecureRandom;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.netty.HandlerBoss;
import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.packet.LoginSuccess;

import world.leviathan.Leviathan;
import world.leviathan.config.LeviathanConfig;
import world.leviathan.limbo.LimboGeometry;
import world.leviathan.limbo.LimboProtocol;
import world.leviathan.limbo.LimboSession;
import world.leviathan.limbo.LimboVerifier;
import world.leviathan.limbo.PacketDatabase;

/**
 * Installs a {@link BungeeLimboHandler} into a live player channel, replacing
 * Bungee's own pipeline handler.
 */
public final class BungeeLimbo {

    /** Channel attribute: this connection has already entered limbo. */
    public static final AttributeKey<Boolean> DONE = AttributeKey.valueOf("leviathan.limbo.done");
    /** Channel attribute: Leviathan already sent configuration-state LoginSuccess. */
    public static final AttributeKey<Boolean> LOGIN_SUCCESS_SENT =
            AttributeKey.valueOf("leviathan.limbo.login-success-sent");

    private BungeeLimbo() {
    }

    /** True when the engine is booted and configured to verify. */
    public static boolean enabled() {
        // False until the engine is booted, so connections made before boot never enter limbo.
        Leviathan engine = Leviathan.get();
        return engine != null && engine.config().limboEnabled;
    }

    /**
     * Hijacks this connection's pipeline and starts verification in play state.
     *
     * <p>Returns {@code false} without touching the pipeline when limbo is
     * disabled, the connection already entered limbo, or the version is not covered.</p>
     */
    public static boolean begin(InitialHandler pending, UserConnection user) {
        ChannelWrapper channel = user.getCh();
        BungeeLimboHandler handler = install(pending, user, channel);
        if (handler == null) {
            return false;
        }
        handler.startPlay();
        return true;
    }

    /**
     * Installs a limbo session, then sends LoginSuccess and switches the
     * encoder to configuration state.
     */
    public static boolean beginModern(InitialHandler pending, UserConnection user, LoginSuccess success) {
        ChannelWrapper channel = user.getCh();
        BungeeLimboHandler handler = install(pending, user, channel);
        if (handler == null) {
            return false;
        }
        // The flag is set before the write so later code on this channel can see LoginSuccess was
        // already sent.
        channel.getHandle().attr(LOGIN_SUCCESS_SENT).set(Boolean.TRUE);
        channel.write(success);
        // The switch follows the LoginSuccess write, so LoginSuccess is encoded in login state and
        // all later packets in configuration state.
        channel.setEncodeProtocol(Protocol.CONFIGURATION);
        return true;
    }

    private static BungeeLimboHandler install(InitialHandler pending, UserConnection user, ChannelWrapper channel) {
        if (!enabled()) {
            return null;
        }
        // DONE is checked and set on the channel, so a connection enters limbo at most once.
        if (channel.getHandle().attr(DONE).get() != null) {
            return null;   // one handshake number, one outcome
        }
        int protocol = pending.getVersion();
        if (!LimboProtocol.databaseCovers(PacketDatabase.bundled(), protocol)) {
            return null;   // no version data — never stall a login on guesswork
        }
        // No HandlerBoss in the pipeline means there is nothing to replace, so the login goes on
        // normally.
        HandlerBoss boss = channel.getHandle().pipeline().get(HandlerBoss.class);
        if (boss == null) {
            return null;
        }
        // DONE is set only after every refusal check has passed, so a refused connection can still
        // try again.
        channel.getHandle().attr(DONE).set(Boolean.TRUE);

        LeviathanConfig config = Leviathan.get().config();
        LimboGeometry geometry = config.limboRandomizeGeometry
                ? LimboGeometry.random(new SecureRandom())
                : LimboGeometry.fixed();
        LimboVerifier verifier = new LimboVerifier(geometry,
                config.limboMinSamples, config.limboLandEpsilon,
                config.limboMaxFallStep, config.limboTimeoutMs,
                System.currentTimeMillis());

        BungeeLimboCodec codec = new BungeeLimboCodec(channel, protocol,
            () -> channel.getHandle().eventLoop().execute(pending::resumeAfterLimbo));

        LimboSession session = new LimboSession(geometry, verifier, codec);
        BungeeLimboHandler limboHandler = new BungeeLimboHandler(user, session, protocol);

        // From here on every inbound packet goes to the limbo handler instead of Bungee's.
        boss.setHandler(limboHandler);                // swallow the pipeline
        return limboHandler;
    }
}
