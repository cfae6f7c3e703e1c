/*
 * Keeps an allow-list of IP addresses and lower-cased usernames in two concurrent sets and answers
 * membership queries from memory. load() fills the sets from a line-based text file, and each add
 * or successful remove calls save(), which rewrites that file from the current sets.
 */
package world.leviathan.whitelist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Thread-safe whitelist backed by {@code whitelist.txt}.
 * <p>
 * Format — one entry per line, prefixed:
 * <pre>
 * ip:192.168.1.1
 * name:Steve
 * </pre>
 * A match on either IP or username is sufficient — whichever is checked first.
 */
public final class WhitelistManager {

    private final File   file;
    private final Logger logger;

    /**
     * IPs are matched exactly as stored, while usernames are always stored lower-cased so that
     * lookups ignore case.
     */
    private final Set<String> ips       = ConcurrentHashMap.newKeySet();
    private final Set<String> usernames = ConcurrentHashMap.newKeySet();

    public WhitelistManager(File dataFolder, Logger logger) {
        this.file   = new File(dataFolder, "whitelist.txt");
        this.logger = logger;
    }

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    /** Returns {@code true} if either the IP or the username is present. */
    public boolean isWhitelisted(String host, String username) {
        // The IP is tried first, and a null host or username just skips that check, so two nulls
        // give false.
        if (host != null && ips.contains(host)) return true;
        return username != null && usernames.contains(username.toLowerCase());
    }

    public void addIp(String host) {
        ips.add(host);
        save();
    }

    public void addUsername(String username) {
        usernames.add(username.toLowerCase());
        save();
    }

    /** Removes an IP or username entry. Returns {@code true} if anything was removed. */
    public boolean remove(String entry) {
        // The non-short-circuit | makes both removals run, so "Steve" clears a name entry "steve"
        // and an identical IP string in one call.
        boolean removed = ips.remove(entry) | usernames.remove(entry.toLowerCase());
        if (removed) save();
        return removed;
    }

    // ------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------

    public void load() {
        if (!file.exists()) return;
        try {
            for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String line = raw.trim();
                // Lines with neither prefix are ignored, and entries are added to what the sets
                // already hold rather than replacing it.
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("ip:")) {
                    ips.add(line.substring(3).trim());
                } else if (line.startsWith("name:")) {
                    // For example, "name: Steve " becomes "steve".
                    usernames.add(line.substring(5).trim().toLowerCase());
                }
            }
            logger.info("[Leviathan] Whitelist: " + ips.size() + " IP(s), " + usernames.size() + " name(s)");
        } catch (IOException e) {
            logger.warning("[Leviathan] Failed to read whitelist.txt: " + e.getMessage());
        }
    }

    public synchronized void save() {
        // The file is rewritten in full, IPs first and then names, so comment lines in a
        // hand-edited file are lost.
        List<String> lines = ips.stream()
                .map(ip -> "ip:" + ip)
                .collect(Collectors.toList());
        usernames.forEach(n -> lines.add("name:" + n));
        try {
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // On failure the in-memory sets keep the change even though the file does not.
            logger.warning("[Leviathan] Failed to write whitelist.txt: " + e.getMessage());
        }
    }
}
