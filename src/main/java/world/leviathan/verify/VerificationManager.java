package world.leviathan.verify;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import world.leviathan.attack.AttackDetector;
import world.leviathan.config.LeviathanConfig;

/**
 * Player verification and name-hygiene policy.
 *
 * <p>Performs no I/O.
 */
public final class VerificationManager {
    private final LeviathanConfig config;
    private volatile java.util.function.Supplier<LeviathanConfig> configSource;

    public void useConfig(java.util.function.Supplier<LeviathanConfig> source) {
        this.configSource = java.util.Objects.requireNonNull(source);
    }
    private final AttackDetector attack;

    /** Trust expiry per source address, with the policy it was granted under. */
    private record Trust(long expires, LeviathanConfig policy) { }
    private final Map<String, Trust> trusted = new ConcurrentHashMap<>();

    /** First-connection time in the current reconnect window, keyed by source address. */
    private record Challenge(long firstSeen, LeviathanConfig policy) { }
    private final Map<String, Challenge> pending = new ConcurrentHashMap<>();

    /** Rolling set of names each source has logged in with, for flood hygiene. */
    private static final class Names { long windowStart; final Set<String> seen = ConcurrentHashMap.newKeySet(); }
    private final Map<String, Names> names = new ConcurrentHashMap<>();

    /** Outstanding keep-alive id expected per connection id. */
    private final Map<Long, Long> keepAlive = new ConcurrentHashMap<>();

    public enum Decision {
        /** Admit normally. */
        ALLOW,
        /** Drop: username does not match the configured pattern. */
        DENY_BAD_NAME,
        /** Drop: this source presented too many distinct names recently. */
        DENY_NAME_FLOOD,
        /** Ask the client to reconnect; the next attempt inside the reconnect window is admitted. */
        CHALLENGE_RECONNECT
    }

    public VerificationManager(LeviathanConfig config, AttackDetector attack) {
        this.config = config;
        this.attack = attack;
    }

    /** Decide what to do with a login from {@code ip} presenting {@code username}.
     *  Pure CPU + concurrent-map work; safe to call from any handler thread. */
    public Decision verify(String ip, String username) {
        // The config is read once per call, so all checks below use one consistent snapshot.
        LeviathanConfig activeConfig = configSource == null ? config : configSource.get();
        if (!activeConfig.verifyEnabled) return Decision.ALLOW;
        // Bad or null names are rejected before any per-source state is recorded.
        if (username == null || !activeConfig.usernamePattern.matcher(username).matches()) {
            return Decision.DENY_BAD_NAME;
        }

        if (ip != null && activeConfig.maxNamesPerIp > 0) {
            // Names are tallied per source within namesWindowMs and reset when the window lapses.
            Names n = names.computeIfAbsent(ip, k -> new Names());
            long now = System.currentTimeMillis();
            synchronized (n) {
                if (now - n.windowStart >= activeConfig.namesWindowMs) {
                    n.windowStart = now;
                    n.seen.clear();
                }
                // Lowercasing makes case variants count as one name. Repeating a name never grows
                // the set, but a name that gets denied still stays in it.
                n.seen.add(username.toLowerCase());
                // With maxNamesPerIp at 3, the fourth distinct name in one window is denied.
                if (n.seen.size() > activeConfig.maxNamesPerIp) {
                    return Decision.DENY_NAME_FLOOD;
                }
            }
        }

        // Without an address, a login is admitted with no trust or challenge bookkeeping.
        if (ip == null) return Decision.ALLOW;
        long now = System.currentTimeMillis();

        Trust trust = trusted.get(ip);
        // Trust counts only if it was granted under identical verification settings. Changing any
        // setting compared in sameVerification voids existing trust and challenges.
        Long until = trust != null && sameVerification(trust.policy, activeConfig) ? trust.expires : null;
        if (until != null && until > now) {
            return Decision.ALLOW; // trusted short-circuit — skip complex checks
        }

        // With the challenge off, trust is granted at once, so later logins take the
        // short-circuit.
        if (!activeConfig.reconnectChallenge) {
            grantTrust(ip, activeConfig);
            return Decision.ALLOW;
        }

        Challenge challenge = pending.get(ip);
        Long firstSeen = challenge != null && sameVerification(challenge.policy, activeConfig) ? challenge.firstSeen : null;
        if (firstSeen == null) {
            // First contact: challenge it to reconnect.
            pending.put(ip, new Challenge(now, activeConfig));
            return Decision.CHALLENGE_RECONNECT;
        }
        // With a 30000 ms window and firstSeen at t, a retry at t+20000 is admitted. A retry at
        // t+40000 is challenged again with a new firstSeen.
        if (now - firstSeen <= activeConfig.reconnectWindowMs) {
            // Reconnected inside the window → trust the source for a while.
            pending.remove(ip);
            grantTrust(ip, activeConfig);
            return Decision.ALLOW;
        }
        // The window lapsed; this counts as a fresh first contact.
        pending.put(ip, new Challenge(now, activeConfig));
        return Decision.CHALLENGE_RECONNECT;
    }

    private void grantTrust(String ip, LeviathanConfig activeConfig) {
        // Expiry counts from the moment of the grant, not from the first challenge.
        if (ip != null) trusted.put(ip, new Trust(System.currentTimeMillis() + activeConfig.trustDurationMs, activeConfig));
    }

    /** Revoke trust and any pending challenge for a source. */
    public void revokeTrust(String ip) {
        if (ip != null) { trusted.remove(ip); pending.remove(ip); }
    }

    // --- Keep-alive verification -------------------------------------------------------------

    /** Note an outstanding keep-alive {@code id} sent to this connection, if the check is enabled. */
    public void expectKeepAlive(long connectionId, long id) {
        LeviathanConfig activeConfig = configSource == null ? config : configSource.get();
        // When the check is disabled nothing is stored, so confirmKeepAlive then returns false.
        if (activeConfig.keepAliveCheck) keepAlive.put(connectionId, id);
    }

    /** Whether the client echoed the expected keep-alive {@code id}; the expectation is consumed. */
    public boolean confirmKeepAlive(long connectionId, long id) {
        // remove consumes the expectation, so a repeated or unexpected confirmation returns false.
        Long expected = keepAlive.remove(connectionId);
        return expected != null && expected == id;
    }

    /** Forget per-connection verification state once the connection ends. */
    public void forget(long connectionId) { keepAlive.remove(connectionId); }

    /** Drop stale trust/challenge/name-tally state so bookkeeping cannot grow without bound. */
    public void prune() {
        LeviathanConfig activeConfig = configSource == null ? config : configSource.get();
        long now = System.currentTimeMillis();
        // Pending challenges and name tallies are kept for twice their window. A challenge that
        // has lapsed but not yet been pruned is replaced by verify itself.
        trusted.values().removeIf(v -> v.expires <= now);
        pending.values().removeIf(v -> now - v.firstSeen > activeConfig.reconnectWindowMs * 2L);
        names.values().removeIf(n -> now - n.windowStart > activeConfig.namesWindowMs * 2L);
    }

    /** Number of sources currently holding a trust entry. */
    public int trustedCount() { return trusted.size(); }

    /**
     * Patterns are compared by source string because Pattern does not define value equality.
     */
    private static boolean sameVerification(LeviathanConfig a, LeviathanConfig b) {
        return a.verifyEnabled == b.verifyEnabled
                && a.reconnectChallenge == b.reconnectChallenge
                && a.reconnectWindowMs == b.reconnectWindowMs
                && a.trustDurationMs == b.trustDurationMs
                && a.usernamePattern.pattern().equals(b.usernamePattern.pattern())
                && a.maxNamesPerIp == b.maxNamesPerIp
                && a.namesWindowMs == b.namesWindowMs
                && a.keepAliveCheck == b.keepAliveCheck;
    }

    /** Number of sources with an outstanding unanswered challenge. */
    public int pendingCount() { return pending.size(); }
}
