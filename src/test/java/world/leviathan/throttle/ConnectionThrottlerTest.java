/*
 * Checks the three limits of ConnectionThrottler: a per-address count within throttleWindowMs, a
 * per-subnet count within subnetWindowMs, and a global logins-per-second count read from an
 * injected clock. ipCheck takes the packed IPv4 value together with its text form, and an IPv6
 * address passes 0. JUnit builds a new instance for each test method, so config changes in one
 * test never reach another.
 */
package world.leviathan.throttle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import world.leviathan.config.LeviathanConfig;

class ConnectionThrottlerTest {
    private final LeviathanConfig config = new LeviathanConfig(new File("unused.yml"), Logger.getLogger("test"));

    @Test
    void perIpWindowDeniesPastTheLimitThenResets() throws Exception {
        config.maxConnectionsPerIp = 2;
        config.throttleWindowMs = 100;
        ConnectionThrottler throttler = new ConnectionThrottler(config);
        assertEquals(ConnectionThrottler.Result.ALLOW, throttler.ipCheck(0x0A000001, "10.0.0.1"));
        assertEquals(ConnectionThrottler.Result.ALLOW, throttler.ipCheck(0x0A000001, "10.0.0.1"));
        assertEquals(ConnectionThrottler.Result.DENY_PER_IP, throttler.ipCheck(0x0A000001, "10.0.0.1"));
        assertEquals(ConnectionThrottler.Result.ALLOW, throttler.ipCheck(0, "2001:db8::1"));
        Thread.sleep(120);
        assertEquals(ConnectionThrottler.Result.ALLOW, throttler.ipCheck(0x0A000001, "10.0.0.1"));
    }

    @Test
    void subnetCapCountsNeighboursForTheWholeSubnetWindow() throws Exception {
        config.maxConnectionsPerSubnet = 2;
        config.subnetWindowMs = 60_000;
        ConnectionThrottler throttler = new ConnectionThrottler(config);
        assertEquals(ConnectionThrottler.Result.ALLOW, throttler.ipCheck(0x0A000001, "10.0.0.1"));
        assertEquals(ConnectionThrottler.Result.ALLOW, throttler.ipCheck(0x0A000002, "10.0.0.2"));
        // A subnet denial is reported with the same DENY_PER_IP result. An address in 10.0.1.x
        // still passes, so the third byte separates subnets.
        assertEquals(ConnectionThrottler.Result.DENY_PER_IP, throttler.ipCheck(0x0A000003, "10.0.0.3"));
        assertEquals(ConnectionThrottler.Result.ALLOW, throttler.ipCheck(0x0A000103, "10.0.1.3"));
        // Pruning after just over ten seconds must not clear the subnet count, because its 60 s
        // window has not yet run out.
        Thread.sleep(10_050);
        throttler.prune();
        assertEquals(ConnectionThrottler.Result.DENY_PER_IP, throttler.ipCheck(0x0A000004, "10.0.0.4"));
    }

    @Test
    void globalLimitHoldsPerSecond() {
        config.maxLoginsPerSecond = 2;
        AtomicLong clock = new AtomicLong(5_000_000_000L);
        ConnectionThrottler throttler = new ConnectionThrottler(config, clock::get);
        assertTrue(throttler.globalAllowed());
        assertTrue(throttler.globalAllowed());
        assertFalse(throttler.globalAllowed());
        // The clock counts nanoseconds, so adding 1_000_000_000 moves it one second on and frees
        // the budget.
        clock.addAndGet(1_000_000_000L);
        assertTrue(throttler.globalAllowed());
        config.throttleEnabled = false;
        // With throttling off, two more calls in the same second both pass, even though the
        // per-second limit has been used up.
        assertTrue(throttler.globalAllowed() && throttler.globalAllowed());
    }
}
