/*
 * Maps the build edition, read from a classpath properties resource on every call to current(), to
 * one of two constants that carry display labels.
 */
package world.leviathan.license;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public enum Edition {
    FREE_TRIAL("Free Trial"), PREMIUM("Premium");

    private final String label;
    Edition(String label) { this.label = label; }
    public String label() { return label; }

    public static Edition current() {
        Properties properties = new Properties();
        try (InputStream in = Edition.class.getResourceAsStream("/leviathan-edition.properties")) {
            if (in != null) properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read build edition", e);
        }
        // A missing resource or a missing key both fall back to "free-trial"; any other value,
        // even a known one in another letter case, throws.
        String edition = properties.getProperty("edition", "free-trial");
        return switch (edition) {
            case "free-trial" -> FREE_TRIAL;
            case "premium" -> PREMIUM;
            default -> throw new IllegalStateException("Unsupported build edition");
        };
    }
}
