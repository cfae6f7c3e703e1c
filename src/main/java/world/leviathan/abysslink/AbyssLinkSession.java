/*
 * Serves one backend connection of the link protocol as a Netty handler. channelActive arms a
 * hello deadline; channelRead0 drops frames once closing, rate-limits the rest in one-second
 * windows, and sends the first frame to hello(). hello() authenticates and registers the node,
 * replies WELCOME and starts the heartbeat ticker; later frames are routed by type, with PING,
 * HEALTH and THREAT each requiring a capability agreed in the hello. Protocol breaches go through
 * error(), which marks the session closing, sends ERROR and closes after the write. Plain fields
 * are touched only on the event loop; the volatile ones are also read by snapshot().
 */
package world.leviathan.abysslink;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * One backend's link session. The first frame must be HELLO; after WELCOME the proxy sends
 * heartbeats and answers PING, and takes HEALTH and THREAT as telemetry. Every method runs on the
 * channel's event loop.
 */
final class AbyssLinkSession extends SimpleChannelInboundHandler<AbyssLinkFrame> {
    /**
     * Frame type codes on the wire; any other type after the handshake, HELLO included, is a
     * protocol error.
     */
    static final int HELLO = 1, WELCOME = 2, HEARTBEAT = 3, PING = 4, PING_RESULT = 5, HEALTH = 6, THREAT = 7;
    static final int ERROR = 255;

    private static final Logger LOGGER = Logger.getLogger(AbyssLinkSession.class.getName());

    private final AbyssLinkServer server;
    /**
     * Pairs each sent heartbeat id with the echo to measure round-trip time.
     */
    private final AbyssLinkHeartbeat heartbeat = new AbyssLinkHeartbeat();
    private ChannelHandlerContext ctx;
    private ScheduledFuture<?> helloTimeout;
    private ScheduledFuture<?> ticker;
    /**
     * Once set, inbound frames and ticks are ignored; it is set before every close path.
     */
    private boolean closing;
    private long lastFrameNanos;
    /**
     * Start of the current one-second rate window; windowFrames counts the frames inside it.
     */
    private long windowStartNanos;
    private int windowFrames;
    /**
     * PING requests not yet answered, capped by maxOutstanding.
     */
    private int outstanding;
    private long nextRequestId = 1;
    /**
     * Null until a hello succeeds, and it doubles as the handshake-done flag.
     */
    private volatile String node;
    private volatile Set<String> capabilities = Set.of();
    private volatile long connectedAtMs;
    /**
     * Stay -1 until the first valid HEALTH frame.
     */
    private volatile int health = -1, online = -1, capacity = -1;
    private volatile String lastSignal;

    AbyssLinkSession(AbyssLinkServer server) {
        this.server = server;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
        connectedAtMs = System.currentTimeMillis();
        lastFrameNanos = System.nanoTime();
        // Uses the request timeout as the hello deadline; it closes only a session that has
        // neither named itself nor started closing.
        helloTimeout = ctx.executor().schedule(() -> {
            if (node == null && !closing) {
                server.metrics.timeouts.increment();
                closing = true;
                ctx.close();
            }
        }, server.config.requestTimeoutMs(), TimeUnit.MILLISECONDS);
        super.channelActive(ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, AbyssLinkFrame frame) {
        if (closing) return;
        server.metrics.frames.increment();
        long now = System.nanoTime();
        lastFrameNanos = now;
        // Fixed windows: with requestsPerSecond at 50, the 51st frame within one second of the
        // window start gets a rate-limit error and the link closes.
        if (now - windowStartNanos >= 1_000_000_000L) {
            windowStartNanos = now;
            windowFrames = 0;
        }
        // Counted before the handshake check, so the HELLO frame counts too.
        if (++windowFrames > server.config.requestsPerSecond()) {
            error(frame.requestId(), "rate-limit");
            return;
        }
        if (node == null) {
            hello(frame);
            return;
        }
        switch (frame.type()) {
            // The echo counts only when its id matches the outstanding heartbeat.
            case HEARTBEAT -> heartbeat.receive(frame.requestId(), now);
            case PING -> {
                if (negotiated("ping", frame)) ping(frame);
            }
            case HEALTH -> {
                // Without telemetry, HEALTH and THREAT are silently ignored, but the capability is
                // still required.
                if (negotiated("health", frame) && server.config.telemetryEnabled()) health(frame);
            }
            case THREAT -> {
                if (negotiated("threat", frame) && server.config.telemetryEnabled()) threat(frame);
            }
            default -> error(frame.requestId(), "protocol");
        }
    }

    private boolean negotiated(String capability, AbyssLinkFrame frame) {
        if (capabilities.contains(capability)) return true;
        error(frame.requestId(), "protocol");
        return false;
    }

    private void hello(AbyssLinkFrame frame) {
        if (frame.type() != HELLO) {
            error(frame.requestId(), "protocol");
            return;
        }
        String text = text(frame);
        // The payload is the node name, a newline, then the offered capabilities, e.g.
        // "node-a\nheartbeat,ping"; a result below 1 rejects both a missing newline and an empty
        // name.
        int newline = text.indexOf('\n');
        String name;
        Set<String> offered;
        try {
            if (newline < 1) throw new IllegalArgumentException("Missing node");
            name = text.substring(0, newline);
            // negotiate throws on a malformed offer and drops unknown names.
            offered = AbyssLinkCapabilityRegistry.negotiate(text.substring(newline + 1));
        } catch (IllegalArgumentException bad) {
            reject(frame, "bad-hello");
            return;
        }
        if (!server.authenticator.authenticate(ctx.channel(), name)) {
            reject(frame, "unauthenticated");
            return;
        }
        // A name already registered is refused; the session that holds it stays.
        if (!server.backends.register(name, this)) {
            reject(frame, "duplicate-node");
            return;
        }
        // Capabilities and node are set only after every check has passed.
        capabilities = offered;
        node = name;
        helloTimeout.cancel(false);
        server.metrics.accepted.increment();
        // WELCOME carries the agreed capabilities joined by commas, a newline, then the interval,
        // e.g. "heartbeat,ping\n5000".
        send(WELCOME, frame.requestId(), String.join(",", offered) + "\n" + server.config.heartbeatMs());
        // Runs on the event loop; the first tick comes one interval after WELCOME.
        ticker = ctx.executor().scheduleAtFixedRate(this::tick,
                server.config.heartbeatMs(), server.config.heartbeatMs(), TimeUnit.MILLISECONDS);
    }

    private void reject(AbyssLinkFrame frame, String reason) {
        server.metrics.rejected.increment();
        error(frame.requestId(), reason);
    }

    private void tick() {
        if (closing) return;
        // Any inbound frame resets the idle clock, not only heartbeat echoes; with idleMs at
        // 15000, 15 s of silence ends the link.
        if (System.nanoTime() - lastFrameNanos >= TimeUnit.MILLISECONDS.toNanos(server.config.idleMs())) {
            server.metrics.timeouts.increment();
            error(0, "idle");
            return;
        }
        // Entitlement is checked on every tick, so losing it closes links already open.
        if (!server.entitlement.getAsBoolean()) {
            error(0, "not-entitled");
            return;
        }
        // Heartbeat ids start at 1; unsolicited errors use id 0.
        long id = nextRequestId++;
        heartbeat.sent(id, System.nanoTime());
        send(HEARTBEAT, id, server.underAttack.getAsBoolean() ? "attack" : "calm");
    }

    private void ping(AbyssLinkFrame frame) {
        long id = frame.requestId();
        UUID player;
        try {
            player = UUID.fromString(text(frame));
        } catch (IllegalArgumentException bad) {
            error(id, "protocol");
            return;
        }
        // When the cap is reached, the ping is answered at once as unavailable and the link stays
        // open.
        if (outstanding >= server.config.maxOutstanding()) {
            send(PING_RESULT, id, player + " unavailable");
            return;
        }
        outstanding++;
        // A mutable flag shared by the timeout and the completion; both run on the event loop, so
        // whichever runs first answers and the other sees the flag.
        boolean[] answered = new boolean[1];
        ScheduledFuture<?> timeout = ctx.executor().schedule(() -> {
            if (answered[0]) return;
            server.metrics.timeouts.increment();
            answer(answered, id, player + " unavailable");
        }, server.config.requestTimeoutMs(), TimeUnit.MILLISECONDS);
        try {
            // The result is moved back onto the event loop before touching session state.
            server.lookup(() -> server.query(player).whenComplete((sample, failure) -> ctx.executor().execute(() -> {
                if (answered[0]) return;
                timeout.cancel(false);
                // Replies are "<uuid> <pingMs> <sampledAtMs>", "<uuid> absent" or "<uuid>
                // unavailable".
                if (failure != null || sample == null) answer(answered, id, player + " unavailable");
                else if (!sample.present()) answer(answered, id, player + " absent");
                else answer(answered, id, player + " " + sample.pingMs() + " " + sample.sampledAtMs());
            })));
        } catch (RejectedExecutionException refused) {
            timeout.cancel(false);
            answer(answered, id, player + " unavailable");
        }
    }

    /**
     * Called at most once per ping, so outstanding falls by exactly one per accepted request.
     */
    private void answer(boolean[] answered, long id, String payload) {
        answered[0] = true;
        outstanding--;
        send(PING_RESULT, id, payload);
    }

    private void health(AbyssLinkFrame frame) {
        // "95 12 100" sets health 95, online 12 and capacity 100; with limit -1 a trailing space
        // leaves an empty field, which fails to parse.
        String[] parts = text(frame).split(" ", -1);
        try {
            if (parts.length != 3) throw new NumberFormatException();
            int h = Integer.parseInt(parts[0]), o = Integer.parseInt(parts[1]), c = Integer.parseInt(parts[2]);
            if (h < 0 || o < 0 || c < 0) throw new NumberFormatException();
            health = h;
            online = o;
            capacity = c;
        } catch (NumberFormatException bad) {
            error(frame.requestId(), "protocol");
        }
    }

    private void threat(AbyssLinkFrame frame) {
        String signal = text(frame);
        // A signal must be 1 to 256 characters long.
        if (signal.isEmpty() || signal.length() > 256) {
            error(frame.requestId(), "protocol");
            return;
        }
        server.metrics.threats.increment();
        lastSignal = signal;
        // Control characters become spaces, keeping each advisory on one log line.
        LOGGER.info("[Leviathan] AbyssLink advisory from " + node + ": " + signal.replaceAll("\\p{Cntrl}", " "));
    }

    private void send(int type, long id, String payload) {
        ctx.writeAndFlush(new AbyssLinkFrame(type, id, payload.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Every error ends the session: CLOSE runs once the write completes.
     */
    private void error(long id, String reason) {
        closing = true;
        ctx.writeAndFlush(new AbyssLinkFrame(ERROR, id, reason.getBytes(StandardCharsets.UTF_8)))
                .addListener(ChannelFutureListener.CLOSE);
    }

    private static String text(AbyssLinkFrame frame) {
        return new String(frame.payload(), StandardCharsets.UTF_8);
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        // Acts only when the channel turns unwritable: the session closes rather than queue more
        // output.
        if (!ctx.channel().isWritable() && !closing) {
            server.metrics.backpressure.increment();
            closing = true;
            ctx.close();
            return;
        }
        super.channelWritabilityChanged(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        closing = true;
        // Both may be null when the channel closed before they were scheduled.
        if (helloTimeout != null) helloTimeout.cancel(false);
        if (ticker != null) ticker.cancel(false);
        // node is null for a session that never finished hello.
        server.backends.remove(node, this);
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        closing = true;
        ctx.close();
    }

    /**
     * Called off the event loop; connected reads false before channelActive or after close.
     */
    AbyssLinkBackendRegistry.Backend snapshot() {
        return new AbyssLinkBackendRegistry.Backend(node, capabilities, connectedAtMs,
                heartbeat.lastHeartbeatMs, heartbeat.rttNanos, health, online, capacity, lastSignal,
                ctx != null && ctx.channel().isActive());
    }
}
