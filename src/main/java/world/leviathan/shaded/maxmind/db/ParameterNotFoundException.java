package world.leviathan.shaded.maxmind.db;

/**
 * Thrown if a parameter is not found.
 */
public class ParameterNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so only code in this package can throw it.
     */
    ParameterNotFoundException(String message) {
        super(message);
    }
}
