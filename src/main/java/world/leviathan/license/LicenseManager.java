/*
 * Tracks the premium entitlement state and tier, which are worked out again on each call to
 * validate(). A free-trial edition always settles on TRIAL without asking a provider. A premium
 * edition takes its key from the environment or the active config and passes it to a provider
 * found through ServiceLoader. Success becomes VALID, a rejection becomes TRIAL and a thrown
 * exception becomes UNKNOWN. transition() sets both fields but logs only when the state changes,
 * and per-cause flags stop the same warning from repeating across calls.
 */
package world.leviathan.license;

import java.util.Objects;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.function.Supplier;
import java.util.logging.Logger;

import world.leviathan.config.LeviathanConfig;

public final class LicenseManager {
    public enum State { VALID, TRIAL, UNKNOWN }
    private final LeviathanConfig config; private volatile Supplier<LeviathanConfig> configSource;
    private final Logger logger; private final Edition edition; private final PremiumLicenseProvider provider;
    /**
     * Starts as TRIAL with tier "trial" until validate() runs; volatile so readers on other
     * threads see each update.
     */
    private volatile State state = State.TRIAL; private volatile String tier = "trial";
    private boolean freeTrialLogged, missingKeyLogged, rejectedLogged;

    public LicenseManager(LeviathanConfig config, Logger logger) {
        // Edition.current() runs twice here, so the resource is read once for the edition and once
        // to choose the provider.
        this(config, logger, Edition.current(), discover(Edition.current()));
    }
    public LicenseManager(LeviathanConfig config, Logger logger, Edition edition, PremiumLicenseProvider provider) {
        this.config = config; this.logger = logger; this.edition = edition; this.provider = provider;
    }
    private static PremiumLicenseProvider discover(Edition edition) {
        // Only a premium build looks up a provider; a broken service declaration gives null, which
        // validate() treats the same as a missing key.
        if (edition != Edition.PREMIUM) return null;
        try { return ServiceLoader.load(PremiumLicenseProvider.class, LicenseManager.class.getClassLoader()).findFirst().orElse(null); }
        catch (ServiceConfigurationError error) { return null; }
    }
    public void useConfig(Supplier<LeviathanConfig> source) { configSource = Objects.requireNonNull(source); }

    public void validate() {
        if (edition == Edition.FREE_TRIAL) {
            state = State.TRIAL; tier = "trial";
            if (!freeTrialLogged) { freeTrialLogged = true; logger.info("[Leviathan] Free Trial edition. Protection is active."); }
            return;
        }
        LeviathanConfig active = configSource == null ? config : configSource.get();
        String environmentKey = System.getenv("LEVIATHAN_LICENSE_KEY");
        // The environment variable wins whenever it is set, even to a blank string; in that case
        // the config key is never consulted and validation falls to TRIAL.
        String key = environmentKey == null ? active.licenseKey : environmentKey;
        if (key == null || key.isBlank() || provider == null) {
            if (!missingKeyLogged) { missingKeyLogged = true; logger.warning("[Leviathan] Premium entitlement is not verified. Protection remains active."); }
            transition(State.TRIAL, "trial", null);
            return;
        }
        // Clearing the flag lets the missing-key warning print again if the key is later removed.
        missingKeyLogged = false;
        try {
            PremiumLicenseProvider.Context context = new PremiumLicenseProvider.Context(active.licenseApiUrl, active.licenseApiKey, active.licenseServerId, active.licenseFingerprint, active.licensePublicKey, "1.0.0");
            PremiumLicenseProvider.Result result = provider.validate(key.trim(), context);
            if (result != null && result.valid()) {
                rejectedLogged = false;
                transition(State.VALID, result.tier() != null && !result.tier().isBlank() ? result.tier() : "premium", null);
            }
            else {
                if (!rejectedLogged) { rejectedLogged = true; logger.warning("[Leviathan] Premium entitlement is not verified. Protection remains active."); }
                transition(State.TRIAL, "trial", "rejected");
            }
        } catch (Exception error) { transition(State.UNKNOWN, "trial", "unavailable"); }
    }
    /**
     * Fields are written before the equality check, so a tier change within the same state is
     * applied without logging.
     */
    private void transition(State next, String nextTier, String reason) {
        State previous = state; state = next; tier = nextTier;
        if (previous == next) return;
        if (next == State.VALID) logger.info("[Leviathan] Premium entitlement verified (Spiky).");
        else if (next == State.UNKNOWN) logger.warning("[Leviathan] Premium validation unavailable. Protection remains active.");
        else if (next == State.TRIAL && previous != State.TRIAL) logger.warning("[Leviathan] Premium entitlement is not verified. Protection remains active.");
    }
    public Edition edition() { return edition; }
    public State state() { return state; }
    public String tier() { return tier; }
    public boolean isLicensed() { return state == State.VALID; }
}
