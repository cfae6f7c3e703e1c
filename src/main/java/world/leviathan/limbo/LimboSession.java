package world.leviathan.limbo;

/**
 * Glues the pure flow (verifier + geometry) to the packet side (codec).
 *
 * <p>Call {@link #start()} to send the spawn, then feed every serverbound position,
 * teleport-confirm and keep-alive plus periodic ticks. The session fires exactly one terminal
 * action:
 * <ul>
 *   <li>{@link LimboVerifier.State#PASS}: release the player ({@link LimboCodec#release()});</li>
 *   <li>{@link LimboVerifier.State#FAIL}: disconnect with the reason ({@link LimboCodec#reject}).</li>
 * </ul>
 */
public final class LimboSession {
    /**
     * The session takes the geometry, verifier and codec as given and adds no null checks.
     */
    private final LimboGeometry geometry;
    private final LimboVerifier verifier;
    private final LimboCodec codec;
    private boolean started;
    private boolean finished;

    public LimboSession(final LimboGeometry geometry, final LimboVerifier verifier, final LimboCodec codec) {
        this.geometry = geometry;
        this.verifier = verifier;
        this.codec = codec;
    }

    /** Send spawn, teleport and keep-alive. Runs at most once. */
    public void start() {
        if (started || finished) {
            return;
        }
        // Set before any send, so a start that throws is never retried.
        started = true;

        try {
            // The order matters: the spawn first, then the teleport into it, then the keep-alive
            // the client must echo.
            codec.spawn(geometry);
            codec.teleport(geometry.spawnX(), geometry.spawnY(), geometry.spawnZ(), geometry.teleportId());
            codec.keepAlive(geometry.keepAliveId());
        } catch (final Exception e) {
            // A failed send during setup ends the session.
            fail("limbo-setup-error");
        }
    }

    public void onPosition(final double y, final boolean onGround) {
        if (finished) {
            return;
        }
        // Every handler forwards to the verifier first and then settles, so a verdict acts on the
        // packet that caused it.
        verifier.onPosition(y, onGround);
        settle();
    }

    public void onTeleportConfirm(final int id) {
        if (finished) {
            return;
        }
        verifier.onTeleportConfirm(id);
        settle();
    }

    public void onKeepAlive(final long id) {
        if (finished) {
            return;
        }
        verifier.onKeepAlive(id);
        settle();
    }

    /**
     * Ticks are the only way a client that goes silent is failed, by timeout.
     */
    public void onTick(final long nowMs) {
        if (finished) {
            return;
        }
        verifier.onTick(nowMs);
        settle();
    }

    /** Act on the verifier's terminal verdict, exactly once. */
    private void settle() {
        if (finished) {
            return;
        }
        // PENDING does nothing, so a session can stay open until a tick times it out.
        switch (verifier.state()) {
            case PASS -> finish(true, null);
            case FAIL -> finish(false, verifier.failReason());
            // Not terminal; more input is needed.
            default -> { /* PENDING: keep waiting */ }
        }
    }

    /**
     * Sets finished before calling the codec, so a reentrant or failing call cannot fire a second
     * terminal action.
     */
    private void finish(final boolean pass, final String reason) {
        if (finished) {
            return;
        }
        finished = true;

        try {
            if (pass) {
                codec.release();
            } else {
                // A FAIL verdict always carries a reason from the verifier; the fallback only
                // covers a null.
                codec.reject(reason == null ? "verification-failed" : reason);
            }
        } catch (final Exception e) {
            // The verdict stands even if its wire action fails; try to reject instead.
            try {
                // Even a successful verdict whose release failed ends in a reject, so the client
                // is never left half-admitted.
                codec.reject(pass ? "release-error" : "reject-error");
            } catch (final Exception ignored) {
                // Nothing more to do here.
            }
        }
    }

    /** Failure raised by the session itself (a send that failed). */
    private void fail(final String reason) {
        // A setup failure leaves the verifier PENDING, so state() and failReason() do not show
        // this reject reason.
        if (finished) {
            return;
        }
        finished = true;

        try {
            codec.reject(reason);
        } catch (final Exception ignored) {
            // Nothing more to do here.
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public LimboVerifier.State state() {
        return verifier.state();
    }

    public String failReason() {
        return verifier.failReason();
    }
}
