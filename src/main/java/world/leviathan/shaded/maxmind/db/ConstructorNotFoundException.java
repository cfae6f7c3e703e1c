package world.leviathan.shaded.maxmind.db;

/**
 * Thrown if an appropriate constructor for a class is not found.
 */
public class ConstructorNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so only code in this package can throw it.
     */
    ConstructorNotFoundException(String message) {
        super(message);
    }
}
