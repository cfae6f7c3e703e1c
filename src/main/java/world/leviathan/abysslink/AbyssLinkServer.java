/*
 * Runs the AbyssLink listener. start builds the TLS context, event loops and bounded executors,
 * binds the configured address, and gives each connection an optional SslHandler, a frame codec
 * and an AbyssLinkSession that receives this server. lookup and query are package-level entry
 * points for that session; it shares the backend registry and metrics exposed here. Admission
 * depends on entitlement and a connection counter, and native ping queries are capped by a
 * semaphore. close may run at any time, including from the bind listener, and repeats are ignored.
 */
package world.leviathan.abysslink;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import world.leviathan.license.Edition;

public final class AbyssLinkServer implements AutoCloseable {
    final AbyssLinkConfig config;
    final ProxyPingProvider ping;
    final BooleanSupplier entitlement;
    final BooleanSupplier underAttack;
    final AbyssLinkAuthenticator authenticator;
    public final AbyssLinkBackendRegistry backends = new AbyssLinkBackendRegistry();
    public final AbyssLinkMetrics metrics = new AbyssLinkMetrics();
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    /**
     * Counts admitted child channels. It is incremented in initChannel and decremented when each
     * admitted channel closes.
     */
    private final AtomicInteger connections = new AtomicInteger();
    /**
     * These groups and executors are created only in start. They stay null when the listener is
     * disabled or unentitled, which is why close checks for null.
     */
    private EventLoopGroup boss, workers;
    private ThreadPoolExecutor lookups, tlsTasks;
    private final Semaphore nativeQueries;
    /**
     * Read and written only under this object's monitor, via the synchronized start and close and
     * the bind listener.
     */
    private boolean closed, started;

    public AbyssLinkServer(
            AbyssLinkConfig config, ProxyPingProvider ping,
            BooleanSupplier entitlement, BooleanSupplier underAttack) {
        this.config = config;
        this.ping = ping;
        this.entitlement = entitlement;
        this.underAttack = underAttack;
        authenticator = new AbyssLinkAuthenticator(config);
        // Limits in-flight native queries across all sessions: by default 16 connections × 32
        // outstanding = 512 permits, capped at 4096. The product is at most 1024 × 1024, so it
        // cannot overflow.
        nativeQueries = new Semaphore(Math.min(4096, config.maxConnections() * config.maxOutstanding()));
    }

    public static boolean entitled(Edition edition, boolean valid) {
        // Only a valid premium edition is entitled.
        return edition == Edition.PREMIUM && valid;
    }

    public synchronized CompletionStage<Void> start() throws Exception {
        // started is set only when a bind is attempted, so a disabled or unentitled call can be
        // repeated. After a real start, or after close, this throws.
        if (closed || started) {
            throw new IllegalStateException("AbyssLink already started/closed");
        }
        // Completes immediately, without creating threads or binding, when the listener is
        // disabled or unentitled.
        if (!config.enabled() || !entitlement.getAsBoolean()) {
            return CompletableFuture.completedFuture(null);
        }
        // Built before any executor, so a bad certificate throws with nothing to clean up. Null
        // means plaintext.
        SslContext tls = authenticator.serverContext();
        boss = new NioEventLoopGroup(1);
        workers = new NioEventLoopGroup(2);
        // Lookup work runs on one to two daemon threads, with a queue as large as the query
        // semaphore. AbortPolicy makes a full queue throw RejectedExecutionException rather than
        // block.
        lookups = new ThreadPoolExecutor(1, 2, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(Math.min(4096, config.maxConnections() * config.maxOutstanding())),
                r -> {
                    Thread t = new Thread(r, "abysslink-lookup");
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.AbortPolicy());
        // Two threads run the SslHandler's delegated handshake tasks, with room for one queued
        // task per allowed connection.
        tlsTasks = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(config.maxConnections()), r -> {
                    Thread t = new Thread(r, "abysslink-tls");
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.AbortPolicy());
        started = true;
        CompletableFuture<Void> bound = new CompletableFuture<>();
        // The backlog is capped at 128. A child channel turns unwritable above the configured
        // watermark and writable again below half of it: 131072 and 65536 by default.
        new ServerBootstrap()
                .group(boss, workers)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, Math.min(config.maxConnections(), 128))
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK,
                        new WriteBufferWaterMark(config.writeHighWatermark() / 2, config.writeHighWatermark()))
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Added first so that close reaches every accepted channel, including
                        // those rejected just below.
                        channels.add(ch);
                        // Entitlement is checked again per connection, so entitlement revoked
                        // after start stops new sessions.
                        if (!entitlement.getAsBoolean()) {
                            metrics.rejected.increment();
                            ch.close();
                            return;
                        }
                        // Incrementing before the check reserves a slot atomically, and on
                        // overflow the slot is given back. With a limit of 16, the seventeenth
                        // concurrent connection sees 17, decrements to 16 and is closed.
                        if (connections.incrementAndGet() > config.maxConnections()) {
                            connections.decrementAndGet();
                            metrics.rejected.increment();
                            ch.close();
                            return;
                        }
                        // Registered only for admitted channels, so a rejected channel is never
                        // decremented twice.
                        ch.closeFuture().addListener(future -> connections.decrementAndGet());
                        if (tls != null) {
                            // Passing tlsTasks moves delegated handshake work off the event loop.
                            // The handshake must finish within requestTimeoutMs, or it fails.
                            SslHandler ssl = tls.newHandler(ch.alloc(), tlsTasks);
                            ssl.setHandshakeTimeoutMillis(config.requestTimeoutMs());
                            ch.pipeline().addLast(ssl);
                        }
                        // Fresh instances are made per channel, because ByteToMessageCodec
                        // handlers cannot be shared.
                        ch.pipeline().addLast(
                                new AbyssLinkFrameCodec(config.maxPayload()),
                                new AbyssLinkSession(AbyssLinkServer.this));
                    }
                })
                .bind(config.bind())
                .addListener((ChannelFutureListener) future -> {
                    // Synchronizing with close means a close that ran while binding is seen here.
                    // The newly bound channel is then closed and the returned stage fails.
                    synchronized (this) {
                        if (future.isSuccess() && !closed) {
                            channels.add(future.channel());
                            bound.complete(null);
                        } else {
                            if (future.isSuccess()) {
                                future.channel().close();
                            }
                            // A bind that succeeded after close has no cause, so an
                            // IllegalStateException reports it instead.
                            bound.completeExceptionally(
                                    future.cause() == null
                                            ? new IllegalStateException("AbyssLink closed")
                                            : future.cause());
                            // Tears down the executors and event loops that start created. Calling
                            // close here works because Java monitors are reentrant.
                            close();
                        }
                    }
                });
        return bound;
    }

    void lookup(Runnable action) {
        // Throws RejectedExecutionException when the queue is full, or once close has shut the
        // pool down.
        lookups.execute(action);
    }

    CompletionStage<ProxyPingProvider.Sample> query(UUID player) {
        // Fails fast instead of waiting when all permits are taken.
        if (!nativeQueries.tryAcquire()) {
            return CompletableFuture.failedFuture(new RejectedExecutionException("Native query limit"));
        }
        try {
            CompletionStage<ProxyPingProvider.Sample> result = ping.query(player);
            // The permit is released when the stage completes, whether normally or exceptionally.
            result.whenComplete((sample, error) -> nativeQueries.release());
            return result;
        } catch (Exception failure) {
            // A synchronous throw from the provider also releases the permit, keeping the count
            // balanced.
            nativeQueries.release();
            return CompletableFuture.failedFuture(failure);
        }
    }

    public String metrics() {
        // The session gauge reports registered backends, not open channels.
        return metrics.prometheus(backends.size());
    }

    @Override
    public synchronized void close() {
        // Only the first call has effect. Closing the group closes the server channel and all
        // tracked child channels before the executors and event loops stop.
        if (closed) {
            return;
        }
        closed = true;
        channels.close();
        if (lookups != null) {
            // shutdownNow interrupts running tasks and discards queued ones; any later lookup call
            // is rejected.
            lookups.shutdownNow();
        }
        if (tlsTasks != null) {
            tlsTasks.shutdownNow();
        }
        if (boss != null) {
            // No quiet period, with at most two seconds for event loop shutdown.
            boss.shutdownGracefully(0, 2, TimeUnit.SECONDS);
        }
        if (workers != null) {
            workers.shutdownGracefully(0, 2, TimeUnit.SECONDS);
        }
    }
}
