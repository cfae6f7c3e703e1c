/*
 * Checks VerificationManager's reconnect challenge, trust, per-address name counting and
 * keep-alive matching. The verifier keeps the test's config object, so changing a field in place
 * changes its next decision.
 */
package world.leviathan.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import world.leviathan.attack.AttackDetector;
import world.leviathan.config.LeviathanConfig;
import world.leviathan.verify.VerificationManager.Decision;

class VerificationManagerTest {
    private final LeviathanConfig config = new LeviathanConfig(new File("unused.yml"), Logger.getLogger("test"));
    private final VerificationManager verifier = new VerificationManager(config, new AttackDetector(config));

    @Test
    void challengeWindowLapsesAndSettingChangesVoidTrust() throws Exception {
        // The first join from an address is challenged. A retry after the 50 ms window is
        // challenged again, and only a retry inside the window is allowed and trusted.
        config.reconnectWindowMs = 50;
        assertEquals(Decision.CHALLENGE_RECONNECT, verifier.verify("10.0.0.1", "Alice"));
        Thread.sleep(80);
        assertEquals(Decision.CHALLENGE_RECONNECT, verifier.verify("10.0.0.1", "Alice"));
        assertEquals(Decision.ALLOW, verifier.verify("10.0.0.1", "Alice"));
        assertEquals(1, verifier.trustedCount());
        // Installing a copy of the config with a different trust duration through useConfig makes
        // the verifier challenge the address again, even though it was trusted.
        LeviathanConfig changed = config.copy();
        changed.trustDurationMs = 1000;
        verifier.useConfig(() -> changed);
        assertEquals(Decision.CHALLENGE_RECONNECT, verifier.verify("10.0.0.1", "Alice"));
    }

    @Test
    void namesAreCountedPerWindowCaseInsensitively() throws Exception {
        config.maxNamesPerIp = 2;
        config.namesWindowMs = 50;
        config.reconnectChallenge = false;
        // Alice and ALICE count as one name, so Bob is the second name and Carl is the third,
        // which is over the limit of two.
        assertEquals(Decision.ALLOW, verifier.verify("10.0.0.2", "Alice"));
        assertEquals(Decision.ALLOW, verifier.verify("10.0.0.2", "ALICE"));
        assertEquals(Decision.ALLOW, verifier.verify("10.0.0.2", "Bob"));
        assertEquals(Decision.DENY_NAME_FLOOD, verifier.verify("10.0.0.2", "Carl"));
        Thread.sleep(80);
        assertEquals(Decision.ALLOW, verifier.verify("10.0.0.2", "Carl"));
        // A name containing a space is rejected as a bad name no matter how many names have been
        // used.
        assertEquals(Decision.DENY_BAD_NAME, verifier.verify("10.0.0.2", "no spaces"));
    }

    @Test
    void keepAliveExpectationIsConsumedOnce() {
        verifier.expectKeepAlive(7L, 42L);
        assertFalse(verifier.confirmKeepAlive(7L, 41L));
        // The expectation is set again before the matching answer, so the test does not depend on
        // whether a mismatch clears it.
        verifier.expectKeepAlive(7L, 42L);
        assertTrue(verifier.confirmKeepAlive(7L, 42L));
        assertFalse(verifier.confirmKeepAlive(7L, 42L));
        // With the keep-alive check off, expectKeepAlive records nothing, so a matching answer is
        // still not confirmed.
        config.keepAliveCheck = false;
        verifier.expectKeepAlive(8L, 1L);
        assertFalse(verifier.confirmKeepAlive(8L, 1L));
    }
}
