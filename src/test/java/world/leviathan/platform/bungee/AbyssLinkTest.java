/*
 * Tests the AbyssLink control channel through which backends report to the proxy. The test first
 * checks that the host's own Leviathan instance reports it is not entitled and has nothing
 * listening. It then builds AbyssLinkServer instances on port 25680 and drives them with
 * LinkClient. That Netty client sends a HELLO frame made of a node name and capabilities, queues
 * every frame that is not a heartbeat, and answers heartbeats while echo is set. All clients share
 * one event loop thread. Each test closes its server in finally so that the next one can bind the
 * same port.
 */
package world.leviathan.platform.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.FileInputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.protocol.packet.KeepAlive;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import world.leviathan.Leviathan;
import world.leviathan.abysslink.AbyssLinkBackendRegistry;
import world.leviathan.abysslink.AbyssLinkConfig;
import world.leviathan.abysslink.AbyssLinkFrame;
import world.leviathan.abysslink.AbyssLinkFrameCodec;
import world.leviathan.abysslink.AbyssLinkServer;

/**
 * The shipped Free Trial host never binds the link; behind the Premium check the test
 * builds the server with its own entitlement supplier and speaks to it as a backend.
 */
class AbyssLinkTest {
    /**
     * Wire codes of the frame types. next() renders the type as a decimal number, so expected
     * strings are built as WELCOME + " 1 ...", which reads "2 1 ...".
     */
    private static final int HELLO = 1, WELCOME = 2, HEARTBEAT = 3, PING = 4, PING_RESULT = 5, HEALTH = 6, THREAT = 7, ERROR = 255;
    /**
     * One event loop thread serves every LinkClient channel in all tests, so channel callbacks
     * never run at the same time.
     */
    private static final NioEventLoopGroup GROUP = new NioEventLoopGroup(1);
    private static BungeeCord proxy;

    @BeforeAll
    static void boot() throws Exception {
        TestHost.reset();
        // Arguments come in pairs of a default setting and the value this class uses: the link is
        // enabled, plaintext is allowed, backend-1 is trusted and metrics are off.
        TestHost.config("abysslink:\n  enabled: false", "abysslink:\n  enabled: true",
                "  plaintext-development: false", "  plaintext-development: true",
                "  trusted-identities: {}", "  trusted-identities:\n    backend-1: loopback-development",
                "metrics:\n  enabled: true", "metrics:\n  enabled: false");
        // Port 0 lets the proxy pick a free port, and tests reach it through listenerAddress().
        proxy = BungeeCord.start("127.0.0.1:0");
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    /**
     * Merges per-test overrides over fixed defaults: a 100 ms heartbeat, a 400 ms idle timeout and
     * 30 requests per second. The map is copied because Map.of is immutable, and putAll runs
     * second so that overrides win. The method blocks up to 5 s for start() to complete, so a
     * failed bind throws here and not in a later assertion. The 100 ms interval is what WELCOME
     * payloads end with, as in "heartbeat\n100".
     */
    private static AbyssLinkServer server(Map<String, Object> settings) throws Exception {
        Map<String, Object> section = new HashMap<>(Map.of("enabled", true, "port", 25680, "heartbeat-interval-ms", 100,
                "idle-timeout-ms", 400, "requests-per-second", 30));
        section.putAll(settings);
        AbyssLinkServer server = new AbyssLinkServer(AbyssLinkConfig.parse(Map.of("abysslink", section)),
                new BungeeProxyPingProvider(ProxyServer.getInstance()), () -> true, () -> false);
        server.start().toCompletableFuture().get(5, TimeUnit.SECONDS);
        return server;
    }

    /** A backend's end of the link; it echoes heartbeats while {@code echo} is set. */
    private static final class LinkClient implements AutoCloseable {
        /**
         * Filled on the event loop thread and drained by the test thread in next(). The blocking
         * queue hands frames across and lets next() wait.
         */
        final BlockingQueue<AbyssLinkFrame> frames = new LinkedBlockingQueue<>();
        /**
         * Volatile because the test thread clears it while the event loop thread reads it on every
         * heartbeat.
         */
        volatile boolean echo = true;
        final Channel channel;

        LinkClient(SslContext tls) throws InterruptedException {
            // The constructor blocks in sync() until the TCP connection is made, so it throws when
            // nothing listens on 25680.
            channel = new Bootstrap().group(GROUP).channel(NioSocketChannel.class).handler(new ChannelInitializer<Channel>() {
                @Override
                protected void initChannel(Channel ch) {
                    // The TLS handler goes first so that the codec sees decrypted bytes. A null
                    // context means a plaintext link.
                    if (tls != null) ch.pipeline().addLast(tls.newHandler(ch.alloc()));
                    ch.pipeline().addLast(new AbyssLinkFrameCodec(65536), new SimpleChannelInboundHandler<AbyssLinkFrame>() {
                        @Override
                        protected void channelRead0(ChannelHandlerContext ctx, AbyssLinkFrame frame) {
                            // Heartbeats never reach the queue. While echo is set they are
                            // answered with the same request id and an empty payload. Once echo is
                            // cleared they go unanswered, which is how the idle timeout is
                            // provoked.
                            if (frame.type() != HEARTBEAT) frames.add(frame);
                            else if (echo) ctx.writeAndFlush(new AbyssLinkFrame(HEARTBEAT, frame.requestId(), new byte[0]));
                        }
                    });
                }
            }).connect("127.0.0.1", 25680).sync().channel();
        }

        /**
         * Payloads are plain UTF-8 text, with fields separated by newlines or spaces as each frame
         * type expects.
         */
        void send(int type, long id, String payload) {
            channel.writeAndFlush(new AbyssLinkFrame(type, id, payload.getBytes(StandardCharsets.UTF_8)));
        }

        /** The next frame other than an echoed heartbeat, as "type id payload". */
        String next() throws InterruptedException {
            // Waits at most 3 s. On timeout it returns null, so an assertion fails instead of the
            // test hanging. For example, WELCOME with id 1 and payload "heartbeat\n100" renders as
            // "2 1 heartbeat\n100".
            AbyssLinkFrame frame = frames.poll(3, TimeUnit.SECONDS);
            return frame == null ? null : frame.type() + " " + frame.requestId() + " " + new String(frame.payload(), StandardCharsets.UTF_8);
        }

        @Override
        public void close() {
            // Waits for the close to finish, so the server has seen the disconnect before the test
            // goes on.
            channel.close().syncUninterruptibly();
        }
    }

    /**
     * Always uses request id 1, which is why replies to a HELLO read "2 1 ..." or "255 1 ...". The
     * capability list includes future-cap, which WELCOME drops; the other four come back as
     * health,heartbeat,ping,threat.
     */
    private static LinkClient hello(String node) throws InterruptedException {
        LinkClient backend = new LinkClient(null);
        backend.send(HELLO, 1, node + "\nheartbeat,ping,health,threat,future-cap");
        return backend;
    }

    /**
     * Runs against the host's Leviathan instance and not against a server built by server().
     */
    @Test
    void freeTrialHostNeverBindsTheLink() throws Exception {
        assertEquals("AbyssLink: not entitled (Premium licence required), not listening, backends: 0",
                Leviathan.get().abysslinkSummary());
        assertTrue(TestHost.command("leviathan status").contains("AbyssLink: not entitled"));
        // Constructing the Socket throws ConnectException when nothing accepts on 25580.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 25580).close());
    }

    @Test
    void plaintextBackendLinksPingsReportsAndIsPoliced() throws Exception {
        Leviathan.get().whitelist().addIp("127.0.0.2");
        AbyssLinkServer server = server(Map.of("plaintext-development", true,
                "trusted-identities", Map.of("backend-1", "loopback-development", "backend-2", "loopback-development")));
        try (McClient player = McClient.connect(proxy.listenerAddress(), "127.0.0.2", 47).login("Steve");
                LinkClient backend = hello("backend-1")) {
            // Answers the proxy's first keep-alive so that the player session stays up during the
            // lookups.
            player.send(new KeepAlive(player.expect(KeepAlive.class, 2000).getRandomId()));
            assertEquals(WELCOME + " 1 health,heartbeat,ping,threat\n100", backend.next());
            // The UUID the proxy gives the offline-mode player Steve, built from "OfflinePlayer:"
            // plus the name.
            UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
            // Waits three heartbeat intervals before the lookups begin.
            Thread.sleep(300);
            backend.send(PING, 2, steve.toString());
            // A player who is present yields the UUID followed by two numbers.
            assertTrue(backend.next().matches(PING_RESULT + " 2 " + steve + " [0-9]+ [0-9]+"));
            UUID stranger = UUID.randomUUID();
            backend.send(PING, 3, stranger.toString());
            // An unknown UUID yields the word absent in place of the numbers.
            assertEquals(PING_RESULT + " 3 " + stranger + " absent", backend.next());
            // Neither HEALTH nor THREAT gets a reply. The fields "20 5 100" land in health, online
            // and capacity, and the threat text becomes lastSignal.
            backend.send(HEALTH, 4, "20 5 100");
            backend.send(THREAT, 5, "bot wave from 203.0.113.0/24");
            // With no reply to wait for, a short sleep lets the server apply both frames before
            // the registry is read.
            Thread.sleep(200);
            // Index 0 is backend-1, the only registered backend at this point.
            AbyssLinkBackendRegistry.Backend state = server.backends.snapshot().get(0);
            assertEquals(List.of("backend-1", 20, 5, 100, "bot wave from 203.0.113.0/24", true),
                    List.of(state.node(), state.health(), state.online(), state.capacity(), state.lastSignal(), state.active()));
            assertTrue(state.controlRttNanos() >= 0 && state.lastHeartbeatMs() > 0);

            // A second HELLO as backend-1 while the first link is live is refused as
            // duplicate-node. A name that is not in trusted-identities is refused as
            // unauthenticated, and the server closes both channels.
            try (LinkClient duplicate = hello("backend-1"); LinkClient intruder = hello("intruder")) {
                assertEquals(ERROR + " 1 duplicate-node", duplicate.next());
                assertEquals(ERROR + " 1 unauthenticated", intruder.next());
                assertTrue(duplicate.channel.closeFuture().await(2000) && intruder.channel.closeFuture().await(2000));
            }
            try (LinkClient flood = hello("backend-2")) {
                assertEquals(WELCOME, Integer.parseInt(flood.next().split(" ")[0]));
                // Writes 31 HEALTH frames and flushes them once, so they arrive as a single burst
                // over the 30-per-second limit. None is answered, so the next queued frame is the
                // error.
                for (int i = 0; i < 31; i++) flood.channel.write(new AbyssLinkFrame(HEALTH, 10 + i, "1 1 1".getBytes(StandardCharsets.UTF_8)));
                flood.channel.flush();
                assertTrue(flood.next().endsWith(" rate-limit"));
            }
            // With heartbeats unanswered, the 400 ms idle timeout fires. The error carries id 0
            // because it replies to no request.
            backend.echo = false;
            assertEquals(ERROR + " 0 idle", backend.next());
            // The expected totals come from this test alone. accepted 2 is backend-1 and
            // backend-2, rejected 2 is the duplicate and the intruder, timeouts 1 is the idle link
            // and threats 1 is the THREAT frame.
            String metrics = server.metrics();
            for (String line : new String[] {"accepted_total 2", "rejected_total 2", "timeouts_total 1", "advisory_threats_total 1"}) {
                // The trailing newline pins the exact value, so "accepted_total 2" cannot match a
                // line reading "accepted_total 20".
                assertTrue(metrics.contains("leviathan_abysslink_" + line + "\n"), metrics);
            }
        } finally {
            // Closing in finally frees port 25680 for the other test even when an assertion fails.
            server.close();
        }
    }

    @Test
    void mutualTlsPinsTheBackendCertificate() throws Exception {
        // Makes a self-signed EC key pair per party and writes the certificate and the PKCS#8
        // private key as PEM files, the form both the link config and SslContextBuilder read. The
        // old keystore is deleted first because keytool refuses to generate an alias that already
        // exists.
        for (String name : new String[] {"proxy", "backend"}) {
            Files.deleteIfExists(Path.of(name + ".p12"));
            TestHost.keytool("-genkeypair", "-alias", name, "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                    "-dname", "CN=" + name, "-keystore", name + ".p12", "-storetype", "PKCS12", "-storepass", "changeit");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(name + ".p12")) {
                store.load(in, "changeit".toCharArray());
            }
            Files.writeString(Path.of(name + ".pem"), pem("CERTIFICATE", store.getCertificate(name).getEncoded()));
            Files.writeString(Path.of(name + "-key.pem"), pem("PRIVATE KEY", store.getKey(name, "changeit".toCharArray()).getEncoded()));
        }
        // The backend keystore is reloaded here so that the pin is computed from the same
        // certificate the client presents.
        KeyStore backendStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("backend.p12")) {
            backendStore.load(in, "changeit".toCharArray());
        }
        // The pin is the lowercase hex SHA-256 of the certificate's DER encoding, 64 characters
        // long.
        String pin = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(backendStore.getCertificate("backend").getEncoded()));
        AbyssLinkServer server = server(Map.of("tls-certificate", "proxy.pem", "tls-private-key", "proxy-key.pem",
                "tls-trust-certificate", "backend.pem", "trusted-identities", Map.of("backend-1", pin, "backend-2", "0".repeat(64))));
        // Hostname checking is switched off because the proxy certificate names CN=proxy and not
        // 127.0.0.1. The client presents backend.pem and trusts only proxy.pem.
        SslContext tls = SslContextBuilder.forClient().endpointIdentificationAlgorithm(null).keyManager(Path.of("backend.pem").toFile(), Path.of("backend-key.pem").toFile())
                .trustManager(Path.of("proxy.pem").toFile()).build();
        // Both clients present the same certificate and differ only in the node name they claim,
        // so backend-2 is expected to be refused as unauthenticated.
        try (LinkClient pinned = new LinkClient(tls); LinkClient wrongPin = new LinkClient(tls)) {
            pinned.send(HELLO, 1, "backend-1\nheartbeat");
            assertEquals(WELCOME + " 1 heartbeat\n100", pinned.next());
            wrongPin.send(HELLO, 1, "backend-2\nheartbeat");
            assertEquals(ERROR + " 1 unauthenticated", wrongPin.next());
            // A plaintext client against the TLS listener is simply disconnected and never
            // registered.
            try (LinkClient plain = hello("backend-1")) {
                assertTrue(plain.channel.closeFuture().await(3000));
            }
            // Only the pinned backend is in the registry after all three attempts.
            assertEquals("backend-1", server.backends.snapshot().get(0).node());
        } finally {
            server.close();
        }
    }

    /**
     * Wraps the DER bytes in PEM markers, with Base64 broken into 64-character lines. For example,
     * 100 bytes give 136 characters in lines of 64, 64 and 8.
     */
    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
