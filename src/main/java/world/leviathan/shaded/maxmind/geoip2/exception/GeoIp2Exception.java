package world.leviathan.shaded.maxmind.geoip2.exception;

/**
 * This class represents a generic GeoIP2 exception.
 */
public class GeoIp2Exception extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after the class is recompiled.
     */
    private static final long serialVersionUID = -1923104535309628719L;

    /**
     * @param message The message of the exception
     */
    public GeoIp2Exception(String message) {
        super(message);
    }

    /**
     * @param message The message of the exception
     * @param cause The nested Throwable
     */
    public GeoIp2Exception(String message, Throwable cause) {
        // The cause is kept so its stack trace appears with this exception.
        super(message, cause);
    }
}
