package world.leviathan.shaded.maxmind.geoip2.exception;

/**
 * This class represents a MaxMind Insights exception indicating that your account is not authorized
 * to use the insights service.
 */
public final class PermissionRequiredException extends GeoIp2Exception {

    /**
     * @param message The message of the exception
     */
    public PermissionRequiredException(String message) {
        // This extends GeoIp2Exception, so callers catching that type also receive this one unless
        // they catch it first.
        super(message);
    }

    /**
     * @param message The message of the exception
     * @param cause The nested Throwable
     */
    public PermissionRequiredException(String message, Throwable cause) {
        // The cause is kept so the underlying failure shows in the stack trace.
        super(message, cause);
    }
}
