/*
 * Counts one channel's bytes in atomic counters that any thread may add to, stored as a channel
 * attribute. `sample` turns the growth since its previous call into per-second rates. Rates are
 * volatile, so readers see the latest sample without locking. They are only as fresh as the last
 * `sample` call.
 */
package world.leviathan.traffic;

import io.netty.channel.Channel;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/** Per-connection received/transmitted byte counters with periodically sampled per-second rates. */
public final class TrafficStats {
    private static final AttributeKey<TrafficStats> KEY = AttributeKey.valueOf("leviathan:traffic");
    private final AtomicLong rx = new AtomicLong();
    private final AtomicLong tx = new AtomicLong();
    private final LongSupplier clock;
    /**
     * The last* fields are touched only inside the synchronized sample.
     */
    private long lastTime;
    private long lastRx;
    private long lastTx;
    private volatile double rxRate;
    private volatile double txRate;

    public TrafficStats() { this(System::nanoTime); }
    public TrafficStats(LongSupplier clock) {
        this.clock = clock;
        lastTime = clock.getAsLong();
    }

    public static TrafficStats get(Channel channel) {
        Attribute<TrafficStats> attribute = channel.attr(KEY);
        TrafficStats stats = attribute.get();
        if (stats != null) return stats;
        TrafficStats created = new TrafficStats();
        // If two threads race to attach stats, the loser gets the winner's instance, so all
        // callers share one.
        TrafficStats existing = attribute.setIfAbsent(created);
        return existing == null ? created : existing;
    }

    public void receive(long bytes) {
        // Non-positive counts are ignored, so the totals never decrease.
        if (bytes > 0) rx.addAndGet(bytes);
    }

    public void transmit(long bytes) {
        if (bytes > 0) tx.addAndGet(bytes);
    }

    public long received() { return rx.get(); }
    public long transmitted() { return tx.get(); }
    public double rxPerSecond() { return rxRate; }
    public double txPerSecond() { return txRate; }

    /** Recomputes the per-second rates from the bytes counted since the previous sample. */
    public synchronized void sample() {
        long now = clock.getAsLong();
        long interval = now - lastTime;
        // A clock that has not advanced would divide by zero; the previous rates are kept instead.
        if (interval <= 0) return;
        long currentRx = rx.get();
        long currentTx = tx.get();
        // Example: 2,000,000 new bytes over 2,000,000,000 ns gives 1,000,000 B/s.
        rxRate = (currentRx - lastRx) * 1_000_000_000d / interval;
        txRate = (currentTx - lastTx) * 1_000_000_000d / interval;
        lastRx = currentRx;
        lastTx = currentTx;
        lastTime = now;
    }
}
