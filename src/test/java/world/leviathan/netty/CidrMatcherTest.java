/*
 * Checks CidrMatcher prefix matching for IPv4, IPv6 and IPv4-mapped ranges, and that malformed
 * range strings throw IllegalArgumentException.
 */
package world.leviathan.netty;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CidrMatcherTest {
    @Test
    void matchesPrefixesAcrossFamiliesAndMappedAddresses() {
        CidrMatcher matcher = new CidrMatcher(List.of("10.1.0.0/17", "2001:db8::/32", "::ffff:192.0.2.0/120"));
        assertTrue(matcher.contains(CidrMatcher.address("10.1.127.255")));
        assertFalse(matcher.contains(CidrMatcher.address("10.1.128.0")));
        assertTrue(matcher.contains(CidrMatcher.address("2001:db8:ffff::1")));
        assertFalse(matcher.contains(CidrMatcher.address("2001:db9::1")));
        assertTrue(matcher.contains(CidrMatcher.address("192.0.2.200")));
        assertTrue(matcher.contains(CidrMatcher.address("::ffff:10.1.0.1")));
        assertTrue(new CidrMatcher(List.of("0.0.0.0/0")).contains(CidrMatcher.address("203.0.113.1")));
        // An IPv4 catch-all does not match the IPv6 loopback.
        assertFalse(new CidrMatcher(List.of("0.0.0.0/0")).contains(CidrMatcher.address("::1")));
    }

    @Test
    void rejectsMalformedRanges() {
        // Rejected inputs: a missing prefix, a prefix of 33, a non-numeric prefix, a mapped prefix
        // of 95 (shorter than the 96 bits of the mapped prefix), a hostname and a zone id.
        for (String bad : new String[] {"10.0.0.0", "10.0.0.0/33", "10.0.0.0/x", "::ffff:10.0.0.0/95", "host/8", "fe80::1%eth0/64"}) {
            assertThrows(IllegalArgumentException.class, () -> new CidrMatcher(List.of(bad)), bad);
        }
    }
}
