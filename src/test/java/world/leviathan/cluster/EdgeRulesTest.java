/*
 * Checks two edge-node rules through their public calls. EdgeReadiness turns a stream of probe
 * results into a ready flag with hysteresis and reports a reason string. OriginAdmission hands out
 * a fixed number of permits per window, timed by an injected clock that the test advances by hand.
 */
package world.leviathan.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/** Readiness hysteresis and the origin admission window. */
class EdgeRulesTest {
    @Test
    void readinessNeedsTwoProbeSuccessesAndThreeFailures() {
        // A fresh instance reports unconfigured; after configuration, one good probe is still not
        // enough and a second consecutive success is needed.
        EdgeReadiness readiness = new EdgeReadiness();
        assertEquals("unconfigured", readiness.snapshot().reason());
        readiness.setConfigured(true);
        readiness.recordProbe(true);
        assertEquals("origin_unavailable", readiness.snapshot().reason());
        readiness.recordProbe(true);
        assertTrue(readiness.snapshot().ready());
        // Two failures, a success that breaks the streak, then two more failures: there are never
        // three failures in a row, so the node stays ready.
        readiness.recordProbe(false);
        readiness.recordProbe(false);
        readiness.recordProbe(true);
        readiness.recordProbe(false);
        readiness.recordProbe(false);
        assertTrue(readiness.snapshot().ready());
        // This is the third consecutive failure, which drops readiness.
        readiness.recordProbe(false);
        assertEquals("origin_unavailable", readiness.snapshot().reason());
        readiness.recordProbe(true);
        readiness.recordProbe(true);
        // Draining wins over the ready state that the two successes just restored.
        readiness.setDraining(true);
        assertEquals("draining", readiness.snapshot().reason());
        // After close, probes are ignored and the node reports it is not live.
        readiness.close();
        readiness.recordProbe(true);
        assertEquals("stopped", readiness.snapshot().reason());
        assertFalse(readiness.snapshot().live());
    }

    @Test
    void admissionAllowsTheBudgetPerWindowAndOnlyLowers() {
        // The clock starts at zero and moves only when the test adds to it, so the window edge is
        // exact.
        AtomicLong clock = new AtomicLong();
        OriginAdmission admission = new OriginAdmission(2, clock::get);
        assertTrue(admission.tryAcquire() && admission.tryAcquire());
        assertFalse(admission.tryAcquire());
        // 999_999_999 is one tick short of the window, so the budget of 2 is still spent; the next
        // single tick opens a new window.
        clock.addAndGet(999_999_999L);
        assertFalse(admission.tryAcquire());
        clock.addAndGet(1L);
        assertTrue(admission.tryAcquire());
        // One permit was already used in this window, so lowering the budget to 1 leaves none, and
        // raising it afterwards throws.
        admission.updateBudget(1);
        assertFalse(admission.tryAcquire());
        assertThrows(IllegalArgumentException.class, () -> admission.updateBudget(2));
    }
}
