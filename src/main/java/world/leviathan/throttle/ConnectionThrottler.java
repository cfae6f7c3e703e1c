package world.leviathan.throttle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import world.leviathan.config.LeviathanConfig;

/**
 * Rate-limits connections per IP (or per host string for non-IPv4 peers), per /24 subnet within
 * tumbling windows, and globally per second.
 */
public final class ConnectionThrottler {
    private final LeviathanConfig config;
    private volatile java.util.function.Supplier<LeviathanConfig> configSource;

    public void useConfig(java.util.function.Supplier<LeviathanConfig> source) {
        this.configSource = java.util.Objects.requireNonNull(source);
    }
    private static final class Window { long windowStart; int count; }

    private final Map<Integer, Window> perIp = new ConcurrentHashMap<>();
    private final Map<String, Window> perHost = new ConcurrentHashMap<>();
    private final Map<Integer, Window> perSubnet = new ConcurrentHashMap<>();
    private final AtomicLong globalWindow = new AtomicLong();
    private final java.util.function.LongSupplier globalClock;

    public enum Result { ALLOW, DENY_PER_IP, DENY_GLOBAL }

    public ConnectionThrottler(LeviathanConfig config) { this(config, System::nanoTime); }

    public ConnectionThrottler(LeviathanConfig config,
                               java.util.function.LongSupplier clock) {
        this.config = config;
        this.globalClock = clock;
    }

    /**
     * Record one login attempt against the global per-second limit. The current second and its
     * count are packed into a single long (high and low 32 bits) and updated by CAS.
     */
    public boolean globalAllowed() {
        // The config is read once per call, so every check below uses the same settings even if
        // the supplier changes meanwhile.
        LeviathanConfig activeConfig = configSource == null ? config : configSource.get();
        if (!activeConfig.throttleEnabled) return true;
        // The second is masked to 32 bits so it fits the high half of the packed long. For
        // example, second 5 with count 3 is stored as (5 << 32) | 3.
        long second = (globalClock.getAsLong() / 1_000_000_000L) & 0xFFFFFFFFL;
        while (true) {
            long before = globalWindow.get();
            // A stored second that differs from the current one means the window is stale, so the
            // count restarts at 0.
            long count = (before >>> 32) == second ? before & 0xFFFFFFFFL : 0L;
            // With maxLoginsPerSecond at 0, every attempt is denied.
            if (count >= activeConfig.maxLoginsPerSecond) return false;
            long after = (second << 32) | (count + 1L);
            // A failed CAS means another thread changed the window first. The loop retries on the
            // fresh value, so no attempt is lost or counted twice.
            if (globalWindow.compareAndSet(before, after)) return true;
        }
    }

    /**
     * Record a connection keyed by {@code ipKey}, or by {@code host} when the key is 0, and check
     * it against the per-IP and per-subnet rates.
     */
    public Result ipCheck(int ipKey, String host) {
        LeviathanConfig activeConfig = configSource == null ? config : configSource.get();
        if (!activeConfig.throttleEnabled) return Result.ALLOW;
        long now = System.currentTimeMillis();
        // A key of 0 falls back to the host string, so non-IPv4 peers are still counted, but
        // separately from IPv4 ones.
        Window w = ipKey != 0
                ? perIp.computeIfAbsent(ipKey, k -> new Window())
                : perHost.computeIfAbsent(host, k -> new Window());
        // Locking the window makes the reset and the increment atomic. computeIfAbsent hands every
        // caller the same instance for a key.
        synchronized (w) {
            if (now - w.windowStart >= activeConfig.throttleWindowMs) {
                w.windowStart = now;
                w.count = 0;
            }
            w.count++;
            // Denied attempts still raise the count, but the window start stays fixed. The source
            // is admitted again once throttleWindowMs has passed.
            if (w.count > activeConfig.maxConnectionsPerIp) return Result.DENY_PER_IP;
        }
        // The subnet check runs only for IPv4 keys that passed the per-IP check. A subnet denial
        // is also reported as DENY_PER_IP.
        if (activeConfig.maxConnectionsPerSubnet > 0 && ipKey != 0) {
            Window s = perSubnet.computeIfAbsent(ipKey & 0xFFFFFF00, k -> new Window());
            synchronized (s) {
                if (now - s.windowStart >= activeConfig.subnetWindowMs) {
                    s.windowStart = now;
                    s.count = 0;
                }
                s.count++;
                if (s.count > activeConfig.maxConnectionsPerSubnet) return Result.DENY_PER_IP;
            }
        }
        return Result.ALLOW;
    }

    /** Drop stale rate windows so the maps cannot grow without bound. */
    public void prune() {
        LeviathanConfig activeConfig = configSource == null ? config : configSource.get();
        long now = System.currentTimeMillis();
        // The TTL is at least 10 s: a 1000 ms window gives 10000 ms, and a 5000 ms window gives
        // 20000 ms. Subnet windows are kept at least as long as the subnet window itself.
        long ttl = Math.max(activeConfig.throttleWindowMs * 4L, 10_000L);
        long subnetTtl = Math.max(ttl, activeConfig.subnetWindowMs);
        perIp.values().removeIf(w -> now - w.windowStart > ttl);
        perHost.values().removeIf(w -> now - w.windowStart > ttl);
        perSubnet.values().removeIf(w -> now - w.windowStart > subnetTtl);
    }

    /**
     * Subnet windows are not included in this count.
     */
    public int trackedIps() { return perIp.size() + perHost.size(); }
}
