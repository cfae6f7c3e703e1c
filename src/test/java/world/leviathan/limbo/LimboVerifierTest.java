/*
 * Feeds LimboVerifier heights, ids and ticks, and checks the verdict it settles on: PASS, PENDING
 * or a FAIL reason. The verifier uses the fixed geometry (a spawn at 68 and a platform at 4, per
 * the class comment) and a timeout of 1000. The fall helper produces a plausible trace, and the
 * failure cases bend one property of such a trace.
 */
package world.leviathan.limbo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The verdicts the physics judge gives a fall from y=68 onto the platform at y=4. */
class LimboVerifierTest {
    private static final LimboGeometry GEOMETRY = LimboGeometry.fixed();

    private static LimboVerifier verifier() {
        return new LimboVerifier(GEOMETRY, 6, 0.05, 4.0, 1000, 0);
    }

    /** Falls under gravity for {@code ticks} ticks (or to the platform) and returns the last y. */
    private static double fall(LimboVerifier verifier, int ticks) {
        // Each tick, speed loses 0.08 and is then scaled by 0.98: the first step gives speed
        // -0.0784 and y 67.9216. The loop stops before a step would reach the platform, so the
        // returned y stays above it.
        double y = GEOMETRY.spawnY();
        double speed = 0;
        verifier.onPosition(y, false);
        for (int i = 0; i < ticks; i++) {
            speed = (speed - 0.08) * 0.98;
            if (y + speed <= GEOMETRY.platformY()) break;
            y += speed;
            verifier.onPosition(y, false);
        }
        return y;
    }

    private static String verdict(LimboVerifier verifier) {
        return verifier.state() == LimboVerifier.State.FAIL ? verifier.failReason() : verifier.state().name();
    }

    @Test
    void gravityFallLandingOnThePlatformPasses() {
        LimboVerifier verifier = verifier();
        // Both ids 1 match the fixed geometry, as the failures with ids 2 and 9 below show.
        verifier.onTeleportConfirm(1);
        verifier.onKeepAlive(1);
        fall(verifier, 1000);
        verifier.onPosition(GEOMETRY.platformY(), true);
        assertEquals("PASS", verdict(verifier));
        // A tick after the pass does not change the verdict.
        verifier.onTick(5000);
        assertEquals("PASS", verdict(verifier));
    }

    @Test
    void implausibleTracesFailWithTheirReason() {
        LimboVerifier jump = verifier();
        // A single drop of 4.5 between samples counts as a teleport.
        jump.onPosition(68, false);
        jump.onPosition(63.5, false);
        assertEquals("teleport", verdict(jump));

        LimboVerifier linear = verifier();
        // Six samples dropping by a constant 0.5 show no acceleration.
        for (int i = 0; i < 6; i++) linear.onPosition(68 - i * 0.5, false);
        assertEquals("linear-descent", verdict(linear));

        LimboVerifier climber = verifier();
        // Five rising samples never fall.
        for (int i = 0; i < 5; i++) climber.onPosition(68 + i, false);
        assertEquals("no-fall", verdict(climber));

        LimboVerifier early = verifier();
        // After three ticks of falling, landing at 67 is too early.
        fall(early, 3);
        early.onPosition(67, true);
        assertEquals("insufficient-physics", verdict(early));

        LimboVerifier short_ = verifier();
        // Twenty ticks leave y far above the platform at 4, so grounding there is the wrong
        // landing.
        short_.onPosition(fall(short_, 20), true);
        assertEquals("wrong-landing", verdict(short_));

        LimboVerifier below = verifier();
        // A sample at 3 lies below the platform at 4.
        below.onPosition(5, false);
        below.onPosition(3, false);
        assertEquals("below-floor", verdict(below));

        LimboVerifier nan = verifier();
        // A NaN height is judged as a teleport.
        nan.onPosition(Double.NaN, false);
        assertEquals("teleport", verdict(nan));
    }

    @Test
    void wrongIdsAndSilenceFailAndTheFirstFailureStands() {
        LimboVerifier teleport = verifier();
        // The bad teleport id fails first; the wrong keep-alive after it does not replace that
        // reason.
        teleport.onTeleportConfirm(2);
        teleport.onKeepAlive(9);
        assertEquals("bad-teleport-id", verdict(teleport));
        LimboVerifier keepAlive = verifier();
        keepAlive.onKeepAlive(2);
        assertEquals("bad-keepalive", verdict(keepAlive));
        LimboVerifier silent = verifier();
        // Exactly 1000 is still within the timeout; 1001 is past it.
        silent.onTick(1000);
        assertEquals("PENDING", verdict(silent));
        silent.onTick(1001);
        assertEquals("timeout", verdict(silent));
    }
}
