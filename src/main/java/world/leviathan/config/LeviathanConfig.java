/*
 * Loads a YAML settings file into public typed fields and three sub-configuration objects, then
 * repairs out-of-range numbers before callers read them. load creates the file from a bundled
 * leviathan.yml resource when it is absent and parses it with SnakeYAML into a nested map. It
 * builds the sub-configs and only then runs bind, which reads each dotted key through node and the
 * typed getters, using the field's current value as the default. validate runs at the end of every
 * load, successful or not, so the numeric fields are range-checked even after a failed parse. copy
 * takes a snapshot of the fields, so a holder of the copy is unaffected when load or reload later
 * overwrites this instance.
 */
package world.leviathan.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.yaml.snakeyaml.Yaml;

import world.leviathan.abysslink.AbyssLinkConfig;
import world.leviathan.cluster.ClusterConfig;
import world.leviathan.netty.IngressConfig;

/**
 * Typed view over {@code leviathan.yml}. Free of platform types: it only needs a
 * {@link File} and a {@link Logger}.
 */
public final class LeviathanConfig {

    private final File file;
    private final Logger logger;

    /**
     * Parsed YAML tree that node walks. It is empty until the first load and is reset to empty
     * after a failed one; in that case bind is not run, and the flat fields keep the values they
     * already held.
     */
    private Map<String, Object> root = Collections.emptyMap();
    /**
     * Each sub-config starts as the result of parsing an empty map. It is replaced only by a load
     * that gets through parsing and binding, so a failed load leaves the previous objects in
     * place.
     */
    public IngressConfig ingress = IngressConfig.parse(Map.of());
    public ClusterConfig cluster = ClusterConfig.parse(Map.of());
    public AbyssLinkConfig abysslink = AbyssLinkConfig.parse(Map.of());

    /** Whether the last {@link #load()} parsed the file successfully (false on an I/O or YAML error). */
    public boolean loadedSuccessfully;

    /**
     * The constructor reads nothing: every field holds its declared default until load is called.
     */
    public LeviathanConfig(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    /**
     * The license settings are top-level keys such as license-key and license-api-url, not grouped
     * under a section like the keys below. validate does not range-check licenseRevalidateSeconds.
     */
    public String licenseKey = "";
    public String licenseApiUrl = "https://license.example";
    public String licenseApiKey = "";
    public String licenseServerId = "";
    public String licenseFingerprint = "";
    public String licensePublicKey = "";
    public int licenseRevalidateSeconds = 60;

    // ---- throttle ----
    public String bypassPermission = "leviathan.bypass";
    public boolean throttleEnabled = true;
    /**
     * validate turns a value below 1 back into the default 3, not into the minimum 1; the same
     * fallback-to-default rule applies to the other clamped fields below.
     */
    public int maxConnectionsPerIp = 3;
    public long throttleWindowMs = 2000L;
    /** Cap on connections sharing a /24; 0 disables it */
    public int maxConnectionsPerSubnet = 0;
    /**
     * The subnet window is floored even when the /24 cap is 0, so a zero or negative window still
     * becomes 2000.
     */
    public long subnetWindowMs = 2000L;
    public int maxLoginsPerSecond = 80;
    public boolean rejectMalformedHandshake = true;
    public int maxHostnameLength = 255;

    // ---- connecting-state verification ----
    public boolean verifyEnabled = true;
    public boolean reconnectChallenge = true;
    /**
     * 30000 ms is 30 seconds and 3600000 ms is one hour; validate restores these defaults when the
     * configured value is below 1.
     */
    public long reconnectWindowMs = 30000L;
    public long trustDurationMs = 3600000L;
    /**
     * The default accepts 3 to 16 ASCII letters, digits or underscores, anchored at both ends. A
     * custom verify.username-regex replaces it only if it compiles; otherwise compilePattern keeps
     * the pattern held before the load.
     */
    public Pattern usernamePattern = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
    public int maxNamesPerIp = 4;
    public long namesWindowMs = 60000L;
    public boolean keepAliveCheck = true;
    public boolean packetGuardEnabled = true;
    public int maxPacketsPerSecond = 40;
    /**
     * 8 * 1024 is 8192 bytes, and validate restores it when the value is below 1; the login
     * deadline next to it keeps 0 and only turns a negative into 0.
     */
    public int maxLoginBytes = 8 * 1024;
    /** Login deadline; 0 disables it */
    public long loginDeadlineMs = 10_000L;
    // ---- per-tick packet budget ----
    public int frameTickMs = 50;
    public int maxPacketsPerTick = 8;
    public int maxBytesPerTick = 4 * 1024;
    /**
     * 4 * 1024 is 4096 bytes per tick and 2 * 1024 * 1024 is 2,097,152 bytes per frame. validate
     * floors all four tick values at 1, restoring these defaults.
     */
    public int maxFrameBytes = 2 * 1024 * 1024;

    // ---- SYN fingerprinting ----
    public boolean fingerprintEnabled = true;
    public boolean fingerprintOnlyDuringAttack = true;
    public boolean fingerprintDetectSuspiciousMss = true;
    /**
     * validate keeps min-mss no greater than max-mss by swapping the pair after each bound has
     * been floored at 1.
     */
    public int fingerprintMinMss = 500;
    public int fingerprintMaxMss = 1500;

    // ---- anti-VPN ----
    public boolean antiVpnEnabled = true;
    public boolean antiVpnOnlyDuringAttack = true;
    /**
     * 24 * 3600 * 1000 is 86,400,000 ms, one day. validate keeps 0, which its comment treats as
     * disabling the cache, and coerces only negatives to 0.
     */
    public long antiVpnCacheTtlMs = 24L * 3600 * 1000;
    public String antiVpnProvider = "proxycheck";
    public String proxycheckKey = "";
    public String iphubKey = "";

    // ---- geo / ASN blocking ----
    public String geoipAsnDb = "GeoLite2-ASN.mmdb";
    public String geoipCountryDb = "GeoLite2-Country.mmdb";
    /**
     * Both lists are replaced wholesale by bind with no fallback to the current value: a missing
     * or non-list key yields an empty list.
     */
    public List<String> blockedCountries = Collections.emptyList();
    public List<Integer> blockedAsns = Collections.emptyList();

    // ---- blacklist, auto-offender ----
    public boolean blacklistEnabled = true;
    public boolean blacklistPersist = true;
    public int autoBlacklistThreshold = 6;
    public long autoWindowMs = 60000L;
    /**
     * 1,800,000 ms is 30 minutes. validate keeps 0, which its comment treats as a permanent ban,
     * and coerces only negatives.
     */
    public long autoDurationMs = 1800000L;

    // ---- connection reputation score ----
    public boolean reputationEnabled = true;
    public int reputationThreshold = 100;
    /**
     * A negative decay becomes 0 and a threshold below 1 becomes 100; a decay of 0 is kept.
     */
    public int reputationDecayPerMinute = 5;
    public boolean reputationPersist = true;

    // ---- metrics endpoint ----
    public boolean metricsEnabled = true;
    public String metricsBind = "127.0.0.1";
    public int metricsPort = 9091;

    // ---- limbo challenge (off by default) ----
    public boolean limboEnabled = false;
    public boolean limboRandomizeGeometry = true;
    public int limboMinSamples = 6;
    /**
     * These doubles come from getDouble, so a string "NaN" can reach validate, which treats NaN
     * like any other out-of-range value and restores 0.05 or 4.0.
     */
    public double limboLandEpsilon = 0.05D;
    public double limboMaxFallStep = 4.0D;
    /**
     * validate clamps the timeout to 500..60000 ms.
     */
    public long limboTimeoutMs = 8000L;

    // ---- webhook ----
    public boolean webhookEnabled = false;
    public String webhookUrl = "";
    public boolean webhookOnAttackStart = true;
    public boolean webhookOnAttackEnd = true;
    public String webhookUsername = "Leviathan";

    // ---- attack detection / escalation ----
    public int attackTriggerCps = 60;
    /**
     * A cooldown below 0 becomes 0, and a trigger below 1 becomes 60.
     */
    public int attackCooldownSeconds = 20;
    public boolean hardenOnAttack = true;

    // ---- logging ----
    public boolean verboseLogging = false;

    // ---- messages ----
    public String msgBlacklisted = "You are blacklisted from this server.";
    /**
     * Any YAML scalar replaces a message, with numbers and booleans turned into text; a list or
     * map under the key keeps the current message.
     */
    public String msgThrottledIp = "You are connecting too quickly. Please wait a moment.";
    public String msgThrottledGlobal = "The server is under heavy load. Please reconnect shortly.";
    public String msgVpn = "VPNs and proxies are not allowed on this server.";
    public String msgCountry = "Connections from your region are not permitted.";
    public String msgAsn = "Your network is not permitted on this server.";
    public String msgBadName = "Your username contains invalid characters.";
    public String msgNameFlood = "Too many accounts from your connection.";
    public String msgChallenge = "§aVerifying... §fplease reconnect to join.";

    /**
     * Field-by-field copy of this config, so a later {@code reload()} of this instance
     * does not change the fields seen by the copy.
     */
    public LeviathanConfig copy() {
        // The copy gets the same file and logger and shares the root map, the sub-config objects,
        // the Pattern and the lists by reference. This works because load assigns new objects
        // instead of changing the old ones, and the lists built by getStringList and getIntList
        // are unmodifiable. A new field has to be added here as well as in bind, or copies carry
        // its declared default instead.
        LeviathanConfig c = new LeviathanConfig(file, logger);
        c.root = root;
        c.ingress = ingress;
        c.cluster = cluster;
        c.abysslink = abysslink;
        c.loadedSuccessfully = loadedSuccessfully;
        c.licenseKey = licenseKey;
        c.licenseApiUrl = licenseApiUrl;
        c.licenseApiKey = licenseApiKey;
        c.licenseServerId = licenseServerId;
        c.licenseFingerprint = licenseFingerprint;
        c.licensePublicKey = licensePublicKey;
        c.licenseRevalidateSeconds = licenseRevalidateSeconds;
        c.bypassPermission = bypassPermission;
        c.throttleEnabled = throttleEnabled;
        c.maxConnectionsPerIp = maxConnectionsPerIp;
        c.throttleWindowMs = throttleWindowMs;
        c.maxConnectionsPerSubnet = maxConnectionsPerSubnet;
        c.subnetWindowMs = subnetWindowMs;
        c.maxLoginsPerSecond = maxLoginsPerSecond;
        c.rejectMalformedHandshake = rejectMalformedHandshake;
        c.maxHostnameLength = maxHostnameLength;
        c.verifyEnabled = verifyEnabled;
        c.reconnectChallenge = reconnectChallenge;
        c.reconnectWindowMs = reconnectWindowMs;
        c.trustDurationMs = trustDurationMs;
        c.usernamePattern = usernamePattern;
        c.maxNamesPerIp = maxNamesPerIp;
        c.namesWindowMs = namesWindowMs;
        c.keepAliveCheck = keepAliveCheck;
        c.packetGuardEnabled = packetGuardEnabled;
        c.maxPacketsPerSecond = maxPacketsPerSecond;
        c.maxLoginBytes = maxLoginBytes;
        c.loginDeadlineMs = loginDeadlineMs;
        c.frameTickMs = frameTickMs;
        c.maxPacketsPerTick = maxPacketsPerTick;
        c.maxBytesPerTick = maxBytesPerTick;
        c.maxFrameBytes = maxFrameBytes;
        c.fingerprintEnabled = fingerprintEnabled;
        c.fingerprintOnlyDuringAttack = fingerprintOnlyDuringAttack;
        c.fingerprintDetectSuspiciousMss = fingerprintDetectSuspiciousMss;
        c.fingerprintMinMss = fingerprintMinMss;
        c.fingerprintMaxMss = fingerprintMaxMss;
        c.antiVpnEnabled = antiVpnEnabled;
        c.antiVpnOnlyDuringAttack = antiVpnOnlyDuringAttack;
        c.antiVpnCacheTtlMs = antiVpnCacheTtlMs;
        c.antiVpnProvider = antiVpnProvider;
        c.proxycheckKey = proxycheckKey;
        c.iphubKey = iphubKey;
        c.geoipAsnDb = geoipAsnDb;
        c.geoipCountryDb = geoipCountryDb;
        c.blockedCountries = blockedCountries;
        c.blockedAsns = blockedAsns;
        c.blacklistEnabled = blacklistEnabled;
        c.blacklistPersist = blacklistPersist;
        c.autoBlacklistThreshold = autoBlacklistThreshold;
        c.autoWindowMs = autoWindowMs;
        c.autoDurationMs = autoDurationMs;
        c.reputationEnabled = reputationEnabled;
        c.reputationThreshold = reputationThreshold;
        c.reputationDecayPerMinute = reputationDecayPerMinute;
        c.reputationPersist = reputationPersist;
        c.metricsEnabled = metricsEnabled;
        c.metricsBind = metricsBind;
        c.metricsPort = metricsPort;
        c.limboEnabled = limboEnabled;
        c.limboRandomizeGeometry = limboRandomizeGeometry;
        c.limboMinSamples = limboMinSamples;
        c.limboLandEpsilon = limboLandEpsilon;
        c.limboMaxFallStep = limboMaxFallStep;
        c.limboTimeoutMs = limboTimeoutMs;
        c.webhookEnabled = webhookEnabled;
        c.webhookUrl = webhookUrl;
        c.webhookOnAttackStart = webhookOnAttackStart;
        c.webhookOnAttackEnd = webhookOnAttackEnd;
        c.webhookUsername = webhookUsername;
        c.attackTriggerCps = attackTriggerCps;
        c.attackCooldownSeconds = attackCooldownSeconds;
        c.hardenOnAttack = hardenOnAttack;
        c.verboseLogging = verboseLogging;
        c.msgBlacklisted = msgBlacklisted;
        c.msgThrottledIp = msgThrottledIp;
        c.msgThrottledGlobal = msgThrottledGlobal;
        c.msgVpn = msgVpn;
        c.msgCountry = msgCountry;
        c.msgAsn = msgAsn;
        c.msgBadName = msgBadName;
        c.msgNameFlood = msgNameFlood;
        c.msgChallenge = msgChallenge;
        return c;
    }

    public void load() {
        // Cleared first, so an exception anywhere below leaves it false.
        loadedSuccessfully = false;
        try {
            // For a missing file, the parent directories are created first. If they still cannot
            // be created, Files.copy or createNewFile throws an IOException, which the catch below
            // logs.
            if (!file.exists()) {
                File parent = file.getAbsoluteFile().getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (InputStream in = getClass().getClassLoader().getResourceAsStream("leviathan.yml")) {
                    if (in != null) {
                        Files.copy(in, file.toPath());
                    } else {
                        // An empty file parses to null, which parse turns into an empty map, so
                        // every field keeps its default.
                        file.createNewFile();
                    }
                }
            }
            // The file is read fresh on each call, so reload sees edits made since the last load.
            try (InputStream in = Files.newInputStream(file.toPath())) {
                root = parse(in);
            }
            // Parse the sub-configs BEFORE binding any field: if a sub-config parse
            // throws, the flat fields still hold the previous values
            IngressConfig parsedIngress = IngressConfig.parse(root);
            ClusterConfig parsedCluster = ClusterConfig.parse(root);
            AbyssLinkConfig parsedAbyssLink = AbyssLinkConfig.parse(root);
            // bind itself does not abort on bad values: number parsers and the regex compile catch
            // their own errors and fall back per key. The instance is therefore updated only after
            // all three sub-config parses have succeeded.
            bind();
            this.ingress = parsedIngress;
            this.cluster = parsedCluster;
            this.abysslink = parsedAbyssLink;
            this.loadedSuccessfully = true;
        } catch (IOException | RuntimeException e) {
            logger.warning("[Leviathan] Failed to load " + file.getPath() + ", using defaults: " + e.getMessage());
            // The flat fields and sub-configs are not reset here: they keep their previous values,
            // which are the declared defaults on a first load.
            root = Collections.emptyMap();
        }
        // validate runs on both the success and failure paths.
        validate();
    }

    /**
     * Replace out-of-range numeric values (zero, negative, inverted) with a safe
     * fallback and log each replacement, so a typo cannot silently disable or
     * neuter a protection.
     */
    public void validate() {
        // Clamp the MSS bounds, then repair an inverted pair by swapping.
        fingerprintMinMss = clampMin("fingerprint.min-mss", fingerprintMinMss, 1, 500);
        // Example: min-mss 0 and max-mss 300 gives a min of 500 (the fallback), and since 300 <
        // 500 the pair is swapped to 300..500. The warning prints the values from before the swap.
        fingerprintMaxMss = clampMin("fingerprint.max-mss", fingerprintMaxMss, 1, 1500);
        if (fingerprintMaxMss < fingerprintMinMss) {
            int lo = fingerprintMaxMss, hi = fingerprintMinMss;
            logger.warning("[Leviathan] config: fingerprint.max-mss (" + fingerprintMaxMss
                    + ") was below fingerprint.min-mss (" + fingerprintMinMss + "), swapping to " + lo + ".." + hi);
            fingerprintMinMss = lo;
            fingerprintMaxMss = hi;
        }

        // clampMin returns the fallback, not the minimum, so 0 packets per second becomes 40
        // rather than 1.
        maxPacketsPerSecond = clampMin("verify.packet-guard.max-packets-per-second", maxPacketsPerSecond, 1, 40);
        maxLoginBytes = clampMin("verify.packet-guard.max-login-bytes", maxLoginBytes, 1, 8 * 1024);
        // 0 disables the deadline, so it is kept; only a negative is coerced to 0.
        if (loginDeadlineMs < 0) {
            logger.warning("[Leviathan] config: verify.packet-guard.login-deadline-ms was "
                    + loginDeadlineMs + ", using 0 (disabled)");
            loginDeadlineMs = 0;
        }
        // Per-tick packet guard: each value is floored to 1 so a typo can never
        // disable the guard.
        frameTickMs = clampMin("verify.packet-guard.tick-length-ms", frameTickMs, 1, 50);
        maxPacketsPerTick = clampMin("verify.packet-guard.max-packets-per-tick", maxPacketsPerTick, 1, 8);
        maxBytesPerTick = clampMin("verify.packet-guard.max-bytes-per-tick", maxBytesPerTick, 1, 4 * 1024);
        maxFrameBytes = clampMin("verify.packet-guard.max-frame-bytes", maxFrameBytes, 1, 2 * 1024 * 1024);

        // Limbo fall parameters: sample count in 0..200, a non-negative land epsilon
        // and a positive fall step.
        if (limboMinSamples < 0) {
            logger.warning("[Leviathan] config: limbo.min-fall-samples was " + limboMinSamples + ", using 0");
            limboMinSamples = 0;
        }
        // The upper cap is applied without a warning: 500 becomes 200.
        limboMinSamples = Math.min(limboMinSamples, 200);
        // Any comparison with NaN is false, so the explicit isNaN check is what catches a NaN
        // value.
        if (limboLandEpsilon < 0 || Double.isNaN(limboLandEpsilon)) {
            logger.warning("[Leviathan] config: limbo.land-epsilon was " + limboLandEpsilon + ", using 0.05");
            limboLandEpsilon = 0.05D;
        }
        if (limboMaxFallStep <= 0 || Double.isNaN(limboMaxFallStep)) {
            logger.warning("[Leviathan] config: limbo.max-fall-step was " + limboMaxFallStep + ", using 4.0");
            limboMaxFallStep = 4.0D;
        }
        // The limbo hard timeout is kept within 500ms..60s so a huge value cannot
        // hold a suspect's connection open indefinitely.
        if (limboTimeoutMs < 500) {
            logger.warning("[Leviathan] config: limbo.timeout-ms was " + limboTimeoutMs + ", using 500");
            limboTimeoutMs = 500;
        }
        limboTimeoutMs = Math.min(limboTimeoutMs, 60_000L);

        // throttle / verify budgets: zero or negative would deny or disable outright.
        // (max-connections-per-24 == 0 DISABLES that limit, so it is not clamped to a
        // minimum — only a negative is coerced back to 0/off. Note its default is 0,
        // so a /24 cap requires a deliberate non-zero value.)
        maxConnectionsPerIp = clampMin("throttle.max-connections-per-ip", maxConnectionsPerIp, 1, 3);
        maxLoginsPerSecond = clampMin("throttle.max-logins-per-second", maxLoginsPerSecond, 1, 80);
        maxHostnameLength = clampMin("throttle.max-hostname-length", maxHostnameLength, 1, 255);
        if (maxConnectionsPerSubnet < 0) {
            logger.warning("[Leviathan] config: throttle.max-connections-per-24 was "
                    + maxConnectionsPerSubnet + ", using 0 (disabled)");
            maxConnectionsPerSubnet = 0;
        }
        // The window floors apply whether or not the matching feature is enabled.
        throttleWindowMs = clampMin("throttle.window-ms", throttleWindowMs, 1L, 2000L);
        subnetWindowMs = clampMin("throttle.subnet-window-ms", subnetWindowMs, 1L, 2000L);
        reconnectWindowMs = clampMin("verify.reconnect-window-ms", reconnectWindowMs, 1L, 30000L);
        // A zero/negative trust duration falls back to 1h.
        trustDurationMs = clampMin("verify.trust-duration-ms", trustDurationMs, 1L, 3600000L);
        maxNamesPerIp = clampMin("verify.max-names-per-ip", maxNamesPerIp, 1, 4);
        namesWindowMs = clampMin("verify.names-window-ms", namesWindowMs, 1L, 60000L);
        autoBlacklistThreshold = clampMin("blacklist.auto-blacklist-threshold", autoBlacklistThreshold, 1, 6);
        autoWindowMs = clampMin("blacklist.auto-window-ms", autoWindowMs, 1L, 60000L);
        // 0 means a permanent ban; only a negative ban duration is coerced.
        if (autoDurationMs < 0) {
            logger.warning("[Leviathan] config: blacklist.auto-duration-ms was " + autoDurationMs
                    + ", using 0 (permanent)");
            autoDurationMs = 0;
        }
        reputationThreshold = clampMin("reputation.blacklist-threshold", reputationThreshold, 1, 100);
        if (reputationDecayPerMinute < 0) {
            logger.warning("[Leviathan] config: reputation.decay-per-minute was "
                    + reputationDecayPerMinute + ", using 0 (no decay)");
            reputationDecayPerMinute = 0;
        }
        attackTriggerCps = clampMin("attack.trigger-cps", attackTriggerCps, 1, 60);
        if (attackCooldownSeconds < 0) {
            logger.warning("[Leviathan] config: attack.cooldown-seconds was " + attackCooldownSeconds + ", using 0");
            attackCooldownSeconds = 0;
        }
        // 0 disables the anti-VPN cache; only a negative TTL is coerced.
        if (antiVpnCacheTtlMs < 0) {
            logger.warning("[Leviathan] config: anti-vpn.cache-ttl-ms was "
                    + antiVpnCacheTtlMs + ", using 0 (no cache)");
            antiVpnCacheTtlMs = 0;
        }
        // Metrics: an out-of-range port cannot bind, and a blank bind address is
        // replaced — coerce to usable values.
        if (metricsPort < 1 || metricsPort > 65535) {
            logger.warning("[Leviathan] config: metrics.port was " + metricsPort + ", using 9091");
            metricsPort = 9091;
        }
        // bind cannot produce null here, because getString falls back to the current value. The
        // null test only matters for a caller that assigned the public field directly.
        if (metricsBind == null || metricsBind.trim().isEmpty()) {
            logger.warning("[Leviathan] config: metrics.bind was empty, using 0.0.0.0");
            metricsBind = "0.0.0.0";
        }
    }

    /** Returns {@code value}, or {@code fallback} (and a warning) when below {@code min}. */
    private int clampMin(String key, int value, int min, int fallback) {
        // This is a lower bound only: any value at or above min, up to Integer.MAX_VALUE, passes
        // unchanged.
        if (value < min) {
            logger.warning("[Leviathan] config: " + key + " was " + value + ", using " + fallback);
            return fallback;
        }
        return value;
    }

    /** Returns {@code value}, or {@code fallback} (and a warning) when below {@code min}. */
    private long clampMin(String key, long value, long min, long fallback) {
        // The long overload, with the same logic, is used for millisecond windows and durations.
        if (value < min) {
            logger.warning("[Leviathan] config: " + key + " was " + value + ", using " + fallback);
            return fallback;
        }
        return value;
    }

    /**
     * Re-runs load on this same instance, overwriting its fields in place; copies taken earlier
     * keep their values.
     */
    public void reload() {
        load();
    }

    /** The backing file. */
    public File file() {
        return file;
    }

    /**
     * Yaml.load returns null for an empty document, and a scalar or list when the top level is not
     * a mapping; both cases give an empty map. The cast is unchecked: keys that are not strings
     * stay in the map, but node looks up String parts and cannot reach them.
     */
    private static Map<String, Object> parse(InputStream in) {
        Object loaded = new Yaml().load(in);
        if (loaded instanceof Map) {
            return (Map<String, Object>) loaded;
        }
        return Collections.emptyMap();
    }

    /**
     * Each getter receives the field's current value as its default. A missing or wrong-typed key
     * therefore keeps whatever the field holds: the declared default on a first load, or the
     * earlier file's value on a reload. For example, deleting throttle.window-ms and reloading
     * keeps the old window rather than returning to 2000. The two list keys are the exception.
     */
    private void bind() {
        licenseKey = getString("license-key", licenseKey);
        licenseApiUrl = getString("license-api-url", licenseApiUrl);
        licenseApiKey = getString("license-api-key", licenseApiKey);
        licenseServerId = getString("license-server-id", licenseServerId);
        licenseFingerprint = getString("license-fingerprint", licenseFingerprint);
        licensePublicKey = getString("license-public-key", licensePublicKey);
        licenseRevalidateSeconds = getInt("license-revalidate-seconds", licenseRevalidateSeconds);
        bypassPermission = getString("bypass-permission", bypassPermission);
        throttleEnabled = getBoolean("throttle.enabled", throttleEnabled);
        maxConnectionsPerIp = getInt("throttle.max-connections-per-ip", maxConnectionsPerIp);
        throttleWindowMs = getLong("throttle.window-ms", throttleWindowMs);
        maxConnectionsPerSubnet = getInt("throttle.max-connections-per-24", maxConnectionsPerSubnet);
        subnetWindowMs = getLong("throttle.subnet-window-ms", subnetWindowMs);
        maxLoginsPerSecond = getInt("throttle.max-logins-per-second", maxLoginsPerSecond);
        rejectMalformedHandshake = getBoolean("throttle.reject-malformed-handshake", rejectMalformedHandshake);
        maxHostnameLength = getInt("throttle.max-hostname-length", maxHostnameLength);
        verifyEnabled = getBoolean("verify.enabled", verifyEnabled);
        reconnectChallenge = getBoolean("verify.reconnect-challenge", reconnectChallenge);
        reconnectWindowMs = getLong("verify.reconnect-window-ms", reconnectWindowMs);
        trustDurationMs = getLong("verify.trust-duration-ms", trustDurationMs);
        // The current pattern's source string is the default, so a missing key recompiles the same
        // regex.
        usernamePattern = compilePattern(getString("verify.username-regex", usernamePattern.pattern()), usernamePattern);
        maxNamesPerIp = getInt("verify.max-names-per-ip", maxNamesPerIp);
        namesWindowMs = getLong("verify.names-window-ms", namesWindowMs);
        keepAliveCheck = getBoolean("verify.keepalive-check", keepAliveCheck);
        packetGuardEnabled = getBoolean("verify.packet-guard.enabled", packetGuardEnabled);
        maxPacketsPerSecond = getInt("verify.packet-guard.max-packets-per-second", maxPacketsPerSecond);
        maxLoginBytes = getInt("verify.packet-guard.max-login-bytes", maxLoginBytes);
        loginDeadlineMs = getLong("verify.packet-guard.login-deadline-ms", loginDeadlineMs);
        frameTickMs = getInt("verify.packet-guard.tick-length-ms", frameTickMs);
        maxPacketsPerTick = getInt("verify.packet-guard.max-packets-per-tick", maxPacketsPerTick);
        maxBytesPerTick = getInt("verify.packet-guard.max-bytes-per-tick", maxBytesPerTick);
        maxFrameBytes = getInt("verify.packet-guard.max-frame-bytes", maxFrameBytes);
        fingerprintEnabled = getBoolean("fingerprint.enabled", fingerprintEnabled);
        fingerprintOnlyDuringAttack = getBoolean("fingerprint.only-during-attack", fingerprintOnlyDuringAttack);
        fingerprintDetectSuspiciousMss = getBoolean(
                "fingerprint.detect-suspicious-mss", fingerprintDetectSuspiciousMss);
        fingerprintMinMss = getInt("fingerprint.min-mss", fingerprintMinMss);
        fingerprintMaxMss = getInt("fingerprint.max-mss", fingerprintMaxMss);
        antiVpnEnabled = getBoolean("anti-vpn.enabled", antiVpnEnabled);
        antiVpnOnlyDuringAttack = getBoolean("anti-vpn.only-during-attack", antiVpnOnlyDuringAttack);
        antiVpnCacheTtlMs = getLong("anti-vpn.cache-ttl-ms", antiVpnCacheTtlMs);
        antiVpnProvider = getString("anti-vpn.provider", antiVpnProvider);
        proxycheckKey = getString("anti-vpn.proxycheck-key", proxycheckKey);
        iphubKey = getString("anti-vpn.iphub-key", iphubKey);
        geoipAsnDb = getString("anti-vpn.geoip-asn-db", geoipAsnDb);
        geoipCountryDb = getString("anti-vpn.geoip-country-db", geoipCountryDb);
        // These getters take no default, so removing either key clears its list on reload.
        blockedCountries = getStringList("anti-vpn.blocked-countries");
        blockedAsns = getIntList("anti-vpn.blocked-asns");
        blacklistEnabled = getBoolean("blacklist.enabled", blacklistEnabled);
        blacklistPersist = getBoolean("blacklist.persist", blacklistPersist);
        autoBlacklistThreshold = getInt("blacklist.auto-blacklist-threshold", autoBlacklistThreshold);
        autoWindowMs = getLong("blacklist.auto-window-ms", autoWindowMs);
        autoDurationMs = getLong("blacklist.auto-duration-ms", autoDurationMs);
        reputationEnabled = getBoolean("reputation.enabled", reputationEnabled);
        reputationThreshold = getInt("reputation.blacklist-threshold", reputationThreshold);
        reputationDecayPerMinute = getInt("reputation.decay-per-minute", reputationDecayPerMinute);
        reputationPersist = getBoolean("reputation.persist", reputationPersist);
        limboEnabled = getBoolean("limbo.enabled", limboEnabled);
        limboRandomizeGeometry = getBoolean("limbo.randomize-geometry", limboRandomizeGeometry);
        limboMinSamples = getInt("limbo.min-fall-samples", limboMinSamples);
        limboLandEpsilon = getDouble("limbo.land-epsilon", limboLandEpsilon);
        limboMaxFallStep = getDouble("limbo.max-fall-step", limboMaxFallStep);
        limboTimeoutMs = getLong("limbo.timeout-ms", limboTimeoutMs);
        metricsEnabled = getBoolean("metrics.enabled", metricsEnabled);
        metricsBind = getString("metrics.bind", metricsBind);
        metricsPort = getInt("metrics.port", metricsPort);
        webhookEnabled = getBoolean("webhook.enabled", webhookEnabled);
        webhookUrl = getString("webhook.url", webhookUrl);
        webhookOnAttackStart = getBoolean("webhook.on-attack-start", webhookOnAttackStart);
        webhookOnAttackEnd = getBoolean("webhook.on-attack-end", webhookOnAttackEnd);
        webhookUsername = getString("webhook.username", webhookUsername);
        attackTriggerCps = getInt("attack.trigger-cps", attackTriggerCps);
        attackCooldownSeconds = getInt("attack.cooldown-seconds", attackCooldownSeconds);
        hardenOnAttack = getBoolean("attack.harden-on-attack", hardenOnAttack);
        verboseLogging = getBoolean("logging.verbose", verboseLogging);
        msgBlacklisted = getString("messages.blacklisted", msgBlacklisted);
        msgThrottledIp = getString("messages.throttled-ip", msgThrottledIp);
        msgThrottledGlobal = getString("messages.throttled-global", msgThrottledGlobal);
        msgVpn = getString("messages.vpn", msgVpn);
        msgCountry = getString("messages.country", msgCountry);
        msgAsn = getString("messages.asn", msgAsn);
        msgBadName = getString("messages.bad-name", msgBadName);
        msgNameFlood = getString("messages.name-flood", msgNameFlood);
        msgChallenge = getString("messages.challenge", msgChallenge);
    }

    /** Compile a regex, keeping the previous pattern (and warning) when it is invalid. */
    private Pattern compilePattern(String regex, Pattern fallback) {
        // Only a syntax error is caught. For example, "[a-z" logs the error description and
        // returns the pattern held before this load.
        try {
            return Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            logger.warning("[Leviathan] Invalid verify.username-regex '" + regex
                    + "', keeping previous pattern: " + e.getDescription());
            return fallback;
        }
    }

    /** Navigate a dot-separated path into the parsed YAML, or {@code null}. */
    private Object node(String path) {
        // The path is split with the regex "\\." because split takes a regex, and a bare dot would
        // match every character. A YAML key that itself contains a dot cannot be reached.
        Object current = root;
        for (String part : path.split("\\.")) {
            // A scalar partway along the path, such as verify: true when reading verify.enabled,
            // yields null rather than a ClassCastException.
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(part);
            // An explicit YAML null (a key with no value) is treated the same as a missing key.
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /**
     * Example: port: 9091 read through this method gives "9091", and true gives "true".
     */
    private String getString(String path, String def) {
        Object v = node(path);
        if (v == null) {
            return def;
        }
        // Only Strings and scalars are accepted: a YAML list or map is not coerced
        // via String.valueOf (that would store "[x]" / "{...}"), so structures fall
        // back to the default.
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        return def;
    }

    /**
     * SnakeYAML already turns unquoted true and false into Boolean. The string branch handles
     * quoted values, trimmed and case-insensitive, so " TRUE " gives true; anything else, such as
     * "1", a number or null, keeps the default.
     */
    private boolean getBoolean(String path, boolean def) {
        Object v = node(path);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s)) {
                return false;
            }
        }
        return def;
    }

    /**
     * A Number is narrowed by intValue, so 3.9 becomes 3 and a value outside int range wraps:
     * 3000000000 becomes -1294967296, which validate then replaces for the keys it clamps. A
     * string is parsed after trimming, and "12ms" keeps the default.
     */
    private int getInt(String path, int def) {
        Object v = node(path);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * Same rules as getInt but in long: a fractional 1500.7 truncates to 1500, and a numeric
     * string is parsed after trimming.
     */
    private long getLong(String path, long def) {
        Object v = node(path);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * Accepts any Number and any string Double.parseDouble understands, including "NaN" and
     * "Infinity". validate screens NaN only for the limbo values it checks.
     */
    private double getDouble(String path, double def) {
        Object v = node(path);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof String) {
            try {
                return Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * Null entries are dropped and others are turned into text: [US, 12, null] becomes ["US",
     * "12"].
     */
    private List<String> getStringList(String path) {
        Object v = node(path);
        if (!(v instanceof List)) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) v) {
            if (o != null) {
                out.add(String.valueOf(o));
            }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Example: [100, " 200 ", "x", [1]] gives [100, 200], with a warning for "x" only; the nested
     * list is dropped silently. A float such as 7.5 is narrowed to 7.
     */
    private List<Integer> getIntList(String path) {
        Object v = node(path);
        if (!(v instanceof List)) {
            return Collections.emptyList();
        }
        List<Integer> out = new ArrayList<>();
        for (Object o : (List<?>) v) {
            if (o instanceof Number) {
                out.add(((Number) o).intValue());
            } else if (o instanceof String) {
                try {
                    out.add(Integer.parseInt(((String) o).trim()));
                } catch (NumberFormatException ignored) {
                    // Skip a malformed entry instead of dropping the whole list.
                    logger.warning("[Leviathan] Ignoring non-numeric entry '" + o + "' in " + path);
                }
            }
        }
        // The result is unmodifiable, so a copy sharing this list by reference cannot change it
        // through the list.
        return Collections.unmodifiableList(out);
    }
}
