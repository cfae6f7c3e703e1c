/*
 * Sits at the front of each accepted channel and decides whether the connection may continue. In
 * proxy mode it first reads a PROXY protocol header, text version 1 or binary version 2, to learn
 * the real client address. Until the connection is accepted, later handlers see no active,
 * read-complete, writability or inactive events. DIRECT mode accepts the socket peer at once.
 * Other modes require the peer to be in the trusted CIDRs and to get a pending slot from the
 * limiter, and a timer closes the channel if the header is not finished in time. accept stores a
 * ConnectionIdentity attribute, replays channelActive, passes on the parsed header as an
 * HAProxyMessage, and removes the handler. cleanup cancels the timer and returns the slot.
 */
package world.leviathan.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.haproxy.HAProxyCommand;
import io.netty.handler.codec.haproxy.HAProxyMessage;
import io.netty.handler.codec.haproxy.HAProxyProtocolVersion;
import io.netty.handler.codec.haproxy.HAProxyProxiedProtocol;
import io.netty.util.NetUtil;
import io.netty.util.ReferenceCountUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class LeviathanIngressHandler extends ChannelInboundHandlerAdapter {
    public static final String NAME = "leviathan-ingress";
    /**
     * Compared byte by byte against the start of any header not beginning with 'P'.
     */
    private static final byte[] SIGNATURE = {
            '\r', '\n', '\r', '\n', '\0', '\r', '\n', 'Q', 'U', 'I', 'T', '\n'
    };

    private final IngressConfig config;
    private final PendingIngressLimiter limiter;
    private final IngressDecisions gate;
    private final CidrMatcher trusted;
    /**
     * Allocated with maxHeaderBytes capacity only when a header is expected; it stays null in
     * DIRECT mode.
     */
    private byte[] header;
    private int length;
    /**
     * Total length of a binary header, known once 16 bytes have arrived; -1 until then.
     */
    private int target = -1;
    private InetSocketAddress peer;
    /**
     * True while a limiter slot is held, so cleanup releases the slot exactly once.
     */
    private boolean reserved;
    private boolean done;
    private boolean started;
    /**
     * Set only when channelActive has gone downstream, so later handlers never see inactive or
     * other lifecycle events without it.
     */
    private boolean activated;
    private String metadataSource;
    private String metadataDestination;
    private int metadataSourcePort;
    private int metadataDestinationPort;
    private HAProxyProxiedProtocol metadataProtocol;
    private ScheduledFuture<?> deadline;

    public LeviathanIngressHandler(IngressConfig config, PendingIngressLimiter limiter, IngressDecisions gate) {
        this.config = config;
        this.limiter = limiter;
        this.gate = gate;
        this.trusted = new CidrMatcher(config.trustedCidrs());
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        if (started) return;
        started = true;
        ctx.channel().attr(ConnectionIdentity.START_NANOS).set(System.nanoTime());
        // A non-IP or unresolved peer, or a transport gate refusal, closes the channel before any
        // slot is taken.
        if (!(ctx.channel().remoteAddress() instanceof InetSocketAddress address)
                || address.isUnresolved()
                || !gate.checkTransport().allowed()) {
            ctx.close();
            return;
        }
        peer = address;
        if (config.mode() == IngressConfig.Mode.DIRECT) {
            accept(ctx, address);
            return;
        }
        // Trust is checked before acquire, so untrusted peers never take a pending slot.
        if (!trusted.contains(address.getAddress()) || !limiter.acquire(address.getAddress())) {
            ctx.close();
            return;
        }
        reserved = true;
        header = new byte[config.maxHeaderBytes()];
        // The timeout both closes the channel and frees the slot when the header is not complete
        // in time.
        deadline = ctx.executor().schedule(() -> {
            cleanup();
            ctx.close();
        }, config.headerTimeoutMs(), TimeUnit.MILLISECONDS);
    }

    @Override public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (done) { ctx.fireChannelRead(msg); return; }
        // Anything other than bytes arriving before the header is complete counts as a protocol
        // error.
        if (!(msg instanceof ByteBuf buf)) {
            ReferenceCountUtil.release(msg);
            cleanup();
            ctx.close();
            return;
        }
        try {
            while (buf.isReadable() && !done) {
                if (length == header.length) throw new IllegalArgumentException("Header too long");
                header[length++] = buf.readByte();
                // A first byte of 'P' selects the text form, which ends at CRLF and is capped at
                // 108 bytes. Any other first byte must start the binary signature.
                if (header[0] == 'P') {
                    if (length > 108) throw new IllegalArgumentException("Header too long");
                    if (length >= 2 && header[length - 2] == '\r' && header[length - 1] == '\n') {
                        accept(ctx, parseV1());
                    }
                } else {
                    // Each signature byte is checked as it arrives, so a wrong prefix fails on its
                    // first bad byte.
                    if (length <= SIGNATURE.length && header[length - 1] != SIGNATURE[length - 1]) {
                        throw new IllegalArgumentException("Invalid signature");
                    }
                    if (length == 16) {
                        // Bytes 14 and 15 hold a big-endian length of the rest of the header. For
                        // example, 0x00 0x0C gives 16 + 12 = 28, exactly the IPv4 block of two
                        // 4-byte addresses and two 2-byte ports.
                        target = 16 + ((header[14] & 0xff) << 8) + (header[15] & 0xff);
                        if (target > header.length) throw new IllegalArgumentException("Header too long");
                    }
                    if (target >= 16 && length == target) accept(ctx, parseV2());
                }
            }
            // Bytes that follow the header in the same buffer go on as a retained slice, which
            // keeps its own reference after finally releases the original. They are dropped if
            // accept closed the channel.
            if (done && ctx.channel().isOpen() && buf.isReadable()) {
                ctx.fireChannelRead(buf.readRetainedSlice(buf.readableBytes()));
            }
        } catch (RuntimeException e) {
            cleanup();
            ctx.close();
        } finally {
            buf.release();
        }
    }

    private InetSocketAddress parseV1() {
        // length - 2 drops the CRLF. The -1 limit keeps empty fields, so doubled or trailing
        // spaces change the count and fail the six-field check.
        String[] parts = new String(header, 0, length - 2, StandardCharsets.US_ASCII).split(" ", -1);
        if (parts.length != 6 || !parts[0].equals("PROXY")
                || (!parts[1].equals("TCP4") && !parts[1].equals("TCP6"))) {
            throw new IllegalArgumentException("Invalid PROXY command");
        }
        InetAddress src = CidrMatcher.address(parts[2]);
        // Parsed only to validate the destination address.
        CidrMatcher.address(parts[3]);
        boolean v4 = parts[1].equals("TCP4");
        // Both address strings must be literals of the family named in the second field.
        if (!(v4 ? NetUtil.isValidIpV4Address(parts[2]) && NetUtil.isValidIpV4Address(parts[3])
                : NetUtil.isValidIpV6Address(parts[2]) && NetUtil.isValidIpV6Address(parts[3]))) {
            throw new IllegalArgumentException("Address family mismatch");
        }
        metadataSource = parts[2];
        metadataDestination = parts[3];
        metadataSourcePort = port(parts[4]);
        metadataDestinationPort = port(parts[5]);
        metadataProtocol = v4 ? HAProxyProxiedProtocol.TCP4 : HAProxyProxiedProtocol.TCP6;
        return new InetSocketAddress(src, metadataSourcePort);
    }

    /**
     * Layout: 16 fixed bytes, then source and destination addresses of n bytes each, then two
     * 2-byte ports, then optional TLVs. Each TLV has a 1-byte type and a 2-byte length. The loop
     * only checks that the TLVs exactly fill the header; their contents are ignored.
     */
    private InetSocketAddress parseV2() {
        // Any value of byte 12 other than 0x21 is rejected.
        if ((header[12] & 0xff) != 0x21) throw new IllegalArgumentException("Unsupported PROXY command");
        int family = header[13] & 0xff;
        int n = family == 0x11 ? 4 : (family == 0x21 ? 16 : 0);
        // An unknown family leaves n at 0. For example, IPv4 needs at least 16 + 8 + 4 = 28 bytes.
        if (n == 0 || length < 16 + n * 2 + 4) throw new IllegalArgumentException("Unsupported address family");
        for (int i = 16 + n * 2 + 4; i < length;) {
            if (i + 3 > length) throw new IllegalArgumentException("Truncated TLV");
            int size = ((header[i + 1] & 0xff) << 8) + (header[i + 2] & 0xff);
            i += 3 + size;
            if (i > length) throw new IllegalArgumentException("Truncated TLV");
        }
        // Ports are big-endian, and a zero port is rejected.
        metadataSourcePort = ((header[16 + n * 2] & 0xff) << 8) + (header[17 + n * 2] & 0xff);
        metadataDestinationPort = ((header[18 + n * 2] & 0xff) << 8) + (header[19 + n * 2] & 0xff);
        if (metadataSourcePort == 0 || metadataDestinationPort == 0) throw new IllegalArgumentException("Invalid port");
        metadataProtocol = n == 4 ? HAProxyProxiedProtocol.TCP4 : HAProxyProxiedProtocol.TCP6;
        metadataSource = NetUtil.bytesToIpAddress(header, 16, n);
        metadataDestination = NetUtil.bytesToIpAddress(header, 16 + n, n);
        return new InetSocketAddress(CidrMatcher.address(metadataSource), metadataSourcePort);
    }

    private static int port(String value) {
        try {
            // The digit pattern keeps signs, spaces and overlong values away from parseInt, and
            // the range check then allows 1 to 65535.
            if (!value.matches("[0-9]{1,5}")) throw new IllegalArgumentException();
            int number = Integer.parseInt(value);
            if (number < 1 || number > 65535) throw new IllegalArgumentException();
            return number;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid port");
        }
    }

    /**
     * done is set and cleanup runs before the gate check, so the slot and timer are cleared even
     * when the player address is refused.
     */
    private void accept(ChannelHandlerContext ctx, InetSocketAddress player) {
        done = true;
        cleanup();
        if (!gate.checkPlayer(player.getAddress()).allowed()) {
            ctx.close();
            return;
        }
        boolean forwarded = config.mode() == IngressConfig.Mode.PROXY_PROTOCOL;
        ctx.channel().attr(ConnectionIdentity.ATTRIBUTE).set(new ConnectionIdentity(peer, player, forwarded));
        activated = true;
        // Fired from this context, so it starts at the next handler; this is the activation held
        // back in channelActive.
        ctx.fireChannelActive();
        // The message is always labelled V2, so later handlers see one form whichever header
        // version arrived.
        if (forwarded && ctx.channel().isOpen()) ctx.fireChannelRead(new HAProxyMessage(
                HAProxyProtocolVersion.V2, HAProxyCommand.PROXY, metadataProtocol,
                metadataSource, metadataDestination, metadataSourcePort, metadataDestinationPort
        ));
        if (ctx.pipeline().context(this) != null) ctx.pipeline().remove(this);
    }

    /**
     * A repeated call does nothing because both the future and the reserved flag are cleared.
     */
    private void cleanup() {
        if (deadline != null) {
            deadline.cancel(false);
            deadline = null;
        }
        if (reserved) {
            reserved = false;
            limiter.release(peer.getAddress());
        }
    }

    /**
     * Frees the slot if the connection drops before the header is complete.
     */
    @Override public void channelInactive(ChannelHandlerContext ctx) {
        cleanup();
        if (activated) ctx.fireChannelInactive();
    }

    @Override public void channelWritabilityChanged(ChannelHandlerContext ctx) {
        if (activated) ctx.fireChannelWritabilityChanged();
    }

    @Override public void channelReadComplete(ChannelHandlerContext ctx) {
        if (activated) ctx.fireChannelReadComplete();
    }

    @Override public void handlerRemoved(ChannelHandlerContext ctx) { cleanup(); }

    /**
     * Errors are not passed on; they free the slot and close the channel.
     */
    @Override public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cleanup();
        ctx.close();
    }
}
