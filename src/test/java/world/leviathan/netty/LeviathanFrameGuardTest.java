/*
 * Feeds zero-filled frames into an EmbeddedChannel whose only handler is LeviathanFrameGuard, and
 * treats whether the channel is still open as the verdict. The guard reads the config through a
 * supplier, so each test changes limits on the shared instance before building fresh channels. The
 * sleeps let the per-tick budget reset or let time pass for the average-rate check.
 */
package world.leviathan.netty;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import world.leviathan.config.LeviathanConfig;

/** Per-tick, per-frame, cumulative and average-rate limits before login. */
class LeviathanFrameGuardTest {
    private final LeviathanConfig config = new LeviathanConfig(new File("unused.yml"), Logger.getLogger("test"));

    private EmbeddedChannel guarded() {
        return new EmbeddedChannel(new LeviathanFrameGuard(() -> config));
    }

    /**
     * Feeding stops as soon as the guard closes the channel, and the return value is the final
     * open state.
     */
    private static boolean feed(EmbeddedChannel channel, int frames, int size) {
        for (int i = 0; i < frames && channel.isOpen(); i++) channel.writeInbound(Unpooled.wrappedBuffer(new byte[size]));
        return channel.isOpen();
    }

    @Test
    void tickBudgetCountsPacketsAndBytes() throws Exception {
        // With packets per second set very high, only the tick budget applies: eight 10-byte
        // frames pass and nine close.
        config.maxPacketsPerSecond = 1_000_000;
        assertTrue(feed(guarded(), 8, 10));
        assertFalse(feed(guarded(), 9, 10));
        // With the packet count raised to 100, four 1024-byte frames pass and five close, so bytes
        // per tick are capped too.
        config.maxPacketsPerTick = 100;
        assertTrue(feed(guarded(), 4, 1024));
        assertFalse(feed(guarded(), 5, 1024));
        // Bursts of eight with a 60 ms pause between them stay open, so the tick budget resets
        // between bursts.
        EmbeddedChannel slow = guarded();
        for (int i = 0; i < 4; i++) {
            assertTrue(feed(slow, 8, 10));
            Thread.sleep(60);
        }
    }

    @Test
    void frameSizeTotalBytesAndAverageRateAreCapped() throws Exception {
        // A 100-byte frame passes at the 100-byte cap, and a 101-byte frame closes the channel.
        config.maxFrameBytes = 100;
        assertTrue(feed(guarded(), 1, 100));
        assertFalse(feed(guarded(), 1, 101));
        config.maxFrameBytes = 4096;
        // Two 1000-byte frames, a pause, then two more: the running total of 4000 exceeds the 3000
        // cap even though each burst fits in a tick.
        config.maxLoginBytes = 3000;
        EmbeddedChannel total = guarded();
        assertTrue(feed(total, 2, 1000));
        Thread.sleep(60);
        assertFalse(feed(total, 2, 1000));
        config.maxPacketsPerTick = 100;
        // With the default packets-per-second, one-byte frames 6 ms apart close the channel within
        // nine frames.
        EmbeddedChannel rate = guarded();
        for (int i = 0; i < 9 && rate.isOpen(); i++) {
            feed(rate, 1, 1);
            Thread.sleep(6);
        }
        assertFalse(rate.isOpen());
    }

    @Test
    void passedOrDisabledChannelsAreNotJudged() {
        EmbeddedChannel passed = guarded();
        // A channel already marked as passed is not judged, and the guard removes itself from the
        // pipeline.
        passed.attr(LeviathanFrameGuard.PASSED).set(true);
        assertTrue(feed(passed, 20, 10));
        assertNull(passed.pipeline().get(LeviathanFrameGuard.class));
        // With the guard disabled, twenty 10000-byte frames pass.
        config.packetGuardEnabled = false;
        assertTrue(feed(guarded(), 20, 10000));
    }
}
