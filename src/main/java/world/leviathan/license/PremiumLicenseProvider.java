package world.leviathan.license;

/**
 * Bridge to Premium license validation, discovered via {@link java.util.ServiceLoader} in Premium builds.
 */
public interface PremiumLicenseProvider {
    record Result(boolean valid, String tier) {}
    record Context(String apiUrl, String apiKey, String serverId, String fingerprint, String publicKey, String productVersion) {}
    Result validate(String key) throws Exception;
    /**
     * Providers that ignore context only implement the single-argument form.
     */
    default Result validate(String key, Context context) throws Exception { return validate(key); }
}
