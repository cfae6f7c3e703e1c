package world.leviathan.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.haproxy.HAProxyMessage;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** PROXY v1/v2 parsing, trust and pending limits of the ingress handler. */
class LeviathanIngressHandlerTest {
    private static final IngressConfig PROXY = IngressConfig.parse(Map.of("ingress",
            Map.of("mode", "proxy-protocol", "trusted-cidrs", List.of("10.0.0.0/8", "::1/128"))));
    private static final IngressDecisions ALLOW_ALL = new IngressDecisions() {
        @Override public ConnectionGate.Result checkTransport() { return new ConnectionGate.Result(true, ConnectionGate.Deny.NONE, null); }
        @Override public ConnectionGate.Result checkPlayer(InetAddress address) { return checkTransport(); }
    };

    private static EmbeddedChannel channel(String peer, PendingIngressLimiter limiter) throws Exception {
        // The channel is not registered at construction, so the handler is added first; register()
        // then activates it with the overridden remote address.
        EmbeddedChannel channel = new EmbeddedChannel(false, false) {
            @Override protected SocketAddress remoteAddress0() { return new InetSocketAddress(peer, 5000); }
        };
        channel.pipeline().addLast(new LeviathanIngressHandler(PROXY, limiter, ALLOW_ALL));
        channel.register();
        return channel;
    }

    private static EmbeddedChannel send(String peer, byte[] bytes) throws Exception {
        // A limit of 10 total and 5 per address is never reached by single sends.
        EmbeddedChannel channel = channel(peer, new PendingIngressLimiter(10, 5));
        channel.writeInbound(Unpooled.wrappedBuffer(bytes));
        return channel;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    void v1HeaderForwardsPlayerAddressAndTrailingBytes() throws Exception {
        // A v1 header from a trusted peer, followed by five payload bytes after the CRLF.
        EmbeddedChannel channel = send("10.1.2.3", ascii("PROXY TCP4 203.0.113.7 10.0.0.1 51000 25565\r\nhello"));
        ConnectionIdentity identity = channel.attr(ConnectionIdentity.ATTRIBUTE).get();
        assertEquals(new InetSocketAddress("203.0.113.7", 51000), identity.player());
        assertTrue(identity.forwarded());
        // The parsed header message is read first, then the bytes that followed it.
        HAProxyMessage message = channel.readInbound();
        assertEquals("203.0.113.7", message.sourceAddress());
        message.release();
        ByteBuf rest = channel.readInbound();
        assertEquals("hello", rest.toString(StandardCharsets.US_ASCII));
        rest.release();
        assertTrue(channel.isOpen());
    }

    @Test
    void v1MalformedHeadersAreClosed() throws Exception {
        // Rejected v1 lines: a double space, UNKNOWN, source port 0, destination port 65536, TCP6
        // with IPv4 addresses, a hostname, and a line padded with 80 spaces past the length limit.
        for (String bad : new String[] {
            "PROXY TCP4 203.0.113.7  10.0.0.1 51000 25565\r\n",
            "PROXY UNKNOWN\r\n",
            "PROXY TCP4 203.0.113.7 10.0.0.1 0 25565\r\n",
            "PROXY TCP4 203.0.113.7 10.0.0.1 51000 65536\r\n",
            "PROXY TCP6 203.0.113.7 10.0.0.1 51000 25565\r\n",
            "PROXY TCP4 example.org 10.0.0.1 51000 25565\r\n",
            "PROXY TCP4 203.0.113.7 10.0.0.1 51000 25565" + " ".repeat(80) + "\r\n"}) {
            EmbeddedChannel channel = send("10.1.2.3", ascii(bad));
            assertFalse(channel.isOpen(), bad);
            // A failed header leaves no identity on the channel.
            assertTrue(channel.attr(ConnectionIdentity.ATTRIBUTE).get() == null, bad);
        }
    }

    @Test
    void v2HeaderWithIpv6AndTlvIsAccepted() throws Exception {
        // A v2 header from ::1 carrying IPv6 addresses and a trailing TLV; the expected player is
        // its source address with port 51000.
        String header = "0d0a0d0a000d0a515549540a" + "2121" + "002a"
                + "20010db8000000000000000000000001" + "00000000000000000000000000000001" + "c7380050"
                + "0400030a0b0c";
        EmbeddedChannel channel = send("::1", HexFormat.of().parseHex(header));
        assertEquals(new InetSocketAddress("2001:db8::1", 51000), channel.attr(ConnectionIdentity.ATTRIBUTE).get().player());
        ((HAProxyMessage) channel.readInbound()).release();
    }

    @Test
    void v2MalformedHeadersAreClosed() throws Exception {
        String sig = "0d0a0d0a000d0a515549540a";
        // Each variant must close the channel; the last one differs from the v2 signature only in
        // its final byte.
        for (String bad : new String[] {
            sig + "2011000c" + "cb007107" + "0a000001" + "c7386d9d",
            sig + "2112000c" + "cb007107" + "0a000001" + "c7386d9d",
            sig + "2111000c" + "cb007107" + "0a000001" + "00006d9d",
            sig + "2111000f" + "cb007107" + "0a000001" + "c7386d9d" + "040005",
            "0d0a0d0a000d0a515549540b" + "2111000c" + "cb007107" + "0a000001" + "c7386d9d"}) {
            assertFalse(send("10.1.2.3", HexFormat.of().parseHex(bad)).isOpen(), bad);
        }
    }

    @Test
    void untrustedPeersAndPendingOverflowAreClosed() throws Exception {
        // An untrusted peer is closed on activation, before any bytes arrive.
        assertFalse(channel("192.168.1.1", new PendingIngressLimiter(10, 5)).isOpen());
        PendingIngressLimiter limiter = new PendingIngressLimiter(3, 2);
        EmbeddedChannel first = channel("10.0.0.5", limiter);
        EmbeddedChannel second = channel("10.0.0.5", limiter);
        assertFalse(channel("10.0.0.5", limiter).isOpen());
        EmbeddedChannel other = channel("10.0.0.6", limiter);
        assertFalse(channel("10.0.0.7", limiter).isOpen());
        assertTrue(first.isOpen() && second.isOpen() && other.isOpen());
        first.close();
        assertEquals(2, limiter.size());
        assertTrue(channel("10.0.0.7", limiter).isOpen());
    }
}
