/*
 * Builds a Discord webhook payload holding one embed (title, description, colour) plus a username,
 * and posts it on a background thread. Each public trigger reads the config, checks its enable
 * flags, then passes the built JSON to send(), which submits the HTTP post to a single daemon
 * worker. The config comes from the bound supplier when one is set, otherwise from the constructor
 * value. A failed post is only logged, and shutdown() stops the worker from taking new posts.
 */
package world.leviathan.alert;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.logging.Logger;

import world.leviathan.config.LeviathanConfig;
import world.leviathan.net.Https;

/**
 * Posts attack start/end notifications to the configured Discord webhook as a rich embed.
 * Uses a tiny single-thread daemon pool so we never block the main thread.
 */
public final class DiscordWebhook {

    private final LeviathanConfig config;
    /**
     * Volatile so a supplier bound on one thread is seen by callers on others; while it is null
     * every method falls back to the fixed constructor config.
     */
    private volatile Supplier<LeviathanConfig> configSource;

    /** Bind a live config source — send-time reads pick up hot-reloaded values. */
    public void useConfig(Supplier<LeviathanConfig> source) {
        this.configSource = Objects.requireNonNull(source);
    }

    private final Logger logger;
    /**
     * One thread runs posts one at a time in submission order; being a daemon, it does not keep
     * the JVM alive at exit.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "leviathan-webhook");
        t.setDaemon(true);
        return t;
    });

    public DiscordWebhook(LeviathanConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    public void attackStart(int cps) {
        LeviathanConfig c = configSource == null ? config : configSource.get();
        if (!c.webhookEnabled || !c.webhookOnAttackStart) return;
        send(embed(0xE53935, "⚠ Bot attack detected",
                "Leviathan entered **under-attack** mode.\nIncoming: **" + cps + "** connections/sec.\nHardened verification is active."));
    }

    public void attackEnd(int peakCps, long durationMs) {
        LeviathanConfig c = configSource == null ? config : configSource.get();
        if (!c.webhookEnabled || !c.webhookOnAttackEnd) return;
        // Integer division truncates, so 61999 ms is shown as 61s.
        send(embed(0x43A047, "✓ Attack subsided",
                "The flood has stopped.\nPeak: **" + peakCps + "** cps.\nDuration: **" + (durationMs / 1000) + "s**."));
    }

    /** Posts a custom embed message. */
    public void custom(String title, String description, int color) {
        LeviathanConfig c = configSource == null ? config : configSource.get();
        if (!c.webhookEnabled) return;
        send(embed(color, title, description));
    }

    private String embed(int color, String title, String description) {
        // The config is read again here, so the username reflects the config at build time.
        LeviathanConfig c = configSource == null ? config : configSource.get();
        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        embed.addProperty("color", color);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);

        JsonObject payload = new JsonObject();
        payload.addProperty("username", c.webhookUsername);
        payload.add("embeds", embeds);
        return payload.toString();
    }

    private void send(String json) {
        // The lambda captures c, so the URL posted to is the one read when the post was submitted.
        LeviathanConfig c = configSource == null ? config : configSource.get();
        if (c.webhookUrl == null || c.webhookUrl.isEmpty()) return;
        pool.submit(() -> {
            try {
                Https.postJson(c.webhookUrl, json, Map.of());
            } catch (Exception e) {
                // Logged at FINE, which the default INFO level hides, so repeated failures stay
                // out of normal logs.
                logger.fine("[Leviathan] Webhook post failed: " + e.getMessage());
            }
        });
    }

    public void shutdown() {
        // Already queued posts still run, but the executor rejects any send submitted after this.
        pool.shutdown();
    }
}
