/*
 * Checks attack alerts and the Prometheus-style metrics endpoint on a running proxy. A local
 * HttpServer plays the webhook: each POST body is parsed as JSON and queued, and title() takes
 * entries from that queue. The proxy is configured with a low attack threshold and a short
 * cooldown so that two logins trigger an alert. Methods run in name order, so the attack test runs
 * first and leaves on-attack-start off when the metrics test runs.
 */
package world.leviathan.platform.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import world.leviathan.Leviathan;

/** The metrics endpoint, and attack detection posting to a webhook. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class AlertsTest {
    /**
     * Filled on the HttpServer handler thread and polled by the test thread in title().
     */
    private static final BlockingQueue<JsonObject> posts = new LinkedBlockingQueue<>();
    private static HttpServer webhook;
    private static BungeeCord proxy;
    private static Leviathan core;

    @BeforeAll
    static void boot() throws Exception {
        // Port 0 gives a free port, so the webhook must be started before config() reads that port
        // into the URL.
        webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webhook.createContext("/hook", exchange -> {
            posts.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        webhook.start();
        TestHost.reset();
        TestHost.config(config(true));
        proxy = BungeeCord.start("127.0.0.1:0");
        core = Leviathan.get();
    }

    @AfterAll
    static void stop() {
        proxy.stop();
        webhook.stop(0);
    }

    /** Metrics on 19091, attack at 3 cps with 2 s cooldown, webhook to the test's server; start posts off when asked. */
    private static String[] config(boolean onAttackStart) {
        // Only the on-attack-start value varies between calls. The rest sets the metrics port, the
        // webhook URL, the username and the low trigger.
        return new String[] {"  port: 9091", "  port: 19091", "webhook:\n  enabled: false\n  url: \"\"",
            "webhook:\n  enabled: true\n  url: \"http://127.0.0.1:" + webhook.getAddress().getPort() + "/hook\"",
            "  username: Leviathan", "  username: Leviathan Alerts", "  trigger-cps: 60\n  cooldown-seconds: 20",
            "  trigger-cps: 3\n  cooldown-seconds: 2", "  on-attack-start: true", "  on-attack-start: " + onAttackStart};
    }

    /**
     * Status and body are joined with a newline so that one string check covers both. A 404 with
     * an empty body gives "404\n".
     */
    private static String metrics(String path) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:19091" + path)).build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + "\n" + response.body();
    }

    /**
     * Each address connects, logs in as Bot and is kicked, one after the other, so the connections
     * arrive close together.
     */
    private static void burst(String... ips) throws Exception {
        for (String ip : ips) {
            try (McClient client = McClient.connect(proxy.listenerAddress(), ip, 47).login("Bot")) {
                client.kick(2000);
            }
        }
    }

    /**
     * Every post must carry the configured username. The title comes from the first embed, and
     * null means nothing arrived in time.
     */
    private static String title(long seconds) throws InterruptedException {
        JsonObject post = posts.poll(seconds, TimeUnit.SECONDS);
        if (post == null) return null;
        assertEquals("Leviathan Alerts", post.get("username").getAsString());
        return post.getAsJsonArray("embeds").get(0).getAsJsonObject().get("title").getAsString();
    }

    @Test
    void attackIsDetectedShownAndPostedAtStartAndEnd() throws Exception {
        // The start post must arrive within 3 s and the end post within 6 s, which allows for the
        // 2 s cooldown.
        burst("127.0.0.2", "127.0.0.3");
        assertEquals("⚠ Bot attack detected", title(3));
        String status = TestHost.command("leviathan status");
        assertTrue(status.contains("State: UNDER ATTACK") && status.matches("(?s).*Peak cps: [0-9]+, for [0-9]+s.*"), status);
        assertEquals("✓ Attack subsided", title(6));
        assertTrue(TestHost.command("leviathan status").contains("State: calm"));

        // Reloading with on-attack-start off means the second attack only produces the end post.
        TestHost.config(config(false));
        core.reload();
        burst("127.0.0.4", "127.0.0.5");
        // No post marks the start this time, so the state is polled for up to 3 s.
        for (int i = 0; i < 30 && !core.attack().isUnderAttack(); i++) Thread.sleep(100);
        assertTrue(core.attack().isUnderAttack());
        assertEquals("✓ Attack subsided", title(6));
        // A poll with no wait confirms that no start post was queued.
        assertNull(posts.poll());
    }

    @Test
    void metricsCountConnectionsLoginsAndDeniesByReason() throws Exception {
        String before = metrics("/metrics");
        // Baseline taken before the new connections, so the total can be checked as a difference.
        long connections = core.metrics().connections();
        core.blacklist().blacklistIp("127.0.0.8", 0L);
        for (int i = 0; i < 2; i++) {
            try (McClient blacklisted = McClient.connect(proxy.listenerAddress(), "127.0.0.8", 47)) {
                assertTrue(blacklisted.closed(2000));
            }
        }
        // "a!" is a name the proxy refuses, which is counted under BAD_NAME.
        try (McClient badName = McClient.connect(proxy.listenerAddress(), "127.0.0.9", 47).login("a!")) {
            assertNotNull(badName.kick(2000));
        }
        String after = metrics("/metrics");
        assertTrue(before.startsWith("200\n"));
        // The leading newline makes the metric name match only at the start of a line.
        assertTrue(after.contains("\nleviathan_connections_total " + (connections + 4) + "\n"), after);
        assertTrue(after.contains("\nleviathan_denies_total{reason=\"BLACKLISTED\"} 2\n"), after);
        assertTrue(after.contains("\nleviathan_denies_total{reason=\"BAD_NAME\"} 1\n"), after);
        // Totals are compared with the live counters after the scrape, so connections from earlier
        // tests do not matter.
        assertTrue(after.contains("\nleviathan_logins_total " + core.metrics().logins() + "\n"), after);
        assertTrue(after.contains("\nleviathan_denies_total " + core.metrics().denies() + "\n"), after);
        assertTrue(after.contains("\nleviathan_under_attack "));
        assertEquals("404\n", metrics("/metrics/x"));
        assertFalse(after.contains("abysslink"));
    }
}
