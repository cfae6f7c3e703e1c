package world.leviathan.abysslink;

import java.util.UUID;
import java.util.concurrent.CompletionStage;

/** The proxy's view of a connected player's ping, asked for by AbyssLink backends. */
public interface ProxyPingProvider {
    /**
     * The session treats a failed stage or a null sample as "unavailable".
     */
    CompletionStage<Sample> query(UUID player);

    /** One ping reading; {@code present} is false when the player is not connected here. */
    record Sample(UUID player, int pingMs, long sampledAtMs, boolean present) {
        /**
         * pingMs is -1 and the time is stamped at creation.
         */
        public static Sample absent(UUID player) {
            return new Sample(player, -1, System.currentTimeMillis(), false);
        }
    }
}
