package world.leviathan.limbo;

import java.util.Objects;

/**
 * {@link LimboCodec} that replays the {@link PacketDatabase} onto a synthetic
 * channel. Spawning replays the configuration payloads (flow 1) and then the
 * play payloads (flow 0). Keep-alives and teleports are synthesized rather
 * than taken from the database.
 * <p>
 * The handoff is pluggable: {@link #release()} throws until a release hook is
 * supplied, so an unwired integration fails loudly.
 */
public final class RawLimboCodec implements LimboCodec {

    /**
     * Where replayed packets are written.
     */
    public interface Sink {
        void write(byte[] packet);

        void close();
    }

    private final PacketDatabase database;
    private final int protocol;
    private final Sink sink;
    private final Runnable releaser;

    /**
     * @param protocol the client's negotiated protocol version
     * @param releaser hook invoked on {@link #release()}; {@code null} leaves
     *                 the handoff unwired (fail loudly)
     */
    public RawLimboCodec(PacketDatabase database, int protocol, Sink sink, Runnable releaser) {
        this.database = Objects.requireNonNull(database, "database");
        this.protocol = protocol;
        this.sink = Objects.requireNonNull(sink, "sink");
        this.releaser = releaser;
    }

    @Override
    public void spawn(LimboGeometry geometry) {
        // Both flows are verified before the first write, so nothing is sent
        // when either is missing.
        int setupProtocol = setupProtocol();
        // A missing flow throws here before any packet reaches the sink, so the client never gets
        // a partial replay.
        if (setupProtocol < 0) {
            throw new IllegalStateException(
                    "database has no limbo blob for protocol " + protocol);
        }
        // Configuration (flow 1) must precede play (flow 0); swapping the loops sends play packets
        // before configuration is done.
        for (byte[] packet : database.payloads(1, setupProtocol)) {
            sink.write(packet);
        }
        for (byte[] packet : database.payloads(0, protocol)) {
            sink.write(packet);
        }
    }

    // Protocol 769 replays the 768 configuration payloads; the play payloads
    // must match the exact protocol. Returns -1 when either flow is missing.
    private int setupProtocol() {
        // Only protocol 769 is remapped: its configuration flow is read under 768, while the play
        // flow is always looked up under the exact protocol.
        int setupProtocol = protocol == 769 ? 768 : protocol;
        return database.payloads(1, setupProtocol).length != 0
                && database.payloads(0, protocol).length != 0
                        ? setupProtocol : -1;
    }

    @Override
    public void teleport(double x, double y, double z, int teleportId) {
        // Rotation is always sent as 0, 0 and the trailing flag as true.
        sink.write(LimboProtocol.playerPositionAndLook(protocol, x, y, z, 0f, 0f, teleportId, true));
    }

    @Override
    public void keepAlive(long id) {
        sink.write(LimboProtocol.keepAlive(protocol, id));
    }

    @Override
    public void release() {
        // Without a hook the sink is closed before throwing, so an unwired handoff does not leave
        // the channel open.
        if (releaser == null) {
            sink.close();
            throw new UnsupportedOperationException(
                    "No release hook supplied: the platform login flow is not wired to limbo yet");
        }
        try {
            // On success the sink is left open; whatever the hook runs takes over the connection.
            releaser.run();
        } catch (RuntimeException | Error failure) {
            // A failed handoff closes the sink before rethrowing.
            sink.close();
            throw failure;
        }
    }

    @Override
    public void reject(String reason) {
        // The reason is not written to the sink; rejecting only closes it.
        sink.close();
    }

    /**
     * @return the protocol this adapter replays and synthesizes for
     */
    public int protocol() {
        return protocol;
    }
}
