/*
 * Sets the order of the admission checks for a new connection and for a login, and returns the
 * first denial found or ALLOW. Transport checks (global throttle, then edge readiness) run before
 * the per-address checks: policy or whitelist, blacklist, reputation, per-IP throttle and IP
 * intelligence. A login repeats readiness, policy, whitelist and blacklist and adds name
 * verification. Every denial goes through one helper, which counts the category in the metrics and
 * adds reputation points for some categories. reserveOrigin marks the channel with an attribute so
 * that one channel takes at most one origin slot.
 */
package world.leviathan.netty;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.net.InetAddress;

import world.leviathan.Leviathan;
import world.leviathan.blacklist.BlacklistManager;
import world.leviathan.cluster.policy.PolicyDecision;
import world.leviathan.config.LeviathanConfig;
import world.leviathan.filter.IpIntelligence;
import world.leviathan.throttle.ConnectionThrottler;
import world.leviathan.util.IpUtil;
import world.leviathan.verify.VerificationManager;

/**
 * The decision engine the Netty hooks call into. Every check takes an
 * {@link InetAddress} and returns a {@link Result}; callers close or
 * disconnect the connection on denial.
 * <p>
 * Denials are counted in the metrics, and some deny categories add
 * reputation points to the offending host.
 */
public final class ConnectionGate implements IngressDecisions {

    /** Reasons a connection or login can be denied. Stable category keys. */
    public enum Deny {
        /**
         * The constant names are used as metric keys through name(), so renaming a constant
         * changes the reason that is reported.
         */
        NONE,
        BLACKLISTED,
        REPUTATION,
        THROTTLED_IP,
        THROTTLED_GLOBAL,
        VPN_PROXY,
        COUNTRY,
        ASN,
        BAD_NAME,
        NAME_FLOOD,
        RECONNECT_CHALLENGE,
        FINGERPRINT_MSS,
        GLOBAL_BLACKLIST,
        NODE_NOT_READY,
        NODE_DRAINING,
        ORIGIN_UNAVAILABLE,
        ORIGIN_CAPACITY
    }

    /** Result of a gate decision. Null {@link #kickReason} means allow. */
    public record Result(boolean allowed, Deny deny, String kickReason) {
        static final Result ALLOW = new Result(true, Deny.NONE, null);
    }

    private final Leviathan core;

    public ConnectionGate(Leviathan core) {
        this.core = core;
    }

    /** Reputation points awarded per deny category. */
    private static int points(Deny d) {
        // Name failures weigh 15 and network or fingerprint reasons weigh 10; every other
        // category, including throttling, blacklist and readiness, adds nothing.
        return switch (d) {
            case BAD_NAME, NAME_FLOOD -> 15;
            case VPN_PROXY, COUNTRY, ASN, FINGERPRINT_MSS -> 10;
            default -> 0;
        };
    }

    /**
     * host is null for the transport and readiness denials; those categories all score 0, so the
     * reputation is never touched with a null host.
     */
    private Result deny(Deny d, String reason, String host) {
        core.metrics().recordDeny(d.name());
        int p = points(d);
        if (p > 0) core.reputation().add(host, p);
        return new Result(false, d, reason);
    }

    /** Transport checks followed by the per-address player checks. */
    public Result checkConnection(InetAddress address) {
        // Player checks run only when transport allows, so a connection denied by the global
        // throttle or by readiness never reaches the per-address checks.
        return core.decision(() -> {
            var transport = checkTransport();
            return transport.allowed() ? checkPlayer(address) : transport;
        });
    }

    /**
     * Performs raw-peer admission: global throttle and edge readiness.
     */
    @Override
    public Result checkTransport() {
        return core.decision(this::transport);
    }

    private Result transport() {
        // Every raw connection is recorded for attack tracking and metrics before any denial, so
        // refused floods are still counted.
        core.attack().record();
        core.metrics().recordConnection();
        if (!core.throttler().globalAllowed()) {
            return deny(Deny.THROTTLED_GLOBAL, core.config().msgThrottledGlobal, null);
        }
        return checkEdgeAdmission();
    }

    /** Denies while the cluster edge is not ready; allows when no cluster is configured. */
    public Result checkEdgeAdmission() {
        var cluster = core.cluster();
        // Without a cluster there is no readiness to wait for, so every connection passes this
        // step.
        if (cluster == null) return Result.ALLOW;
        var state = cluster.readiness.snapshot();
        if (state.ready()) return Result.ALLOW;
        // Draining comes before unconfigured, and unconfigured before an unavailable origin; for
        // example, a node that is both draining and unconfigured reports NODE_DRAINING.
        Deny d = state.draining() ? Deny.NODE_DRAINING
                : !state.configured() ? Deny.NODE_NOT_READY : Deny.ORIGIN_UNAVAILABLE;
        // Only draining gets the reconnect message; the other two reasons share the unavailable
        // text.
        return deny(d, state.draining() ? "This edge is draining. Please reconnect." : "The world is temporarily unavailable. Please retry later.", null);
    }

    /** Reserves an origin slot once per channel; a capacity denial reserves none. */
    public Result reserveOrigin(Channel channel) {
        // Readiness is checked first, so no slot is taken on an edge that is not ready.
        Result readiness = checkEdgeAdmission();
        if (!readiness.allowed()) return readiness;
        var cluster = core.cluster();
        if (cluster == null) return Result.ALLOW;
        // valueOf returns the same key for the same name, so every call sees the flag set by
        // earlier calls on this channel.
        var key = AttributeKey.<Boolean>valueOf("leviathan:origin-reserved");
        // A channel that already holds a slot passes without acquiring another, so repeated calls
        // are idempotent.
        if (Boolean.TRUE.equals(channel.attr(key).get())) return Result.ALLOW;
        if (!cluster.admission.tryAcquire()) {
            return deny(Deny.ORIGIN_CAPACITY, "The world is busy. Please reconnect later.", null);
        }
        // The flag is set only after a successful acquire, so a capacity denial leaves the channel
        // unmarked and a later call can try again.
        channel.attr(key).set(Boolean.TRUE);
        return Result.ALLOW;
    }

    @Override
    public Result checkPlayer(InetAddress address) {
        return core.decision(() -> player(address));
    }

    private Result player(InetAddress address) {
        LeviathanConfig cfg = core.config();
        // The text form of the address keys the whitelist, blacklist and reputation lookups; ipKey
        // is the numeric form passed to the per-IP throttle.
        String host = address.getHostAddress();
        int ipKey = IpUtil.toInt(address);

        // No username exists before login, so the whitelist is checked by address only.
        boolean localAllow = core.whitelist().isWhitelisted(host, null);
        var policy = core.effectivePolicy();
        // With a policy present, the whitelist result only feeds PolicyDecision.evaluate; without
        // one, a whitelisted host skips every check below.
        if (policy != null) {
            var d = PolicyDecision.evaluate(address, null, policy, localAllow);
            // Any policy refusal is reported as GLOBAL_BLACKLIST, whatever the policy's reason,
            // and scores no reputation points.
            if (!d.allowed()) return deny(Deny.GLOBAL_BLACKLIST, cfg.msgBlacklisted, host);
            // bypassBotChecks skips the blacklist, reputation, throttle and IP intelligence checks
            // entirely.
            if (d.bypassBotChecks()) return Result.ALLOW;
        } else if (localAllow) return Result.ALLOW;

        BlacklistManager bl = core.blacklist();
        if (bl.isBlacklisted(host, null)) {
            return deny(Deny.BLACKLISTED, cfg.msgBlacklisted, host);
        }

        // Reputation hard ceiling
        if (core.reputation().isOver(host)) {
            return deny(Deny.REPUTATION, cfg.msgBlacklisted, host);
        }

        // Only DENY_PER_IP causes a denial here; any other throttler result falls through.
        if (core.throttler().ipCheck(ipKey, host) == ConnectionThrottler.Result.DENY_PER_IP) {
            return deny(Deny.THROTTLED_IP, cfg.msgThrottledIp, host);
        }

        // IP intelligence verdict, given the current attack state.
        IpIntelligence.Verdict v = core.ipIntel().check(address, core.attack().isUnderAttack());
        // Only the three block verdicts deny, each mapped to its own category worth 10 points; any
        // other verdict allows.
        switch (v) {
            case BLOCK_PROXY -> { return deny(Deny.VPN_PROXY, cfg.msgVpn, host); }
            case BLOCK_COUNTRY -> { return deny(Deny.COUNTRY, cfg.msgCountry, host); }
            case BLOCK_ASN -> { return deny(Deny.ASN, cfg.msgAsn, host); }
            default -> { /* allow */ }
        }

        return Result.ALLOW;
    }

    /** Edge readiness, policy, blacklist and name verification gate for a login. */
    public Result checkLogin(InetAddress address, String username) {
        return core.decision(() -> login(address, username));
    }

    private Result login(InetAddress address, String username) {
        // Readiness is checked again at login, and a denial here returns before the login is
        // counted.
        var readiness = checkEdgeAdmission();
        if (!readiness.allowed()) return readiness;
        String host = address.getHostAddress();
        LeviathanConfig cfg = core.config();

        // Counted only after readiness passes, so logins refused for readiness are missing from
        // the login total.
        core.metrics().recordLogin();

        // Unlike the player check, the whitelist, policy and blacklist here also see the username.
        boolean localAllow = core.whitelist().isWhitelisted(host, username);
        var policy = core.effectivePolicy();
        if (policy != null) {
            var d = PolicyDecision.evaluate(address, username, policy, localAllow);
            if (!d.allowed()) return deny(Deny.GLOBAL_BLACKLIST, cfg.msgBlacklisted, host);
            if (d.bypassBotChecks()) return Result.ALLOW;
        } else if (localAllow) return Result.ALLOW;
        BlacklistManager bl = core.blacklist();
        if (bl.isBlacklisted(host, username)) {
            return deny(Deny.BLACKLISTED, cfg.msgBlacklisted, host);
        }

        // Login runs only name verification beyond the list checks; throttle, reputation and IP
        // intelligence are left to the player check.
        VerificationManager.Decision d = core.verifier().verify(host, username);
        switch (d) {
            case DENY_BAD_NAME -> {
                // Bad names and name floods are recorded as failures toward auto-blacklisting; a
                // reconnect challenge is not.
                recordFailure(bl, host);
                return deny(Deny.BAD_NAME, cfg.msgBadName, host);
            }
            case DENY_NAME_FLOOD -> {
                recordFailure(bl, host);
                return deny(Deny.NAME_FLOOD, cfg.msgNameFlood, host);
            }
            case CHALLENGE_RECONNECT -> {
                // The reconnect challenge is a denial with no reputation points and no failure
                // record.
                return deny(Deny.RECONNECT_CHALLENGE, cfg.msgChallenge, host);
            }
            default -> { /* allow */ }
        }
        return Result.ALLOW;
    }

    /** Records a fingerprint rejection (called by the channel gate). */
    public void recordFingerprintReject(String host) {
        // Does the same counting as deny for the fingerprint case but builds no Result, because
        // the channel gate closes the channel itself; it adds 10 points.
        core.metrics().recordDeny(Deny.FINGERPRINT_MSS.name());
        core.reputation().add(host, points(Deny.FINGERPRINT_MSS));
    }

    private void recordFailure(BlacklistManager bl, String host) {
        // A true result is logged as the host having been auto-blacklisted.
        if (bl.recordFailure(host)) {
            core.logger().info("[Leviathan] Auto-blacklisted " + host + " after repeated failed verifications.");
        }
    }
}
