package world.leviathan.cluster;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Map;

import world.leviathan.netty.CidrMatcher;

/**
 * Immutable local cluster identity and safety baseline from {@code cluster}.
 *
 * @param enabled            whether enabled
 * @param nodeId             the node ID
 * @param regionId           the region ID
 * @param origin             the origin address
 * @param management         the management bind address
 * @param originBudgetPerSecond the origin budget per second
 * @param originBudgetCap    the origin budget cap
 * @param policyFile         the policy file
 * @param lastKnownGood      the last known good policy file
 */
public record ClusterConfig(boolean enabled, String nodeId, String regionId, InetSocketAddress origin, InetSocketAddress management,
                                   int originBudgetPerSecond, int originBudgetCap, Path policyFile, Path lastKnownGood) {
    /**
     * Parses the {@code cluster} section of the configuration root.
     *
     * @param root the configuration root
     * @return the parsed cluster configuration
     */
    public static ClusterConfig parse(Map<String, Object> root) {
        Object section = root.getOrDefault("cluster", Map.of());
        if (!(section instanceof Map<?, ?> m)) throw new IllegalArgumentException("Invalid cluster section");
        boolean enabled = bool(m, "enabled", false);
        String node = text(m, "node-id", "standalone");
        String region = text(m, "region-id", "local");
        // IDs are limited to 1–64 letters, digits, underscore or hyphen, which keeps them usable
        // as metric label values.
        if (!node.matches("[A-Za-z0-9_-]{1,64}") || !region.matches("[A-Za-z0-9_-]{1,64}"))
            throw new IllegalArgumentException("Invalid node/region ID");
        // Defaults exist for standalone use; an enabled cluster must state its identity, origin
        // and budget explicitly.
        if (enabled && (!m.containsKey("node-id") || !m.containsKey("region-id") || !m.containsKey("origin-address")
                || !m.containsKey("origin-budget-per-second") || !m.containsKey("origin-budget-cap")))
            throw new IllegalArgumentException("Cluster baseline required");
        int budget = number(m, "origin-budget-per-second", 80), cap = number(m, "origin-budget-cap", 80);
        // The cap must be at least the per-second budget and at most 1,000,000.
        if (budget < 1 || cap < budget || cap > 1_000_000) throw new IllegalArgumentException("Invalid origin budget");
        InetAddress origin = CidrMatcher.address(text(m, "origin-address", "127.0.0.1"));
        InetAddress management = CidrMatcher.address(text(m, "management-bind", "127.0.0.1"));
        if (!privateAddress(origin) || !privateAddress(management)) throw new IllegalArgumentException("Private origin/management addresses required");
        return new ClusterConfig(enabled, node, region, new InetSocketAddress(origin, port(m, "origin-port", 25565)),
                new InetSocketAddress(management, port(m, "management-port", 9092)), budget, cap,
                localPath(text(m, "policy-file", "leviathan/policy.json")), localPath(text(m, "policy-last-known-good", "leviathan/policy-last-known-good.json")));
    }

    private static Path localPath(String s) {
        Path p = Path.of(s).normalize();
        // After normalize, "leviathan/../x" becomes "x" and fails the prefix check; at least two
        // segments are needed so a path names a file below leviathan/.
        if (p.isAbsolute() || p.startsWith("..") || p.getNameCount() < 2 || !p.startsWith("leviathan"))
            throw new IllegalArgumentException("Policy paths must be under leviathan/");
        return p;
    }
    /**
     * Checks whether an address is loopback, site-local or an IPv6 unique local address.
     *
     * @param a the address
     * @return true for a private address
     */
    public static boolean privateAddress(InetAddress a) {
        byte[] b = a.getAddress();
        // IPv6 unique local addresses are fc00::/7: mask 0xfe on the first byte must give 0xfc.
        return a.isLoopbackAddress() || a.isSiteLocalAddress() || b.length == 16 && (b[0] & 0xfe) == 0xfc;
    }
    private static String text(Map<?, ?> m, String k, String d) { Object v = m.get(k); return v == null ? d : v.toString(); }
    private static int number(Map<?, ?> m, String k, int d) {
        // Non-numeric values, including non-string types rendered by toString, are reported as
        // invalid for that key.
        try { return Integer.parseInt(text(m, k, Integer.toString(d))); } catch (RuntimeException e) { throw new IllegalArgumentException("Invalid " + k); }
    }
    private static int port(Map<?, ?> m, String k, int d) { int p = number(m, k, d); if (p < 1 || p > 65535) throw new IllegalArgumentException("Invalid port"); return p; }

    /**
     * Only real Booleans count; a string "true" is rejected.
     */
    private static boolean bool(Map<?, ?> m, String k, boolean d) { Object x = m.get(k); if (x == null) return d; if (!(x instanceof Boolean b)) throw new IllegalArgumentException("Boolean required: "+k); return b; }

}
