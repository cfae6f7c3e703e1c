package world.leviathan.limbo;

import java.util.Objects;

/**
 * The physics judge: a small, pure state machine that turns the stream of serverbound positions
 * a preflight client produces into a pass/fail verdict, with no I/O.
 *
 * <p>A trace is accepted only if it descends, shows enough accelerating samples, does not climb
 * repeatedly, does not jump down further than {@code maxFallStep} in one step, does not descend at
 * a constant rate for too long, and lands on the platform within {@code landEpsilon}. Traces that
 * never land are caught by the timeout.
 */
public final class LimboVerifier {
    /** dy above this counts as upward movement. */
    private static final double UP_EPSILON = 0.001;

    /** dy below this is "clearly accelerating" for the acceleration check. */
    private static final double MIN_ACCEL_STEP = 0.05;

    /** dy differing by no more than this counts as the same linear run. */
    private static final double LINEAR_TOLERANCE = 0.01;

    /** Consecutive near-identical downward steps that count as a linear descent. */
    private static final int LINEAR_RUN_LIMIT = 4;

    /** Upward deltas tolerated before the trace is failed. */
    private static final int MAX_UPWARD_IGNORES = 3;

    /** Distance below the platform a position may read before it counts as below the floor. */
    private static final double FLOOR_BREACH_MARGIN = 0.5;

    /**
     * The verifier keeps the geometry as given; its fields are only read.
     */
    private final LimboGeometry geo;             // This probe's fall.
    private final int minSamples;              // Accelerating samples required before landing.
    private final double landEpsilon;          // Landing tolerance around platformY.
    private final double maxFallStep;          // A larger downward delta-y than this = teleport.
    private final long timeoutMs;              // No-movement (no-fall / stall) is only caught by time.
    private final long startMs;

    public enum State { PENDING, PASS, FAIL }

    private State state = State.PENDING;
    private String failReason;

    // Trace state.
    private boolean hasPrev;
    private double prevY;
    private boolean hasPrevDy;
    private double prevDy;
    private int acceleratingSamples;          // Samples where the descent was clearly accelerating.
    private int upwardIgnores;                // Upward deltas seen so far.
    private int linearRun;                    // Consecutive descents at (near-)identical speed.

    public LimboVerifier(final LimboGeometry geo,
                         final int minSamples,
                         final double landEpsilon,
                         final double maxFallStep,
                         final long timeoutMs,
                         final long startMs) {
        // Zero is allowed for minSamples and landEpsilon; maxFallStep must be strictly positive,
        // or every descent would count as a teleport.
        this.geo = Objects.requireNonNull(geo, "geo");
        if (minSamples < 0) {
            throw new IllegalArgumentException("minSamples must be >= 0");
        }
        if (landEpsilon < 0 || Double.isNaN(landEpsilon)) {
            throw new IllegalArgumentException("landEpsilon must be >= 0");
        }
        if (maxFallStep <= 0 || Double.isNaN(maxFallStep)) {
            throw new IllegalArgumentException("maxFallStep must be > 0");
        }
        if (timeoutMs < 0) {
            throw new IllegalArgumentException("timeoutMs must be >= 0");
        }

        this.minSamples = minSamples;
        this.landEpsilon = landEpsilon;
        this.maxFallStep = maxFallStep;
        this.timeoutMs = timeoutMs;
        this.startMs = startMs;
    }

    /** The client confirmed a teleport; the id must match this probe's. */
    public void onTeleportConfirm(final int id) {
        if (isTerminal()) {
            return;
        }

        if (id != geo.teleportId()) {
            fail("bad-teleport-id");
        }
    }

    /** The client echoed a keep-alive id; it must match this probe's. */
    public void onKeepAlive(final long id) {
        if (isTerminal()) {
            return;
        }

        if (id != geo.keepAliveId()) {
            fail("bad-keepalive");
        }
    }

    /** Feed one serverbound position. */
    public void onPosition(final double y, final boolean onGround) {
        if (isTerminal()) {
            return;
        }

        // Caught first, since NaN fails every comparison below and would slip through the checks.
        if (Double.isNaN(y) || Double.isInfinite(y)) {
            fail("teleport"); // a non-finite position is not physics
            return;
        }

        // First sample establishes the baseline.
        if (!hasPrev) {
            hasPrev = true;
            prevY = y;
            return;
        }

        // Negative dy means falling; Y grows upward.
        final double dy = y - prevY;

        // An in-place sample that is not grounded carries no information; do not poison the
        // trend with a zero step.
        if (dy == 0 && !onGround) {
            return;
        }

        // Upward movement is tolerated a few times, then the trace fails.
        if (dy > UP_EPSILON) {
            upwardIgnores++;
            // The fourth climb fails the trace; three are forgiven.
            if (upwardIgnores > MAX_UPWARD_IGNORES) {
                fail("no-fall");
                return;
            }

            // Upward ticks reset the baseline and the linear run.
            prevY = y;
            hasPrevDy = false;
            linearRun = 0;
            return;
        }

        // A single downward step larger than maxFallStep is a position that was set rather than
        // fallen to.
        if (dy < -maxFallStep) {
            fail("teleport");
            return;
        }

        // Count clearly accelerating steps and detect a constant-rate descent.
        if (dy < 0) {
            // Example: a step of -0.10 after -0.08 counts; one of -0.03 does not, being too small.
            if (hasPrevDy && dy < prevDy && dy < -MIN_ACCEL_STEP) {
                acceleratingSamples++;
            }

            // A run of (near-)identical descents is the linear signature.
            if (hasPrevDy && prevDy < 0 && Math.abs(dy - prevDy) <= LINEAR_TOLERANCE) {
                linearRun++;
            } else {
                // Any non-matching descent starts a fresh run of length 1.
                linearRun = 1;
            }

            if (linearRun >= LINEAR_RUN_LIMIT) {
                fail("linear-descent");
                return;
            }
        }

        // A position clearly below the platform cannot have been reached by falling onto it.
        if (y < geo.platformY() - FLOOR_BREACH_MARGIN) {
            fail("below-floor");
            return;
        }

        if (onGround) {
            // Landed: judge the physics seen so far and the landing height.
            if (acceleratingSamples < minSamples) {
                fail("insufficient-physics");
            } else if (Math.abs(y - geo.platformY()) <= landEpsilon) {
                state = State.PASS;
            } else {
                fail("wrong-landing");
            }
            return;
        }

        // Reached only for airborne descents and grounded zero steps; this is where the trend
        // advances.
        prevY = y;
        prevDy = dy;
        hasPrevDy = true;
    }

    /** Enforce the hard time ceiling; call periodically regardless of packet arrival. */
    public void onTick(final long nowMs) {
        if (isTerminal()) {
            return;
        }

        // no-fall (no movement) and airborne stall (never landing) are only caught by timeout.
        if (nowMs - startMs > timeoutMs) {
            fail("timeout");
        }
    }

    public State state() {
        return state;
    }

    public String failReason() {
        return failReason;
    }

    public int acceleratingSamples() {
        return acceleratingSamples;
    }

    public LimboGeometry geometry() {
        return geo;
    }

    private boolean isTerminal() {
        return state != State.PENDING;
    }

    private void fail(final String reason) {
        if (isTerminal()) {
            // First failure wins; later samples cannot rewrite the verdict.
            return; // first failure wins; later samples cannot rewrite the verdict.
        }

        state = State.FAIL;
        failReason = reason;
    }

    @Override
    public String toString() {
        return "LimboVerifier{state=" + state
                + (failReason != null ? ", reason=" + failReason : "")
                + ", accel=" + acceleratingSamples
                + ", prevY=" + (hasPrev ? Double.toString(prevY) : "n/a")
                + '}';
    }
}
