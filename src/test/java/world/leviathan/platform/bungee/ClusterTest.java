package world.leviathan.platform.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.protocol.packet.LoginSuccess;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import world.leviathan.Leviathan;

/** An edge node with a policy file and an origin, and the admin command's cluster subcommands. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ClusterTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final Path POLICY = Path.of("leviathan/policy.json");
    private static ServerSocket origin;
    private static BungeeCord proxy;
    private static Leviathan core;

    /**
     * Only the revision and the per-node budget vary. policy(1, 2) shows up in status as "policy=1
     * budget=2".
     */
    static String policy(int version, int budget) {
        return "{\"schemaVersion\": 1, \"version\": " + version + ", \"publishedAt\": \"2026-12-12T10:00:00Z\","
                + " \"defaults\": {\"throttle\": {\"maxConnectionsPerIp\": 2}},"
                + " \"nodes\": {\"edge-1\": {\"regionId\": \"eu\", \"originBudgetPerSecond\": " + budget + "}},"
                + " \"deniedIps\": [\"127.0.0.9\"], \"allowedNames\": [\"Trusted\"]}";
    }

    @BeforeAll
    static void boot() throws Exception {
        TestHost.reset();
        // The acceptor closes each accepted socket and returns once origin.close() in stop() makes
        // accept throw. It runs as a daemon so it cannot keep the JVM alive.
        origin = new ServerSocket(0);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    origin.accept().close();
                } catch (Exception closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        // Pairs of a default and a replacement. The config sets budget 3, but status later reports
        // the policy's budget of 2.
        TestHost.config("  enabled: false\n  node-id: standalone\n  region-id: local", "  enabled: true\n  node-id: edge-1\n  region-id: eu",
                "  origin-port: 25565", "  origin-port: " + origin.getLocalPort(),
                "  management-port: 9092", "  management-port: 19092",
                "  origin-budget-per-second: 80\n  origin-budget-cap: 80", "  origin-budget-per-second: 3\n  origin-budget-cap: 6",
                "metrics:\n  enabled: true", "metrics:\n  enabled: false");
        // Written before start so that the node loads policy 1 at boot.
        Files.writeString(POLICY, policy(1, 2));
        proxy = BungeeCord.start("127.0.0.1:0");
        core = Leviathan.get();
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.stop();
        origin.close();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:19092" + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static McClient client(String ip) throws InterruptedException {
        return McClient.connect(proxy.listenerAddress(), ip, 47);
    }

    @Test
    void edgeAppliesPolicyBecomesReadyDrainsAndGatesByPolicy() throws Exception {
        // Liveness answers 200 at once, while readiness reports origin_unavailable until the node
        // reaches the origin, and connections in that window are denied.
        assertEquals(200, get("/livez").statusCode());
        HttpResponse<String> notReady = get("/readyz");
        assertEquals(503, notReady.statusCode());
        assertTrue(notReady.body().contains("\"reason\":\"origin_unavailable\""), notReady.body());
        try (McClient early = client("127.0.0.2")) {
            assertTrue(early.closed(2000));
        }
        assertEquals(1L, core.metrics().deniesByReason().get("ORIGIN_UNAVAILABLE"));
        // Polls readiness for up to 10 s (100 × 100 ms).
        for (int i = 0; i < 100 && get("/readyz").statusCode() != 200; i++) Thread.sleep(100);
        assertEquals("{\"status\":\"ok\",\"reason\":\"ready\"}\n", get("/readyz").body());
        assertTrue(get("/metrics").body().contains("leviathan_edge_ready{node_id=\"edge-1\",region_id=\"eu\"} 1"));
        assertTrue(get("/metrics").body().contains("leviathan_connections_total "));
        assertEquals(404, get("/other").statusCode());
        assertEquals(405, HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:19092/readyz"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        // The per-IP limit comes from the policy defaults.
        assertEquals(2, core.config().maxConnectionsPerIp);

        try (McClient denied = client("127.0.0.9")) {
            assertTrue(denied.closed(2000));
        }
        assertEquals(1L, core.metrics().deniesByReason().get("GLOBAL_BLACKLIST"));
        // The allowed name logs in straight away, while another name gets the first-login kick.
        try (McClient trusted = client("127.0.0.3").login("Trusted"); McClient other = client("127.0.0.4").login("Other")) {
            assertNotNull(trusted.expect(LoginSuccess.class, 2000));
            assertEquals("Verifying... please reconnect to join.", other.kick(2000));
        }
        // The third login as Trusted is expected to get the busy message while the first two
        // succeed.
        try (McClient second = client("127.0.0.5").login("Trusted"); McClient third = client("127.0.0.6").login("Trusted")) {
            assertNotNull(second.expect(LoginSuccess.class, 2000));
            assertEquals("The world is busy. Please reconnect later.", third.kick(2000));
        }

        // The drain command answers with the status line, readiness reports draining, and new
        // connections are denied as NODE_DRAINING.
        assertEquals("edge-1/eu draining policy=1 budget=2 policy_error=none\n", TestHost.command("leviathan drain on"));
        assertTrue(get("/readyz").body().contains("draining"));
        try (McClient draining = client("127.0.0.7")) {
            assertTrue(draining.closed(2000));
        }
        assertEquals(1L, core.metrics().deniesByReason().get("NODE_DRAINING"));
        assertEquals("edge-1/eu ready policy=1 budget=2 policy_error=none\n", TestHost.command("leviathan drain off"));
        assertTrue(TestHost.command("leviathan status").startsWith("edge-1/eu ready policy=1"));
    }

    @Test
    void policyReloadAppliesNewerAndRejectsOlderRevisions() throws Exception {
        Files.writeString(POLICY, policy(5, 1));
        // Reloads are queued, so the status is polled for up to 5 s until it shows version 5. The
        // applied policy is also saved as the last known good copy.
        assertEquals("Policy reload queued; inspect policy status.\n", TestHost.command("leviathan policy reload"));
        for (int i = 0; i < 50 && !TestHost.command("leviathan policy status").contains("policy=5"); i++) Thread.sleep(100);
        assertTrue(TestHost.command("leviathan policy status").contains("policy=5 budget=1 policy_error=none"));
        assertTrue(Files.readString(Path.of("leviathan/policy-last-known-good.json")).contains("\"version\": 5"));
        // Version 4 is older than the applied version 5, so the reload that "leviathan reload"
        // triggers is rejected and version 5 stays in effect.
        Files.writeString(POLICY, policy(4, 1));
        assertEquals("Policy reload queued; inspect policy status.\n", TestHost.command("leviathan reload"));
        for (int i = 0; i < 50 && !TestHost.command("leviathan policy status").contains("rejected"); i++) Thread.sleep(100);
        assertTrue(TestHost.command("leviathan policy status").contains("policy=5 budget=1 policy_error=policy_rejected"));
        assertEquals(5, core.effectivePolicy().version());
    }
}
