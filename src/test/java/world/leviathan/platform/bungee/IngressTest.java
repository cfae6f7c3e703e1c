package world.leviathan.platform.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.protocol.packet.LoginSuccess;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import world.leviathan.Leviathan;
import world.leviathan.netty.CidrMatcher;

/** The listener behind a trusted upstream that sends PROXY v1 and v2 headers. */
class IngressTest {
    private static BungeeCord proxy;
    private static Leviathan core;

    @BeforeAll
    static void boot() throws Exception {
        TestHost.reset();
        TestHost.config("  mode: direct\n  trusted-cidrs: []", "  mode: proxy-protocol\n  trusted-cidrs: [127.0.0.1/32]",
                "  header-timeout-ms: 2000", "  header-timeout-ms: 500",
                "  max-pending-per-peer: 128", "  max-pending-per-peer: 2",
                "metrics:\n  enabled: true", "metrics:\n  enabled: false");
        proxy = BungeeCord.start("127.0.0.1:0");
        core = Leviathan.get();
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    static byte[] v1(String source) {
        return ("PROXY TCP4 " + source + " 127.0.0.1 40000 25577\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] v2(String source) {
        // 28 bytes: a 16-byte fixed prefix, 4-byte source and destination addresses, and two
        // 2-byte ports; the prefix's last byte, 12, equals the count of those trailing bytes. The
        // source must be IPv4, as a longer address overruns the buffer. (short) 40000 wraps to
        // -25536 but writes the same two bytes as unsigned 40000.
        ByteBuffer header = ByteBuffer.allocate(28)
                .put(new byte[] {'\r', '\n', '\r', '\n', 0, '\r', '\n', 'Q', 'U', 'I', 'T', '\n', 0x21, 0x11, 0, 12})
                .put(CidrMatcher.address(source).getAddress()).put(new byte[] {127, 0, 0, 1})
                .putShort((short) 40000).putShort((short) 25577);
        return header.array();
    }

    private static McClient client(String ip, byte[] header) throws InterruptedException {
        McClient client = McClient.connect(proxy.listenerAddress(), ip, 47);
        if (header != null) client.sendBytes(header);
        return client;
    }

    @Test
    void gatesSeeTheForwardedAddressAndBadPeersAreClosed() throws Exception {
        core.blacklist().blacklistIp("203.0.113.9", 0L);
        try (McClient blacklisted = client("127.0.0.1", v1("203.0.113.9"))) {
            assertTrue(blacklisted.closed(2000));
        }
        assertEquals(1L, core.metrics().deniesByReason().get("BLACKLISTED"));
        try (McClient challenged = client("127.0.0.1", v1("198.51.100.20")).login("Alice")) {
            assertEquals("Verifying... please reconnect to join.", challenged.kick(2000));
        }
        core.whitelist().addIp("198.51.100.21");
        try (McClient admitted = client("127.0.0.1", v2("198.51.100.21")).login("Bob")) {
            assertNotNull(admitted.expect(LoginSuccess.class, 2000));
            // The player's address is the forwarded one with port 40000 from the header, not the
            // loopback peer.
            assertEquals(new InetSocketAddress("198.51.100.21", 40000),
                    ProxyServer.getInstance().getPlayers().iterator().next().getSocketAddress());
        }
        try (McClient untrusted = client("127.0.0.2", v1("198.51.100.22"))) {
            assertTrue(untrusted.closed(1000));
        }
        // The double space leaves an empty field in the header.
        try (McClient malformed = client("127.0.0.1", "PROXY TCP4 1.2.3.4  5.6.7.8 1 2\r\n".getBytes(StandardCharsets.US_ASCII))) {
            assertTrue(malformed.closed(1000));
        }
        // Without a header the socket is open at 300 ms and closed within a further 1000 ms by the
        // 500 ms header timeout.
        try (McClient late = client("127.0.0.1", null)) {
            assertFalse(late.closed(300));
            assertTrue(late.closed(1000));
        }
        try (McClient first = client("127.0.0.1", null); McClient second = client("127.0.0.1", null)) {
            // The listener's workers activate channels in any order: the third connects once both hold a slot.
            for (long end = System.currentTimeMillis() + 1000; core.pendingIngress().size() < 2 && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            try (McClient third = client("127.0.0.1", null)) {
                // With max-pending-per-peer 2 both slots are held, so the third is closed while
                // the first two stay open.
                assertTrue(third.closed(300));
            }
            assertFalse(first.channel.closeFuture().isDone() || second.channel.closeFuture().isDone());
        }
    }
}
