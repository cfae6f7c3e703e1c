/*
 * Starts one proxy through TestHost with the tightened BASE settings, then connects protocol-47
 * McClient instances from separate loopback addresses to drive Leviathan's connection gate, login
 * gate, frame guard, brand traffic line, keep-alive check and socket fingerprint. Each test reads
 * its outcome from what the client sees (a kick text, a closed channel, a LoginSuccess, KeepAlive
 * or brand message) and from the deny counters kept per reason. The proxy, core, lists and
 * counters are shared by every test, so each test uses its own addresses, and tests that change
 * settings call reload() again in a finally block to return to BASE.
 */
package world.leviathan.platform.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.netty.channel.epoll.Epoll;

import java.util.Arrays;
import java.util.stream.Stream;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.protocol.packet.KeepAlive;
import net.md_5.bungee.protocol.packet.LoginSuccess;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import world.leviathan.Leviathan;

/** 1.8 clients through the stand-in host's listener in direct mode. */
class ConnectionsTest {
    /**
     * Kick text for a first login from an address that is not whitelisted; the same address and
     * name trying again 400 ms later is admitted, as Carl is below.
     */
    private static final String CHALLENGE = "Verifying... please reconnect to join.";
    /**
     * Handed to TestHost.config as pairs: a line as it stands in the bundled file (HostTest finds
     * max-names-per-ip: 4 there), then the line these tests use instead. The tightened values set
     * the timings below: 400 ms sleeps outlast the 300 ms window, a third name from one address is
     * refused, two bad names blacklist an address, a connection that never logs in is closed about
     * 1000 ms in, and a 300-byte frame exceeds 256.
     */
    private static final String[] BASE = {
        "  window-ms: 2000", "  window-ms: 300",
        "  max-names-per-ip: 4", "  max-names-per-ip: 2",
        "  auto-blacklist-threshold: 6", "  auto-blacklist-threshold: 2",
        "    login-deadline-ms: 10000", "    login-deadline-ms: 1000",
        "    max-frame-bytes: 2097152", "    max-frame-bytes: 256",
        "metrics:\n  enabled: true", "metrics:\n  enabled: false"};
    /** Nine one-byte frames, each an id no state knows. */
    private static final byte[] NINE_FRAMES = {1, 0x7f, 1, 0x7f, 1, 0x7f, 1, 0x7f, 1, 0x7f, 1, 0x7f, 1, 0x7f, 1, 0x7f, 1, 0x7f};
    private static BungeeCord proxy;
    private static Leviathan core;

    @BeforeAll
    static void boot() throws Exception {
        TestHost.reset();
        TestHost.config(BASE);
        proxy = BungeeCord.start("127.0.0.1:0");
        core = Leviathan.get();
        // One full login from an address no test uses, waiting up to 5000 ms for its kick, so a
        // connection has gone end to end through the listener and Leviathan before the first
        // test's 2000 ms waits begin.
        try (McClient warmUp = client("127.0.0.250").login("Warm")) {
            warmUp.kick(5000);
        }
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    private static McClient client(String ip) throws InterruptedException {
        return McClient.connect(proxy.listenerAddress(), ip, 47);
    }

    /**
     * Zero when nothing has yet been denied for this reason, so a first check needs no null test.
     */
    private static long denies(String reason) {
        return core.metrics().deniesByReason().getOrDefault(reason, 0L);
    }

    /**
     * BASE always comes first and the changes after it, so reload() with no arguments brings back
     * exactly the BASE settings.
     */
    private static void reload(String... changes) throws Exception {
        TestHost.config(Stream.concat(Arrays.stream(BASE), Arrays.stream(changes)).toArray(String[]::new));
        core.reload();
    }

    @Test
    void connectionGateRefusesBlacklistedThrottledAndPassesWhitelisted() throws Exception {
        core.blacklist().blacklistIp("127.0.0.5", 0L);
        try (McClient blacklisted = client("127.0.0.5")) {
            assertTrue(blacklisted.closed(2000));
        }
        assertEquals(1, denies("BLACKLISTED"));
        try (McClient first = client("127.0.0.21").login("Alice")) {
            assertEquals(CHALLENGE, first.kick(2000));
        }
        // Same address again at once, well inside the 300 ms window, so the throttle message comes
        // back instead of the challenge.
        try (McClient second = client("127.0.0.21").login("Alice")) {
            assertEquals(core.config().msgThrottledIp, second.kick(2000));
        }
        core.whitelist().addIp("127.0.0.6");
        try (McClient whitelisted = client("127.0.0.6").login("Bob")) {
            assertNotNull(whitelisted.expect(LoginSuccess.class, 2000));
        }
        // Two logins a second across all addresses; three logins from new addresses in quick
        // succession exceed it. Each of the three ends closed, whether by a challenge kick or a
        // refusal, which is why the deny count after is checked only as a floor of two.
        reload("  max-logins-per-second: 80", "  max-logins-per-second: 2");
        try (McClient a = client("127.0.0.22").login("Cleo"); McClient b = client("127.0.0.23").login("Cleo");
                McClient c = client("127.0.0.24").login("Cleo")) {
            assertTrue(c.closed(2000) && b.closed(2000) && a.closed(2000));
        } finally {
            reload();
        }
        assertTrue(denies("THROTTLED_GLOBAL") >= 2);
    }

    @Test
    void loginGateChecksNamesChallengesAndAutoBlacklists() throws Exception {
        try (McClient badName = client("127.0.0.31").login("a!")) {
            assertEquals(core.config().msgBadName, badName.kick(2000));
        }
        try (McClient first = client("127.0.0.32").login("Carl")) {
            assertEquals(CHALLENGE, first.kick(2000));
        }
        Thread.sleep(400);
        try (McClient again = client("127.0.0.32").login("Carl")) {
            assertNotNull(again.expect(LoginSuccess.class, 2000));
        }
        Thread.sleep(400);
        // With max-names-per-ip 2, Carl and Dave are the two names this address may use; Erin, the
        // third, gets the name-flood message.
        try (McClient secondName = client("127.0.0.32").login("Dave")) {
            assertNotNull(secondName.expect(LoginSuccess.class, 2000));
        }
        Thread.sleep(400);
        try (McClient thirdName = client("127.0.0.32").login("Erin")) {
            assertEquals(core.config().msgNameFlood, thirdName.kick(2000));
        }
        for (String name : new String[] {"x-1", "x-2"}) {
            Thread.sleep(400);
            try (McClient offender = client("127.0.0.33").login(name)) {
                assertEquals(core.config().msgBadName, offender.kick(2000));
            }
        }
        assertTrue(core.blacklist().isBlacklisted("127.0.0.33", null));
        Thread.sleep(400);
        try (McClient banned = client("127.0.0.33")) {
            assertTrue(banned.closed(2000));
        }
    }

    @Test
    void frameGuardClosesFloodsBigFramesAndSilenceUntilLogin() throws Exception {
        try (McClient flood = client("127.0.0.41")) {
            flood.sendBytes(NINE_FRAMES);
            assertTrue(flood.closed(2000));
        }
        try (McClient big = client("127.0.0.42")) {
            // A 300-byte body is over the 256 max-frame-bytes, so the socket is closed.
            big.sendFrame(0, new byte[300]);
            assertTrue(big.closed(2000));
        }
        try (McClient silent = client("127.0.0.43")) {
            // With the 1000 ms login deadline the socket is still open at 500 ms and closed within
            // a further 1500 ms.
            assertFalse(silent.closed(500));
            assertTrue(silent.closed(1500));
        }
        core.whitelist().addIp("127.0.0.44");
        try (McClient player = client("127.0.0.44").login("Gina")) {
            // The KeepAlive shows the player reached play; the 1200 ms pause then passes the 1000
            // ms login deadline, and the same flood that closed a socket before login now leaves
            // the connection open.
            assertNotNull(player.expect(KeepAlive.class, 2000));
            Thread.sleep(1200);
            player.sendBytes(NINE_FRAMES);
            assertFalse(player.closed(500));
        }
    }

    @Test
    void trafficBrandNamesRatesAndOriginAndRefreshes() throws Exception {
        core.whitelist().addIp("127.0.0.51");
        try (McClient player = client("127.0.0.51").login("Hank")) {
            String pattern = "Leviathan Tx [0-9.]+ [KMG]?i?B/s Rx [0-9.]+ [KMG]?i?B/s <- Leviathan stand-in origin";
            assertTrue(player.brand(2000).matches(pattern));
            long start = System.currentTimeMillis();
            // The second brand message must come more than 1500 ms after the first and show a
            // nonzero Tx rate, so the line is refreshed with measured traffic rather than sent
            // once.
            String refreshed = player.brand(3000);
            assertTrue(refreshed.matches(pattern) && !refreshed.startsWith("Leviathan Tx 0 B/s"), refreshed);
            assertTrue(System.currentTimeMillis() - start > 1500);
        }
    }

    @Test
    void keepAliveCheckKicksWrongEchoOnly() throws Exception {
        core.whitelist().addIp("127.0.0.61");
        core.whitelist().addIp("127.0.0.62");
        try (McClient wrong = client("127.0.0.61").login("Ivan")) {
            // Echoing the id plus one is answered with the kick text below.
            wrong.send(new KeepAlive(wrong.expect(KeepAlive.class, 2000).getRandomId() + 1));
            assertEquals("Invalid keep-alive response.", wrong.kick(2000));
        }
        try (McClient right = client("127.0.0.62").login("Jill")) {
            right.send(new KeepAlive(right.expect(KeepAlive.class, 2000).getRandomId()));
            assertFalse(right.closed(500));
            assertTrue(ProxyServer.getInstance().getPlayers().stream()
                    .anyMatch(p -> p.getName().equals("Jill") && p.getPing() >= 0));
        }
    }

    @Test
    void socketFingerprintClosesLoopbackMss() throws Exception {
        // Without native epoll the test is aborted as skipped, not failed.
        assumeTrue(Epoll.isAvailable());
        // Turns the fingerprint check on outside attack mode as well, so an ordinary loopback
        // connection is checked and closed.
        reload("fingerprint:\n  enabled: true\n  only-during-attack: true",
                "fingerprint:\n  enabled: true\n  only-during-attack: false");
        try (McClient loopback = client("127.0.0.71")) {
            assertTrue(loopback.closed(2000));
        } finally {
            reload();
        }
        assertEquals(1, denies("FINGERPRINT_MSS"));
    }
}
