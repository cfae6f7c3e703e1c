package world.leviathan.blacklist;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Logger;

import world.leviathan.config.LeviathanConfig;

/**
 * Tracks IP and username blacklist entries and failed-login counts that drive automatic blacklisting.
 *
 * <p>Custom binary format:
 * <pre>
 *   int32  magic (0x4C455602)
 *   int32  ip-entry count
 *   for each ip:   UTF ip, int64 expiryMs
 *   int32  username count
 *   for each user: UTF username
 * </pre>
 */
public final class BlacklistManager {

    /** Magic header identifying the file format. */
    private static final int MAGIC = 0x4C455602;

    private final LeviathanConfig config;
    private volatile Supplier<LeviathanConfig> configSource;

    /** Bind a live config source — blacklist thresholds then follow hot reloads. */
    public void useConfig(Supplier<LeviathanConfig> source) {
        this.configSource = Objects.requireNonNull(source);
    }

    private final Logger logger;
    private final File file;

    // ip -> expiry epoch ms (Long.MAX_VALUE = permanent)
    private final Map<String, Long> ips = new ConcurrentHashMap<>();
    private final Set<String> usernames = ConcurrentHashMap.newKeySet();

    // ip -> rolling fail counter
    private final Map<String, Fails> fails = new ConcurrentHashMap<>();

    private static final class Fails {
        long windowStart;
        int count;
    }

    public BlacklistManager(LeviathanConfig config, File dataFolder, Logger logger) {
        this.config = config;
        this.logger = logger;
        this.file = new File(dataFolder, "blacklist.dat");
    }

    // ---- core ----

    public boolean isBlacklisted(String ip, String username) {
        LeviathanConfig c = configSource == null ? config : configSource.get();
        if (!c.blacklistEnabled) return false;
        // Usernames are stored lower-cased, so the check is case-insensitive; the username is
        // checked before the IP.
        if (username != null && usernames.contains(username.toLowerCase())) return true;
        if (ip == null) return false;
        Long expiry = ips.get(ip);
        if (expiry == null) return false;
        // Expired entries are removed lazily on lookup; Long.MAX_VALUE marks a permanent entry.
        if (expiry != Long.MAX_VALUE && System.currentTimeMillis() > expiry) {
            ips.remove(ip);
            return false;
        }
        return true;
    }

    /**
     * Blacklist an IP for {@code durationMs} ms (0 or less = permanent).
     */
    public void blacklistIp(String ip, long durationMs) {
        if (ip == null) return;
        // A sum past Long.MAX_VALUE would wrap negative and expire at once, so very large
        // durations need care.
        long expiry = durationMs <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + durationMs;
        ips.put(ip, expiry);
    }

    public void blacklistUsername(String username) {
        usernames.add(username.toLowerCase());
    }

    public boolean removeIp(String ip) {
        return ip != null && ips.remove(ip) != null;
    }

    public boolean removeUsername(String username) {
        return usernames.remove(username.toLowerCase());
    }

    /**
     * Called on failed login. Returns true if the IP was just auto-blacklisted as a result.
     */
    public boolean recordFailure(String ip) {
        LeviathanConfig c = configSource == null ? config : configSource.get();
        if (ip == null || !c.blacklistEnabled || c.autoBlacklistThreshold <= 0) return false;
        // computeIfAbsent gives each IP one shared Fails object; the synchronized block makes the
        // window reset and increment atomic per IP.
        Fails f = fails.computeIfAbsent(ip, k -> new Fails());
        long now = System.currentTimeMillis();
        synchronized (f) {
            // A new Fails has windowStart 0, so its first failure always opens a fresh window.
            if (now - f.windowStart >= c.autoWindowMs) {
                f.windowStart = now;
                f.count = 0;
            }
            f.count++;
            if (f.count >= c.autoBlacklistThreshold) {
                blacklistIp(ip, c.autoDurationMs);
                // The counter is dropped after a ban so a later unban starts counting from zero.
                fails.remove(ip);
                return true;
            }
            return false;
        }
    }

    /**
     * Clean expired fail counters (housekeeping, called from a periodic task).
     */
    public void pruneFails() {
        LeviathanConfig c = configSource == null ? config : configSource.get();
        long now = System.currentTimeMillis();
        // A counter is dead once its window has long since expired — i.e. untouched
        // for more than twice the window, with a one-minute floor for very small windows.
        long ttl = Math.max(c.autoWindowMs * 2, 60_000L);
        fails.values().removeIf(f -> {
            synchronized (f) {
                return now - f.windowStart > ttl;
            }
        });
    }

    public int clear() {
        int n = ips.size() + usernames.size();
        ips.clear();
        usernames.clear();
        fails.clear();
        return n;
    }

    /**
     * Number of blacklisted IPs plus usernames.
     */
    public int size() {
        return ips.size() + usernames.size();
    }

    // ---- persistence ----

    /**
     * Reads the persisted blacklist from {@code blacklist.dat}.
     */
    public void load() {
        LeviathanConfig c = configSource == null ? config : configSource.get();
        // With persistence off, nothing is read and the in-memory lists start empty.
        if (!c.blacklistPersist || !file.exists()) return;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file.toPath()))) {
            int magic = in.readInt();
            if (magic != MAGIC) {
                logger.warning("[Leviathan] blacklist.dat has an unrecognised/old header; ignoring.");
                return;
            }
            int ipCount = in.readInt();
            long now = System.currentTimeMillis();
            for (int i = 0; i < ipCount; i++) {
                String ip = in.readUTF();
                long expiry = in.readLong();
                // Entries already expired at load time are skipped rather than loaded and pruned
                // later.
                if (expiry == Long.MAX_VALUE || expiry > now) ips.put(ip, expiry);
            }
            int nameCount = in.readInt();
            for (int i = 0; i < nameCount; i++) {
                usernames.add(in.readUTF());
            }
            logger.info("[Leviathan] Loaded " + ips.size() + " IP(s) and " + usernames.size() + " username(s) from blacklist.dat");
        } catch (IOException e) {
            logger.warning("[Leviathan] Failed to read blacklist.dat: " + e.getMessage());
        }
    }

    /** Writes the blacklist to {@code blacklist.dat}. */
    public void save() {
        LeviathanConfig c = configSource == null ? config : configSource.get();
        if (!c.blacklistPersist) return;
        // The file is truncated and rewritten in place, so a failure mid-write can leave it
        // partial; load then hits EOF and only logs a warning.
        // Copies of the concurrent maps, so each count written matches the entries written.
        Map<String, Long> ipSnapshot = Map.copyOf(ips);
        Set<String> nameSnapshot = Set.copyOf(usernames);
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file.toPath()))) {
            out.writeInt(MAGIC);
            out.writeInt(ipSnapshot.size());
            for (Map.Entry<String, Long> e : ipSnapshot.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeLong(e.getValue());
            }
            out.writeInt(nameSnapshot.size());
            for (String name : nameSnapshot) {
                out.writeUTF(name);
            }
        } catch (IOException e) {
            logger.warning("[Leviathan] Failed to write blacklist.dat: " + e.getMessage());
        }
    }
}
