package world.leviathan.limbo;

/**
 * The packet I/O a {@link LimboSession} drives, abstracted so the flow can be tested
 * without a real socket.
 */
public interface LimboCodec {
    /** Send the spawn for the given geometry. */
    void spawn(LimboGeometry geo) throws Exception;

    /** Teleport the client to the given position with the given teleport id. */
    void teleport(double x, double y, double z, int teleportId) throws Exception;

    /** Send a keep-alive with the given id. */
    void keepAlive(long id) throws Exception;

    /** Let the player join the game (the physics check passed). */
    void release() throws Exception;

    /** Disconnect the probe with a reason. */
    void reject(String reason) throws Exception;
}
