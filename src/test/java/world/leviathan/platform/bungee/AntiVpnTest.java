package world.leviathan.platform.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.md_5.bungee.BungeeCord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ReputationApiServer;
import world.leviathan.Leviathan;
import world.leviathan.config.LeviathanConfig;
import world.leviathan.filter.IpIntelligence;
import world.leviathan.filter.IpIntelligence.Verdict;
import world.leviathan.netty.CidrMatcher;
import world.leviathan.netty.ConnectionGate;

/**
 * GeoIP country and ASN blocks, and the proxycheck / IPHub lookups answered by the
 * stand-in API. Runs in its own JVM that maps the providers' hosts to 127.0.0.1 and trusts the
 * certificate made here (see pom.xml).
 */
class AntiVpnTest {
    /**
     * Requests are captured through the logger with this name.
     */
    private static final Logger API_LOG = Logger.getLogger("ReputationApiServer");
    /**
     * Copy-on-write because the handler appends from server threads while tests stream the list.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Arguments are pairs of a default setting and the value used here. Checks run whether or not
     * an attack is on, the test databases are used, and country GB and ASN 1221 are blocked.
     */
    private static final String[] BASE = {
        "  mode: direct\n  trusted-cidrs: []", "  mode: proxy-protocol\n  trusted-cidrs: [127.0.0.1/32]",
        "anti-vpn:\n  enabled: true\n  only-during-attack: true", "anti-vpn:\n  enabled: true\n  only-during-attack: false",
        "  proxycheck-key: \"\"", "  proxycheck-key: test-key",
        "  geoip-asn-db: GeoLite2-ASN.mmdb", "  geoip-asn-db: GeoLite2-ASN-Test.mmdb",
        "  geoip-country-db: GeoLite2-Country.mmdb", "  geoip-country-db: GeoLite2-Country-Test.mmdb",
        "  blocked-countries: []\n  blocked-asns: []", "  blocked-countries: [GB]\n  blocked-asns: [1221]",
        "metrics:\n  enabled: true", "metrics:\n  enabled: false"};
    private static ReputationApiServer api;
    private static BungeeCord proxy;
    private static Leviathan core;

    @BeforeAll
    static void boot() throws Exception {
        TestHost.reset();
        // Old files are removed because keytool refuses to generate or import an alias that
        // already exists.
        for (String file : new String[] {"stand-in-api.p12", "stand-in-api.pem", "stand-in-trust.p12"}) Files.deleteIfExists(Path.of(file));
        // The subject alternative names list both provider hosts, so one certificate serves both.
        TestHost.keytool("-genkeypair", "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=proxycheck.io", "-ext", "SAN=dns:proxycheck.io,dns:v2.api.iphub.info",
                "-keystore", "stand-in-api.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        TestHost.keytool("-exportcert", "-alias", "api", "-keystore", "stand-in-api.p12", "-storepass", "changeit",
                "-rfc", "-file", "stand-in-api.pem");
        // Imports the exported certificate into a separate trust store, which the JVM trusts as
        // the class comment describes.
        TestHost.keytool("-importcert", "-noprompt", "-alias", "api", "-file", "stand-in-api.pem",
                "-keystore", "stand-in-trust.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        Path flagged = Files.writeString(Path.of("stand-in-flagged.txt"), "198.51.100.66\n198.51.100.68\n198.51.100.69\n198.51.100.71\n");
        API_LOG.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { requests.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        // Port 443 is the default HTTPS port, so provider URLs need no explicit port.
        api = ReputationApiServer.start(new InetSocketAddress("127.0.0.1", 443), Path.of("stand-in-api.p12"),
                "changeit".toCharArray(), "test-key", flagged);
        TestHost.config(BASE);
        // The test databases are copied into the plugin folder after the config names them and
        // before the proxy starts.
        for (String db : new String[] {"GeoLite2-ASN-Test.mmdb", "GeoLite2-Country-Test.mmdb"}) {
            Files.copy(Path.of(System.getProperty("geoip.dir"), db), Path.of("leviathan", db), StandardCopyOption.REPLACE_EXISTING);
        }
        proxy = BungeeCord.start("127.0.0.1:0");
        core = Leviathan.get();
    }

    @AfterAll
    static void stop() {
        proxy.stop();
        api.stop();
    }

    private static void reload(String... changes) throws Exception {
        // Changes are appended after the BASE pairs.
        TestHost.config(Stream.concat(Arrays.stream(BASE), Arrays.stream(changes)).toArray(String[]::new));
        core.reload();
    }

    private static ConnectionGate.Result gate(String ip) {
        // Checks the gate directly, with no socket or forwarded header.
        return core.gate().checkConnection(CidrMatcher.address(ip));
    }

    private static long lookups(String ip) {
        return requests.stream().filter(r -> r.contains("/" + ip + " ")).count();
    }

    /** Waits until the stand-in API has answered {@code count} requests about {@code ip}. */
    private static void awaitLookup(String ip, long count) throws InterruptedException {
        // Polls for up to 5 s (100 × 50 ms). The extra 200 ms lets the answer be processed after
        // the server has logged it.
        for (int i = 0; i < 100 && lookups(ip) < count; i++) Thread.sleep(50);
        Thread.sleep(200);
    }

    @Test
    void geoipBlocksCountryAndAsnOfForwardedAddresses() throws Exception {
        for (String ip : new String[] {"81.2.69.142", "1.128.0.1"}) {
            try (McClient blocked = McClient.connect(proxy.listenerAddress(), "127.0.0.1", 47)) {
                blocked.sendBytes(IngressTest.v1(ip));
                assertTrue(blocked.closed(2000));
            }
        }
        assertEquals(1L, core.metrics().deniesByReason().get("COUNTRY"));
        assertEquals(1L, core.metrics().deniesByReason().get("ASN"));
        try (McClient passes = McClient.connect(proxy.listenerAddress(), "127.0.0.1", 47)) {
            passes.sendBytes(IngressTest.v1("50.114.0.1"));
            // An address that passes both GeoIP checks reaches the usual first-login kick.
            assertEquals("Verifying... please reconnect to join.", passes.login("Alice").kick(2000));
        }
    }

    @Test
    void proxycheckFlagsAnAddressAfterItsFirstConnection() throws Exception {
        // Restores BASE, with provider proxycheck, whatever an earlier test changed.
        reload();
        // The first check allows while the lookup runs in the background.
        assertTrue(gate("198.51.100.66").allowed());
        assertTrue(gate("198.51.100.67").allowed());
        awaitLookup("198.51.100.66", 1);
        awaitLookup("198.51.100.67", 1);
        assertEquals(ConnectionGate.Deny.VPN_PROXY, gate("198.51.100.66").deny());
        assertTrue(gate("198.51.100.67").allowed());
        // At least one, because the deny counter spans the whole proxy and earlier checks may
        // already have added to it.
        assertTrue(core.metrics().deniesByReason().get("VPN_PROXY") >= 1);
    }

    @Test
    void iphubFlagsTooAndAWrongKeyFailsOpenUntilAnswered() throws Exception {
        reload("  provider: proxycheck", "  provider: iphub", "  iphub-key: \"\"", "  iphub-key: test-key");
        assertTrue(gate("198.51.100.68").allowed());
        awaitLookup("198.51.100.68", 1);
        assertEquals(ConnectionGate.Deny.VPN_PROXY, gate("198.51.100.68").deny());
        // With a wrong key the API answers 403. The address stays allowed, and the next check
        // sends a second lookup, so the failed answer is not cached as a verdict.
        reload("  provider: proxycheck", "  provider: iphub", "  iphub-key: \"\"", "  iphub-key: wrong-key");
        assertTrue(gate("198.51.100.69").allowed());
        awaitLookup("198.51.100.69", 1);
        assertTrue(requests.stream().anyMatch(r -> r.contains("/ip/198.51.100.69 -> 403")));
        assertTrue(gate("198.51.100.69").allowed());
        awaitLookup("198.51.100.69", 2);
        reload("  provider: proxycheck", "  provider: iphub", "  iphub-key: \"\"", "  iphub-key: test-key",
                "  max-connections-per-ip: 3", "  max-connections-per-ip: 5");
        // With the right key restored, the third lookup flags the address.
        assertTrue(gate("198.51.100.69").allowed());
        awaitLookup("198.51.100.69", 3);
        assertEquals(ConnectionGate.Deny.VPN_PROXY, gate("198.51.100.69").deny());
    }

    @Test
    void verdictCacheExpiresFollowsPolicyAndLooksUpOnce() throws Exception {
        // A standalone IpIntelligence on a copy of the live config, with a 1 s cache lifetime and
        // proxycheck.
        LeviathanConfig config = core.config().copy();
        config.antiVpnCacheTtlMs = 1000;
        config.antiVpnProvider = "proxycheck";
        config.proxycheckKey = "test-key";
        IpIntelligence intel = new IpIntelligence(config, new File("leviathan"), Logger.getLogger("test"));
        InetAddress flagged = CidrMatcher.address("198.51.100.71");
        assertEquals(Verdict.ALLOW, intel.check(flagged, false));
        // Two checks before the answer arrives both allow, yet only one lookup is sent.
        assertEquals(Verdict.ALLOW, intel.check(flagged, false));
        awaitLookup("198.51.100.71", 1);
        assertEquals(1, lookups("198.51.100.71"));
        assertEquals(Verdict.BLOCK_PROXY, intel.check(flagged, false));
        Thread.sleep(1000);
        // After the 1 s lifetime, prune() empties the cache, and the next check allows again while
        // a fresh lookup runs.
        intel.prune();
        assertEquals(0, intel.cacheSize());
        assertEquals(Verdict.ALLOW, intel.check(flagged, false));
        awaitLookup("198.51.100.71", 2);
        LeviathanConfig attackOnly = config.copy();
        attackOnly.antiVpnOnlyDuringAttack = true;
        // With only-during-attack set and false passed to check(), the proxy verdict is skipped
        // but the country block still applies.
        intel.useConfig(() -> attackOnly);
        assertEquals(Verdict.ALLOW, intel.check(flagged, false));
        assertEquals(Verdict.BLOCK_COUNTRY, intel.check(CidrMatcher.address("81.2.69.142"), false));
        intel.useConfig(() -> config);
        // Switching the supplier back restores the cached proxy verdict without another lookup.
        assertEquals(Verdict.BLOCK_PROXY, intel.check(flagged, false));
        intel.close();
    }
}
