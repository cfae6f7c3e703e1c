/*
 * Parses the "abysslink" section of a loaded configuration map into an immutable record,
 * validating it before any server is built. parse checks the bind host, trusted node pins, timing
 * relations and numeric ranges. It throws IllegalArgumentException on the first violation. The
 * text, bool and num helpers supply defaults for absent keys. The resulting record sets the limits
 * used by AbyssLinkServer, AbyssLinkAuthenticator and the frame codec.
 */
package world.leviathan.abysslink;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import world.leviathan.cluster.ClusterConfig;
import world.leviathan.netty.CidrMatcher;

public record AbyssLinkConfig(
        boolean enabled, InetSocketAddress bind, boolean plaintextDevelopment,
        Path certificate, Path privateKey, Path trustCertificate,
        Map<String, String> trustedIdentities,
        int heartbeatMs, int idleMs, int maxConnections, int maxOutstanding,
        int maxPayload, int requestTimeoutMs, int requestsPerSecond,
        int writeHighWatermark, String backpressurePolicy, boolean telemetryEnabled
) {
    public AbyssLinkConfig {
        // Map.copyOf makes the identities immutable and rejects null keys or values, so trust
        // cannot change after construction.
        trustedIdentities = Map.copyOf(trustedIdentities);
    }

    public static AbyssLinkConfig parse(Map<String, Object> root) {
        // An absent section falls back to an empty map, which yields a disabled config with all
        // defaults. A present value that is not a map is an error.
        Object raw = root.getOrDefault("abysslink", Map.of());
        if (!(raw instanceof Map<?, ?> m)) {
            throw new IllegalArgumentException("Invalid abysslink section");
        }
        boolean enabled = bool(m, "enabled", false);
        boolean plain = bool(m, "plaintext-development", false);
        InetAddress host = CidrMatcher.address(text(m, "bind-host", "127.0.0.1"));
        if (!ClusterConfig.privateAddress(host) || host.isAnyLocalAddress()
                || plain && !host.isLoopbackAddress()) {
            throw new IllegalArgumentException("AbyssLink requires private bind; plaintext requires loopback");
        }

        Map<String, String> identities = new HashMap<>();
        Object ids = m.get("trusted-identities");
        if (ids != null) {
            // More than 1024 entries is refused outright.
            if (!(ids instanceof Map<?, ?> values) || values.size() > 1024) {
                throw new IllegalArgumentException("Invalid AbyssLink identities");
            }
            values.forEach((k, v) -> {
                String node = String.valueOf(k);
                // Pins are lowercased before matching, so uppercase hex is accepted. A null value
                // becomes "null" and fails. The development marker passes only when plaintext mode
                // is on, so it can never serve as a TLS pin.
                String pin = String.valueOf(v).toLowerCase(Locale.ROOT);
                if (!node.matches("[A-Za-z0-9_.-]{1,64}")
                        || !(pin.matches("[0-9a-f]{64}")
                        || plain && pin.equals("loopback-development"))) {
                    throw new IllegalArgumentException("Invalid AbyssLink trusted identity");
                }
                identities.put(node, pin);
            });
        }
        // A disabled section may list no identities, but an enabled one must trust at least one
        // node.
        if (enabled && identities.isEmpty()) {
            throw new IllegalArgumentException("AbyssLink trusted identities required");
        }

        int heartbeat = num(m, "heartbeat-interval-ms", 5000, 100, 300000);
        int idle = num(m, "idle-timeout-ms", 20000, 300, 900000);
        // The defaults pass: 20000 is at least 5000 × 3 = 15000. An idle timeout of 12000 with
        // 5000 ms heartbeats fails. The product cannot overflow, because heartbeat is at most
        // 300000.
        if (idle < heartbeat * 3) {
            throw new IllegalArgumentException("AbyssLink idle timeout must cover three heartbeats");
        }
        String policy = text(m, "backpressure-policy", "disconnect");
        // Only the disconnect policy is accepted; any other value is refused rather than ignored.
        if (!policy.equals("disconnect")) {
            throw new IllegalArgumentException("AbyssLink backpressure policy must be disconnect");
        }

        // Each ranged value throws if it is non-numeric or out of bounds. message-size-limit
        // defaults to, and may not exceed, AbyssLinkFrame.MAX_PAYLOAD.
        return new AbyssLinkConfig(
                enabled,
                new InetSocketAddress(host, num(m, "port", 25580, 1, 65535)),
                plain,
                Path.of(text(m, "tls-certificate", "leviathan/abysslink/proxy.pem")),
                Path.of(text(m, "tls-private-key", "leviathan/abysslink/proxy-key.pem")),
                Path.of(text(m, "tls-trust-certificate", "leviathan/abysslink/ca.pem")),
                identities,
                heartbeat,
                idle,
                num(m, "maximum-connections", 16, 1, 1024),
                num(m, "maximum-outstanding-requests", 32, 1, 1024),
                num(m, "message-size-limit", AbyssLinkFrame.MAX_PAYLOAD, 1024, AbyssLinkFrame.MAX_PAYLOAD),
                num(m, "request-timeout-ms", 3000, 100, 60000),
                num(m, "requests-per-second", 100, 1, 10000),
                num(m, "write-high-watermark", 131072, 1024, 1048576),
                policy,
                bool(m, "telemetry-enabled", true));
    }

    private static String text(Map<?, ?> m, String k, String d) {
        Object v = m.get(k);
        // Any non-null value goes through toString, so a YAML integer is read as its text.
        return v == null ? d : v.toString();
    }

    private static boolean bool(Map<?, ?> m, String k, boolean d) {
        Object v = m.get(k);
        if (v == null) {
            return d;
        }
        // Only a real Boolean is accepted; the string "true" throws.
        if (v instanceof Boolean b) {
            return b;
        }
        throw new IllegalArgumentException("Invalid AbyssLink boolean: " + k);
    }

    private static int num(Map<?, ?> m, String k, int d, int lo, int hi) {
        try {
            // The default is passed through text as a string, so one parse path serves both
            // configured and default values. A value such as 5000.0 fails parseInt, and port 70000
            // fails the 1 to 65535 check; both end in the same exception.
            int n = Integer.parseInt(text(m, k, "" + d));
            if (n >= lo && n <= hi) {
                return n;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("Invalid AbyssLink range: " + k);
    }
}
