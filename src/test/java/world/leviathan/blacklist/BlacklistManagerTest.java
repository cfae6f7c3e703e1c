/*
 * Checks blacklist expiry, persistence and the auto-blacklist counter against a temporary folder.
 * Temporary and permanent IP entries and a username are saved, reloaded and compared; a file of
 * arbitrary bytes loads as empty; and turning blacklisting off in the config stops matches at
 * once.
 */
package world.leviathan.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.leviathan.config.LeviathanConfig;

class BlacklistManagerTest {
    private final LeviathanConfig config = new LeviathanConfig(new File("unused.yml"), Logger.getLogger("test"));

    @Test
    void temporaryEntriesExpireAndSurviveOnlyWhileValid(@TempDir Path dir) throws Exception {
        BlacklistManager blacklist = new BlacklistManager(config, dir.toFile(), Logger.getLogger("test"));
        // A 100 ms entry; the 0 duration on the next line survives the reload, so 0 means no
        // expiry.
        blacklist.blacklistIp("10.0.0.1", 100);
        blacklist.blacklistIp("10.0.0.2", 0);
        blacklist.blacklistUsername("Grief");
        // Username matching ignores case.
        assertTrue(blacklist.isBlacklisted("10.0.0.1", null) && blacklist.isBlacklisted(null, "GRIEF"));
        blacklist.save();
        Thread.sleep(150);
        assertFalse(blacklist.isBlacklisted("10.0.0.1", null));
        BlacklistManager reloaded = new BlacklistManager(config, dir.toFile(), Logger.getLogger("test"));
        reloaded.load();
        // The save happened before the 100 ms entry expired, so load itself drops it, leaving the
        // permanent IP and the username.
        assertEquals(2, reloaded.size());
        assertTrue(reloaded.isBlacklisted("10.0.0.2", null) && reloaded.isBlacklisted("9.9.9.9", "grief"));
        // Eight arbitrary bytes are not a valid blacklist file, so the load yields nothing.
        Files.write(dir.resolve("blacklist.dat"), new byte[] {1, 2, 3, 4, 0, 0, 0, 0});
        BlacklistManager foreign = new BlacklistManager(config, dir.toFile(), Logger.getLogger("test"));
        foreign.load();
        assertEquals(0, foreign.size());
        // The config flag is read on each lookup, so entries already loaded stop matching.
        config.blacklistEnabled = false;
        assertFalse(reloaded.isBlacklisted("10.0.0.2", null));
    }

    @Test
    void failuresAutoBlacklistWithinTheWindowOnly() throws Exception {
        config.autoBlacklistThreshold = 3;
        config.autoWindowMs = 100;
        config.autoDurationMs = 0;
        BlacklistManager blacklist = new BlacklistManager(config, new File("unused"), Logger.getLogger("test"));
        // Two failures then a pause longer than the 100 ms window: they fall out of the count, and
        // only the third of the new run blacklists.
        assertFalse(blacklist.recordFailure("10.0.0.1"));
        assertFalse(blacklist.recordFailure("10.0.0.1"));
        Thread.sleep(150);
        assertFalse(blacklist.recordFailure("10.0.0.1"));
        assertFalse(blacklist.recordFailure("10.0.0.1"));
        assertTrue(blacklist.recordFailure("10.0.0.1"));
        assertTrue(blacklist.isBlacklisted("10.0.0.1", null));
        blacklist.removeIp("10.0.0.1");
        // Removing the IP also resets its failure count, so one more failure does not blacklist it
        // again.
        assertFalse(blacklist.recordFailure("10.0.0.1"));
    }
}
