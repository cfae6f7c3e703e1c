/*
 * Boots the proxy after TestHost.reset with no setting changes and checks what Leviathan does on
 * its own at start and through its admin command. The first test compares the seeded leviathan.yml
 * with the bundled resource, looks for the edition log line, connects to the listener and fetches
 * the metrics endpoint. The second sends admin commands through TestHost.command, comparing whole
 * replies and the resulting blacklist, whitelist and config state, then edits the file on disk to
 * see one reload accepted and another rejected.
 */
package world.leviathan.platform.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.md_5.bungee.BungeeCord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import world.leviathan.Leviathan;

/** The stand-in host boots Leviathan in an empty folder and runs its admin command. */
class HostTest {
    /**
     * Initialised when the class loads, before boot runs, so lines logged while the proxy starts
     * are captured.
     */
    private static final List<String> logged = TestHost.captureLog();
    private static BungeeCord proxy;

    @BeforeAll
    static void boot() throws Exception {
        TestHost.reset();
        proxy = BungeeCord.start("127.0.0.1:0");
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    @Test
    void bootSeedsConfigLogsEditionAndServes() throws Exception {
        // The seeded file must equal the bundled resource exactly, both read as UTF-8.
        try (InputStream bundled = getClass().getResourceAsStream("/leviathan.yml")) {
            assertEquals(new String(bundled.readAllBytes(), StandardCharsets.UTF_8),
                    Files.readString(Path.of("leviathan/leviathan.yml")));
        }
        assertTrue(logged.contains("[Leviathan] Free Trial edition. Protection is active."), logged.toString());
        try (Socket client = new Socket()) {
            client.connect(proxy.listenerAddress(), 2000);
        }
        // Port 9091 is fixed, unlike the listener's free port; the trailing space in the check
        // below matches the metric name followed directly by its value.
        HttpResponse<String> metrics = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:9091/metrics")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, metrics.statusCode());
        assertTrue(metrics.body().contains("leviathan_connections_total "), metrics.body());
    }

    @Test
    void adminCommandAnswersEverySubcommand() throws Exception {
        Leviathan core = Leviathan.get();
        assertTrue(TestHost.command("leviathan status").contains("Edition: Free Trial"));
        // Replies are compared whole, each ending in a newline.
        assertEquals("Permanently blacklisted 203.0.113.9.\n", TestHost.command("leviathan blacklist add 203.0.113.9"));
        assertTrue(core.blacklist().isBlacklisted("203.0.113.9", null));
        assertEquals("Invalid IP: nonsense\n", TestHost.command("leviathan blacklist add nonsense"));
        // lev is accepted as a shorter alias of leviathan.
        assertEquals("Removed 203.0.113.9 from blacklist.\n", TestHost.command("lev blacklist remove 203.0.113.9"));
        assertEquals("203.0.113.9 was not blacklisted.\n", TestHost.command("leviathan blacklist remove 203.0.113.9"));
        assertEquals("Whitelisted username Steve.\n", TestHost.command("leviathan whitelist name Steve"));
        assertEquals("Whitelisted IP 198.51.100.7.\n", TestHost.command("leviathan whitelist ip 198.51.100.7"));
        assertTrue(core.whitelist().isWhitelisted("198.51.100.7", "steve"));
        assertEquals("Removed Steve from whitelist.\n", TestHost.command("leviathan whitelist remove Steve"));
        TestHost.command("leviathan blacklist add 203.0.113.10");
        assertEquals("Cleared 1 blacklist entr(ies).\n", TestHost.command("leviathan clearblacklist"));
        assertEquals("Cluster mode is disabled.\n", TestHost.command("leviathan drain on"));
        assertEquals("Cluster mode is disabled.\n", TestHost.command("leviathan policy status"));
        assertTrue(TestHost.command("leviathan").startsWith("── Leviathan ──"));
        assertTrue(TestHost.command("antibot nonsense").contains("/leviathan blacklist <add|remove> <ip>"));

        Path file = Path.of("leviathan/leviathan.yml");
        String original = Files.readString(file);
        // An edit on disk plus reload takes max-names-per-ip from 4 to 2.
        Files.writeString(file, original.replace("max-names-per-ip: 4", "max-names-per-ip: 2"));
        assertEquals("Configuration reloaded.\n", TestHost.command("leviathan reload"));
        assertEquals(2, core.config().maxNamesPerIp);
        // Switches the listener to proxy-protocol mode with a trusted range and drops the old
        // empty trusted-cidrs line; reload refuses this, and maxNamesPerIp stays at the 2 from the
        // previous reload.
        Files.writeString(file, original.replace("mode: direct", "mode: proxy-protocol\n  trusted-cidrs: [127.0.0.1/32]")
                .replace("  trusted-cidrs: []\n", ""));
        assertTrue(TestHost.command("leviathan reload").startsWith("Reload rejected; previous configuration retained."));
        assertEquals(2, core.config().maxNamesPerIp);
        // Puts the file back as it was seeded.
        Files.writeString(file, original);
    }
}
