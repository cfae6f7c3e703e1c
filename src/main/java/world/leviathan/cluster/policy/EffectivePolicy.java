/*
 * Carries a versioned policy snapshot: bot settings, origin budget, region allocations, and IP and
 * name deny and allow sets.
 */
package world.leviathan.cluster.policy;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

public record EffectivePolicy(
        long version,
        String digest,
        Instant publishedAt,
        BotPolicy bot,
        int originBudgetPerSecond,
        Map<String, Allocation> allocations,
        Set<String> deniedIps,
        Set<String> deniedNames,
        Set<String> allowedIps,
        Set<String> allowedNames
) {
    public record Allocation(
            String regionId,
            int budget
    ) {
    }

    /**
     * Copies each collection into an unmodifiable one; a null collection, key, value or element
     * throws NullPointerException.
     */
    public EffectivePolicy {
        allocations = Map.copyOf(allocations);
        deniedIps = Set.copyOf(deniedIps);
        deniedNames = Set.copyOf(deniedNames);
        allowedIps = Set.copyOf(allowedIps);
        allowedNames = Set.copyOf(allowedNames);
    }
}
