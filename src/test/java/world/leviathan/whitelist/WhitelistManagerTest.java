/*
 * Checks that WhitelistManager reads prefixed entries from whitelist.txt and writes its entries
 * back after a change.
 */
package world.leviathan.whitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WhitelistManagerTest {
    @Test
    void readsPrefixedLinesAndWritesThemBack(@TempDir Path dir) throws Exception {
        // The file has a comment, an ip entry padded with spaces, a mixed-case name, a host entry
        // and a blank line.
        Files.writeString(dir.resolve("whitelist.txt"), "# staff\n  ip: 10.0.0.1 \nname:Steve\nhost:example.org\n\n");
        WhitelistManager whitelist = new WhitelistManager(dir.toFile(), Logger.getLogger("test"));
        whitelist.load();
        assertTrue(whitelist.isWhitelisted("10.0.0.1", null));
        assertTrue(whitelist.isWhitelisted(null, "STEVE"));
        assertFalse(whitelist.isWhitelisted("example.org", null));
        assertTrue(whitelist.remove("steve"));
        assertFalse(whitelist.remove("steve"));
        whitelist.addUsername("Alex");
        // The rewritten file keeps only the ip entry and the new name in lower case, so the
        // comment, the blank line and the host entry are gone.
        assertEquals(List.of("ip:10.0.0.1", "name:alex"), Files.readAllLines(dir.resolve("whitelist.txt")));
    }
}
