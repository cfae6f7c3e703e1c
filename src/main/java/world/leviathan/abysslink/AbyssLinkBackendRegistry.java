/*
 * Keeps at most one AbyssLinkSession per node name in a concurrent map and turns the live sessions
 * into Backend records on demand for status and metrics.
 */
package world.leviathan.abysslink;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AbyssLinkBackendRegistry {
    public record Backend(
            String node, Set<String> capabilities, long connectedAtMs,
            long lastHeartbeatMs, long controlRttNanos, int health, int online,
            int capacity, String lastSignal, boolean active
    ) {}

    private final ConcurrentHashMap<String, AbyssLinkSession> sessions = new ConcurrentHashMap<>();

    boolean register(String node, AbyssLinkSession session) {
        // putIfAbsent lets the first session win. A second connection for the same node gets
        // false, and the existing mapping is kept.
        return sessions.putIfAbsent(node, session) == null;
    }

    void remove(String node, AbyssLinkSession session) {
        // The null check avoids ConcurrentHashMap's rejection of null keys. The two-argument
        // remove drops the entry only if it still maps to this session, so a losing duplicate
        // cannot evict the owner.
        if (node != null) {
            sessions.remove(node, session);
        }
    }

    public List<Backend> snapshot() {
        return sessions.values().stream().map(AbyssLinkSession::snapshot).toList();
    }

    public int size() {
        return sessions.size();
    }
}
