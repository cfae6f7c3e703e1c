package world.leviathan.shaded.maxmind.geoip2.exception;

/**
 * This class represents a MaxMind Insights exception indicating that you have used all of your queries.
 */
public final class OutOfQueriesException extends GeoIp2Exception {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after the class is recompiled.
     * The class is final, so it has no further subtypes.
     */
    private static final long serialVersionUID = 3843736987256336967L;

    /**
     * @param message The message of the exception
     */
    public OutOfQueriesException(String message) {
        super(message);
    }

    /**
     * @param message The message of the exception
     * @param cause The nested Throwable
     */
    public OutOfQueriesException(String message, Throwable cause) {
        super(message, cause);
    }
}
