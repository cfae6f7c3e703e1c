/*
 * Holds the bot-protection settings as eight immutable sections and converts them in three ways.
 * from copies a LeviathanConfig's fields into a policy, applyTo writes a policy onto a copy of a
 * config, and parse builds a policy from JSON, passing the matching value of a default policy as
 * each field's default. Only parse calls validate, so policies made by from or by the constructors
 * skip the range, pattern and provider checks. The usernamePattern travels as its source string
 * and is compiled into a Pattern by applyTo and by validate.
 */
package world.leviathan.cluster.policy;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import world.leviathan.config.LeviathanConfig;

/**
 * Each component groups one area of settings, and every field name matches the LeviathanConfig
 * field it is copied from and back to.
 */
public record BotPolicy(
        Throttle throttle,
        Verify verify,
        PacketGuard packetGuard,
        Fingerprint fingerprint,
        Vpn vpn,
        Blacklist blacklist,
        Reputation reputation,
        Attack attack
) {
    /**
     * Connection-rate limits per IP and per subnet, plus handshake checks. validate requires each
     * numeric field here to be at least 1, except maxConnectionsPerSubnet, which may be 0.
     */
    public record Throttle(
            boolean throttleEnabled,
            int maxConnectionsPerIp,
            long throttleWindowMs,
            int maxConnectionsPerSubnet,
            long subnetWindowMs,
            int maxLoginsPerSecond,
            boolean rejectMalformedHandshake,
            int maxHostnameLength
    ) {
    }

    /**
     * usernamePattern is kept as a regex source string rather than a Pattern, so the record's
     * equals and toString work on the text; validate and applyTo compile it.
     */
    public record Verify(
            boolean verifyEnabled,
            boolean reconnectChallenge,
            long reconnectWindowMs,
            long trustDurationMs,
            String usernamePattern,
            int maxNamesPerIp,
            long namesWindowMs,
            boolean keepAliveCheck
    ) {
    }

    /**
     * Packet and byte limits. loginDeadlineMs is the only field here that validate lets be 0, and
     * maxFrameBytes has its own upper bound of 16777216 instead of 1000000.
     */
    public record PacketGuard(
            boolean packetGuardEnabled,
            int maxPacketsPerSecond,
            int maxLoginBytes,
            long loginDeadlineMs,
            int frameTickMs,
            int maxPacketsPerTick,
            int maxBytesPerTick,
            int maxFrameBytes
    ) {
    }

    /**
     * validate requires both MSS bounds to lie in 1..1000000, with the minimum no greater than the
     * maximum; equal bounds pass.
     */
    public record Fingerprint(
            boolean fingerprintEnabled,
            boolean fingerprintOnlyDuringAttack,
            boolean fingerprintDetectSuspiciousMss,
            int fingerprintMinMss,
            int fingerprintMaxMss
    ) {
    }

    /**
     * validate does not range-check blockedCountries or blockedAsns; it checks only the provider
     * name and the cache TTL.
     */
    public record Vpn(
            boolean antiVpnEnabled,
            boolean antiVpnOnlyDuringAttack,
            long antiVpnCacheTtlMs,
            String antiVpnProvider,
            List<String> blockedCountries,
            List<Integer> blockedAsns
    ) {
        /**
         * List.copyOf makes both lists unmodifiable and detached from the caller's lists. A null
         * list or a null element throws NullPointerException, so a config passed to from needs
         * both lists non-null and free of nulls.
         */
        public Vpn {
            blockedCountries = List.copyOf(blockedCountries);
            blockedAsns = List.copyOf(blockedAsns);
        }
    }

    /**
     * validate lets autoDurationMs be 0, while autoBlacklistThreshold and autoWindowMs must be at
     * least 1.
     */
    public record Blacklist(
            boolean blacklistEnabled,
            int autoBlacklistThreshold,
            long autoWindowMs,
            long autoDurationMs
    ) {
    }

    /**
     * validate lets reputationDecayPerMinute be 0, while reputationThreshold must be at least 1.
     */
    public record Reputation(
            boolean reputationEnabled,
            int reputationThreshold,
            int reputationDecayPerMinute
    ) {
    }

    /**
     * Attack has no enable flag. Its override key set in parse lists the two numbers but not
     * hardenOnAttack.
     */
    public record Attack(
            int attackTriggerCps,
            int attackCooldownSeconds,
            boolean hardenOnAttack
    ) {
    }

    /**
     * Copies the config field by field with no checks, so out-of-range values in c pass straight
     * into the policy. Only the username Pattern changes form: pattern() reduces it to its source
     * string, which drops any compile flags it had.
     */
    public static BotPolicy from(LeviathanConfig c) {
        return new BotPolicy(
                new Throttle(
                        c.throttleEnabled,
                        c.maxConnectionsPerIp,
                        c.throttleWindowMs,
                        c.maxConnectionsPerSubnet,
                        c.subnetWindowMs,
                        c.maxLoginsPerSecond,
                        c.rejectMalformedHandshake,
                        c.maxHostnameLength
                ),
                new Verify(
                        c.verifyEnabled,
                        c.reconnectChallenge,
                        c.reconnectWindowMs,
                        c.trustDurationMs,
                        c.usernamePattern.pattern(),
                        c.maxNamesPerIp,
                        c.namesWindowMs,
                        c.keepAliveCheck
                ),
                new PacketGuard(
                        c.packetGuardEnabled,
                        c.maxPacketsPerSecond,
                        c.maxLoginBytes,
                        c.loginDeadlineMs,
                        c.frameTickMs,
                        c.maxPacketsPerTick,
                        c.maxBytesPerTick,
                        c.maxFrameBytes
                ),
                new Fingerprint(
                        c.fingerprintEnabled,
                        c.fingerprintOnlyDuringAttack,
                        c.fingerprintDetectSuspiciousMss,
                        c.fingerprintMinMss,
                        c.fingerprintMaxMss
                ),
                new Vpn(
                        c.antiVpnEnabled,
                        c.antiVpnOnlyDuringAttack,
                        c.antiVpnCacheTtlMs,
                        c.antiVpnProvider,
                        c.blockedCountries,
                        c.blockedAsns
                ),
                new Blacklist(
                        c.blacklistEnabled,
                        c.autoBlacklistThreshold,
                        c.autoWindowMs,
                        c.autoDurationMs
                ),
                new Reputation(
                        c.reputationEnabled,
                        c.reputationThreshold,
                        c.reputationDecayPerMinute
                ),
                new Attack(
                        c.attackTriggerCps,
                        c.attackCooldownSeconds,
                        c.hardenOnAttack
                )
        );
    }

    /**
     * Assigns onto the result of local.copy(), not onto local itself, and overwrites every field
     * the policy covers before returning that copy. Any other field of the copy keeps what copy()
     * gave it.
     */
    public LeviathanConfig applyTo(LeviathanConfig local) {
        LeviathanConfig c = local.copy();
        c.throttleEnabled = throttle.throttleEnabled();
        c.maxConnectionsPerIp = throttle.maxConnectionsPerIp();
        c.throttleWindowMs = throttle.throttleWindowMs();
        c.maxConnectionsPerSubnet = throttle.maxConnectionsPerSubnet();
        c.subnetWindowMs = throttle.subnetWindowMs();
        c.maxLoginsPerSecond = throttle.maxLoginsPerSecond();
        c.rejectMalformedHandshake = throttle.rejectMalformedHandshake();
        c.maxHostnameLength = throttle.maxHostnameLength();

        c.verifyEnabled = verify.verifyEnabled();
        c.reconnectChallenge = verify.reconnectChallenge();
        c.reconnectWindowMs = verify.reconnectWindowMs();
        c.trustDurationMs = verify.trustDurationMs();
        // Compiled with no flags from the stored source. A policy built through parse has already
        // passed this compile in validate; one built directly with the constructor has not, and a
        // bad regex would throw PatternSyntaxException here.
        c.usernamePattern = Pattern.compile(verify.usernamePattern());
        c.maxNamesPerIp = verify.maxNamesPerIp();
        c.namesWindowMs = verify.namesWindowMs();
        c.keepAliveCheck = verify.keepAliveCheck();

        c.packetGuardEnabled = packetGuard.packetGuardEnabled();
        c.maxPacketsPerSecond = packetGuard.maxPacketsPerSecond();
        c.maxLoginBytes = packetGuard.maxLoginBytes();
        c.loginDeadlineMs = packetGuard.loginDeadlineMs();
        c.frameTickMs = packetGuard.frameTickMs();
        c.maxPacketsPerTick = packetGuard.maxPacketsPerTick();
        c.maxBytesPerTick = packetGuard.maxBytesPerTick();
        c.maxFrameBytes = packetGuard.maxFrameBytes();

        c.fingerprintEnabled = fingerprint.fingerprintEnabled();
        c.fingerprintOnlyDuringAttack = fingerprint.fingerprintOnlyDuringAttack();
        c.fingerprintDetectSuspiciousMss = fingerprint.fingerprintDetectSuspiciousMss();
        c.fingerprintMinMss = fingerprint.fingerprintMinMss();
        c.fingerprintMaxMss = fingerprint.fingerprintMaxMss();

        c.antiVpnEnabled = vpn.antiVpnEnabled();
        c.antiVpnOnlyDuringAttack = vpn.antiVpnOnlyDuringAttack();
        c.antiVpnCacheTtlMs = vpn.antiVpnCacheTtlMs();
        c.antiVpnProvider = vpn.antiVpnProvider();
        // The config receives the record's own unmodifiable lists, so code that later adds to
        // c.blockedCountries or c.blockedAsns throws UnsupportedOperationException.
        c.blockedCountries = vpn.blockedCountries();
        c.blockedAsns = vpn.blockedAsns();

        c.blacklistEnabled = blacklist.blacklistEnabled();
        c.autoBlacklistThreshold = blacklist.autoBlacklistThreshold();
        c.autoWindowMs = blacklist.autoWindowMs();
        c.autoDurationMs = blacklist.autoDurationMs();

        c.reputationEnabled = reputation.reputationEnabled();
        c.reputationThreshold = reputation.reputationThreshold();
        c.reputationDecayPerMinute = reputation.reputationDecayPerMinute();

        c.attackTriggerCps = attack.attackTriggerCps();
        c.attackCooldownSeconds = attack.attackCooldownSeconds();
        c.hardenOnAttack = attack.hardenOnAttack();
        return c;
    }

    /**
     * Builds the policy one section at a time. For each section it takes the section object from
     * input, checks its key set, and reads each field with d's matching value as the default;
     * override adds a narrower key check. The finished policy then goes through validate, so a bad
     * range, regex, MSS order or provider surfaces as IllegalArgumentException and no policy is
     * returned.
     */
    public static BotPolicy parse(JsonObject input, BotPolicy d, boolean override) {
        // The top-level key check has no override variant; the same eight section names are
        // checked either way.
        PolicyParser.keys(input, Set.of("throttle", "verify", "packetGuard", "fingerprint", "vpn", "blacklist", "reputation", "attack"));
        // An empty JsonObject is passed as the fallback, so a missing section is read as an object
        // with no keys.
        JsonObject throttle = PolicyParser.object(input, "throttle", new JsonObject());
        PolicyParser.keys(throttle, Set.of("throttleEnabled","maxConnectionsPerIp", "throttleWindowMs","maxConnectionsPerSubnet", "subnetWindowMs","maxLoginsPerSecond", "rejectMalformedHandshake", "maxHostnameLength"));
        // With override set, a second key check uses only this section's scalar numeric fields and
        // leaves out throttleEnabled and rejectMalformedHandshake. Every section below follows the
        // same split, so the enable flags, usernamePattern, antiVpnProvider, the country and ASN
        // lists and hardenOnAttack appear only in the first set.
        if (override) PolicyParser.keys(throttle, Set.of("maxConnectionsPerIp", "throttleWindowMs","maxConnectionsPerSubnet", "subnetWindowMs","maxLoginsPerSecond", "maxHostnameLength"));
        Throttle pThrottle = new Throttle(
                PolicyParser.bool(throttle, "throttleEnabled", d.throttle.throttleEnabled()),
                PolicyParser.integer(throttle, "maxConnectionsPerIp", d.throttle.maxConnectionsPerIp()),
                PolicyParser.longValue(throttle, "throttleWindowMs", d.throttle.throttleWindowMs()),
                PolicyParser.integer(throttle, "maxConnectionsPerSubnet", d.throttle.maxConnectionsPerSubnet()),
                PolicyParser.longValue(throttle, "subnetWindowMs", d.throttle.subnetWindowMs()),
                PolicyParser.integer(throttle, "maxLoginsPerSecond", d.throttle.maxLoginsPerSecond()),
                PolicyParser.bool(throttle, "rejectMalformedHandshake", d.throttle.rejectMalformedHandshake()),
                PolicyParser.integer(throttle, "maxHostnameLength", d.throttle.maxHostnameLength())
        );

        JsonObject verify = PolicyParser.object(input, "verify", new JsonObject());
        PolicyParser.keys(verify, Set.of("verifyEnabled","reconnectChallenge","reconnectWindowMs","trustDurationMs","usernamePattern","maxNamesPerIp","namesWindowMs","keepAliveCheck"));
        // The override set here names only the two windows, the trust duration and maxNamesPerIp.
        if (override) PolicyParser.keys(verify, Set.of("reconnectWindowMs","trustDurationMs","maxNamesPerIp","namesWindowMs"));
        Verify pVerify = new Verify(
                PolicyParser.bool(verify, "verifyEnabled", d.verify.verifyEnabled()),
                PolicyParser.bool(verify, "reconnectChallenge", d.verify.reconnectChallenge()),
                PolicyParser.longValue(verify, "reconnectWindowMs", d.verify.reconnectWindowMs()),
                PolicyParser.longValue(verify, "trustDurationMs", d.verify.trustDurationMs()),
                PolicyParser.text(verify, "usernamePattern", d.verify.usernamePattern()),
                PolicyParser.integer(verify, "maxNamesPerIp", d.verify.maxNamesPerIp()),
                PolicyParser.longValue(verify, "namesWindowMs", d.verify.namesWindowMs()),
                PolicyParser.bool(verify, "keepAliveCheck", d.verify.keepAliveCheck())
        );

        JsonObject packetGuard = PolicyParser.object(input, "packetGuard", new JsonObject());
        PolicyParser.keys(packetGuard, Set.of("packetGuardEnabled","maxPacketsPerSecond","maxLoginBytes","loginDeadlineMs","frameTickMs","maxPacketsPerTick","maxBytesPerTick","maxFrameBytes"));
        if (override) PolicyParser.keys(packetGuard, Set.of("maxPacketsPerSecond","maxLoginBytes","loginDeadlineMs","frameTickMs","maxPacketsPerTick","maxBytesPerTick","maxFrameBytes"));
        PacketGuard pPacketGuard = new PacketGuard(
                PolicyParser.bool(packetGuard, "packetGuardEnabled", d.packetGuard.packetGuardEnabled()),
                PolicyParser.integer(packetGuard, "maxPacketsPerSecond", d.packetGuard.maxPacketsPerSecond()),
                PolicyParser.integer(packetGuard, "maxLoginBytes", d.packetGuard.maxLoginBytes()),
                PolicyParser.longValue(packetGuard, "loginDeadlineMs", d.packetGuard.loginDeadlineMs()),
                PolicyParser.integer(packetGuard, "frameTickMs", d.packetGuard.frameTickMs()),
                PolicyParser.integer(packetGuard, "maxPacketsPerTick", d.packetGuard.maxPacketsPerTick()),
                PolicyParser.integer(packetGuard, "maxBytesPerTick", d.packetGuard.maxBytesPerTick()),
                PolicyParser.integer(packetGuard, "maxFrameBytes", d.packetGuard.maxFrameBytes())
        );

        JsonObject fingerprint = PolicyParser.object(input, "fingerprint", new JsonObject());
        PolicyParser.keys(fingerprint, Set.of("fingerprintEnabled","fingerprintOnlyDuringAttack","fingerprintDetectSuspiciousMss","fingerprintMinMss","fingerprintMaxMss"));
        if (override) PolicyParser.keys(fingerprint, Set.of("fingerprintMinMss","fingerprintMaxMss"));
        Fingerprint pFingerprint = new Fingerprint(
                PolicyParser.bool(fingerprint, "fingerprintEnabled", d.fingerprint.fingerprintEnabled()),
                PolicyParser.bool(fingerprint, "fingerprintOnlyDuringAttack", d.fingerprint.fingerprintOnlyDuringAttack()),
                PolicyParser.bool(fingerprint, "fingerprintDetectSuspiciousMss", d.fingerprint.fingerprintDetectSuspiciousMss()),
                PolicyParser.integer(fingerprint, "fingerprintMinMss", d.fingerprint.fingerprintMinMss()),
                PolicyParser.integer(fingerprint, "fingerprintMaxMss", d.fingerprint.fingerprintMaxMss())
        );

        JsonObject vpn = PolicyParser.object(input, "vpn", new JsonObject());
        PolicyParser.keys(vpn, Set.of("antiVpnEnabled","antiVpnOnlyDuringAttack","antiVpnCacheTtlMs","antiVpnProvider","blockedCountries", "blockedAsns"));
        // Only antiVpnCacheTtlMs is in the override set. The two blocked lists are read through
        // strings and integers rather than through the scalar readers.
        if (override) PolicyParser.keys(vpn, Set.of("antiVpnCacheTtlMs"));
        Vpn pVpn = new Vpn(
                PolicyParser.bool(vpn, "antiVpnEnabled", d.vpn.antiVpnEnabled()),
                PolicyParser.bool(vpn, "antiVpnOnlyDuringAttack", d.vpn.antiVpnOnlyDuringAttack()),
                PolicyParser.longValue(vpn, "antiVpnCacheTtlMs", d.vpn.antiVpnCacheTtlMs()),
                PolicyParser.text(vpn, "antiVpnProvider", d.vpn.antiVpnProvider()),
                PolicyParser.strings(vpn, "blockedCountries", d.vpn.blockedCountries()),
                PolicyParser.integers(vpn, "blockedAsns", d.vpn.blockedAsns())
        );

        JsonObject blacklist = PolicyParser.object(input, "blacklist", new JsonObject());
        PolicyParser.keys(blacklist, Set.of("blacklistEnabled","autoBlacklistThreshold","autoWindowMs","autoDurationMs"));
        if (override) PolicyParser.keys(blacklist, Set.of("autoBlacklistThreshold","autoWindowMs","autoDurationMs"));
        Blacklist pBlacklist = new Blacklist(
                PolicyParser.bool(blacklist, "blacklistEnabled", d.blacklist.blacklistEnabled()),
                PolicyParser.integer(blacklist, "autoBlacklistThreshold", d.blacklist.autoBlacklistThreshold()),
                PolicyParser.longValue(blacklist, "autoWindowMs", d.blacklist.autoWindowMs()),
                PolicyParser.longValue(blacklist, "autoDurationMs", d.blacklist.autoDurationMs())
        );

        JsonObject reputation = PolicyParser.object(input, "reputation", new JsonObject());
        PolicyParser.keys(reputation, Set.of("reputationEnabled","reputationThreshold","reputationDecayPerMinute"));
        if (override) PolicyParser.keys(reputation, Set.of("reputationThreshold","reputationDecayPerMinute"));
        Reputation pReputation = new Reputation(
                PolicyParser.bool(reputation, "reputationEnabled", d.reputation.reputationEnabled()),
                PolicyParser.integer(reputation, "reputationThreshold", d.reputation.reputationThreshold()),
                PolicyParser.integer(reputation, "reputationDecayPerMinute", d.reputation.reputationDecayPerMinute())
        );

        JsonObject attack = PolicyParser.object(input, "attack", new JsonObject());
        PolicyParser.keys(attack, Set.of("attackTriggerCps","attackCooldownSeconds","hardenOnAttack"));
        // hardenOnAttack is the one Attack field left out of the override set.
        if (override) PolicyParser.keys(attack, Set.of("attackTriggerCps","attackCooldownSeconds"));
        Attack pAttack = new Attack(
                PolicyParser.integer(attack, "attackTriggerCps", d.attack.attackTriggerCps()),
                PolicyParser.integer(attack, "attackCooldownSeconds", d.attack.attackCooldownSeconds()),
                PolicyParser.bool(attack, "hardenOnAttack", d.attack.hardenOnAttack())
        );

        BotPolicy result = new BotPolicy(
                pThrottle,
                pVerify,
                pPacketGuard,
                pFingerprint,
                pVpn,
                pBlacklist,
                pReputation,
                pAttack
        );
        // Validation runs on the merged result, not on the input alone, so values taken from d are
        // checked as well as those read from the JSON.
        result.validate();
        return result;
    }

    /**
     * Checks fields in a fixed order and throws IllegalArgumentException naming the first field
     * out of range; the boolean flags and the VPN lists are never checked. Every long field is
     * capped at 31536000000 ms, which is 365 days (365 × 86400000). Every int field except
     * maxFrameBytes is capped at 1000000.
     */
    private void validate() {
        if (throttle.maxConnectionsPerIp() < 1 || throttle.maxConnectionsPerIp() > 1000000)
            throw new IllegalArgumentException("Invalid maxConnectionsPerIp");
        if (throttle.throttleWindowMs() < 1 || throttle.throttleWindowMs() > 31536000000L)
            throw new IllegalArgumentException("Invalid throttleWindowMs");
        // The lower bound is 0 here, unlike the per-IP limit, so a subnet limit of 0 passes
        // validation.
        if (throttle.maxConnectionsPerSubnet() < 0 || throttle.maxConnectionsPerSubnet() > 1000000)
            throw new IllegalArgumentException("Invalid maxConnectionsPerSubnet");
        if (throttle.subnetWindowMs() < 1 || throttle.subnetWindowMs() > 31536000000L)
            throw new IllegalArgumentException("Invalid subnetWindowMs");
        if (throttle.maxLoginsPerSecond() < 1 || throttle.maxLoginsPerSecond() > 1000000)
            throw new IllegalArgumentException("Invalid maxLoginsPerSecond");
        if (throttle.maxHostnameLength() < 1 || throttle.maxHostnameLength() > 1000000)
            throw new IllegalArgumentException("Invalid maxHostnameLength");

        if (verify.reconnectWindowMs() < 1 || verify.reconnectWindowMs() > 31536000000L)
            throw new IllegalArgumentException("Invalid reconnectWindowMs");
        if (verify.trustDurationMs() < 1 || verify.trustDurationMs() > 31536000000L)
            throw new IllegalArgumentException("Invalid trustDurationMs");
        if (verify.maxNamesPerIp() < 1 || verify.maxNamesPerIp() > 1000000)
            throw new IllegalArgumentException("Invalid maxNamesPerIp");
        if (verify.namesWindowMs() < 1 || verify.namesWindowMs() > 31536000000L)
            throw new IllegalArgumentException("Invalid namesWindowMs");

        if (packetGuard.maxPacketsPerSecond() < 1 || packetGuard.maxPacketsPerSecond() > 1000000)
            throw new IllegalArgumentException("Invalid maxPacketsPerSecond");
        if (packetGuard.maxLoginBytes() < 1 || packetGuard.maxLoginBytes() > 1000000)
            throw new IllegalArgumentException("Invalid maxLoginBytes");
        // loginDeadlineMs accepts 0: for example, 0 passes while -1 throws.
        if (packetGuard.loginDeadlineMs() < 0 || packetGuard.loginDeadlineMs() > 31536000000L)
            throw new IllegalArgumentException("Invalid loginDeadlineMs");
        if (packetGuard.frameTickMs() < 1 || packetGuard.frameTickMs() > 1000000)
            throw new IllegalArgumentException("Invalid frameTickMs");
        if (packetGuard.maxPacketsPerTick() < 1 || packetGuard.maxPacketsPerTick() > 1000000)
            throw new IllegalArgumentException("Invalid maxPacketsPerTick");
        if (packetGuard.maxBytesPerTick() < 1 || packetGuard.maxBytesPerTick() > 1000000)
            throw new IllegalArgumentException("Invalid maxBytesPerTick");
        // 16777216 is 2^24 bytes, which is 16 MiB.
        if (packetGuard.maxFrameBytes() < 1 || packetGuard.maxFrameBytes() > 16777216)
            throw new IllegalArgumentException("Invalid maxFrameBytes");

        if (fingerprint.fingerprintMinMss() < 1 || fingerprint.fingerprintMinMss() > 1000000)
            throw new IllegalArgumentException("Invalid fingerprintMinMss");
        if (fingerprint.fingerprintMaxMss() < 1 || fingerprint.fingerprintMaxMss() > 1000000)
            throw new IllegalArgumentException("Invalid fingerprintMaxMss");

        if (vpn.antiVpnCacheTtlMs() < 1 || vpn.antiVpnCacheTtlMs() > 31536000000L)
            throw new IllegalArgumentException("Invalid antiVpnCacheTtlMs");

        if (blacklist.autoBlacklistThreshold() < 1 || blacklist.autoBlacklistThreshold() > 1000000)
            throw new IllegalArgumentException("Invalid autoBlacklistThreshold");
        if (blacklist.autoWindowMs() < 1 || blacklist.autoWindowMs() > 31536000000L)
            throw new IllegalArgumentException("Invalid autoWindowMs");
        // autoDurationMs accepts 0, unlike autoWindowMs just above.
        if (blacklist.autoDurationMs() < 0 || blacklist.autoDurationMs() > 31536000000L)
            throw new IllegalArgumentException("Invalid autoDurationMs");

        if (reputation.reputationThreshold() < 1 || reputation.reputationThreshold() > 1000000)
            throw new IllegalArgumentException("Invalid reputationThreshold");
        if (reputation.reputationDecayPerMinute() < 0 || reputation.reputationDecayPerMinute() > 1000000)
            throw new IllegalArgumentException("Invalid reputationDecayPerMinute");

        if (attack.attackTriggerCps() < 1 || attack.attackTriggerCps() > 1000000)
            throw new IllegalArgumentException("Invalid attackTriggerCps");
        if (attack.attackCooldownSeconds() < 1 || attack.attackCooldownSeconds() > 1000000)
            throw new IllegalArgumentException("Invalid attackCooldownSeconds");

        // Compiles only to check the syntax and discards the result. An invalid regex throws
        // PatternSyntaxException, which is itself an IllegalArgumentException, so callers that
        // catch that type see it too. Because this runs after the range checks, a range error is
        // reported first.
        Pattern.compile(verify.usernamePattern());
        // Runs only after both bounds have passed their own range checks. A minimum of 1460 with a
        // maximum of 1400 throws, while equal bounds such as 1400 and 1400 pass.
        if (fingerprint.fingerprintMinMss() > fingerprint.fingerprintMaxMss())
            throw new IllegalArgumentException("Invalid MSS range");
        // The provider name must match one of the two literals exactly, case included. A null
        // provider makes contains on the Set.of set throw NullPointerException instead.
        if (!Set.of("proxycheck", "iphub").contains(vpn.antiVpnProvider()))
            throw new IllegalArgumentException("Invalid VPN provider");
    }
}
