/*
 * Checks that ReputationManager reads saved scores from reputation.dat in its data folder, lowers
 * them by elapsed minutes, prunes spent entries and compares scores with the configured threshold.
 * The test edits the shared config's public fields between assertions, and each later call is
 * expected to see the change.
 */
package world.leviathan.reputation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.leviathan.config.LeviathanConfig;

class ReputationManagerTest {
    private final LeviathanConfig config = new LeviathanConfig(new File("unused.yml"), Logger.getLogger("test"));

    @Test
    void scoresDecayPerMinuteAndCrossTheThreshold(@TempDir Path dir) throws Exception {
        // Writes the header int the loader expects, an entry count of two, then for each entry its
        // address, score and a timestamp four minutes old in epoch millis.
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(dir.resolve("reputation.dat")))) {
            out.writeInt(0x4C455203);
            out.writeInt(2);
            out.writeUTF("10.0.0.1");
            out.writeDouble(50);
            out.writeLong(System.currentTimeMillis() - 4 * 60_000L);
            out.writeUTF("10.0.0.2");
            out.writeDouble(10);
            out.writeLong(System.currentTimeMillis() - 4 * 60_000L);
        }
        ReputationManager reputation = new ReputationManager(config, dir.toFile(), Logger.getLogger("test"));
        reputation.load();
        // A score of 50 read as 30 means 20 points lost over four minutes, 5 per minute under the
        // default settings.
        assertEquals(30, reputation.score("10.0.0.1"), 0.1);
        // The 10-point entry at that rate has decayed to nothing, so prune is expected to drop it
        // and leave one tracked.
        reputation.prune();
        assertEquals(1, reputation.tracked());
        assertFalse(reputation.isOver("10.0.0.1"));
        // 30 + 71 = 101 counts as over, yet 101 is not over a threshold of 101, so isOver must
        // compare strictly.
        reputation.add("10.0.0.1", 71);
        assertTrue(reputation.isOver("10.0.0.1"));
        config.reputationThreshold = 101;
        assertFalse(reputation.isOver("10.0.0.1"));
        config.reputationEnabled = false;
        assertEquals(0, reputation.add("10.0.0.3", 15));
        assertEquals(0, reputation.score("10.0.0.1"));
    }
}
