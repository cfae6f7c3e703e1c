/*
 * Reads the optional ingress map of a configuration tree into a checked record, using a default
 * for each missing key. The record constructor checks every limit again, so a record built
 * directly must meet the same ranges as one from parse. Proxy-protocol mode needs at least one
 * trusted CIDR, while direct mode accepts an empty list.
 */
package world.leviathan.netty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Parsed and validated ingress listener settings. */
public record IngressConfig(IngressConfig.Mode mode, List<String> trustedCidrs, int headerTimeoutMs,
        int maxHeaderBytes, int maxPending, int maxPendingPerPeer) {
    public enum Mode { DIRECT, PROXY_PROTOCOL }

    public IngressConfig {
        // The list is copied, so later changes to the caller's list cannot alter the record.
        Objects.requireNonNull(mode); trustedCidrs = List.copyOf(trustedCidrs);
        // The matcher is built only for its checks: an invalid CIDR throws
        // IllegalArgumentException here, and the matcher is then discarded.
        new CidrMatcher(trustedCidrs);
        // The per-peer cap may not exceed the global cap; for example, max-pending 100 with
        // max-pending-per-peer 128 is rejected.
        if (headerTimeoutMs < 1 || headerTimeoutMs > 60_000 || maxHeaderBytes < 108
                || maxHeaderBytes > 4096 || maxPending < 1 || maxPending > 100_000
                || maxPendingPerPeer < 1 || maxPendingPerPeer > maxPending)
            throw new IllegalArgumentException("Invalid ingress limits");
        if (mode == Mode.PROXY_PROTOCOL && trustedCidrs.isEmpty())
            throw new IllegalArgumentException("Trusted upstream CIDRs required");
    }

    public static IngressConfig parse(Map<String, Object> root) {
        // A missing ingress section gives all defaults: direct mode, no trusted CIDRs, 2000 ms,
        // 512 bytes, and 1024 and 128 pending.
        Object section = root.getOrDefault("ingress", Map.of());
        if (!(section instanceof Map<?, ?> m)) throw new IllegalArgumentException("Invalid ingress section");
        // A missing mode becomes "direct"; any other value must match exactly, so "Direct" is
        // rejected.
        String text = Objects.toString(m.get("mode"), "direct");
        Mode mode = switch (text) { case "direct" -> Mode.DIRECT;
            case "proxy-protocol" -> Mode.PROXY_PROTOCOL;
            default -> throw new IllegalArgumentException("Invalid ingress mode"); };
        Object raw = m.get("trusted-cidrs");
        List<String> trusted = new ArrayList<>();
        if (raw != null) {
            if (!(raw instanceof List<?> list)) throw new IllegalArgumentException("CIDR list required");
            for (Object x : list) {
                if (!(x instanceof String)) throw new IllegalArgumentException("CIDR string required");
                trusted.add((String) x);
            }
        }
        return new IngressConfig(mode, trusted, number(m, "header-timeout-ms", 2000),
                number(m, "max-header-bytes", 512), number(m, "max-pending", 1024),
                number(m, "max-pending-per-peer", 128));
    }

    private static int number(Map<?, ?> m, String key, int fallback) {
        Object v = m.get(key);
        if (v == null) return fallback;
        // Values are parsed from their string form, so 2000 and "2000" both work, but 2000.0
        // throws and is reported as an invalid key.
        try { return Integer.parseInt(v.toString()); }
        catch (RuntimeException e) { throw new IllegalArgumentException("Invalid " + key); }
    }
}
