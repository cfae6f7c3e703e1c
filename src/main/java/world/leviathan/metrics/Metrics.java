package world.leviathan.metrics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Atomic counters for the decision path. Denials are additionally counted per
 * reason in a concurrent map.
 */
public final class Metrics {

    private final AtomicLong connectionsTotal = new AtomicLong();
    private final AtomicLong loginsTotal = new AtomicLong();
    private final AtomicLong deniesTotal = new AtomicLong();
    private final ConcurrentHashMap<String, AtomicLong> deniesByReason = new ConcurrentHashMap<>();

    public void recordConnection() {
        connectionsTotal.incrementAndGet();
    }

    /** Counts a login that reached the login decision. */
    public void recordLogin() {
        loginsTotal.incrementAndGet();
    }

    /** Counts a denial by a stable, category-level reason key. */
    public void recordDeny(String reason) {
        deniesTotal.incrementAndGet();
        // A null reason is counted under "unknown", since ConcurrentHashMap rejects null keys.
        String key = reason == null ? "unknown" : reason;
        // computeIfAbsent makes concurrent first denials of a new reason share one counter instead
        // of losing increments.
        deniesByReason.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
    }

    public long connections() {
        return connectionsTotal.get();
    }

    public long logins() {
        return loginsTotal.get();
    }

    public long denies() {
        return deniesTotal.get();
    }

    /** Snapshot mapping deny reason to count. */
    public Map<String, Long> deniesByReason() {
        // Each count is read separately, so the snapshot is not atomic across reasons and may not
        // sum to denies().
        Map<String, Long> snapshot = new HashMap<>(deniesByReason.size());
        deniesByReason.forEach((reason, count) -> snapshot.put(reason, count.get()));
        return snapshot;
    }
}
