package world.leviathan.limbo;

import java.util.Objects;
import java.util.Random;

/**
 * The fall a probe is measured against: the platform the player has to land on, where the
 * player is dropped from, and the teleport and keep-alive ids the client has to echo back.
 *
 * <p>Each probe gets fresh random geometry, so a canned client that never read the real values
 * would have to guess one of a hundred thousand teleport ids and one of a million keep-alive ids,
 * and still land at the right platform height.
 */
public record LimboGeometry(
        double spawnX,
        /** Absolute Y the player is dropped from. */
        double spawnY,
        double spawnZ,
        /** Absolute Y of the platform the player must land on. */
        double platformY,
        /** The teleport id the client has to confirm. */
        int teleportId,
        /** The keep-alive id the client has to echo. */
        long keepAliveId) {
    /** How far the spawn point may sit from the origin on each horizontal axis. */
    public static final int SPAWN_XZ_RANGE = 32;
    /** The platform's height range, in whole blocks. */
    public static final int PLATFORM_Y_MIN = 1;
    /**
     * Inclusive bound: platform Y is a whole number from 1 to 8.
     */
    public static final int PLATFORM_Y_MAX = 8;
    /** Whole blocks of fall above the platform: the minimum plus a random jitter below the bound. */
    public static final int FALL_HEIGHT_MIN = 48;
    /**
     * Exclusive jitter: the fall is 48 to 79 whole blocks, so spawn Y runs from 49 to 87.
     */
    public static final int FALL_HEIGHT_JITTER = 32;
    /** Teleport ids run 1..N. */
    public static final int TELEPORT_ID_BOUND = 100_000;
    /** Keep-alive ids run 1..N, drawn fresh every probe. */
    public static final int KEEP_ALIVE_ID_BOUND = 1_000_000;

    /** Fresh random geometry for one probe. */
    public static LimboGeometry random(final Random rng) {
        // Fails at once on a null generator instead of on the first draw.
        Objects.requireNonNull(rng, "rng");

        // Spawn X and Z are doubles in [-32, 32), so a client can't just assume a block centre.
        final double spawnX = uniform(rng, -SPAWN_XZ_RANGE, SPAWN_XZ_RANGE);
        final double spawnZ = uniform(rng, -SPAWN_XZ_RANGE, SPAWN_XZ_RANGE);
        // nextInt(8) gives 0..7, so the platform lands on 1..8 inclusive.
        final double platformY = PLATFORM_Y_MIN + rng.nextInt(PLATFORM_Y_MAX - PLATFORM_Y_MIN + 1);
        // Example: a platform at 4 with a jitter of 16 drops the player from 4 + 48 + 16 = 68.
        final double spawnY = platformY + FALL_HEIGHT_MIN + rng.nextInt(FALL_HEIGHT_JITTER);

        // Teleport ids start at 1, so a zero default from a client never matches.
        final int teleportId = 1 + rng.nextInt(TELEPORT_ID_BOUND);
        // Keep-alive ids run 1..1,000,000, drawn as an int and widened to long.
        final long keepAliveId = 1L + rng.nextInt(KEEP_ALIVE_ID_BOUND);

        return new LimboGeometry(spawnX, spawnY, spawnZ, platformY, teleportId, keepAliveId);
    }

    /** Fixed geometry for tests that are not about randomness. */
    public static LimboGeometry fixed() {
        // Spawn at 68 over a platform at 4 gives a 64-block fall, inside the random range.
        return new LimboGeometry(0, 68, 0, 4, 1, 1);
    }

    /** The height of the fall from spawn to platform. */
    public double fallHeight() {
        // Always positive for random geometry, since spawn Y sits at least 48 blocks above the
        // platform.
        return spawnY - platformY;
    }

    private static double uniform(final Random rng, final double min, final double max) {
        return min + rng.nextDouble() * (max - min);
    }
}
