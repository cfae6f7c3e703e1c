/*
 * Intersects a comma-separated capability offer with the fixed supported set, rejecting malformed
 * tokens and any result that lacks heartbeat.
 */
package world.leviathan.abysslink;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public final class AbyssLinkCapabilityRegistry {
    public static final Set<String> SUPPORTED = Set.of("heartbeat", "ping", "health", "threat");

    public static Set<String> negotiate(String offered) {
        Set<String> result = new TreeSet<>();
        if (!offered.isEmpty()) {
            // A limit of -1 keeps empty tokens, so "heartbeat,,ping" or a trailing comma fails the
            // pattern instead of being dropped. Well-formed unknown names are ignored. For
            // example, "ping,heartbeat,foo" yields [heartbeat, ping], sorted by the TreeSet.
            for (String token : offered.split(",", -1)) {
                if (!token.matches("[a-z][a-z0-9-]{0,31}")) {
                    throw new IllegalArgumentException("Invalid capability");
                }
                if (SUPPORTED.contains(token)) {
                    result.add(token);
                }
            }
        }
        // An empty offer skips the loop and fails here.
        if (!result.contains("heartbeat")) {
            throw new IllegalArgumentException("Missing heartbeat capability");
        }
        return Collections.unmodifiableSet(result);
    }
}
