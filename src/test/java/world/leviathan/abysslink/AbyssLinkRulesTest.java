/*
 * Tests the link rules in isolation: frame encoding and decoding through an EmbeddedChannel,
 * capability negotiation, parsing of the abysslink config section, and heartbeat id matching. Each
 * test builds its inputs directly, with no server or network.
 */
package world.leviathan.abysslink;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.TooLongFrameException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Frame codec limits, capability negotiation, config validation and heartbeat matching. */
class AbyssLinkRulesTest {
    /**
     * Writes a 20-byte header: magic, major version, a zero byte, type, flags, a 4-byte length,
     * and a request id of 9.
     */
    private static ByteBuf header(int magic, int major, int type, int flags, long length) {
        return Unpooled.buffer().writeInt(magic).writeByte(major).writeByte(0).writeByte(type).writeByte(flags)
                .writeInt((int) length).writeLong(9);
    }

    @Test
    void codecRoundTripsAndRejectsBadHeaders() {
        EmbeddedChannel channel = new EmbeddedChannel(new AbyssLinkFrameCodec(1024));
        channel.writeOutbound(new AbyssLinkFrame(7, 42, new byte[] {1, 2, 3}));
        ByteBuf wire = channel.readOutbound();
        // Feeding only the first 10 bytes must yield no frame; the rest completes it.
        ByteBuf half = wire.readRetainedSlice(10);
        channel.writeInbound(half);
        assertNull(channel.readInbound());
        channel.writeInbound(wire);
        AbyssLinkFrame frame = channel.readInbound();
        assertEquals(List.of(7, 42L), List.of(frame.type(), frame.requestId()));
        assertArrayEquals(new byte[] {1, 2, 3}, frame.payload());

        // In turn: major version 2, type 9, flags 1, and a different magic, each refused as
        // corrupt.
        for (ByteBuf header : new ByteBuf[] {header(AbyssLinkFrameCodec.MAGIC, 2, 1, 0, 0), header(AbyssLinkFrameCodec.MAGIC, 1, 9, 0, 0),
                header(AbyssLinkFrameCodec.MAGIC, 1, 1, 1, 0), header(0x12345678, 1, 1, 0, 0)}) {
            assertThrows(CorruptedFrameException.class, () -> new EmbeddedChannel(new AbyssLinkFrameCodec(1024)).writeInbound(header));
        }
        // A declared length of 1025 over the 1024 limit fails on the header alone.
        assertThrows(TooLongFrameException.class,
                () -> new EmbeddedChannel(new AbyssLinkFrameCodec(1024)).writeInbound(header(AbyssLinkFrameCodec.MAGIC, 1, 1, 0, 1025)));
        // Type 8 and an oversized payload are refused when the frame is built.
        assertThrows(IllegalArgumentException.class, () -> new AbyssLinkFrame(8, 1, new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> new AbyssLinkFrame(1, 1, new byte[AbyssLinkFrame.MAX_PAYLOAD + 1]));
    }

    @Test
    void capabilitiesAreNegotiatedFromWellFormedOffers() {
        // Duplicates collapse and unknown names drop; the bad offers are empty, missing heartbeat,
        // a trailing comma, wrong case, and a space.
        assertEquals(Set.of("heartbeat", "ping"), AbyssLinkCapabilityRegistry.negotiate("ping,heartbeat,ping,later-feature"));
        for (String bad : new String[] {"", "ping", "heartbeat,", "Heartbeat", "heartbeat,x y"}) {
            assertThrows(IllegalArgumentException.class, () -> AbyssLinkCapabilityRegistry.negotiate(bad), bad);
        }
    }

    @Test
    void configValidationRefusesUnsafeSettings() {
        // A 64-character pin given in upper case comes back lower case.
        String pin = "ab".repeat(32);
        assertEquals(Map.of("node", pin), parse(Map.of("enabled", true, "trusted-identities", Map.of("node", pin.toUpperCase()))).trustedIdentities());
        assertFalse(parse(Map.of()).enabled());
        List<Map<String, Object>> bad = List.of(
                Map.of("enabled", true),
                Map.of("bind-host", "0.0.0.0"),
                Map.of("bind-host", "8.8.8.8"),
                Map.of("bind-host", "10.0.0.1", "plaintext-development", true),
                Map.of("trusted-identities", Map.of("node", "loopback-development")),
                Map.of("trusted-identities", Map.of("bad node", pin)),
                Map.of("heartbeat-interval-ms", 1000, "idle-timeout-ms", 2999),
                Map.of("backpressure-policy", "queue"),
                Map.of("enabled", "yes"),
                Map.of("requests-per-second", 0));
        for (Map<String, Object> section : bad) assertThrows(IllegalArgumentException.class, () -> parse(section), section.toString());
    }

    private static AbyssLinkConfig parse(Map<String, Object> section) {
        return AbyssLinkConfig.parse(Map.of("abysslink", section));
    }

    @Test
    void heartbeatMatchesOnlyTheOutstandingId() {
        AbyssLinkHeartbeat heartbeat = new AbyssLinkHeartbeat();
        // An echo with nothing sent never matches.
        assertFalse(heartbeat.receive(1, 10));
        heartbeat.sent(1, 100);
        heartbeat.sent(2, 200);
        // Sending id 2 replaces id 1, so a late echo of id 1 is stale.
        assertFalse(heartbeat.receive(1, 250));
        assertTrue(heartbeat.receive(2, 260));
        // 260 - 200 = 60.
        assertEquals(60, heartbeat.rttNanos);
        assertFalse(heartbeat.receive(2, 300));
        heartbeat.sent(3, 500);
        // An echo stamped before the send still matches, but its round-trip time is recorded as 0.
        assertTrue(heartbeat.receive(3, 400));
        assertEquals(0, heartbeat.rttNanos);
    }
}
