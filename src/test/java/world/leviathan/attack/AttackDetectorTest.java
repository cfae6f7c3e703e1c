/*
 * Drives the attack detector through simulated seconds, recording connections and then ticking,
 * and checks when it enters and leaves attack mode, what the start and end listeners report, and
 * the hardening switch.
 */
package world.leviathan.attack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import world.leviathan.config.LeviathanConfig;

class AttackDetectorTest {
    private final LeviathanConfig config = new LeviathanConfig(new File("unused.yml"), Logger.getLogger("test"));
    private final AttackDetector attack = new AttackDetector(config);
    private final List<String> events = new ArrayList<>();

    /**
     * One simulated second: n connections, then one tick.
     */
    private void second(int connections) {
        for (int i = 0; i < connections; i++) attack.record();
        attack.tick();
    }

    @Test
    void entersAtTheTriggerAndLeavesAfterAQuietCooldown() throws Exception {
        config.attackTriggerCps = 5;
        config.attackCooldownSeconds = 0;
        attack.onAttackStart(a -> events.add("start " + a.currentCps()));
        attack.onAttackEnd(a -> events.add("end " + a.attackPeakCps()));
        second(4);
        assertFalse(attack.isUnderAttack());
        // Five connections meet the trigger of 5, so the start event reports 5.
        second(5);
        second(9);
        assertTrue(attack.isUnderAttack() && attack.hardened());
        second(1);
        second(6);
        // Quiet ticks alone do not end the attack; after a short sleep, the next quiet tick does,
        // and the end event reports the peak of 9.
        second(0);
        assertTrue(attack.isUnderAttack());
        Thread.sleep(5);
        second(0);
        assertFalse(attack.isUnderAttack());
        assertEquals(List.of("start 5", "end 9"), events);
        // The peak resets to 0 once the attack ends.
        assertEquals(0, attack.attackPeakCps());
        config.hardenOnAttack = false;
        second(7);
        assertFalse(attack.hardened());
    }
}
