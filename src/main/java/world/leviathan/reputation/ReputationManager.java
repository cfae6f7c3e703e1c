package world.leviathan.reputation;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Logger;

import world.leviathan.config.LeviathanConfig;

/**
 * Per-host reputation with time decay, optionally persisted across restarts.
 *
 * <p>Points are added to a host's score, which decays by
 * {@link LeviathanConfig#reputationDecayPerMinute} points per minute, so a host
 * that stops accumulating points drifts back toward zero. A host whose score
 * reaches {@link LeviathanConfig#reputationThreshold} is reported as over the
 * threshold.</p>
 *
 * <p>Decay is applied lazily on access, so no timer thread is needed.
 * {@link #add(String, double)} and {@link #score(String)} are thread-safe.
 * {@link #save()} writes a custom binary file when the in-memory state has been
 * mutated since the last save.</p>
 */
public final class ReputationManager {
    private static final int MAGIC = 0x4C455203;

    // Read live every call when a supplier is set; the ctor `config` is the
    // fallback when none has been set.
    private final LeviathanConfig config;
    private volatile Supplier<LeviathanConfig> configSource;
    /** Route every config read to the supplier. */
    public void useConfig(Supplier<LeviathanConfig> source) { this.configSource = Objects.requireNonNull(source); }
    private final Logger logger;
    private final Map<String, Entry> scores = new ConcurrentHashMap<>();
    private final File file;
    private volatile boolean dirty;

    private static final class Entry {
        double score;
        long lastDecay;
    }

    public ReputationManager(LeviathanConfig config, File dataFolder, Logger logger) {
        this.config = config;
        this.logger = logger;
        this.file = new File(dataFolder, "reputation.dat");
    }

    public double add(String host, double points) {
        // The supplier is consulted on every call, so a swapped config takes effect without
        // rebuilding this manager.
        LeviathanConfig activeConfig = configSource == null ? config : configSource.get();
        if (host == null || !activeConfig.reputationEnabled) return 0;
        // A new entry's decay clock starts now, so the decay step right after it removes nothing.
        Entry e = scores.computeIfAbsent(host, k -> {
            Entry n = new Entry();
            n.lastDecay = System.currentTimeMillis();
            return n;
        });
        // Decay and addition run under the entry's lock, so concurrent adds to one host are not
        // lost.
        synchronized (e) {
            // prune drops entries under their lock; one dropped before this lock was taken is
            // detached, so the points go to the host's current entry instead.
            if (scores.get(host) != e) return add(host, points);
            decay(e);
            e.score += points;
            dirty = true;
            return e.score;
        }
    }

    public double score(String host) {
        LeviathanConfig activeConfig = configSource == null ? config : configSource.get();
        if (host == null || !activeConfig.reputationEnabled) return 0;
        Entry e = scores.get(host);
        if (e == null) return 0;
        synchronized (e) {
            decay(e);
            return e.score;
        }
    }

    public boolean isOver(String host) {
        LeviathanConfig activeConfig = configSource == null ? config : configSource.get();
        return activeConfig.reputationEnabled && score(host) >= activeConfig.reputationThreshold;
    }

    private void decay(Entry e) {
        LeviathanConfig activeConfig = configSource == null ? config : configSource.get();
        long now = System.currentTimeMillis();
        // Example: score 10, decay 0.5 per minute, 6 minutes later gives 10 - 6 * 0.5 = 7.
        double minutes = (now - e.lastDecay) / 60_000.0;
        // If the clock went backwards, minutes is not positive. The score and lastDecay are then
        // left alone.
        if (minutes > 0) {
            // The score is floored at 0 and never goes negative.
            e.score = Math.max(0, e.score - minutes * activeConfig.reputationDecayPerMinute);
            e.lastDecay = now;
        }
    }

    public void prune() {
        // Decays each entry before testing it, and removes it under the same lock, so an add
        // holding that lock never loses its points. The state is marked dirty only when something
        // was actually removed.
        scores.forEach((host, e) -> {
            synchronized (e) { decay(e); if (e.score <= 0 && scores.remove(host, e)) dirty = true; }
        });
    }

    public int tracked() { return scores.size(); }

    public void load() {
        LeviathanConfig activeConfig = configSource == null ? config : configSource.get();
        if (!activeConfig.reputationPersist || !file.exists()) return;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file.toPath()))) {
            // A file with a different leading int is ignored, and the map is left unchanged.
            if (in.readInt() != MAGIC) return;
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                String host = in.readUTF();
                double score = in.readDouble();
                long last = in.readLong();
                // The stored lastDecay is kept, so time spent offline is decayed on the host's
                // first access.
                if (score > 0) {
                    Entry e = new Entry();
                    e.score = score;
                    e.lastDecay = last;
                    scores.put(host, e);
                }
            }
        } catch (IOException e) { logger.warning("[Leviathan] Failed to read reputation.dat: " + e.getMessage()); }
    }

    public void save() {
        LeviathanConfig activeConfig = configSource == null ? config : configSource.get();
        if (!activeConfig.reputationPersist || !dirty) return;
        // This is cleared before writing, so a change made during the write marks the state dirty
        // again for the next save; a failed write sets it again too.
        dirty = false;
        // A copy, so the count written matches the entries written while hosts come and go.
        Map<String, Entry> snapshot = Map.copyOf(scores);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file.toPath())))) {
            out.writeInt(MAGIC);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, Entry> en : snapshot.entrySet()) {
                Entry e = en.getValue();
                synchronized (e) {
                    out.writeUTF(en.getKey());
                    out.writeDouble(e.score);
                    out.writeLong(e.lastDecay);
                }
            }
        } catch (IOException e) { dirty = true; logger.warning("[Leviathan] Failed to write reputation.dat: " + e.getMessage()); }
    }
}
