package world.leviathan.filter;

import com.google.gson.JsonObject;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.model.AsnResponse;
import com.maxmind.geoip2.model.CountryResponse;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;

import world.leviathan.config.LeviathanConfig;
import world.leviathan.net.Https;

/**
 * VPN/proxy/datacenter filtering, local-first.
 *
 * <ul>
 *   <li><b>Layer 4 (local)</b>: MaxMind GeoLite2 ASN + Country databases give an
 *       ASN and geo verdict with no network call.</li>
 *   <li><b>Layer 5 (reputation)</b>: optional IPHub or Proxycheck.io lookup.
 *       Runs asynchronously and only when a provider key is configured, gated behind
 *       an attack unless configured otherwise. Results are cached for the configured TTL.</li>
 * </ul>
 * The {@link #check} call is always non-blocking: cached or local results decide the
 * verdict immediately; a cache miss schedules an async reputation lookup and the
 * current connection is allowed (the next one from that IP is judged).
 */
public final class IpIntelligence {

    public enum Verdict { ALLOW, BLOCK_PROXY, BLOCK_COUNTRY, BLOCK_ASN }

    private volatile Supplier<LeviathanConfig> configSource;
    public void useConfig(Supplier<LeviathanConfig> source) { configSource = Objects.requireNonNull(source); }

    private final LeviathanConfig config;
    private final Logger logger;
    /**
     * At most two worker threads and 512 queued lookups; beyond that AbortPolicy throws, which
     * scheduleReputation turns into a skipped lookup. Daemon threads do not hold the JVM open.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(1, 2,
            30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(512),
            r -> { Thread t = new Thread(r, "leviathan-antivpn"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.AbortPolicy());
    private DatabaseReader asnReader;
    private DatabaseReader countryReader;

    /**
     * Snapshot of the policy fields a verdict depends on; records compare lists element by
     * element, so any change to these settings invalidates older cached verdicts.
     */
    private record VpnKey(String provider, List<String> countries, List<Integer> asns, long ttl, boolean attackOnly) {
        static VpnKey of(LeviathanConfig c) { return new VpnKey(c.antiVpnProvider, c.blockedCountries, c.blockedAsns, c.antiVpnCacheTtlMs, c.antiVpnOnlyDuringAttack); }
    }
    private record CachedVerdict(Verdict verdict, long expiry, VpnKey policy) {}
    private final Map<String, CachedVerdict> cache = new ConcurrentHashMap<>();
    /**
     * Hosts with a reputation lookup queued or running, so one IP never gets two concurrent
     * lookups.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    public IpIntelligence(LeviathanConfig config, File dataFolder, Logger logger) {
        this.config = config;
        this.logger = logger;
        openDatabases(dataFolder);
    }

    private void openDatabases(File dataFolder) {
        // Runs from the constructor, before useConfig can be called, so in practice this reads the
        // constructor config.
        LeviathanConfig activeConfig = configSource == null ? config : configSource.get();
        try {
            // Configured database files are resolved against the plugin data folder.
            File asn = new File(dataFolder, activeConfig.geoipAsnDb);
            // A missing file leaves the reader null, which disables that layer in localBlock
            // rather than failing.
            if (asn.isFile()) asnReader = new DatabaseReader.Builder(asn).build();
            File country = new File(dataFolder, activeConfig.geoipCountryDb);
            if (country.isFile()) countryReader = new DatabaseReader.Builder(country).build();
        } catch (Exception e) {
            logger.warning("[Leviathan] Could not open GeoIP database(s): " + e.getMessage());
        }
    }

    /**
     * Never blocks on the network: a reputation miss returns ALLOW now and only a later connection
     * from the same host can see the stored verdict.
     */
    public Verdict check(InetAddress address, boolean underAttack) {
        LeviathanConfig activeConfig = configSource == null ? config : configSource.get();
        if (!activeConfig.antiVpnEnabled) return Verdict.ALLOW;
        String host = address.getHostAddress();

        // cache short-circuit, valid only while unexpired and under the same policy
        CachedVerdict cached = cache.get(host);
        // A cached verdict from a different policy is ignored and later overwritten, not removed
        // here.
        if (cached != null && cached.expiry > System.currentTimeMillis()
                && cached.policy.equals(VpnKey.of(activeConfig))) return cached.verdict;

        // Layer 4: local GeoIP
        Verdict local = localBlock(address, activeConfig);
        // Local blocks are cached too, so repeat hits skip the database reads until the TTL runs
        // out.
        if (local != Verdict.ALLOW) { store(host, local, activeConfig); return local; }

        // Layer 5: async reputation, only if configured and the attack gate allows it
        boolean doReputation = reputationConfigured(activeConfig)
                && (!activeConfig.antiVpnOnlyDuringAttack || underAttack);
        if (doReputation) scheduleReputation(host, activeConfig);
        return Verdict.ALLOW;
    }

    private Verdict localBlock(InetAddress address, LeviathanConfig activeConfig) {
        // Country codes are upper-cased before matching, so blockedCountries must hold upper-case
        // codes to match.
        if (!activeConfig.blockedCountries.isEmpty() && countryReader != null) {
            try {
                CountryResponse r = countryReader.country(address);
                String iso = r.getCountry().getIsoCode();
                if (iso != null && activeConfig.blockedCountries.contains(iso.toUpperCase())) return Verdict.BLOCK_COUNTRY;
            } catch (Exception ignored) {}
        }
        if (!activeConfig.blockedAsns.isEmpty() && asnReader != null) {
            try {
                AsnResponse r = asnReader.asn(address);
                Long asn = r.getAutonomousSystemNumber();
                // ASNs are narrowed to int to match the configured list; lookup failures and
                // unknown addresses fall through to ALLOW.
                if (asn != null && activeConfig.blockedAsns.contains(asn.intValue())) return Verdict.BLOCK_ASN;
            } catch (Exception ignored) {}
        }
        return Verdict.ALLOW;
    }

    private boolean reputationConfigured(LeviathanConfig activeConfig) {
        // Any provider name other than iphub selects proxycheck.
        if ("iphub".equalsIgnoreCase(activeConfig.antiVpnProvider)) return !activeConfig.iphubKey.isEmpty();
        return !activeConfig.proxycheckKey.isEmpty(); // a key is required to enable proxycheck
    }

    private void scheduleReputation(String host, LeviathanConfig activeConfig) {
        // add returns false when the host is already in flight, which drops the duplicate request.
        if (!inFlight.add(host)) return;
        try {
            executor.execute(() -> {
                // The finally clears the in-flight mark even when the lookup or store throws, so
                // the host can be retried.
                // A failed lookup stores nothing, so the host's next connection asks again.
                try {
                    Verdict verdict = reputationLookup(host, activeConfig);
                    if (verdict != null) store(host, verdict, activeConfig);
                } finally { inFlight.remove(host); }
            });
        } catch (RejectedExecutionException saturated) {
            inFlight.remove(host); // try again later; pressure sheds extra lookups instead of piling up
        }
    }

    private void store(String host, Verdict verdict, LeviathanConfig activeConfig) {
        // Expiry is absolute wall time, e.g. now 1,000,000 ms with TTL 600,000 gives expiry
        // 1,600,000.
        cache.put(host, new CachedVerdict(verdict,
                System.currentTimeMillis() + activeConfig.antiVpnCacheTtlMs, VpnKey.of(activeConfig)));
    }

    /** Network lookup. Returns BLOCK_PROXY if flagged, ALLOW if not, null on error (not cached). */
    private Verdict reputationLookup(String host, LeviathanConfig activeConfig) {
        try {
            if ("iphub".equalsIgnoreCase(activeConfig.antiVpnProvider)) {
                Https.Response r = Https.get("https://v2.api.iphub.info/ip/" + enc(host),
                        Map.of("X-Key", activeConfig.iphubKey));
                if (!r.ok()) return null;
                JsonObject o = JsonParser.parseString(r.body).getAsJsonObject();
                // only block=1 is treated as a proxy/VPN
                return (o.has("block") && o.get("block").getAsInt() == 1) ? Verdict.BLOCK_PROXY : Verdict.ALLOW;
            } else {
                String url = "https://proxycheck.io/v2/" + enc(host) + "?vpn=1&asn=1&key="
                        + enc(activeConfig.proxycheckKey);
                Https.Response r = Https.get(url, Map.of());
                if (!r.ok()) return null;
                JsonObject root = JsonParser.parseString(r.body).getAsJsonObject();
                // The response is keyed by the queried address string, so a missing key means no
                // verdict.
                if (!root.has(host)) return null;
                JsonObject node = root.getAsJsonObject(host);
                return (node.has("proxy") && "yes".equalsIgnoreCase(node.get("proxy").getAsString()))
                        ? Verdict.BLOCK_PROXY : Verdict.ALLOW;
            }
        } catch (Exception e) {
            return null; // network hiccup → no verdict; the connection was already allowed
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public void prune() {
        long now = System.currentTimeMillis();
        // Only expired entries are dropped; entries stale by policy stay until overwritten or
        // expired.
        cache.values().removeIf(v -> v.expiry() <= now);
    }

    public int cacheSize() { return cache.size(); }

    public void close() {
        // Interrupts running lookups; their finally blocks still clear inFlight.
        executor.shutdownNow();
        try { if (asnReader != null) asnReader.close(); if (countryReader != null) countryReader.close(); } catch (Exception ignored) {}
    }
}
