/*
 * Builds the protection parts once from the loaded config, then gives eight of them a supplier of
 * the active config so that reloads and cluster-published configs reach them without rebuilding.
 * boot() loads the file and runs start(), which loads the persisted lists, hooks attack alerts,
 * starts cluster mode, the licence check and metrics, and schedules the periodic work; only then
 * does boot() publish the instance for get(). config() is resolved on every call: a thread-pinned
 * config from decision() comes first, then the cluster's published one, then the local field. All
 * periodic jobs share one scheduler thread, which shutdown() stops before the final saves.
 */
package world.leviathan;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;

import world.leviathan.abysslink.AbyssLinkServer;
import world.leviathan.abysslink.ProxyPingProvider;
import world.leviathan.alert.DiscordWebhook;
import world.leviathan.attack.AttackDetector;
import world.leviathan.blacklist.BlacklistManager;
import world.leviathan.cluster.ClusterRuntime;
import world.leviathan.cluster.policy.EffectivePolicy;
import world.leviathan.config.LeviathanConfig;
import world.leviathan.filter.IpIntelligence;
import world.leviathan.license.LicenseManager;
import world.leviathan.metrics.Metrics;
import world.leviathan.metrics.MetricsServer;
import world.leviathan.netty.ConnectionGate;
import world.leviathan.netty.PendingIngressLimiter;
import world.leviathan.reputation.ReputationManager;
import world.leviathan.throttle.ConnectionThrottler;
import world.leviathan.verify.VerificationManager;
import world.leviathan.whitelist.WhitelistManager;

/**
 * The core: loads the config, builds every part, joins them to one active configuration and runs
 * their periodic work. The host boots it once and calls {@link #shutdown()} on stop.
 */
public final class Leviathan {
    /** Data folder under the working directory. */
    public static final File DATA_FOLDER = new File("leviathan");

    /**
     * Volatile so get() on any thread sees the core once boot() has published it; boot() sets it
     * only after start() returns.
     */
    private static volatile Leviathan instance;

    private final Logger logger;
    private volatile LeviathanConfig config;
    /**
     * Set only inside decision(), so that every part reading the supplier during one decision sees
     * the same config even if a reload or cluster publish happens halfway through.
     */
    private final ThreadLocal<LeviathanConfig> pinned = new ThreadLocal<>();
    private final AttackDetector attack;
    private final ConnectionThrottler throttler;
    private final VerificationManager verifier;
    private final BlacklistManager blacklist;
    private final WhitelistManager whitelist;
    private final ReputationManager reputation;
    private final IpIntelligence ipIntel;
    private final DiscordWebhook webhook;
    private final Metrics metrics = new Metrics();
    private final ConnectionGate gate;
    private final PendingIngressLimiter pendingIngress;
    private final LicenseManager license;
    /**
     * One daemon thread, so periodic jobs never overlap and a slow job delays the others; the JVM
     * can still exit while it runs.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "leviathan-scheduler");
        t.setDaemon(true);
        return t;
    });
    /**
     * Null unless cluster mode was enabled at start; read without locking by config() and
     * published().
     */
    private volatile ClusterRuntime cluster;
    /**
     * Null unless metrics are enabled in the boot config.
     */
    private MetricsServer metricsServer;
    private volatile AbyssLinkServer abyssLink;
    /**
     * Becomes true only when the server's start future completes without failure and a bind was
     * expected; metricsText() adds link metrics only then.
     */
    private volatile boolean abyssLinkBound;

    private Leviathan(LeviathanConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
        // A method reference, so each part asks config() again on every read rather than keeping
        // the boot config passed to its constructor.
        Supplier<LeviathanConfig> active = this::config;
        attack = new AttackDetector(config);
        throttler = new ConnectionThrottler(config);
        verifier = new VerificationManager(config, attack);
        blacklist = new BlacklistManager(config, DATA_FOLDER, logger);
        whitelist = new WhitelistManager(DATA_FOLDER, logger);
        reputation = new ReputationManager(config, DATA_FOLDER, logger);
        ipIntel = new IpIntelligence(config, DATA_FOLDER, logger);
        webhook = new DiscordWebhook(config, logger);
        gate = new ConnectionGate(this);
        // Sized once from the boot config; reload() refuses any ingress change, so these limits
        // stay matched to the running config.
        pendingIngress = new PendingIngressLimiter(config.ingress.maxPending(), config.ingress.maxPendingPerPeer());
        license = new LicenseManager(config, logger);
        // The parts were built from the boot config; from here on they read the live one.
        attack.useConfig(active);
        throttler.useConfig(active);
        verifier.useConfig(active);
        blacklist.useConfig(active);
        reputation.useConfig(active);
        ipIntel.useConfig(active);
        webhook.useConfig(active);
        license.useConfig(active);
    }

    /** Loads the config, builds and starts every part, and publishes the instance. */
    public static synchronized Leviathan boot(Logger logger) {
        // Resolved against the working directory, so the file is leviathan/leviathan.yml.
        LeviathanConfig config = new LeviathanConfig(new File(DATA_FOLDER, "leviathan.yml"), logger);
        config.load();
        Leviathan core = new Leviathan(config, logger);
        core.start();
        // Assigned after start() so that get() returns either null or a started core.
        instance = core;
        return core;
    }

    /** The booted instance, or {@code null}. */
    public static Leviathan get() {
        return instance;
    }

    private void start() {
        // Persisted state is loaded before the one-minute job, which saves blacklist and
        // reputation, is scheduled.
        blacklist.load();
        reputation.load();
        whitelist.load();
        // Listeners are attached before the one-second tick is scheduled, so the first transition
        // tick already reports through them.
        attack.onAttackStart(a -> {
            logger.warning("[Leviathan] Bot attack detected: " + a.currentCps() + " connections/sec.");
            webhook.attackStart(a.currentCps());
        });
        attack.onAttackEnd(a -> {
            logger.info("[Leviathan] Attack subsided: peak " + a.attackPeakCps() + " cps, "
                    + a.attackDurationMs() / 1000L + "s.");
            webhook.attackEnd(a.attackPeakCps(), a.attackDurationMs());
        });
        if (config.cluster.enabled()) {
            cluster = new ClusterRuntime(config, this::metricsText);
            cluster.start();
        }
        // One blocking check at startup; later checks run on the scheduler.
        license.validate();
        // Each fixed-rate job first runs one period after scheduling, so the first attack tick
        // comes one second after start.
        every(attack::tick, 1000L);
        // Pruning runs before saving within the same run, so the files written each minute leave
        // out what was just pruned.
        every(() -> {
            throttler.prune();
            verifier.prune();
            ipIntel.prune();
            reputation.prune();
            blacklist.pruneFails();
            blacklist.save();
            reputation.save();
        }, 60_000L);
        // Seconds to milliseconds, e.g. 3600 becomes 3_600_000; the value must be positive or
        // scheduleAtFixedRate throws IllegalArgumentException.
        long revalidate = config.licenseRevalidateSeconds * 1000L;
        scheduler.scheduleAtFixedRate(guarded(license::validate), revalidate, revalidate, TimeUnit.MILLISECONDS);
        if (config.metricsEnabled) {
            metricsServer = new MetricsServer(config.metricsBind, config.metricsPort, this::metricsText, logger);
            metricsServer.start();
        }
    }

    private void every(Runnable task, long periodMs) {
        scheduler.scheduleAtFixedRate(guarded(task), periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * A fixed-rate task that throws is never run again, so RuntimeExceptions are logged and
     * swallowed to keep the job repeating; an Error still ends it.
     */
    private Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                logger.warning("[Leviathan] Scheduled task failed: " + e);
            }
        };
    }

    /** The active config: pinned for the current decision, else the cluster's, else the local one. */
    public LeviathanConfig config() {
        LeviathanConfig pin = pinned.get();
        if (pin != null) return pin;
        // Cluster mode wins over the local file once it has published something; before that, or
        // with cluster off, the local field is used.
        ClusterRuntime.Published published = published();
        return published != null ? published.config() : config;
    }

    /** What cluster mode has published, or {@code null}. */
    private ClusterRuntime.Published published() {
        ClusterRuntime runtime = cluster;
        return runtime == null ? null : runtime.published();
    }

    /**
     * Evaluated on each call, so a revalidation that changes the edition or licensed state takes
     * effect at once.
     */
    private boolean entitled() {
        return AbyssLinkServer.entitled(license.edition(), license.isLicensed());
    }

    /** Runs {@code body} with one active config pinned for this thread; nested calls reuse it. */
    public <T> T decision(Supplier<T> body) {
        // A nested call keeps the outer pin and does not remove it, so the whole outer decision
        // keeps one config.
        if (pinned.get() != null) return body.get();
        // The pin is unset here, so config() resolves to the cluster or local config.
        pinned.set(config());
        try {
            return body.get();
        } finally {
            // Removed in finally so that a throwing body does not leave a stale pin on a pooled
            // thread.
            pinned.remove();
        }
    }

    /**
     * Re-reads the config file. In cluster mode only the policy is reloaded. A file that does not
     * load, or that changes the ingress, cluster or abysslink section, is rejected.
     */
    public void reload() {
        // With cluster mode on, only the policy is reloaded and the rest of the local file is not
        // re-read.
        if (cluster != null) {
            cluster.reloadPolicy();
            return;
        }
        LeviathanConfig running = config;
        // The copy is reloaded, not the running config, so a rejected file never touches what is
        // live.
        LeviathanConfig next = running.copy();
        next.reload();
        // For example, a file that changes only the abysslink section throws here and the old
        // config stays in force; callers must expect the exception.
        if (!next.loadedSuccessfully || !next.ingress.equals(running.ingress)
                || !next.cluster.equals(running.cluster) || !next.abysslink.equals(running.abysslink)) {
            throw new IllegalStateException("Reload rejected; restart required for ingress/cluster/abysslink changes");
        }
        // One volatile write swaps configs; decisions already pinned finish on the old one.
        config = next;
    }

    /** The cluster's published policy, or {@code null}. */
    public EffectivePolicy effectivePolicy() {
        ClusterRuntime.Published published = published();
        return published == null ? null : published.policy();
    }

    /** Starts the backend link; it binds only when enabled and entitled. Failures are logged. */
    public void startAbyssLink(ProxyPingProvider ping) {
        try {
            // Reads the local config field, not config(), so cluster-published configs do not
            // change link settings; entitlement and attack state are passed as suppliers and
            // checked live.
            AbyssLinkServer server = new AbyssLinkServer(config.abysslink, ping, this::entitled, attack::isUnderAttack);
            abyssLink = server;
            // Computed now, so the stored flag reflects entitlement at start, not at completion.
            boolean binds = config.abysslink.enabled() && entitled();
            // The callback may run on another thread, which is why abyssLinkBound is volatile.
            server.start().whenComplete((ignored, failure) -> {
                if (failure != null) logger.warning("[Leviathan] AbyssLink failed to start: " + failure.getMessage());
                else abyssLinkBound = binds;
            });
        } catch (Exception e) {
            logger.warning("[Leviathan] AbyssLink failed to start: " + e.getMessage());
        }
    }

    /** One status line for AbyssLink, or {@code null} when it is disabled. */
    public String abysslinkSummary() {
        // Callers must handle null when the link is disabled in the local config.
        if (!config.abysslink.enabled()) return null;
        AbyssLinkServer server = abyssLink;
        // Reports 0 backends before startAbyssLink() has set the server.
        return "AbyssLink: " + (entitled() ? "entitled" : "not entitled (Premium licence required), not listening")
                + ", backends: " + (server == null ? 0 : server.backends.size());
    }

    /**
     * One "name value" line per metric; each deny reason adds a labelled line, e.g. 3 denies for
     * reason x give leviathan_denies_total{reason="x"} 3.
     */
    private String metricsText() {
        StringBuilder out = new StringBuilder()
                .append("leviathan_connections_total ").append(metrics.connections()).append('\n')
                .append("leviathan_logins_total ").append(metrics.logins()).append('\n')
                .append("leviathan_denies_total ").append(metrics.denies()).append('\n');
        for (Map.Entry<String, Long> deny : metrics.deniesByReason().entrySet()) {
            out.append("leviathan_denies_total{reason=\"").append(deny.getKey()).append("\"} ")
                    .append(deny.getValue()).append('\n');
        }
        out.append("leviathan_under_attack ").append(attack.isUnderAttack() ? 1 : 0).append('\n')
                .append("leviathan_connections_per_second ").append(attack.currentCps()).append('\n');
        // Volatile fields are copied to locals so the null check and the use see the same object.
        ClusterRuntime runtime = cluster;
        if (runtime != null) out.append(runtime.metrics());
        AbyssLinkServer server = abyssLink;
        if (server != null && abyssLinkBound) out.append(server.metrics());
        return out.toString();
    }

    /** Stops every part, saves the blacklist and reputation, and unpublishes the instance. */
    public synchronized void shutdown() {
        // Stops further periodic runs and interrupts a running one; it does not wait for it to
        // finish.
        scheduler.shutdownNow();
        if (metricsServer != null) metricsServer.stop();
        if (cluster != null) cluster.close();
        if (abyssLink != null) abyssLink.close();
        ipIntel.close();
        webhook.shutdown();
        // The final saves come after the parts are closed.
        blacklist.save();
        reputation.save();
        // Cleared only when still pointing here, so a newer boot is not unpublished.
        if (instance == this) instance = null;
    }

    public ConnectionGate gate() { return gate; }
    public Metrics metrics() { return metrics; }
    public BlacklistManager blacklist() { return blacklist; }
    public WhitelistManager whitelist() { return whitelist; }
    public ReputationManager reputation() { return reputation; }
    public AttackDetector attack() { return attack; }
    public VerificationManager verifier() { return verifier; }
    public ConnectionThrottler throttler() { return throttler; }
    public IpIntelligence ipIntel() { return ipIntel; }
    public ClusterRuntime cluster() { return cluster; }
    public LicenseManager license() { return license; }
    public Logger logger() { return logger; }
    public PendingIngressLimiter pendingIngress() { return pendingIngress; }
}
